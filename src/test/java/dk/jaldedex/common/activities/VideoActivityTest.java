package dk.jaldedex.common.activities;

import static dk.jaldedex.common.activities.SocialActivityTest.column;
import static dk.jaldedex.common.activities.SocialActivityTest.openRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import dk.jaldedex.common.data.App;
import dk.jaldedex.resources.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Videos, the video player and the media player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public class VideoActivityTest {

    /** Taps the list row at this position, then the play button of its details; returns what that starts. */
    private static Intent play(VideoActivity videos, int row) {
        StickyListHeadersListView list = videos.findViewById(R.id.list);
        list.getWrappedList().performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
        videos.findViewById(R.id.videoPlay).performClick();
        return shadowOf(videos).getNextStartedActivity();
    }

    /** The media row lists the videos; a video row's play button opens the player on its URL. */
    @Test
    public void videoRowOpensPlayerWithItsUrl() {
        VideoActivity videos = openRow(VideoActivity.class, "Videos", null, null);
        StickyListHeadersListView list = videos.findViewById(R.id.list);
        assertEquals(Arrays.asList("Finish line camera", "Course preview"), column(list.getAdapter(), R.id.title));

        Intent intent = play(videos, 0);
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Finish line camera", ((TextView) videos.findViewById(R.id.videoTitle)).getText().toString());
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.video);
        assertEquals("https://results.example/video/city_finish.mp4", shadowOf(video).getVideoURIString());
        assertEquals("Finish line camera", player.getSupportActionBar().getTitle());
    }

    /** A runner passing a camera inside its time window gets the video button; its stream list plays that camera. */
    @Test
    public void participantVideoOpensStreamInItsWindow() {
        // out after 5 km: no finish video link for him, but he passed the 5 km camera within 9:10-9:45
        ParticipantActivity page = ResultsScreens.openParticipant("Erik Dahl");
        View button = page.findViewById(R.id.video_button);
        ResultsScreens.waitUntil(button::isEnabled);
        button.performClick();
        VideoActivity videos = Robolectric.buildActivity(VideoActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        StickyListHeadersListView list = videos.findViewById(R.id.list);
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            headers.add(((TextView) list.getAdapter().getHeaderView(i, null, list)).getText().toString());
        assertEquals(Arrays.asList("5 km camera"), headers);
        Intent intent = play(videos, 0);
        assertEquals("https://results.example/video/forest_5k.mp4", intent.getStringExtra("dk.jaldedex.video_path"));
    }

    /** A finisher's video button opens the finish video at the link the event's video address answers. */
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS for the https stand-in server in this JVM
    public void finisherVideoOpensFinishLink() {
        ParticipantActivity page = ResultsScreens.openParticipant("Mads Holm");
        ResultsScreens.waitUntil(() -> !page.videoUrl.isEmpty());
        page.findViewById(R.id.video_button).performClick();
        assertEquals("https://results.example/video/forest_finish.mp4", shadowOf(page).getNextStartedActivity().getDataString());
    }

    /** The media player plays the local file it is given once the player is prepared and sized. */
    @Test
    public void mediaPlayerPlaysLocalFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "finish.mp4");
        new FileOutputStream(file).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPlayerActivity.class)
                .putExtra("dk.jaldedex.media_path", file.getPath());
        MediaPlayerActivity screen = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        SurfaceView surface = screen.findViewById(R.id.surface);
        SurfaceHolder holder = surface.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(holder);
        MediaPlayer player = players.get(0);
        // the player reports itself prepared on the looper, and the platform reports the video's size
        shadowOf(Looper.getMainLooper()).idle();
        screen.onVideoSizeChanged(player, 640, 360);
        assertTrue(player.isPlaying());
        assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());
    }
}
