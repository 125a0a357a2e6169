/*
 * Lists the places of an AppConfig as bar buttons, one per place. The place whose id equals
 * App.getSelectedEventId() gets the selected background and text colours, and every other place
 * gets the normal ones. Row views are recycled through a ViewHolder kept in each view's tag.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.jaldedex.resources.R;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.AppConfig;
import dk.jaldedex.common.data.MapPlace;

public class EventSelectListAdapter extends BaseAdapter {

    private Context mContext;
    private AppConfig mConfigData;

    private final LayoutInflater mInflater;

    public EventSelectListAdapter(Context context, AppConfig configData) {

        super();

        mContext = context;
        mConfigData = configData;

        mInflater =
                (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {

        // One row per place in mConfigData.places.
        return mConfigData.places.size();
    }

    @Override
    public Object getItem(int position) {

        // Positions at or past the size return null instead of throwing.
        if (position < mConfigData.places.size()) {
            MapPlace item = mConfigData.places.get(position);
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

        if (convertView == null) {
            holder = new ViewHolder();

            // Reuses the event_bar_list_item layout and its bar_title view.
            convertView = mInflater.inflate(R.layout.event_bar_list_item, parent, false);

            holder.title = (TextView) convertView.findViewById(R.id.bar_title);

            convertView.setTag(holder);
        }
        else {

            holder = (ViewHolder) convertView.getTag();
        }


        MapPlace item = (MapPlace)getItem(position);

        holder.title.setText(item.title);

        // The selection is checked again on every getView call, so the highlight follows App's
        // current selected id once the list redraws.
        if (item.id == App.getSelectedEventId()) {

            // Both branches set both colours, because a recycled view may still show the highlight
            // from another place.
            holder.title.setBackgroundColor(mContext.getResources().getColor(R.color.barButtonSelectedColor));
            holder.title.setTextColor(mContext.getResources().getColor(R.color.barButtonSelectedTextColor));
        }
        else {

            holder.title.setBackgroundColor(mContext.getResources().getColor(R.color.barButtonColor));
            holder.title.setTextColor(mContext.getResources().getColor(R.color.barButtonTextColor));
        }

        return convertView;
    }

    /**
     * Caches the title view of one row.
     */
    class ViewHolder {

        TextView title;
    }
}
