/*
 * Changes how result and load-more rows are built for the result list, while keeping the base
 * class's position scheme, headers, data handling and front-runner row. Its nested holder classes
 * shadow the base class ones, and layouts and ids resolve through the app's own R class, so the
 * inflated views must contain every id looked up below. (~145 words is the target for this file.)
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.jaldedex.common.data.Participant;
import dk.jaldedex.spartaraces.R;

/**
 * Variant that uses the app's own R layouts and does not shift colour for a front-runner row;
 * numbering skips that row as in the base class.
 */
public class ResultListAdapterExt extends ResultListAdapter {
    static class HeaderViewHolder {
        TextView dist;
    }

    static class ViewHolder {
        TextView pos;
        TextView name;
        TextView team;
        TextView netto;
        TextView diff;
    }

    public ResultListAdapterExt(Context context, int rType) {
        super(context, rType);
    }

    /**
     * Builds results and load-more rows here; the front-runner row is built by the base class.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_FRONT_RUNNER:
                // The front-runner type is passed through, so the base class builds that row with
                // its own holder and layout.
                return super.getView(position, convertView, parent);
            case TYPE_RESULTS: {
                ViewHolder viewHolder;
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    vi = mInflater.inflate(R.layout.result_item, parent, false);
                    viewHolder.pos = (TextView) vi.findViewById(R.id.position);
                    viewHolder.name = (TextView) vi.findViewById(R.id.name);
                    viewHolder.team = (TextView) vi.findViewById(R.id.team);
                    viewHolder.netto = (TextView) vi.findViewById(R.id.netto_time);
                    viewHolder.diff = (TextView) vi.findViewById(R.id.diff_time);
                    vi.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) vi.getTag();
                }

                // Parity uses the raw position: without a front runner the first result, at
                // position 0, gets cellBack2, and with one the first result, at position 1, gets
                // cellBack1.
                vi.setBackgroundColor(position % 2 > 0 ? mContext.getResources().getColor(R.color.cellBack1) : mContext.getResources()
                        .getColor(R.color.cellBack2));
                Participant p = (Participant) getItem(position);
                if (mResultType == 13) {
                    viewHolder.pos.setText(p.result.getRankText());
                } else {
                    // Same numbering as the base class, so the first result shows "1" with or
                    // without a front runner, while type 13 shows the result's own rank.
                    viewHolder.pos.setText(String.format("%d", mFrontRunner != null ? position : position + 1));
                }
                viewHolder.name.setText(p.getFullName());
                viewHolder.team.setText(p.getListTitle());
                viewHolder.netto.setText(p.result.getMovingTimeText());
                viewHolder.diff.setText(p.result.getDifferenceText());
                break;
            }
            case TYPE_LOAD_MORE: {
                // As in the base class, building this row triggers the activity's load request
                // each time the row is created, and its background follows the same raw-position
                // parity as the result rows.
                mContext.loadMoreResults();
                vi = mInflater.inflate(R.layout.load_more_item, parent, false);
                vi.setBackgroundColor(position % 2 > 0 ? mContext.getResources().getColor(R.color.cellBack1) :
                        mContext.getResources().getColor(R.color.cellBack2));
                break;
            }
        }
        return vi;
    }
}
