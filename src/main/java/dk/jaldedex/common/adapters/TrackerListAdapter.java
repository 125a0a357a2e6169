/*
 * Lists the runners of a live race tracker, one row per participant, under a single sticky
 * favourites header. Each row shows bib and name, a time that depends on the result state, the
 * last split, a progress bar of distance against the runner's course, and, while the runner is
 * still under a goal's record time, a weighted bar of time so far against that record. The course
 * is looked up from the current event by the runner's note each time a row is drawn. reload swaps
 * the RaceTracker and notifies the list, invalidating it when the tracker is null.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.jaldedex.resources.R;
import dk.jaldedex.common.util.DisplayUtils;
import dk.jaldedex.common.activities.LiveTrackerActivity;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.RaceTracker;
import dk.jaldedex.common.data.Participant;
import dk.jaldedex.common.data.Course;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TrackerListAdapter extends BaseAdapter implements StickyListHeadersAdapter
{
	/**
	 * Source of the rows; when null the list has 0 rows.
	 */
	private RaceTracker mData;
	private LiveTrackerActivity mContext;
	private final LayoutInflater mInflater;




	public TrackerListAdapter(LiveTrackerActivity context, RaceTracker data)
	{
		mContext = context;
		mData    = data;

		mInflater    = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}


	@Override
	public int getCount()
	{
		return mData != null ? mData.runners.size() : 0;
	}


	@Override
	public Object getItem(int position)
	{
		// Positions past the end of the runner list return null rather than throwing.
		return position < mData.runners.size() ? mData.runners.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	// create a new view for each item referenced by the Adapter
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		Participant runner = (Participant) getItem(position);

        // Get participant course
        Course course = null;
		// Without a current event the course stays null, which leaves the course distance at 0
		// below.
		if (App.getCurrentEvent() != null)
		{
			course = App.getCurrentEvent().findCourse(runner.note);
		}


        ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder();

			// Map layout explicit
			convertView = mInflater.inflate(R.layout.map_list_item, parent, false);

			// TEXT
			holder.name                        = (TextView)      convertView.findViewById(R.id.name);
			holder.time                        = (TextView)      convertView.findViewById(R.id.time);
			holder.lastSplit                   = (TextView)      convertView.findViewById(R.id.lastSplit);
			holder.distance                    = (TextView)      convertView.findViewById(R.id.distance);

			// PROGRESS
			holder.progressBar                 = (ProgressBar)   convertView.findViewById(R.id.progressBar);
			holder.raceRecordName              = (TextView)      convertView.findViewById(R.id.raceRecordName);
			holder.raceRecordDescription       = (LinearLayout)  convertView.findViewById(R.id.raceRecordDescription);
			holder.raceRecordProgress          = (LinearLayout)  convertView.findViewById(R.id.raceRecordProgress);
			holder.raceRecordLeftSpacer        = (FrameLayout)   convertView.findViewById(R.id.raceRecordLeftSpacer);
			holder.raceRecordRightSpacer       = (FrameLayout)   convertView.findViewById(R.id.raceRecordRightSpacer);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}


		// Even positions get cellBack1 and odd ones cellBack2, e.g. row 0 gets cellBack1.
		if ((position % 2) == 0)
		{
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack1));
		}
		else
		{
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.cellBack2));
		}


		// BIB and RUNNER NAME text
		holder.name.setText(runner.getBibAndName());

		// TIME text
		if (runner.result.getState() == 2)
		{
			// State 2 shows the running elapsed time, state 3 the finish time, and every other
			// state clears the text so a recycled row shows no time.
			holder.time.setText(runner.result.getElapsedText());
		}
		else if (runner.result.getState() == 3)
		{
			holder.time.setText(runner.result.getFinishTimeText());
		}
		else
		{
			holder.time.setText("");
		}

		// Last split time
		holder.lastSplit.setText(App.getResourceString(R.string.tracker_progress1_label) + runner.result.getDistanceText(true));

		// Total distance
		int courseDistance = 0;
		// The course's sortIndex is used as the course distance and is compared with the recorded
		// distance below; it stays 0 when there is no course.
		if (course != null)
		{
			courseDistance = course.sortIndex;
		}
		int distanseCovered = runner.result.getRecordedDistance();
		// The bar's maximum is the course distance, while the primary and secondary progress take
		// two different result values, so both show on one bar.
		holder.progressBar.setMax(courseDistance);
		holder.progressBar.setProgress(runner.result.getDistance());
		holder.progressBar.setSecondaryProgress(distanseCovered);

		// Total distance text
		String distanceText;
		// Part way through the course the covered distance is divided by 1000 and shown with two
		// decimals, e.g. 4250 gives "4.25 km / ..."; at 0, or at or past the course distance, both
		// values go through DisplayUtils.formatKilometers.
		if (distanseCovered > 0 && distanseCovered < courseDistance)
		{
			float distanceCoveredKm = ((float) distanseCovered) / 1000.0f;
			distanceText = String.format("%.2f km / %s km", distanceCoveredKm, DisplayUtils.formatKilometers(courseDistance));
		}
		else
		{
			distanceText = String.format("%s km / %s km", DisplayUtils.formatKilometers(distanseCovered), DisplayUtils.formatKilometers(courseDistance));
		}
		holder.distance.setText(distanceText);


		// RACE RECORD
		long totalTime;
		// When there is no race time yet, the elapsed time at the last split is used instead, or 0
		// when the runner has no splits yet.
		if (runner.result.getMovingTime() > 0)
		{
			totalTime = runner.result.getMovingTime();
		}
		else
		{
			// Try estimate run time from last split
			totalTime = runner.result.getLapCount() > 0 ? runner.result.getLastLap().elapsedSeconds : 0;
		}


		// Shown only when a goal exists and the time so far is below its record time; otherwise
		// both parts become INVISIBLE, which keeps their space so every row stays the same height.
		if (runner.result.goal != null && totalTime < runner.result.goal.recordTime)
		{
			// Fill race record description
			holder.raceRecordDescription.setVisibility(View.VISIBLE);
			// Visibility is set back to VISIBLE on each draw because a recycled row may have been
			// hidden for an earlier runner.
			holder.raceRecordName.setText(String.format("%s: %s", runner.result.goal.title, runner.result.goal.time));

			// Fill weigthed progress bar
			holder.raceRecordProgress.setVisibility(View.VISIBLE);
			// pct works out to totalTime / recordTime: e.g. recordTime 3600 and totalTime 900 give
			// timeToBeat 2700 and pct 0.25, so the left spacer gets weight 0.75 and the right one
			// 0.25.
			long timeToBeat = runner.result.goal.recordTime - totalTime;
			float pct = (float) (runner.result.goal.recordTime - timeToBeat) / runner.result.goal.recordTime;

			// New LayoutParams are set on every draw so a recycled row drops the weights of the
			// runner it showed before.
			holder.raceRecordLeftSpacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, (1F - pct)));
			holder.raceRecordRightSpacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, pct));
		}
		else
		{
			// Hide
			holder.raceRecordDescription.setVisibility(View.INVISIBLE);
			holder.raceRecordProgress.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}


	class TriViewHolder
	{
		// Text
		TextView name;
		TextView time;

		// Progress
		TextView segment1;
		TextView segment2;
		TextView segment3;
		ProgressBar progressBar1;
		ProgressBar progressBar2;
		ProgressBar progressBar3;
		TextView distance1;
		TextView distance2;
		TextView distance3;
	}

    /**
     * Child views of map_list_item, found once for each inflated row and kept in the view's tag.
     */
    class ViewHolder
    {
        TextView         name;
        TextView         time;
        TextView         lastSplit;

        TextView         distance;
        ProgressBar      progressBar;

		TextView		 raceRecordName;
	    LinearLayout 	 raceRecordDescription;
	    LinearLayout     raceRecordProgress;
	    FrameLayout		 raceRecordLeftSpacer;
	    FrameLayout		 raceRecordRightSpacer;
    }


    /**
     * Update adapter data
     * @param data
     */
    public void reload(RaceTracker data)
    {
	    // A null tracker makes getCount return 0, and the list is invalidated instead of only
	    // being told its data changed.
	    mData = data;
        if (data != null)
        {
            notifyDataSetChanged();
        }
        else
        {
            notifyDataSetInvalidated();
        }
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
		// A constant id, so every runner row sits under the one header.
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
			convertView = mInflater.inflate(R.layout.list_header, parent, false);
			holder.header = (TextView) convertView.findViewById(R.id.listHeader);

			convertView.setTag(holder);
		}
		else
		{
			holder = (HeaderViewHolder) convertView.getTag();
		}

		// The header shows the fixed favourites label for every position.
		holder.header.setText(R.string.tracker_favorites_label);

		return convertView;
	}
}
