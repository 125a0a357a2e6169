/*
 * Shows events in one list with sticky headers and pull-to-refresh, optionally narrowed by two
 * spinners. Id 0 fetches the EventList through the loader callbacks, and each non-null result
 * replaces events and reloads the adapter through getFilteredEvents. When upcoming events are
 * enabled in config, spinner1 chooses completed or upcoming events and spinner2 chooses a year
 * built from that subset. Changing spinner1 resets spinner2 to the all-years entry, and that
 * selection then reloads the list. Tapping an event stores a one-event EventList and the event in
 * App, then opens ResultActivity.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import dk.jaldedex.app.R;
import dk.jaldedex.common.adapters.EventListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.EventList;
import dk.jaldedex.common.data.EventListLoader;
import dk.jaldedex.common.util.DateUtils;
import dk.jaldedex.common.util.MenuTinter;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class EventListActivityOld extends BaseDrawerActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
        androidx.loader.app.LoaderManager.LoaderCallbacks, OnRefreshListener {

    private EventListAdapter adapter;
    private EventList events = new EventList();
    private MenuItem refreshItem;
    private StickyListHeadersListView listView;
    private PullToRefreshLayout refreshLayout;
    /**
     * Both spinners stay null when config_enableUpcommingEvents is false, and every filter path
     * then uses all events.
     */
    private Spinner filterSpinner = null;
    private Spinner yearSpinner = null;

    private void showProgress(final boolean isLoading) {

        if (refreshItem != null) {
            if (isLoading) {
                refreshItem.setActionView(R.layout.actionbar_progress);
            } else {
                refreshItem.setActionView(null);
            }
        }

        if (!isLoading) {
            dismissProgress(250);
        }
    }

    /**
     * Applies the completed or upcoming filter first, then the year filter. notify is passed on to
     * getPastEvents and getFutureEvents and, when true, also rebuilds the year spinner's items.
     * For example, filter 1 with year "2015" keeps only future events whose formatted year equals
     * "2015".
     */
    private List<Event> getFilteredEvents(final boolean notify) {
        List<Event> filteredEvents;
        if (filterSpinner != null) {
            // Position 0 is completed and 1 is upcoming; the adapter built in onCreate holds only
            // those two entries, so the all-events branch covers any other position.
            if (filterSpinner.getSelectedItemPosition() == 0) {
                // All completed events
                filteredEvents = events.getPastEvents(notify);
            } else if (filterSpinner.getSelectedItemPosition() == 1) {
                // All upcoming events
                filteredEvents = events.getFutureEvents(notify);
            } else {
                // All events
                filteredEvents = events.events;
            }
        } else {
            // All events
            filteredEvents = events.events;
        }

        // Position 0 is the all-years label added first by getYearLabels, so only a later position
        // narrows the list by year.
        if (yearSpinner != null && yearSpinner.getSelectedItemPosition() > 0) {
            final List<Event> tmp = new ArrayList<Event>();
            // The labels were produced by DateUtils.formatYear, so each event's date is formatted
            // the same way before the string comparison.
            final String year = (String) yearSpinner.getSelectedItem();
            for (final Event event : filteredEvents) {
                if (DateUtils.formatYear(event.date).equals(year)) {
                    tmp.add(event);
                }
            }
            filteredEvents = tmp;
        }

        // Rebuilding the adapter replaces the year choices for the new subset; the year filter
        // above has already run with the old selection.
        if (notify && yearSpinner != null) {
            // update the year spinner
            final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, getYearLabels());
            spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            yearSpinner.setAdapter(spinnerAdapter);
        }

        return filteredEvents;
    }

    /**
     * Reads filterSpinner without a null check, so it may only be called after that spinner is
     * set; onCreate calls it inside the config branch, after assigning it.
     */
    private List<String> getYearLabels() {
        List<Event> filteredEvents;
        if (filterSpinner.getSelectedItemPosition() == 0) {
            // All completed events
            filteredEvents = events.getPastEvents(false);
        } else if (filterSpinner.getSelectedItemPosition() == 1) {
            // All upcoming events
            filteredEvents = events.getFutureEvents(false);
        } else {
            // All events
            filteredEvents = events.events;
        }

        final List<String> labels = new ArrayList<String>();
        labels.add(getResources().getString(R.string.events_filter_all_years_label));

        // A year is added only when it differs from the previous event's year, which removes runs
        // of the same year. For example, events from 2014, 2014 and 2015 give all-years, 2014,
        // 2015. A year that comes back after a different one is listed again.
        String year = "";
        for (final Event event : filteredEvents) {
            if (!DateUtils.formatYear(event.date).equals(year)) {
                year = DateUtils.formatYear(event.date);
                labels.add(year);
            }
        }

        return labels;
    }

    @Override
    public final androidx.loader.content.Loader<EventList> onCreateLoader(final int id, final Bundle args) {

        // Turns the refresh indicator on as the load is created; both other callbacks turn it off.
        showProgress(true);

        // The loading message appears only while no events are shown yet.
        if (events.events.size() == 0) {
            showProgress(getString(R.string.events_loading_message));
        }

        // Picks allEventsUrl when upcoming events are enabled, otherwise eventListUrl.
        if (getResources().getBoolean(R.bool.config_enableUpcommingEvents)) {
            return new EventListLoader(this, EventList.allEventsUrl());
        }

        return new EventListLoader(this, EventList.eventListUrl());
    }

    @Override
    public final void onLoaderReset(final androidx.loader.content.Loader loader) {
        // Clears the adapter with null and stops both the menu indicator and the pull-to-refresh
        // indicator.
        adapter.reload(null);
        showProgress(false);
        refreshLayout.setRefreshComplete();
    }

    @Override
    public final void onLoadFinished(final androidx.loader.content.Loader loader, final Object data) {
        final EventList result = (EventList) data;
        // Null data keeps the previous list. Passing notify true also rebuilds the year labels
        // from the new data.
        if (result != null) {
            events = result;
            adapter.reload(getFilteredEvents(true));
        }
        showProgress(false);
        // Runs for every result, so the pull indicator stops even when the data is null.
        refreshLayout.setRefreshComplete();
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of using the inherited back handling.
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setupToolbar(R.layout.event_list);
        setTitleFromResource(R.string.events_list_title);

        androidx.loader.app.LoaderManager.getInstance(this).initLoader(0, null, this);

        listView = (StickyListHeadersListView) findViewById(R.id.list);
        listView.setEmptyView(findViewById(R.id.empty));
        // The adapter starts with the initial empty list; loads replace its contents through
        // reload.
        adapter = new EventListAdapter(this, events.events, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        refreshLayout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);
        // listView is the only pullable child and is handled through StickyListPullDelegate; a
        // pull calls onRefreshStarted on this activity.
        final StickyListPullDelegate stickyListDelegate = new StickyListPullDelegate();
        ActionBarPullToRefresh.from(this)
                .theseChildrenArePullable(new View[] {listView})
                .useViewDelegate(StickyListHeadersListView.class, stickyListDelegate)
                .listener(this)
                .setup(refreshLayout);

        // The filters are made visible and wired only when upcoming events are enabled; otherwise
        // both spinners stay null.
        if (getResources().getBoolean(R.bool.config_enableUpcommingEvents)) {
            findViewById(R.id.filters).setVisibility(View.VISIBLE);

            filterSpinner = (Spinner) findViewById(R.id.spinner1);
            final ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, new String[] {
                    getResources().getString(R.string.events_filter_completed_events_label),
                    getResources().getString(R.string.events_filter_upcoming_events_label)
            });
            spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            filterSpinner.setAdapter(spinnerAdapter);
            filterSpinner.setOnItemSelectedListener(this);

            yearSpinner = (Spinner) findViewById(R.id.spinner2);
            // Built from the still-empty list, so at first only the all-years entry exists, until
            // a load calls getFilteredEvents(true).
            final ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, getYearLabels());
            yearAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            yearSpinner.setAdapter(yearAdapter);
            // Both spinners share this activity as listener, and onItemSelected tells them apart
            // by view id.
            yearSpinner.setOnItemSelectedListener(this);
        }

        if (savedInstanceState == null && !isNetworkConnected()) {
            showDialogFromResources(R.string.app_no_network_alert_title,
                              R.string.app_no_network_alert_message,
                              "app_no_network_alert");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.events_list_menu, menu);
        MenuTinter.tintMenuIcons(this, menu);
        refreshItem = menu.findItem(R.id.action_refresh);
        // Passes hasRunningLoaders() as the isLoading flag, so a menu built during a
        // load shows the right state.
        showProgress(androidx.loader.app.LoaderManager.getInstance(this).hasRunningLoaders());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            androidx.loader.app.LoaderManager.getInstance(this).restartLoader(0, null, this);
        } else if (item.getItemId() == R.id.action_search) {
            if (!isNetworkConnected()) {
                showDialogFromResources(R.string.app_no_network_alert_title,
                                  R.string.app_no_network_alert_message,
                                  "app_no_network_alert");
            } else if (events.events.size() == 0) {
                showDialogFromResources(R.string.results_no_participants_alert_title,
                                  R.string.results_no_participants_alert_message,
                                  "results_no_participants_alert");
            } else {
                final Intent intent = new Intent(getApplicationContext(),
                                                 SearchEventListActivity.class);
                // The whole EventList goes to the search screen as an extra.
                intent.putExtra("dk.jaldedex.event_list", events);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.hold);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(final AdapterView<?> listView, final View view, final int position,
            final long id) {
        final Event event = (Event) adapter.getItem(position);

        if (null == event) {
            showDialogFromResources(R.string.app_unknown_error_alert_title,
                              R.string.app_unknown_error_alert_message,
                              "app_unknown_error_alert");
            return;
        }

        // The result screen's document holds only the tapped event, which is also stored as the
        // current event.
        final EventList selectedEvents = new EventList();
        selectedEvents.addEvent(event);
        App.setEventDocument(selectedEvents);
        App.setCurrentEvent(event);
        startActivity(new Intent(this, ResultActivity.class));
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {

        // spinner1 is the completed or upcoming filter and spinner2 is the year. A year change
        // passes notify false, so the year spinner's own adapter is not rebuilt under its
        // selection.
        if (parent.getId() == R.id.spinner1) {
            // reset the yearSpinner selection if necessary; the list and the years of the new
            // subset are then rebuilt
            if (yearSpinner.getSelectedItemPosition() > 0) {
                yearSpinner.setSelection(0);
            }
            adapter.reload(getFilteredEvents(true));
        } else if (parent.getId() == R.id.spinner2) {
            // update the list if filter selection has changed
            adapter.reload(getFilteredEvents(false));
        }
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        // do nothing
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!isNetworkConnected()) {
            showDialogFromResources(R.string.app_no_network_alert_title,
                              R.string.app_no_network_alert_message,
                              "app_no_network_alert");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRefreshStarted(final View view) {
        // Offline pulls show the alert and end the pull indicator at once, because no load will
        // run to call setRefreshComplete.
        if (isNetworkConnected()) {
            // Restarts id 0, the same id the refresh menu action uses.
            androidx.loader.app.LoaderManager.getInstance(this).restartLoader(0, null, this);
            showProgress(true);
        } else {
            showDialogFromResources(R.string.app_no_network_alert_title,
                              R.string.app_no_network_alert_message,
                              "app_no_network_alert");
            refreshLayout.setRefreshComplete();
        }
    }

}
