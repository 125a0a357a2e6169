/*
 * Supplies a photo grid for a SocialFeed in which each cell loads its post's imageUrl through an
 * ImageLoader. The cell height is computed once in the constructor from the screen width, sized
 * for three cells across. reload swaps in a new feed and tells the grid to refresh or drop its
 * rows.
 */
package dk.jaldedex.common.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ImageLoader;
import dk.jaldedex.common.data.SocialFeed;
import dk.jaldedex.common.data.SocialItem;
import dk.jaldedex.resources.R;

public class PhotoSetGridAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private SocialFeed mData;
    private Activity mContext;
    private ImageLoader mImageLoader;
    private int mGridSize;

    public PhotoSetGridAdapter(Context c, ContentRow row, SocialFeed data) {
        mContext = (Activity)c;

        mData = data;

        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mImageLoader = new ImageLoader(c.getApplicationContext(), R.drawable.social_default, 120, 120, false);

        DisplayMetrics metrics = new DisplayMetrics();
        mContext.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Cell height is the screen width minus 20 dp of spacing, divided by three; for example,
        // with widthPixels 1080 and density 3.0, p is 60, avail is 1020 and mGridSize is 340.
        int p = (int)(20 * metrics.density); // spacing
        int avail = metrics.widthPixels - p;
        mGridSize = avail / 3;
    }

    @Override
    public int getCount() {
        // A null feed reports no items, so getItem and getView are not reached for it.
        return mData == null ? 0 : mData.posts.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.posts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View cv, ViewGroup parent) {
        if (cv == null) {
            new View(mContext);

            cv = mInflater.inflate(R.layout.photoset_grid_item, parent, false);
            ImageView thumb = (ImageView) cv.findViewById(R.id.grid_image);
            // The height is applied only when a cell is first inflated; recycled cells keep it
            // because mGridSize does not change after construction.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mGridSize);
            thumb.setLayoutParams(params);
        }


        SocialItem s = (SocialItem)getItem(position);

        // With no view holder, the image view is looked up again each time a cell is bound.
        ImageView thumb = (ImageView) cv.findViewById(R.id.grid_image);
        mImageLoader.display(s.imageUrl, thumb);
        return cv;
    }

    public void reload(SocialFeed data) {
        mData = data;

        // With a null feed the data set is invalidated and getCount reports no items.
        if (data != null) {
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }
}
