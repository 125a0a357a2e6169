/*
 * Searches the current event's participants so the user can pick one as their profile, and returns
 * the choice to the caller as a ParticipantProfile under "dk.jaldedex.profile". Search works as in
 * the participant screen: search() either filters the cached results or restarts loader 0, and
 * onLoadFinished sorts, filters and shows the new results. When an entry id arrives in the extras,
 * onCreate writes it into the field, the text watcher searches for it at once, and the first
 * loaded row is selected automatically. Tapping a row opens a confirm dialog; OK sets the result
 * and closes the screen.
 */
package dk.jaldedex.common.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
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

import dk.jaldedex.common.adapters.SearchProfileListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.Participant;
import dk.jaldedex.common.data.ParticipantProfile;
import dk.jaldedex.common.data.SearchLoader;
import dk.jaldedex.common.util.ActivityLauncher;
import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SearchProfileActivity extends BaseDrawerActivity implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<Participant>> {

    private String query = "";
    private List<Participant> results = new ArrayList<Participant>();
    private StickyListHeadersListView listView;
    private SearchProfileListAdapter adapter;
    private EditText searchField;

    private Event event;
    /**
     * A positive entryId means the field was pre-filled with that number and the first result
     * should be chosen automatically; it is set back to 0 once used.
     */
    private int entryId;

    /**
     * eventId goes into the ParticipantProfile built on selection, alongside the data store's own
     * event id.
     */
    private int eventId;
    private Date eventTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setupToolbar(R.layout.search_list);
        setTitleFromResource(R.string.results_search_title);

        entryId = 0;
        eventId = App.getDataStore().eventId;
        event = App.getCurrentEvent();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            entryId = bundle.getInt("dk.jaldedex.entry_id", 0);
            // Missing extras fall back to 0 for the entry id and to the data store's event id.
            eventId = bundle.getInt("dk.jaldedex.event_id", App.getDataStore().eventId);
            long time = bundle.getLong("dk.jaldedex.event_time", 0);
            // A time of 0 or a missing time leaves eventTime null.
            if (time > 0) {
                eventTime = new Date();
                eventTime.setTime(time);
            }
        }

        listView = findViewById(R.id.list);
        listView.setEmptyView(findViewById(R.id.empty));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            listView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        adapter = (SearchProfileListAdapter) ActivityLauncher.newInstance(SearchProfileListAdapter.class, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        searchField = findViewById(R.id.searchText);
        searchField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// While an entry id is pending, every text change searches with the keyboard
            	// hidden, whatever its length. Otherwise the three-character rule applies. Unlike
            	// the participant screen, live search here runs for every event, starred or not.
            	if (entryId > 0) {
            	    search(s.toString(), true);
            	} else if (s.length() >= 3) {
                    search(s.toString(), false);
                } else {
                    query = "";
                    results = new ArrayList<Participant>();
                    adapter.reload(results);
                    LoaderManager.getInstance(SearchProfileActivity.this).destroyLoader(0);
                }
            }
        });

        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(v.getText().toString(), true);
                    return true;
                }
                return false;
            }
        });

        // Restores focusability that search() removes after hiding the keyboard; returning false
        // keeps default touch handling.
        searchField.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                searchField.setFocusableInTouchMode(true);
                return false;
            }
        });

        // The watcher is already registered, so this setText fires onTextChanged and starts the
        // search for the entry id.
        if (entryId > 0) {
            searchField.setText(String.valueOf(entryId));
        }
    }

    public void onSearchButtonClick(View view) {
        search(searchField.getText().toString(), true);
    }

    private void search(String queryString, Boolean enterEmulated) {
        // Same reuse rule as the participant screen, but the cache is trusted only below a fixed
        // 500 results. For example, 499 cached rows are filtered locally, while 500 trigger a
        // reload.
        Boolean numericQuery = queryString.matches("^[0-9]*$");

        if (queryString.length() > 0) {

            if (enterEmulated) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                searchField.setFocusable(false);
            }
            if (!queryString.startsWith(query)) {
                query = "";
                results = new ArrayList<Participant>();
            }
            if (!numericQuery && results.size() != 0 && results.size() < 500) {
                adapter.reload(filterResults(results, queryString));
            } else {
                // Restarting loader 0 makes onCreateLoader read the field's current text into
                // query.
                LoaderManager.getInstance(this).restartLoader(0, getIntent().getExtras(), this);
            }
        } else {
            showToastFromResource(R.string.results_search_no_keyword_message, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public Loader<List<Participant>> onCreateLoader(int id, Bundle args) {
        query = searchField != null ? searchField.getText().toString() : "";
        return new SearchLoader(this, query, event, false);
    }

    @Override
    public void onLoadFinished(Loader<List<Participant>> loader, List<Participant> participants) {
        // Unlike the participant screen, a null load still clears results and empties the list.
        results = new ArrayList<Participant>();
        if (participants != null) {
            // Insert sorted by full name.
            for (Participant participant : participants) {
                boolean inserted = false;
                for (int i = 0; i < results.size(); i++) {
                    Participant orgParticipant = results.get(i);
                    // Case-insensitive insertion by full name; equal names keep their arrival
                    // order.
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
        }
        List<Participant> filtered = filterResults(results, query);
        adapter.reload(filtered);
        // Auto-selects the first row for a pre-filled entry id. entryId is cleared first so later
        // loads do not select again; onItemClick reads only the position, so the null parent and
        // view are harmless.
        if (entryId > 0 && filtered.size() > 0) {
            entryId = 0;
            this.onItemClick(null, null, 0, 0);
        }
        if (!StringUtils.isEmpty(query)) {
            AnalyticsLogger.logSearch("profile", query);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Participant>> loader) {
        if (adapter != null) {
            adapter.reload(null);
        }
    }

    /**
     * Case-insensitive substring match on full name, club or bib, keeping input order; an empty
     * query keeps every entry.
     */
    private static List<Participant> filterResults(List<Participant> results, String query) {
        List<Participant> filtered = new ArrayList<Participant>();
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
    public void onBackPressed() {
        // Destroying loader 0 before leaving stops a pending load from delivering results. The OK
        // button also leaves through this method.
        LoaderManager.getInstance(this).destroyLoader(0);
        super.onBackPressed();
    }

    /**
     * Held in a field so that the dialog's OK listener returns the profile for the last tapped
     * row; Cancel sets it back to null.
     */
    ParticipantProfile selectedProfile;

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        Participant participant = (Participant) adapter.getItem(position);
        selectedProfile = new ParticipantProfile(participant, eventId, App.getDataStore().eventId);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        // The [NAME] and [BIB] placeholders in the resource strings are replaced with the
        // participant's values.
        builder.setMessage(getString(R.string.profile_select_dialog_message).replace("[NAME]", participant.getFullName()))
                .setTitle(getString(R.string.profile_select_dialog_title).replace("[NAME]", participant.getFullName()).replace("[BIB]", participant.getBib()))
                .setPositiveButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.putExtra("dk.jaldedex.profile", selectedProfile);
                        setResult(Activity.RESULT_OK, intent);
                        stopEvent("profile_select", "profile_select_ok", "Profile select ok");
                        // Closes this screen with the result set just above; the caller reads it
                        // under "dk.jaldedex.profile".
                        onBackPressed();
                    }
                }).setNegativeButton(getString(R.string.app_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel sets no result and keeps the screen open for another pick.
                selectedProfile = null;
                stopEvent("profile_select", "profile_select_cancel", "Profile select cancel");
            }
        });
        builder.show();
    }

}
