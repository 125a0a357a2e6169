package dk.jaldedex.common.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceFragment;

import dk.jaldedex.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A7: the settings screen, started as the drawer row "settings" starts it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void showsItsTitleAndTheAppVersion() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        assertEquals("Settings", settings.getSupportActionBar().getTitle());
        PreferenceFragment preferences = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals("1.0.1", preferences.findPreference("pref_version").getSummary());
    }
}
