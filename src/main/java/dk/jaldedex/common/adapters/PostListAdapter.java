/*
 * Shows the rows of a ContentGroup as one flat list of posts with sticky section headers. Each
 * positional method walks the sections in order and subtracts each section's row count until the
 * position falls inside one. getItem returns that row, getSectionId returns the section index and
 * getSectionItemId returns the index within the section. getHeaderId and getHeaderView use the
 * section index so that all rows of a section share one header, and getView uses the in-section
 * index to alternate row colours.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentSection;
import dk.jaldedex.common.data.ImageLoader;
import dk.jaldedex.resources.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class PostListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private final LayoutInflater mInflater;
    private ContentGroup mData;
    private Context mContext;
    private ImageLoader mImageLoader;

    public PostListAdapter(Context c, ContentGroup data) {
        mContext = c;

        mData = data;

        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mImageLoader = new ImageLoader(c.getApplicationContext(), 100, 100);
    }

    @Override
    public int getCount() {
        // Sums the rows of all sections; the positional methods below walk the sections in the
        // same order, so they stay consistent with this total.
        int count = 0;
        for (ContentSection section : mData.sections) {
            count += section.rows.size();
        }
        return count;
    }

     @Override
    public Object getItem(int position) {
        // For sections of 3 and 4 rows, position 5 passes the first section, becomes 2, and
        // returns row 2 of the second section.
        for (ContentSection section : mData.sections) {
            int count = section.rows.size();
            if (position < count) {
                return section.rows.get(position);
            } else {
                position -= count;
            }
        }
        // A position at or beyond the total row count returns null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View cv, ViewGroup parent) {
        ViewHolder holder;
        if (cv == null) {
            holder = new ViewHolder();

            cv = mInflater.inflate(R.layout.post_list_item, parent, false);
            holder.title = (TextView) cv.findViewById(R.id.post_title);
            holder.details = (TextView) cv.findViewById(R.id.post_details);
            holder.thumb = (ImageView) cv.findViewById(R.id.post_thumb);

            cv.setTag(holder);
        } else {
            holder = (ViewHolder) cv.getTag();
        }

        // The colour depends on the index within the section, so each section's first row gets
        // cellBack2 and rows then alternate.
        long index = getSectionItemId(position) % 2;
        cv.setBackgroundColor(mContext.getResources().getColor(index > 0 ? R.color.cellBack1 : R.color.cellBack2));

        ContentRow row = (ContentRow) getItem(position);
        holder.title.setText(row.title);
        holder.details.setText(row.details);


        // An empty thumb string shows post_default directly; otherwise the loader fetches the
        // image, with post_default passed along as well.
        if (row.thumb.length() > 0) {
           mImageLoader.display(row.thumb, R.drawable.post_default, holder.thumb);
        } else {
            holder.thumb.setImageResource(R.drawable.post_default);
        }

        return cv;
    }

    public ContentSection getSection(int position) {
        int sectionIndex = getSectionId(position);
        return mData.getSection(sectionIndex);
    }

    public int getSectionId(int position) {
        for (int i = 0; i < mData.sections.size(); i++) {
            ContentSection section = mData.getSection(i);
            int count = section.rows.size();
            if (position < count) {
                return i;
            } else {
                position -= count;
            }
        }
        // A position past the last row maps to section 0 instead of failing.
        return 0;
    }

    public long getSectionItemId(int position) {
        for (ContentSection section : mData.sections) {
            int count = section.rows.size();
            if (position < count) {
                return position;
            } else {
                position -= count;
            }
        }
        // As in getSectionId, a position past the last row yields 0.
        return 0;
    }


    @Override
    public View getHeaderView(int position, View cv, ViewGroup parent) {

        HeaderViewHolder holder;
        if (cv == null) {
            holder = new HeaderViewHolder();

            cv = mInflater.inflate(R.layout.list_header, parent, false);
            holder.header = (TextView) cv.findViewById(R.id.listHeader);

            cv.setTag(holder);
        } else {
            holder = (HeaderViewHolder) cv.getTag();
        }

        ContentSection section = getSection(position);
        holder.header.setText(section.header);

        return cv;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows with equal header ids share one sticky header, so using the section index groups
        // each section's rows under its header.
        return getSectionId(position);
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
