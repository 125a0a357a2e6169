/*
 * Presents a ContentGroup's sections as one flat sticky-header list, where list positions run
 * through every row of section 0, then every row of section 1, and so on. getItem, getSectionId
 * and getSectionItemId each map a flat position back by walking the sections and subtracting each
 * section's row count until the remainder fits. The section index doubles as the header id, so the
 * sticky header changes at each section boundary. Rows with a non-empty url are enabled and show a
 * caret, while the others are shown but cannot be clicked.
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
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentSection;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ProgramListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    Context mContext;
    private final LayoutInflater mInflater;
    ContentGroup mData;

    public ProgramListAdapter(Context context, ContentGroup source) {
        mContext = context;
        mData = source;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Not an Adapter override; its false result is what areAllItemsEnabled below reports.
     */
    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position instead of treating every
        // row as clickable.
        return areAllItemsSelectable();
    }

    @Override
    public int getCount() {
        // The total is the sum of all section row counts; headers are not counted because the
        // sticky-header list draws them separately.
        int count = 0;
        for (ContentSection section : mData.sections) {
            count += section.rows.size();
        }
        return count;
    }

    @Override
    public long getHeaderId(int position) {
        return getSectionId(position);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder viewHolder;
        View vi = convertView;
        if (convertView == null) {
            viewHolder = new HeaderViewHolder();
            vi = mInflater.inflate(R.layout.list_header, parent, false);
            viewHolder.header = (TextView) vi.findViewById(R.id.listHeader);
            vi.setTag(viewHolder);
        } else {
            viewHolder = (HeaderViewHolder) convertView.getTag();
        }
        // The header text comes from the section that owns this flat position, so every row of a
        // section yields the same header.
        viewHolder.header.setText(getSection(position).header);
        return vi;
    }

    @Override
    public Object getItem(int position) {
        int offset = position;
        for (ContentSection section : mData.sections) {
            int sectionSize = section.rows.size();
            if (offset < sectionSize) {
                return section.rows.get(offset);
            }
            offset -= sectionSize;
        }
        // Reached only for a position at or past the total count.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public ContentSection getSection(int position) {
        return mData.getSection(getSectionId(position));
    }

    public int getSectionId(int position) {
        int offset = position;
        // Example with sections of 3 and 2 rows: position 4 fails 4 < 3, drops to offset 1, and
        // then 1 < 2 returns section 1.
        for (int j = 0; j < mData.sections.size(); j++) {
            int sectionSize = mData.getSection(j).rows.size();
            if (offset < sectionSize) {
                return j;
            }
            offset -= sectionSize;
        }
        // Positions beyond the last row fall back to section 0.
        return 0;
    }

    /**
     * Returns the row index within its own section, e.g. 1 for position 4 in the 3-and-2 example
     * above, or 0 past the end.
     */
    public long getSectionItemId(int position) {
        int offset = position;
        for (ContentSection section : mData.sections) {
            int sectionSize = section.rows.size();
            if (offset < sectionSize) {
                return offset;
            }
            offset -= sectionSize;
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder viewHolder;
        if (convertView == null) {
            vi = mInflater.inflate(R.layout.program_data, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.extra = (TextView) vi.findViewById(R.id.program_time);
            viewHolder.title = (TextView) vi.findViewById(R.id.program_title);
            viewHolder.details = (TextView) vi.findViewById(R.id.program_description);
            viewHolder.caret = (ImageView) vi.findViewById(R.id.imageView);
            vi.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) vi.getTag();
        }
        // use position with section index offset
        long sectionIndex = getSectionItemId(position) % 2;
        vi.setBackgroundColor(mContext.getResources().getColor(
                sectionIndex > 0 ? R.color.cellBack1 : R.color.cellBack2));
        ContentRow item = (ContentRow) getItem(position);

        // Each optional field is hidden with GONE when empty so it takes no space, and is set
        // VISIBLE again because a recycled view may have hidden it earlier.
        if (item.url.length() > 0) {
            viewHolder.caret.setVisibility(View.VISIBLE);
        } else {
            viewHolder.caret.setVisibility(View.GONE);
        }
        viewHolder.extra.setText(item.extra);
        if (item.extra.length() > 0) {
            viewHolder.extra.setVisibility(View.VISIBLE);
        } else {
            viewHolder.extra.setVisibility(View.GONE);
        }
        viewHolder.title.setText(item.title);
        if (item.title.length() > 0) {
            viewHolder.title.setVisibility(View.VISIBLE);
        } else {
            viewHolder.title.setVisibility(View.GONE);
        }
        viewHolder.details.setText(item.details);
        if (item.details.length() > 0) {
            viewHolder.details.setVisibility(View.VISIBLE);
        } else {
            viewHolder.details.setVisibility(View.GONE);
        }
        return vi;
    }

    @Override
    public boolean isEnabled(int position) {
        ContentRow item = (ContentRow) getItem(position);
        // Matches the caret shown in getView, so only rows that have a url respond to clicks.
        return (item.url.length() > 0);
    }

    class HeaderViewHolder {
        TextView header;
    }

    class ViewHolder {
        TextView title;
        TextView details;
        TextView extra;
        ImageView caret;
    }
}
