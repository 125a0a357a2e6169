/*
 * Shows live race data for one participant and refreshes it in a loop. onCreate takes the
 * participant from an intent extra and the event from App, then starts loader 0, which fetches a
 * RaceTracker through EventResultsLoader. Each finished load binds the header views and list, then
 * calls scheduleReload. scheduleReload runs a CountDownTimer that ticks the session locally at the
 * poll interval and restarts the loader when it ends, while the participant is still in the race.
 * A heart rate read from App drives a blinking icon through a Handler; the pulse stops on pause
 * and the timer stops on stop.
 */
package dk.jaldedex.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import dk.jaldedex.app.R;
import dk.jaldedex.common.adapters.ULTrackerListAdapter;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.AppSettings;
import dk.jaldedex.common.data.Event;
import dk.jaldedex.common.data.EventResultsLoader;
import dk.jaldedex.common.data.Participant;
import dk.jaldedex.common.data.RaceTracker;
import dk.jaldedex.common.data.RunSummary;

import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ULTrackerActivity extends BaseDrawerActivity implements LoaderManager.LoaderCallbacks<RaceTracker> {

	private Participant participant;
	private Event event;
	/**
	 * Latest loaded tracker, null until the first load succeeds; the timer's local ticks are
	 * skipped while it is null.
	 */
	private RaceTracker session;

	private ULTrackerListAdapter adapter;
	private StickyListHeadersListView list;

	private TrackerViews views = null;
	private CountDownTimer timer = null;
	/**
	 * Set by the first non-null load so that later reloads run without the progress dialog.
	 */
	private boolean hasData = false;
	private boolean hrOn = false;
	/**
	 * True while pulseRunnable is posted; bind checks it so a second blink chain is never started.
	 */
	private boolean pulsing = false;

	private Handler pulseHandler = new Handler();
	/**
	 * Each run flips the icon and reposts itself after half a beat period: at a rate of 60 the
	 * delay is 60000 / 120 = 500 ms, so the icon goes on and off once per beat. The rate is read
	 * again on every run; a value of 0 or less ends the chain with the off icon shown.
	 */
	private Runnable pulseRunnable = new Runnable() {
		public void run() {
			if (App.getResultCode() > 0) {
				long rate = App.getResultCode();
				long delay = (60 * 1000) / (rate * 2);
				hrOn = !hrOn;
				if (hrOn) {
					views.hrOnImage.setVisibility(View.VISIBLE);
					views.hrOffImage.setVisibility(View.GONE);
				} else {
					views.hrOffImage.setVisibility(View.VISIBLE);
					views.hrOnImage.setVisibility(View.GONE);
				}
				pulseHandler.postDelayed(this, delay);
				pulsing = true;
			} else {
				views.hrOffImage.setVisibility(View.VISIBLE);
				views.hrOnImage.setVisibility(View.GONE);
				pulsing = false;
			}
		}
	};

	/**
	 * TrackerViews
	 */
	final class TrackerViews {
		TextView timeValue;
		private TextView distanceValue;
		TextView paceValue;
		TextView paceKmhValue;
		TextView hrValue;
		ImageView hrOnImage;
		ImageView hrOffImage;

		/**
		 * The four value views come from rootView; the two heart icons are looked up through the
		 * activity's findViewById.
		 */
		public TrackerViews(View rootView) {
			this.timeValue = rootView.findViewById(R.id.time_value);
			this.distanceValue = rootView.findViewById(R.id.distance_value);
			this.paceValue = rootView.findViewById(R.id.pace_value);
			this.paceKmhValue = rootView.findViewById(R.id.pace_kmh_value);
			this.hrValue = rootView.findViewById(R.id.hr_value);
			this.hrOnImage = findViewById(R.id.hr_on_image);
			this.hrOffImage = findViewById(R.id.hr_off_image);
		}

		/**
		 * State 2 shows live values and starts or stops blinking to match the heart rate. Any
		 * other state shows the label or time, a zero distance when nothing is recorded, a dash
		 * for heart rate, and always stops blinking.
		 */
		public void bind(RunSummary summary) {
			if (summary.getState() == 2) {
				this.timeValue.setText(summary.getElapsedText());
				this.distanceValue.setText(summary.getDistanceLabel(false));
				this.paceValue.setText(summary.getPaceText());
				this.paceKmhValue.setText(RunSummary.formatPace(summary.getPaceSeconds()));
				if (App.getResultCode() > 0) {
					this.hrValue.setText(String.format(Locale.US, "%d", App.getResultCode()));
					if (!pulsing) {
						pulseHandler.postDelayed(pulseRunnable, 0);
					}
				} else {
					this.hrValue.setText("-");
					if (pulsing) {
						pulseHandler.removeCallbacks(pulseRunnable);
						pulsing = false;
						hrOffImage.setVisibility(View.VISIBLE);
						hrOnImage.setVisibility(View.GONE);
					}
				}
			} else {
				this.timeValue.setText(summary.getLabelOrTime());
				this.distanceValue.setText(summary.getRecordedDistance() > 0
						? summary.getDistanceText(false) : String.format("%.02f", 0.0f));
				this.paceValue.setText(summary.getPaceText());
				this.paceKmhValue.setText(RunSummary.formatPace(summary.getPaceSeconds()));
				this.hrValue.setText("-");
				pulseHandler.removeCallbacks(pulseRunnable);
				pulsing = false;
				this.hrOffImage.setVisibility(View.VISIBLE);
				this.hrOnImage.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hide loading
	 */
	private void hideLoading(boolean immediate) {
		// startLoader passes true, so the progress dialog stays up until onLoadFinished or
		// onLoaderReset dismisses it with false.
		if (!immediate) {
			dismissProgress(250);
		}
	}

	private void startLoader() {
		// Offline, the user is told and a timer is scheduled, so the loader is retried when the
		// countdown ends.
		if (isNetworkConnected()) {
			// restartLoader drops the previous loader's result and fetches fresh data for the same
			// intent extras.
			LoaderManager.getInstance(this).restartLoader(0, getIntent().getExtras(), this);

			hideLoading(true);
		} else {
			// Notify
			showDialogFromResources(R.string.app_no_network_alert_title, R.string.app_no_network_alert_message, "app_no_network_alert");
			// Reschedule
			this.scheduleReload();
		}
	}

	/**
	 * Cancels the reload timer
	 */
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
		}
		timer = null;
	}

	/**
	 * Starts the reload timer
	 */
	private void scheduleReload() {
		// Cancelling first keeps at most one reload timer alive.
		this.cancelTimer();
		int delay = event.settings.getTimeoutMs();
		int interval = event.settings.normalPollMs;

		// No timer starts when the timeout is not positive or the participant has left the race,
		// so polling stops until onRestart. With a timeout of 30000 ms the countdown runs 30500 ms
		// and ticks every normalPollMs.
		if (delay > 0 && participant.result.isInRace()) {
			// Add a buffer to the delay
			delay += 500;
			timer = new CountDownTimer(delay, interval) {
				// The first tick arrives at once with almost the full padded delay remaining,
				// which is above the timeout, so it is skipped; later ticks advance the session
				// locally and rebind the first participant.
				@Override
				public void onTick(long millisUntilFinished) {
					// Ignore first tick
					if (millisUntilFinished < event.settings.getTimeoutMs() && session != null) {
						session.tick(false);

						participant = session.first();
						adapter.reload(session);
						views.bind(participant.result);
					}
				}

				@Override
				public void onFinish() {
					// Reloading from the network leads to onLoadFinished, which schedules the next
					// timer and so continues the loop.
					startLoader();
				}
			}.start();
		}
	}

	@Override
	public Loader<RaceTracker> onCreateLoader(int id, Bundle args) {
		// The progress dialog appears only before the first successful load.
		if (!hasData) {
			showProgress(getString(R.string.results_loading_message));
		}
		// The request is keyed by the event id and the participant's place as text.
		String place = String.valueOf(participant.place);
		return new EventResultsLoader(this, event.eventId, place, AppSettings.getApiUrl());
	}

	@Override
	public void onLoaderReset(Loader<RaceTracker> loader) {
		// Empties the list when the loader's data is discarded.
		this.adapter.reload(null);
		this.hideLoading(false);
	}

	@Override
	public void onLoadFinished(Loader<RaceTracker> loader, RaceTracker data) {
		// A null result keeps the previous session and views but still schedules the next reload.
		if (data != null) {
			hasData = true;
			session = data;
			participant = session.first();

			views.bind(participant.result);
			adapter.reload(session);
		}
		this.hideLoading(false);
		this.scheduleReload();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupToolbar(R.layout.tracker_activity);
		setTitleFromResource(R.string.ultimatelive_tracker_title);

		// Failures here are only printed, so participant or event can stay null for later
		// callbacks.
		try {
			Intent intent = getIntent();
			participant = intent.getParcelableExtra("dk.jaldedex.extra_participant_data");
			event = App.getCurrentEvent();
			// initLoader reuses an existing loader 0 and its data instead of fetching again.
			LoaderManager.getInstance(this).initLoader(0, getIntent().getExtras(), this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Bind views
		views = new TrackerViews(findViewById(R.id.tracker_holder));
		// Placeholders shown until the first load binds real values.
		views.timeValue.setText("0:00");
		views.distanceValue.setText("0.00");
		views.paceValue.setText("0.00");
		views.paceKmhValue.setText("0.00");
		views.hrValue.setText("-");
		views.hrOffImage.setVisibility(View.VISIBLE);
		views.hrOnImage.setVisibility(View.GONE);

		this.list = findViewById(R.id.list);
		this.list.setEmptyView(findViewById(R.id.empty));

		// The adapter is built with the current session, normally still null, and is refilled
		// through reload on each load.
		this.adapter = new ULTrackerListAdapter(this, session);
		this.list.setAdapter(adapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar home button closes the screen with a fade-out.
			case android.R.id.home:
				finish();
				overridePendingTransition(R.anim.hold, R.anim.fade_out);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops blinking while hidden; the next bind with a positive heart rate starts it again.
		pulseHandler.removeCallbacks(pulseRunnable);
		pulsing = false;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Coming back online refreshes at once; offline it only schedules the timer, which needs
		// participant.result to be set.
		if (isNetworkConnected()) {
			// Refresh immediately
			this.startLoader();
		} else {
			this.scheduleReload();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// No polling runs while the screen is stopped; onRestart resumes it.
		this.cancelTimer();
	}
}
