/*
 * Displays one calendar group in a sticky-header list and opens a detail screen for the tapped
 * row. newInstance packs the group into a Bundle under "program_group". The view method inflates
 * the list together with its empty view. c later reads the group back, builds the
 * CalendarListAdapter and registers the click listener, so c depends on listView already existing.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import dk.jaldedex.common.adapters.CalendarListAdapter;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.resources.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * A fragment showing the items of a calendar group.
 */
public final class CalendarListFragment extends ContentFragment implements AdapterView.OnItemClickListener
{
    CalendarListAdapter adapter;
    private StickyListHeadersListView listView;

    public CalendarListFragment()
    {
    }

    /**
     * The group is stored as a Parcelable, and its key must match the one c reads back.
     */
    static CalendarListFragment newInstance(ContentGroup calendarGroup)
    {
        CalendarListFragment fragment = new CalendarListFragment();
        Bundle args = new Bundle();
        args.putParcelable("program_group", calendarGroup);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.sticky_header_list, container, false);
        listView = (StickyListHeadersListView) view.findViewById(R.id.list);
        listView.setEmptyView(view.findViewById(R.id.empty));
        return view;
    }

    // Sets up the list adapter from the fragment arguments
    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        ContentGroup group = getArguments().getParcelable("program_group");
        // The adapter is created only once the host activity and group are available, and it
        // replaces any earlier adapter on the same list.
        adapter = new CalendarListAdapter(getActivity(), group);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        ContentRow item = (ContentRow) adapter.getItem(position);
        Intent intent = new Intent(getActivity(), CalendarDetailActivity.class);
        // The whole row travels as a Parcelable extra, and the detail screen is opened without the
        // navigation drawer.
        intent.putExtra("dk.jaldedex.calendar_item", item);
        intent.putExtra("dk.jaldedex.navigation.drawer", false);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);
        // Logging happens after the activity start, using the resolved URL as the identifier and
        // the title as the label.
        BaseActivity.logEvent("calendar_item", item.getResolvedUrl(), item.title);
    }
}
