/*
 * Connects the device as a GPS tracker for a tracker id the user types. The connect button,
 * enabled only for a 7-character id, runs loader 0, which passes the id's first character and the
 * rest to UpcomingEventLoader. A load with a non-empty description binds the event info, switches
 * the buttons, starts TrackerService, and saves the id so onCreate reconnects on the next launch.
 * Any other result posts an error message. While resumed, a local broadcast receiver shows the
 * upload time and count sent after uploads. Disconnect stops the service and clears the saved id.
 * The tracker button opens ULTrackerActivity with the loaded venue and organizer.
 */
package dk.jaldedex.common.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dk.jaldedex.app.R;
import dk.jaldedex.common.data.App;
import dk.jaldedex.common.data.AppSettings;
import dk.jaldedex.common.data.EventInfo2;
import dk.jaldedex.common.data.UpcomingEventLoader;
import dk.jaldedex.common.services.TrackerService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ULTrackerConnectActivity extends HrmBaseActivity implements LoaderManager.LoaderCallbacks<EventInfo2> {
	/**
	 * Set only by a successful load; the tracker button, enabled only at that point, and
	 * disconnect both read it.
	 */
	private EventInfo2 trackerInfo = null;
	private AppSettings config = null;

	private ConnectViews views = null;
	private Button connectButton;
	private Button disconnectButton;
	private Button trackerButton;
	private EditText trackerIdField;

	private View toContainer;

	/**
	 * Updates the upload fields only when the broadcast carries a location; a missing count shows
	 * as 0.
	 */
	private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Location location = intent.getParcelableExtra("dk.jaldedex.location_data");
			int count = intent.getIntExtra("dk.jaldedex.upload_count", 0);
			if (location != null) {
				views.bindGpsLocation(location, count);
			}
		}
	};

	/**
	 * ConnectViews
	 */
	final class ConnectViews {
		TextView participantLabel;
		TextView eventValue;
		TextView nameValue;
		TextView bibValue;
		TextView categoryValue;
		TextView distanceValue;
		TextView startTimeValue;
		TextView uploadTimeValue;
		TextView uploadIntervalValue;
		TextView uploadCountValue;

		public ConnectViews(View rootView) {
			this.participantLabel = rootView.findViewById(R.id.participant_label);
			this.eventValue = rootView.findViewById(R.id.event_value);
			this.nameValue = rootView.findViewById(R.id.name_value);
			this.bibValue = rootView.findViewById(R.id.bib_value);
			this.categoryValue = rootView.findViewById(R.id.category_value);
			this.distanceValue = rootView.findViewById(R.id.distance_value);
			this.startTimeValue = rootView.findViewById(R.id.start_time_value);
			this.uploadTimeValue = rootView.findViewById(R.id.upload_time_value);
			this.uploadIntervalValue = rootView.findViewById(R.id.upload_interval_value);
			this.uploadCountValue = rootView.findViewById(R.id.upload_count_value);
		}

		/**
		 * info.day is shown as seconds formatted as hours, minutes and seconds: 37230 gives
		 * 37230/3600 = 10, 1230/60 = 20, 37230%60 = 30, so "10:20:30".
		 */
		public void bind(EventInfo2 info) {
			// Technical officials have tracker ids starting with "TO"
			if (info.description.startsWith("TO")) {
				this.participantLabel.setText(R.string.ultimatelive_tracker_tecnical_official_label);
			} else {
				this.participantLabel.setText(R.string.ultimatelive_tracker_participant_info_label);
			}
			this.eventValue.setText(info.title);
			this.nameValue.setText(info.venue.getFullName());
			this.bibValue.setText(info.venue.getBib());
			this.categoryValue.setText(info.venue.getCategoryTitle());
			this.distanceValue.setText(info.venue.distanceTitle);
			this.startTimeValue.setText(String.format("%02d:%02d:%02d", info.day / 3600,
					info.day % 3600 / 60, info.day % 60));
			this.uploadIntervalValue.setText(String.format("%d", info.hour));
		}

		public void bindGpsLocation(Location location, int count) {
			// Location time is milliseconds since the epoch; it is shown as HH:mm:ss in the
			// device's default time zone.
			this.uploadTimeValue.setText(new SimpleDateFormat("HH:mm:ss").format(new Date(location.getTime())));
			this.uploadCountValue.setText(String.format("%d", count));
		}

		/**
		 * Resets every value field to dashes; the participant label keeps its last text.
		 */
		public void clearViews() {
			this.eventValue.setText("- - -");
			this.nameValue.setText("- - -");
			this.bibValue.setText("- - -");
			this.categoryValue.setText("- - -");
			this.distanceValue.setText("- - -");
			this.startTimeValue.setText("- - -");
			this.uploadTimeValue.setText("- - -");
			this.uploadIntervalValue.setText("- - -");
			this.uploadCountValue.setText("- - -");
		}
	}

	/**
	 * Message 100 shows the connect error dialog; posting it defers the dialog to a later
	 * message-loop pass instead of showing it inside onLoadFinished.
	 */
	Handler errorHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 100) {
				showDialogFromResources(R.string.ultimatelive_tracker_connect_error_title, R.string.ultimatelive_tracker_connect_error_message, "ultimatelive_tracker_connect_error");
				return true;
			}
			return false;
		}
	});

	@Override
	public Loader<EventInfo2> onCreateLoader(int id, Bundle args) {
		showProgress(getString(R.string.ultimatelive_tracker_connecting));

		// The id is split into its first character and the rest, both uppercased: "a123456" gives
		// "A" and "123456". The field must hold at least one character, which the 7-character
		// checks before every load ensure.
		return new UpcomingEventLoader(this,
				trackerIdField.getText().subSequence(0, 1).toString().toUpperCase(),
				trackerIdField.getText().subSequence(1, trackerIdField.getText().length()).toString().toUpperCase(),
				AppSettings.getMapApiUrl());
	}

	@Override
	public void onLoaderReset(Loader<EventInfo2> loader) {
		this.dismissProgress(250);
	}

	@Override
	public void onLoadFinished(Loader<EventInfo2> loader, EventInfo2 data) {
		// Success needs non-null data with a non-empty description; anything else is reported as a
		// connect error.
		if (data != null && data.description.length() > 0) {
			trackerInfo = data;

			views.bind(trackerInfo);
			disconnectButton.setVisibility(View.VISIBLE);
			connectButton.setVisibility(View.GONE);

			trackerButton.setEnabled(true);
			trackerIdField.clearFocus();
			// The id cannot be edited while connected; disconnect enables it again.
			trackerIdField.setEnabled(false);

			// Ids starting with "TO" show the official's container instead of the tracker button.
			if (data.description.startsWith("TO")) {
				toContainer.setVisibility(View.VISIBLE);
				trackerButton.setVisibility(View.GONE);
			} else {
				toContainer.setVisibility(View.GONE);
				trackerButton.setVisibility(View.VISIBLE);
			}

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(trackerIdField.getWindowToken(), 0);

			// Trigger service
			Intent intent = new Intent(this, TrackerService.class);
			// The service receives the tracker info and the GPS base URL; calling startService
			// again on a running service delivers the new intent to it.
			intent.putExtra("dk.jaldedex.tracker_info", trackerInfo);
			intent.putExtra("dk.jaldedex.base_url", AppSettings.getGpsUrl());
			startService(intent);

			SharedPreferences prefs = App.getPrefs();
			SharedPreferences.Editor editor = prefs.edit();
			// The saved id lets onCreate reconnect automatically; commit writes it synchronously.
			editor.putString("tracker_id_pref", trackerIdField.getText().toString());
			editor.commit();

		} else {
			errorHandler.sendEmptyMessage(100);
		}
		this.dismissProgress(250);
	}

	///////////////////////////////////////
	// View Callbacks

	public void onConnectButtonClick(View view) {
		// The first connect creates loader 0; later connects restart it so the current field text
		// is fetched instead of reusing the old result.
		Loader<EventInfo2> currentLoader = LoaderManager.getInstance(this).getLoader(0);
		if (currentLoader == null) {
			LoaderManager.getInstance(this).initLoader(0, null, this);
		} else {
			LoaderManager.getInstance(this).restartLoader(0, getIntent().getExtras(), this);
		}

		// The location check only warns; the load has already started.
		if (!this.isLocationEnabled()) {
			showDialogFromResources(R.string.ultimatelive_tracker_no_location_alert_title, R.string.ultimatelive_tracker_no_location_alert_message, "ultimatelive_tracker_no_location_alert");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupToolbar(R.layout.tracker_connect);
		setTitleFromResource(R.string.ultimatelive_tracker_title);

		config = new AppSettings();

		// Bind views
		views = new ConnectViews(findViewById(R.id.participant_holder));
		views.clearViews();
		toContainer = findViewById(R.id.to_container);

		connectButton = findViewById(R.id.connectButton);
		// Stays disabled until the text watcher sees exactly 7 characters.
		connectButton.setEnabled(false);
		disconnectButton = findViewById(R.id.disconnectButton);
		trackerButton = findViewById(R.id.trackerButton);
		trackerButton.setEnabled(false);

		trackerIdField = findViewById(R.id.editTrackerId);
		trackerIdField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				connectButton.setEnabled(trackerIdField.getText().length() == 7);
			}
		});

		// Setting the saved text fires the watcher, which enables connect; a 7-character id also
		// connects at once.
		SharedPreferences prefs = App.getPrefs();
		String trackerId = prefs.getString("tracker_id_pref", "");
		if (trackerId.length() > 0) {
			trackerIdField.setText(trackerId);
			if (trackerId.length() == 7) {
				LoaderManager.getInstance(this).initLoader(0, null, this);
			}

			if (!this.isLocationEnabled()) {
				showDialogFromResources(R.string.ultimatelive_tracker_no_location_alert_title, R.string.ultimatelive_tracker_no_location_alert_message, "ultimatelive_tracker_no_location_alert");
			}
		} else {
			// With no saved id, an info dialog is shown instead of connecting.
			showDialogFromResources(R.string.ultimatelive_tracker_info_alert_title, R.string.ultimatelive_tracker_info_alert_message, "ultimatelive_tracker_info_alert");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		PackageManager pm = this.getPackageManager();

		// The heart-rate monitor menu appears only on devices with Bluetooth LE.
		if (pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			this.getMenuInflater().inflate(R.menu.tracker_connect_menu, menu);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Reverses the connected state, stops the service, and empties the saved id so the next launch
	 * does not reconnect.
	 */
	public void onDisconnectButtonClick(View view) {
		views.clearViews();
		disconnectButton.setVisibility(View.GONE);
		connectButton.setVisibility(View.VISIBLE);
		trackerButton.setEnabled(false);
		trackerIdField.setEnabled(true);

		// stop service
		this.stopService(new Intent(this, TrackerService.class));

		SharedPreferences prefs = App.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("tracker_id_pref", "");
		editor.commit();

		String.format(Locale.US, "at_%d_%s", trackerInfo.year, trackerInfo.description);
	}

	public void onTrackerButtonClick(View view) {
		// The venue is passed under the extra key ULTrackerActivity reads, and the organizer
		// becomes App's current event, which that activity reads in onCreate.
		Intent mainIntent = new Intent(getApplicationContext(), ULTrackerActivity.class);

		// Pass some data.
		mainIntent.putExtra("dk.jaldedex.extra_participant_data", trackerInfo.venue);
		App.setCurrentEvent(trackerInfo.organizer);

		startActivity(mainIntent);
		overridePendingTransition(R.anim.fade_in, R.anim.hold);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_hrm) {
			startActivity(new Intent(getApplicationContext(), ULHrmConnectActivity.class));
			overridePendingTransition(R.anim.fade_in, R.anim.hold);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Upload broadcasts are received only while this screen is resumed; onPause unregisters,
		// so uploads sent meanwhile appear with the next broadcast.
		LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, new IntentFilter("dk.jaldedex.tracker_data_uploaded_message"));
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
		super.onPause();
	}
}
