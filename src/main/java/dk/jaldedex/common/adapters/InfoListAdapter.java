package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.jaldedex.resources.R;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentSection;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Flattens a ContentGroup's sections into one list. A list position counts rows across sections in
 * order, and each section becomes one sticky header.
 */
public class InfoListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private final LayoutInflater mInflater;
    private ContentGroup mData;
    private Context mContext;

    public InfoListAdapter(Context context, ContentGroup fixtureData) {
        this.mContext = context;
        this.mData = fixtureData;

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Returns the row's index within its own section. For example, with sections of 3 and 2 rows,
     * position 4 gives 1. A position past the end gives 0.
     */
    public long getSectionItemId(int position) {

        int section_position = position;
        for (ContentSection section : this.mData.sections) {
            if (section_position < section.rows.size()) {
                return section_position;
            } else {
                section_position -= section.rows.size();
            }
        }

        return 0;
    }

    /**
     * Returns the index of the section that holds the position. With sections of 3 and 2 rows,
     * positions 0-2 give 0 and 3-4 give 1. A position out of range falls back to section 0.
     */
    public int getSectionId(int position) {

        int section_id = 0;
        int section_position = position;

        for (section_id = 0; section_id < this.mData.sections.size(); section_id++) {

            ContentSection section = this.mData.getSection(section_id);

            if (section_position < section.rows.size()) {
                return section_id;
            } else {
                section_position -= section.rows.size();
            }
        }
        return 0;
    }

    public ContentSection getSection(int position) {
        int section_id = this.getSectionId(position);
        return this.mData.getSection(section_id);
    }

    @Override
    public int getCount() {

        int count = 0;
        // A null group after reload(null) counts as an empty list. The other lookups read mData
        // without a null check, so they rely on getCount returning 0 here.
        if (this.mData != null) {
            for (ContentSection section : this.mData.sections) {
                count += section.rows.size();
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position) {

        int section_position = position;
        // Skips each section's row count until the position falls inside a section. Empty sections
        // are passed over without using up a position.
        for (ContentSection section : this.mData.sections) {
            if (section_position < section.rows.size()) {
                return section.rows.get(section_position);
            } else {
                section_position -= section.rows.size();
            }
        }

        return (Object) null;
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
            convertView = mInflater.inflate(R.layout.info_list_item, parent,
                    false);
            // Creates a ViewHolder and store references to the children
            // views
            // we want to bind data to.
            holder.title = (TextView) convertView
                    .findViewById(R.id.info_title);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }

        // Stripes are counted per section, so every section starts on the cellBack2 colour no
        // matter how many rows came before it.
        long secId = getSectionItemId(position);
        if (secId % 2 > 0) {
            convertView.setBackgroundColor(mContext.getResources().getColor(
                    R.color.cellBack1));
        } else {
            convertView.setBackgroundColor(mContext.getResources().getColor(
                    R.color.cellBack2));
        }

        // This assumes the position is in range. A null row here would throw on row.title.
        ContentRow row = (ContentRow) getItem(position);

        // Bind the data efficiently with the holder.
        holder.title.setText(row.title);

        return convertView;
    }

    public void reload(ContentGroup fixtureList) {
        this.mData = fixtureList;

        // A null group invalidates the list instead of only notifying a change. getCount then
        // reports 0.
        if (this.mData != null) {
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        HeaderViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no
        // need
        // to re-inflate it. We only inflate a new View when the convertView
        // supplied
        // by ListView is null.
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.list_header, parent,
                    false);
            // Creates a ViewHolder and store references to the children
            // views
            // we want to bind data to.
            holder.header = (TextView) convertView
                    .findViewById(R.id.listHeader);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        ContentSection section = this.getSection(position);
        holder.header.setText(section.header);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        return getSectionId(position);
    }

    class HeaderViewHolder {
        TextView header;
    }

    class ViewHolder {
        TextView title;
    }
}
