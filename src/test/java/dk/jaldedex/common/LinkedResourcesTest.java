/*
 * Checks under Robolectric that a string read through the shared resources R class gives the app's
 * name, and that this id equals the one in the app package's R class, so both generated R classes
 * index the same linked resources.
 */
package dk.jaldedex.common;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import dk.jaldedex.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** R (made by aapt), the linked resources and Robolectric agree. */
@RunWith(RobolectricTestRunner.class)
public class LinkedResourcesTest {

    @Test
    public void readsAnAppStringThroughR() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Sparta Races", context.getString(R.string.app_name));
        assertEquals(dk.jaldedex.spartaraces.R.string.app_name, R.string.app_name);
    }
}
