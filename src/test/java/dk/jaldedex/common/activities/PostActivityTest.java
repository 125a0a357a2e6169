package dk.jaldedex.common.activities;

import static dk.jaldedex.common.activities.ContentScreens.column;
import static dk.jaldedex.common.activities.ContentScreens.open;
import static dk.jaldedex.common.activities.ContentScreens.status;
import static dk.jaldedex.common.activities.ResultsScreens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import dk.jaldedex.common.data.App;
import dk.jaldedex.common.util.FileUtils;
import dk.jaldedex.resources.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class PostActivityTest {

    /** The post row lists the bundled posts (no content update brings a post file) with their pictures; a web post opens in the app, a browser post outside it, on pages the server serves. */
    @Test
    public void listsThePostsAndOpensThem() throws Exception {
        PostActivity posts = open(PostActivity.class, "post.xml", "post.xml");
        StickyListHeadersListView list = posts.findViewById(R.id.list);
        assertEquals(Arrays.asList("Registration is open", "New obstacles", "Thank you, volunteers"), column(list.getAdapter(), list, R.id.post_title));
        ImageView picture = list.getAdapter().getView(0, null, list).findViewById(R.id.post_thumb);
        waitUntil(() -> picture.getDrawable() != null);
        assertEquals(64, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth()); // the server's picture, not the 24 px default

        posts.onItemClick(null, null, 0, 0);
        Intent page = shadowOf(posts).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(200, status(page.getStringExtra("dk.jaldedex.url_string")));
        posts.onItemClick(null, null, 1, 1);
        assertEquals(200, status(shadowOf(posts).getNextStartedActivity().getDataString()));
        posts.onItemClick(null, null, 2, 2);
        assertEquals(200, status(shadowOf(posts).getNextStartedActivity().getStringExtra("dk.jaldedex.url_string")));
    }

    /** A post file stored cut off (an interrupted content update) opens the post row empty instead of crashing it. */
    @Test
    public void cutOffPostFileOpensEmpty() {
        App.getDataStore(); // a first start clears stored files
        FileUtils.writeFileText(RuntimeEnvironment.getApplication(),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CONTENT><CONFIG>Posts</CONFIG>\n<LANGUAGE><CODE>en</CODE>", "post.xml");
        PostActivity posts = open(PostActivity.class, "post.xml", "post.xml");
        StickyListHeadersListView list = posts.findViewById(R.id.list);
        assertNull(list.getAdapter());
        assertEquals(View.VISIBLE, posts.findViewById(R.id.empty).getVisibility());
    }
}
