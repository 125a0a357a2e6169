/*
 * Builds a menu with two sections of 2 and 3 rows and checks how the left drawer and the profile
 * drawer flatten it into list positions. The left drawer puts one header first, then for each
 * section a title row and its rows: 1 + (1 + 2) + (1 + 3) = 8. The profile drawer inserts a
 * profile row at position 1, which shifts every later row down by one.
 */
package dk.jaldedex.common.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import dk.jaldedex.common.data.ContentGroup;
import dk.jaldedex.common.data.ContentRow;
import dk.jaldedex.common.data.ContentSection;
import dk.jaldedex.common.data.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drawer lists' rows: header, then per section its title row and its rows; the profile drawer has its profile row second. */
@RunWith(RobolectricTestRunner.class)
public class DrawerListAdapterTest {

    /**
     * The two sections have different sizes, so a wrong per-section offset shows up in the
     * positions checked below.
     */
    private static ContentGroup menu() {
        ContentGroup group = new ContentGroup();
        for (String[] titles : new String[][] {{"Home", "Results"}, {"Map", "Pace", "News"}}) {
            ContentSection section = new ContentSection();
            for (String title : titles) {
                ContentRow row = new ContentRow();
                row.title = title;
                section.addRow(row);
            }
            group.addSection(section);
        }
        return group;
    }

    @Test
    public void theLeftDrawerHasAHeaderAndATitleRowPerSection() {
        Context context = RuntimeEnvironment.getApplication();
        DrawerListAdapter drawer = new DrawerListAdapter(context, menu());

        // Positions: 0 header, 1 title, 2 Home, 3 Results, 4 title, 5 Map, 6 Pace, 7 News.
        assertEquals(8, drawer.getCount());
        assertEquals(0, drawer.getItemViewType(0));
        // Header and title rows carry no ContentRow, so getItem returns null for them.
        assertNull(drawer.getItem(0));
        assertEquals(1, drawer.getItemViewType(1));
        assertNull(drawer.getItem(1));
        assertEquals("Results", ((ContentRow) drawer.getItem(3)).title);
        assertEquals(1, drawer.getItemViewType(4));
        assertEquals("Map", ((ContentRow) drawer.getItem(5)).title);
        assertEquals("News", ((ContentRow) drawer.getItem(7)).title);
    }

    @Test
    public void theProfileDrawerShowsTheProfileRowSecond() {
        Context context = RuntimeEnvironment.getApplication();
        ProfileDrawerListAdapter drawer = new ProfileDrawerListAdapter(context, menu(), new Profile());

        // The 8 rows of the left drawer plus the profile row, which has its own view type 3.
        assertEquals(9, drawer.getCount());
        assertEquals(3, drawer.getItemViewType(1));
        assertNull(drawer.getItem(1));
        assertEquals(1, drawer.getItemViewType(2));
        // Home moves from position 2 to 3, behind the profile row and the first title row.
        assertEquals("Home", ((ContentRow) drawer.getItem(3)).title);
        assertEquals("News", ((ContentRow) drawer.getItem(8)).title);
    }
}
