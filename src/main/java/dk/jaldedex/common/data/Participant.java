/*
 * Holds one participant's identity and result data and formats it into display strings for lists
 * and templates. Text getters return "-" when their fields are empty, and the formatters build on
 * each other: displayLabel uses getTeamOrClub and getNationDisplay, and getListTitle uses
 * displayLabel and getBibWithHash. applyTemplate maps bracketed placeholders to these getters and
 * to the RunSummary in result. writeToParcel and the Parcel constructor must write and read the
 * fields in exactly the same order.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

import java.util.ArrayList;
import java.util.List;

public class Participant implements Parcelable
{
    public int id = 0;
    public int place = 0;

    int type = 0;

    String eventName = "";
    String firstName = "";
    String lastName = "";
    String bib = "";
    String club = "";
    String team = "";
    String city = "";
    String nation = "";
    String nationCode = "";

    public String ageGroup = "";
    public String note = "";
    String category = "";
    String comment = "";
    String timingPoint = "";

    int startGroup = 0;
    int year = 0;

    public String distanceTitle = "";
    String categoryTitle = "";
    String extra = "";
    public String photoUrl = "";

    public List<String> attachments = new ArrayList<>();

    /**
     * Most timing and rank placeholders in applyTemplate read from this summary. Both summaries
     * start as new empty instances.
     */
    public RunSummary result = new RunSummary();
    public RunSummary previousResult = new RunSummary();

    /**
     * When false, the bib getters hide the bib and fall back to "-" or the name.
     */
    public Boolean showBib = true;
    public Boolean dnf = false;
    public Boolean dsq = false;
    public Boolean lapped = false;
    public Boolean visible = true;

    public Participant()
    { }

    public Participant(int id, int place)
    {
        this.id = id;
        this.place = place;
    }

    public final String getBib()
    {
        // Needs both a non-empty bib and showBib; otherwise "-" is returned.
        if (!StringUtils.isEmpty(bib) && showBib)
            return bib;

        return "-";
    }

    public final void setPlace(String place)
    {
        // Throws NumberFormatException for text that is not an integer, such as "".
        this.place = Integer.parseInt(place);
    }

    public final void setLapped(boolean lapped)
    {
        this.lapped = lapped;
    }

    public final String getBibWithHash()
    {
        if (!StringUtils.isEmpty(bib) && showBib)
            return "#" + bib;

        return "-";
    }

    /**
     * Replaces each [PARAMETER] placeholder in the template with the matching participant value.
     */
    public final String applyTemplate(String template)
    {
        String result = "";
        if (template.length() > 0)
        {
            int i = 0;
            int end;
            int start = template.indexOf('[', 0);
            // Each pass copies the literal text before a '[' and then replaces the bracketed name.
            // A '[' with no later ']' ends the loop, and the tail step copies it as plain text.
            while ((start >= 0) && (start < (end = template.indexOf(']', start))))
            {
                if (start > i)
                {
                    result += template.substring(i, start);
                }

                // Names are upper-cased, so [bib] and [BIB] both match. An unknown name comes out
                // upper-cased without brackets, so [foo] becomes FOO. With bib 12 and name Ann
                // Lee, "[BIB] [name]!" gives "12 Ann Lee!".
                String parameter = template.substring(start + 1, end).toUpperCase();
                if (parameter.equals("RANK"))
                {
                    // A positive rank is printed as a number; zero or below falls back to the
                    // summary's rank text.
                    if (this.result.rank > 0)
                        parameter = Integer.toString(this.result.rank);
                    else
                        parameter = this.result.getRankText();
                }
                else if (parameter.equals("NAME"))
                    parameter = getFullName();
                else if (parameter.equals("FIRSTNAME"))
                    parameter = firstName;
                else if (parameter.equals("LASTNAME"))
                    parameter = lastName;
                else if (parameter.equals("BIB"))
                    parameter = getBib();
                else if (parameter.equals("CLUB"))
                    parameter = getClub();
                else if (parameter.equals("TEAM"))
                    parameter = getTeamOrClub();
                else if (parameter.equals("NATION"))
                    parameter = getNation();
                else if (parameter.equals("NATIONCODE"))
                    parameter = getNationCode();
                else if (parameter.equals("CITY"))
                    parameter = city;
                else if (parameter.equals("TIME"))
                    parameter = this.result.getMovingTimeText();
                else if (parameter.equals("PACE"))
                    parameter = this.result.getPaceText();
                else if (parameter.equals("OFFSET"))
                    parameter = this.result.getDifferenceText();
                else if (parameter.equals("TIMINGPOINT"))
                    parameter = timingPoint;
                else if (parameter.equals("DISTANCE"))
                    parameter = this.result.getDistanceText(false);
                else if (parameter.equals("LAPS"))
                    parameter = String.valueOf(this.result.rankAgeGroup);
                else if (parameter.equals("LAPSKM")) {
                    // Divides by 1000.0f and prints a float, so 1500 gives "1.5".
                    parameter = String.valueOf(this.result.pauseTime / 1000.0f);
                }
                else if (parameter.equals("RANKALL")
                        || parameter.equals("TIMERANKDISTANCE")) {
                    parameter = this.result.getRankText();
                }
                else if (parameter.equals("RANKSEX") || parameter.equals("TIMERANKDISTANCESEX"))
                    parameter = this.result.getRankGroupText();
                else if (parameter.equals("RANKCAT") || parameter.equals("TIMERANKDISTANCECATEGORY"))
                    parameter = this.result.getRankCategoryText();
                else if (parameter.equals("RANKSTRG") || parameter.equals("TIMERANKDISTANCESSTARTGROUP"))
                    parameter = this.result.getRankClassText();
                else if (parameter.equals("DISTANCETITLE"))
                    parameter = distanceTitle;
                else if (parameter.equals("CATEGORYTITLE"))
                    parameter = getCategoryTitle();
                else if (parameter.equals("CATEGORY"))
                    parameter = category;
                else if (parameter.equals("EVENT"))
                    parameter = eventName;
                else if (parameter.equals("DATE"))
                    parameter = this.result.getStartDayText();
                else if (parameter.equals("DATEYEAR"))
                    parameter = this.result.getStartDateText();
                result += parameter;
                // Scanning resumes after the closing bracket, so literal text between placeholders
                // is kept.
                i = end + 1;

                start = template.indexOf('[', i);
            }

            // Appends the text after the last placeholder. An empty template returns "".
            if (i < template.length())
            {
                result += template.substring(i, template.length());
            }
        }

        return result;
    }

    public final String getFullName()
    {
        // Joins both names with a space when both are present. Otherwise it returns whichever one
        // is non-empty, or "" when both are empty.
        if (firstName.length() > 0 && lastName.length() > 0)
            return String.format("%s %s", firstName, lastName);

        if (firstName.length() > 0)
            return firstName;

        if (lastName.length() > 0)
            return lastName;

        return "";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public final String getBibAndName()
    {
        // With a visible bib 12 this gives "#12: Ann Lee", and "#12: " when the name is empty.
        if (!StringUtils.isEmpty(bib) && showBib)
            return String.format("%s: %s", getBibWithHash(), getFullName());

        if (getFullName().length() > 0)
            return getFullName();

        return "-";
    }

    public final String getTeamOrClub()
    {
        // Team takes precedence over club; with neither, "-" is returned.
        if (team.length() > 0)
            return team;
        else if (club.length() > 0)
            return club;
        else
            return "-";
    }

    public final String getClub()
    {
        if (club.length() > 0)
            return club;
        else
            return "-";
    }

    public final String getNation()
    {
        // Falls back from the nation name to its code, then to "-".
        if (nation.length() > 0)
            return nation;
        else if (nationCode.length() > 0)
            return nationCode;
        else
            return "-";
    }

    public final String getNationCode()
    {
        if (nationCode.length() > 0)
            return nationCode;
        else
            return "-";
    }

    public final String getNationDisplay()
    {
        // Gives "name (code)" only when both are set; otherwise defers to getNation.
        if (nation.length() > 0 && nationCode.length() > 0)
            return String.format("%s (%s)", nation, nationCode);
        else
            return getNation();
    }

    private String displayLabel()
    {
        // getTeamOrClub returns "-" when team and club are both empty, so a length above 1 means a
        // real name. A one-character team or club is treated as absent too.
        if (getTeamOrClub().length() > 1)
        {
            // A nation code is preferred inside the parentheses. A nation name is used only when
            // it is shorter than 4 characters, and a longer one is left out.
            if (nationCode.length() > 0)
                return String.format("%s (%s)", getTeamOrClub(), getNationCode());
            else if (nation.length() > 0 && nation.length() < 4)
                return String.format("%s (%s)", getTeamOrClub(), this.getNation());
            else
                return getTeamOrClub();
        }
        else
        {
            return getNationDisplay();
        }
    }

    public final String getListTitle()
    {
        // The same length test skips the "-" placeholder. The label gets a "#bib | " prefix only
        // when the bib is shown, and with no label the result is the hashed bib or "-".
        if (displayLabel().length() > 1)
        {
            if (!StringUtils.isEmpty(bib) && showBib)
                return String.format("%s | %s", getBibWithHash(), displayLabel());
            else
                return displayLabel();
        }
        else
        {
            return getBibWithHash();
        }
    }

    public final boolean hasAttachments()
    {
        // && binds tighter than ||, so this is true for a photo URL longer than 6 characters or
        // for at least one attachment.
        return photoUrl != null && photoUrl.length() > 6 || attachments != null && attachments.size() > 0;
    }

    private static String genderName(String raw)
    {
        // The code is upper-cased before matching, and an unknown code is returned upper-cased as
        // it is.
        String gender = raw.toUpperCase();

        if (gender.equals("M"))
            return App.getResourceString(R.string.app_gender_men);
        else if (gender.equals("W"))
            return App.getResourceString(R.string.app_gender_women);
        else if (gender.equals("B"))
            return App.getResourceString(R.string.app_gender_boys);
        else if (gender.equals("G"))
            return App.getResourceString(R.string.app_gender_girls);
        else if (gender.equals("X"))
            return App.getResourceString(R.string.app_gender_mix);
        else if (gender.equals("Y"))
            return App.getResourceString(R.string.app_years);

        return gender;
    }

    public final String getCategoryTitle()
    {
        if (categoryTitle.length() > 0)
            return categoryTitle;
        else
            return "-";
    }

    /**
     * Replaces each [code] placeholder in the category title with its gender or age label.
     */
    public final String formatCategoryTitle()
    {
        // getCategoryTitle returns "-" for an empty title, so the length check below always passes
        // and an untitled category yields "-".
        String categoryTitle = getCategoryTitle();
        String result = "";
        if (categoryTitle.length() > 0)
        {
            int i = 0;

            int end;
            int start = categoryTitle.indexOf('[', 0);
            // Scans like applyTemplate, but every bracket's content goes through genderName. "[m]
            // 40-49" becomes the men label followed by " 40-49".
            while ((start >= 0) && (start < (end = categoryTitle.indexOf(']', start))))
            {
                if (start > i)
                {
                    result += categoryTitle.substring(i, start);
                }

                String gender = categoryTitle.substring(start + 1, end);
                result += genderName(gender);

                i = end + 1;
                start = categoryTitle.indexOf('[', i);
            }

            if (i < categoryTitle.length())
            {
                result += categoryTitle.substring(i, categoryTitle.length());
            }

            return result;
        }

        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // This order defines the parcel layout: five ints, eighteen strings, the attachment list,
        // five flags, then the two summaries.
        dest.writeInt(id);
        dest.writeInt(place);
        dest.writeInt(type);
        dest.writeInt(startGroup);
        dest.writeInt(year);

        dest.writeString(this.eventName);
        dest.writeString(this.firstName);
        dest.writeString(this.lastName);
        dest.writeString(bib);
        dest.writeString(this.team);
        dest.writeString(this.club);
        dest.writeString(this.city);
        dest.writeString(this.nation);
        dest.writeString(this.nationCode);
        dest.writeString(this.ageGroup);
        dest.writeString(this.note);
        dest.writeString(this.category);
        dest.writeString(this.comment);
        dest.writeString(this.timingPoint);
        dest.writeString(this.distanceTitle);
        dest.writeString(this.categoryTitle);
        dest.writeString(this.extra);
        dest.writeString(this.photoUrl);
        dest.writeList(this.attachments);

        // All five flags must be non-null, since they are unboxed into a primitive array.
        boolean[] booleans = {this.showBib, this.dnf, this.dsq, this.lapped, this.visible};
        dest.writeBooleanArray(booleans);

        dest.writeParcelable(this.result, 0);
        dest.writeParcelable(this.previousResult, 0);
    }

    /**
     * Creator
     */
    public static final Creator<Participant> CREATOR = new Creator<Participant>()
    {
        @Override
        public Participant createFromParcel(Parcel source) {
            return new Participant(source);
        }

        @Override
        public Participant[] newArray(int size) {
            return new Participant[size];
        }
    };

    /**
     * Constructor used by CREATOR
     * @param source the parcel to read from
     */
    public Participant(Parcel source)
    {
        id = source.readInt();
        place = source.readInt();
        type = source.readInt();
        startGroup = source.readInt();
        year = source.readInt();

        eventName = source.readString();
        firstName = source.readString();
        lastName = source.readString();
        bib = source.readString();
        team = source.readString();
        club = source.readString();
        city = source.readString();
        nation = source.readString();
        nationCode = source.readString();
        ageGroup = source.readString();
        note = source.readString();
        category = source.readString();
        comment = source.readString();
        timingPoint = source.readString();
        distanceTitle = source.readString();
        categoryTitle = source.readString();
        extra = source.readString();
        photoUrl = source.readString();
        // Reads into the list already created by the field initializer.
        source.readList(attachments, String.class.getClassLoader());

        // readBooleanArray needs an array of the written length, five. The initial values match
        // the field defaults and are overwritten by the read.
        boolean[] booleans = new boolean[] {true, false, false, false, true};
        source.readBooleanArray(booleans);
        showBib = booleans[0];
        dnf = booleans[1];
        dsq = booleans[2];
        lapped = booleans[3];
        visible = booleans[4];

        // The summaries are read last, matching writeToParcel.
        result = source.readParcelable(RunSummary.class.getClassLoader());
        previousResult = source.readParcelable(RunSummary.class.getClassLoader());
    }
}
