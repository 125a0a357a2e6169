package dk.jaldedex.common.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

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
}
