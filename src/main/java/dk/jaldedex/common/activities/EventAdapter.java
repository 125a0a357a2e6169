/*
 * Feeds a StickyListHeadersListView with Event rows split into sticky sections. A section key is
 * the event's year, or, when the grouping flag is set, the year plus month times 1000.
 * computePositions works out in advance each row's index inside its section, and getView uses that
 * index to alternate row colours. getHeaderId and getHeaderView derive the same key and its label
 * for each row. The events list and groupPositions must stay the same length, so each list change
 * goes through setEvents, which rebuilds both and notifies the list.
 */
package dk.jaldedex.common.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.util.DateUtils;
import dk.jaldedex.resources.R;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public final class EventAdapter extends BaseAdapter implements StickyListHeadersAdapter 
{


    private List<Event> events;
    /**
     * When true, sections are per month and year and headers show month and year; when false,
     * sections and headers are per year only.
     */
    private boolean groupByYear;
    /**
     * Per-row index within its section, parallel to events; rebuilt whenever events is replaced.
     */
    private List<Integer> groupPositions;
    private final LayoutInflater inflater;
    private Context context;

    // for StickyListHeaders holder...
    final class HeaderViewHolder 
    {
        TextView text;
    }

    // Row UI components...
    final class ItemViewHolder 
    {
        TextView date;
        TextView title;
        TextView description;
    }

        
    /**
     * Walks source in order and restarts the counter at 0 each time the section key changes, so
     * sections must be contiguous, and a key seen again later restarts at 0. Example with grouping
     * on: two events in month 3 of 2023 give keys 5023 and 5023 with positions 0 and 1, then an
     * event in month 4 gives 6023 and position 0. lastKey starts at 0, so a first event with a
     * non-zero key starts at position 0.
     */
    private List<Integer> computePositions(List<Event> source)
    {
      List<Integer> retVal = new ArrayList<Integer>();
        int pos = 0;
        int lastKey = 0;
        for (Event editor : source) 
        {
          int key = DateUtils.getYear(editor.date);
          // Multiplying the month by 1000 keeps it clear of four-digit years, so each month and
          // year pair yields its own key.
          if (groupByYear) key += DateUtils.getMonth(editor.date) * 1000;
          if (key == lastKey) pos++;
          else 
          {
            pos = 0;
            lastKey = key;
          }
            
          retVal.add(Integer.valueOf(pos));
        }
      
      return retVal;
    }
    
    /**
     * Unlike setEvents, this computes positions straight from events, so the list passed in must
     * be non-null; isSuperevent selects month-and-year grouping.
     */
    public EventAdapter(Context context, final List<Event> events, boolean isSuperevent) 
    {
        this.context = context;
        this.events = events;
        this.groupByYear = isSuperevent;
        this.groupPositions = computePositions(events);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    
    public final void setEvents(List<Event> source)
    {
      this.events = source;
      // A null source clears the positions and invalidates the list, and getCount then reports
      // zero rows.
      this.groupPositions = this.events != null ? computePositions(this.events) : new ArrayList<Integer>();
      if (this.events != null) notifyDataSetChanged(); else notifyDataSetInvalidated();
    }
    
    @Override
    public final int getCount() 
    {
        return this.events != null ? this.events.size() : 0;
    }

    @Override
    public final long getHeaderId(int position) 
    {
      // Must produce the same key as computePositions so header ids and row colour resets agree;
      // equal ids make consecutive rows share one sticky header.
      Event item = (Event)getItem(position);
      int key = DateUtils.getYear(item.date);
      if (this.groupByYear) key += DateUtils.getMonth(item.date) * 1000;
      
      return (long) (key);
    }

    @Override
    public final View getHeaderView(final int position, View convertView, final ViewGroup parent) 
    {
        HeaderViewHolder holder;
        // View-holder reuse: the holder is created once per inflated header and read back from the
        // tag when the view is recycled.
        if (convertView == null) 
        {
            holder = new HeaderViewHolder();
            convertView = inflater.inflate(R.layout.list_header, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.listHeader);
            convertView.setTag(holder);
        } 
        else 
        {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        Event editor = (Event)getItem(position);
        holder.text.setText(this.groupByYear ? DateUtils.formatMonthYear(editor.date) : DateUtils.formatYear(editor.date));
        return convertView;
    }

    @Override
    public final Object getItem(int position) 
    {
        return this.events.get(position);
    }

    /**
     * The id is just the row position, so it does not follow an event when the list is replaced.
     */
    @Override
    public final long getItemId(int position) 
    {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) 
    {
      ItemViewHolder holder;
      
        if (convertView == null) 
        {
            holder = new ItemViewHolder();
            convertView = inflater.inflate(R.layout.event_item, parent, false);
            holder.date = (TextView)convertView.findViewById(R.id.eventDate);
            holder.title = (TextView)convertView.findViewById(R.id.eventTitle);
            holder.description = (TextView)convertView.findViewById(R.id.eventDescription);
            convertView.setTag(holder);
        } 
        else 
        {
            holder = (ItemViewHolder)convertView.getTag();
        }
        
        // Even in-section positions use cellBack1 and odd ones cellBack2, so every section starts
        // on cellBack1 whatever colour the previous section ended with.
        long rowBackground = (long)(this.groupPositions.get(position).intValue() % 2);
        convertView.setBackgroundColor(context.getResources().getColor(rowBackground == 0L ? R.color.cellBack1 : R.color.cellBack2));

        Event editor = (Event)this.getItem(position);
        holder.date.setText(editor.getDateRangeText());
        
        holder.title.setText(editor.title);
        
        int sport;
        // Group ids 1 to 12 and 100 have their own label; any other id, including 0 and negatives,
        // falls back to the sport0 string.
        switch (editor.groupId)
        {
            case 1: 
              sport = R.string.ultimatelive_sport1; break;
            case 2: 
              sport = R.string.ultimatelive_sport2; break;
            case 3: 
              sport = R.string.ultimatelive_sport3; break;
            case 4: 
              sport = R.string.ultimatelive_sport4; break;
            case 5: 
              sport = R.string.ultimatelive_sport5; break;
            case 6: 
              sport = R.string.ultimatelive_sport6; break;
            case 7: 
              sport = R.string.ultimatelive_sport7; break;
            case 8: 
              sport = R.string.ultimatelive_sport8; break;
            case 9: 
              sport = R.string.ultimatelive_sport9; break;
            case 10: 
              sport = R.string.ultimatelive_sport10; break;
            case 11: 
              sport = R.string.ultimatelive_sport11; break;
            case 12: 
              sport = R.string.ultimatelive_sport12; break;
            case 100: 
              sport = R.string.ultimatelive_sport100; break;
            default:
              sport = R.string.ultimatelive_sport0;
        }
        
        String category = App.getResourceString(sport);
        
        // region is dereferenced, so it must be non-null; an empty region shows only the category,
        // otherwise the category and region are joined with a comma.
        if (editor.region.length() > 0)
          holder.description.setText(String.format("%s, %s", category, editor.region));
        else
          holder.description.setText(category);
        
        return convertView;
    }

}
