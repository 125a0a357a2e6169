/*
 * Holds one map marker: display texts, a code, a single category bit, an integer value that is a
 * distance for runners and a time or order for file records, flags, and a position. It can be
 * built from a runner's result, from a CSV record in one of two layouts, or from a Parcel. Because
 * the category is one bit, callers can test it against a filter bitmask. writeToParcel and the
 * Parcel constructor must keep the same field order.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import dk.jaldedex.resources.R;

// map annotation for a point of interest or a runner
public class Annotation implements Parcelable {
    public static final Parcelable.Creator<Annotation> CREATOR = new Parcelable.Creator<Annotation>() {
        public Annotation createFromParcel(Parcel in) {
            return new Annotation(in);
        }

        public Annotation[] newArray(int size) {
            return new Annotation[size];
        }
    };

    public String label = "";
    public String title = "";
    public String subtitle = "";
    public String code = "";
    public String extra = "";
    public int category;
    public int finishTime;
    int flags;
    public LatLng position = null;

    public Annotation() { /* default constructor */ }

    /**
     * Only NumberFormatException is caught, so a failure partway leaves the fields set before it
     * and keeps the defaults for the rest.
     */
    public Annotation(int type, Participant runner, LatLng track_point) {
        // annotation for a runner's position, with a localized subtitle
        try {
            category = type;
            // Here finishTime holds the runner's current distance, not a time.
            finishTime = runner.result.getDistance();
            // For category 64 the code comes from the age group: "M1" for "M", otherwise "K1" in
            // Danish or "W1" in other languages. Any other category uses the bib.
            code = (category == 64) ? ((runner.ageGroup.equals("M")) ? "M1" : ((App.getResourceString(R.string.app_language).equals("da")) ? "K1" : "W1")) : runner.getBib();
            flags = 0;
            position = track_point;
            title = runner.getFullName();
            // The two elses bind to the inner and outer if in turn. Only the finish-time label
            // differs by language, and only state 3 adds the finish time.
            if (App.getResourceString(R.string.app_language).equals("da"))
                if (runner.result.getState() == 3)
                    subtitle = "Distance: " + runner.result.getDistanceLabel(true) + " / Sluttid: " + runner.result.getFinishTimeText();
                else
                    subtitle = "Distance: " + runner.result.getDistanceText(true);
            else
                if (runner.result.getState() == 3)
                    subtitle = "Distance: " + runner.result.getDistanceLabel(true) + " / Finish Time: " + runner.result.getFinishTimeText();
                else
                    subtitle = "Distance: " + runner.result.getDistanceText(true);
        } catch (java.lang.NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes; reordering either side corrupts every field
     * after the change.
     */
    public Annotation(Parcel in) {
        label = in.readString();
        title = in.readString();
        subtitle = in.readString();
        code = in.readString();
        extra = in.readString();
        category = in.readInt();
        finishTime = in.readInt();
        flags = in.readInt();
        position = (LatLng) in.readValue(LatLng.class.getClassLoader());
    }

    // favorite runner annotation (category 32)
    public Annotation(Participant runner, LatLng track_point) {
        try {
            category = 32;
            finishTime = runner.result.getDistance();
            code = runner.getBib();
            flags = 0;
            position = track_point;
            title = runner.getFullName();
            if (runner.result.getState() == 3)
                subtitle = App.getResourceString(R.string.tracker_distance_label) + ": " + runner.result.getDistanceLabel(true);
            else
                subtitle = App.getResourceString(R.string.tracker_distance_label) + ": " + runner.result.getDistanceText(true);
        } catch (java.lang.NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records with 11 or more fields use the full layout, and 3-field records are relay entries.
     * Any other length leaves every field at its default.
     */
    public Annotation(String[] recordFields) {
        // 0:  category
        // 1:  latitude
        // 2:  longitude
        // 3:  time
        // 4:  flags
        // 5:  bib
        // 6:  TitleEn
        // 7:  TitleDa
        // 8:  SubtitleEn
        // 9:  SubtitleDa
        // 10: DetailsEn
        // 11: DetailsDa
        if (recordFields.length >= 11) {
            try {
                // The first field is a bit index: "5" gives 1 << 5 = 32.
                category = 1 << Integer.parseInt(recordFields[0]);
                finishTime = Integer.parseInt(recordFields[3]);
                flags = Integer.parseInt(recordFields[4]);
                label = recordFields[5];
                // Coordinates are parsed after the label, so a bad number leaves the texts unset
                // and position null.
                position = new LatLng(Double.parseDouble(recordFields[1]), Double.parseDouble(recordFields[2]));
                if (App.getResourceString(R.string.app_language).equals("da")) {
                    title = recordFields[7];
                    subtitle = recordFields[9];
                    // The Danish details column is optional, because an 11-field record has no
                    // index 11.
                    extra = recordFields.length > 11 ? recordFields[11] : "";
                } else {
                    title = recordFields[6];
                    subtitle = recordFields[8];
                    extra = recordFields[10];
                }
            } catch (java.lang.NumberFormatException e) {
                e.printStackTrace();
            }
        } else if (recordFields.length == 3) {
            try {
                title = recordFields[0];
                label = recordFields[1];
                // For example, a record ("A", "B", "C") gives title "A", label "B" and subtitle "B
                // - C".
                subtitle = String.format("%s - %s", recordFields[1], recordFields[2]);
            } catch (java.lang.NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    // adjust marker point from map offset
    public LatLng getAdjustedPosition() {
        // Each coordinate is shifted down by 0.000001, given as a float literal and widened to
        // double. A null position yields (0, 0).
        if (position != null)
            return new LatLng(position.latitude - 0.000001f, position.longitude - 0.000001f);
        else
            return new LatLng(0, 0);
    }

    // parcel i/o methods
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(code);
        dest.writeString(extra);
        dest.writeInt(category);
        dest.writeInt(finishTime);
        // this.flags is needed because the parameter named flags hides the field.
        dest.writeInt(this.flags);
        dest.writeValue(position);
    }
}
