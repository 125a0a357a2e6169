/*
 * Stores a user's role for an event, either participant with a linked Participant or spectator,
 * and persists it as JSON in shared preferences. loadProfile returns the saved profile only while
 * its event id matches the app data store's event. Otherwise it saves a fresh role-0 profile and
 * returns a new one. The parcel form carries only the ids, role, name and place, not the linked
 * Participant.
 */
package dk.jaldedex.common.data;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

public class ParticipantProfile implements Parcelable
{
    public int role;
    private int eventId;
    public int profileId;
    public String fullName;
    public String place;
    public Participant participant;

    public ParticipantProfile(int role, int eventId)
    {
        this.role = role;
        this.eventId = eventId;
        // With no linked participant, the profile id defaults to the event id.
        this.profileId = eventId;
        this.fullName = "";
    }

    public ParticipantProfile(Participant participant, int profileId, int eventId)
    {
        // Role 2 marks a participant profile, as getRole shows.
        this.role = 2;
        this.eventId = eventId;
        this.profileId = profileId;
        // Place is kept as text, so place 7 becomes "7".
        this.place = String.valueOf(participant.place);
        this.fullName = participant.getFullName();
        this.participant = participant;
    }

    /**
     * Constructor used by CREATOR
     */
    public ParticipantProfile(Parcel source)
    {
        // Reads in writeToParcel's order. participant is not parcelled and stays null.
        eventId = source.readInt();
        profileId = source.readInt();
        role = source.readInt();
        fullName = source.readString();
        place = source.readString();
    }

    public final String getRole()
    {
        // Any role other than 2, including the 0 used for new profiles, reads as spectator.
        if(role == 2) return "participant";
        else return "spectator";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(eventId);
        dest.writeInt(profileId);
        dest.writeInt(role);
        dest.writeString(fullName);
        dest.writeString(place);
    }

    /**
     * Creator
     */
    public static final Creator<ParticipantProfile> CREATOR = new Creator<ParticipantProfile>()
    {

        @Override
        public ParticipantProfile createFromParcel(Parcel source)
        {
            return new ParticipantProfile(source);
        }

        @Override
        public ParticipantProfile[] newArray(int size)
        {
            return new ParticipantProfile[size];
        }
    };

    /**
     * Shared Preferences code
     */
    public static ParticipantProfile loadProfile(int eventId)
    {
        SharedPreferences preferences = App.getPrefs();
        // The preference key comes from remote config, so loading and saving use whichever key is
        // currently configured.
        String key = FirebaseRemoteConfig.getInstance().getString("BL_SIMPLE_PROFILE_KEY");
        String json = preferences.getString(key, null);
        ParticipantProfile contact = null;
        if (json != null)
        {
            // Gson fills the fields directly, including the private eventId and the nested
            // participant.
            contact = new Gson().fromJson(json, ParticipantProfile.class);
            // A profile stored for another event is discarded and replaced by a fresh one
            if (contact.eventId != App.getDataStore().eventId)
            {
                contact = null;
                // On a mismatch the default image URL is also cleared, and a role-0 profile for
                // the current event is stored.
                App.setDefaultImageUrl("");
                saveProfile(new ParticipantProfile(0, App.getDataStore().eventId));
            }
        }
        // When nothing was stored or the stored profile was discarded, the result is a role-0
        // profile for the eventId argument, which may differ from the data store's event id.
        return contact != null ? contact : new ParticipantProfile(0, eventId);
    }

    public static void saveProfile(ParticipantProfile profile)
    {
        String json = new Gson().toJson(profile);
        String key = FirebaseRemoteConfig.getInstance().getString("BL_SIMPLE_PROFILE_KEY");
        App.getPrefs().edit().putString(key, json).apply();
    }
}
