/*
 * VideoView that tells an optional listener when playback is started or paused. The callback runs
 * after the superclass call, on the thread that called start or pause.
 */
package dk.jaldedex.common.objects;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class BLVideoView extends VideoView {

    private PlayPauseListener playPauseListener;

    public BLVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BLVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BLVideoView(Context context) {
        super(context);
    }

    public interface PlayPauseListener {
        void onPlay();
        void onPause();
    }

    /**
     * One listener at a time; passing null stops the callbacks.
     */
    public void setPlayPauseListener(PlayPauseListener listener) {
        playPauseListener = listener;
    }

    @Override
    public void start() {
        super.start();
        if (playPauseListener != null) playPauseListener.onPlay();
    }

    @Override
    public void pause() {
        super.pause();
        if (playPauseListener != null) playPauseListener.onPause();
    }

}
