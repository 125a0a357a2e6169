package dk.jaldedex.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Parcel;

import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** At start the app uses the downloaded config.xml only when it is newer than the bundled one. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class AppConfigTest {

    private static AppConfig loadWithDownloaded(String version) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (OutputStream out = context.openFileOutput("config.xml", Context.MODE_PRIVATE)) {
            out.write(("<Config><Version>" + version + "</Version><MainEvent>4103</MainEvent></Config>").getBytes("UTF-8"));
        }
        return AppConfig.load(context);
    }

    @Test
    public void aNewerDownloadedConfigIsUsed() throws Exception {
        AppConfig.load(RuntimeEnvironment.getApplication()); // this build has started before
        AppConfig config = loadWithDownloaded("2099-01-01 00:00:00");

        assertEquals("2099-01-01 00:00:00", config.version);
        assertEquals(4103, config.eventId);
    }

    @Test
    public void anOlderDownloadedConfigGivesWayToTheBundledOne() throws Exception {
        AppConfig config = loadWithDownloaded("2020-01-01 00:00:00");

        assertEquals("2024-01-01 00:00:00", config.version);
        assertEquals(4102, config.eventId);
        assertEquals("Sparta City Half", config.places.get(0).title);
    }

    /** After an app update the downloaded files are deleted, so the bundled config is used, not the one parsed from them. */
    @Test
    public void anAppUpdateDropsTheDownloadedConfig() throws Exception {
        App.getPrefs().edit().putInt("config_pref_app_version", 0).commit();
        AppConfig config = loadWithDownloaded("2099-01-01 00:00:00");

        assertEquals("2024-01-01 00:00:00", config.version);
        assertNull(AppConfig.openFile(RuntimeEnvironment.getApplication(), "config.xml"));
    }

    /** A config passed in a parcel keeps its home and share URLs. */
    @Test
    public void aParcelKeepsTheHomeAndShareUrls() {
        AppConfig config = new AppConfig();
        config.homeUrl = "https://results.example/content/home.xml";
        config.shareUrl = "https://results.example/content/share.xml";
        config.infoUrl = "https://results.example/content/info.xml";
        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AppConfig copy = AppConfig.CREATOR.createFromParcel(parcel);

        assertEquals(config.homeUrl, copy.homeUrl);
        assertEquals(config.shareUrl, copy.shareUrl);
        assertEquals(config.infoUrl, copy.infoUrl);
    }
}
