/*
 * Mutable holder for pitch, roll and yaw plus a validity flag; writes are not checked.
 */
package app.wallpaper;

public final class SensorSample {
    public float pitch;
    public float roll;
    public float yaw;
    public boolean valid;
}
