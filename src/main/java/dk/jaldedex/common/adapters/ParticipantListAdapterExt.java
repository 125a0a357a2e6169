/*
 * Renders the detail list for one participant: an info row with name, bib, team, distance,
 * category, time and rank figures, a note row, and one row per split. getView takes the row type
 * from the base ParticipantListAdapter and inflates the matching layout only when no recycled view
 * is passed in. For the info and split rows it keeps a view holder in the view tag, so a recycled
 * row only rebinds its values. Split rows turn a list position into a split index through
 * getSplitIndex, and can show an extra Start row when config_enableStartTimeSplit is on. The
 * finish label is chosen by looking up the participant's course in the event that was handed to
 * the constructor.
 */
package dk.jaldedex.common.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.Course;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.Participant;
import dk.jaldedex.common.data.RunSummary;
import dk.jaldedex.common.data.Split;
import dk.jaldedex.spartaraces.R;

public class ParticipantListAdapterExt extends ParticipantListAdapter
{
    /**
     * Passes all three arguments to the base adapter unchanged; the mData, mEvent, mInflater and
     * mContext used in getView are not declared in this class.
     */
    public ParticipantListAdapterExt(Context c, Participant data, Event event) {
        super(c, data, event);
    }

    // Responsible for how to display the data for the given position.
    public View getView(int position, View cv, ViewGroup parent)
    {
        View view = cv;

        // A null item returns the incoming convert view as it is, and that view can itself be
        // null.
        Participant d = (Participant)getItem(position);
        if (null == d) {
            return cv;
        }

        // The row type selects the layout: 0 fills participant_info_ext, 1 fills
        // participant_splits and 2 inflates participant_split_note; any other type returns the
        // convert view untouched.
        switch (getItemViewType(position))
        {
            case 0:
            {
                ParticipantViewHolder holder;
                // If convertView is null then inflate the appropriate layout file
                if (view == null) {
                    // Inflation and the findViewById lookups run once per new view, and the holder
                    // is stored in the tag that the recycle branch casts back.
                    view = mInflater.inflate(R.layout.participant_info_ext, parent, false);

                    // Created and set new holder
                    holder = new ParticipantViewHolder();
                    holder.name = (TextView) view.findViewById(R.id.name_value);
                    holder.bib = (TextView) view.findViewById(R.id.bib_value);
                    holder.team = (TextView) view.findViewById(R.id.team_value);
                    holder.distanceName = (TextView) view.findViewById(R.id.distance_value);
                    holder.category = (TextView) view.findViewById(R.id.category_value);
                    holder.time = (TextView) view.findViewById(R.id.time_value);
                    holder.rankTotal = (TextView) view.findViewById(R.id.rank_total_value);
                    holder.rankGender = (TextView)view.findViewById(R.id.rank_gender_value);
                    holder.rankCategory = (TextView)view.findViewById(R.id.rank_category_value);
                    holder.topTotal = (TextView)view.findViewById(R.id.top_total_value);
                    holder.topGender = (TextView)view.findViewById(R.id.top_gender_value);
                    holder.topCategory = (TextView)view.findViewById(R.id.top_category_value);
                    holder.startersTotal = (TextView)view.findViewById(R.id.starters_total_value);
                    holder.startersGender = (TextView)view.findViewById(R.id.starters_gender_value);
                    holder.startersCategory = (TextView)view.findViewById(R.id.starters_category_value);
                    holder.extRankContainer = view.findViewById(R.id.ext_rank_container);
                    holder.favoriteButton = (Button)view.findViewById(R.id.favorite_button);
                    holder.notificationButton = (Button)view.findViewById(R.id.notification_button);

                    view.setTag(holder);
                } else {
                    // Recycle existing view
                    holder = (ParticipantViewHolder) view.getTag();
                }

                holder.name.setText(d.getFullName());
                holder.bib.setText(d.getBibWithHash());
                holder.team.setText(d.getTeamOrClub());
                holder.distanceName.setText(d.distanceTitle);
                // A category title of one character or less is replaced by a gender string taken
                // from the first letter of ageGroup; for example, an empty title with ageGroup
                // "W40" shows app_gender_female, and a prefix other than M, W or X shows an empty
                // string.
                String text = d.formatCategoryTitle();
                if (text.length() <= 1)
                {
                    if (d.ageGroup.startsWith("M")) {
                        text = App.getResourceString(R.string.app_gender_male);
                    } else if (d.ageGroup.startsWith("W")) {
                        text = App.getResourceString(R.string.app_gender_female);
                    } else if (d.ageGroup.startsWith("X")) {
                        text = App.getResourceString(R.string.app_gender_mix);
                    } else {
                        text = "";
                    }
                }
                holder.category.setText(text);
                // Result state 2 shows getElapsedText, and every other state shows getLabelOrTime.
                if (d.result.getState() == 2) {
                    holder.time.setText(d.result.getElapsedText());
                } else {
                    holder.time.setText(d.result.getLabelOrTime());
                }
                holder.rankTotal.setText(d.result.getRankText());
                holder.rankGender.setText(d.result.getRankGroupText());
                holder.rankCategory.setText(d.result.getRankCategoryText());
                // The percent and starter figures are bound only for ranked results; otherwise the
                // whole container is hidden, so a recycled row cannot show another participant's
                // figures.
                if (d.result.isRanked())
                {
                    holder.extRankContainer.setVisibility(View.VISIBLE);
                    holder.topTotal.setText(d.result.getRankPercentText());
                    holder.topGender.setText(d.result.getGroupRankPercentText());
                    holder.topCategory.setText(d.result.getCategoryRankPercentText());

                    holder.startersTotal.setText(d.result.getTotalParticipantsText());
                    holder.startersGender.setText(d.result.getGroupParticipantsText());
                    holder.startersCategory.setText(d.result.getCategoryParticipantsText());
                }
                else
                {
                    holder.extRankContainer.setVisibility(View.GONE);
                }

                // When d.dsq is true the favourite button gets the selected star, and the
                // notification button is shown only if config_enableParticipantNotifications is
                // also true; when d.dsq is false the plain star is used and the notification
                // button is hidden.
                if (d.dsq)
                {
                    holder.favoriteButton.setBackgroundResource(R.drawable.btn_star_selected);
                    if (App.getResourceBoolean(R.bool.config_enableParticipantNotifications)) {
                        holder.notificationButton.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    holder.favoriteButton.setBackgroundResource(R.drawable.btn_star);
                    holder.notificationButton.setVisibility(View.GONE);
                }

                // d.lapped picks between the selected and the plain bell, whatever the button's
                // visibility.
                boolean enabled = d.lapped;
                holder.notificationButton.setBackgroundResource(enabled ? R.drawable.btn_bell_selected : R.drawable.btn_bell);
                break;
            }
            case 2:
            {
                // The note layout carries no per-row data, so a recycled view is returned as it
                // is.
                if (cv == null) {
                    view = mInflater.inflate(R.layout.participant_split_note, parent, false);
                }
                break;
            }
            case 1:
            {
                SplitViewHolder holder;

                // If convertView is null then inflate the appropriate layout file
                if (view == null) {
                    view = mInflater.inflate(R.layout.participant_splits, parent, false);

                    holder = new SplitViewHolder();
                    holder.distance = (TextView) view.findViewById(R.id.split_dist);
                    holder.timeRace = (TextView)view.findViewById(R.id.split_time);
                    holder.timeSplit = (TextView)view.findViewById(R.id.split_diff);
                    holder.speed = (TextView)view.findViewById(R.id.split_speed);
                    holder.timeOfDay = (TextView)view.findViewById(R.id.split_tod);
                    view.setTag(holder);
                } else {
                    // Recycle existing view
                    holder = (SplitViewHolder) view.getTag();
                }

                // getSplitIndex skips the info row, so index 0 is the first split row and even
                // indexes get cellBack2, giving alternating row colours.
                int index = getSplitIndex(position);
                int background = index % 2 == 0 ? ContextCompat.getColor(mContext, R.color.cellBack2) : ContextCompat.getColor(mContext, R.color.cellBack1);
                view.setBackgroundColor(background);

                // With the start-time flag on, split index 0 becomes a Start row built from
                // mData.result; if its elapsedSeconds is not above zero the break is skipped and
                // the row falls through to the blanking at the end of this case.
                if (App.getResourceBoolean(R.bool.config_enableStartTimeSplit) && index == 0)
                {
                    // check if we have start time to include in the splits
                    if (mData.result.elapsedSeconds > 0)
                    {
                        holder.distance.setText("Start");
                        holder.timeRace.setText("0:00");
                        holder.timeSplit.setText("-");
                        holder.speed.setText("-");
                        holder.timeOfDay.setText(mData.result.getElapsedHms());
                        break;
                    }
                }
                else
                {
                    if (App.getResourceBoolean(R.bool.config_enableStartTimeSplit) == true)
                    {
                        // Shifts the index back by one to make room for the Start row, so with the
                        // flag on, split row index 3 reads split 2.
                        index = index - 1;
                    }
                    Split split = getSplitResult(index);
                    // A null split skips this block and leaves the row to the blanking below.
                    if (split != null)
                    {
                        Course course = mEvent.findCourse(d.note);
                        // The split whose distance equals the course's sortIndex is labelled as
                        // the finish; for example, a course with sortIndex 10000 and a split with
                        // distance 10000 shows results_finish_label instead of getDistanceText.
                        if (course != null && course.sortIndex == split.distance)
                        {
                            holder.distance.setText(mContext.getResources().getString(R.string.results_finish_label));
                        }
                        else
                        {
                            holder.distance.setText(split.getDistanceText());
                        }
                        holder.timeRace.setText(split.getRaceTimeText());
                        holder.timeSplit.setText(split.getSplitTimeText());
                        holder.speed.setText(split.getSpeedText());
                        if (holder.timeOfDay != null)
                        {
                            // Adds the split's elapsed seconds to the participant's result
                            // elapsedSeconds; for example, 36000 plus 1800 gives 37800, which
                            // RunSummary.formatTimeHms then formats.
                            int elapsed = d.result.elapsedSeconds + split.elapsedSeconds;
                            holder.timeOfDay.setText(RunSummary.formatTimeHms(elapsed));
                        }

                        // Estimated splits get the light colour and italic text, and all other
                        // splits get textColor and bold; both branches set every field so a
                        // recycled row does not keep the previous style.
                        if (split.estimated) {
                            holder.distance.setTextColor(ContextCompat.getColor(mContext, R.color.lightTextColor));
                            holder.timeRace.setTextColor(ContextCompat.getColor(mContext, R.color.lightTextColor));
                            holder.timeSplit.setTextColor(ContextCompat.getColor(mContext, R.color.lightTextColor));
                            holder.speed.setTextColor(ContextCompat.getColor(mContext, R.color.lightTextColor));
                            holder.timeOfDay.setTextColor(ContextCompat.getColor(mContext, R.color.lightTextColor));
                            holder.distance.setTypeface(holder.distance.getTypeface(), Typeface.ITALIC);
                            holder.timeRace.setTypeface(holder.timeRace.getTypeface(), Typeface.ITALIC);
                            holder.timeSplit.setTypeface(holder.timeSplit.getTypeface(), Typeface.ITALIC);
                            holder.speed.setTypeface(holder.speed.getTypeface(), Typeface.ITALIC);
                            holder.timeOfDay.setTypeface(holder.speed.getTypeface(), Typeface.ITALIC);
                        } else {
                            holder.distance.setTextColor(ContextCompat.getColor(mContext, R.color.textColor));
                            holder.timeRace.setTextColor(ContextCompat.getColor(mContext, R.color.textColor));
                            holder.timeSplit.setTextColor(ContextCompat.getColor(mContext, R.color.textColor));
                            holder.speed.setTextColor(ContextCompat.getColor(mContext, R.color.textColor));
                            holder.timeOfDay.setTextColor(ContextCompat.getColor(mContext, R.color.textColor));
                            holder.distance.setTypeface(holder.distance.getTypeface(), Typeface.BOLD);
                            holder.timeRace.setTypeface(holder.timeRace.getTypeface(), Typeface.BOLD);
                            holder.timeSplit.setTypeface(holder.timeSplit.getTypeface(), Typeface.BOLD);
                            holder.speed.setTypeface(holder.speed.getTypeface(), Typeface.BOLD);
                            holder.timeOfDay.setTypeface(holder.speed.getTypeface(), Typeface.BOLD);
                        }
                        break;
                    }
                }

                // Rows with no split to show are blanked, and their background is set to clear,
                // replacing the alternating colour set above.
                holder.distance.setText("");
                holder.timeRace.setText("");
                holder.timeSplit.setText("");
                holder.speed.setText("");
                holder.timeOfDay.setText("");
                view.setBackgroundColor(ContextCompat.getColor(mContext, R.color.clear));
                break;
            }
            default:
                break;
        };
        return view;
    }


    /**
     * Caches the five text views of a split row so that recycled rows skip findViewById.
     */
    static class SplitViewHolder {
        TextView distance;
        TextView timeRace;
        TextView timeSplit;
        TextView speed;
        TextView timeOfDay;
    }

    /**
     * Caches the info row's views, including the rank container and the two buttons, so that
     * rebinding a recycled row needs no lookups.
     */
    static class ParticipantViewHolder {
        TextView name;
        TextView bib;
        TextView team;
        TextView distanceName;
        TextView category;
        TextView time;
        TextView rankTotal;
        TextView rankGender;
        TextView rankCategory;
        TextView topTotal;
        TextView topGender;
        TextView topCategory;
        TextView startersTotal;
        TextView startersGender;
        TextView startersCategory;
        View extRankContainer;
        Button favoriteButton;
        Button notificationButton;
    }
}
