package dk.jaldedex.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.ParticipantProfile;
import dk.jaldedex.resources.R;

/**
 * Start screen where the user chooses between a spectator profile and a participant profile.
 * Spectator builds and saves a profile and returns it straight away. Participant opens either
 * EventBarActivity in search mode, for multi-event use, or SearchProfileActivity for the default
 * event, with request code 100. onActivityResult then forwards the chosen profile to this screen's
 * own caller. An entry id in the extras skips the choice and starts the participant flow directly.
 */
public class SimpleProfileSelectActivity extends BaseActivity {

	private int entryId = 0;
	private boolean multiEvent = false;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setupToolbar(R.layout.profile_select_activity);
		
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            multiEvent = bundle.getBoolean("dk.jaldedex.multi_event", false);
            entryId = bundle.getInt("dk.jaldedex.entry_id", 0);
            // Starts the participant flow at once; the view argument is not read, so passing null
            // is harmless.
            if (entryId > 0) {
                onParticipantButtonClick(null);
            }
        }
	}	

	public void onSpectatorButtonClick(View view) {
        ParticipantProfile profile = new ParticipantProfile(1, App.getDataStore().eventId);
        // Store spectator.
        ParticipantProfile.saveProfile(profile);
        // The spectator profile's profileId becomes the selected event id before the profile is
        // returned.
        App.setSelectedEventId(profile.profileId);
        Intent intent = new Intent();
        intent.putExtra("dk.jaldedex.profile", profile);
        setResult(Activity.RESULT_OK,intent);
        super.onBackPressed();
	}
	
	public void onParticipantButtonClick(View view) {
		// Not connected launch alert.
		if (!isNetworkConnected()) {
			showDialogFromResources(R.string.app_no_network_alert_title, R.string.app_no_network_alert_message, "app_no_network_alert");
			return;		
		}
		Intent intent;
		if (multiEvent) {
            intent = new Intent(getApplicationContext(), EventBarActivity.class);
            intent.putExtra("dk.jaldedex.search_mode", true);
		} else {
            // SearchProfileActivity reads App.getCurrentEvent(), so the default event must be set
            // as current before it starts.
            App.setCurrentEvent(App.getDefaultEvent());
            intent = new Intent(getApplicationContext(), SearchProfileActivity.class);
            intent.putExtra("dk.jaldedex.event_id", App.getDataStore().eventId);
            if (entryId > 0) {
                intent.putExtra("dk.jaldedex.entry_id", entryId);
            	// Cleared after being forwarded, so the entry id is passed on only once.
            	entryId = 0;
            }
		}
        startActivityForResult(intent, 100);
        overridePendingTransition(R.anim.fade_in, R.anim.hold);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only an OK result for request 100 is handled; on cancel this screen stays open.
        if ((requestCode == 100) && (resultCode == Activity.RESULT_OK)) {

            // Retrieve profile.
            ParticipantProfile profile = intent.getParcelableExtra("dk.jaldedex.profile");
            App.setSelectedEventId(profile.profileId);

            Intent broadcastIntent = new Intent();
            broadcastIntent.putExtra("dk.jaldedex.profile", profile);
            setResult(Activity.RESULT_OK, broadcastIntent);
            // Closes this screen, passing the profile on to its caller under the same extra key.
            super.onBackPressed();
        }
    }

 }
