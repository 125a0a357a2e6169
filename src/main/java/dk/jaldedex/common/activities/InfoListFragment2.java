/*
 * Shows the rows of one info group in a plain list and opens each row according to its type.
 * newInstance stores the group and its numeric id under keys that c reads back before building the
 * InfoBarListAdapter. A tap either hands the URL to an outside app or opens an in-app web or video
 * screen, and every tap is logged with the group id and position.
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
import android.widget.ListView;

import dk.jaldedex.common.adapters.InfoBarListAdapter;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

/**
 * A fragment showing the items of an info group.
 */
public final class InfoListFragment2 extends ContentFragment implements AdapterView.OnItemClickListener
{
    private ContentGroup group;
    private InfoBarListAdapter adapter;
    private ListView listView;
    private int groupId;

    public InfoListFragment2()
    {
    }

    static InfoListFragment2 newInstance(ContentGroup infoGroup, int groupId)
    {
        InfoListFragment2 fragment = new InfoListFragment2();
        Bundle args = new Bundle();
        args.putParcelable("dk.jaldedex.info_group", infoGroup);
        // groupId is used only when logging taps.
        args.putInt("dk.jaldedex.info_group_id", groupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.bar_list, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        return view;
    }

    // Sets up the list adapter from the fragment arguments
    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        group = (ContentGroup) args.getParcelable("dk.jaldedex.info_group");
        // A missing id reads as 0.
        groupId = args.getInt("dk.jaldedex.info_group_id", 0);
        adapter = new InfoBarListAdapter(getActivity(), group);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        ContentRow item = (ContentRow) adapter.getItem(position);
        
        // The type is compared case-insensitively, and both "browser" and "safari" send the URL
        // out through ACTION_VIEW.
        if (item.type.equalsIgnoreCase("browser") || item.type.equalsIgnoreCase("safari"))
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.url));
            try
            {
                startActivity(intent);
                // Only the host part of the URL is logged for outside-browser taps.
                BaseActivity.logBrowserEvent(StringUtils.getHost(item.url), item.title);
            }
            catch (ActivityNotFoundException e)
            {
                ((BaseActivity) getActivity()).showDialogFromResources(R.string.app_unknown_error_alert_title, R.string.app_unknown_error_alert_message, "app_unknown_error_alert");
            }
        }
        else
        {
            Intent intent;

            // "video" opens the video web view; every other type, unknown ones included, opens
            // WebViewActivity.
            if (item.type.equalsIgnoreCase("video"))
            {
                intent = new Intent(getActivity(), VideoWebViewActivity.class);
            }
            else
            {
                intent = new Intent(getActivity(), WebViewActivity.class);
            }

            // The plain url is what gets loaded, while the resolved URL is passed as the page id
            // and sectionTitle goes under the config key.
            intent.putExtra("dk.jaldedex.title", item.title);
            intent.putExtra("dk.jaldedex.url_string", item.url);
            intent.putExtra("dk.jaldedex.config", item.sectionTitle);
            intent.putExtra("dk.jaldedex.page_id", item.getResolvedUrl());
            intent.putExtra("dk.jaldedex.navigation.drawer", false);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
        }

        // Logging runs for both branches after the screen is started, recording the group id, the
        // tapped position and the row.
        BaseActivity.logIndexedEvent("info_item", groupId, position, item);
    }
}
