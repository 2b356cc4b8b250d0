/*
 * Carries one tilt sample onto the renderer's thread. It turns the sample into bounded offsets and
 * schedules a frame unless the still fallback is active.
 */
package app.wallpaper;

/** Applies a new raw tilt sample. */
public final class TiltUpdater implements Runnable {
    public final WallpaperRenderer renderer;
    public final boolean flipped;
    public final float tiltX;
    public final float tiltY;

    public TiltUpdater(WallpaperRenderer renderer, boolean flipped, float tiltX, float tiltY) {
        this.renderer = renderer;
        this.flipped = flipped;
        this.tiltX = tiltX;
        this.tiltY = tiltY;
    }

    @Override
    public void run() {
        renderer.flipped = flipped;
        renderer.rawX = tiltX;
        renderer.rawY = tiltY;
        // While the screen faces away, or when a reading is not finite, both offsets return to 0,
        // centring the view.
        if (!flipped && Float.isFinite(tiltX) && Float.isFinite(tiltY)) {
            // The first sample sets the resting pitch that later samples are measured against
            if (!renderer.tiltSample.valid) {
                // The baseline pitch is clamped to 0 through 75, and it stays fixed until
                // EnabledUpdater clears valid.
                renderer.tiltSample.pitch = Math.max(0.0F, Math.min(75.0F, tiltY));
                renderer.tiltSample.valid = true;
            }
            // tanh keeps both offsets within (-1, 1). For example, a tiltX of 32 gives tanh(1) ≈
            // 0.76, and a tiltY 13 above the baseline gives tanh(0.5) ≈ 0.46.
            renderer.tiltSample.roll = (float) Math.tanh(tiltX / 32.0F);
            renderer.tiltSample.yaw = (float) Math.tanh((tiltY - renderer.tiltSample.pitch) / 26.0F);
        } else {
            renderer.tiltSample.roll = 0.0F;
            renderer.tiltSample.yaw = 0.0F;
        }
        renderer.offsetX = renderer.tiltSample.roll;
        renderer.offsetY = renderer.tiltSample.yaw;
        // In still fallback the offsets are stored, but no frame is scheduled.
        if (!renderer.stillFallback) {
            renderer.scheduleFrame();
        }
    }
}
