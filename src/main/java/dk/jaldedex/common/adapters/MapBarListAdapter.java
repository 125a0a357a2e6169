package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.jaldedex.resources.R;
import dk.jaldedex.common.data.Event;

import java.util.List;

/**
 * Shows one title per Event. The list is held as given and not copied, so it must not be null.
 */
public class MapBarListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private Context mContext;
    private List<Event> mEvents;

    public MapBarListAdapter(Context context, List<Event> data) {
        this.mContext = context;
        this.mEvents = data;

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.mEvents.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions past the end give null. getView casts and dereferences the result, so it must
        // only be called with positions below getCount.
        if (position < this.mEvents.size()) {
            return this.mEvents.get(position);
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
            convertView = mInflater.inflate(R.layout.map_bar_list_item, parent,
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

        Event row = (Event) getItem(position);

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
