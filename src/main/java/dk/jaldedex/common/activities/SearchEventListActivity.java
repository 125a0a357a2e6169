/*
 * Searches a list of events passed in through the intent and opens the one the user picks. Every
 * text change filters the list without closing the keyboard, while the keyboard's search action or
 * the search button filters and hides it. An event matches when its title, lowercased, starts with
 * the query or contains it right after a space. lastQuery records the query already reported to
 * analytics, so a typing session is logged once rather than once per keystroke. A tapped result
 * becomes the only event of a new EventList; both are stored in App and ResultActivity is opened.
 */
package dk.jaldedex.common.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import dk.jaldedex.app.R;
import dk.jaldedex.common.adapters.EventListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.EventList;
import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchEventListActivity extends BaseDrawerActivity implements AdapterView.OnItemClickListener {

    /**
     * Holds every searchable event. Filtering never changes it; only the adapter's rows change.
     */
    private EventList eventList;
    private StickyListHeadersListView listView;
    private EventListAdapter adapter;
    private EditText searchText;

    /**
     * Holds the last query already logged, either as an empty search or from a search or item
     * click. It is null after any query that has matches and after an empty box.
     */
    private String lastQuery;

    //<editor-fold desc="Lifecycle">

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setupToolbar(R.layout.search_list);
        this.setTitleFromResource(R.string.events_search_title);

        try {
            this.eventList = getIntent().getParcelableExtra("dk.jaldedex.event_list");

        } catch (Exception e) {
            e.printStackTrace();
        }

        this.listView = (StickyListHeadersListView)this.findViewById(R.id.list);
        // The empty view shows before anything is typed, because the adapter starts with no rows.
        this.listView.setEmptyView(this.findViewById(R.id.empty));

        if (Build.VERSION.SDK_INT >= 26) {
            // From API 26, the list and all its rows are excluded from autofill.
            this.listView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // Starts with an empty list; filterEvents supplies the rows through reload.
        this.adapter = new EventListAdapter(this, new ArrayList<Event>(), false);

        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);

        this.searchText = (EditText)findViewById(R.id.searchText);
        this.searchText.setHint(R.string.events_search_placeholder);
        this.searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    String text = v.getText().toString();

                    // Returning true consumes the search action, and any other action falls
                    // through to the editor's default handling.
                    SearchEventListActivity.this.filterEvents(text, true);

                    return true;
                }

                return false;
            }
        });
        this.searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                // Runs on every edit, including deleting down to an empty box, which clears the
                // list and resets lastQuery.
                SearchEventListActivity.this.filterEvents(s.toString(), false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        this.searchText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // filterEvents and onItemClick make the field unfocusable when they hide the
                // keyboard, and touching it turns focus back on. Returning false lets the touch
                // carry on as usual.
                SearchEventListActivity.this.searchText.setFocusableInTouchMode(true);

                return false;
            }
        });
    }

    //</editor-fold>

    //<editor-fold desc="Actions">

    public void onSearchButtonClick(View sender) {

        String text = this.searchText.getText().toString();

        this.filterEvents(text, true);

        // Logs only when something is typed and no query is recorded yet. For example, if "xyz"
        // found nothing, filterEvents already logged it and set lastQuery, so the button adds no
        // second log.
        if(!StringUtils.isEmpty(text) && StringUtils.isEmpty(SearchEventListActivity.this.lastQuery))
        {
            AnalyticsLogger.logSearch("event_search", text);

            SearchEventListActivity.this.lastQuery = text;
        }
    }

    public void onCancelButtonClick(View sender) {

        String text = this.searchText.getText().toString();

        // The typed text is logged on leaving unless it was logged already, and lastQuery is
        // cleared either way.
        if(!StringUtils.isEmpty(text) && StringUtils.isEmpty(SearchEventListActivity.this.lastQuery))
        {
            AnalyticsLogger.logSearch("event_search", text);
        }

        SearchEventListActivity.this.lastQuery = null;

        this.onBackPressed();
    }

    //</editor-fold>

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Event event = (Event)this.adapter.getItem((int)position);
        // A null row shows a generic error alert and stops here.
        if (event == null) {

            this.showDialogFromResources(R.string.app_unknown_error_alert_title, R.string.app_unknown_error_alert_message, "app_unknown_error_alert");

            return;
        }

        // The chosen event is wrapped in a one-item EventList and stored as the event document,
        // and also as the current event, before ResultActivity starts.
        EventList eventList = new EventList();
        eventList.addEvent(event);

        App.setEventDocument(eventList);
        App.setCurrentEvent(event);

        Intent intent = new Intent(this, ResultActivity.class);
        intent.putExtra("dk.jaldedex.navigation.drawer", false);

        this.startActivity(intent);
        this.overridePendingTransition(R.anim.fade_in, R.anim.hold);

        // Hide keyboard
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        // The keyboard is hidden after the next screen is started, and the field stays unfocusable
        // until it is touched again.
        searchText.setFocusable(false);

        String text = this.searchText.getText().toString();

        // Uses the same log-once rule as the search button, so a query recorded earlier is not
        // logged again.
        if(!StringUtils.isEmpty(text) && StringUtils.isEmpty(SearchEventListActivity.this.lastQuery))
        {
            AnalyticsLogger.logSearch("event_search", text);

            SearchEventListActivity.this.lastQuery = text;
        }

        // The event id is formatted into the content id; for example, id 42 gives
        // events_search_item_42.
        AnalyticsLogger.logSelectContent("events_search_item", String.format("events_search_item_%d", event.eventId), event.title);
    }

    //<editor-fold desc="Internal">

    private void filterEvents(String filterString, boolean hideKeyboard) {

        // Starts empty, so an empty filter string leaves the adapter with no rows.
        ArrayList<Event> filteredEvents = new ArrayList<Event>();

        if (filterString.length() > 0) {

            // Hide keyboard
            if (hideKeyboard) {

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
                searchText.setFocusable(false);
            }

            String query = filterString.toLowerCase(Locale.getDefault());
            // The leading space matches the query at the start of any later word: "run" matches
            // "City Run" through " run", but it does not match "Trun".
            String q2 = " " + query;
            for (Event event : this.eventList.events) {

                String s = event.title.toLowerCase(Locale.getDefault());

                if (s.startsWith(query) || s.contains(q2)) {
                    filteredEvents.add(event);
                }
            }

            if(filteredEvents.size() == 0)
            {
                // An empty result is logged only when no query is recorded or the new query does
                // not extend the recorded one. After "xy" fails and is logged, "xyz" is not logged
                // again, but "ab" would be.
                if(StringUtils.isEmpty(this.lastQuery) || !query.startsWith(this.lastQuery))
                {
                    AnalyticsLogger.logSearch("empty_event_search", query);

                    this.lastQuery = query;
                }
            }
            else
            {
                // Any match clears lastQuery, so the next failed query is logged afresh.
                this.lastQuery = null;
            }
        }
        else
        {
            this.lastQuery = null;
        }

        this.adapter.reload(filteredEvents);
    }

    //</editor-fold>
}
