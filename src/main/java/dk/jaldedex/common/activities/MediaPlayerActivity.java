/*
 * Plays the media file whose path arrives in the launching intent's extras, drawing it on a
 * SurfaceView. onCreate registers the activity as the surface callback and reads the path.
 * surfaceCreated builds and prepares a MediaPlayer for that path. Playback starts only after both
 * onPrepared and a non-zero onVideoSizeChanged have arrived, in either order, and the surface has
 * been sized to the video. Pausing or destroying releases the player and clears the prepared and
 * size flags.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import dk.jaldedex.app.R;

public class MediaPlayerActivity extends BaseDrawerActivity implements
		OnBufferingUpdateListener, OnCompletionListener,
		OnPreparedListener, OnVideoSizeChangedListener, SurfaceHolder.Callback {

	private MediaPlayer mediaPlayer;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private String mediaPath;
	private int videoWidth;
	private int videoHeight;
	/**
	 * Together with prepared, this forms a start gate: each callback sets its own flag and starts
	 * playback only if the other flag is already set.
	 */
	private boolean videoSizeKnown = false;
	private boolean prepared = false;

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		// Do nothing
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Do nothing
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupToolbar(R.layout.media_player);

		surfaceView = findViewById(R.id.surface);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// A missing extra leaves the path as the empty string.
		mediaPath = bundle.getString("dk.jaldedex.media_path", "");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releasePlayer();
		resetState();
	}

	@Override
	public void onPause() {
		super.onPause();
		releasePlayer();
		resetState();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// Whichever of this and onVideoSizeChanged arrives second is the one that starts playback.
		if (prepared && videoSizeKnown) {
			startPlayback();
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// A zero width or height is only logged and leaves the gate closed, so a stream that never
		// reports a non-zero size is never started.
		if (width != 0 && height != 0) {
			videoSizeKnown = true;
			videoWidth = width;
			videoHeight = height;
			if (prepared && videoSizeKnown) {
				startPlayback();
			}
		} else {
			Log.e("MediaPlayer", "invalid video width(" + width + ") or height(" + height + ")");
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
		// do nothing
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		// Clears flags left from an earlier surface before the new player reports anything.
		resetState();
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(mediaPath);
			// This uses the field, not the parameter of the same name.
			mediaPlayer.setDisplay(this.surfaceHolder);
			// prepare() is synchronous, but its onPrepared comes through the player's event handler
			// on this looper, so it reaches the listener set below.
			mediaPlayer.prepare();
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		} catch (Exception e) {
			// Any failure in setup or prepare is only logged; the player is not started and is
			// released later in onPause or onDestroy.
			Log.e("MediaPlayer", "error: " + e.getMessage(), e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// do nothing
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			// Nulling the field makes a second call a no-op, as when onPause is followed by
			// onDestroy.
			mediaPlayer = null;
		}
	}

	private void resetState() {
		videoWidth = 0;
		videoHeight = 0;
		prepared = false;
		videoSizeKnown = false;
	}

	private void startPlayback() {
		// Sizes the surface buffers to the reported video first; a 640x360 report gives a 640x360
		// surface.
		surfaceHolder.setFixedSize(videoWidth, videoHeight);
		mediaPlayer.start();
	}
}
