/*
 * Flattens a ContentGroup's sections into one continuous list of calendar rows and gives a
 * sticky-header list a header for each section. A list position is mapped to a section and a row
 * by walking the sections in order and subtracting each section's row count until the position
 * falls inside one. getItem, getSectionId and getSectionItemId each repeat this walk. The section
 * index serves as the header id, so all rows of one section share a header. Rows with an empty url
 * are disabled and drawn without a caret, and the alternating row backgrounds restart at each
 * section.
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
import dk.jaldedex.common.util.DateUtils;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentSection;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class CalendarListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    Context mContext;
    ContentGroup mData;

    private final LayoutInflater mInflater;

    public CalendarListAdapter(Context context, ContentGroup data) {

        super();

        mContext = context;
        mData = data;


        mInflater =
                (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }



    /**
     * Returning false makes areAllItemsEnabled report false, so the list asks isEnabled about each
     * row.
     */
    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return areAllItemsSelectable();
    }

    /**
     * A row is clickable only when its url is non-empty. The position must be below getCount(),
     * because getItem returns null past the last row.
     */
    @Override
    public boolean isEnabled(int position) {

        ContentRow row = (ContentRow) getItem(position);

        return row.url.length() > 0;
    }

    /**
     * Only rows are counted, since sections add no rows of their own here. The sticky list draws
     * the headers separately. For example, sections of sizes 3 and 2 give 5.
     */
    @Override
    public int getCount() {

        int count = 0;

        for (ContentSection section : mData.sections) {
            count += section.rows.size();
        }

        return count;

    }

    /**
     * For section sizes 3 and 2, position 4 is not below 3 and becomes 1, and 1 < 2 returns row 1
     * of the second section. An empty section is always skipped because no position is below 0.
     */
    @Override
    public Object getItem(int position) {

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
     * Any position past the end falls back to section 0, because getSectionId returns 0 there.
     */
    public ContentSection getSection(int position) {

        int index = getSectionId(position);
        return mData.getSection(index);

    }

    /**
     * Returns the row's index inside its own section, which is 1 for position 4 in the example
     * above. getView uses it to stripe rows, so the striping restarts at every section.
     * Out-of-range positions give 0.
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
     * The tag of a recycled header view carries its HeaderViewHolder, so findViewById runs only
     * when a header is first inflated.
     */
    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.list_header, parent,
                    false);
            holder.header = (TextView) convertView.findViewById(R.id.listHeader);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        ContentSection section = getSection(position);

        holder.header.setText(section.header);

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {

        // Rows in the same section return the same id, which is what groups them under one sticky
        // header.
        return getSectionId(position);
    }

    /**
     * Same walk as getItem, but it returns the section index. With sizes 3 and 2, positions 0–2
     * give 0 and positions 3–4 give 1.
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

        // A new view is inflated only when the list has none to recycle. Otherwise the cached
        // holder is taken from the tag.
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.calendar_item, parent, false);

            holder.title = (TextView)convertView.findViewById(R.id.eventTitle);
            holder.subtitle = (TextView)convertView.findViewById(R.id.eventSubtitle);
            holder.details = (TextView)convertView.findViewById(R.id.eventDetails);

            holder.month = (TextView)convertView.findViewById(R.id.calendarMonth);
            holder.day = (TextView)convertView.findViewById(R.id.calendarDay);

            holder.caret = (ImageView)convertView.findViewById(R.id.caretView);

            convertView.setTag(holder);
        }
        else {

            holder = (ViewHolder) convertView.getTag();
        }

        long sectionItemId = getSectionItemId(position);

        // Rows at even in-section indexes get cellBack2 and odd ones get cellBack1, so every
        // section's first row is cellBack2. The colour is set each time because recycled views
        // keep their old background.
        if (sectionItemId % 2 == 0) {

            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));
        }
        else {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
        }

        ContentRow row = (ContentRow)getItem(position);

        // Matches isEnabled: the caret shows exactly on rows that can be clicked.
        if (row.url.length() > 0) {
            holder.caret.setVisibility(View.VISIBLE);
        }
        else {
            holder.caret.setVisibility(View.GONE);
        }

        // The month abbreviation is formatted for the language given by the app_language string
        // resource.
        holder.month.setText(DateUtils.formatMonthAbbrev(row.startDate,
                mContext.getString(R.string.app_language)));
        holder.day.setText(DateUtils.formatDayOfMonth(row.startDate));

        holder.title.setText(row.title);
        // An empty title is hidden so that it takes no space. Visibility is reset in both branches
        // because the view may be recycled.
        if (row.title.length() > 0) {
            holder.title.setVisibility(View.VISIBLE);
        }
        else {
            holder.title.setVisibility(View.GONE);
        }

        // The subtitle view is never filled by this adapter, so it is always hidden.
        holder.subtitle.setVisibility(View.GONE);

        holder.details.setText(row.details);
        if (row.details.length() > 0) {
            holder.details.setVisibility(View.VISIBLE);
        }
        else {

            holder.details.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches the child views of one calendar_item layout inside its tag.
     */
    class ViewHolder {

        TextView title;
        TextView subtitle;
        TextView details;

        TextView month;
        TextView day;

        ImageView caret;
    }

    class HeaderViewHolder {

        TextView header;
    }
}
