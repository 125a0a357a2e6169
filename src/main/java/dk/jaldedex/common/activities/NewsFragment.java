/*
 * Shows one news feed inside NewsActivity's pager as a sticky-header list with pull-to-refresh.
 * newInstance stores the feed's ContentRow and a CSS string, and the row's URL drives a
 * NewsLoader. Results go to a NewsListAdapter, and the activity's loading state is switched on and
 * off around each load. Depending on the row's type, a tapped item opens in an external app, in a
 * web view of its link, or as an HTML page built locally.
 */
package dk.jaldedex.common.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.viewpager.widget.ViewPager;

import dk.jaldedex.common.adapters.NewsListAdapter;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.NewsFeed;
import dk.jaldedex.common.data.NewsLoader;
import dk.jaldedex.resources.R;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public final class NewsFragment extends ContentFragment
    implements AdapterView.OnItemClickListener,
    androidx.loader.app.LoaderManager.LoaderCallbacks<List<NewsFeed.NewsItem>>, OnRefreshListener {

  private ContentRow config;
  private String style;
  private NewsActivity activity;
  private StickyListHeadersListView listView;
  private PullToRefreshLayout refreshLayout;
  private NewsListAdapter adapter;
  /**
   * Becomes true after the first non-null result and stops later loads from showing the blocking
   * progress dialog.
   */
  private boolean loaded = false;

  static NewsFragment newInstance(ContentRow config, String style) {
    NewsFragment f = new NewsFragment();
    Bundle b = new Bundle();
    b.putParcelable("news_config", config);
    b.putString("news_style", style);
    f.setArguments(b);
    return f;
  }

  /**
   * Unlike onRefreshStarted, this does not check the network before restarting the loader.
   */
  private void loadNews() {
    androidx.loader.app.LoaderManager.getInstance(this).restartLoader(0, null, this);
    activity.setLoading(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
    View view = inflater.inflate(
        R.layout.ptr_sticky_header_list, container, false);
    // The host must be a NewsActivity; its pager, loading state and dialogs are used throughout.
    activity = (NewsActivity) getActivity();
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
    return view;
  }

  @Override
  public androidx.loader.content.Loader<List<NewsFeed.NewsItem>> onCreateLoader(int id, Bundle args) {
    if (!loaded) {
      activity.showProgress(getString(R.string.app_loading_message));
    }
    return new NewsLoader(activity, config.url, "");
  }

  @Override
  public void onCreate(Bundle b) {
    super.onCreate(b);
    Bundle args = getArguments();
    config = args.getParcelable("news_config");
    style = args.getString("news_style");
  }

  @Override
  public void onLoaderReset(androidx.loader.content.Loader<List<NewsFeed.NewsItem>> listLoader) {
    // A reset clears the list and ends both loading indicators.
    adapter.reload(null);
    activity.setLoading(false);
    refreshLayout.setRefreshComplete();
  }

  @Override
  public void onLoadFinished(androidx.loader.content.Loader<List<NewsFeed.NewsItem>> listLoader, List<NewsFeed.NewsItem> list) {
    // A null result empties the list and leaves the progress dialog enabled for the next load.
    loaded = list != null;
    adapter.reload(list);
    activity.setLoading(false);
    refreshLayout.setRefreshComplete();
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    if (isVisibleToUser && isResumed()) {
      if (activity.isNetworkConnected()) {
        NewsActivity.NewsPagerAdapter pagerAdapter = activity.pagerAdapter;
        ViewPager viewPager = activity.viewPager;
        // The tag is built from the pager id and the current page; for example, pager id 7 on page
        // 2 gives "android:switcher:7:2". The fragment found under that tag is the page now shown,
        // which need not be this instance.
        String tag = "android:switcher:" + viewPager.getId() + ":" + viewPager.getCurrentItem();
        NewsFragment f = (NewsFragment) pagerAdapter.fragmentManager.findFragmentByTag(tag);
        if (null != f) {
          f.loadNews();
        }
      } else {
        activity.showDialogFromResources(
            R.string.app_no_network_alert_title,
            R.string.app_no_network_alert_message,
            "app_no_network_alert");
      }
      // Scrolls the newly visible list back to the top.
      if (listView != null) {
        listView.setSelection(0);
      }
    }
  }

  @Override
  public void onActivityCreated(Bundle b) {
    super.onActivityCreated(b);
    adapter = new NewsListAdapter(getActivity(), config);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
    // Covers a page that is already visible when it is created; setUserVisibleHint handles pages
    // that become visible later.
    if (getUserVisibleHint()) {
      loadNews();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    NewsFeed.NewsItem news = (NewsFeed.NewsItem) adapter.getItem(i);
    // Logged for every tap, before the code chooses how to open the item.
    BaseActivity.logEvent("news_item", news.getUrl(), news.title);
    if (config.type.equalsIgnoreCase("browser") ||
        config.type.equalsIgnoreCase("safari")) {
      // The external route opens news.link; the browser log and the transition run only if an app
      // accepted the intent.
      Intent i1 = new Intent(Intent.ACTION_VIEW, Uri.parse(news.link));
      try {
        startActivity(i1);
        BaseActivity.logBrowserEvent(news.getUrl(), news.title);
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
      } catch (ActivityNotFoundException e) {
        ((BaseActivity) getActivity()).showDialogFromResources(R.string.app_unknown_error_alert_title, R.string.app_unknown_error_alert_message, "app_unknown_error_alert");
      }
    } else if (config.type.equalsIgnoreCase("webview")) {
      Intent i1 = new Intent(getActivity(), WebViewActivity.class);
      i1.putExtra("dk.jaldedex.title", getContext().getResources().getString(R.string.news_title));
      i1.putExtra("dk.jaldedex.url_string", news.link);
      i1.putExtra("dk.jaldedex.page_title", news.title);
      i1.putExtra("dk.jaldedex.page_id", news.getUrl());
      i1.putExtra("dk.jaldedex.config", config.sectionTitle);
      i1.putExtra("dk.jaldedex.navigation.drawer", false);
      startActivity(i1);
      getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
    } else {
      String image = "";
      // The image tag is added only when the image URL is non-empty.
      if (news.image.length() > 0) {
        image = String.format("<img style=\"margin:0;\" src=\"%s\" alt=\"\" />", htmlText(news.image));
      }
      // Title, creator and date are HTML-encoded, but style and content go in unchanged, so the
      // feed's content markup renders as HTML. For example, a title "A & B" is encoded as "A &amp;
      // B" and displays literally.
      String html = String.format("<html><head><meta name = \"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0;\"/><style type=\"text/css\">%s</style></head><body>%s<h1>%s</h1><h6>%s, %s</h6>%s</body></html>",
          style, image, htmlText(news.title), htmlText(news.creator), htmlText(news.date), news.content);
      Intent i1 = new Intent(getActivity(), WebViewActivity.class);
      i1.putExtra("dk.jaldedex.html_string", html);
      i1.putExtra("dk.jaldedex.title", getContext().getResources().getString(R.string.news_title));
      i1.putExtra("dk.jaldedex.page_title", news.title);
      startActivity(i1);
      ((NewsActivity) getActivity()).overridePendingTransition(
          R.anim.fade_in, R.anim.hold);
    }
  }

  private static String htmlText(Object value) {
    // String.valueOf turns null into the text "null" before encoding, so a missing field prints as
    // "null" instead of throwing.
    return TextUtils.htmlEncode(String.valueOf(value));
  }

  @Override
  public void onRefreshStarted(View view) {
    if (activity.isNetworkConnected()) {
      androidx.loader.app.LoaderManager.getInstance(this).restartLoader(0, null, this);
      activity.setLoading(true);
    } else {
      ((BaseActivity) getActivity()).showDialogFromResources(
          R.string.app_no_network_alert_title,
          R.string.app_no_network_alert_message,
          "app_no_network_alert");
      // When offline, no loader runs to finish the refresh, so the indicator is closed here.
      refreshLayout.setRefreshComplete();
    }
  }
}
