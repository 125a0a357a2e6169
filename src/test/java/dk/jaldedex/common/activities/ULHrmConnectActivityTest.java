/*
 * Drives the heart-rate connect screen against Robolectric's Bluetooth shadows, with a real
 * BluetoothLeService bound to it. The test declares BLE support, grants the connect permission and
 * stores a sensor address as already chosen, then builds the screen. It gives the service's shadow
 * GATT a heart-rate service, connects it and checks the status and an 8-bit reading. It then
 * pushes a 16-bit notification and checks the wider value. The main looper is idled after each
 * step, so the screen's work has run before the assertions read its views.
 */
package dk.jaldedex.common.activities;

import static dk.jaldedex.common.activities.ULTrackerConnectActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Looper;

import dk.jaldedex.common.data.App;
import dk.jaldedex.resources.R;
import dk.jaldedex.spartaraces.SpartaApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** The heart-rate sensor; Robolectric's Bluetooth shadows stand in for the radio and the sensor. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SpartaApp.class)
public class ULHrmConnectActivityTest {

    @Test
    public void theSensorsHeartRateIsReadInEightAndSixteenBitsAndShown() {
        Application app = RuntimeEnvironment.getApplication();
        // The feature flag and permission are set before the screen is built, so its setup runs
        // with BLE present and allowed.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // This address must match the one passed to notifyConnection below, or the connection
        // would be for a different device.
        App.getPrefs().edit().putString("hrm_uuid_pref", "00:11:22:33:AA:BB").commit(); // the sensor chosen before
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        // Routes the screen's bindService for this component to this service's binder, so the
        // screen and the test share one service and its gatt field.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class), service.onBind(null));

        ULHrmConnectActivity screen = Robolectric.buildActivity(ULHrmConnectActivity.class).setup().get();
        // Runs the posted bind and connect work; service.gatt is read below and must exist by
        // then.
        shadowOf(Looper.getMainLooper()).idle();

        // the sensor: heart-rate service, its measurement (8-bit value 72) and the notification switch
        BluetoothGattCharacteristic heartRate = new BluetoothGattCharacteristic(BluetoothLeService.heartRateMeasurement,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        heartRate.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.clientConfigDescriptor, BluetoothGattDescriptor.PERMISSION_WRITE));
        // The first byte holds the flags; its lowest bit is clear, so the value is the single next
        // byte, 72.
        heartRate.setValue(new byte[] {0x00, 72});
        BluetoothGattService sensor = new BluetoothGattService(BluetoothLeService.heartRateService, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        sensor.addCharacteristic(heartRate);
        // The shadow wraps the GATT the service opened, so services added to it are found when
        // discovery runs.
        ShadowBluetoothGatt gatt = shadowOf(service.gatt);
        gatt.addDiscoverableService(sensor);
        gatt.notifyConnection("00:11:22:33:AA:BB"); // connected: services discovered, measurement read
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.hrm_connected), text(screen, R.id.hrm_status_value));
        assertEquals("72", text(screen, R.id.hr_value));

        // a notification with the 16-bit flag: 0x0104 = 260 (read as 8 bits it would be 4)
        heartRate.setValue(new byte[] {0x01, 0x04, 0x01});
        // The callback is called directly, as the stack would do when the sensor notifies.
        gatt.getGattCallback().onCharacteristicChanged(service.gatt, heartRate);
        shadowOf(Looper.getMainLooper()).idle();
        // The flags byte 0x01 selects 16 bits, read low byte first: 0x04 + 0x01 × 256 = 260.
        assertEquals("260", text(screen, R.id.hr_value));
    }
}
