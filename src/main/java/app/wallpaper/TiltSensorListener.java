/*
 * Reads the device's tilt from the accelerometer while started. Each reading is turned into the
 * display's own axes (so a rotated screen tilts the same way as it looks), then into a left-right
 * and a forward tilt in degrees (0 and 0 lying flat face up, forward 90 held upright) and whether
 * the screen faces away from the sky, and handed to the callback on the main thread. sensor is
 * null where the device has none; start and stop may be called any number of times.
 */
package app.wallpaper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;

public final class TiltSensorListener implements SensorEventListener {
    public final SensorManager sensorManager;
    public final Display display;
    public final TiltCallback callback;
    public final Sensor sensor;
    public boolean started;

    public TiltSensorListener(Context context, Display display, TiltCallback callback) {
        this.display = display;
        this.callback = callback;
        sensorManager = context.getSystemService(SensorManager.class);
        sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void start() {
        if (sensor != null && !started) {
            started = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        if (started) {
            sensorManager.unregisterListener(this);
            started = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        int rotation = display == null ? Surface.ROTATION_0 : display.getRotation();
        // Device axes to display axes: x points to the display's right, y to its top.
        float screenX = rotation == Surface.ROTATION_90 ? -y : rotation == Surface.ROTATION_180 ? -x
                : rotation == Surface.ROTATION_270 ? y : x;
        float screenY = rotation == Surface.ROTATION_90 ? x : rotation == Surface.ROTATION_180 ? -y
                : rotation == Surface.ROTATION_270 ? -x : y;
        float tiltX = (float) Math.toDegrees(Math.atan2(screenX, Math.hypot(screenY, z)));
        float tiltY = (float) Math.toDegrees(Math.atan2(screenY, Math.abs(z)));
        callback.onTilt(tiltX, tiltY, z < 0);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
