package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds one item's label, kind, three sizes and visibility, and moves it between components as a
 * Parcelable.
 */
public final class ItemInfo implements Parcelable {

    String label = "";
    int kind = 0;
    int sizeA = 0;
    int sizeB = 0;
    int sizeC = 0;
    private boolean visible = false;

    public ItemInfo() {
    }

    public ItemInfo(Parcel in) {
        this.label = in.readString();
        this.kind = in.readInt();
        // Fields are read in the exact order writeToParcel writes them, sizeB before sizeA;
        // changing one order without the other swaps or shifts values.
        this.sizeB = in.readInt();
        this.sizeA = in.readInt();
        this.sizeC = in.readInt();

        // The flag travels as a one-element boolean array, so the array read here must have length
        // one.
        final boolean[] tmpBool = {false};
        in.readBooleanArray(tmpBool);
        this.visible = tmpBool[0];
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.label);
        dest.writeInt(this.kind);
        dest.writeInt(this.sizeB);
        dest.writeInt(this.sizeA);
        dest.writeInt(this.sizeC);
        dest.writeBooleanArray(new boolean[]{this.visible});
    }

    public static final Creator<ItemInfo> CREATOR = new Creator<ItemInfo>() {
        public ItemInfo createFromParcel(Parcel in) {
            return new ItemInfo(in);
        }

        public ItemInfo[] newArray(int size) {
            return new ItemInfo[size];
        }
    };
}
