/*
 * Wraps one Bluetooth LE GATT connection for bound clients and turns its callbacks into broadcast
 * intents. connect either reuses the existing gatt for the same address or opens a new
 * auto-connecting one. The callback then tracks connectionState, starts service discovery once
 * connected, and announces connection, disconnection, discovered services and characteristic data
 * as broadcasts. Heart-rate readings go out both as an intent extra and to App.setResultCode.
 * connect and setCharacteristicNotification return early until initialize has found the adapter,
 * and onUnbind closes and drops gatt, so a later connect to the same address opens a fresh connection.
 */
package dk.jaldedex.common.activities;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import dk.jaldedex.common.data.App;

import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service
{
    /**
     * These are the 128-bit forms of Bluetooth SIG assigned numbers on the Bluetooth base UUID;
     * characteristic and descriptor UUIDs are compared against them with equals.
     */
    public static final UUID heartRateService = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    public static final UUID deviceInfoService = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID heartRateMeasurement = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    public static final UUID clientConfigDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID otherCharacteristicUuid = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb"); // manufacturer name
    private final IBinder binder = new ServiceBinder();
    /**
     * A single callback instance is handed to every connectGatt call; its methods run on a Binder
     * thread rather than the main thread, and results leave the service only through
     * sendBroadcast.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            // Only CONNECTED and DISCONNECTED are handled; other states such as CONNECTING leave
            // connectionState unchanged and send nothing, and the status argument is not
            // consulted.
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                connectionState = BluetoothProfile.STATE_CONNECTED;

                Intent intent = new Intent("dk.jaldedex.bluetooth.le.ACTION_GATT_CONNECTED");
                // The address comes from the field set in connect, so it is the last address
                // passed there.
                intent.putExtra("dk.jaldedex.bluetooth.le.EXTRA_DEVICE_ADDRESS", deviceAddress);
                sendBroadcast(intent);
                // Discovery is requested as soon as the link is up; the discovered services arrive
                // later through onServicesDiscovered.
                new StringBuilder("Attempting to start service discovery:").append(BluetoothLeService.this.gatt.discoverServices());
            }
            else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                connectionState = BluetoothProfile.STATE_DISCONNECTED;

                Intent intent = new Intent("dk.jaldedex.bluetooth.le.ACTION_GATT_DISCONNECTED");
                sendBroadcast(intent);
            }
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            // Failed discovery is silent, so listeners waiting for the discovered action receive
            // nothing.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                Intent intent = new Intent("dk.jaldedex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
                sendBroadcast(intent);
            }
        }

        @Override
        public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            // A failed read sends no broadcast; a successful one always broadcasts, even when no
            // extra was attached.
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                Intent intent = new Intent("dk.jaldedex.bluetooth.le.ACTION_DATA_AVAILABLE");

                if (heartRateMeasurement.equals(characteristic.getUuid()))
                {
                    // Bit 0 of flag picks the width of the value read at offset 1: set gives a
                    // 16-bit little-endian unsigned value, clear gives 8 bits. For example, with
                    // bit 0 clear and bytes 00 48, the result is 0x48 = 72.
                    int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                    int format = -1;

                    if ((flag & 0x01) != 0)
                    {
                        format = BluetoothGattCharacteristic.FORMAT_UINT16;
                    }
                    else
                    {
                        format = BluetoothGattCharacteristic.FORMAT_UINT8;
                    }

                    final int heartRate = characteristic.getIntValue(format, 1);
                    String.format("Received heart rate: %d", heartRate);
                    // The rate is sent as a decimal string such as "72", not as an int extra.
                    intent.putExtra("dk.jaldedex.bluetooth.le.EXTRA_HEART_RATE", String.valueOf(heartRate));
                    App.setResultCode(heartRate);
                }
                else
                {
                    // Other values are sent as the bytes decoded as text in the platform charset,
                    // a newline, then a hex dump with a space after each byte; bytes 0x41 0x42
                    // give "AB\n41 42 ". A null or empty value adds no extra.
                    final byte[] data = characteristic.getValue();

                    if ((data != null) && (data.length > 0))
                    {
                        // The capacity is only a starting hint; each byte appends three
                        // characters, so the builder grows as needed.
                        final StringBuilder stringBuilder = new StringBuilder(data.length);

                        for (byte byteChar : data)
                        {
                            stringBuilder.append(String.format("%02X ", byteChar));
                        }

                        intent.putExtra("dk.jaldedex.bluetooth.le.EXTRA_DATA", new String(data) + "\n" + stringBuilder.toString());
                    }
                }

                sendBroadcast(intent);
            }
        }

        @Override
        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            // Notifications follow the same decoding as reads but have no status to check, so
            // every change produces a broadcast.
            Intent intent = new Intent("dk.jaldedex.bluetooth.le.ACTION_DATA_AVAILABLE");

            if (heartRateMeasurement.equals(characteristic.getUuid()))
            {
                int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                int format = -1;

                if ((flag & 0x01) != 0)
                {
                    format = BluetoothGattCharacteristic.FORMAT_UINT16;
                }
                else
                {
                    format = BluetoothGattCharacteristic.FORMAT_UINT8;
                }

                final int heartRate = characteristic.getIntValue(format, 1);
                String.format("Received heart rate: %d", heartRate);
                intent.putExtra("dk.jaldedex.bluetooth.le.EXTRA_HEART_RATE", String.valueOf(heartRate));
                App.setResultCode(heartRate);
            }
            else
            {
                final byte[] data = characteristic.getValue();

                if ((data != null) && (data.length > 0))
                {
                    final StringBuilder stringBuilder = new StringBuilder(data.length);

                    for (byte byteChar : data)
                    {
                        stringBuilder.append(String.format("%02X ", byteChar));
                    }

                    intent.putExtra("dk.jaldedex.bluetooth.le.EXTRA_DATA", new String(data) + "\n" + stringBuilder.toString());
                }
            }

            sendBroadcast(intent);
        }
    };
    /**
     * Set by initialize; connect and setCharacteristicNotification do nothing while bluetoothAdapter
     * is null.
     */
    BluetoothAdapter bluetoothAdapter;
    BluetoothManager bluetoothManager;
    /**
     * This is the one live connection: null until connect opens it, and null again after onUnbind
     * closes it.
     */
    BluetoothGatt gatt;
    String deviceAddress;
    /**
     * Set to CONNECTING by connect, and to CONNECTED or DISCONNECTED by the callback.
     */
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Every client receives the same binder instance.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Close the GATT connection so its resources are released when the UI unbinds.
        if (gatt != null)
        {
            // Nulling the field after close matters, because connect checks gatt != null to decide
            // whether to reconnect, and a closed connection cannot be reused.
            gatt.close();
            gatt = null;
        }
        return super.onUnbind(intent);
    }

    public final void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled)
    {
        // With either the adapter or gatt missing, the call is ignored without any feedback to the
        // caller.
        if ((bluetoothAdapter != null) && (gatt != null))
        {
            // Enable/Disable notifications
            gatt.setCharacteristicNotification(characteristic, enabled);

            new StringBuilder("BluetoothGattCharacteristic (set): ").append(characteristic.toString());

            // This is specific to Heart Rate Measurement.
            if (heartRateMeasurement.equals(characteristic.getUuid()))
            {
                // Only the heart-rate characteristic gets its client configuration descriptor
                // written to the device; for any other characteristic only the local notification
                // setting changes.
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigDescriptor);
                descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
        }
    }

    /**
     * Returns true when an attempt was started, not when the link is up; the outcome arrives
     * through onConnectionStateChange. A null address or a missing adapter gives false.
     */
    public final boolean connect(final String address)
    {
        if ((bluetoothAdapter == null) || (address == null))
        {
            return false;
        }

        // Previously connected device. Try to reconnect.
        if ((deviceAddress != null) && address.equals(deviceAddress) && (gatt != null))
        {
            if (gatt.connect())
            {
                connectionState = BluetoothProfile.STATE_CONNECTING;
                return true;
            }
            else
            {
                return false;
            }
        }

        // For a malformed address, getRemoteDevice throws IllegalArgumentException rather than
        // returning null.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);

        if (device == null)
        {
            return false;
        }

        if (gatt != null)
        {
            gatt.close();
        }

        // With autoConnect set to true, the stack connects whenever the device becomes available
        // instead of failing after a direct attempt.
        gatt = device.connectGatt(this, true, gattCallback);
        deviceAddress = address;
        connectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    /** False when the device has no Bluetooth adapter. */
    public final boolean initialize()
    {
        bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        return bluetoothAdapter != null;
    }

    /** The services the connected device offers, null before connect. */
    public final List<BluetoothGattService> getSupportedGattServices()
    {
        return gatt != null ? gatt.getServices() : null;
    }

    public final void readCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        if ((bluetoothAdapter != null) && (gatt != null))
        {
            gatt.readCharacteristic(characteristic);
        }
    }

    /**
     * The binder every client receives: it hands on the service itself.
     */
    public final class ServiceBinder extends Binder
    {
        public BluetoothLeService getService()
        {
            return BluetoothLeService.this;
        }
    }
}
