package dk.jaldedex.common.activities;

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
    androidx.g.a.a_2.a_3<List<NewsFeed.NewsItem>>, OnRefreshListener {

  private ContentRow config;
  private String style;
  private NewsActivity activity;
  private StickyListHeadersListView listView;
  private PullToRefreshLayout refreshLayout;
  private NewsListAdapter adapter;
  private boolean loaded = false;

  static NewsFragment newInstance(ContentRow config, String style) {
    NewsFragment f = new NewsFragment();
    Bundle b = new Bundle();
    b.putParcelable("news_config", config);
    b.putString("news_style", style);
    f.e(b);
    return f;
  }

  private void loadNews() {
    androidx.g.a.a_2.a(this).b(0, null, this);
    activity.setLoading(true);
  }

  @Override
  public View a(LayoutInflater inflater, ViewGroup container, Bundle b) {
    View view = inflater.inflate(
        R.layout.ptr_sticky_header_list, container, false);
    activity = (NewsActivity) n();
    listView = (StickyListHeadersListView) view.findViewById(R.id.list);
    listView.setEmptyView(view.findViewById(R.id.empty));

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      listView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    }

    // Now find the PullToRefreshLayout to setup
    refreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);
    StickyListPullDelegate delegate = new StickyListPullDelegate();
    ActionBarPullToRefresh.from(n())
        .theseChildrenArePullable(listView)
        .useViewDelegate(
            StickyListHeadersListView.class,
            delegate)
        .listener(this)
        .setup(refreshLayout);
    return view;
  }

  @Override
  public androidx.g.b.b_2<List<NewsFeed.NewsItem>> a(int id) {
    if (!loaded) {
      activity.showProgress(b(R.string.app_loading_message));
    }
    return new NewsLoader(activity, config.url, "");
  }

  @Override
  public void a(Bundle b) {
    super.a(b);
    Bundle args = this.r;
    config = args.getParcelable("news_config");
    style = args.getString("news_style");
  }

  @Override
  public void a(androidx.g.b.b_2<List<NewsFeed.NewsItem>> listLoader) {
    adapter.reload(null);
    activity.setLoading(false);
    refreshLayout.setRefreshComplete();
  }

  @Override
  public void a(androidx.g.b.b_2<List<NewsFeed.NewsItem>> listLoader, List<NewsFeed.NewsItem> list) {
    loaded = list != null;
    adapter.reload(list);
    activity.setLoading(false);
    refreshLayout.setRefreshComplete();
  }

  @Override
  public void b(boolean isVisibleToUser) {
    super.b(isVisibleToUser);
    if (isVisibleToUser && r()) {
      if (activity.isNetworkConnected()) {
        NewsActivity.NewsPagerAdapter pagerAdapter = activity.pagerAdapter;
        ViewPager viewPager = activity.viewPager;
        String tag = "android:switcher:" + viewPager.getId() + ":" + viewPager.getCurrentItem();
        NewsFragment f = (NewsFragment) pagerAdapter.fragmentManager.a(tag);
        if (null != f) {
          f.loadNews();
        }
      } else {
        activity.showDialogFromResources(
            R.string.app_no_network_alert_title,
            R.string.app_no_network_alert_message,
            "app_no_network_alert");
      }
      if (listView != null) {
        listView.setSelection(0);
      }
    }
  }

  @Override
  public void c(Bundle b) {
    super.c(b);
    adapter = new NewsListAdapter(n(), config);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
    if (t()) {
      loadNews();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    NewsFeed.NewsItem news = (NewsFeed.NewsItem) adapter.getItem(i);
    BaseActivity.logEvent("news_item", news.getUrl(), news.title);
    if (config.type.equalsIgnoreCase("browser") ||
        config.type.equalsIgnoreCase("safari")) {
      Intent i1 = new Intent(Intent.ACTION_VIEW, Uri.parse(news.link));
      a(i1);
      BaseActivity.logBrowserEvent(news.getUrl(), news.title);
      n().overridePendingTransition(R.anim.fade_in, R.anim.hold);
    } else if (config.type.equalsIgnoreCase("webview")) {
      Intent i1 = new Intent(n(), WebViewActivity.class);
      i1.putExtra("dk.jaldedex.title", m().getResources().getString(R.string.news_title));
      i1.putExtra("dk.jaldedex.url_string", news.link);
      i1.putExtra("dk.jaldedex.page_title", news.title);
      i1.putExtra("dk.jaldedex.page_id", news.getUrl());
      i1.putExtra("dk.jaldedex.config", config.sectionTitle);
      i1.putExtra("dk.jaldedex.navigation.drawer", false);
      a(i1);
      n().overridePendingTransition(R.anim.fade_in, R.anim.hold);
    } else {
      String image = "";
      if (news.image.length() > 0) {
        image = String.format("<img style=\"margin:0;\" src=\"%s\" alt=\"\" />", htmlText(news.image));
      }
      String html = String.format("<html><head><meta name = \"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0;\"/><style type=\"text/css\">%s</style></head><body>%s<h1>%s</h1><h6>%s, %s</h6>%s</body></html>",
          style, image, htmlText(news.title), htmlText(news.creator), htmlText(news.date), news.content);
      Intent i1 = new Intent(n(), WebViewActivity.class);
      i1.putExtra("dk.jaldedex.html_string", html);
      i1.putExtra("dk.jaldedex.title", m().getResources().getString(R.string.news_title));
      i1.putExtra("dk.jaldedex.page_title", news.title);
      a(i1);
      ((NewsActivity) n()).overridePendingTransition(
          R.anim.fade_in, R.anim.hold);
    }
  }

  private static String htmlText(Object value) {
    return TextUtils.htmlEncode(String.valueOf(value));
  }

  @Override
  public void onRefreshStarted(View view) {
    if (activity.isNetworkConnected()) {
      androidx.g.a.a_2.a(this).b(0, null, this);
      activity.setLoading(true);
    } else {
      ((BaseActivity) n()).showDialogFromResources(
          R.string.app_no_network_alert_title,
          R.string.app_no_network_alert_message,
          "app_no_network_alert");
      refreshLayout.setRefreshComplete();
    }
  }
}
