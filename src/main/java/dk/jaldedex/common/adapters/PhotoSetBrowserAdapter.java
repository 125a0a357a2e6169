/*
 * Pages through the photos of a SocialFeed in a ViewPager, with one page per post. instantiateItem
 * inflates a page, asks the ImageLoader to show the post's imageUrl in its TouchImageView, and
 * attaches the page to the pager; destroyItem detaches it again. The page root is returned as the
 * key object and is compared by identity in isViewFromObject.
 */
package dk.jaldedex.common.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import dk.jaldedex.common.data.ImageLoader;
import dk.jaldedex.common.data.SocialFeed;
import dk.jaldedex.common.data.SocialItem;
import dk.jaldedex.common.objects.TouchImageView;
import dk.jaldedex.resources.R;

public class PhotoSetBrowserAdapter extends PagerAdapter {

    private ImageLoader mImageLoader;
    private Activity mActivity;
    private TouchImageView mImageView;
    private SocialFeed mPhotoData;
    private LayoutInflater mInflater;

    public PhotoSetBrowserAdapter(Activity a, SocialFeed photoData, boolean persitentImageCache) {
        mActivity = a;
        mPhotoData = photoData;
        // The loader is created with the application context, the social_default drawable and the
        // caller's persistent-cache flag, and serves every page.
        mImageLoader = new ImageLoader(a.getApplicationContext(), R.drawable.social_default, 100, 100, persitentImageCache);
    }

    @Override
    public int getCount() {
        return mPhotoData.posts.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The cast assumes that the root of photoset_browser_page is a RelativeLayout; destroyItem
        // makes the same assumption.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        mInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewLayout = mInflater.inflate(R.layout.photoset_browser_page, container, false);

        // mImageView is overwritten on every call, so it refers only to the most recently created
        // page.
        mImageView = (TouchImageView) viewLayout.findViewById(R.id.imgDisplay);

        SocialItem s = mPhotoData.posts.get(position);

        mImageLoader.display(s.imageUrl, mImageView);

        ((ViewPager) container).addView(viewLayout);

        return viewLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);

    }
}
