package dk.jaldedex.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.Date;

/**
 * The user account of the logged-in user, as the account API answers it. It is saved like
 * ParticipantProfile, as Gson JSON in the app preferences. Times are in seconds, distances in
 * metres: A for this year, B for all years. It travels between screens as the Parcelable extra
 * "dk.jaldedex.profile", parcelled as that same JSON.
 */
public class Profile implements Parcelable {

	private static final String PREFS_KEY = "dk.jaldedex.profile";

	public String id = "";
	public String email = "";
	public boolean emailVerified = false;
	public boolean mailOptIn = false;
	public String firstName = "";
	public String lastName = "";
	public String gender = "";
	public Date birthDate = null;
	public String nation = "";
	public String address = "";
	public String city = "";
	public String memberId = "";
	public String recordId = "";
	public int timeA = 0;
	public int distance1 = 0;
	public int timeB = 0;
	public int distance2 = 0;

	public Profile() {}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(new Gson().toJson(this));
	}

	public static final Creator<Profile> CREATOR = new Creator<Profile>() {
		@Override
		public Profile createFromParcel(Parcel source) {
			return new Gson().fromJson(source.readString(), Profile.class);
		}

		@Override
		public Profile[] newArray(int size) {
			return new Profile[size];
		}
	};

	/**
	 * The saved profile, or an empty (not valid) one when none is saved.
	 */
	public static Profile loadProfile() {
		String json = App.getPrefs().getString(PREFS_KEY, null);
		Profile profile = json != null ? new Gson().fromJson(json, Profile.class) : null;
		return profile != null ? profile : new Profile();
	}

	/**
	 * Saves the profile; null removes the saved one (log out).
	 */
	public static void saveProfile(Profile profile) {
		if (profile == null)
			App.getPrefs().edit().remove(PREFS_KEY).apply();
		else
			App.getPrefs().edit().putString(PREFS_KEY, new Gson().toJson(profile)).apply();
	}

	/**
	 * A profile is valid once the account API has given it an id.
	 */
	public final boolean isValid() {
		return id != null && id.length() > 0;
	}

	public final String getRoles() {
		return isValid() ? "member" : "guest";
	}

	public final String getDisplayName() {
		String name = String.format("%s %s", firstName, lastName).trim();
		return name.length() > 0 ? name : email;
	}

	public final String getInitials() {
		String s = (firstName.length() > 0 ? firstName.substring(0, 1) : "")
				+ (lastName.length() > 0 ? lastName.substring(0, 1) : "");
		return s.toUpperCase();
	}

	/**
	 * The member id shown on the profile.
	 */
	public final String getPassword() {
		return memberId;
	}

	public final String getRecordIdText() {
		return recordId;
	}

	public final String getTimeAText() {
		return RunSummary.formatTime(timeA);
	}

	public final String getTimeBText() {
		return RunSummary.formatTime(timeB);
	}

	public final String getDistance1Text() {
		return String.format("%.1f km", distance1 / 1000.0);
	}

	public final String getDistance2Text() {
		return String.format("%.1f km", distance2 / 1000.0);
	}
}
