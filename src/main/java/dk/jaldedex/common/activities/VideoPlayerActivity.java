package dk.jaldedex.common.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;

import dk.jaldedex.common.objects.BLVideoView;
import dk.jaldedex.common.util.AnalyticsLogger;
import dk.jaldedex.resources.R;

/**
 * Plays the video at the URL dk.jaldedex.video_path under the title dk.jaldedex.video_title, from
 * dk.jaldedex.video_seek_to milliseconds on, with the platform's playback controls.
 */
public class VideoPlayerActivity extends BaseDrawerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar(R.layout.video_player);

        Intent intent = getIntent();
        setActionBarTitle(intent.getStringExtra("dk.jaldedex.video_title"));

        BLVideoView videoView = (BLVideoView) findViewById(R.id.video);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(intent.getStringExtra("dk.jaldedex.video_path")));
        videoView.seekTo(intent.getIntExtra("dk.jaldedex.video_seek_to", 0));
        videoView.start();
    }

    /**
     * Logs the video by its id (its resolved URL) and title.
     */
    @Override
    public void logScreenView() {
        Intent intent = getIntent();
        AnalyticsLogger.logScreenView(getScreenName(), getSimpleClassName(), null,
                intent.getStringExtra("dk.jaldedex.video_id"), intent.getStringExtra("dk.jaldedex.video_title"));
    }
}
