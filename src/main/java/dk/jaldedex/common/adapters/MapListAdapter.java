package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.jaldedex.resources.R;
import dk.jaldedex.common.data.Annotation;
import dk.jaldedex.common.data.RaceData;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Lists map annotations first and then company annotations. Each group gets its own sticky header,
 * keyed by TYPE_MAP_OBJECT or TYPE_STAFET_OBJECT.
 */
public class MapListAdapter extends BaseAdapter implements StickyListHeadersAdapter{

	private final LayoutInflater mInflater;
	private RaceData mMapData;
	private Context mContext;
	private List<Annotation> mMapObjects = new ArrayList<Annotation>();
	private List<Annotation> mStafetObjects = new ArrayList<Annotation>();

	protected static final int TYPE_MAP_OBJECT = 0;
	protected static final int TYPE_STAFET_OBJECT = 1;

	public MapListAdapter(Context context, List<Annotation> mapData, List<Annotation> staffeetData,
			RaceData fixtureData) {
		this.mContext = context;
		this.mMapData = fixtureData;
		
		this.mMapObjects = mapData;
		this.mStafetObjects = staffeetData;


		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {

		int count = 0;
		// Either list may be null, and a null list counts as empty.
		if(this.mMapObjects != null) 
        {
			count += this.mMapObjects.size();
        }
		if(this.mStafetObjects != null) 
        {
			count += this.mStafetObjects.size();
        }
		return count;
	}

	@Override
	public Object getItem(int position) {

		// Map objects take positions 0..n-1 and company objects follow them. This order must match
		// getItemType, or headers will not line up with rows.
		if(this.mMapObjects != null) 
        {
            if(position < this.mMapObjects.size()) { 
            	return this.mMapObjects.get(position);
            } else {
            	// Reduce position with mapobjects
            	position -= this.mMapObjects.size();
            }
        }
       
		if(this.mStafetObjects != null) 
        {
			
			if(position < this.mStafetObjects.size()) { 
            	return this.mStafetObjects.get(position);
            }
        }
       
		return (Object) null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Every position at or past the map list, including out-of-range ones, reports
	 * TYPE_STAFET_OBJECT.
	 */
	public long getItemType(int position) {
		if(this.mMapObjects != null) 
        {
            if((position < this.mMapObjects.size())) { 
            	return TYPE_MAP_OBJECT;
            }
        }
		return TYPE_STAFET_OBJECT;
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
			convertView = mInflater.inflate(R.layout.map_marker_item, parent,
					false);
			// Creates a ViewHolder and store references to the children
			// views
			// we want to bind data to.

			holder.title = (TextView) convertView
					.findViewById(R.id.marker_title);
			holder.description = (TextView) convertView
					.findViewById(R.id.marker_description);

			holder.image = (ImageView) convertView.findViewById(R.id.marker_image);
			
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) convertView.getTag();
		}

		Annotation row = (Annotation) getItem(position);
		holder.title.setText(row.title);
		// A reused row keeps its previous visibility, so both branches set it. The subtitle must
		// not be null.
		if(row.subtitle.length() > 0) {
			holder.description.setText(row.subtitle);
			holder.description.setVisibility(View.VISIBLE);
		} else{
			holder.description.setVisibility(View.GONE);
		}
		// A non-positive icon value means the category has no marker, so the image is hidden.
		if(mMapData.getMarkerIcon(row.category) > 0) {				
			holder.image.setImageResource(mMapData.getMarkerIcon(row.category));
			holder.image.setVisibility(View.VISIBLE);
		} else {
			holder.image.setVisibility(View.GONE);
		}
		return convertView;
	}

	public void reload(List<Annotation> mapList, List<Annotation> staffeetData) {
		this.mMapObjects = mapList;
		this.mStafetObjects = staffeetData;

		// Notifies a change if either list is present. Only when both are null does it invalidate.
		if ((this.mMapObjects != null) || (mStafetObjects != null)) {
			notifyDataSetChanged();
		} else {
			notifyDataSetInvalidated();
		}
	}

	class ViewHolder {
		TextView title;
		TextView description;
		ImageView image;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unnecessary
		// calls
		// to findViewById() on each row.
		HeaderViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to re-inflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.list_header, parent,
					false);
			// Creates a ViewHolder and store references to the children
			// views
			// we want to bind data to.
			holder.header = (TextView) convertView
					.findViewById(R.id.listHeader);
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (HeaderViewHolder) convertView.getTag();
		}
		
		// The header label follows the item type, so it changes at the boundary between the two
		// lists.
		if(getItemType(position) == TYPE_STAFET_OBJECT) {
			holder.header.setText(R.string.map_company_label);

		} else {
			holder.header.setText(R.string.map_places_label);
		}
			
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		return getItemType(position);
	}

	class HeaderViewHolder {
		TextView header;
	}
}
