/*
 * Shows a social-media feed in a sticky-header list, limited to the single stream named by the
 * first row of the config's first section. setData runs in the constructor and in reload: it maps
 * that row's type string to a stream type and keeps only posts of that type, or keeps the feed as
 * given when no single stream applies. getView picks a layout by post type, keeps its child views
 * in a ViewHolder, and fills only the views that layout has, loading avatar and picture images
 * through an ImageLoader. All rows share one header id, so a single header titled with the first
 * section's title is shown.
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
import dk.jaldedex.common.data.SocialItem;
import dk.jaldedex.common.data.SocialFeed;
import dk.jaldedex.common.data.ContentGroup;

import java.text.SimpleDateFormat;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SocialListAdapter extends BaseAdapter implements StickyListHeadersAdapter
{
	private Context mContext;
	private final LayoutInflater mInflater;
	private ContentGroup mConfig;
	private SocialFeed mData;
	private ImageLoader mImageLoader;
	/**
	 * Formats post times as abbreviated month, day, then 24-hour hours and minutes, in the default
	 * locale.
	 */
	private SimpleDateFormat mDataFormatter = new SimpleDateFormat("MMM d, HH:mm");

	public SocialListAdapter(Context context, ContentGroup config, SocialFeed data)
	{
		mContext = context;
		// mConfig must be set before setData, because setData reads the stream type from it.
		mConfig  = config;

		setData(data);

		mInflater   = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageLoader = new ImageLoader(context.getApplicationContext(), R.drawable.social_default, 100, 100, false);
	}

	// 0 facebook, 1 twitter, 2 instagram, 3 youtube, 4 flickr, 6 no single stream
	private int getStreamType()
	{
		// Matching ignores case, and a source string that matches none of the names below keeps 6.
		int result = 6;
		// The tab's source is the type of its first row, as SocialActivity starts the loaders by it
		String source = mConfig.getSection(0).getRow(0).type;

		if (source.equalsIgnoreCase("facebook")) {

			result = 0;

		} else if (source.equalsIgnoreCase("twitter")) {

			result = 1;

		} else if (source.equalsIgnoreCase("instagram_v4")) {

			result = 2;

		} else if (source.equalsIgnoreCase("youtube")) {

			result = 3;

		} else if (source.equalsIgnoreCase("flickr")) {

			result = 4;

		}

		return result;
	}

	private void setData(SocialFeed data)
	{
		int type = getStreamType();

		// Builds a new feed holding only posts whose type equals the stream type, e.g. with a
		// twitter source (1) the facebook posts (0) are dropped. With SocialFeed.TYPE_NONE or a
		// null feed, data is kept as given, so a null feed leaves mData null and getCount returns
		// 0.
		if (type != SocialFeed.TYPE_NONE && data != null)
		{
			mData = new SocialFeed(type);

			for(SocialItem post : data.posts)
			{
				if(post.type == type)
				{
					mData.posts.add(post);
				}
			}
		}
		else
		{
			//noinspection ConstantConditions
			mData = data;
		}
	}

	@Override
	public int getCount()
	{
		return mData == null ? 0 : mData.posts.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mData.posts.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getViewTypeCount()
	{
		// Five view types, one for each stream type 0 to 4, so a recycled row comes back with the
		// layout of its own type.
		return 5;
	}

	@Override
	public int getItemViewType(int position)
	{
		SocialItem item = (SocialItem) getItem(position);

		// The post's own type is the view type, which getView also switches on to choose the
		// layout.
		return item.type;
	}



	// create a new view for each item referenced by the Adapter
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		// Layout and holder are set up only for a new view; a recycled one already has the right
		// layout because the list recycles by getItemViewType.
		if (convertView == null)
		{
			holder = new ViewHolder();

			LayoutInflater inflater;
			int layout;
			int type = getItemViewType(position);
			switch(type) {

				case 0:
				{
					inflater = mInflater;
					layout = R.layout.social_fb_item;
				}
				break;

				case 1:
				{
					inflater = mInflater;
					layout = R.layout.social_twitter_item;
				}
				break;

				case 2:
				{
					inflater = mInflater;
					layout = R.layout.social_instagram_item;
				}
				break;

				case 3:
				{
					inflater = mInflater;
					layout = R.layout.social_youtube_item;
				}
				break;

				case 4:
				{
					// Flickr posts use the alternate layout when the config's layout value is 1.
					if(mConfig.layout == 1)
					{
						inflater = mInflater;
						layout = R.layout.social_flickr_item_alt1;
					}
					else
					{
						inflater = mInflater;
						layout = R.layout.social_flickr_item;
					}
				}
				break;

				// Any other type falls back to the Instagram layout.
				default:
				{
					inflater = mInflater;
					layout = R.layout.social_instagram_item;
				}
				break;
			}

			// Map layout explict to view
			convertView = inflater.inflate(layout, parent, false);
			// Each layout has only some of these ids, so missing views stay null and are skipped
			// by the null checks below.
			holder.auther      = (TextView)  convertView.findViewById(R.id.auther);
			holder.screenName  = (TextView)  convertView.findViewById(R.id.screenName);
			holder.date        = (TextView)  convertView.findViewById(R.id.date);
			holder.title       = (TextView)  convertView.findViewById(R.id.title);
			holder.detail      = (TextView)  convertView.findViewById(R.id.detail);
			holder.photoCount  = (TextView)  convertView.findViewById(R.id.photoCount);
			holder.viewCount   = (TextView)  convertView.findViewById(R.id.viewCount);
			holder.thumb       = (ImageView) convertView.findViewById(R.id.thumb);
			holder.picture     = (ImageView) convertView.findViewById(R.id.picture);


			convertView.setTag(holder);

		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}


		// Odd positions get cellBack1 and even ones cellBack2, e.g. position 3 gives 3 % 2 = 1 and
		// so cellBack1.
		if ((position % 2) > 0)
		{
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
		}
		else
		{
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));
		}


		SocialItem item = (SocialItem) getItem(position);

		// Auther text
		if (holder.auther != null)
		{
			holder.auther.setText(item.author);
		}

		// Twitter screen name text
		if(holder.screenName != null)
		{
			holder.screenName.setText(item.userName);
		}

		// Date text
		if(holder.date != null)
		{
			// A post with no creation time shows an empty date, so a recycled row does not keep
			// the previous post's date.
			String date = "";
			if(item.createdAt != null)
			{
				date = mDataFormatter.format(item.createdAt);
			}
			holder.date.setText(date);
		}

		// Title text
		if(holder.title != null)
		{
			holder.title.setText(item.title);
		}

		// Detail text
		if(holder.detail != null)
		{
			holder.detail.setText(item.text);
		}

		// Photo count text
		if(holder.photoCount != null)
		{
			// e.g. a photoCount of 12 reads "12 photos"; the view count below follows the same
			// pattern with "views".
			holder.photoCount.setText(String.format("%d %s", item.photoCount, "photos"));
		}

		// View count text
		if(holder.viewCount != null)
		{
			holder.viewCount.setText(String.format("%d %s", item.viewCount, "views"));
		}

		// Thumbnail image/icon
		if(item.avatarUrl.length() > 0 && holder.thumb != null)
		{
			mImageLoader.display(item.avatarUrl, holder.thumb);
		}


		// Display picture/gallery image
		if (item.imageUrl.length() > 0)
		{
			mImageLoader.display(item.imageUrl, holder.picture);
			// Made visible again because a recycled Facebook or Twitter row may have had its
			// picture hidden.
			holder.picture.setVisibility(View.VISIBLE);
		}
		else
		{
			// Hide facebook and twitter pictures if no image is set
			if (item.type == SocialFeed.TYPE_FACEBOOK || item.type == SocialFeed.TYPE_TWITTER)
			{
				holder.picture.setVisibility(View.GONE);
			}
		}

		return convertView;
	}


    /**
     * Update adapter data
     * @param data
     */
    public void reload(SocialFeed data)
    {
	    // setData applies the stream filter to the new feed before the list is told to redraw; a
	    // null feed invalidates the list, which then has 0 rows.
	    setData(data);

        if (data != null)
        {
            notifyDataSetChanged();
        }
        else
        {
            notifyDataSetInvalidated();
        }
    }




	// Helper to avoid findViewById lookups
	class ViewHolder
	{
		/**
		 * Each field stays null when the inflated layout has no view with that id.
		 */
		TextView auther;
		TextView screenName;
		TextView date;
		TextView title;
		TextView detail;
		TextView photoCount;
		TextView viewCount;
		ImageView thumb;
		ImageView picture;
	}








	class HeaderViewHolder
	{
		TextView header;
	}

	/**
	 * Returns the sticky-header ID for the passed position
	 * @param position
	 * @return
	 */
	@Override
	public long getHeaderId(int position)
	{
		// The same id for every position, so all rows sit under one sticky header.
		return 1234;
	}

	/**
	 * Create or re-use a sticky-header view for the passed position
	 * @param position
	 * @param convertView
	 * @param parent
	 * @return
	 */
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent)
	{

		HeaderViewHolder holder;
		if (convertView == null)
		{
			holder = new HeaderViewHolder();
			// Inflated only once; the title is set after the branch so recycled header views get
			// it too.
			convertView = mInflater.inflate(R.layout.list_header, parent, false);
			holder.header = (TextView) convertView.findViewById(R.id.listHeader);

			convertView.setTag(holder);
		}
		else
		{
			holder = (HeaderViewHolder) convertView.getTag();
		}

		//noinspection ConstantConditions
		holder.header.setText(mConfig.getSection(0).title);

		return convertView;
	}


}
