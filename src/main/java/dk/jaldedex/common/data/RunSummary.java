/*
 * Holds one run's results and progress (times, distances, ranks, participant counts, recorded laps
 * and a planned route in plan) and turns them into display values and text. Most getters pick a
 * source in priority order: a positive stored field first, then the last recorded lap, or plan
 * values while getState reports 2, and otherwise zero. Parcel support writes and reads a fixed
 * subset of fields in one fixed order, so writeToParcel and the Parcel constructor must change
 * together. Time text goes through formatTimeHms, formatTime and formatShortTime, and label text
 * comes from app resources through App.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import dk.jaldedex.app.R;
import dk.jaldedex.common.util.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RunSummary implements Parcelable {

	/**
	 * Rebuilds instances through the Parcel constructor, so it depends on the field order that
	 * writeToParcel uses.
	 */
	public static final Parcelable.Creator<RunSummary> CREATOR = new Parcelable.Creator<RunSummary>() {
		public RunSummary createFromParcel(Parcel in) {
			return new RunSummary(in);
		}

		public RunSummary[] newArray(int size) {
			return new RunSummary[size];
		}
	};
	
    public Calendar startTime = null;

    int planTotal = 0;
    public int elapsedSeconds = 0;

    int sortOrder = 0;

    int distance = 0;
    int movingTime = 0;
    int timeDifference = 0;
    int gapSeconds = 0;

    int rank = 0;
    int rankGroup = 0;
    int rankCategory = 0;
    int rankClass = 0;

    public int finishTime = 0;
    int rankAgeGroup = 0;
    int pauseTime = 0;

    int participantCount = 0;
    int participantCountGroup = 0;
    int participantCountCategory = 0;
    int extraCount = 0;

    public Goal goal = null;
    
    public int flags = 0;

    String label = "";

    public Date startDate = null;
    Date endDate = null;
    
    /**
     * Cache filled by getLapGroups; it is not parceled and nothing in this class clears it.
     */
    private List<List<Split>> lapGroups = new ArrayList<List<Split>>();

    public List<Split> laps = new ArrayList<Split>();
    public List<NamedCount> markers = new ArrayList<NamedCount>();
    List<ItemInfo> notes = new ArrayList<ItemInfo>();

    public PostGroup plan = new PostGroup();
    public MapPoint settings = new MapPoint();

    /**
     * Leaves every field at its declared default: counters zero, text empty, lists empty, plan and
     * settings as fresh objects, and goal and both dates null.
     */
    public RunSummary() {
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; reordering or skipping one
     * shifts every later value. goal, markers, notes, settings and lapGroups are not read, so a
     * copy keeps their defaults.
     */
    public RunSummary(Parcel parcel) {
        startTime = (Calendar)parcel.readValue(Calendar.class.getClassLoader());

        planTotal = parcel.readInt();
        elapsedSeconds = parcel.readInt();
        sortOrder = parcel.readInt();
        finishTime = parcel.readInt();
        durationSeconds = parcel.readInt();
        distance = parcel.readInt();
        movingTime = parcel.readInt();
        timeDifference = parcel.readInt();
        gapSeconds = parcel.readInt();
        
        rank = parcel.readInt();
        rankGroup = parcel.readInt();
        rankCategory = parcel.readInt();
        rankClass = parcel.readInt();
        rankAgeGroup = parcel.readInt();
        pauseTime = parcel.readInt();

        participantCount = parcel.readInt();
        participantCountGroup = parcel.readInt();
        participantCountCategory = parcel.readInt();
        extraCount = parcel.readInt();
                
        flags = parcel.readInt();
        
        label = parcel.readString();

        startDate = (Date)parcel.readValue(Date.class.getClassLoader());
        endDate = (Date)parcel.readValue(Date.class.getClassLoader());
        
        // Appends into the empty laps list created by the field initializer instead of replacing
        // it.
        parcel.readList(laps, Split.class.getClassLoader());
                                        
        plan = parcel.readParcelable(PostGroup.class.getClassLoader());
   }

    public int describeContents() {
        return 0;
    }

    /**
     * Each write here must have a matching read at the same position in the Parcel constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeValue(startTime);

        out.writeInt(planTotal);
        out.writeInt(elapsedSeconds);
        out.writeInt(sortOrder);
        out.writeInt(finishTime);
        out.writeInt(durationSeconds);
        out.writeInt(distance);
        out.writeInt(movingTime);
        out.writeInt(timeDifference);
        out.writeInt(gapSeconds);
        
        out.writeInt(rank);
        out.writeInt(rankGroup);
        out.writeInt(rankCategory);
        out.writeInt(rankClass);
        out.writeInt(rankAgeGroup);
        out.writeInt(pauseTime);

        out.writeInt(participantCount);
        
        out.writeInt(participantCountGroup);
        out.writeInt(participantCountCategory);
        out.writeInt(extraCount);
                
        // Uses this.flags because the flags parameter hides the field.
        out.writeInt(this.flags);
        
        out.writeString(label);

        out.writeValue(startDate);
        out.writeValue(endDate);
        
        out.writeList(laps);
                                        
        out.writeParcelable(plan, 0);
    }

    /**
     * Declared below the methods but still set before any constructor body runs; it is parceled
     * between finishTime and distance.
     */
    int durationSeconds = 0;

    /**
     * Uses the stored overall rank when it is positive and otherwise falls back to the last lap's
     * rank. It returns 0 when neither is available; the three methods below follow the same
     * pattern for group, category and class.
     */
    private int resolveRank() {
        if (rank > 0) {
            return rank;
        }
        if (getLapCount() > 0) {
            return getLastLap().rank;
        }
        return 0;
    }

    private int resolveRankGroup() {
        if (rankGroup > 0) {
            return rankGroup;
        }
        if (getLapCount() > 0) {
            return getLastLap().rankGroup;
        }
        return 0;
    }

    private int resolveRankCategory() {
        if (rankCategory > 0) {
            return rankCategory;
        }
        if (getLapCount() > 0) {
            return getLastLap().rankCategory;
        }
        return 0;
    }

    private int resolveRankClass() {
        if (rankClass > 0) {
            return rankClass;
        }
        if (getLapCount() > 0) {
            return getLastLap().rankClass;
        }
        return 0;
    }

    public final int getLapCount() {
        return laps.size();
    }

    public final Split getLastLap() {
        if (laps.size() > 0) {
            return laps.get(laps.size() - 1);
        }
        return null;
    }

    private int planLapCount() {
        return plan.members.size();
    }

    private Split lastPlanLap() {
        if (plan.members.size() > 0) {
            return plan.members.get(plan.members.size() - 1);
        }
        return null;
    }

    /**
     * Truncates to whole seconds and prints minutes:seconds with no hour part, so 125.7 gives
     * "2:05" and 3725 gives "62:05".
     */
    public static String formatShortTime(double val) {
        int i = (int)val;

        if (App.getResourceBoolean(R.bool.config_allowShortTimeNames)) {
            return String.format("%d:%02d", i / 60, i % 60);
        }

        return String.format("%d:%02d", i / 60, i % 60);
    }

    /**
     * Drops the hour part below 3600, so 125 gives "2:05" while 3725 gives "1:02:05".
     */
    public static String formatTime(long v) {
        if (v < 3600) {
            return String.format("%d:%02d", v / 60, v % 60);
        } else {
            return String.format("%d:%02d:%02d", v / 3600, (v % 3600) / 60, v % 60);
        }
    }

    /**
     * Prints 3600 divided by the input with two decimals, so 10 gives "360.00"; zero or negative
     * input prints "0.00" rather than dividing by zero.
     */
    public static String formatPace(double v) {
        double roundedPace = 0;

        if (v > 0) {
            roundedPace = 3600 / v;
        }

        return String.format("%.2f", roundedPace);
    }

    public final String getPaceText() {
        return "" + formatShortTime(getPaceSeconds());
    }

    /**
     * Returns moving time per 1000 distance units, not distance per time. For example, 1500 moving
     * seconds over 5000 gives 300.0, and a recorded distance of zero gives 0.
     */
    public final double getAverageSpeed() {
        if (getRecordedDistance() > 0) {
            return 1000.0F * getMovingTime() / getRecordedDistance();
        }
        return 0;
    }

    // 1 = not started, 2 = started and within the race window, 3 = finished, 4 = started outside the race window
    public final int getState() {
        // A finish time wins over everything else, so a run with a finish time reports 3 even if
        // it is also within the race window.
        if (finishTime > 0) {
            return 3;
        }
        if (elapsedSeconds > 0) {
            if (isInRace()) {
                return 2;
            }

            return 4;
        }

        return 1;
    }

    /**
     * While the run is in progress, the plan's position is used if the plan carries this label.
     * Otherwise the laps are scanned: last becomes the final lap with this name, and first becomes
     * the lap just before the first match. For example, A@1000, B@2000, B@3000, C@4000 with label
     * B gives 3000 - 1000 = 2000. If the very first lap matches, first stays null and the matching
     * lap's own distance is returned.
     */
    public final int getDistanceForLabel(String label) {
        if (getState() == 2) {
            if (plan != null && plan.position > 0) {
                if (plan.name.equals(label)) {
                    return plan.position;
                }
            }
        }
        if (getLapCount() > 0) {
            Split last = null;
            Split first = null;
            for (Split lap : laps) {
                if (lap.name.equals(label)) {
                    last = lap;
                }
                else if (last == null) {
                    first = lap;
                }
            }
            if (last != null && first != null) {
                return last.distance - first.distance;
            }
            if (last != null) {
                return last.distance;
            }
        }
        return 0;
    }

    /**
     * Prefers the last lap over the stored distance, which is the reverse of getRecordedDistance;
     * the live plan position beats both only while getState is 2.
     */
    public final int getDistance() {
        if (getState() == 2) {
            if (plan.position > 0) {
                return plan.position;
            }
        }
        if (getLapCount() > 0) {
            return getLastLap().distance;
        }
        return distance;
    }

    /**
     * Falls back in order: stored moving time, finish time, the last lap's elapsed seconds, and
     * finally 0.
     */
    public final int getMovingTime() {
        if (movingTime > 0) {
            return movingTime;
        } else if (finishTime > 0) {
            return finishTime;
        } else if (laps.size() > 0) {
            return getLastLap().elapsedSeconds;
        } else {
            return 0;
        }
    }

    public final String getMovingTimeText() {
        return formatTimeHms(getMovingTime());
    }

    /**
     * Prefers the stored distance over the last lap's distance, unlike getDistance.
     */
    public final int getRecordedDistance() {
        if (distance > 0) {
            return distance;
        } else if (laps.size() > 0) {
            return getLastLap().distance;
        } else {
            return 0;
        }
    }

    /**
     * Outside state 2, or with an empty plan, returns 0 when no finish time is stored.
     */
    public final int getFinishTime() {
        if (finishTime > 0) {
            return finishTime;
        }
        else if (getState() == 2) {
            if (planLapCount() > 0) {
                Split lastLap = lastPlanLap();
                return lastLap.elapsedSeconds;
            }
        }
        return 0;
    }

    /**
     * Passes plan.startMillis to formatTimeHms unchanged, which formats it as seconds. The last
     * fallback formats the negated int value that DateUtils.unixSecondsOf gives for startTime.
     */
    public final String getElapsedText() {
        if (plan.startMillis > 0) {
            return formatTimeHms(plan.startMillis);
        }
        if (getMovingTime() > 0) {
            return formatTimeHms(getMovingTime());
        }
        if (elapsedSeconds > 0) {
            return formatTimeHms(-(int) DateUtils.unixSecondsOf(startTime));
        }
        return formatTimeHms(0);
    }

    /**
     * The roundNumbers flag only adds the " km" suffix. Whole thousands print as an integer (10000
     * gives "10 km"); anything else prints three decimals (5250 gives "5.250 km").
     */
    public final String getDistanceText(boolean roundNumbers) {
        String suffix = "";
        int laengde = getRecordedDistance();

        if (roundNumbers) {
            suffix = " km";
        }
        if ((laengde % 1000) > 0) {
            return String.format("%.3f%s", (laengde / 1000.0F), suffix);
        }
        return String.format("" + (laengde / 1000) + suffix);
    }

    public final String getDistanceLabel(boolean roundNumbers) {
        String suffix = "";
        String measureType = "";
        // Uses getDistance, so a live plan position or the last lap can override the stored
        // distance; measureType stays empty and adds nothing to the output.
        int laengde = getDistance();

        if (roundNumbers) {
            suffix = " km";
        }
        // half marathon and marathon distances are shown with three decimals
        if (laengde == 21097
            || laengde == 42195) {
            return String.format("%.3f%s%s", (laengde / 1000f), suffix, measureType);
        }
        // Other distances round to two decimals, so 5250 gives "5.25" and 10000 gives "10.00".
        return String.format("%.2f%s%s", (laengde / 1000f), suffix, measureType);
    }
    
    /**
     * If DateUtils.toDate throws IllegalArgumentException, startDate keeps its previous value and
     * no error reaches the caller; setEndDate below does the same.
     */
    public final void setStartDate(Calendar val) {
        try {
            startDate = DateUtils.toDate(val);
        } 
        catch (IllegalArgumentException e) {
        }
    }

    public final void setEndDate(Calendar val) {
        try {
            endDate = DateUtils.toDate(val);
        } 
        catch (IllegalArgumentException e) {
        }
    }
    
    /**
     * With both dates set, adds plan.updatedMillis to each date's rounded seconds and checks that
     * zero lies between the two results; for example, -120 and 3480 give true. Without both dates,
     * an elapsed run with no finish time and an empty label counts as in the race.
     */
    public final boolean isInRace() {
        if (startDate != null && endDate != null) {
            long fra = DateUtils.toRoundedSeconds(startDate) + plan.updatedMillis;
            long til = DateUtils.toRoundedSeconds(endDate) + plan.updatedMillis;

            return (fra <= 0 && til >= 0);
        }
        else if (elapsedSeconds > 0) {
            if (finishTime == 0 && label.length() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs a resolved rank, a positive total participant count, and a finished state.
     */
    public final boolean isRanked() {
        return (resolveRank() > 0 && participantCount > 0 && getState() == 3);
    }

    /**
     * Unlike the group, category and class variants, this shows the rank even before the run is
     * finished.
     */
    public final String getRankText() {
        if (resolveRank() > 0) {
            return Integer.toString(resolveRank());
        }
        return "-";
    }
    
    public final String getRankGroupText() {
        if (resolveRankGroup() > 0 && getState() == 3) {
            return Integer.toString(resolveRankGroup());
        }
        return "-";
    }

    public final String getRankCategoryText() {
        if (resolveRankCategory() > 0 && getState() == 3) {
            return Integer.toString(resolveRankCategory());
        }
        return "-";
    }

    public final String getRankClassText() {
        if (resolveRankClass() > 0 && getState() == 3) {
            return Integer.toString(resolveRankClass());
        }
        return "-";
    }

    /**
     * Fills the "[total]" placeholder of the resource string with the raw count, which can be 0.
     */
    public final String getTotalParticipantsText() {
        String s = Integer.toString(participantCount);
        return App.getResourceString(R.string.participant_of_label).replace("[total]", s);
    }

    public final String getGroupParticipantsText() {
        String s = Integer.toString(participantCountGroup);
        return App.getResourceString(R.string.participant_of_label).replace("[total]", s);
    }

    public final String getCategoryParticipantsText() {
        String s = Integer.toString(participantCountCategory);
        return App.getResourceString(R.string.participant_of_label).replace("[total]", s);
    }

    /**
     * Rounds the rank's share up to a whole percent, so rank 3 of 250 gives ceil(1.2) = 2. It
     * fills "[top]" with "-" when the rank or the count is missing.
     */
    public final String getRankPercentText() {
        String s = "-";
        if (resolveRank() > 0 && participantCount > 0) {
            s = Integer.toString((int)Math.ceil(100.0 * resolveRank() / participantCount));
        }
        return App.getResourceString(R.string.participant_top_label).replace("[top]", s);
    }

    public final String getGroupRankPercentText() {
        String s = "-";
        if (resolveRankGroup() > 0 && participantCountGroup > 0) {
            s = Integer.toString((int)Math.ceil(100.0 * resolveRankGroup() / participantCountGroup));
        }
        return App.getResourceString(R.string.participant_top_label).replace("[top]", s);
    }

    public final String getCategoryRankPercentText() {
        String s = "-";
        if (resolveRankCategory() > 0 && participantCountCategory > 0) {
            s = Integer.toString((int)Math.ceil(100.0 * resolveRankCategory() / participantCountCategory));
        }
        return App.getResourceString(R.string.participant_top_label).replace("[top]", s);
    }

    /**
     * Always uses hours, minutes and seconds, so 3725 gives "1:02:05", while zero or negative
     * values give "-".
     */
    public final String getElapsedHms() {
        if (elapsedSeconds > 0) {
            return String.format("%d:%02d:%02d", elapsedSeconds / 3600, (elapsedSeconds % 3600) / 60, elapsedSeconds % 60);
        }
        return "-";
    }

    /**
     * Formats with the default locale, and any exception during formatting gives an empty string;
     * getStartDateText works the same way but adds the year.
     */
    public final String getStartDayText() {
        try {
            SimpleDateFormat sdf1 = new SimpleDateFormat("d. MMM");
            return sdf1.format(startDate);
        } 
        catch (Exception e) {
            return "";
        }
    }

    public final String getStartDateText() {
        try {
            SimpleDateFormat sdf1 = new SimpleDateFormat("d. MMM yyyy");
            return sdf1.format(startDate);
        } 
        catch (Exception e) {
            return "";
        }
    }
    
    /**
     * While the run is in progress, prefers plan.rating and then the last lap's speed. In every
     * other state, and when both of those are missing in state 2, it uses getAverageSpeed.
     */
    public final double getPaceSeconds() {
        if (getState() == 2) {
            if (plan.rating > 0) {
                return plan.rating;
            }

            if (getLapCount() > 0) {
                return getLastLap().speed;
            }
        }
        return getAverageSpeed();        
    }
    
    /**
     * Both modes project a time for a distance past the recorded one: elapsed + moving + pace ×
     * remaining / 1000. For example, 0 + 1500 + 300 × (10000 - 5000) / 1000 gives 3000 seconds.
     * For distances already covered, time mode reports the lap that ends exactly at that distance,
     * and the other mode interpolates within the lap that contains it.
     */
    public final String getScheduleAnnotation(int atDistance, boolean useTime) {
        int recordedDistance = getRecordedDistance();
    	if (useTime) {
            if (atDistance > recordedDistance) {
                int add = elapsedSeconds + getMovingTime()
                    + (int)(getPaceSeconds() * (atDistance - getRecordedDistance()) / 1000.0);
    
                return String.format("%s: %s",
                    App.getResourceString(R.string.tracker_time_schedule_annotation),
                    formatTimeHms(add));
            } 
            else if (atDistance > 0) {
                for (Split lap : laps) {
                    if (lap.distance == atDistance) {
                        return String.format("%s: %s / %s: %s min/km",
                            App.getResourceString(R.string.tracker_time_total_label),
                            formatTimeHms(lap.elapsedSeconds),
                            App.getResourceString(R.string.tracker_pace_label),
                            formatShortTime(lap.speed));
                    }
                }
            }
            // Reached when atDistance is zero or below, or when no lap ends exactly at atDistance.
            return "Time: - / Speed: -";
        }
    	else {
            if (atDistance > recordedDistance) {
                int add = elapsedSeconds + getMovingTime()
                        + (int)(getPaceSeconds() * (atDistance - getRecordedDistance()) / 1000.0);
            
                return String.format("%s: %s",
                        App.getResourceString(R.string.tracker_time_schedule_annotation),
                        formatTimeHms(add));
            } 
            else if (getLapCount() > 0) {
                Split prev = null;
                double speed = 0.0;
                // Stops at the first lap reaching atDistance and takes its speed, with prev as the
                // lap before it. If no lap reaches it, speed stays 0 and prev ends as the last
                // lap.
                for (Split towLap : laps) {
                    if (atDistance <= towLap.distance) {
                        speed = towLap.speed;
                        break;
                    }
                    prev = towLap;
                }
                if (prev != null) {
                    // With laps ending at 1000 (300 s) and 2000 (speed 310), atDistance 1500 adds
                    // 300 + 310 × 500 / 1000 = 455 seconds to elapsedSeconds.
                    int add = elapsedSeconds
                        + prev.elapsedSeconds
                        + (int)(speed * (atDistance - prev.distance) / 1000.0);
        
                    return String.format("%s: %s",
                        App.getResourceString(R.string.tracker_time_schedule_annotation),
                        formatTimeHms(add));
                }
                else if (speed > 0) {
                    int add = elapsedSeconds + (int)(speed * atDistance / 1000.0);
        
                    return String.format("%s: %s",
                        App.getResourceString(R.string.tracker_time_schedule_annotation),
                        formatTimeHms(add));
                }
            } 
            else if (atDistance > 0) {
                int add = elapsedSeconds + (int)(getPaceSeconds() * atDistance / 1000.0);
    
                return String.format("%s: %s",
                    App.getResourceString(R.string.tracker_time_schedule_annotation),
                    formatTimeHms(add));
            }
            return String.format("%s: -",
                App.getResourceString(R.string.tracker_time_schedule_annotation));
        }
    }

    /**
     * When the resource flag is set, times under an hour drop the hour part; otherwise 125 prints
     * as "0:02:05".
     */
    public static String formatTimeHms(long v) {
        if (App.getResourceBoolean(R.bool.config_allowShortTimeNames)) {
            return formatTime(v);
        }
        
        return String.format("%d:%02d:%02d", v / 3600, (v % 3600) / 60, v % 60);
    }

    /**
     * Prints the sign followed by the absolute value, so -75 gives "-1:15" and 0 gives "+0:00".
     */
    public final String getDifferenceText() {
        if (timeDifference >= 0) {
            return String.format("+%s", formatTime(timeDifference));
        }
        return String.format("-%s", formatTime(-timeDifference));
    }

    public final String getLabelOrTime() {
        if (label.length() > 0) {
            return label;
        }
        return formatTimeHms(durationSeconds);
    }

    public final String getFinishTimeText() {
        return formatTimeHms(finishTime);
    }

    /**
     * Splits the laps and then the plan members into runs of consecutive splits that share a name.
     * A plan member continues the last lap's group if their names match: laps A, A, B followed by
     * plan B, C give [A, A], [B, B], [C]. The result is cached and rebuilt only while the cache is
     * empty.
     */
    public final List<List<Split>> getLapGroups() {
        if (lapGroups.size() == 0) {
        
	        int count = getLapCount();
	        
	        if (count > 0) {
	            String lastName = "";
	            List<Split> thisList = new ArrayList<Split>();
	            
	            for (Split s : laps) {
	                // The size check stops the empty starting lastName from matching, so the first
	                // split always opens a new group.
	                if (thisList.size() > 0 && s.name.equals(lastName)) {
	                    thisList.add(s);
	                }
	                else {
	                    if (thisList.size() > 0) {
	                        lapGroups.add(thisList);
	                    }
	                    thisList = new ArrayList<Split>();
	                    thisList.add(s);
	                    lastName = s.name;
	                }
	            }
	            for (Split s : plan.members) {
	                if (thisList.size() > 0 && s.name.equals(lastName)) {
	                    thisList.add(s);
	                }
	                else {
	                    if (thisList.size() > 0) {
	                        lapGroups.add(thisList);
	                    }
	                    thisList = new ArrayList<Split>();
	                    thisList.add(s);
	                    lastName = s.name;
	                }
	            }
	            // Adds the group still open after both loops, which would otherwise be lost.
	            if (thisList.size() > 0) {
	                lapGroups.add(thisList);
	            }
	        }
	        else if (plan.members.size() > 0) {
	            String lastName = "";
	            List<Split> thisList = new ArrayList<Split>();
	            
	            for (Split s : plan.members) {
	                if (thisList.size() > 0 && s.name.equals(lastName)) {
	                    thisList.add(s);
	                }
	                else {
	                    if (thisList.size() > 0) {
	                        lapGroups.add(thisList);
	                    }
	                    thisList = new ArrayList<Split>();
	                    thisList.add(s);
	                    lastName = s.name;
	                }
	            }
                if (thisList.size() > 0) {
                    lapGroups.add(thisList);
                }
	        }
        }
        return lapGroups;
    }

}
