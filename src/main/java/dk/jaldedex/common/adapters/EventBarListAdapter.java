/*
 * Shows each Event of an EventList as a single title row, indexing mData.events directly by list
 * position. Row views are recycled through a ViewHolder kept in each view's tag.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.jaldedex.resources.R;
import dk.jaldedex.common.data.ImageLoader;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.EventList;

public class EventBarListAdapter extends BaseAdapter {

    private Context mContext;
    private EventList mData;
    private ImageLoader mImageLoader;

    private static final int TYPE_IMAGE_CELL = 0;
    private static final int TYPE_BAR_CELL = 1;

    private final LayoutInflater mInflater;

    public EventBarListAdapter(Context context, EventList data) {

        super();

        mContext = context;
        mData = data;

        mInflater =
                (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mImageLoader = new ImageLoader(context.getApplicationContext(), 100, 100);
    }

    @Override
    public int getCount() {

        // One row per event; no headers or section rows are added.
        return mData.events.size();
    }

    @Override
    public Object getItem(int position) {

        // Positions at or past the size return null instead of throwing.
        if (position < mData.events.size()) {
            Event item = mData.events.get(position);
            return item;
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // Inflates event_bar_list_item only when there is no view to recycle. A recycled view's
        // tag already holds its ViewHolder.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.event_bar_list_item, parent, false);

            holder.title = (TextView) convertView.findViewById(R.id.bar_title);

            convertView.setTag(holder);
        }
        else {

            holder = (ViewHolder) convertView.getTag();
        }

        Event item = (Event)getItem(position);

        // The position comes from the list within getCount(), so getItem finds an event here.
        holder.title.setText(item.title);

        return convertView;
    }

    /**
     * Caches the title view of one row.
     */
    class ViewHolder {

        TextView title;
    }

    class HeaderViewHolder {

        ImageView thumb;
    }
}
