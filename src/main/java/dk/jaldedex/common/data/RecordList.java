package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds the home page records as a Parcelable list and picks the entry record from them.
 */
public final class RecordList implements Parcelable {

    public List<EventInfo> records = new ArrayList();

    public RecordList() {
    }

    public RecordList(Parcel in) {
        // Fills the already created list in place, using EventInfo's class loader to rebuild its
        // elements.
        in.readList(this.records, EventInfo.class.getClassLoader());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.records);
    }

    public static final Parcelable.Creator<RecordList> CREATOR = new Parcelable.Creator<RecordList>() {
        public RecordList createFromParcel(Parcel in) {
            return new RecordList(in);
        }

        public RecordList[] newArray(int size) {
            return new RecordList[size];
        }
    };

    /**
     * Returns the first record whose type is "ENTRY" in any letter case; without one it returns
     * the last record, and for an empty list a new EventInfo.
     */
    public final EventInfo findEntry() {
        EventInfo res = new EventInfo();
        Iterator<EventInfo> iterator = this.records.iterator();
        while (iterator.hasNext()) {
            EventInfo e = iterator.next();
            res = e;
            if (e.recordType.equalsIgnoreCase("ENTRY"))
                break;
        }
        return res;
    }
}
