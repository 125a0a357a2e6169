/*
 * Lists profile search matches, held as participants, under one shared sticky header, each row
 * showing the full name and list title on alternating backgrounds; reload swaps the list, and a
 * null list empties the view.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.jaldedex.resources.R;
import dk.jaldedex.common.data.Participant;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SearchProfileListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    protected final LayoutInflater mInflater;
    /**
     * Null until the first reload and again after a reload with null; getCount reports 0 in that
     * state.
     */
    protected List<Participant> mData = null;
    protected Context mContext;

    public SearchProfileListAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        if (mData != null) {
            return mData.size();
        } else {
            return 0;
        }
    }

    @Override
    public long getHeaderId(int position) {
        // return the same value for all items to get one group
        return 1;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null) {
            // The header has no per-position content, so a recycled header view is returned
            // unchanged.
            vi = mInflater.inflate(R.layout.search_header, parent, false);
        }
        return vi;
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (vi == null) {
            vi = mInflater.inflate(R.layout.search_result_item, parent, false);
        }
        // Odd positions get cellBack1 and even ones get cellBack2, e.g. the first row, at position
        // 0, gets cellBack2.
        vi.setBackgroundColor(position % 2 > 0 ? mContext.getResources().getColor(R.color.cellBack1) :
                mContext.getResources().getColor(R.color.cellBack2));

        Participant p = (Participant) getItem(position);
        // The text views are looked up on each call, because the row view stores no holder in its
        // tag.
        TextView mName = (TextView) vi.findViewById(R.id.name);
        mName.setText(p.getFullName());

        TextView mTeam = (TextView) vi.findViewById(R.id.team);
        mTeam.setText(p.getListTitle());

        return vi;
    }

    public void reload(List<Participant> results) {
        mData = results;
        if (mData != null) {
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }
}
