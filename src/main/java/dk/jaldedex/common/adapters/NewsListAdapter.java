/*
 * Feeds a sticky-header list of news items: reload hands over the list, getView binds each item's
 * title, date and thumbnail, and getHeaderView shows one header for all of them. The config row
 * passed in at construction controls two things. Its type selects the item layout and the fallback
 * drawable, and its title is the header text. Thumbnails go through an ImageLoader. Until reload
 * is called with a list, the adapter reports zero items.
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
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ImageLoader;
import dk.jaldedex.common.data.NewsFeed;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class NewsListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private final LayoutInflater mInflater;

    /**
     * Stays null until reload supplies a list; getCount treats null as an empty list and returns
     * zero.
     */
    private List<NewsFeed.NewsItem> mData;
    /**
     * A type of "external", matched ignoring case, selects the external layout and
     * ext_news_default; any other type selects news_feed_item and news_default.
     */
    private ContentRow mConfig;
    private Context mContext;

    private ImageLoader mImageLoader;

    public NewsListAdapter(Context context, ContentRow config) {
        this.mContext = context;
        this.mConfig = config;

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Uses the application context rather than the context passed in; the loader lives as long
        // as this adapter.
        this.mImageLoader = new ImageLoader(context.getApplicationContext(), 100, 100);
    }

    @Override
    public int getCount() {

        if (this.mData == null)
            return 0;

        return this.mData.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mData.get(position);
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

            // The layout is chosen only when a row is first inflated, so a recycled view keeps its
            // original layout. The config type must therefore stay the same while rows are on
            // screen, or reused rows would mix the two layouts.
            if(this.mConfig.type.equalsIgnoreCase("external")) {
                convertView = mInflater.inflate(R.layout.news_feed_ext_item, parent,
                    false);
            } else {
                convertView = mInflater.inflate(R.layout.news_feed_item, parent,
                        false);
            }
            // Creates a ViewHolder and store references to the children
            // views
            // we want to bind data to.

            holder.title = (TextView) convertView
                    .findViewById(R.id.title);
            holder.date = (TextView) convertView
                    .findViewById(R.id.date);
            holder.thumb = (ImageView) convertView
                    .findViewById(R.id.thumb);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }

        // Stripes alternate by absolute list position, because every row shares one header.
        // Position 3 gets cellBack1, while positions 0 and 4 get cellBack2.
        int secId = position;
        if (secId % 2 > 0)
            convertView.setBackgroundColor(mContext.getResources().getColor(
                    R.color.cellBack1));
        else
            convertView.setBackgroundColor(mContext.getResources().getColor(
                    R.color.cellBack2));

        NewsFeed.NewsItem event = (NewsFeed.NewsItem) getItem(position);

        // Bind the data efficiently with the holder.
        holder.title.setText(event.title);
        holder.date.setText(event.date);

        // Prefers imageMedium, then image, and falls back to the static default only when both
        // strings are empty. The same default drawable is also given to the loader in the first
        // two cases.
        if(this.mConfig.type.equalsIgnoreCase("external")) {
            if (event.imageMedium.length() > 0) {
                mImageLoader.display(event.imageMedium, R.drawable.ext_news_default, holder.thumb);
            } else if (event.image.length() > 0) {
                mImageLoader.display(event.image, R.drawable.ext_news_default, holder.thumb);
            } else {
                holder.thumb.setImageResource(R.drawable.ext_news_default);
            }
        } else {
            if (event.imageMedium.length() > 0) {
                mImageLoader.display(event.imageMedium, R.drawable.news_default, holder.thumb);
            } else if (event.image.length() > 0) {
                mImageLoader.display(event.image, R.drawable.news_default, holder.thumb);
            } else {
                holder.thumb.setImageResource(R.drawable.news_default);
            }
        }

        return convertView;
    }

    class ViewHolder {
        TextView title;
        TextView date;
        ImageView thumb;
    }

    /**
     * The list is stored as given, not copied. A non-null list triggers notifyDataSetChanged,
     * while null triggers notifyDataSetInvalidated and leaves getCount at zero.
     */
    public void reload(List<NewsFeed.NewsItem> newsList) {
        this.mData = newsList;

        if (this.mData != null) {
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }

    /**
     * Only needs to be the same value for every position, so that the sticky list never starts a
     * new header.
     */
    @Override
    public long getHeaderId(int position) {
        // All items share a single header
        return 1234;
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

        // Every position shows the same header text, taken from the config title.
        holder.header.setText(this.mConfig.title);

        return convertView;
    }

    class HeaderViewHolder {
        TextView header;
    }
}
