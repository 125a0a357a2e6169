package dk.jaldedex.common.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import dk.jaldedex.common.data.App;
import dk.jaldedex.resources.R;

/**
 * Heart-rate sensor screen (menu of the tracker connect screen): scans for Bluetooth LE sensors,
 * connects the one chosen (HrmBaseActivity remembers it for the tracker screens) and shows the
 * sensor, its state and the heart rate it sends.
 */
public class ULHrmConnectActivity extends HrmBaseActivity {

	private TextView sensorValue;
	private TextView statusValue;
	private TextView hrValue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupToolbar(R.layout.hrm_connect);
		setTitleFromResource(R.string.hrm_title);

		sensorValue = findViewById(R.id.hrm_sensor_value);
		statusValue = findViewById(R.id.hrm_status_value);
		hrValue = findViewById(R.id.hr_value);
		sensorValue.setText(App.getPrefs().getString("hrm_name_label_pref", "- - -"));
	}

	public void onScanButtonClick(View view) {
		if (bluetoothAdapter != null) {
			startScan();
		}
	}

	@Override
	protected void onConnectionChanged(boolean connected) {
		sensorValue.setText(App.getPrefs().getString("hrm_name_label_pref", "- - -"));
		statusValue.setText(connected ? R.string.hrm_connected : R.string.hrm_disconnected);
	}

	@Override
	protected void onHeartRateReceived(String heartRate) {
		hrValue.setText(heartRate);
	}
}
