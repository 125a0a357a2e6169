/*
 * Lists either completed or upcoming events, chosen by an integer type stored in the arguments,
 * with a year spinner to filter them and pull-to-refresh to reload. The argument method fixes the
 * type, the owning EventListActivity and a fresh EventList, and the view method uses these for the
 * spinner, so it relies on that method having run first. onActivityCreated installs the unfiltered list; spinner
 * changes then rebuild it through getFilteredEvents. A tap publishes the event to App and opens
 * ResultActivity, and a refresh hands work to the activity when the network is available.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import dk.jaldedex.common.adapters.EventListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.EventList;
import dk.jaldedex.common.util.DateUtils;
import dk.jaldedex.resources.R;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * A fragment showing a list of events that can be filtered by year.
 */
public final class EventListFragment2 extends ContentFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener, OnRefreshListener
{
    /**
     * The spinner is null until the view is built, and getFilteredEvents treats null as "no
     * filter".
     */
    Spinner yearSpinner;
    EventListAdapter adapter;
    EventList eventRepository;
    EventListActivity activity;
    private int eventType;
    private StickyListHeadersListView listView;
    PullToRefreshLayout refreshLayout;
    /**
     * Holds the last handled spinner position, where 0 means all years; the initial selection of
     * position 0 therefore matches it and triggers no reload.
     */
    private int selectedYear;
    private ArrayAdapter<String> yearAdapter;

    public EventListFragment2()
    {
        yearSpinner = null;
        selectedYear = 0;
        yearAdapter = null;
    }

    public static EventListFragment2 newInstance(int eventType)
    {
        EventListFragment2 fragment = new EventListFragment2();
        Bundle args = new Bundle();
        args.putInt("dk.jaldedex.eventlist_type", eventType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.event_list_fragment, container, false);
        listView = (StickyListHeadersListView) view.findViewById(R.id.list);
        listView.setEmptyView(view.findViewById(R.id.empty));

        // On API 26 and later, the list and all its children are kept out of autofill.
        if (Build.VERSION.SDK_INT >= 26)
        {
            listView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // Now find the PullToRefreshLayout to setup
        refreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);

        StickyListPullDelegate pullDelegate = new StickyListPullDelegate();

        // Now setup the PullToRefreshLayout
        ActionBarPullToRefresh.from(getActivity())
                // Mark All Children as pullable
                .theseChildrenArePullable(new View[]{listView})
                // Here we'll set the StickyListView delegate
                .useViewDelegate(StickyListHeadersListView.class, pullDelegate)
                // Set the OnRefreshListener
                .listener(this)
                // Finally commit the setup to our PullToRefreshLayout
                .setup(refreshLayout);

        view.findViewById(R.id.filters).setVisibility(View.VISIBLE);
        yearSpinner = (Spinner) view.findViewById(R.id.spinner1);
        // The year labels are computed once, when the view is built; this also needs activity to
        // be set already.
        yearAdapter = new ArrayAdapter<>(activity, R.layout.events_spinner_item, getYearLabels());

        yearAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        yearSpinner.setAdapter(yearAdapter);
        selectedYear = 0;
        yearSpinner.setOnItemSelectedListener(this);
        return view;
    }

