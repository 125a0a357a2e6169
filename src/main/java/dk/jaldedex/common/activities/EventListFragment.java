/*
 * Shows one of several event lists on a pager page, chosen by eventListType: 0 lists events near
 * the device location, 2 an online list whose taps open a link, and any other value a filtered
 * list. newInstance stores the type and EventList in the arguments, and onCreate reads them.
 * onCreateView builds the list, pull-to-refresh and a filter spinner of names drawn from the
 * events, then onActivityCreated attaches the EventAdapter, so reload only touches the list after
 * that point. The host ULEventsActivity is called for locations, loaders, pull-to-refresh and
 * pager moves. selectedFilter and selectedFilterIndex carry the spinner choice across reloads,
 * visibility changes and resumes.
 */
package dk.jaldedex.common.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.firebase.messaging.FirebaseMessaging;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.EventList;
import dk.jaldedex.resources.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class EventListFragment extends androidx.fragment.app.Fragment
  implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener
{

  private EventAdapter adapter;
    private ULEventsActivity activity;
    private EventList eventData;

    /**
     * Set once a country has been auto-detected, so reload stops trying to detect it after the
     * first success.
     */
    private boolean countryDetected = false;
    /**
     * Lets the type 2 loader be tried once each time the page becomes visible; cleared when the
     * page is hidden.
     */
    private boolean loaderStarted = false;

    /**
     * Spinner position last applied; 0 is the all-nations entry, which maps to an empty
     * selectedFilter.
     */
    private int selectedFilterIndex = 0;
    private String selectedFilter = "";

    private StickyListHeadersListView listView;

    private Spinner filterSpinner = null;
    private ArrayAdapter<String> filterAdapter = null;
    private PullToRefreshLayout pullToRefresh;

    /**
     * The type and EventList travel in the arguments bundle so onCreate can read them back,
     * including after the fragment is recreated.
     */
    public static EventListFragment newInstance(int type, EventList eventInfo) 
    {
        EventListFragment myFragment = new EventListFragment();

        Bundle args = new Bundle();
        args.putInt("dk.jaldedex.eventlist_type", type);
        args.putParcelable("dk.jaldedex.eventinfo", eventInfo);
        myFragment.setArguments(args);

        return myFragment;
    }

    /**
     * Builds the spinner entries: the all-nations label fixed at index 0, then each distinct
     * getFullName, inserted in String.compareTo order. Example: names B, A, B give [All, A, B]; B
     * is appended, A is inserted before B at index 1, and the second B matches at index 2 and is
     * skipped. Spinner positions line up with this list only while eventData is unchanged.
     */
    private List<String> getCountryNames() 
    {
        List<String> result = new ArrayList<String>();
        result.add(App.getResourceString(R.string.events_all_nations_label));
        
        for (Event event: eventData.events) 
        {
            int pos = 1;
            while (pos <= result.size()) 
            {
                if (pos < result.size()) 
                {
                    String nation = result.get(pos);

                    if (nation.equals(event.getFullName())) break;

                    if (nation.compareTo(event.getFullName()) > 0)
                    {
                      result.add(pos, event.getFullName());
                      break;
                    }
                } 
                else 
                {
                    result.add(event.getFullName());
                    break;
                }
                pos++;
            }
        }
        return result;
    }

    /**
     * Uses the network country code, or the default locale's country when that is empty, and
     * returns the full name of the first event whose venue matches it ignoring case. Returns an
     * empty string when nothing matches, and also when any exception is thrown, for example when
     * no activity is attached.
     */
    private String detectCountry() 
    {
        try 
        {
            TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode = (manager.getNetworkCountryIso().length() > 0) ? manager.getNetworkCountryIso() : Locale.getDefault().getCountry();
            if (countryCode.length() > 0) 
            {
                for (Event event: eventData.events) 
                {
                    if (event.venue.equalsIgnoreCase(countryCode)) return event.getFullName();
                }
            }
        } 
        catch (Exception ex) 
        {}
        return "";
    }


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
      super.onCreateView(inflater, container, savedInstanceState);
      
      View rootView = inflater.inflate(R.layout.events_fragment, container, false);

      listView = (StickyListHeadersListView)rootView.findViewById(R.id.list);
      listView.setEmptyView(rootView.findViewById(R.id.empty));
      // setImportantForAutofill exists only from API 26, hence the version check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) listView.setImportantForAutofill(8);

      // Now find the PullToRefreshLayout to setup
      pullToRefresh = (PullToRefreshLayout)rootView.findViewById(R.id.ptr_layout);

      // Create a StickyListViewDelegate
      StickyListPullDelegate stickyDelegate = new StickyListPullDelegate();

