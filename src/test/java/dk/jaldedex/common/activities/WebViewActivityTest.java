package dk.jaldedex.common.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import dk.jaldedex.common.data.App;
import dk.jaldedex.resources.R;
import dk.jaldedex.spartaraces.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A webview row of the drawer opens the in-app browser on its page. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void aWebviewRowShowsItsPageUnderItsTitle() {
        App.setSelectedEventId(0); // a fresh start: App keeps the event in a static field across tests
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.feature_button5).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        home.onBackPressed();

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Course", page.getSupportActionBar().getTitle());
        WebView view = page.findViewById(R.id.webview);
        assertEquals("https://results.example/pages/course.html", shadowOf(view).getLastLoadedUrl());
    }
}
