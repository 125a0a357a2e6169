package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.jaldedex.resources.R;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.Event;

/**
 * Lists the meta rows of one Event. Both the event and its meta must be non-null, because getCount
 * reads them without checks.
 */
public class MenuBarListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private Context mContext;
    private Event mData;

    public MenuBarListAdapter(Context context, Event data) {
        this.mContext = context;
        this.mData = data;

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.mData.meta.rows.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null. getView dereferences the row, so it must only be
        // called with valid positions.
        if (position < this.mData.meta.rows.size()) {
            // The bounds check reads rows.size(), but the row itself is fetched through
            // meta.getRow.
            return this.mData.meta.getRow(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unnecessary
        // calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no
        // need
        // to re-inflate it. We only inflate a new View when the convertView
        // supplied
        // by ListView is null.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.menu_bar_list_item, parent,
                    false);
            // Creates a ViewHolder and store references to the children
            // views
            // we want to bind data to.
            holder.title = (TextView) convertView
                    .findViewById(R.id.bar_title);
            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }

        // The item is cast to ContentRow, so meta rows must hold ContentRow instances.
        ContentRow row = (ContentRow) getItem(position);

        // Bind the data efficiently with the holder.
        holder.title.setText(row.title);

        return convertView;
    }

    class HeaderViewHolder {
        TextView header;
    }

    class ViewHolder {
        TextView title;
    }
}
