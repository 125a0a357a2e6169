package dk.jaldedex.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import dk.jaldedex.spartaraces.MainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A2: when the app comes to the foreground, a newer config.xml on the server brings the files it lists. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void aNewerConfigOnTheServerDownloadsTheFilesItLists() throws Exception {
        // The tests' server serves an old config.xml (pom.xml); this one serves a newer.
        String served = System.getProperty("stubserver.configVersion");
        System.setProperty("stubserver.configVersion", "2099-01-01 00:00:00");
        try {
            Context app = RuntimeEnvironment.getApplication();
            // The user opens the app; the download runs in the background. The main looper is not
            // run after it, so the restart that follows a complete download does not happen here.
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            home.onBackPressed();
            for (int i = 0; i < 200 && !App.getPrefs().contains("config_pref_version"); i++) {
                Thread.sleep(50);
            }

            assertEquals("2099-01-01 00:00:00", App.getPrefs().getString("config_pref_version", ""));
            for (String name : new String[] {"main.xml", "menu.xml", "rightmenu.xml", "home.xml", "program.xml", "news.xml"}) {
                assertTrue(name, new File(app.getFilesDir(), name).length() > 0);
            }
            assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "program.xml").toPath())).contains("Sparta Night Trail"));
        } finally {
            System.setProperty("stubserver.configVersion", served);
        }
    }
}
