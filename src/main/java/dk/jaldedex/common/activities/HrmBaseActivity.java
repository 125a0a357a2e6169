/*
 * Connects a screen to a Bluetooth LE heart rate monitor through a bound BluetoothLeService. A
 * scan collects named devices for 5 seconds and then offers them in a choice dialog; the chosen
 * device is connected, and its address is saved on connect so that later binds and resumes
 * reconnect without scanning. GATT events reach gattReceiver as broadcasts, which forwards
 * connection changes and heart rate values to overridable hooks and subscribes to the heart rate
 * measurement characteristic once services are discovered. Without BLE, onCreate sets up nothing,
 * and the lifecycle methods check the same feature before touching the receiver, the scan or the
 * service.
 */
package dk.jaldedex.common.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import dk.jaldedex.common.data.App;
import dk.jaldedex.resources.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for using data from a Bluetooth Low Energy heart rate monitor.
 *
 */
public class HrmBaseActivity extends BaseDrawerActivity implements SingleChoiceDialog.SingleChoiceListener
{
	/**
	 * Posts the scan timeout; it stays null without BLE, so startScan and stopScan need BLE to be
	 * present.
	 */
	protected Handler handler2;
	protected BluetoothAdapter bluetoothAdapter;
	/**
	 * Set by onItemChosen and preferred over the saved address whenever a connection is made.
	 */
	protected BluetoothDevice device;
	/**
	 * The characteristic that currently has notifications enabled; it is switched off before a new
	 * read.
	 */
	protected BluetoothGattCharacteristic notifyCharacteristic;
	protected BluetoothLeService leService;
	/**
	 * Cleared by the scan timeout; onResume starts a new scan while it is still true.
	 */
	protected boolean scanning;
	protected BluetoothAdapter.LeScanCallback scanCallback;
	/**
	 * Replaced with an empty list on every startScan; dialog choices index into it in the same
	 * order.
	 */
	protected ArrayList<BluetoothDevice> foundDevices;
	private Runnable scanTimeout;
	/**
	 * If initialize fails the activity is finished. Otherwise it connects to the selected device,
	 * or else to the saved address when one is stored.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder service)
		{
			HrmBaseActivity.this.leService = ((BluetoothLeService.ServiceBinder) service).getService();
			if (!HrmBaseActivity.this.leService.initialize())
			{
				Log.e("DEBUG", "Unable to initialize Bluetooth");
				HrmBaseActivity.this.finish();
			}
			if (HrmBaseActivity.this.device != null)
				HrmBaseActivity.this.leService.connect(HrmBaseActivity.this.device.getAddress());
			else
			{
				int length;
				String address;
				if ((length = (address = App.getPrefs().getString("hrm_uuid_pref", "")).length()) > 0)
					HrmBaseActivity.this.leService.connect(address);
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			HrmBaseActivity.this.leService = null;
		}
	};
	protected final BroadcastReceiver gattReceiver = new BroadcastReceiver()
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("dk.jaldedex.bluetooth.le.ACTION_GATT_CONNECTED".equals(action))
			{
				String address;
				// Address and name are saved so that later sessions reconnect without scanning;
				// commit writes synchronously.
				if ((address = intent.getStringExtra("dk.jaldedex.bluetooth.le.EXTRA_DEVICE_ADDRESS")) != null)
				{
					SharedPreferences.Editor editor = App.getPrefs().edit();
					editor.putString("hrm_uuid_pref", address);
					if (HrmBaseActivity.this.device != null)
						editor.putString("hrm_name_label_pref", HrmBaseActivity.this.device.getName());
					editor.commit();
				}
				HrmBaseActivity.this.onConnectionChanged(true);
				HrmBaseActivity.this.dismissProgress(100);
			}
			else if ("dk.jaldedex.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action))
			{
				HrmBaseActivity.this.onConnectionChanged(false);
				HrmBaseActivity.this.dismissProgress(100);
			}
			else if ("dk.jaldedex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
				HrmBaseActivity.this.onServicesDiscovered(HrmBaseActivity.this.leService.getSupportedGattServices());
			else if ("dk.jaldedex.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action))
			{
				String heartRate;
				if ((heartRate = intent.getStringExtra("dk.jaldedex.bluetooth.le.EXTRA_HEART_RATE")) != null)
					HrmBaseActivity.this.onHeartRateReceived(heartRate);
			}
		}
	};

	/**
	 * A new filter with the four actions that gattReceiver handles.
	 */
	private static IntentFilter createIntentFilter()
	{
		IntentFilter intentFilter;
		(intentFilter = new IntentFilter()).addAction("dk.jaldedex.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("dk.jaldedex.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("dk.jaldedex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("dk.jaldedex.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}

	/**
	 * Hooks for subclasses; the defaults do nothing, and the heart rate arrives as the string
	 * extra.
	 */
	protected void onConnectionChanged(boolean connected)
	{}

	protected void onHeartRateReceived(String heartRatePref)
	{}

	/**
	 * Walks every characteristic of every service and acts only on the heart rate measurement. If
	 * it supports READ (0x02), any earlier subscription is turned off and the value is read; if it
	 * supports NOTIFY (0x10), it becomes the single subscribed characteristic.
	 */
	protected final void onServicesDiscovered(List<BluetoothGattService> supportedGattServices)
	{
		if (supportedGattServices == null)
			return;
		Iterator<BluetoothGattService> iterator = supportedGattServices.iterator();
		while (iterator.hasNext())
		{
			BluetoothGattService next = iterator.next();
			if (!BluetoothLeService.heartRateService.equals(next.getUuid()))
				BluetoothLeService.deviceInfoService.equals(next.getUuid());
			Iterator<BluetoothGattCharacteristic> iterator2 = next.getCharacteristics().iterator();
			while (iterator2.hasNext())
			{
				BluetoothGattCharacteristic next2 = iterator2.next();
				// only the heart rate characteristic is read and subscribed to
				if (BluetoothLeService.heartRateMeasurement.equals(next2.getUuid()))
				{
					if ((next2.getProperties() & 0x2) > 0)
					{
						if (this.notifyCharacteristic != null)
						{
							this.leService.setCharacteristicNotification(this.notifyCharacteristic, false);
							this.notifyCharacteristic = null;
						}
						this.leService.readCharacteristic(next2);
					}
					if ((next2.getProperties() & 0x10) > 0)
					{
						this.notifyCharacteristic = next2;
						this.leService.setCharacteristicNotification(next2, true);
					}
				}
				else
					BluetoothLeService.otherCharacteristicUuid.equals(next2.getUuid());
			}
		}
	}

	/**
	 * Returns early without BLE, leaving the handler, adapter and callback null. Scan results with
	 * an empty or missing name are ignored, and the rest are handled on the UI thread, which the
	 * timeout also uses.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			return;
		handler2 = new Handler();
		bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		bindService(new Intent(this, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		scanCallback = new BluetoothAdapter.LeScanCallback()
		{
			@Override
			public void onLeScan(BluetoothDevice dev, int rssi, byte[] scanRecord)
			{
				if (dev.getName() != null && dev.getName().length() > 0)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// The callback repeats for the same device, so duplicates are skipped.
							if (!foundDevices.contains(dev))
							{
								String.format("Found BLE device: %s", dev.getName());
								foundDevices.add(dev);
								// scanning is already false only when the timeout fired with no
								// devices and left the scan running; the first device found after
								// that stops the scan and opens the dialog at once.
								if (!scanning)
								{
									stopScan();
									if (foundDevices.size() > 0)
									{
										String devices[] = new String[foundDevices.size()];
										int index = 0;
										Iterator<BluetoothDevice> iterator = foundDevices.iterator();
										while (iterator.hasNext())
											devices[index++] = iterator.next().getName();
										SingleChoiceDialog.show(getSupportFragmentManager(), "devices",
											getString(R.string.hrm_select_sensor_title), devices, null, 0);
									}
								}
							}
						}
					});
				}
			}
		};
	}

	/**
	 * The choice indexes foundDevices in the same order as the names shown. If the service is
	 * already bound it connects here; otherwise serviceConnection connects once binding completes.
	 */
	@Override
	public final void onItemChosen(String tag, int choice)
	{
		device = foundDevices.get(choice);
		String.format("Device selected: %s", device.getName());
		bindService(new Intent(this, BluetoothLeService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		unregisterReceiver(gattReceiver);
		registerReceiver(gattReceiver, createIntentFilter());
		showProgress(getString(R.string.hrm_connecting));
		if (leService != null)
			leService.connect(device.getAddress());
	}

	@Override
	public final void onDismissed(String tag)
	{}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The service is unbound whenever it was bound in onCreate, that is when BLE is available.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			unbindService(serviceConnection);
			leService = null;
		}
	}

	@Override
	public void onPause()
	{
		// stopScan leaves scanning unchanged, so an interrupted scan is restarted by onResume with
		// a fresh list and timer.
		super.onPause();
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			stopScan();
			unregisterReceiver(gattReceiver);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			registerReceiver(gattReceiver, createIntentFilter());
			if (scanning)
				startScan();
			String address;
			if (leService != null)
			{
				if (device != null)
					leService.connect(device.getAddress());
				else
				{
					int length;
					if ((length = (address = App.getPrefs().getString("hrm_uuid_pref", "")).length()) > 0)
						leService.connect(address);
				}
			}
		}
	}

	/**
	 * Any pending timeout is removed before posting a new one, so only one timer runs. After 5000
	 * ms scanning becomes false; with devices found, the scan stops and the dialog opens, and with
	 * none the adapter keeps scanning until the callback finds one.
	 */
	public final void startScan()
	{
		handler2.removeCallbacks(scanTimeout);
		handler2.postDelayed(scanTimeout = new Runnable()
		{
			@Override
			public void run()
			{
				scanning = false;
				if (foundDevices.size() > 0)
				{
					stopScan();
					String devices[] = new String[foundDevices.size()];
					int index = 0;
					Iterator<BluetoothDevice> iterator = foundDevices.iterator();
					while (iterator.hasNext())
						devices[index++] = iterator.next().getName();
					SingleChoiceDialog.show(getSupportFragmentManager(), "devices", getString(R.string.hrm_select_sensor_title),
						devices, null, 0);
				}
			}
		}, 5000);
		scanning = true;
		foundDevices = new ArrayList<BluetoothDevice>();
		bluetoothAdapter.startLeScan(scanCallback);
		showProgress(getString(R.string.hrm_searching));
	}

	/**
	 * Cancels the timeout, stops the adapter scan and dismisses the progress; the scanning flag is
	 * left unchanged.
	 */
	public final void stopScan()
	{
		handler2.removeCallbacks(scanTimeout);
		bluetoothAdapter.stopLeScan(scanCallback);
		dismissProgress(0);
	}
}
