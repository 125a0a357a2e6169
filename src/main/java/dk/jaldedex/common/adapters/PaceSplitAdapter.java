/*
 * Lists the cumulative time at each whole kilometre of a race run at a constant pace, plus one
 * final row at the full race distance when that distance is not a whole number of kilometres.
 * Setting a non-negative start time with setStartTicks adds a "start" row at position 0 and fills
 * a time-of-day column. getCount, getView and getHeaderView all read showTimeOfDay, so the row
 * count, the position offset and the header column stay in step. The pace is in seconds per
 * kilometre, and the full race time is in seconds.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.jaldedex.resources.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class PaceSplitAdapter extends BaseAdapter implements StickyListHeadersAdapter {
	private int mDistance;
	private double mRacetime;
	private double mPace;
	private Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Start time in seconds, added to each split's time for the time-of-day column; any negative
     * value (the constructor sets -1) turns off both that column and the start row.
     */
    private int mStartTicks;
 
	public PaceSplitAdapter(Context context,  int distance, double racetime, double pace) {
		mContext = context;
		mDistance = distance;
		mRacetime = racetime;
		mPace = pace;
		mStartTicks = -1;
		mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		// One row per whole kilometre, one for a trailing partial kilometre, and one for the start
		// row. Example: 42195 m gives 42 + 1 = 43 rows, or 44 with a start time set.
		int result = mDistance / 1000;
		result += (mDistance % 1000 > 0 ? 1 : 0);
		result += (showTimeOfDay() ? 1 : 0);
		
		return result;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
    class ViewHolder {
        TextView distance;
        TextView time;
        TextView timeOfDay;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View view = convertView;
        
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.pace_list_item, parent, false);
            holder.distance = (TextView) view.findViewById(R.id.distance);
            holder.time = (TextView) view.findViewById(R.id.time);
            holder.timeOfDay = (TextView) view.findViewById(R.id.tod);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        } 
        
        // The stripe colour follows the raw list position, before the shift below, so the stripes
        // alternate down the list whether or not the start row is shown.
        view.setBackgroundColor((position % 2 > 0) ? mContext.getResources().getColor(R.color.cellBack1) : mContext.getResources().getColor(R.color.cellBack2));
        
        // Without a start row, list position 0 becomes kilometre 1, so from here on position
        // always means kilometres from the start.
        if (!showTimeOfDay()) position++;
        int timeInSecs = 0;
        if (position == 0) {
    		holder.distance.setText(R.string.pace_split_start_label);
        } else {
	        // The last row of a race that is not a whole number of kilometres shows the exact
	        // distance and the full race time. Example: 42195 m at position 43 gives 43000 >
	        // 42195, so it shows "42.195 km".
	        if (position * 1000 > mDistance) {
	    		holder.distance.setText(String.format("%.3f km", (float)mDistance / 1000f));
	    		timeInSecs = (int) (mRacetime + 0.5);
	    	} else {
	    		holder.distance.setText(String.format("%d km", position));
	    		// Adding 0.5 before the int cast rounds to the nearest second. Example: a pace of
	    		// 299.6 s/km at km 2 gives 599.2 + 0.5, which becomes 599.
	    		timeInSecs = (int) (position * mPace + 0.5);
	    	}
        }
		// Example: 305 s shows "5:05" and 3725 s shows "1:02:05"; the start row keeps 0 and shows
		// "0:00".
		if (timeInSecs < 3600) {
    		holder.time.setText(String.format("%d:%02d", timeInSecs / 60, timeInSecs % 60));
		} else {
			holder.time.setText(String.format("%d:%02d:%02d", timeInSecs / 3600, (timeInSecs % 3600) / 60, timeInSecs % 60));
		}
		
		if (showTimeOfDay()) {
			holder.timeOfDay.setVisibility(View.VISIBLE);
			// The time of day is the start time plus the cumulative split, printed as hours,
			// minutes and seconds.
			int totalTime = mStartTicks + timeInSecs;
			holder.timeOfDay.setText(String.format("%02d:%02d:%02d", totalTime / 3600, (totalTime % 3600) / 60, totalTime % 60));
		} else {
			holder.timeOfDay.setVisibility(View.INVISIBLE);
		}
		
		return view;
	}

	/**
	 * Both branches return the same id, so every row sits under a single sticky header.
	 */
	@Override
	public long getHeaderId(int position) {
		if (showTimeOfDay()) return 1234;
		else return 1234;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.pace_list_header, parent, false);
        }
		
		// The column visibility is set on every bind, so a recycled header matches the rows.
		if (showTimeOfDay()) {
			view.findViewById(R.id.tod).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.tod).setVisibility(View.INVISIBLE);
		}
		return view;
	}

	/**
	 * Notifying the list makes it call getCount again, so the start row and time-of-day column
	 * appear or disappear together with this change.
	 */
	public void setStartTicks(int startTicks) {
		mStartTicks = startTicks;
		this.notifyDataSetChanged();
	}
	
	public boolean showTimeOfDay() {
		return mStartTicks >= 0;
	}
}
