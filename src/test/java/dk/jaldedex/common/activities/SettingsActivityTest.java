/*
 * Starts the settings screen directly and checks its action bar title and the version summary. It
 * then turns the beacons switch on while Play services are reported missing and alert logging is
 * enabled. It expects an error dialog, and the stored preference stays off. The Play services
 * result and the logger flags are static, so they are restored in a finally block.
 */
package dk.jaldedex.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.analytics.FirebaseAnalytics;

import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubplay.ShadowPlayServicesUtil;

/** The settings screen, started as the drawer row "settings" starts it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * All checks share one started activity, because the beacons step needs the preference
     * fragment it has already set up.
     */
    @Test
    public void showsItsTitleAndTheAppVersionAndTheBeaconsSwitchNeedsPlayServices() {
        // The intent carries no drawer extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        assertEquals("Settings", settings.getSupportActionBar().getTitle());
        PreferenceFragment preferences = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        // The version preference's summary shows the app version.
        assertEquals("1.0.1", preferences.findPreference("pref_version").getSummary());

        // With alert logging on, as the server's config sends it (Analytics 1023), on a phone without Play services
        ShadowPlayServicesUtil.result = ConnectionResult.SERVICE_MISSING;
        // Logging needs a Firebase instance as well as the flags, so both are set.
        AnalyticsLogger.setFirebaseAnalytics(FirebaseAnalytics.getInstance(settings));
        AnalyticsLogger.setEnabledFlags(1023);
        // The switch is flipped through the preference API, just as a tap would change it.
        try {
            ((SwitchPreference) preferences.findPreference("pref_beacons_enabled")).setChecked(true);
        } finally {
            // The shared static state is reset even if setChecked throws, so later tests see
            // logging off and Play services present.
            AnalyticsLogger.setEnabledFlags(0);
            ShadowPlayServicesUtil.result = ConnectionResult.SUCCESS;
        }
        // The error dialog is read after the switch change.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Google Play services error", shadowOf(dialog).getTitle());
        // The default here is true, so false means the off value was stored rather than the key
        // being missing.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("pref_beacons_enabled", true));
    }
}