      // Set up pull-to-refresh
      ActionBarPullToRefresh.from(getActivity())
        // Mark the list as pullable
        .theseChildrenArePullable(new View[] {listView})
        // We need to use the hook into the ListView to lift off when it is scrolled to the top
        .useViewDelegate(StickyListHeadersListView.class, stickyDelegate)
        // We can now complete the setup as desired
        .listener(this.activity)
        .setup(pullToRefresh);

      // The filter row is shown only from API 14; below that filterSpinner and filterAdapter stay
      // null, and every later use checks filterSpinner first.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
      {
        rootView.findViewById(R.id.filters).setVisibility(View.VISIBLE);
        filterSpinner = (Spinner) rootView.findViewById(R.id.spinner1);
      
        // activity is already set here because onCreate runs before onCreateView.
        filterAdapter = new ArrayAdapter<String>(activity, R.layout.events_spinner_item, getCountryNames());
        filterAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        filterSpinner.setAdapter(filterAdapter);
        filterSpinner.setOnItemSelectedListener(this);
      }
  
      return rootView;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);

      Bundle args = getArguments();
      // A missing type falls back to 1, the filtered list.
      eventListType = args.getInt("dk.jaldedex.eventlist_type", 1);
      eventData = (EventList)args.getParcelable("dk.jaldedex.eventinfo");
      activity = (ULEventsActivity)getActivity();
    }

    /**
     * Replaces the event data and, once the adapter exists, rebuilds the shown list for this type.
     * location is used only for type 0, and a non-null selection replaces the filter only in the
     * default case. It then ends the pull-to-refresh animation and rebuilds the spinner from the
     * new data.
     */
    public final void reload(EventList eventInfo, Location location, String selection)
    {
      this.eventData = eventInfo;
      
      // The adapter only exists after onActivityCreated(), so an earlier reload just stores the data.
      if (adapter != null) 
      {
        List<Event> result;
                
        switch (eventListType) 
        {
          case 0:
            result = eventData.nearbyEvents(location);
            break;
          case 2:
            // Type 2 keeps its current filter and passes 250, the default case passes 30, matching
            // onActivityCreated and onItemSelected.
            result = eventData.filterByCategory(selectedFilter, 250);
            break;
          default:
            if (selection != null) 
            {
              selectedFilter = selection;
            }
            result = eventData.filterByCategory(selectedFilter, 30);
            break;
        }
        
        adapter.setEvents(result);
        pullToRefresh.setRefreshComplete();
      }

        if (filterSpinner != null) 
        {
          // Runs after the list above is built, so a newly detected country sets the spinner and
          // feeds later filtering; the nearby list never auto-detects.
          if (eventListType != 0 && countryDetected == false && selectedFilter.length() == 0) 
          {
            // Auto-set country filter if not set and events list contains local country
            selectedFilter = detectCountry();
            countryDetected = selectedFilter.length() > 0;
          }

          // The spinner adapter is recreated because the names depend on the new eventData.
          List<String> names = getCountryNames();
          filterAdapter = new ArrayAdapter<String>(activity, R.layout.events_spinner_item, names);
          filterAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
          filterSpinner.setAdapter(filterAdapter);

          if (selectedFilter.length() > 0) 
          {
            // Searches from index 1, past the all-nations label; a filter not among the names
            // selects index 0. selectedFilterIndex is not set here, so onItemSelected can then see
            // a changed position and apply it.
            int pos = 1;
            while (pos <= names.size()) 
            {
              if (pos >= names.size()) 
              {
                filterSpinner.setSelection(0);
                break;
              }
              String nation = names.get(pos);
              if (selectedFilter.equals(nation)) 
              {
                filterSpinner.setSelection(pos);
                filterAdapter.notifyDataSetChanged();
                break;
              }
              pos++;
            }
          }
        }
    }

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) 
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Work is done only when the page becomes visible while resumed; hiding it just clears
        // loaderStarted.
        if (isVisibleToUser) 
        {
            if (isResumed()) 
            {
                if (eventListType == 0)
                {
                    // The nearby list reloads only when the activity reports a location available,
                    // and the spinner index is reset to 0 either way.
                    if (activity.ensureLocationAvailable(true, true)) 
                    {
                        Location loc = activity.getLastLocation();
                        reload(eventData, loc, null);
                    }
                    selectedFilterIndex = 0;
                } 
                else if (eventListType == 2 && !loaderStarted) 
                {
                  // Loader 2 starts only while the online list is still empty; loaderStarted
                  // blocks repeat attempts until the page is hidden again.
                  if (activity.onlineEventList.events.size() == 0)
                  {
                    androidx.loader.app.LoaderManager.getInstance(activity).initLoader(2, null, activity.loaderCallbacks2);
                  }
                  loaderStarted = true;
                }
                if (filterSpinner != null) 
                {
                    filterSpinner.setSelection(selectedFilterIndex);
                    filterAdapter.notifyDataSetChanged();
                }
            }
        } 
        else 
        {
            loaderStarted = false;
        }
    }

    /**
     * Requires onCreateView to have run, since it sets the adapter on listView. The nearby list
     * groups by year only, and every other type by month and year, passing 250 for type 2 and 30
     * otherwise.
     */
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) 
    {
      super.onActivityCreated(savedInstanceState);
  
      List<Event> result;
      if (eventListType == 0)
      {
        Location loc = activity.fetchLastLocation(false, false, false);
        result = eventData.nearbyEvents(loc);
        adapter = new EventAdapter(getActivity(), result, false);
      } 
      else
      {
        int count;
        switch (eventListType) 
        {
          case 2:
            count = 250; break;
          default:
            count = 30;
        }
        result = eventData.filterByCategory(selectedFilter, count);
        adapter = new EventAdapter(getActivity(), result, true);
      }
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(this);
    }

    // --------------------------- AdapterView listeners --------------------------
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Event event = (Event)adapter.getItem(position);
        // A null item shows the generic error dialog instead of opening anything.
        if (event == null)
        {
          activity.showDialogFromResources(R.string.app_unknown_error_alert_title, R.string.app_unknown_error_alert_message, "app_unknown_error_alert");
          return;
        }

        EventList eventList = new EventList();
        eventList.addEvent(event);
        
        // Online events open their info link in a browser; one without a link does nothing.
        if (eventListType == 2) 
        {
          if (event.info != null)
          {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(event.info));
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
          }
        } else 
        {
          Intent intent;
          // The tapped event is stored in App as a one-event document and as the current event for
          // the activity started next.
          App.setEventDocument(eventList);
          App.setCurrentEvent(event);

          // The menu screen opens only when the config flag is on and the event has meta rows;
          // otherwise the result screen opens.
          if (requireContext().getResources().getBoolean(R.bool.config_enableEventMenu) && event.meta != null && event.meta.rows.size() > 0)
          {
            intent = new Intent(getActivity(), dk.jaldedex.common.activities.MenuBarActivity.class);
            intent.putExtra(Intent.EXTRA_TITLE, event.title);
          } else 
          {
            intent = new Intent(getActivity(), dk.jaldedex.common.activities.ResultActivity.class);
          }
          startActivity(intent);
          getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
          activity.launchingActivity = true;

          // Example: eventId 42 gives topic event_42. The preference is written only when the
          // subscription succeeds, so a failed attempt is retried on the next tap.
          final String topic = String.format("event_%d", event.eventId);
          if (!App.getPrefs().getBoolean(topic, false))
          {
            // Subscribe to event topic
            FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(
                new com.google.android.gms.tasks.OnCompleteListener<Void>() 
                {
                  @Override
                  public final void onComplete(com.google.android.gms.tasks.Task<Void> task)
                  {
                    String msg;
                    if (task.isSuccessful())
                    {
                      App.getPrefs().edit().putBoolean(topic, true).apply();
                      msg = "Topic subscribed: ";
                    }
                    else
                    {
                      msg = "Topic not subscribed: ";
                    }
                    msg += topic;
                  }
                });
          }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
    {
        // Reacts only to the filter spinner, and only when the position differs from the one last
        // applied, which also absorbs the callback fired when the saved selection is restored.
        if (parent.getId() == R.id.spinner1 && selectedFilterIndex != position) 
        {
            if (eventListType == 0) 
            {
                // On the nearby page the chosen name is handed to the activity and the pager moves
                // to page 1; selectedFilterIndex stays unchanged here.
                activity.pendingTrackerId = getCountryNames().get(position);
                activity.pager.setCurrentItem(1);
                activity.pagerAdapter.notifyDataSetChanged();
            } 
            else 
            {
                selectedFilterIndex = position;
                // Index 0 is the all-nations entry and maps to an empty filter.
                selectedFilter = (selectedFilterIndex > 0) ? getCountryNames().get(selectedFilterIndex) : "";
                if (adapter != null) 
                {
                    int count;
                    switch (eventListType) 
                    {
                      case 2:
                        count = 250; break;
                      default:
                        count = 30;
                    }
                    adapter.setEvents(eventData.filterByCategory(selectedFilter, count));
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) 
    {}

    @Override
    public final void onResume() 
    {
        super.onResume();
        // Restores the spinner to the last applied filter; the nearby page is skipped since its
        // index is reset to 0 in setUserVisibleHint.
        if (filterSpinner != null && eventListType != 0) 
        {
            // Update spinner position if already selected
            filterSpinner.setSelection(selectedFilterIndex);
            filterAdapter.notifyDataSetChanged();
        }
    }

    /**
     * List type read from the arguments in onCreate: 0 nearby, 2 online, anything else the
     * filtered list.
     */
    int eventListType;
}
