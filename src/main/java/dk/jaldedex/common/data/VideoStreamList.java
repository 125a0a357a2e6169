/*
 * Carries a list of video stream entries across an Android Parcel. Only the list is written and
 * read, so the parcel holds just that one list.
 */
package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class VideoStreamList implements Parcelable {
    public List<ResultEntry> streams = new ArrayList<>();


    public VideoStreamList() {
    }


    /**
     * Reads into the list already created by the field initialiser.
     */
    public VideoStreamList(Parcel in) {
        in.readList(streams, ResultEntry.class.getClassLoader());
    }


    public int describeContents() {
        return 0;
    }


    /**
     * Writes only the list, in the form the Parcel constructor reads back.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeList(streams);
    }


    public static final Creator<VideoStreamList> CREATOR
        = new Creator<VideoStreamList>() {
        public VideoStreamList createFromParcel(Parcel in) {
            return new VideoStreamList(in);
        }


        public VideoStreamList[] newArray(int size) {
            return new VideoStreamList[size];
        }
    };
}