    // Reads the event list type from the arguments
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        activity = (EventListActivity) getActivity();
        // Only 1 selects upcoming events in the list code; 0 and any other value are handled as
        // completed.
        eventType = getArguments().getInt("dk.jaldedex.eventlist_type", 0); // 0 = EVENT_TYPE_COMPLETED
        eventRepository = new EventList();
    }

    /**
     * Builds the list for the current type, then keeps only events whose formatted year equals the
     * selected spinner label. Position 0 returns the whole list; selecting the label at position 2
     * keeps only events whose year string equals that label.
     */
    public final List<Event> getFilteredEvents()
    {
        List<Event> allEvents = new ArrayList<>();

        if (eventType == 1) // EVENT_TYPE_UPCOMMING
        {
            allEvents = eventRepository.getFutureEvents(true);
        }
        else
        {
            allEvents = eventRepository.getPastEvents(true);
        }

        // Position 0 is the all-years label that getYearLabels adds first, so only positions above
        // it filter.
        if (yearSpinner != null && yearSpinner.getSelectedItemPosition() > 0)
        {
            List<Event> filteredEvents = new ArrayList<>();
            String selectedYear = (String) yearSpinner.getSelectedItem();

            for (Event event : allEvents)
            {
                if (DateUtils.formatYear(event.date).equals(selectedYear))
                {
                    filteredEvents.add(event);
                }
            }

            return filteredEvents;
        }
        else
        {
            return allEvents;
        }
    }

    // Sets up the list adapter for the event list type
    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The list starts unfiltered, matching the spinner's initial all-years position.
        if (eventType == 1)
        {
            // EVENT_TYPE_UPCOMMING
            adapter = new EventListAdapter(activity, eventRepository.getFutureEvents(true), false);
        }
        else // default to 'EVENT_COMPLETED'
        {
            adapter = new EventListAdapter(activity, eventRepository.getPastEvents(true), false);
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * The first label is the localized all-years string, followed by one label per run of equal
     * years. A year is added only when it differs from the previous event's year, so labels are
     * unique only if events arrive grouped by year: years A, A, B give [all, A, B], but A, B, A
     * gives A twice.
     */
    final List<String> getYearLabels()
    {
        List<Event> allEvents = new ArrayList<>();

        if (eventType == 1)
        {
            // EVENT_TYPE_UPCOMMING
            allEvents = eventRepository.getFutureEvents(false);
        }
        else
        {
            allEvents = eventRepository.getPastEvents(false);
        }

        List<String> yearLabels = new ArrayList<>();
        yearLabels.add(requireContext().getResources().getString(R.string.events_filter_all_years_label));
        String currentYear = "";

        for (Event event : allEvents)
        {
            if (!DateUtils.formatYear(event.date).equals(currentYear))
            {
                currentYear = DateUtils.formatYear(event.date);
                yearLabels.add(currentYear);
            }
        }

        return yearLabels;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // A null item shows a generic error dialog and stops there.
        Event item = (Event) adapter.getItem(position);

        if (item == null)
        {
        	((BaseActivity) getActivity()).showDialogFromResources(R.string.app_unknown_error_alert_title, R.string.app_unknown_error_alert_message, "app_unknown_error_alert_title");
            return;
        }

        // The tapped event is wrapped in a fresh one-event list and set as App's event document
        // and current event before ResultActivity starts, so that screen works on this event
        // alone.
        EventList eventList = new EventList();
        eventList.addEvent(item);
        App.setEventDocument(eventList);
        App.setCurrentEvent(item);
        Intent intent = new Intent(getActivity(), ResultActivity.class);
        intent.putExtra("dk.jaldedex.navigation.drawer", false);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);

        // Type 0 and type 1 map to their own action names; any other type keeps
        // "events_item_unknown".
        String action = "events_item_unknown";

        if (eventType == 0)
        {
            // EVENT_TYPE_COMPLETED
            action = "events_item_completed";
        }
        else if (eventType == 1)
        {
            // EVENT_TYPE_UPCOMMING
            action = "events_item_upcoming";
        }

        BaseActivity.logNamedEvent(action, item.eventId, item.title);
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Filtering reacts only to the year spinner and only when the position changed; the reload
        // itself waits until onActivityCreated has created the adapter.
        if (parent.getId() == R.id.spinner1 && selectedYear != position)
        {
            selectedYear = position;

            if (adapter != null)
            {
                adapter.reload(getFilteredEvents());
            }
            // getYearLabels rebuilds the whole label list here just to name the selected position.
            BaseActivity.startEvent("events_filter_year",
                    selectedYear, getYearLabels().get(position));
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent)
    {
    }

    @Override
    public final void onRefreshStarted(View view)
    {
        EventListActivity activity = this.activity;

        // With a network connection, the activity is passed to a call with id 0 and progress is
        // shown; without one, a no-network alert appears.
        if (activity.isNetworkConnected())
        {
            androidx.loader.app.LoaderManager.getInstance(activity).restartLoader(0, null, activity);
            activity.showProgress(true);
        }
        else
        {
            activity.showDialogFromResources(R.string.app_no_network_alert_title, R.string.app_no_network_alert_message, "app_no_network_alert");
        }

        // Notify PullToRefreshLayout that the refresh has finished
        if (!this.activity.isNetworkConnected())
        {
            refreshLayout.setRefreshComplete();
        }
    }
}
