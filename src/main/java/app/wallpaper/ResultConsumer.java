/*
 * A raw Consumer whose mode decides the casts: mode 0 needs a MainActivity target and an Integer
 * value, and any other mode needs a SoloWallpaperEngine and ignores the value.
 */
package app.wallpaper;

import com.norlalin.solo.MainActivity;

import java.util.function.Consumer;

// Handles a status code from the renderer for the activity (mode 0) or the
// wallpaper engine (other modes) by stopping tilt input.
public final class ResultConsumer implements Consumer {
    public final int mode;
    public final Object target;

    public ResultConsumer(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void accept(Object value) {
        switch (mode) {
            case 0:
                MainActivity activity = (MainActivity) target;
                Integer status = (Integer) value;
                // A callback arriving after the activity is destroyed is dropped without touching
                // sensors or status.
                if (activity.isDestroyed()) {
                    return;
                }
                activity.sensorEnabled = false;
                activity.sensorController.stop();
                activity.showStatus(status);
                return;
            default:
                SoloWallpaperEngine engine = (SoloWallpaperEngine) target;
                // Clearing this flag makes later updateRunState calls keep the sensors stopped
                // even when the engine becomes visible again. The sensors field is null-checked
                // before stop is called.
                engine.animateWhenVisible = false;
                TiltSensorListener sensors = engine.sensors;
                if (sensors != null) {
                    sensors.stop();
                }
        }
    }

}
