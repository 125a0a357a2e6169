/*
 * Lets the user search the current event's participants by name, club or bib, and opens the tapped
 * one in ParticipantActivity. Typing and explicit searches both go through search(), which either
 * narrows the cached results in memory or restarts loader 0. onCreateLoader reads the field text
 * into query and builds a LegacySearchLoader; onLoadFinished sorts the returned participants by
 * full name, filters them with that query and hands them to the adapter. The query and results
 * fields are shared state between these steps, and they are reset whenever new text no longer
 * extends the old query.
 */
package dk.jaldedex.common.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import dk.jaldedex.common.adapters.SearchParticipantListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.LegacySearchLoader;
import dk.jaldedex.common.data.Participant;
import dk.jaldedex.common.util.ActivityLauncher;
import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchParticipantActivity extends BaseDrawerActivity implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<Participant>> {

    /**
     * query is the text the last loader was built from, and results holds that loader's sorted
     * participants; search() reuses results only while the typed text still starts with query.
     */
    private String query = "";
    private List<Participant> results = new ArrayList<>();
    private StickyListHeadersListView listView;
    private SearchParticipantListAdapter participantAdapter;
    private EditText searchField;

    private Event event;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, which is why this
        // comes ahead of super.onCreate and setupToolbar.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        setupToolbar(R.layout.search_list);
        setTitleFromResource(R.string.results_search_title);

        event = App.getCurrentEvent();
        // Without an active event there is nothing to search.
        if (event == null) {
            // Returning here leaves the adapter unassigned, which is why onLoaderReset checks it
            // for null.
            finish();
            return;
        }

        listView = findViewById(R.id.list);
        listView.setEmptyView(findViewById(R.id.empty));
        // setImportantForAutofill exists only from API 26 (Android O), so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            listView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        participantAdapter = (SearchParticipantListAdapter) ActivityLauncher.newInstance(SearchParticipantListAdapter.class, this);
        listView.setAdapter(participantAdapter);
        listView.setOnItemClickListener(this);

        searchField = findViewById(R.id.searchText);
        searchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Live search while typing runs only for starred events; for other events the user
                // must press search. Three or more characters search without hiding the keyboard.
                // Shorter text clears query, results and the list, and destroys loader 0 so that a
                // pending load does not fill the emptied list again.
                if (event.isStarred()) {
                    if (s.length() >= 3) {
                        search(s.toString(), false);
                    } else {
                        query = "";
                        results = new ArrayList<>();
                        participantAdapter.reload(results, event);
                        LoaderManager.getInstance(SearchParticipantActivity.this).destroyLoader(0);
                    }
                }
            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            // Only the IME search action is consumed here; returning false for other actions keeps
            // the keyboard's default handling.
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(v.getText().toString(), true);
                    return true;
                }
                return false;
            }
        });

        searchField.setOnTouchListener(new View.OnTouchListener() {
            // search() calls setFocusable(false) after hiding the keyboard, so a touch makes the
            // field focusable again; returning false lets the normal touch handling go on.
            public boolean onTouch(View view, MotionEvent motionEvent) {
                searchField.setFocusableInTouchMode(true);
                return false;
            }
        });
    }

    public void onSearchButtonClick(View view) {
        search(searchField.getText().toString(), true);
    }

    public void onCancelButtonClick(View view) {
        onBackPressed();
    }

    /**
     * Digit-only text always goes to the loader. Other text is filtered in memory when it extends
     * the previous query and the cached set is non-empty and below the event's maxResults, because
     * a full set may have been cut short. Example: query "smi" with 40 results and maxResults 100,
     * then typing "smit", filters those 40 locally. Typing "jo" does not start with "smi", so the
     * cache is cleared and the loader restarts.
     */
    private void search(String queryString, Boolean enterEmulated) {
        Boolean numericQuery = queryString.matches("^[0-9]*$");

        if (queryString.length() > 0) {

            // enterEmulated is true for the button and the IME action: the keyboard is hidden and
            // the field drops focus.
            if (enterEmulated) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                searchField.setFocusable(false);
            }
            if (!queryString.startsWith(query)) {
                query = "";
                results = new ArrayList<>();
            }
            if (!numericQuery && results.size() != 0 && results.size() < event.settings.maxResults) {
                participantAdapter.reload(filterParticipants(results, queryString), event);
            } else {
                // restartLoader discards any existing loader 0, so onCreateLoader runs again and
                // picks up the current field text.
                LoaderManager.getInstance(this).restartLoader(0, getIntent().getExtras(), this);
            }
        } else {
            showToastFromResource(R.string.results_search_no_keyword_message, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public Loader<List<Participant>> onCreateLoader(int id, Bundle args) {
        // The query comes from the field rather than from search()'s argument; both callers pass
        // the field's own text, so they agree.
        query = searchField != null ? searchField.getText().toString() : "";
        return new LegacySearchLoader(this, query, event, !event.isStarred());
    }

    @Override
    public void onLoadFinished(Loader<List<Participant>> loader, List<Participant> participants) {
        // A null result leaves both the list and the cached results as they were.
        if (participants == null) {
            return;
        }
        results = new ArrayList<>();
        // Insert sorted by full name.
        for (Participant participant : participants) {
            boolean inserted = false;
            for (int i = 0; i < results.size(); i++) {
                Participant orgParticipant = results.get(i);
                if (participant.getFullName().compareToIgnoreCase(orgParticipant.getFullName()) < 0) {
                    results.add(i, participant);
                    inserted = true;
                    break;
                }
            }
            if (!inserted) {
                results.add(participant);
            }
        }
        participantAdapter.reload(filterParticipants(results, query), event);

        // For non-starred events, a load that reaches maxResults posts message 11, which handler3
        // turns into the results-full alert.
        if (!event.isStarred() && participants.size() >= event.settings.maxResults) {
            handler3.sendEmptyMessage(11);
        }
        if (!StringUtils.isEmpty(query)) {
            AnalyticsLogger.logSearch("participant", query);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Participant>> loader) {
        if (participantAdapter != null) {
            participantAdapter.reload(null, null);
        }
    }

    /**
     * handler3 is built with the activity and bound to the looper of the thread that constructs
     * it; it handles only code 11 and returns false for anything else.
     */
    Handler handler3 = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 11) {
                showDialogFromResources(R.string.results_search_full_alert_title, R.string.results_search_full_alert_message, "results_search_full_alert");
                return true;
            }
            return false;
        }
    });

    /**
     * Keeps the participants whose full name, club or bib contains the query, ignoring case, in
     * their input order. For example, "ab" matches the club "Kabel". An empty query keeps
     * everyone.
     */
    private static List<Participant> filterParticipants(List<Participant> results, String query) {
        List<Participant> filtered = new ArrayList<>();
        for (Participant result : results) {
            if (result.getFullName().toLowerCase().contains(query.toLowerCase()) ||
                    result.getClub().toLowerCase().contains(query.toLowerCase()) ||
                    result.getBib().toLowerCase().contains(query.toLowerCase())) {
                filtered.add(result);
            }
        }

        return filtered;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // The row object is sent on to ParticipantActivity as a parcelable extra, with its
        // navigation drawer turned off.
        Participant participant = (Participant) participantAdapter.getItem(position);

        Intent intent = new Intent(getApplicationContext(), ParticipantActivity.class);
        intent.putExtra("dk.jaldedex.extra_participant_data", participant);
        intent.putExtra("dk.jaldedex.navigation.drawer", false);
        // With live tracking enabled, the map flag needs a positive startMode and a schedule. With
        // ultimate live tracking enabled, it follows event.published. If neither setting is on,
        // the extra is not added.
        if (getResources().getBoolean(R.bool.config_enableLiveTracking)) {
            boolean map = event.startMode > 0 && event.schedule != null;
            intent.putExtra("dk.jaldedex.event_map", map);
        } else if (getResources().getBoolean(R.bool.config_enableUltimateLiveTracking)) {
            intent.putExtra("dk.jaldedex.event_map", event.published);
        }
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
        logNamedEvent("results_search_item", position, "participant");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button closes the screen with the same fade-out used when the screen
        // was opened.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.hold, R.anim.fade_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
