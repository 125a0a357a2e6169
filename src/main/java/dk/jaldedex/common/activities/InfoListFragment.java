/*
 * Shows one content group as a sticky-header list and opens the tapped row. newInstance packs the
 * group and its id into the arguments. onCreateView inflates the list, and onActivityCreated reads
 * the arguments back and binds an InfoListAdapter, so reload works only after that step has set
 * the adapter. A click sends browser-type rows to an external viewer and all other rows to an
 * in-app web view activity.
 */
package dk.jaldedex.common.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import dk.jaldedex.common.adapters.InfoListAdapter;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public final class InfoListFragment extends ContentFragment

  implements AdapterView.OnItemClickListener {

  private int groupId;
  private ContentGroup group;
  private StickyListHeadersListView listView;
  private InfoListAdapter adapter;

  static InfoListFragment newInstance(ContentGroup group, int groupId) {
    InfoListFragment f = new InfoListFragment();
    Bundle b = new Bundle();
    b.putParcelable("dk.jaldedex.info_group", group);
    b.putInt("dk.jaldedex.info_group_id", groupId);
    f.setArguments(b);
    return f;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
    View view = inflater.inflate(
      R.layout.sticky_header_list, container, false);
    listView = (StickyListHeadersListView) view.findViewById(R.id.list);
    listView.setEmptyView(view.findViewById(R.id.empty));
    return view;
  }

  public void reload(ContentGroup group) {
    adapter.reload(group);
  }

  @Override
  public void onActivityCreated(Bundle b) {
    super.onActivityCreated(b);
    Bundle args = getArguments();
    group = args.getParcelable("dk.jaldedex.info_group");
    groupId = args.getInt("dk.jaldedex.info_group_id", 0);
    adapter = new InfoListAdapter(getActivity(), group);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    ContentRow row = (ContentRow) adapter.getItem(i);
    Intent intent;
    // The type is matched ignoring case, so "Browser" and "SAFARI" both take the external route.
    if (row.type.equalsIgnoreCase("browser") ||
        row.type.equalsIgnoreCase("safari")) {
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(row.url));
      try {
        startActivity(intent);
        // The browser event is logged only if startActivity returns; when no app can handle the
        // URL, the error dialog is shown instead.
        BaseActivity.logBrowserEvent(StringUtils.toSlug(row.getResolvedUrl()), row.title);
      } catch (ActivityNotFoundException e) {
        ((BaseActivity) getActivity()).showDialogFromResources(R.string.app_unknown_error_alert_title, R.string.app_unknown_error_alert_message, "app_unknown_error_alert");
      }
    } else {
      // "video" rows get their own activity; any other type, including unrecognised ones, falls
      // back to WebViewActivity.
      if (row.type.equalsIgnoreCase("video")) {
        intent = new Intent(getActivity(), VideoWebViewActivity.class);
      } else {
        intent = new Intent(getActivity(), WebViewActivity.class);
      }
      intent.putExtra("dk.jaldedex.title", row.title);
      intent.putExtra("dk.jaldedex.url_string", row.url);
      intent.putExtra("dk.jaldedex.config", row.sectionTitle);
      intent.putExtra("dk.jaldedex.page_id", row.getResolvedUrl());
      intent.putExtra("dk.jaldedex.navigation.drawer", false);
      startActivity(intent);
      getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
    }
    // Logged for every click, whichever branch ran and even when opening the browser failed; i is
    // the list position and groupId the argument value (0 if it was absent).
    BaseActivity.logIndexedEvent("info_item", groupId, i, row);
  }
}
