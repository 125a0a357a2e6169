/*
 * Keeps a compass heading in the integer field azimuth, in whole degrees from 0 to 359.
 * didRequestLocationPermission registers this activity as a sensor listener. It prefers the
 * rotation vector sensor and otherwise pairs the accelerometer with the magnetometer.
 * onSensorChanged turns each reading into a rotation matrix and takes the first orientation angle
 * as the heading. onPause drops the listeners but leaves the listening flag set, so onResume
 * registers them again; only unregisterSensors clears the flag. When neither sensor setup exists,
 * a non-cancelable dialog closes the activity.
 */
package dk.jaldedex.common.activities;

import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

public class BaseOrientationActivity extends BaseLocationV2Activity implements SensorEventListener {

    /**
     * Last reading of each fallback sensor, kept so that an event from one sensor can be combined
     * with the other sensor's most recent value.
     */
    private final float[] accelerometerValues = new float[3];
    private final float[] magnetometerValues = new float[3];
    /**
     * Reused output buffers for every computation, so each event writes into these arrays instead
     * of allocating new ones.
     */
    private final float[] rotationMatrix = new float[9];
    private final float[] orientationAngles = new float[3];

    private SensorManager sensorManager;

    /**
     * Set by the first reading of each type and never reset, so once both have arrived every later
     * event of either type recomputes the heading.
     */
    private boolean hasAccelerometer = false;
    private boolean hasMagnetometer = false;
    /**
     * True once didRequestLocationPermission has registered sensors; onResume uses it to register
     * them again after onPause.
     */
    private boolean listening = false;

    /**
     * Heading in whole degrees from 0 to 359, overwritten by each processed event; it stays 0
     * until the first usable reading.
     */
    int azimuth;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every other method here dereferences sensorManager, so this must run before they do.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops delivery while paused but leaves listening untouched, so onResume can restore the
        // same registration.
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listening) {
            // Repeats the full registration choice, so the same sensor path as before is picked
            // again.
            didRequestLocationPermission();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // The rotation vector gives the orientation directly
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
            // Index 0 of getOrientation is the azimuth in radians, between -pi and pi, which gives
            // -180 to 180 after conversion.
            double azimuthValue = Math.toDegrees(
                    SensorManager.getOrientation(rotationMatrix, orientationAngles)[0]);
            // The cast binds before %, so the angle is shifted positive, truncated, then wrapped:
            // -45.7 gives 314.3, then 314, then 314; 170.2 gives 530.2, then 530, then 170.
            azimuth = (int) (azimuthValue + 360) % 360;
        }
        // Gets the value of the sensor that has been changed
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Only the first three values are copied, which matches the x, y and z axes of these
            // sensors.
            System.arraycopy(event.values, 0, accelerometerValues,
                    0, accelerometerValues.length);
            hasAccelerometer = true;
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magnetometerValues,
                    0, magnetometerValues.length);
            hasMagnetometer = true;
        }

// If gravity and geomagnetic matrix can be retrieved,
// get the azimuth value
        if (hasAccelerometer && hasMagnetometer) {

            // Runs only on the fallback path, because the two flags are set only by accelerometer
            // and magnetometer events; null skips the inclination matrix.
            SensorManager.getRotationMatrix(
                    rotationMatrix, null, accelerometerValues, magnetometerValues);
            double azimuthValue = Math.toDegrees(
                    SensorManager.getOrientation(rotationMatrix, orientationAngles)[0]);
            azimuth = (int) (azimuthValue + 360) % 360;
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public final void didRequestLocationPermission() {
        Sensor rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotationSensor != null) {
            // A rotation vector sensor is available
            sensorManager.registerListener(this, rotationSensor,
                    SensorManager.SENSOR_DELAY_NORMAL, 2);
        } else {
            Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor geomagneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

            // Both sensors are needed, otherwise the compass is not supported
            if (accelerometerSensor == null || geomagneticSensor == null) {
                // Returns before listening is set, so onResume will not retry; the dialog ends the
                // activity instead.
                requestLocationPermission();
                return;
            }

            // Accelerometer will provide tilt and reference data for (electronic) compass
            sensorManager.registerListener(this, accelerometerSensor,
                    SensorManager.SENSOR_DELAY_NORMAL,
                    2);

            // Magnetometer provides orientation data
            sensorManager.registerListener(this, geomagneticSensor,
                    SensorManager.SENSOR_DELAY_NORMAL,
                    2);
        }

        listening = true;
    }

    /**
     * Unlike onPause, this also clears listening, so the sensors stay off through later resumes.
     */
    public final void unregisterSensors() {
        sensorManager.unregisterListener(this);
        listening = false;
    }

    private void requestLocationPermission() {
        // Set up a dialog builder with basic data for an alert
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        // setCancelable(false) stops back or outside taps from dismissing the dialog, so the only
        // way out is the button that finishes the activity.
        builder.setMessage("Your device doesn't support the Compass.")
                .setCancelable(false)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        builder.show();
    }
}
