package dk.jaldedex.common.activities;

import static dk.jaldedex.common.activities.ContentScreens.column;
import static dk.jaldedex.common.activities.ContentScreens.download;
import static dk.jaldedex.common.activities.ContentScreens.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import dk.jaldedex.common.data.App;
import dk.jaldedex.resources.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class PostActivityTest {

    /** F7: the post row lists post.xml's posts; a web post opens in the app, a browser post outside it. */
    @Test
    public void listsThePostsAndOpensThem() throws Exception {
        download("post.xml");
        PostActivity posts = open(PostActivity.class, "post.xml", "post.xml");
        StickyListHeadersListView list = posts.findViewById(R.id.list);
        assertEquals(Arrays.asList("City Half today", "Night Trail", "Terms"), column(list.getAdapter(), list, R.id.post_title));
        assertEquals("Registration is open", column(list.getAdapter(), list, R.id.post_details).get(1));

        posts.onItemClick(null, null, 0, 0);
        Intent page = shadowOf(posts).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://results.example/pages/course.html", page.getStringExtra("dk.jaldedex.url_string"));
        posts.onItemClick(null, null, 1, 1);
        assertEquals("https://results.example/pages/register.html?eventid=4103", shadowOf(posts).getNextStartedActivity().getDataString());
    }
}
