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
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.EventItem;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Events are grouped under year headers, or month-and-year headers when grouping is on. Rows
 * alternate colour within each group.
 */
public class MyEventsListAdapter extends BaseAdapter implements StickyListHeadersAdapter{

	private final LayoutInflater mInflater;
	private List<EventItem> mData;
	private Context mContext;
	private boolean mMonthInHeader = false;

	private List<Integer> mSectionItemIds;
	/**
	 * Initialize the adapters data set
	 * @param context 		Context for view
	 * @param eventList		list of events
	 * @param grouping      Monthly grouping
	 */
	public MyEventsListAdapter(Context context, List<EventItem> eventList, boolean grouping) {
		this.mContext = context;
		this.mData = eventList;
		this.mMonthInHeader = grouping;
		// The section item ids are built here before any getView. They must be rebuilt whenever
		// mData changes, and reload does this.
		this.mSectionItemIds = createSectionItemIds(this.mData);

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * For each event, gives its index within its year or month run. Because this depends on
	 * mMonthInHeader, that field must be set first. Runs only break where adjacent dates change,
	 * so the list should be sorted by date.
	 */
	public List<Integer> createSectionItemIds(List<EventItem> events) {

		List<Integer> itemIds = new ArrayList<Integer>();
		if (events != null) {

			// A starting value of 0 never matches a real year, so the first event always begins a
			// new run at index 0.
			int section_id = 0;
			int item_id = 0;
			for (EventItem event : events) {

				int newSectionId = DateUtils.getYear(event.date);
				if(mMonthInHeader) {
					// This combines month and year into one key. For example, year 2020 in month 3
					// gives 3*1000+2020 = 5020. The formula must stay identical to the one in
					// getHeaderId.
					newSectionId += DateUtils.getMonth(event.date) * 1000;
				}

				if(newSectionId != section_id) {
					item_id = 0;
					section_id = newSectionId;
				} else {
					item_id++;
				}
				itemIds.add(item_id);
			}
		}
		return itemIds;
	}

	public long getSectionItemId(int position ) {
		return mSectionItemIds.get(position);
	}

	@Override
	public int getCount() {

		if(this.mData != null) {
			return this.mData.size();
		}

		return 0;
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
		// A ViewHolder keeps references to children views to avoid unnecessary calls
		// to findViewById() on each row.
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no need
		// to re-inflate it. We only inflate a new View when the convertView supplied
		// by ListView is null.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.event_list_item, parent, false);
			// Creates a ViewHolder and store references to the children views
			// we want to bind data to.

			holder.date = (TextView) convertView.findViewById(R.id.eventDate);
			holder.title = (TextView) convertView.findViewById(R.id.eventTitle);

			holder.description = (TextView) convertView.findViewById(R.id.eventDescription);

			holder.caret = (ImageView) convertView.findViewById(R.id.caretView);

			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) convertView.getTag();
		}

		long secId = getSectionItemId(position);
		if ( secId % 2 > 0)
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
		else
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));

		EventItem event = (EventItem) getItem(position);
		// Bind the data efficiently with the holder.
		holder.title.setText(event.eventName);

		String timeText =  "";
		if (event.duration < 3600) {
			// Duration is in seconds. For example, 125 gives "2:05" and 3725 gives "1:02:05".
			timeText = String.format("%d:%02d", (event.duration / 60) , event.duration % 60);
		} else {
			timeText = String.format("%d:%02d:%02d", (event.duration / 3600) , (event.duration % 3600) / 60, event.duration % 60);
		}

		holder.description.setText(String.format("%s, %s: %s", event.distance, App.getResourceString(R.string.participant_time_label), timeText));
		holder.date.setText(DateUtils.formatShortDate(event.date));

		// Shows the caret only for events that have children.
		if(event.childCount > 0) {
			holder.caret.setVisibility(View.VISIBLE);
		} else {
			holder.caret.setVisibility(View.GONE);
		}

		return convertView;
	}

	class ViewHolder {
		TextView date;
		TextView title;
		TextView description;
		ImageView caret;
	}

	public void reload(List<EventItem> eventList) {
		this.mData = eventList;
		this.mSectionItemIds = createSectionItemIds(this.mData);

		if(this.mData != null) {
			notifyDataSetChanged();
		} else {
			notifyDataSetInvalidated();
		}
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.list_header, parent, false);
			// Creates a ViewHolder and store references to the children views
			// we want to bind data to.
			holder.header = (TextView) convertView
					.findViewById(R.id.listHeader);
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (HeaderViewHolder) convertView.getTag();
		}

		EventItem event = (EventItem) getItem(position);
		holder.header.setText(mMonthInHeader?DateUtils.formatMonthYear(event.date):DateUtils.formatYear(event.date));

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Must compute the same key as createSectionItemIds, or header grouping and row striping
		// will disagree.
		EventItem event = (EventItem) getItem(position);
		int sectionId = DateUtils.getYear(event.date);

		if(mMonthInHeader) {
			sectionId += DateUtils.getMonth(event.date) * 1000;
		}

		return sectionId;
	}

	class HeaderViewHolder {
		TextView header;
	}
}
