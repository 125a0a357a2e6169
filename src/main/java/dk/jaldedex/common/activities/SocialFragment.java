/*
 * Shows one social ContentGroup's feed items in a sticky-header list with pull-to-refresh, inside
 * a host that must be a SocialActivity. newInstance stores the group and its SocialFeed as
 * arguments. onCreate reads them before onCreateView uses the group to decide whether pulling is
 * enabled, and onActivityCreated then builds the SocialListAdapter. A tap opens TYPE_FLICKR items
 * in PhotoSetActivity when the group's layout is 1, and opens every other item's link in an
 * external viewer, logging each choice. A pull restarts feed loaders on the activity with each
 * source type as the loader id, so results arrive through the activity's feedLoaderCallbacks.
 */
package dk.jaldedex.common.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import dk.jaldedex.common.adapters.SocialListAdapter;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.SocialFeed;
import dk.jaldedex.common.data.SocialItem;
import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Fragment for presenting a list of items from the social feed
 */
public final class SocialFragment extends ContentFragment
        implements AdapterView.OnItemClickListener, OnRefreshListener {
    private StickyListHeadersListView listView;
    PullToRefreshLayout               pullToRefresh;

    SocialListAdapter adapter;
    SocialFeed        stream;
    /**
     * Cached host, cast in onCreate; onRefreshStarted reaches the activity's network state,
     * socialData and loader callbacks through it.
     */
    private SocialActivity activity;
    /**
     * The first row of section 0 decides the feed's source type, and row 2 of section 0 supplies
     * the photo-set page config.
     */
    private ContentGroup   group;


    /* Create fragment with data to display */
    static SocialFragment newInstance(ContentGroup socialData, SocialFeed stream) {
        SocialFragment fragment = new SocialFragment();
        Bundle         info     = new Bundle();
        info.putParcelable("social_group", socialData);
        info.putParcelable("social_stream", stream);
        fragment.setArguments(info);

        String.format("Created SocialFragment (%s)", socialData.name);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.ptr_sticky_header_list, parent, false);

        listView = (StickyListHeadersListView) result.findViewById(R.id.list);
        listView.setEmptyView(result.findViewById(R.id.empty));

        // group is already set, because onCreate runs before onCreateView; pulling is switched off
        // only when the first row's source type equals 4.
        pullToRefresh = (PullToRefreshLayout) result.findViewById(R.id.ptr_layout);

        /* Pull to refresh is disabled for feeds of type 4 */
        pullToRefresh.setEnabled(SocialActivity.sourceTypeOf(group.getSection(0).getRow(0).type) != 4);

        // The delegate unwraps the StickyListHeadersListView to its inner list, so the library can
        // tell whether that list is scrolled to the top and a pull may start.
        StickyListPullDelegate stickyListPullDelegate = new StickyListPullDelegate();

        // Registers this fragment as the refresh listener, so a completed pull calls
        // onRefreshStarted.
        ActionBarPullToRefresh.from(getActivity())
                .theseChildrenArePullable(listView)
                .useViewDelegate(StickyListHeadersListView.class, stickyListPullDelegate)
                .listener(this)
                .setup(pullToRefresh);

        return result;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        // Throws ClassCastException if the host is not a SocialActivity.
        activity = (SocialActivity) getActivity();

        group = (ContentGroup) args.getParcelable("social_group");
        stream = (SocialFeed) args.getParcelable("social_stream");
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Scrolls back to the first item each time the page becomes visible again; listView is
        // checked because the hint can arrive before onCreateView has run.
        if (isVisibleToUser) {
            if (isResumed()) {
                if (listView != null)
                    listView.setSelection(0);
            }
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter gets the group and the feed from the arguments, after onCreateView has
        // created listView.
        adapter = new SocialListAdapter(getActivity(), group, stream);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final SocialItem item = (SocialItem) adapter.getItem(i);

        /* If this is a photo item and the UI style indicates we want to show them native, do that */
        if (item.type == SocialFeed.TYPE_FLICKR
                && group.layout == 1) {
            /* Use our own PhotoSetActivity to display the photo */

            Context     context    = getActivity().getApplicationContext();
            Intent      intent     = new Intent(context, PhotoSetActivity.class);
            // The photo-set path requires section 0 to hold at least three rows, since row 2 is
            // read as the page config.
            ContentRow  pageConfig = group.getSection(0).getRow(2);
            intent.putExtra("dk.jaldedex.photoset_info", item);
            intent.putExtra("dk.jaldedex.photoset_config", pageConfig);
            intent.putExtra("dk.jaldedex.navigation.drawer", false);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
			/* Log a selection event */
            BaseActivity.logEvent("social_photo_set", String.format("social_photo_set_%s", item.getId()), StringUtils.buildKey(item.title, item.getCategory()));

        } else {
			/* Kick off an Intent.ACTION_VIEW action on selected item */
            String.format("onItemClick: %s", item.link);
            // Any other item, or a photo item when layout is not 1, is handed to whichever app
            // handles its link.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.link)));
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);

			/* Log a selection event under the correct social event */
            BaseActivity.logEvent(String.format("social_item_%s", item.getCategory()), String.format("%s_%s", item.getCategory(), item.getId()), StringUtils.buildKey(item.title, item.getCategory()));
            BaseActivity.logBrowserEvent(String.format("%s_%s", item.getCategory(), item.getId()), StringUtils.buildKey(item.title, item.getCategory()));
        }
    }


    /*
    * Called when the user pulls to refresh. Restarts the feed loaders, or informs
    * the user when the network is offline.
    * */
    @Override
    public void onRefreshStarted(View view) {
        SocialActivity socialActivity = activity;
        // The source type of this group's first row picks which feed to reload, and it also serves
        // as the loader id.
        int            type           = SocialActivity.sourceTypeOf(group.getSection(0).getRow(0).type);

        if (socialActivity.isNetworkConnected()) {
            // A group whose type is TYPE_NONE refreshes every group's feed instead of a single
            // one.
            if (type == SocialFeed.TYPE_NONE) {
                /* Reload the feed of every social group */
                for (ContentGroup socialGroup : socialActivity.socialData.groups) {
                    ContentRow row = socialGroup.getSection(0).getRow(0);
                    // Loader ids are source types, so groups sharing a type share one loader, and
                    // each restart replaces any load already running under that id.
                    androidx.loader.app.LoaderManager.getInstance(socialActivity).restartLoader(SocialActivity.sourceTypeOf(row.type), null, socialActivity.feedLoaderCallbacks);
                }
            } else {
                // Reloads only this group's feed; its loader callbacks live on the activity, not
                // in this fragment.
                androidx.loader.app.LoaderManager.getInstance(socialActivity).restartLoader(type, null, socialActivity.feedLoaderCallbacks);
            }
        } else {
            /* Inform user that network is offline */
            socialActivity.showDialogFromResources(R.string.app_no_network_alert_title, R.string.app_no_network_alert_message, "app_no_network_alert");
        }

        // The network state is read again here to decide whether the spinner has to be stopped
        // locally.
        if (!activity.isNetworkConnected()) {
			/* Also force a pullToRefresh complete, since we won't receive any callbacks to do so */
            pullToRefresh.setRefreshComplete();
        }
    }
}
