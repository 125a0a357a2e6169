package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;

/**
 * One iBeacon of the beacon list (a Record of the ibeacons XML) and what to do when the phone comes
 * near it. It is parcelled into intents and serialized with EventData; the region link status is
 * not parcelled, EventData rebuilds it from regionId.
 */
public class BeaconData implements Parcelable, Serializable {

	public String id = "";
	public UUID uuid = null;
	public int major = 0;
	public int minor = 0;
	public Date startDate = null;
	public Date endDate = null;
	public String regionId = "";
	public int priority = 0;
	public int total = 0;				// Recurrence: seconds before the beacon may trigger again
	public int trackerTimer = 0;		// ms
	public String label = "";			// Title
	public String note = "";			// Teaser
	public boolean audio = false;
	public int height = 0;				// ActionType: 1 notify, 2 start the tracker, 5 notify and act in the app
	public int width = 0;				// ActionEventID
	public String imageUrl = "";		// ActionRedirectURL
	public String code = "";			// ActionTrackerURL
	public Region2 status = null;		// the region of regionId

	public Date createdDate = null;		// last trigger
	public boolean visible = false;		// inside the beacon's range

	public BeaconData() {}

	public BeaconData(Parcel in) {
		id = in.readString();
		uuid = (UUID) in.readSerializable();
		major = in.readInt();
		minor = in.readInt();
		startDate = (Date) in.readValue(Date.class.getClassLoader());
		endDate = (Date) in.readValue(Date.class.getClassLoader());
		regionId = in.readString();
		priority = in.readInt();
		total = in.readInt();
		trackerTimer = in.readInt();
		label = in.readString();
		note = in.readString();
		audio = in.readInt() > 0;
		height = in.readInt();
		width = in.readInt();
		imageUrl = in.readString();
		code = in.readString();
		createdDate = (Date) in.readValue(Date.class.getClassLoader());
		visible = in.readInt() > 0;
	}

	public final String getIdentifierString() {
		return String.format("%s.%d.%d", uuid, major, minor);
	}

	public final int getMajor() {
		return major;
	}

	public final Region toRegion() {
		return new Region(id, Identifier.fromUuid(uuid), Identifier.fromInt(major), Identifier.fromInt(minor));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeSerializable(uuid);
		dest.writeInt(major);
		dest.writeInt(minor);
		dest.writeValue(startDate);
		dest.writeValue(endDate);
		dest.writeString(regionId);
		dest.writeInt(priority);
		dest.writeInt(total);
		dest.writeInt(trackerTimer);
		dest.writeString(label);
		dest.writeString(note);
		dest.writeInt(audio ? 1 : 0);
		dest.writeInt(height);
		dest.writeInt(width);
		dest.writeString(imageUrl);
		dest.writeString(code);
		dest.writeValue(createdDate);
		dest.writeInt(visible ? 1 : 0);
	}

	public static final Creator<BeaconData> CREATOR = new Creator<BeaconData>() {
		@Override
		public BeaconData createFromParcel(Parcel in) {
			return new BeaconData(in);
		}

		@Override
		public BeaconData[] newArray(int size) {
			return new BeaconData[size];
		}
	};
}
