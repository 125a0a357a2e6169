/*
 * Feeds a sticky-header list of runners from a RaceTracker, one row per runner, all under a single
 * favourites header. For each row, the runner's course is found in the current event through the
 * participant's note. Courses with at least two splits get a three-segment row with one progress
 * bar per journey; every other runner gets a single-bar row showing total distance.
 * getItemViewType and getView apply the same course test, so a recycled view always comes back
 * with the holder type its branch casts to. reload swaps the tracker and tells the list to redraw
 * or clear.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.jaldedex.resources.R;
import dk.jaldedex.common.util.DisplayUtils;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.RaceTracker;
import dk.jaldedex.common.data.Participant;
import dk.jaldedex.common.data.Split;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.Course;
import dk.jaldedex.common.data.Journey;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class TrackerListAdapterUL extends BaseAdapter implements StickyListHeadersAdapter {

    private Context mContext;

    /**
     * Source of the rows. It may be null, in which case getCount reports zero. It is replaced only
     * through reload.
     */
    private RaceTracker mData;
    private final LayoutInflater mInflater;

    public TrackerListAdapterUL(Context context, RaceTracker data) {
        mContext = context;
        mData = data;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Kept alongside areAllItemsEnabled and returns the same value.
     */
    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Together with isEnabled returning false for every position, no row can be selected or
        // clicked.
        return false;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (mData != null) {
            count = mData.runners.size();
        }
        return count;
    }

    @Override
    public long getHeaderId(int position) {
        // Every position returns the same id, so StickyListHeaders groups all rows under the one
        // header built in getHeaderView.
        return 1234;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.list_header, parent, false);
            holder.header = (TextView) convertView.findViewById(R.id.listHeader);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // The header text is fixed and does not depend on position.
        holder.header.setText(R.string.tracker_favorites_label);
        return convertView;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end give null rather than throwing. Callers cast the result
        // straight to Participant.
        if (position < mData.runners.size()) {
            return mData.runners.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two layouts: type 0 for the three-segment row and type 1 for the single-bar row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Participant participant = (Participant) getItem(position);
        Course course = App.getCurrentEvent().findCourse(participant.note);
        // This test must stay identical to the branch test in getView. If the two differ, a
        // recycled view of the other layout reaches the wrong holder cast.
        return (course != null && course.countSplits() >= 2) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Participant participant = (Participant) getItem(position);

        // The course comes from the current event, matched by the participant's note. Without a
        // course, the single-bar layout is used.
        Event race = App.getCurrentEvent();
        Course course = race.findCourse(participant.note);

        if (course != null && course.countSplits() >= 2) {
            TriViewHolder holder;
            if (convertView == null) {
                holder = new TriViewHolder();
                convertView = mInflater.inflate(R.layout.map_list_tri_item, parent, false);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.time = (TextView) convertView.findViewById(R.id.time);

                holder.segment1 = (TextView) convertView.findViewById(R.id.segment1);
                holder.distance1 = (TextView) convertView.findViewById(R.id.distance1);
                holder.progressBar1 = (ProgressBar) convertView.findViewById(R.id.progressBar1);

                holder.segment2 = (TextView) convertView.findViewById(R.id.segment2);
                holder.distance2 = (TextView) convertView.findViewById(R.id.distance2);
                holder.progressBar2 = (ProgressBar) convertView.findViewById(R.id.progressBar2);

                holder.segment3 = (TextView) convertView.findViewById(R.id.segment3);
                holder.distance3 = (TextView) convertView.findViewById(R.id.distance3);
                holder.progressBar3 = (ProgressBar) convertView.findViewById(R.id.progressBar3);

                convertView.setTag(holder);
            } else {
                holder = (TriViewHolder) convertView.getTag();
            }

            // Backgrounds alternate by list position: even rows get cellBack2 and odd rows get
            // cellBack1. The colour is set on every bind because a recycled view keeps its old
            // colour.
            convertView.setBackgroundColor(mContext.getResources().getColor(position % 2 == 0 ? R.color.cellBack2 : R.color.cellBack1));
            holder.name.setText(participant.getBibAndName());

            // State 2 shows the elapsed text and state 3 the finish time text. Any other state
            // clears the field so a recycled row shows no stale time.
            if (participant.result.getState() == 2) {
                holder.time.setText(participant.result.getElapsedText());
            } else if (participant.result.getState() == 3) {
                holder.time.setText(participant.result.getFinishTimeText());
            } else {
                holder.time.setText("");
            }

            // Only journeys with a positive duration fill the segment slots, in course order. Any
            // beyond the third are ignored. With only two, the third slot is shown empty.
            Journey j1 = null, j2 = null, j3 = null;

            for (Journey j : course.splits) {
                if (j.getDuration() > 0) {
                    if (j1 == null) {
                        holder.segment1.setText(j.code);
                        j1 = j;
                    } else {
                        if (j2 == null) {
                            holder.segment2.setText(j.code);
                            j2 = j;
                        } else {
                            if (j3 == null) {
                                holder.segment3.setText(j.code);
                                j3 = j;
                            }
                        }
                    }
                }
            }

            // Matches the participant's recorded laps to the chosen journeys by name, checking
            // them in the order j1, j2, j3. A later lap with the same name overwrites an earlier
            // match. A match only signals that a lap exists; the distance shown comes from
            // getDistanceForLabel.
            Split result1 = null, result2 = null, result3 = null;
            for (Split r: participant.result.laps) {
                if (r.name.equals(j1.name)) {
                    result1 = r;
                } else if (r.name.equals(j2.name)) {
                    result2 = r;
                } else if (j3 != null && r.name.equals(j3.name)) {
                    result3 = r;
                }
            }

            // The bar's max is the journey duration and its progress is the distance for that
            // journey's label. ProgressBar clamps progress to max, so the test below holds only
            // while the runner is short of the segment end. Example: duration 5000 and progress
            // 3250 give "3.25 km / " plus the formatted 5000. Progress 6000 is clamped to 5000 and
            // takes the else branch, which formats the unclamped 6000.
            if (result1 != null) {
                int progress = participant.result.getDistanceForLabel(j1.name);
                holder.progressBar1.setMax(j1.getDuration());
                holder.progressBar1.setProgress(progress);
                if (holder.progressBar1.getProgress() < holder.progressBar1.getMax()) {
                    holder.distance1.setText(String.format("%.2f km / %s km", (progress / 1000f), DisplayUtils.formatKilometers(j1.getDuration())));
                } else {
                    holder.distance1.setText(String.format("%s km / %s km", DisplayUtils.formatKilometers(progress), DisplayUtils.formatKilometers(j1.getDuration())));
                }
            } else {
                // No lap for this journey yet: the bar is empty and the distance reads zero, but
                // the segment total is still shown.
                holder.progressBar1.setMax(j1.getDuration());
                holder.progressBar1.setProgress(0);
                holder.distance1.setText(String.format("0 km / %s km", DisplayUtils.formatKilometers(j1.getDuration())));
            }

            // Same rules as segment one, applied to the second journey.
            if (result2 != null) {
                int progress = participant.result.getDistanceForLabel(j2.name);
                holder.progressBar2.setMax(j2.getDuration());
                holder.progressBar2.setProgress(progress);
                if (holder.progressBar2.getProgress() < holder.progressBar2.getMax()) {
                    holder.distance2.setText(String.format("%.2f km / %s km", (progress / 1000f), DisplayUtils.formatKilometers(j2.getDuration())));
                } else {
                    holder.distance2.setText(String.format("%s km / %s km", DisplayUtils.formatKilometers(progress), DisplayUtils.formatKilometers(j2.getDuration())));
                }
            } else {
                holder.progressBar2.setMax(j2.getDuration());
                holder.progressBar2.setProgress(0);
                holder.distance2.setText(String.format("0 km / %s km", DisplayUtils.formatKilometers(j2.getDuration())));
            }

            // Same rules again, with an extra case for when fewer than three journeys have a
            // positive duration.
            if (result3 != null) {
                int progress = participant.result.getDistanceForLabel(j3.name);
                holder.progressBar3.setMax(j3.getDuration());
                holder.progressBar3.setProgress(progress);
                if (holder.progressBar3.getProgress() < holder.progressBar3.getMax()) {
                    holder.distance3.setText(String.format("%.2f km / %s km", (progress / 1000f), DisplayUtils.formatKilometers(j3.getDuration())));
                } else {
                    holder.distance3.setText(String.format("%s km / %s km", DisplayUtils.formatKilometers(progress), DisplayUtils.formatKilometers(j3.getDuration())));
                }
            } else if (j3 != null) {
                holder.progressBar3.setMax(j3.getDuration());
                holder.progressBar3.setProgress(0);
                holder.distance3.setText(String.format("0 km / %s km", DisplayUtils.formatKilometers(j3.getDuration())));
            } else {
                // No third journey: the slot is blanked so a recycled row does not keep a previous
                // runner's third segment. The bar's max is left as it was.
                holder.segment3.setText("");
                holder.progressBar3.setProgress(0);
                holder.distance3.setText("");
            }

            course.countSplits();

        } else {
            // Single-bar row for runners whose course is missing or has fewer than two splits.
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.map_list_item, parent, false);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.lastSplit = (TextView) convertView.findViewById(R.id.lastSplit);
                holder.distance = (TextView) convertView.findViewById(R.id.distance);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            convertView.setBackgroundColor(mContext.getResources().getColor(position % 2 == 0 ? R.color.cellBack2 : R.color.cellBack1));
            holder.name.setText(participant.getBibAndName());

            if (participant.result.getState() == 2) {
                holder.time.setText(participant.result.getElapsedText());
            } else if (participant.result.getState() == 3) {
                holder.time.setText(participant.result.getFinishTimeText());
            } else {
                holder.time.setText("");
            }
            // Shows the localized progress label followed by the result's distance text.
            holder.lastSplit.setText(App.getResourceString(R.string.tracker_progress1_label) + " " + participant.result.getDistanceText(true));

            // The bar's maximum is the course's sortIndex, or 0 when there is no course. With max
            // 0 the bar stays empty whatever the distance.
            int maxKm = course != null ? course.sortIndex : 0;
            int progress = participant.result.getDistance();

            holder.progressBar.setMax(maxKm);
            holder.progressBar.setProgress(progress);

            // Two-decimal kilometres appear only mid-race. At zero, and at or past maxKm, both
            // values go through formatKilometers. Example: progress 12500 against maxKm 42195
            // shows "12.50 km / " plus the formatted 42195.
            if (progress > 0 && progress < maxKm) {
                holder.distance.setText(String.format("%.2f km / %s km", (progress / 1000f), DisplayUtils.formatKilometers(maxKm)));
            } else {
                holder.distance.setText(String.format("%s km / %s km", DisplayUtils.formatKilometers(progress), DisplayUtils.formatKilometers(maxKm)));
            }
        }
        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    public void reload(RaceTracker data) {
        // A null tracker invalidates the list, since getCount then reports no rows. Any other
        // tracker triggers a redraw with the new runners.
        mData = data;

        if(mData != null){
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }

    /**
     * Holds the header's text view as the view's tag, so a recycled header skips findViewById.
     */
    class HeaderViewHolder {
        TextView header;
    }

    /**
     * Cached child views for the single-bar row, stored as the row's tag.
     */
    class ViewHolder {
        TextView name;
        TextView time;
        TextView lastSplit;
        TextView distance;
        ProgressBar progressBar;
    }

    /**
     * Cached child views for the three-segment row. Each numbered group is one segment's label,
     * distance text and bar.
     */
    class TriViewHolder {
        TextView name;
        TextView time;

        TextView segment1;
        TextView distance1;
        ProgressBar progressBar1;

        TextView segment2;
        TextView distance2;
        ProgressBar progressBar2;

        TextView segment3;
        TextView distance3;
        ProgressBar progressBar3;
    }

}
