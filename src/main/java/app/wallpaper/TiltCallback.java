/*
 * Receives each tilt reading from TiltSensorListener: a left-right and a forward tilt in degrees
 * and whether the screen faces away. Mode 2 holds a MainActivity, moves its preview renderer and
 * shows the forward tilt on its angle line; any other mode holds a WallpaperRenderer and moves it.
 */
package app.wallpaper;

import com.norlalin.solo.MainActivity;
import com.solo.app.R;

public final class TiltCallback {
    public final Object target;
    public final int mode;

    public TiltCallback(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    public void onTilt(float tiltX, float tiltY, boolean flipped) {
        if (mode == 2) {
            MainActivity activity = (MainActivity) target;
            activity.renderer.updateOffsets(tiltX, tiltY, flipped);
            activity.angleView.setText(activity.getString(R.string.angle_format, tiltY));
        } else {
            ((WallpaperRenderer) target).updateOffsets(tiltX, tiltY, flipped);
        }
    }
}
