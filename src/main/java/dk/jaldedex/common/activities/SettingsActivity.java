/*
 * Shows the preference screen and keeps the beacon setting consistent with Play Services. The
 * activity listens to the default shared preferences from onCreate to onDestroy. If
 * "pref_beacons_enabled" is switched on while checkPlayServices(true) fails, the activity writes
 * it back to false. SettingsFragment loads the preferences XML and fills the summaries of the
 * version and config entries.
 */
package dk.jaldedex.common.activities;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import dk.jaldedex.resources.R;

public class SettingsActivity extends BaseDrawerActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            // Each summary is filled only when its key exists in the loaded XML.
            Preference versionCodePreference = findPreference("pref_version");
            if (versionCodePreference != null) {
                try {
                    PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    // The summary reads versionName followed by a dot and versionCode; for example
                    // "2.4" and 57 give "2.4.57".
                    versionCodePreference.setSummary(String.format("%s.%d", pi.versionName, pi.versionCode));
                } catch (PackageManager.NameNotFoundException ex) {
                    ex.printStackTrace();
                }
            }

            Preference configVersionPreference = findPreference("pref_config");
            if (configVersionPreference != null) {
                // Shows the Remote Config string stored under BL_CFG_VERSION.
                configVersionPreference.setSummary(FirebaseRemoteConfig.getInstance().getString("BL_CFG_VERSION"));
            }

        }

        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
            s.equals("pref_beacons_enabled");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showSettings();

        if (getResources().getBoolean(R.bool.config_enableUpperCaseHeaders)) {
            setActionBarTitle(getString(R.string.app_settings).toUpperCase());
        } else {
            setTitleFromResource(R.string.app_settings);
        }

        // Registered here and unregistered in onDestroy, so the listener is attached only while
        // the activity exists.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen with the same fade-out as the home button.
        finish();
        overridePendingTransition(R.anim.hold, R.anim.fade_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.hold, R.anim.fade_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Writing false fires this listener again, but getBoolean then returns false, so the check
        // does not repeat. commit() saves synchronously.
        if (s.equals("pref_beacons_enabled") && sharedPreferences.getBoolean(s, false) && !checkPlayServices(true)) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("pref_beacons_enabled", false);
            editor.commit();
        }

    }

}
