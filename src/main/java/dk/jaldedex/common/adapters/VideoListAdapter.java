/*
 * Shows the rows of a ContentGroup as one flat list with a sticky header per section. A list
 * position is mapped to its section, its row and its index within that section by walking the
 * sections in order and subtracting each section's row count. getItem, getSectionId and
 * getSectionItemId each repeat that walk. Thumbnails are loaded through an ImageLoader, and only
 * rows with a non-empty url are enabled.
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
import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentSection;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class VideoListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private Context mContext;

    private ContentGroup mData;
    private final LayoutInflater mInflater;
    /**
     * Built once with the application context; one loader serves every row's thumbnail.
     */
    private ImageLoader mImageLoader;

    public VideoListAdapter(Context context, ContentGroup data) {
        mContext = context;
        mData = data;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mImageLoader = new ImageLoader(context.getApplicationContext(), 100, 100);
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Always false, so the list asks isEnabled about each row.
        return areAllItemsSelectable();
    }

    @Override
    public int getCount() {
        int count = 0;
        // Empty sections add nothing to the count.
        for (ContentSection section : mData.sections) {
            count += section.rows.size();
        }
        return count;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows share a header for as long as they share a section index.
        return getSectionId(position);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.list_header, parent, false);
            holder.header = (TextView) convertView.findViewById(R.id.listHeader);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        holder.header.setText(getSection(position).header);
        return convertView;
    }

    @Override
    public Object getItem(int position) {
        Object item = null;
        // Example: with sections of 2 and 3 rows, position 3 skips the 2 rows of section 0 and
        // returns row 1 of section 1. Positions past the end give null.
        int index = position;
        for(ContentSection section : mData.sections) {
            int count = section.rows.size();
            if (index < count) {
                item = section.rows.get(index);
                break;
            } else {
                index -= count;
            }
        }

        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public ContentSection getSection(int position) {
        final int sectionId = getSectionId(position);
        return mData.getSection(sectionId);
    }

    public int getSectionId(int position) {
        // Positions past the last row fall back to section 0.
        int sectionId = 0;
        int index = position;
        for(int i = 0;i< mData.sections.size(); i++) {
            ContentSection section = mData.getSection(i);
            int count = section.rows.size();
            if (index < count) {
                sectionId = i;
                break;
            } else {
                index -= count;
            }
        }

        return sectionId;
    }

    /**
     * Gives the row's index within its own section, or 0 past the end. getView uses it so the
     * colour alternation restarts at each section.
     */
    public long getSectionItemId(int position) {
        long index = 0;
        int modulator = position;
        for(ContentSection section : mData.sections) {
            int count = section.rows.size();
            if (modulator < count) {
                index = modulator;
                break;
            } else {
                modulator -= count;
            }
        }

        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.video_list_item, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.details = (TextView) convertView.findViewById(R.id.details);
            holder.thumb = (ImageView) convertView.findViewById(R.id.thumb);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        long index = getSectionItemId(position);

        // index % 2 is 1 for odd in-section rows, which get cellBack1. Even rows, including each
        // section's first row, get cellBack2. With sections of 2 and 3 rows, position 3 has index
        // 1 and gets cellBack1.
        long isEven = index % 2;
        convertView.setBackgroundColor(mContext.getResources().getColor(isEven > 0 ? R.color.cellBack1 : R.color.cellBack2));

        final ContentRow row = (ContentRow) getItem(position);

        holder.title.setText(row.title);
        holder.details.setText(row.details);

        mImageLoader.display(row.thumb, holder.thumb);

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        ContentRow row = (ContentRow) getItem(position);
        // A row is clickable only when its url is non-empty.
        return row.url.length() > 0;
    }

    class HeaderViewHolder {
        TextView header;
    }

    class ViewHolder {
        TextView title;
        TextView details;
        ImageView thumb;
    }
}
