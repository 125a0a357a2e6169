/*
 * Shows one ContentGroup of program rows in a sticky-header list and opens a tapped row in
 * WebViewActivity. newInstance stores the group as a parcelable argument. onActivityCreated reads
 * it after onCreateView has created the list, and uses it to build a ProgramListAdapter.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import dk.jaldedex.common.adapters.ProgramListAdapter;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.resources.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Fragment for presenting a program list
 */
public final class ProgramListFragment extends ContentFragment implements AdapterView.OnItemClickListener {
    private StickyListHeadersListView listView;
    ProgramListAdapter                adapter;


    /* Create fragment with data to display */
    static ProgramListFragment newInstance(ContentGroup programData) {
        ProgramListFragment fragment = new ProgramListFragment();
        Bundle              info     = new Bundle();
        info.putParcelable("program_group", programData);
        fragment.setArguments(info);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.sticky_header_list, parent, false);

        listView = (StickyListHeadersListView) result.findViewById(R.id.list);
        // The empty view is shown in place of the list whenever the adapter has no rows.
        listView.setEmptyView(result.findViewById(R.id.empty));

        return result;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /* Extract data from bundle after fragment is attached */
        final ContentGroup programData = (ContentGroup) getArguments().getParcelable("program_group");

        // Built here rather than in onCreateView, so listView already exists when the adapter is
        // attached.
        adapter = new ProgramListAdapter(getActivity(), programData);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final ContentRow item  = (ContentRow) adapter.getItem(i);
        Intent           intent = new Intent(getActivity(), WebViewActivity.class);
        // A row without a title borrows its section's title: a row titled "" in section "Friday"
        // opens with "Friday" as the page title.
        intent.putExtra("dk.jaldedex.title", (item.title.length() > 0  ?  item.title  :  adapter.getSection(i).title));
        intent.putExtra("dk.jaldedex.url_string", item.url);
        intent.putExtra("dk.jaldedex.page_id", item.getResolvedUrl());
        intent.putExtra("dk.jaldedex.navigation.drawer", false);
        startActivity(intent);
        // The new screen fades in while this one holds, and the click position i is logged
        // together with the row.
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.hold);

        /* Log a selection event */
        BaseActivity.logNumberedEvent("schedule_item", i, item);
    }
}
