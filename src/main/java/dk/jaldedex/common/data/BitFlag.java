/*
 * Describes one flag as a bit index plus an optional drawable constant name and a label, and
 * carries all three across Android parcels. getValue picks a drawable resource id: it prefers the
 * named R.drawable constant and otherwise asks RaceData for a map pin built from getBitValue. The
 * parcel constructor and writeToParcel must keep the same field order.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import dk.jaldedex.common.util.StringUtils;
import dk.jaldedex.resources.R;

import java.lang.reflect.Field;

/**
 * BitFlag model
 */
public class BitFlag implements Parcelable {

    int bit;
    String constantName = "";
    String label = "";

    public BitFlag() {
    }

    /**
     * Reflection looks up constantName among R.drawable's fields. Any failure, such as an unknown
     * name, is swallowed and falls through to the map-pin lookup.
     */
    public final int getValue(final boolean trail) {

        if (!StringUtils.isEmpty(constantName)) {
            try {
                final Field field = R.drawable.class.getDeclaredField(constantName);
                return field.getInt(field);
            } catch (final Exception e) {
            }
        }

        return RaceData.getMapPinRes(getBitValue(), trail);
    }


    public BitFlag(final Parcel in) {
        bit = in.readInt();
        constantName = in.readString();
        label = in.readString();
    }

    /**
     * Bit 0 maps to 0 rather than 1. Bits 1 to 30 give 1 << bit, so bit 3 gives 8. A bit of 31 or
     * above returns the fixed -17.
     */
    public final int getBitValue() {

        int bitMask = 0;

        if (bit == 0) {
            bitMask = 0;
        } else if (bit < 31) {
            bitMask = 1 << bit;
        } else {
            bitMask = -17;
        }

        return bitMask;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeInt(bit);
        out.writeString(constantName);
        out.writeString(label);
    }

    public static final Creator<BitFlag> CREATOR = new Creator<BitFlag>() {

        @Override
        public BitFlag createFromParcel(final Parcel in) {
            return new BitFlag(in);
        }

        @Override
        public BitFlag[] newArray(final int size) {
            return new BitFlag[size];
        }
    };
}
