/*
 * Shows one page of race results as a sticky-header list and lets the user filter it and open
 * participant or tracker screens. onCreate reads the page and event index from the arguments and
 * takes the current Event. onCreateView builds the list, pull-to-refresh and the spinners or track
 * button for this page. onActivityCreated attaches the adapter and loads if the page is visible.
 * Each load goes through reloadResults, which restarts a ResultsLoader3 built from the index
 * fields. onLoadFinished hands the runners to the adapter and, on page 13, may rewrite the
 * favorites file and reload once. Spinner choices change the indices and reload; clicks start
 * other activities.
 */
package dk.jaldedex.common.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import dk.jaldedex.common.adapters.ResultListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.AppSettings;
import dk.jaldedex.common.data.Course;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.Participant;
import dk.jaldedex.common.data.RaceTracker;
import dk.jaldedex.common.data.ResultsLoader3;
import dk.jaldedex.common.util.ActivityLauncher;
import dk.jaldedex.common.util.DateUtils;
import dk.jaldedex.common.util.FileUtils;
import dk.jaldedex.resources.R;

import java.util.LinkedList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * The fragment is itself the click, selection, loader and refresh listener, so every listener
 * registered below calls back into this class, and all of them share the index fields that
 * buildQueryString reads on each load.
 */
public final class ResultFragment extends ContentFragment
   implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
   androidx.loader.app.LoaderManager.LoaderCallbacks, OnRefreshListener
{
   /**
    * Read from the arguments in onCreate. It chooses which panels onCreateView builds, which
    * category headers are used, whether onLoadFinished highlights a runner, and which label an
    * item click logs. Only 10, 13 and 14 have branches; any other value gets just the list.
    */
   int page;
   /**
    * Positions in the event, course, category and split spinners. Each starts at 0. When a parent
    * filter changes, the category and split indices are set back to 0. splitIndex 0 means the
    * overall standings; a value n above 0 means rankings entry n - 1 of the current course.
    */
   int eventIndex = 0;
   int distanceIndex = 0;
   int categoryIndex = 0;
   int splitIndex = 0;

   /**
    * Page size sent with the query. It stays 0 until onCreate reads settings.maxItems, and every
    * paged reload sets it to that value again. onLoadFinished compares the runner count against
    * it.
    */
   int resultsPerPage = 0;

   /**
    * Set in onCreateLoader, which restartLoader calls. This lets reloadResults reach the new
    * loader right after the restart.
    */
   private ResultsLoader3 loader;
   ResultListAdapter resultAdapter;

   /**
    * The last non-null load result. A null load leaves it unchanged, and the track button passes
    * it to the tracker screen.
    */
   RaceTracker results = null;

   /**
    * Each spinner stays null unless onCreateView built it for this page and configuration.
    * onItemSelected checks the category and split spinners for null before giving them new
    * adapters.
    */
   Spinner eventSpinner = null;
   Spinner distanceSpinner = null;
   Spinner categorySpinner = null;
   Spinner splitSpinner = null;
   Button trackButton = null;

   View favoritesPanel = null;

   private StickyListHeadersListView listView;
   private PullToRefreshLayout pullToRefresh;

   /**
    * Set in onCreate. setUserVisibleHint checks isAdded before using it, because the hint can
    * arrive before the fragment is attached.
    */
   ResultActivity activity;

   /**
    * Source of courses, settings and headers for queries and spinner contents. It comes from
    * App.getCurrentEvent, or is a default Event when reading it in onCreate throws.
    */
   Event resultRepository;

   /**
    * Stores the page and event index under the keys onCreate reads back. A fragment made without
    * these arguments makes onCreate throw and fall back to a default Event.
    */
   public static ResultFragment newInstance(int page, int eventIndex) {
      ResultFragment fragment = new ResultFragment();
      Bundle args = new Bundle();
      args.putInt("dk.jaldedex.page", page);
      args.putInt("dk.jaldedex.event_index", eventIndex);
      fragment.setArguments(args);
      String.format("Created ResultFragment: %d", Integer.valueOf(page));
      return fragment;
   }

   /**
    * Returns the first runner only when it runs for a record (goal set), otherwise null; later runners
    * are never checked, so a list whose first runner has no goal gives null.
    */
   public static Participant findFirstTrackable(RaceTracker tracker) {
      if(tracker.runners.size() > 0) {
         Participant first = tracker.runners.get(0);
         if(first.result.goal != null) {
            return first;
         }
      }
      return null;
   }

   /**
    * Passes the current filter indices and page size to Event.buildUrl, so the query reflects any
    * index changed before the call. onCreateLoader and reloadResults call it on every load.
    */
   private String buildQueryString() {
      Event event = this.resultRepository;
      return event.buildUrl(page, event.settings, distanceIndex, categoryIndex, splitIndex, resultsPerPage);
   }

   /**
    * Runs after onCreate, so activity, page and resultRepository are already set. Only the panels
    * that this page and the boolean config resources allow are built. Each spinner gets this
    * fragment as its listener, and some also get the stored index as their selection.
    */
   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      View view = inflater.inflate(R.layout.result_fragment, container, false);
      listView = (StickyListHeadersListView) view.findViewById(R.id.list);
      listView.setEmptyView(view.findViewById(R.id.empty));
      // setImportantForAutofill exists only from API 26, hence the version check.
      if(Build.VERSION.SDK_INT >= 26) {
         listView.setImportantForAutofill(8);
      }
      // Page 13 replaces the empty-list text with the no-favorites label.
      if(page == 13) {
         ((TextView) view.findViewById(R.id.noResultsLabel))
            .setText(activity.getResources().getString(R.string.results_no_favorites_label));
      }

      pullToRefresh = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);
      // Only the sticky list can start a pull. The delegate lets the library test that list's
      // scroll position, and onRefreshStarted receives the pull.
      StickyListPullDelegate pullDelegate = new StickyListPullDelegate();
      ActionBarPullToRefresh.from(getActivity()).theseChildrenArePullable(new View[]{listView})
         .useViewDelegate(StickyListHeadersListView.class, pullDelegate).listener(this).setup(pullToRefresh);

      // The page 10 filter panel appears only when result categories are enabled. The inner checks
      // then add each spinner on its own config flag.
      if(page == 10 && requireContext().getResources().getBoolean(R.bool.config_enableResultCategories)) {
         view.findViewById(R.id.results_panel).setVisibility(View.VISIBLE);
         if(requireContext().getResources().getBoolean(R.bool.config_enableResultEvents)) {
            eventSpinner = (Spinner) view.findViewById(R.id.spinnerEvent);
            EventSpinnerAdapter eventAdapter = new EventSpinnerAdapter(activity, R.layout.spinner_item, activity.getEventNames());
            eventAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            eventSpinner.setAdapter(eventAdapter);
            eventSpinner.setOnItemSelectedListener(this);
            eventSpinner.setSelection(eventIndex);
         }
         if(requireContext().getResources().getBoolean(R.bool.config_enableResultDistances)) {
            distanceSpinner = (Spinner) view.findViewById(R.id.spinnerDistance);
            // The distance spinner gets no explicit selection. Its first item matches
            // distanceIndex's starting 0, so onItemSelected ignores the spinner's first callback.
            ArrayAdapter distanceAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, resultRepository.getCourseNames());
            distanceAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            distanceSpinner.setAdapter(distanceAdapter);
            distanceSpinner.setOnItemSelectedListener(this);
         }
         if(requireContext().getResources().getBoolean(R.bool.config_enableResultCategories)) {
            categorySpinner = (Spinner) view.findViewById(R.id.spinnerCategory);
            // Page 10 fills categories from getHeaders. Page 14 below uses getTimeHeaders, the
            // same split that CategorySpinnerAdapter makes when it draws the chosen entry.
            CategorySpinnerAdapter categoryAdapter = new CategorySpinnerAdapter(activity, R.layout.spinner_item, resultRepository.getHeaders(distanceIndex));
            categoryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            categorySpinner.setAdapter(categoryAdapter);
            categorySpinner.setOnItemSelectedListener(this);
            categorySpinner.setSelection(categoryIndex);
         }
         if(requireContext().getResources().getBoolean(R.bool.config_enableResultSplits)) {
            splitSpinner = (Spinner) view.findViewById(R.id.spinnerSplit);
            SplitSpinnerAdapter splitAdapter = new SplitSpinnerAdapter(activity, R.layout.spinner_item, resultRepository.getStandingsHeaders(distanceIndex));
            splitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            splitSpinner.setAdapter(splitAdapter);
            splitSpinner.setOnItemSelectedListener(this);
            splitSpinner.setSelection(splitIndex);
         }
      }

      // On page 13 with live tracking, the favorites panel is shown and the track button follows
      // startMode. With only the other tracking flag, the button gets the live-tracker-disabled
      // label but keeps its click listener, and onClick decides what happens.
      if(page == 13) {
         if(requireContext().getResources().getBoolean(R.bool.config_enableLiveTracking)) {
            view.findViewById(R.id.favorites_panel).setVisibility(View.VISIBLE);
            if(requireContext().getResources().getBoolean(R.bool.config_enableResultEvents)) {
               eventSpinner = (Spinner) view.findViewById(R.id.event_spinner);
               EventSpinnerAdapter eventAdapter = new EventSpinnerAdapter(activity, R.layout.spinner_item, activity.getEventNames());
               eventAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
               eventSpinner.setAdapter(eventAdapter);
               eventSpinner.setOnItemSelectedListener(this);
               eventSpinner.setSelection(eventIndex);
            }
            trackButton = (Button) view.findViewById(R.id.trackButton);
            trackButton.setOnClickListener(this);
            // A null transformation method shows the label text as written, without the button
            // style's text transformation.
            trackButton.setTransformationMethod(null);
            int labelId;
            // A startMode of 0 or less disables the button and shows the no-map-data label.
            // startMode 1 shows the live tracker label. startMode 2 or more shows the map label
            // only when the first course's endTime rounds to negative seconds, and otherwise the
            // live tracker label. This branch reads course 0, so it needs at least one course.
            if(resultRepository.startMode > 0) {
               trackButton.setEnabled(true);
               if(resultRepository.startMode > 1 && DateUtils.toRoundedSeconds(resultRepository.courses.get(0).endTime) < 0L) {
                  labelId = R.string.results_view_map_button;
               } else {
                  labelId = R.string.results_live_tracker_button;
               }
            } else {
               trackButton.setEnabled(false);
               labelId = R.string.results_no_map_data_label;
            }
            trackButton.setText(labelId);
         } else if(requireContext().getResources().getBoolean(R.bool.config_enableUltimateLiveTracking)) {
            if(requireContext().getResources().getBoolean(R.bool.config_enableResultEvents)) {
               eventSpinner = (Spinner) view.findViewById(R.id.event_spinner);
               EventSpinnerAdapter eventAdapter = new EventSpinnerAdapter(activity, R.layout.spinner_item, activity.getEventNames());
               eventAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
               eventSpinner.setAdapter(eventAdapter);
               eventSpinner.setOnItemSelectedListener(this);
               eventSpinner.setSelection(eventIndex);
            }
            favoritesPanel = view.findViewById(R.id.favorites_panel);
            trackButton = (Button) view.findViewById(R.id.trackButton);
            trackButton.setText(R.string.results_live_tracker_disabled_button);
            trackButton.setOnClickListener(this);
            trackButton.setTransformationMethod(null);
         }
      }

      // Page 14 builds the same panel as page 10, but categories come from getTimeHeaders and no
      // stored selection is restored for category or split.
      if(page == 14 && requireContext().getResources().getBoolean(R.bool.config_enableResultCategories)) {
         view.findViewById(R.id.results_panel).setVisibility(View.VISIBLE);
         if(requireContext().getResources().getBoolean(R.bool.config_enableResultEvents)) {
            eventSpinner = (Spinner) view.findViewById(R.id.spinnerEvent);
            EventSpinnerAdapter eventAdapter = new EventSpinnerAdapter(activity, R.layout.spinner_item, activity.getEventNames());
            eventAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            eventSpinner.setAdapter(eventAdapter);
            eventSpinner.setOnItemSelectedListener(this);
            eventSpinner.setSelection(eventIndex);
         }
         if(requireContext().getResources().getBoolean(R.bool.config_enableResultDistances)) {
            distanceSpinner = (Spinner) view.findViewById(R.id.spinnerDistance);
            ArrayAdapter distanceAdapter = new ArrayAdapter<>(activity, R.layout.spinner_item, resultRepository.getCourseNames());
            distanceAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            distanceSpinner.setAdapter(distanceAdapter);
            distanceSpinner.setOnItemSelectedListener(this);
         }
         if(requireContext().getResources().getBoolean(R.bool.config_enableResultCategories)) {
            categorySpinner = (Spinner) view.findViewById(R.id.spinnerCategory);
            CategorySpinnerAdapter categoryAdapter = new CategorySpinnerAdapter(activity, R.layout.spinner_item, resultRepository.getTimeHeaders(distanceIndex));
            categoryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            categorySpinner.setAdapter(categoryAdapter);
            categorySpinner.setOnItemSelectedListener(this);
         }
         if(requireContext().getResources().getBoolean(R.bool.config_enableResultSplits)) {
            splitSpinner = (Spinner) view.findViewById(R.id.spinnerSplit);
            SplitSpinnerAdapter splitAdapter = new SplitSpinnerAdapter(activity, R.layout.spinner_item, resultRepository.getStandingsHeaders(distanceIndex));
            splitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            splitSpinner.setAdapter(splitAdapter);
            splitSpinner.setOnItemSelectedListener(this);
         }
      }

      return view;
   }

   /**
    * Called when restartLoader runs. It builds a new loader with the query for the current indices
    * and keeps it so reloadResults can reach it.
    */
   @Override
   public final androidx.loader.content.Loader<RaceTracker> onCreateLoader(int id, Bundle args) {
      loader = new ResultsLoader3(activity, page, buildQueryString(), resultRepository);
      return loader;
   }

   /**
    * activity must be set before any view or loader callback, and all of those run after onCreate.
    */
   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      activity = (ResultActivity) getActivity();
      // If anything here throws, such as missing arguments or no current event, the fields already
      // read keep their values, the rest keep their defaults, and an Event with default
      // AppSettings takes over. resultsPerPage then stays 0.
      try {
         Bundle args = getArguments();
         page = args.getInt("dk.jaldedex.page", 0);
         eventIndex = args.getInt("dk.jaldedex.event_index", 0);
         resultRepository = App.getCurrentEvent();
         resultsPerPage = resultRepository.settings.maxItems;
      } catch(Exception e) {
         resultRepository = new Event(new AppSettings());
      }
   }

   /**
    * Only the refresh indicators are cleared; the adapter keeps its rows.
    */
   @Override
   public final void onLoaderReset(androidx.loader.content.Loader resultLoader) {
      activity.showRefreshProgress(false);
      activity.invalidateOptionsMenu();
      pullToRefresh.setRefreshComplete();
   }

   /**
    * A null result skips the adapter and favorites steps. Progress is still hidden, the reload
    * timer restarted and the pull refresh ended.
    */
   @Override
   public final void onLoadFinished(androidx.loader.content.Loader resultLoader, Object data) {
      RaceTracker tracker = (RaceTracker) data;
      if(tracker != null) {
         results = tracker;
         Course course = null;
         // more results can be fetched when the page is full and below the course's limit
         boolean hasMore;
         // A distanceIndex past the end of the course list, as with no courses, leaves course
         // null, so there is no paging and no split name.
         if(distanceIndex < resultRepository.courses.size()) {
            course = resultRepository.courses.get(distanceIndex);
            // Example: with page size 50, a full page of 50 runners and a limit of 200, hasMore is
            // true. With 30 runners, or a page size of 200, it is false.
            int maxResults = resultRepository.isActiveAt(course.code)
               ? resultRepository.settings.pageSize : resultRepository.settings.updateIntervalMs;
            int size = results.runners.size();
            int perPage = this.resultsPerPage;
            hasMore = size >= perPage && perPage < maxResults;
         } else {
            hasMore = false;
         }

         ResultListAdapter adapter = this.resultAdapter;
         if(adapter != null) {
            List<Participant> runners;
            Event event;
            String splitName;
            Participant highlighted;
            // A split choice takes precedence over the page. splitIndex 2 uses rankings entry 1 as
            // the split name. Only page 10 without a split highlights a runner, through
            // findFirstTrackable.
            if(splitIndex > 0 && course != null) {
               runners = results.runners;
               event = resultRepository;
               splitName = course.rankings.get(splitIndex - 1).name;
               highlighted = null;
            } else if(page == 10) {
               runners = results.runners;
               event = resultRepository;
               splitName = null;
               highlighted = findFirstTrackable(tracker);
            } else {
               runners = results.runners;
               event = resultRepository;
               splitName = null;
               highlighted = null;
            }
            adapter.reload(runners, event, splitName, hasMore, highlighted);
         }

         // Favorites sync runs on page 13 only when eventId equals settings.errorCount and
         // settings.retryCount is above the stored key. For example, a stored 4 and a retryCount
         // of 5 run it once.
         if(page == 13 && resultRepository.eventId == resultRepository.settings.errorCount) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            int cacheKey = preferences.getInt("dk.jaldedex.results_cache_key", 0);
            if(resultRepository.settings.retryCount > cacheKey) {
               LinkedList<String> channels = new LinkedList<>();
               String favoriteIds = "";
               channels.add("");
               if(preferences.getBoolean("pref_push_alerts", false)) {
                  channels.add("ch_alerts");
               }
               if(preferences.getBoolean("pref_push_info", false)) {
                  channels.add("ch_info");
               }
               if(preferences.getBoolean("pref_push_favorites", false)) {
                  channels.add("ch_favorites");
               }
               if(preferences.getBoolean("pref_beacons_enabled", false)) {
                  channels.add("ch_beacons");
               }
               // When retryCount modulo 1000 is 999, the runners are skipped and an empty id list
               // is written. Otherwise places are joined with commas, so places 3 and 7 give
               // "3,7", and each runner adds a channel built from the event id and bib.
               if(resultRepository.settings.retryCount % 1000 != 999) {
                  for(Participant participant : results.runners) {
                     if(favoriteIds.length() == 0) {
                        favoriteIds = String.valueOf(participant.place);
                     } else {
                        favoriteIds = favoriteIds + "," + String.valueOf(participant.place);
                     }
                     channels.add(String.format("ch_%d_%s", Integer.valueOf(resultRepository.eventId), participant.getBib()));
                  }
               }
               // The new key is stored with commit, which writes synchronously. The reload started
               // next therefore sees the stored key, and the block does not run again until
               // retryCount grows.
               FileUtils.writeFileText(activity, favoriteIds, resultRepository.getFavoritesFileName());
               SharedPreferences.Editor editor = preferences.edit();
               editor.putInt("dk.jaldedex.results_cache_key", resultRepository.settings.retryCount);
               editor.commit();
               reloadResults(true, true);
            }
         }
      }

      activity.showRefreshProgress(false);
      activity.startReloadTimer();
      pullToRefresh.setRefreshComplete();
   }

   /**
    * clear empties the adapter first, so the loading message appears. resetPaging restores the
    * page size and scrolls to the top when the list shows rows past the first page. For example,
    * with a page size of 50 and position 60 visible, it jumps to 0.
    */
   public final void reloadResults(boolean clear, boolean resetPaging) {
      if(resetPaging) {
         resultsPerPage = resultRepository.settings.maxItems;
         StickyListHeadersListView list = this.listView;
         if(list != null && list.getLastVisiblePosition() >= resultsPerPage) {
            this.listView.setSelection(0);
         }
      }

      // restartLoader drops the running load and calls onCreateLoader, which sets loader. The url
      // line must come after it; before the first restart, loader is still null.
      androidx.loader.app.LoaderManager.getInstance(this).restartLoader(0, getArguments(), this);
      loader.url = buildQueryString();
      ResultListAdapter adapter = this.resultAdapter;
      if(adapter != null) {
         // The loading message shows only when nothing is displayed: there is no adapter yet, or
         // the adapter is empty after the optional clear. Refreshing a filled list keeps its rows
         // and shows only refresh progress.
         if(clear) {
            adapter.reload(null, null, null, false, null);
         }
         if(this.resultAdapter.isEmpty()) {
            activity.showProgress(getString(R.string.results_loading_message));
         }
      } else {
         activity.showProgress(getString(R.string.results_loading_message));
      }

      activity.showRefreshProgress(true);
      activity.invalidateOptionsMenu();
   }

   /**
    * Becoming visible asks the activity to refresh and scrolls the list back to its first row.
    */
   @Override
   public final void setUserVisibleHint(boolean isVisibleToUser) {
      super.setUserVisibleHint(isVisibleToUser);
      if(isVisibleToUser && isAdded()) {
         activity.refreshResults(true);
         StickyListHeadersListView list = this.listView;
         if(list != null) {
            list.setSelection(0);
         }
      }
   }

   /**
    * pullToRefresh is null until onCreateView has run, so calls made earlier do nothing.
    */
   public final void completeRefresh() {
      PullToRefreshLayout layout = this.pullToRefresh;
      if(layout != null) {
         layout.setRefreshComplete();
      }
   }

   /**
    * Runs after onCreateView, so listView exists. The adapter is created for this page and
    * receives this fragment's item clicks.
    */
   @Override
   public final void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      resultAdapter = (ResultListAdapter) ActivityLauncher.newInstance(ResultListAdapter.class, getActivity(), Integer.valueOf(page));
      listView.setAdapter(resultAdapter);
      listView.setOnItemClickListener(this);
      // Results are loaded at creation only when getUserVisibleHint() holds; otherwise
      // loading waits for another trigger such as becoming visible.
      if(getUserVisibleHint()) {
         reloadResults(false, false);
      }
   }

   /**
    * Needs a non-empty result of at most 10 runners; with 11 runners a dialog is shown instead.
    * After the connection check, the config flags choose the target activity, which receives the
    * whole result as an extra.
    */
   @Override
   public final void onClick(View view) {
      if(view.getId() == R.id.trackButton) {
         RaceTracker tracker = this.results;
         if(tracker != null && tracker.runners.size() > 0) {
            if(this.results.runners.size() > 10) {
               ((BaseActivity) getActivity()).showDialogFromResources(R.string.results_max_favorites_tracker_alert_title,
                  R.string.results_max_favorites_tracker_alert_message,
                  "results_max_favorites_tracker_alert");
               return;
            }
            if(activity.checkConnection(true)) {
               Context context;
               Class targetClass;
               if(requireContext().getResources().getBoolean(R.bool.config_enableLiveTracking)) {
                  context = getActivity().getApplicationContext();
                  targetClass = LiveTrackerActivity.class;
               } else {
                  // With neither tracking flag set, only the analytics event is logged and nothing
                  // opens.
                  if(!requireContext().getResources().getBoolean(R.bool.config_enableUltimateLiveTracking)) {
                     BaseActivity.logEvent("results_tracker", "results_tracker", "Show on Map");
                     return;
                  }
                  context = getActivity().getApplicationContext();
                  targetClass = MapsActivityUL.class;
               }
               Intent intent = ActivityLauncher.createIntent(context, targetClass);
               intent.putExtra("dk.jaldedex.extra_results_data", this.results);
               startActivity(intent);
               getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
               BaseActivity.logEvent("results_tracker", "results_tracker", "Show on Map");
            }
         } else {
            ((BaseActivity) getActivity()).showDialogFromResources(R.string.results_no_favorites_alert_title,
               R.string.results_no_favorites_alert_message, "results_no_favorites_alert");
         }
      }
   }

   /**
    * Rows of view type 0 do not open. Other rows open ParticipantActivity with the participant.
    * With live tracking, the map flag needs startMode above 0 and a non-null schedule. With the
    * other tracking flag it copies published. With neither, the flag is left out. The logo is
    * passed only when set, and the logged label depends on the page.
    */
   @Override
   public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      if(resultAdapter.getItemViewType(position) == 0) {
         return;
      }
      activity.invalidateOptionsMenu();
      Participant item = (Participant) resultAdapter.getItem(position);
      Intent intent = ActivityLauncher.createIntent(getActivity().getApplicationContext(), ParticipantActivity.class);
      intent.putExtra("dk.jaldedex.extra_participant_data", item);
      boolean showMap = false;
      intent.putExtra("dk.jaldedex.navigation.drawer", false);
      if(requireContext().getResources().getBoolean(R.bool.config_enableLiveTracking)) {
         if(resultRepository.startMode > 0 && resultRepository.schedule != null) {
            showMap = true;
         }
         intent.putExtra("dk.jaldedex.event_map", showMap);
      } else if(requireContext().getResources().getBoolean(R.bool.config_enableUltimateLiveTracking)) {
         showMap = resultRepository.published;
         intent.putExtra("dk.jaldedex.event_map", showMap);
      }
      if(activity.logo != null) {
         intent.putExtra("dk.jaldedex.event_logo", activity.logo);
      }
      getActivity().startActivity(intent);
      getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);

      String label;
      if(page == 10) {
         label = "results_item_leaderboard";
      } else if(page == 13) {
         label = "results_item_favorites";
      } else if(page == 14) {
         label = "results_item_national";
      } else {
         label = "results_item_unknown";
      }
      BaseActivity.logNamedEvent(label, position, "participant");
   }

   /**
    * Spinners also report their first selection. Each branch acts only when the position differs
    * from the stored index, so those first callbacks and picking the same item again do nothing.
    */
   @Override
   public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      // The results-panel event spinner is handled only with events enabled. The favorites-panel
      // event_spinner is matched last, with no config check.
      boolean eventsEnabled = requireContext().getResources().getBoolean(R.bool.config_enableResultEvents);
      if(eventsEnabled && parent.getId() == R.id.spinnerEvent) {
         // A new event sets category and split back to 0 and rebuilds their adapters with the
         // current distanceIndex. The activity then switches events; this branch starts no reload
         // itself.
         if(this.eventIndex != position) {
            this.eventIndex = position;
            if(categorySpinner != null) {
               categoryIndex = 0;
               CategorySpinnerAdapter categoryAdapter = new CategorySpinnerAdapter(activity, R.layout.spinner_item, resultRepository.getHeaders(distanceIndex));
               categoryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
               categorySpinner.setAdapter(categoryAdapter);
            }
            if(splitSpinner != null) {
               splitIndex = 0;
               SplitSpinnerAdapter splitAdapter = new SplitSpinnerAdapter(activity, R.layout.spinner_item, resultRepository.getStandingsHeaders(distanceIndex));
               splitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
               splitSpinner.setAdapter(splitAdapter);
            }
            activity.selectEvent(this.eventIndex);
            BaseActivity.startEvent("results_filter_event", position, activity.getEventName(position));
         }
      } else if(requireContext().getResources().getBoolean(R.bool.config_enableResultDistances)
            && parent.getId() == R.id.spinnerDistance) {
         // Category and split lists depend on the course, so both are reset before a paged reload
         // that clears the list.
         if(distanceIndex != position) {
            distanceIndex = position;
            if(categorySpinner != null) {
               categoryIndex = 0;
               CategorySpinnerAdapter categoryAdapter = new CategorySpinnerAdapter(activity, R.layout.spinner_item, resultRepository.getHeaders(distanceIndex));
               categoryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
               categorySpinner.setAdapter(categoryAdapter);
            }
            if(splitSpinner != null) {
               splitIndex = 0;
               SplitSpinnerAdapter splitAdapter = new SplitSpinnerAdapter(activity, R.layout.spinner_item, resultRepository.getStandingsHeaders(distanceIndex));
               splitAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
               splitSpinner.setAdapter(splitAdapter);
            }
            BaseActivity.startEvent("results_filter_distance", position, (String) resultRepository.getCourseNames().get(position));
            reloadResults(true, true);
         }
      } else if(requireContext().getResources().getBoolean(R.bool.config_enableResultCategories)
            && parent.getId() == R.id.spinnerCategory) {
         if(categoryIndex != position) {
            categoryIndex = position;
            reloadResults(true, true);
            List<String> labels = resultRepository.getGenderLabels(page == 10);
            // Example: with 2 generic labels, position 3 logs course header entry 1, taken from
            // timeHeaders on page 14.
            if(position < labels.size()) {
               if(page == 14) {
                  BaseActivity.startEvent("results_filter_nccategory", categoryIndex, labels.get(position));
                  return;
               }
               BaseActivity.startEvent("results_filter_category", categoryIndex, labels.get(position));
               return;
            }
            // entries after the generic labels are the course's own categories
            int index = position - labels.size();
            Course course = resultRepository.courses.get(distanceIndex);
            if(page == 14) {
               BaseActivity.startEvent("results_filter_nccategory", categoryIndex, course.timeHeaders.get(index).label);
               return;
            }
            BaseActivity.startEvent("results_filter_category", categoryIndex, course.headers.get(index).label);
         }
      } else if(requireContext().getResources().getBoolean(R.bool.config_enableResultSplits)
            && parent.getId() == R.id.spinnerSplit) {
         // Position 0 logs the standings label; position n logs rankings entry n - 1 of the
         // current course.
         if(splitIndex != position) {
            splitIndex = position;
            reloadResults(true, true);
            if(position == 0) {
               BaseActivity.startEvent("results_filter_split", position, App.getResourceString(R.string.results_standings_label));
               return;
            }
            BaseActivity.startEvent("results_filter_split", position, resultRepository.courses.get(distanceIndex).rankings.get(position - 1).name);
         }
      } else if(parent.getId() == R.id.event_spinner && this.eventIndex != position) {
         this.eventIndex = position;
         activity.selectEvent(this.eventIndex);
         BaseActivity.startEvent("results_filter_event", position, activity.getEventName(position));
      }
   }

   @Override
   public final void onNothingSelected(AdapterView<?> parent) {}

   /**
    * If the activity's refresh left no loader running, the indicator is ended here; otherwise
    * onLoadFinished ends it.
    */
   @Override
   public final void onRefreshStarted(View view) {
      activity.refreshResults(true);
      if(!androidx.loader.app.LoaderManager.getInstance(this).hasRunningLoaders()) {
         pullToRefresh.setRefreshComplete();
      }
   }

   /**
    * The closed spinner shows text computed from the current course, while dropdown rows come from
    * the constructor list through ArrayAdapter's own getDropDownView. That list must therefore
    * line up with the rankings shifted by one.
    */
   public final class SplitSpinnerAdapter extends ArrayAdapter<String> {
      public SplitSpinnerAdapter(Context context, int resource, List<String> items) {
         super(context, resource, items);
      }

      @Override
      public final View getView(int position, View convertView, ViewGroup parent) {
         // convertView is reused only when it is a TextView; otherwise a new spinner_item row is
         // inflated.
         TextView textView = (TextView) (!(convertView instanceof TextView)
            ? ((LayoutInflater) ResultFragment.this.activity.getSystemService("layout_inflater"))
               .inflate(R.layout.spinner_item, parent, false)
            : convertView);
         // the first entry is the overall standings, the rest are the course's splits
         textView.setText(position == 0 ? App.getResourceString(R.string.results_standings_label)
            : ResultFragment.this.resultRepository.courses.get(ResultFragment.this.distanceIndex).rankings.get(position - 1).name);
         return textView;
      }
   }

   /**
    * Positions below the generic label count show those labels. Higher positions index into the
    * course's headers, or its timeHeaders on page 14. For example, with 2 labels, position 4 shows
    * entry 2.
    */
   public final class CategorySpinnerAdapter extends ArrayAdapter<String> {
      public CategorySpinnerAdapter(Context context, int resource, List<String> items) {
         super(context, resource, items);
      }

      @Override
      public final View getView(int position, View convertView, ViewGroup parent) {
         TextView textView = (TextView) (!(convertView instanceof TextView)
            ? ((LayoutInflater) ResultFragment.this.activity.getSystemService("layout_inflater"))
               .inflate(R.layout.spinner_item, parent, false)
            : convertView);
         List<String> labels = ResultFragment.this.resultRepository.getGenderLabels(ResultFragment.this.page == 10);
         CharSequence text;
         if(position < labels.size()) {
            text = labels.get(position);
         } else {
            int index = position - labels.size();
            Course course = ResultFragment.this.resultRepository.courses.get(ResultFragment.this.distanceIndex);
            text = (ResultFragment.this.page == 14 ? course.timeHeaders : course.headers).get(index).label;
         }
         textView.setText(text);
         return textView;
      }
   }

   /**
    * The shown text comes from activity.getEventName(position), not from the array item at that
    * position.
    */
   public final class EventSpinnerAdapter extends ArrayAdapter<String> {
      public EventSpinnerAdapter(Context context, int resource, String[] items) {
         super(context, resource, items);
      }

      @Override
      public final View getView(int position, View convertView, ViewGroup parent) {
         TextView textView = (TextView) (!(convertView instanceof TextView)
            ? ((LayoutInflater) ResultFragment.this.activity.getSystemService("layout_inflater"))
               .inflate(R.layout.spinner_item, parent, false)
            : convertView);
         textView.setText(ResultFragment.this.activity.getEventName(position));
         return textView;
      }
   }
}
