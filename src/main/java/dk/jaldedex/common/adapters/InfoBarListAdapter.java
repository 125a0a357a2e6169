/*
 * Flattens a ContentGroup's sections into one list of title-only rows, without any section
 * headers. A position is mapped to a section and a row by subtracting each section's row count in
 * order until the position falls inside one. getItem, getSectionId and getSectionItemId each
 * repeat this walk.
 */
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

public class InfoBarListAdapter extends BaseAdapter {

    private Context mContext;
    private ContentGroup mData;

    private final LayoutInflater mInflater;

    public InfoBarListAdapter(Context context, ContentGroup data) {

        super();

        mContext = context;
        mData = data;

        mInflater =
                (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }



    @Override
    public int getCount() {

        // Sums the row counts of all sections. Sections of sizes 3 and 2 give 5.
        int count = 0;

        for (ContentSection section : mData.sections) {
            count += section.rows.size();
        }

        return count;

    }

    @Override
    public Object getItem(int position) {

        // For section sizes 3 and 2, position 4 becomes 1 in the second section and returns that
        // row. Past the end, it returns null.
        for (ContentSection section : mData.sections) {
            int sectionSize = section.rows.size();

            if (position < sectionSize) {
                ContentRow row = section.rows.get(position);
                return row;
            }
            position -= sectionSize;
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Any position past the end falls back to section 0.
     */
    public ContentSection getSection(int position) {

        int index = getSectionId(position);
        return mData.getSection(index);

    }

    /**
     * Gives the index inside the row's own section, which is 1 for position 4 above. Out-of-range
     * positions give 0.
     */
    public long getSectionItemId(int position) {

        for (ContentSection section : mData.sections) {
            int sectionSize = section.rows.size();

            if (position < sectionSize) {
                return position;
            }
            position -= sectionSize;
        }

        return 0;
    }

    /**
     * With sizes 3 and 2, positions 0–2 give 0 and positions 3–4 give 1. Past the end, it returns
     * 0.
     */
    public int getSectionId(int position) {

        for (int i = 0; i < mData.sections.size(); ++i) {
            ContentSection section = mData.getSection(i);
            int sectionSize = section.rows.size();

            if (position < sectionSize) {
                return i;
            }
            position -= sectionSize;
        }

        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;

        // Inflates bar_list_item only when there is no view to recycle. Otherwise the holder is
        // read back from the tag.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.bar_list_item, parent, false);

            holder.title = (TextView) convertView.findViewById(R.id.bar_title);

            convertView.setTag(holder);
        }
        else {

            holder = (ViewHolder) convertView.getTag();
        }

        ContentRow row = (ContentRow)getItem(position);

        holder.title.setText(row.title);

        return convertView;
    }

    class ViewHolder {

        TextView title;
    }

    class HeaderViewHolder {

        TextView header;
    }
}
