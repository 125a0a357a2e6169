/*
 * Lists the signed-in profile's events of one type, with a year filter and pull-to-refresh; types
 * 0 and 1 are logged as results and registration. A restartable loader builds a ResultsLoader2 for
 * the profile id and type. onLoadFinished stores the full list in events, rebuilds the year labels
 * and gives the adapter a filtered view. The load starts in onActivityCreated if the page is
 * already visible, or in setUserVisibleHint once it becomes visible while resumed. Tapping an
 * event makes it the app's current event and opens its participant screen.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import dk.jaldedex.common.adapters.MyEventsListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.EventItem;
import dk.jaldedex.common.data.Participant;
import dk.jaldedex.common.data.Profile;
import dk.jaldedex.common.data.ResultsLoader2;
import dk.jaldedex.common.util.DateUtils;
import dk.jaldedex.resources.R;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public final class MyEventsFragment extends ContentFragment
    implements AdapterView.OnItemClickListener,
    AdapterView.OnItemSelectedListener,
    androidx.loader.app.LoaderManager.LoaderCallbacks<List<EventItem>>, OnRefreshListener {

  private List<EventItem> events;
  private int eventType;
  private StickyListHeadersListView listView;
  private PullToRefreshLayout refreshLayout;
  private MyEventsListAdapter adapter;
  private Spinner yearSpinner = null;
  private int selectedYear = 0;
  private ArrayAdapter<String> yearAdapter = null;
  /**
   * Loaded when the fragment object is created; its id decides whose events the loader fetches.
   */
  private Profile session = Profile.loadProfile();

  private void loadEvents() {
    // When offline, no loader is started and the user gets the no-network dialog instead.
    if (((BaseActivity) getActivity()).isNetworkConnected()) {
      androidx.loader.app.LoaderManager.getInstance(this).restartLoader(0, null, this);
    } else {
      ((BaseActivity) getActivity()).showDialogFromResources(
          R.string.app_no_network_alert_title,
          R.string.app_no_network_alert_message,
          "app_no_network_alert");
    }
  }

  public static MyEventsFragment newInstance(int eventType) {
    MyEventsFragment f = new MyEventsFragment();
    Bundle b = new Bundle();
    b.putInt("dk.jaldedex.event_type", eventType);
    f.setArguments(b);
    return f;
  }

  private List<EventItem> filterEvents() {
    // Position 0 is the all-years label, so that position, or a missing spinner, returns the full
    // list. Otherwise an event is kept when its formatted year equals the selected label; for
    // example, the label "2021" keeps only events dated in 2021.
    if (yearSpinner != null && yearSpinner.getSelectedItemPosition() > 0) {
      List<EventItem> list = new ArrayList<EventItem>();
      String year = (String) yearSpinner.getSelectedItem();
      for (EventItem item : events) {
        if (DateUtils.formatYear(item.date).equals(year)) {
          list.add(item);
        }
      }
      return list;
    }
    return events;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
    super.onCreateView(inflater, container, b);
    View view = inflater.inflate(
        R.layout.event_list_fragment, container, false);
    listView = (StickyListHeadersListView) view.findViewById(R.id.list);
    listView.setEmptyView(view.findViewById(R.id.empty));

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      listView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    // Now find the PullToRefreshLayout to setup
    refreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);
    StickyListPullDelegate delegate = new StickyListPullDelegate();
    ActionBarPullToRefresh.from(getActivity())
        .theseChildrenArePullable(listView)
        .useViewDelegate(
            StickyListHeadersListView.class,
            delegate)
        .listener(this)
        .setup(refreshLayout);
    view.findViewById(R.id.filters).setVisibility(View.VISIBLE);
    yearSpinner = (Spinner) view.findViewById(R.id.spinner1);
    // The labels are built from events, which is still empty here, so only the all-years label
    // exists until the first load finishes.
    yearAdapter = new ArrayAdapter<String>((BaseActivity) getActivity(),
        R.layout.events_spinner_item, getYearFilterLabels());
    yearAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
    yearSpinner.setAdapter(yearAdapter);
    yearSpinner.setOnItemSelectedListener(this);
    return view;
  }

  @Override
  public androidx.loader.content.Loader<List<EventItem>> onCreateLoader(int id, Bundle args) {
    // The progress dialog appears only while nothing has been loaded; later refreshes rely on the
    // pull-to-refresh indicator.
    if (events.size() == 0) {
      ((BaseActivity) getActivity()).showProgress(getString(R.string.events_loading_message));
    }
    return new ResultsLoader2((BaseActivity) getActivity(), session.id, eventType);
  }

  @Override
  public void onCreate(Bundle b) {
    super.onCreate(b);
    eventType = getArguments().getInt("dk.jaldedex.event_type", 0);
    // Starts empty so that onCreateLoader, getYearFilterLabels and the first adapter have a list
    // before any load completes.
    events = new ArrayList<EventItem>();
  }

  @Override
  public void onLoaderReset(androidx.loader.content.Loader<List<EventItem>> listLoader) {
    adapter.reload(events);
  }

  @Override
  public void onLoadFinished(androidx.loader.content.Loader<List<EventItem>> listLoader, List<EventItem> list) {
    // A null result keeps the previous events and labels; the progress and refresh indicators are
    // closed either way.
    if (list != null) {
      events = list;
      if (null != adapter) adapter.reload(filterEvents());
      if (null != yearSpinner) {
        ArrayAdapter<String> labelsAdapter = new ArrayAdapter<String>((BaseActivity) getActivity(),
            R.layout.spinner_item, getYearFilterLabels());
        labelsAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        // A fresh adapter replaces the old labels so that newly loaded years appear in the filter.
        yearSpinner.setAdapter(labelsAdapter);
      }
    }
    ((BaseActivity) getActivity()).dismissProgress(250);
    refreshLayout.setRefreshComplete();
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    if (isVisibleToUser) {
      // This path runs only once the fragment is resumed; before that, onActivityCreated does the
      // first load itself, so either order of creation and visibility leads to a load.
      if (isResumed()) {
        loadEvents();
        if (listView != null) {
          listView.setSelection(0);
        }
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle b) {
    super.onActivityCreated(b);
    adapter = new MyEventsListAdapter((BaseActivity) getActivity(), events, false);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
    if (getUserVisibleHint()) {
      loadEvents();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    EventItem event = (EventItem) adapter.getItem(i);
    if (event == null) {
      ((BaseActivity) getActivity()).showDialogFromResources(
          R.string.app_unknown_error_alert_title,
          R.string.app_unknown_error_alert_message,
          "app_unknown_error_alert");
      return;
    }
    App.setCurrentEvent(new Event(event.eventId, event.date));
    Intent intent = new Intent((BaseActivity) getActivity(), ParticipantActivity.class);
    Participant participant = new Participant();
    // The event's registration id becomes the participant's place, and bibs are shown only for
    // event type 0.
    participant.place = event.onRegId;
    participant.showBib = (eventType == 0);
    intent.putExtra("dk.jaldedex.extra_participant_data", participant);
    intent.putExtra("dk.jaldedex.navigation.drawer", false);
    startActivity(intent);
    ((BaseActivity) getActivity()).overridePendingTransition
        (R.anim.fade_in, R.anim.hold);
    String analId;
    switch (eventType) {
      case 0:
        analId = "my_events_item_results";
        break;
      case 1:
        analId = "my_events_item_registration";
        break;
      default:
        analId = "my_events_item_unknown";
        break;
    }
    BaseActivity.logNamedEvent(analId, event.eventId, event.eventName);
  }

  private List<String> getYearFilterLabels() {
    List<String> values = new ArrayList<String>();
    values.add(getContext().getResources().getString(R.string.events_filter_all_years_label));
    // Starts as an empty string so that the first event always adds its year.
    String year = "";
    for (EventItem event : events) {
      // A label is added only when the year differs from the previous event's, so only adjacent
      // repeats collapse. Events from 2022, 2022 and 2021 give [all, "2022", "2021"], while 2022,
      // 2021, 2022 would list 2022 twice. Label positions line up with the spinner positions that
      // filterEvents reads.
      if (!DateUtils.formatYear(event.date).equals(year)) {
        year = DateUtils.formatYear(event.date);
        values.add(year);
      }
    }
    return values;
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    if (parent.getId() == R.id.spinner1) {
      // selectedYear starts at 0, so the spinner's first selection of position 0 and any
      // reselection of the current year are ignored; only a real change reloads the list and logs
      // the label.
      if (selectedYear != position) {
        selectedYear = position;
        if (null != adapter) adapter.reload(filterEvents());
        String label = getYearFilterLabels().get(position);
        BaseActivity.startEvent("my_events_filter_year", position, label);
      }
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> adapterView) {

  }

  @Override
  public void onRefreshStarted(View view) {
    loadEvents();
    // When offline, loadEvents started nothing, so no loader will close the indicator; it is
    // closed here instead.
    if (!((BaseActivity) getActivity()).isNetworkConnected()) {
      refreshLayout.setRefreshComplete();
    }
  }
}
