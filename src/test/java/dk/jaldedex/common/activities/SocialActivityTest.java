package dk.jaldedex.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.util.DiskCache;
import dk.jaldedex.resources.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The social wall, photo sets, the photo browser and the photos screen, on the stand-in server's feeds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class SocialActivityTest {

    /** Runs the main looper (and its clock) until the condition holds: feeds load on other threads. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A drawer row opening this screen (BaseDrawerActivity.openMenuItem). */
    static <T extends Activity> T openRow(Class<T> screen, String title, String extra, String value) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("dk.jaldedex.navigation.drawer", true).putExtra(Intent.EXTRA_TITLE, title);
        if (extra != null) intent.putExtra(extra, value);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The tab's page, once it has been made. */
    private static SocialFragment tab(FragmentActivity wall, int position) {
        ((ViewPager) wall.findViewById(R.id.pager)).setCurrentItem(position);
        waitUntil(() -> wall.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position) != null);
        return (SocialFragment) wall.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /** The text the view with this id shows in each row the adapter makes. */
    static List<String> column(Adapter adapter, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView text = adapter.getView(i, null, null).findViewById(id);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    /** The wall's first tab merges the five sources newest first; the Instagram tab shows only its own. */
    @Test
    public void wallMergesSourcesByDateAndSourceTabShowsItsOwn() {
        SocialActivity wall = openRow(SocialActivity.class, "Social", null, null);
        SocialFragment all = tab(wall, 0);
        // 3 Facebook posts, 2 tweets (not the retweet), 2 Instagram images (not the video), 2 videos, 3 Flickr sets
        waitUntil(() -> all.adapter.getCount() == 12);
        assertEquals(Arrays.asList("Start of the City Half #spartarace", "Leaders past 10 km at the City Half #spartarace",
                "The half marathon is under way. Follow the runners live in the app!", "Forest Run finish line",
                "Ready for the half marathon today #spartarace", "Bag drop opens at 07:30 tomorrow on the City Hall Square.",
                "A look at the half marathon course."), column(all.adapter, R.id.detail).subList(0, 7));

        SocialFragment instagram = tab(wall, 3);
        assertEquals(Arrays.asList("Start of the City Half #spartarace", "Forest Run finish line"), column(instagram.adapter, R.id.detail));
    }

    /** The Flickr tab's set with this title opened as a tap on it does, its photos loaded. */
    private static PhotoSetActivity openSet(String title) {
        PhotoActivity photos = openRow(PhotoActivity.class, "Photos", "social.xml", "photo.xml");
        SocialFragment flickr = tab(photos, 0);
        waitUntil(() -> column(flickr.adapter, R.id.photoCount).contains("3 photos"));
        int row = column(flickr.adapter, R.id.title).indexOf(title);
        flickr.onItemClick(null, null, row, row);
        Intent intent = shadowOf(photos).getNextStartedActivity();
        PhotoSetActivity set = Robolectric.buildActivity(PhotoSetActivity.class, intent).setup().get();
        GridView grid = set.findViewById(R.id.photoGrid);
        waitUntil(() -> grid.getAdapter().getCount() > 0);
        return set;
    }

    /** The photo row's screen lists the Flickr sets with their counts and stops its progress. */
    @Test
    public void photosListSetsWithTheirCounts() {
        PhotoActivity photos = openRow(PhotoActivity.class, "Photos", "social.xml", "photo.xml");
        assertEquals("Photos", photos.getSupportActionBar().getTitle());
        SocialFragment flickr = tab(photos, 0);
        waitUntil(() -> column(flickr.adapter, R.id.photoCount).containsAll(Arrays.asList("2 photos", "3 photos", "1 photos")));
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()); // the last set's task has sorted the list
        assertEquals(Arrays.asList("310 views", "240 views", "95 views"), column(flickr.adapter, R.id.viewCount));
    }

    /** A tapped photo set shows its photos in the grid under its title. */
    @Test
    public void photoSetShowsItsPhotos() {
        PhotoSetActivity set = openSet("Forest Run - finish");
        assertEquals("FOREST RUN - FINISH", set.getSupportActionBar().getTitle());
        assertEquals(3, ((GridView) set.findViewById(R.id.photoGrid)).getAdapter().getCount());
    }

    /** A tapped photo opens the browser there; it pages on and shares the photo shown with the message. */
    @Test
    public void browserPagesThroughPhotosAndSharesOne() throws Exception {
        PhotoSetActivity set = openSet("Forest Run - finish");
        GridView grid = set.findViewById(R.id.photoGrid);
        grid.performItemClick(grid, 1, 1);
        // the participant page hands on a share message with its photos
        Intent intent = shadowOf(set).getNextStartedActivity().putExtra("dk.jaldedex.photoset_message", "My finish");
        PhotoSetBrowserActivity browser = Robolectric.buildActivity(PhotoSetBrowserActivity.class, intent).setup().get();
        ViewPager pager = browser.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        File cached = new DiskCache(browser).getFile("https://results.example/img/flickr_53113.jpg", true);
        waitUntil(cached::exists);

        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent share = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("My finish", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(new File(share.<android.net.Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath()).length() > 0);
    }
}
