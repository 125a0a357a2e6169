package dk.jaldedex.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import dk.jaldedex.spartaraces.MainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** When the app comes to the foreground, a newer config.xml on the server brings the files it lists. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void aNewerConfigOnTheServerDownloadsTheFilesItLists() throws Exception {
        // The tests' server serves an old config.xml (pom.xml); this one serves a newer.
        String served = System.getProperty("stubserver.configVersion");
        System.setProperty("stubserver.configVersion", "2099-01-01 00:00:00");
        try {
            Context app = RuntimeEnvironment.getApplication();
            leaveOnlyThisAppObservingTheProcess(app);
            // As at the start of the app's process (the manifest's provider), then the user opens the app.
            Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "dk.jaldedex.spartaraces.lifecycle-process");
            // The download runs in the background; the main looper isn't run after it, so the
            // restart that follows a complete download doesn't happen here.
            ExecutorService background = Executors.newCachedThreadPool();
            ShadowPausedAsyncTask.overrideExecutor(background);
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).create().start();
            home.get().onBackPressed();
            background.shutdown();
            background.awaitTermination(30, TimeUnit.SECONDS);

            assertEquals("2099-01-01 00:00:00", App.getPrefs().getString("config_pref_version", ""));
            for (String name : new String[] {"main.xml", "menu.xml", "rightmenu.xml", "home.xml", "program.xml", "news.xml"}) {
                assertTrue(name, new File(app.getFilesDir(), name).length() > 0);
            }
            assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "program.xml").toPath())).contains("Sparta Night Trail"));
            // The app leaves the foreground, so the process lifecycle does not start the apps of later tests.
            home.stop();
        } finally {
            System.setProperty("stubserver.configVersion", served);
        }
    }

    /**
     * Robolectric makes a new app for each test in one JVM, and the apps of earlier tests still
     * observe the one process lifecycle; on a phone there is one app per process.
     */
    private static void leaveOnlyThisAppObservingTheProcess(Context app) throws Exception {
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        Field map = LifecycleRegistry.class.getDeclaredField("mObserverMap");
        map.setAccessible(true);
        List<LifecycleObserver> others = new ArrayList<>();
        for (Object entry : (Iterable<?>) map.get(process)) {
            Object observer = ((Map.Entry<?, ?>) entry).getKey();
            if (observer != app) others.add((LifecycleObserver) observer);
        }
        for (LifecycleObserver observer : others) process.removeObserver(observer);
    }
}
