/*
 * Builds a navigation drawer list from a ContentGroup. Position 0 is a header showing a logo, and
 * each section then adds one title row followed by its item rows. getIndexPath turns a list
 * position into a (section, row) pair, with row -1 for a section's title row and null for the
 * header. getItemViewType, getRow, getSection and getView all work from that pair. Icon and logo
 * images are looked up by name in R.drawable through reflection. When a lookup fails, the image is
 * hidden. reload swaps in new data and notifies the list.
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
import dk.jaldedex.common.data.MapPlace;
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentSection;
import dk.jaldedex.common.objects.IntPair;
import dk.jaldedex.common.util.StringUtils;

import java.lang.reflect.Field;

public class DrawerListAdapter extends BaseAdapter {

    /**
     * getViewTypeCount must stay equal to the number of these types (3), because the list recycles
     * views only within one type.
     */
    protected static final int TYPE_DRAWER_HEADER = 0;
    protected static final int TYPE_DRAWER_SECTION = 1;
    protected static final int TYPE_DRAWER_ITEM = 2;

    protected Context mContext;

    /**
     * May be null, in which case getCount reports only the header. Position 0 maps to id -1, so
     * getIndexPath returns null before touching the sections.
     */
    protected ContentGroup mDrawerData;
    /**
     * Optional. When set, its details string names the drawable used as the header logo. When
     * null, the default event_logo is shown.
     */
    protected MapPlace mConfigEvent;

    protected final LayoutInflater mInflater;

    /**
     * Reads the static int field named variableName from class c, such as R.drawable. For a static
     * field the object passed to getInt is ignored. A missing or unreadable field is rethrown as a
     * RuntimeException naming both the name and the class.
     */
    public static int getResourceId(String variableName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(variableName);
            return idField.getInt(idField);
        } catch (Exception e) {
            throw new RuntimeException("No resource ID found for: "
                    + variableName + " / " + c, e);
        }
    }

    /**
     * Leaves mConfigEvent null, so the header shows the default logo until reload supplies a
     * config event.
     */
    public DrawerListAdapter(Context context, ContentGroup drawerData) {

        super();

        mContext = context;
        mDrawerData = drawerData;

        mInflater =
                (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public DrawerListAdapter(Context context, ContentGroup drawerData, MapPlace configEvent) {

        super();

        mContext = context;
        mDrawerData = drawerData;
        mConfigEvent = configEvent;

        mInflater =
                (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {

        // Starts at 1 for the header, then adds one title row plus the rows of each section.
        // Section sizes 2 and 3 give 1 + 3 + 4 = 8.
        int count = 1;

        if (mDrawerData != null) {

            for (ContentSection section : mDrawerData.sections) {
                count += 1 + section.rows.size();
            }
        }

        return count;
    }

    /**
     * Trace with section sizes 2 and 3. Position 0 gives id -1 and returns null. Position 1 gives
     * id 0, which becomes -1 and returns (0,-1). Position 4 gives id 3, which becomes 2. That is
     * not below 2, so 3 is subtracted, giving (1,-1). Positions past the end also return null.
     */
    public IntPair getIndexPath(int position) {

        int id = (int)getItemId(position);

        if (id >= 0) {

            int grp = 0;

            // A section's own header row maps to row index -1
            --id;
            for (ContentSection section : mDrawerData.sections) {

                int sectionSize = section.rows.size();
                if (id < sectionSize) {

                    IntPair p = new IntPair(grp, id);

                    return p;
                }

                // Subtracting the title row as well makes the next section's title land on -1.
                id -= (sectionSize + 1);
                ++grp;
            }
        }

        return null;
    }

    @Override
    public Object getItem(int position) {
        return getRow(position);
    }

    @Override
    public long getItemId(int position) {
        // Shifts positions down by one so that the header gets -1 and the first section title gets
        // 0.
        return position - 1;
    }

    @Override
    public int getItemViewType(int position) {

        IntPair p = getIndexPath(position);

        if (p != null) {
            if (p.second < 0)
                return TYPE_DRAWER_SECTION;
            else
                return TYPE_DRAWER_ITEM;
        }

        // A null path means position 0, and also any position past the end.
        return TYPE_DRAWER_HEADER; // Header should be first cell.
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Returns null for the header and for section title rows, so getItem is null there as well.
     */
    public ContentRow getRow(int position) {

        IntPair p = getIndexPath(position);
        if (p != null && p.second >= 0) {
            ContentSection section = mDrawerData.getSection(p.first);
            ContentRow row = section.getRow(p.second);

            return row;
        }

        return null;
    }

    /**
     * Gives the section for both title and item rows. It returns null only for the header.
     */
    public ContentSection getSection(int position) {

        IntPair p = getIndexPath(position);

        if (p != null) {
            ContentSection section = mDrawerData.getSection(p.first);
            return section;
        }

        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The view type picks the holder class. A recycled convertView always comes from the same
        // type, so casting its tag is consistent.
        final int type = getItemViewType(position);

        ContentSection section;
        ContentRow row;

        switch (type) {

            case TYPE_DRAWER_HEADER: {

                HeaderViewHolder headerHolder = null;

                if (convertView == null) {

                    headerHolder = new HeaderViewHolder();

                    convertView = mInflater.inflate(R.layout.drawer_list_header, parent, false);
                    headerHolder.icon = (ImageView) convertView.findViewById(R.id.drawer_logo);

                    convertView.setTag(headerHolder);
                } else {
                    headerHolder = (HeaderViewHolder)convertView.getTag();
                }

                // The config event's details names the logo drawable. If the lookup fails, the
                // logo is hidden instead of the exception reaching the list.
                if (mConfigEvent != null) {
                    try {
                        headerHolder.icon.setVisibility(View.VISIBLE);
                        int resId = getResourceId(mConfigEvent.details, R.drawable.class);
                        headerHolder.icon.setImageResource(resId);
                    }
                    catch (Exception e) {
                        headerHolder.icon.setVisibility(View.GONE);
                    }
                }
                else {
                    // Set to VISIBLE again because a recycled header view may have had its logo
                    // hidden earlier.
                    headerHolder.icon.setVisibility(View.VISIBLE);
                    headerHolder.icon.setImageResource(R.drawable.event_logo);
                }
            }
                break;

            case TYPE_DRAWER_SECTION: {

                SectionViewHolder sectionHolder = null;

                if (convertView == null) {

                    sectionHolder = new SectionViewHolder();

                    convertView = mInflater.inflate(R.layout.drawer_list_section, parent, false);

                    sectionHolder.sectionPadding = convertView.findViewById(R.id.section_padding);
                    sectionHolder.sectionHeader = (TextView) convertView.findViewById(R.id.section_header);

                    // The title colour is set once at inflation, since section rows never change
                    // it later.
                    sectionHolder.sectionHeader.setTextColor(mContext.getResources().getColor(R.color.textColor));

                    convertView.setTag(sectionHolder);
                } else {
                    sectionHolder = (SectionViewHolder)convertView.getTag();
                }

                section = getSection(position);
                if (!StringUtils.isEmpty(section.header)) {
                    sectionHolder.sectionHeader.setText(section.header);
                    sectionHolder.sectionHeader.setVisibility(View.VISIBLE);
                }
                else {
                    sectionHolder.sectionHeader.setVisibility(View.GONE);
                }

                // Adds padding above every section title except the first one.
                if (getIndexPath(position).first > 0) {
                    sectionHolder.sectionPadding.setVisibility(View.VISIBLE);
                }
                else {
                    sectionHolder.sectionPadding.setVisibility(View.GONE);
                }
            }
                break;

            case TYPE_DRAWER_ITEM: {

                ItemViewHolder itemHolder = null;

                if (convertView == null) {

                    itemHolder = new ItemViewHolder();
                    convertView = mInflater.inflate(R.layout.drawer_list_item, parent, false);

                    itemHolder.rowPadding = convertView.findViewById(R.id.row_padding);
                    itemHolder.title = (TextView) convertView.findViewById(R.id.drawer_title);
                    itemHolder.icon = (ImageView) convertView.findViewById(R.id.drawer_icon);

                    // Initial colours only; they are set again below for each row.
                    itemHolder.title.setTextColor(mContext.getResources().getColor(R.color.textColor));
                    itemHolder.icon.setColorFilter(mContext.getResources().getColor(R.color.textColor));

                    convertView.setTag(itemHolder);
                } else {
                    itemHolder = (ItemViewHolder)convertView.getTag();
                }

                row = getRow(position);

                itemHolder.title.setText(row.title);

                // hasIcon stays false when thumb is empty or its drawable name is not found, and
                // in both cases the icon ends up GONE.
                boolean hasIcon = false;

                if (row.thumb.length() > 0) {
                    try {
                        itemHolder.icon.setVisibility(View.VISIBLE);
                        int resId = getResourceId(row.thumb, R.drawable.class);
                        itemHolder.icon.setImageResource(resId);
                        hasIcon = true;
                    }
                    catch (Exception e) {
                        itemHolder.icon.setVisibility(View.GONE);
                        hasIcon = false;
                    }
                }

                if (!hasIcon) {
                    itemHolder.icon.setVisibility(View.GONE);
                }

                // An extra value of "alert", in any letter case, colours the title and icon with
                // alertColor. The else branch has to reset them, because a recycled view may still
                // carry the alert colour.
                if (row.extra.equalsIgnoreCase("alert")) {

                    itemHolder.title.setTextColor(mContext.getResources().getColor(R.color.alertColor));
                    itemHolder.icon.setColorFilter(mContext.getResources().getColor(R.color.alertColor));
                }
                else {

                    itemHolder.title.setTextColor(mContext.getResources().getColor(R.color.textColor));
                    itemHolder.icon.setColorFilter(mContext.getResources().getColor(R.color.textColor));
                }

                section = getSection(position);
                // Row padding is shown only for items whose section has header text.
                if (StringUtils.isEmpty(section.header)) {
                    itemHolder.rowPadding.setVisibility(View.GONE);
                } else {
                    itemHolder.rowPadding.setVisibility(View.VISIBLE);
                }
            }
                break;
        }

        return convertView;
    }

    /**
     * Replaces both references directly. The notification makes the list call getCount and getView
     * again with the new data.
     */
    public void reload(ContentGroup drawerData, MapPlace configEvent) {

        mDrawerData = drawerData;
        mConfigEvent = configEvent;

        notifyDataSetChanged();
    }

    /**
     * Holders cache the child views of each of the three row layouts in the view's tag.
     */
    class ItemViewHolder {

        TextView title;
        ImageView icon;
        View rowPadding;
    }

    class SectionViewHolder {

        View sectionPadding;
        TextView sectionHeader;
    }

    class HeaderViewHolder {

        ImageView icon;
    }
}
