/*
 * Lists the split results of a single participant, the first runner of a RaceTracker, as
 * sticky-header rows. When the result has lap groups, rows run through the groups in order and
 * flatten them. One extra note row is appended when the final split of the final group is
 * estimated. Without groups, the plain lap list is used. getSplitResult, getItemViewType and
 * getHeaderId each map a position to a split by subtracting group sizes in the same order. Headers
 * come from each split's section index, and backgrounds alternate within each run of same-named
 * splits.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.jaldedex.resources.R;
import dk.jaldedex.common.data.RaceTracker;
import dk.jaldedex.common.data.Participant;
import dk.jaldedex.common.data.Split;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.Course;
import dk.jaldedex.common.data.Journey;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ULTrackerListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * View types: a split row, or the single trailing note row.
     */
    protected static final int TYPE_SPLIT_RESULTS = 0;
    protected static final int TYPE_SPLIT_NOTE = 1;

    protected Context mContext;
    /**
     * getParticipant and getEventData return null while this is null. It is replaced through
     * reload.
     */
    protected RaceTracker mData = null;

    protected final LayoutInflater mInflater;

    public ULTrackerListAdapter(Context context, RaceTracker data) {
        mContext = context;
        mData = data;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        int count = 0;

        // Example: groups of 3 and 2 splits, where the last split of the second group is
        // estimated, give 3 + 2 + 1 = 6 rows.
        final Participant participant = getParticipant();
        if (participant != null) {
            // Only add split results if given.
            if (participant.result.getLapGroups().size() > 0) {
                boolean finished = false;
                for(List<Split> list: participant.result.getLapGroups()) {
                    count += list.size();
                    // Only the last split of the last group decides whether the note row is
                    // added. The code assumes no group is empty.
                    finished = list.get(list.size() - 1).estimated;
                }
                if (finished) {
                    // Add the note row under the estimated splits.
                    count += 1;
                }
            } else if (participant.result.getLapCount() > 0) {
                // Without lap groups, every lap is a row and no note row is added.
                count += participant.result.getLapCount();
            }
        }

        return count;
    }

    /**
     * The event in which the participant's course is looked up. It is null when no tracker is
     * loaded.
     */
    public Event getEventData() {
        if (mData != null) {
            return mData.race;
        } else {
            return null;
        }
    }

    @Override
    public long getHeaderId(int position) {
        int headerId;

        // Split rows take the section index of their own split. The note row uses the split one
        // position above it, so it stays under the last section's header. When no split is found,
        // the view type itself serves as the id.
        switch (getItemViewType(position)) {
            case TYPE_SPLIT_RESULTS:
                final Split split = getSplitResult(position - 0);
                if (split == null) {
                    headerId = getItemViewType(position);
                } else {
                    headerId = (0) + split.getSectionIndex();
                }
                break;
            case TYPE_SPLIT_NOTE:
                final Split splitNote = getSplitResult(position - 1);
                if (splitNote == null) {
                    headerId = getItemViewType(position);
                } else {
                    headerId = (0) + splitNote.getSectionIndex();
                }
                break;
            default:
                headerId = getItemViewType(position);
        }

        return headerId;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case TYPE_SPLIT_RESULTS:
                final SplitHeaderViewHolder holder;
                // Reuses the header only if its tag is a SplitHeaderViewHolder; otherwise a new
                // header is inflated.
                if (convertView == null || convertView.getTag().getClass() != SplitHeaderViewHolder.class) {
                    convertView = mInflater.inflate(R.layout.tracker_split_header, parent, false);

                    holder = new SplitHeaderViewHolder();
                    holder.location = (TextView) convertView.findViewById(R.id.split_header_location);

                    convertView.setTag(holder);
                } else {
                    holder = (SplitHeaderViewHolder) convertView.getTag();
                }

                final Participant participant = getParticipant();
                final Event race = getEventData();
                final int index = position - 0;
                // The label reads the flat laps list at the same index as the row, then looks for
                // the course journey with that lap's name.
                if (participant != null && race != null && index < participant.result.getLapCount()) {
                    final Split result = participant.result.laps.get(index);
                    final Course course = race.findCourse(participant.note);
                    final String locationName = result.name;

                    Journey journey = null;
                    for (Journey j : course != null ? course.splits : new ArrayList<Journey>()) {
                        if (j.name.equals(locationName)) {
                            journey = j;
                            break;
                        }
                    }

                    // The journey code names the location only when the result has more than one
                    // lap group and a journey matched. Otherwise the generic split-location label
                    // is shown.
                    if (participant.result.getLapGroups().size() > 1 && journey != null) {
                        holder.location.setText(journey.code);
                    } else {
                        holder.location.setText(mContext.getString(R.string.participant_split_location_label));
                    }
                }
                break;
        }

        // For the note row nothing is built, and convertView is returned as it was passed in.
        return convertView;
    }

    @Override
    public Object getItem(int position) {
        // Every position returns the whole tracker. Row data is read through getSplitResult
        // instead.
        return mData;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType;

        final Participant participant = getParticipant();
        // A position that falls past all groups is the note row. Example: groups of 3 and 2 put
        // positions 0 to 4 on split rows and position 5 on the note row. Without groups, every
        // position is a split row.
        if (participant != null && participant.result.getLapGroups().size() > 0) {
            int index = position - 0;
            boolean isSplit = false;
            for (List<Split> list : participant.result.getLapGroups()) {
                if (index < list.size()) {
                    isSplit = true;
                    break;
                } else {
                    index -= list.size();
                }
            }

            if (isSplit) {
                viewType = TYPE_SPLIT_RESULTS;
            } else {
                viewType = TYPE_SPLIT_NOTE;
            }
        } else {
            viewType = TYPE_SPLIT_RESULTS;
        }

        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Only the first runner is shown. Returns null when there is no tracker or it has no runners.
     */
    public Participant getParticipant() {
        if (mData != null && mData.runners.size() > 0) {
            return mData.runners.get(0);
        } else {
            return null;
        }
    }

    /**
     * In order to get the split result off a given list item, all sections of the list must be counted
     * up.
     */
    public Split getSplitResult(final int position) {
        Split split = null;

        final Participant participant = getParticipant();
        // Returns null for negative positions and for positions past all groups, such as the note
        // row. Without groups, it also returns null past the lap count.
        if (participant != null && position >= 0) {
            if (participant.result.getLapGroups().size() > 0) {
                int index = position;
                for (List<Split> list : participant.result.getLapGroups()) {
                    if (index < list.size()) {
                        split = list.get(index);
                        break;
                    } else {
                        index -= list.size();
                    }
                }
            } else if (position < participant.result.getLapCount()) {
                split = participant.result.laps.get(position);
            }
        }

        return split;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With no participant, the view passed in is returned unchanged, which is null on first
        // use.
        if (getParticipant() == null) {
            return convertView;
        }

        switch (getItemViewType(position)) {
            case TYPE_SPLIT_RESULTS:
                final SplitViewHolder holder;
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.tracker_splits, parent, false);

                    holder = new SplitViewHolder();
                    holder.distance = (TextView) convertView.findViewById(R.id.split_dist);
                    holder.timeRace = (TextView) convertView.findViewById(R.id.split_time);

                    convertView.setTag(holder);
                } else {
                    holder = (SplitViewHolder) convertView.getTag();
                }

                int index = position - 0;
                final Split result = getSplitResult(index);

                // Counts matching names from the first row that has this row's name up to this
                // row, stopping at the first different name after a match; the start value of -1
                // makes the count zero-based. Example: for names A, A, B, row 0 gets 0
                // (cellBack1), row 1 gets 1 (cellBack2) and row 2 gets 0 (cellBack1). Each run of
                // same-named splits therefore starts on cellBack1.
                int section = -1;
                for (int i = 0; i <= index; i++) {
                    final Split r = getSplitResult(i);
                    if (r.name.equalsIgnoreCase(result.name)) {
                        section++;
                    } else if (section >= 0) {
                        // Found the last result for this location.
                        break;
                    }
                }

                convertView.setBackgroundColor(mContext.getResources().getColor(section % 2 == 0 ? R.color.cellBack1 : R.color.cellBack2));

                final Event race = getEventData();
                if (race != null && result != null) {
                    holder.distance.setText(result.distanceTitle);
                    holder.timeRace.setText(result.getRaceTimeText());

                    // Estimated splits are drawn light and italic, and recorded ones in the normal
                    // colour and bold. Both branches set colour and style because views are
                    // recycled between the two kinds.
                    if (result.estimated) {
                        holder.distance.setTextColor(mContext.getResources().getColor(R.color.lightTextColor));
                        holder.timeRace.setTextColor(mContext.getResources().getColor(R.color.lightTextColor));
                        holder.distance.setTypeface(holder.distance.getTypeface(), Typeface.ITALIC);
                        holder.timeRace.setTypeface(holder.timeRace.getTypeface(), Typeface.ITALIC);
                    } else {
                        holder.distance.setTextColor(mContext.getResources().getColor(R.color.textColor));
                        holder.timeRace.setTextColor(mContext.getResources().getColor(R.color.textColor));
                        holder.distance.setTypeface(holder.distance.getTypeface(), Typeface.BOLD);
                        holder.timeRace.setTypeface(holder.timeRace.getTypeface(), Typeface.BOLD);
                    }
                } else {
                    // Blank case.
                    holder.distance.setText("");
                    holder.timeRace.setText("");

                    convertView.setBackgroundColor(mContext.getResources().getColor(R.color.clear));
                }

                break;
            case TYPE_SPLIT_NOTE:
                // The note layout has no bound data, so a recycled note view is reused as it is.
                if (convertView == null) {
                    convertView = mInflater.inflate(R.layout.participant_split_note, parent, false);
                }

                break;
        }

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    public void reload(RaceTracker data) {
        mData = data;

        // A null tracker invalidates the list; any other tracker triggers a redraw.
        if(mData != null){
            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }

    /**
     * Cached child views for a split row, stored as the row's tag.
     */
    static class SplitViewHolder {
        TextView timeRace;
        TextView distance;
    }

    /**
     * Cached location label for a split header, which getHeaderView also uses to recognise a
     * reusable header.
     */
    static class SplitHeaderViewHolder {
        TextView location;
    }
}
