/*
 * Feeds a sticky-header result list for a ResultActivity from a participant list, with an optional
 * front-runner row at the top and an optional load-more row at the bottom. getCount, getItem and
 * getItemViewType share one position scheme: when a front runner is set, position 0 is that row
 * and later positions are shifted down by one before indexing mResults, and the index equal to
 * mResults.size() is the load-more row. Headers group results by recorded distance, or put
 * everything under one fixed group while a split distance is set. reload swaps in a new data set,
 * and building the load-more row asks the activity for more results.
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
import dk.jaldedex.common.activities.ResultActivity;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.Course;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.Participant;
import dk.jaldedex.common.data.RunSummary;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ResultListAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    protected final LayoutInflater mInflater;
    /**
     * The constructor casts the given context, so the adapter must be created with a
     * ResultActivity, whose loadMoreResults is called from getView.
     */
    protected ResultActivity mContext;
    protected List<Participant> mResults;
    protected Event mEvent;
    protected String mSplitDistance;
    protected boolean isMoreData;
    protected Participant mFrontRunner;
    /**
     * Compared against 13 in getView to choose between the result's own rank text and sequential
     * numbering.
     */
    protected int mResultType;

    public static final int TYPE_FRONT_RUNNER = 0;
    public static final int TYPE_RESULTS = 1;
    public static final int TYPE_LOAD_MORE = 2;

    static class HeaderViewHolder {
        TextView dist;
    }

    static class ViewHolderFG {
        TextView name;
        TextView distance;
        TextView time;
        TextView timeDiff;
        TextView recordDescription;
        ProgressBar progressBar;
        LinearLayout recordProgress;
        FrameLayout recordLeftSpacer;
        FrameLayout recordRightSpacer;
    }

    static class ViewHolder {
        TextView pos;
        TextView name;
        TextView team;
        TextView netto;
        TextView diff;
    }

    public ResultListAdapter(Context context, int rType) {
        mContext = (ResultActivity) context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResultType = rType;
    }

    @Override
    public int getCount() {
        // Before the first non-null reload the list is empty, which also keeps the other methods
        // from reading a null mResults.
        if (mResults == null)
            return 0;

        // Example: 20 results with a front runner and more data pending give 22 positions, where 0
        // is the front runner, 1 to 20 are the results and 21 is load more.
        int count = mResults.size();
        if (mFrontRunner != null) {
            count++;// adds frontrunner 1 item ahead
        }
        if (isMoreData) {
            count++; // add load more item at end
        }
        return count;
    }

    @Override
    public long getHeaderId(int position) {
        // Any non-null split distance puts every row, the front runner included, under one header
        // with a fixed id.
        if (mSplitDistance != null) {
            // split results
            return 111;
        }
        if (mFrontRunner != null && position == 0) {
            // Gives the front runner its own header group when no split distance is set.
            return 222;
        }

        Participant p = (Participant) getItem(position);
        // Participants with equal recorded distance share a header; because getItem resolves the
        // load-more row to the last result, that row joins the last group.
        return p.result.getRecordedDistance();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View vi;
        HeaderViewHolder viewHolder;
        int type = getItemViewType(position);
        // Header views are inflated fresh on each call instead of reusing convertView.
        switch (type) {
            case TYPE_FRONT_RUNNER:
                // use some empty header
                vi = mInflater.inflate(R.layout.empty_header, parent, false);
                break;
            case TYPE_RESULTS:
            case TYPE_LOAD_MORE:
                viewHolder = new HeaderViewHolder();
                vi = mInflater.inflate(R.layout.result_header, parent, false);
                viewHolder.dist = (TextView) vi.findViewById(R.id.result_header_dist);
                vi.setTag(viewHolder);

                if (mSplitDistance != null) {
                    viewHolder.dist.setText(mSplitDistance);
                } else {
                    Participant p = (Participant) getItem(position);
                    // note holds class
                    Course c;
                    if (mContext.getResources().getBoolean(R.bool.config_allowFinishInResultHeader)
                            && (c = mEvent.findCourse(p.note)) != null) {
                        RunSummary r = p.result;
                        final int finishDist = c.sortIndex;
                        final int recordedDist = r.getRecordedDistance();
                        String distText = "";
                        // finish if over sort index
                        if (recordedDist >= finishDist) {
                            distText = App.getResourceString(R.string.results_finish_label);
                        } else {
                            if((recordedDist%1000)>0) {
                                distText = String.format("%.3f km", recordedDist / 1000.0f);
                            } else {
                                distText = String.valueOf(recordedDist / 1000) + " km";
                            }
                        }
                        viewHolder.dist.setText(distText);
                    } else {
                        // Used when the config flag is off or no course matches the note.
                        viewHolder.dist.setText(p.result.getDistanceText(true));
                    }
                }
                break;
            default:
                vi = convertView;
        }

        return vi;
    }

    @Override
    public Object getItem(int position) {
        // handle front runner and load more item
        int pos = position;
        if (mFrontRunner != null) {
            if (pos == 0) {
                return mFrontRunner;
            } else {
                // subtract item
                pos--;
            }
        }
        // The load-more position indexes one past the list, so it is mapped to the last result;
        // this lets getHeaderId and getHeaderView treat it like a normal row.
        if (pos == mResults.size()) {
            // handle load more last item
            pos--;
        }
        return mResults.get(pos);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        int pos = position;
        if (mFrontRunner != null) {
            if (pos == 0) return TYPE_FRONT_RUNNER;
            else pos--;
        }
        // Once the front runner is subtracted, only the load-more row can equal the list size,
        // since getCount adds it last.
        if (pos == mResults.size()) return TYPE_LOAD_MORE;
        return TYPE_RESULTS;
    }

    @Override
    public int getViewTypeCount() {
        // Lets the list recycle views per type, so the convertView passed to getView matches the
        // layout of the requested row.
        return 3; // front + results + load more
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_FRONT_RUNNER: {
                // load all from front runner - fixed data layout
                ViewHolderFG viewHolderFG;
                Course c = mEvent.findCourse(mFrontRunner.note);
                if (vi == null) {
                    viewHolderFG = new ViewHolderFG();
                    vi = mInflater.inflate(R.layout.results_frontrunner, parent, false);
                    viewHolderFG.name = (TextView) vi.findViewById(R.id.group_name);
                    viewHolderFG.time = (TextView) vi.findViewById(R.id.group_time);
                    viewHolderFG.timeDiff = (TextView) vi.findViewById(R.id.record_time_diff);
                    viewHolderFG.recordDescription = (TextView) vi.findViewById(R.id.record_description);
                    viewHolderFG.distance = (TextView) vi.findViewById(R.id.distance);
                    viewHolderFG.progressBar = (ProgressBar) vi.findViewById(R.id.progressBar);
                    viewHolderFG.recordProgress = (LinearLayout) vi.findViewById(R.id.record_progress);
                    viewHolderFG.recordLeftSpacer = (FrameLayout) vi.findViewById(R.id.record_left_spacer);
                    viewHolderFG.recordRightSpacer = (FrameLayout) vi.findViewById(R.id.record_right_spacer);
                    vi.setTag(viewHolderFG);
                } else {
                    viewHolderFG = (ViewHolderFG) vi.getTag();
                }

                String key = mFrontRunner.ageGroup;
                // Age groups starting with "W" get the women's label; any other value, including
                // an empty one, gets the men's label.
                if(key.startsWith("W")) {
                    viewHolderFG.name.setText(R.string.tracker_womens_front_label);
                } else {
                    viewHolderFG.name.setText(R.string.tracker_mens_front_label);
                }
                viewHolderFG.recordDescription.setText((mFrontRunner.result.goal != null) ? mFrontRunner.result.goal.longTitle : "");
                // The difference from the goal's record time; it is forced to 0 below when the run
                // state is neither 2 nor 3.
                int recordTimeDiff = (mFrontRunner.result.goal != null) ? mFrontRunner.result.getFinishTime() - mFrontRunner.result.goal.recordTime : 0;
                if (mFrontRunner.result.getState() == 2) {
                    // update time
                    viewHolderFG.time.setText(mFrontRunner.result.getElapsedText());
                } else if (mFrontRunner.result.getState() == 3) {
                    viewHolderFG.time.setText(mFrontRunner.result.getLabelOrTime());
                } else {
                    recordTimeDiff = 0;
                    viewHolderFG.time.setText("0:00");
                }
                // Signed display: a diff of -90 becomes "-" plus the formatted 90, while 0 or more
                // gets a leading "+".
                viewHolderFG.timeDiff.setText((recordTimeDiff >= 0) ? String.format("+%s", RunSummary.formatTime(recordTimeDiff)) : String
                        .format("-%s", RunSummary.formatTime(-recordTimeDiff)));

                int maxDist = (c != null) ? c.sortIndex : 0;
                // protect faulty data
                int trackDist = mFrontRunner.result.getDistance();
                // Example with a course of 10000: a tracked 10200 becomes 9995, which keeps the
                // bar and text just short of the finish; with no course, maxDist is 0 and any
                // positive track distance becomes 0.
                if (trackDist > maxDist) {
                    trackDist = Math.max(maxDist - 5, 0);
                }

                // Primary progress shows the recorded distance and secondary progress shows the
                // clamped tracked distance, both measured against the course length.
                viewHolderFG.progressBar.setMax(maxDist);
                viewHolderFG.progressBar.setProgress(mFrontRunner.result.getRecordedDistance());
                viewHolderFG.progressBar.setSecondaryProgress(trackDist);
                // Mid-course values print with two decimals, e.g. 4321 as "4.32 km"; 0 and the
                // full distance use the shared kilometre formatter.
                if (trackDist > 0 && trackDist < maxDist) {
                    viewHolderFG.distance.setText(String.format("%.2f km / %s km", trackDist / 1000.0f, DisplayUtils.formatKilometers(maxDist)));
                } else {
                    viewHolderFG.distance.setText(String.format("%s km / %s km", DisplayUtils.formatKilometers(trackDist), DisplayUtils.formatKilometers(maxDist)));
                }

                // show record bars when the run time beats the record time
                final long runTime = (mFrontRunner.result.finishTime > 0) ? mFrontRunner.result.finishTime : mFrontRunner.result.plan.startMillis;

                if (mFrontRunner.result.goal != null && runTime < mFrontRunner.result.goal.recordTime) {
                    viewHolderFG.recordProgress.setVisibility(View.VISIBLE);
                    viewHolderFG.recordDescription.setVisibility(View.VISIBLE);

                    // The numerator reduces to runTime, so fVal is runTime divided by the record
                    // time; e.g. 3000 against 4000 gives 0.75, which weights the left spacer 0.25
                    // and the right spacer 0.75 in the record bar.
                    float fVal = (float) (mFrontRunner.result.goal.recordTime - (mFrontRunner.result.goal.recordTime - runTime))
                            / (float) (mFrontRunner.result.goal.recordTime);
                    viewHolderFG.recordLeftSpacer.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, 1.0f - fVal));
                    viewHolderFG.recordRightSpacer.setLayoutParams(new LinearLayout.LayoutParams(-1, -1, fVal));
                } else {
                    // Hidden again here because a recycled front-runner view may have shown them.
                    viewHolderFG.recordProgress.setVisibility(View.GONE);
                    viewHolderFG.recordDescription.setVisibility(View.GONE);
                }
                break;
            }
            case TYPE_RESULTS: {
                ViewHolder viewHolder;
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    vi = mInflater.inflate(R.layout.result_item, parent, false);
                    viewHolder.pos = (TextView) vi.findViewById(R.id.position);
                    viewHolder.name = (TextView) vi.findViewById(R.id.name);
                    viewHolder.team = (TextView) vi.findViewById(R.id.team);
                    viewHolder.netto = (TextView) vi.findViewById(R.id.netto_time);
                    viewHolder.diff = (TextView) vi.findViewById(R.id.diff_time);
                    vi.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) vi.getTag();
                }

                // Parity ignores the front-runner row, so the first result always gets cellBack1
                // whether or not a front runner is present.
                int p_offset = (mFrontRunner != null) ? (position - 1) : position;
                vi.setBackgroundColor(p_offset % 2 == 0 ? mContext.getResources().getColor(R.color.cellBack1) : mContext.getResources()
                        .getColor(R.color.cellBack2));
                Participant p = (Participant) getItem(position);
                // Otherwise the number is the row's place among the results: with a front runner
                // the first result sits at position 1 and shows "1", and without one it sits at
                // position 0 and also shows "1".
                if (mResultType == 13) {
                    viewHolder.pos.setText(p.result.getRankText());
                } else {
                    if(mFrontRunner != null) {
                        viewHolder.pos.setText(String.format("%d",position));
                    } else {
                        viewHolder.pos.setText(String.format("%d",position + 1));
                    }
                }
                viewHolder.name.setText(p.getFullName());
                viewHolder.team.setText(p.getListTitle());
                viewHolder.netto.setText(p.result.getMovingTimeText());
                viewHolder.diff.setText(p.result.getDifferenceText());
                break;
            }
            case TYPE_LOAD_MORE: {
                // The request fires whenever the list builds this row, i.e. each time it scrolls
                // into view, and the view is inflated anew rather than recycled.
                mContext.loadMoreResults();
                vi = mInflater.inflate(R.layout.load_more_item, parent, false);
                int p_offset =(mFrontRunner != null) ? (position - 1) : position;
                vi.setBackgroundColor(p_offset % 2 == 0 ? mContext.getResources().getColor(R.color.cellBack1) : mContext.getResources()
                        .getColor(R.color.cellBack2));
                break;
            }
        }
        return vi;
    }

    public void reload(List<Participant> results, Event evt, String distance, boolean hasMoreData, Participant front) {
        // A null list only invalidates the list and keeps every previous field, including the old
        // results, event and front runner.
        if (results != null) {
            mResults = results;
            mEvent = evt;
            mSplitDistance = distance;
            isMoreData = hasMoreData;
            mFrontRunner = front;
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }
}
