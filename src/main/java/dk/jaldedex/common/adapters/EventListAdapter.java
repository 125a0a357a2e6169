/*
 * Lists events under sticky headers that group neighbouring events by year, or by month and year
 * when monthInHeader is set. A header id is the year, plus the month times 1000 in month mode. For
 * example, a month value of 3 adds 3000. createSectionItemIds precomputes each event's index
 * within its run of equal header ids, and getView uses that index to alternate row backgrounds.
 * The constructor and reload both rebuild it whenever the data changes.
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
import dk.jaldedex.common.data.Event;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class EventListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private Context mContext;
    private List<Event> mData;
    /**
     * Holds one entry per event, in the same order as mData. It must be rebuilt together with
     * mData.
     */
    private List<Integer> mSectionItemIds;

    private boolean mMonthInHeader;

    private final LayoutInflater mInflater;

    public EventListAdapter(Context context, List<Event> data, boolean monthInHeader) {

        super();

        mContext = context;
        mData = data;

        mMonthInHeader = monthInHeader;

        // Must run after mMonthInHeader is set, because createSectionItemIds reads that flag to
        // build header ids.
        mSectionItemIds = createSectionItemIds(mData);

        mInflater =
                (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only neighbouring events are compared, so an id that comes back later starts again at 0.
     * Header ids A, A, B, A give 0, 1, 0, 0. A null list gives an empty result, matching
     * getCount's 0.
     */
    public List<Integer> createSectionItemIds(List<Event> events) {

        List<Integer> sectionItemIds = new ArrayList<Integer>();

        int headerId = 0;
        int itemId = 0;

        if (events != null) {

            for (Event event : events) {

                int newHeaderId = DateUtils.getYear(event.date);

                if (mMonthInHeader) {

                    newHeaderId += (DateUtils.getMonth(event.date) * 1000);
                }

                if (newHeaderId != headerId) {
                    headerId = newHeaderId;
                    itemId = 0;
                } else {
                    ++itemId;
                }

                sectionItemIds.add(itemId);
            }
        }

        return sectionItemIds;
    }

    @Override
    public int getCount() {

        return mData != null ? mData.size() : 0;
    }

    @Override
    public Object getItem(int position) {

        Event item = mData.get(position);

        return item;
    }

    public long getSectionItemId(int position) {
        // Reads the precomputed index, so the position must be below the number of events last
        // passed to createSectionItemIds.
        return mSectionItemIds.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {

        HeaderViewHolder holder = null;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.list_header, parent,
                    false);
            holder.header = (TextView) convertView.findViewById(R.id.listHeader);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        Event event = (Event)getItem(position);

        // The text uses the same grouping as getHeaderId: month and year in month mode, otherwise
        // the year alone.
        holder.header.setText(mMonthInHeader ? DateUtils.formatMonthYear(event.date) : DateUtils.formatYear(event.date));

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {

        // Uses the same formula as createSectionItemIds. Keeping the two equal makes the stripe
        // count restart exactly where a new sticky header begins.
        Event event = (Event)getItem(position);

        int id = DateUtils.getYear(event.date);

        if (mMonthInHeader) {

            id += (DateUtils.getMonth(event.date) * 1000);
        }

        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.event_list_item, parent, false);

            holder.date = (TextView)convertView.findViewById(R.id.eventDate);
            holder.title = (TextView)convertView.findViewById(R.id.eventTitle);
            holder.description = (TextView)convertView.findViewById(R.id.eventDescription);

            holder.caret = (ImageView)convertView.findViewById(R.id.caretView);

            convertView.setTag(holder);
        }
        else {

            holder = (ViewHolder) convertView.getTag();
        }

        long sectionItemId = getSectionItemId(position);

        // Each group's first event, at index 0, gets cellBack2 and the next gets cellBack1. The
        // colour is reset on every call because recycled views keep their old background.
        if (sectionItemId % 2 == 0) {

            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));
        }
        else {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
        }

        Event event = (Event)getItem(position);

        holder.date.setText(event.getDateRangeText());
        holder.title.setText(event.title);

        holder.description.setText(event.region);

        // The caret is shown only for events with a positive eventId.
        if (event.eventId > 0) {
            holder.caret.setVisibility(View.VISIBLE);
        }
        else {
            holder.caret.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void reload(List<Event> data) {

        mData = data;
        // The indexes are recomputed before notifying, so getView never reads an index list of the
        // wrong length.
        mSectionItemIds = createSectionItemIds(mData);

        // A null list makes getCount 0 and invalidates the list. Otherwise the list is told that
        // the data changed.
        if (mData != null) {

            notifyDataSetChanged();
        }
        else {

            notifyDataSetInvalidated();
        }
    }

    class ViewHolder {

        TextView date;
        TextView title;
        TextView description;

        ImageView caret;
    }

    class HeaderViewHolder {

        TextView header;
    }
}
