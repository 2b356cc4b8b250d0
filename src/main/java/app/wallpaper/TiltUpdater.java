/*
 * Carries one tilt sample onto the renderer's thread. It turns the sample into bounded offsets and
 * schedules a frame unless the still fallback is active.
 */
package app.wallpaper;

/** Applies a new raw tilt sample. */
public final class TiltUpdater implements Runnable {
    public final WallpaperRenderer engine;
    public final boolean touching;
    public final float tiltX;
    public final float tiltY;

    public TiltUpdater(WallpaperRenderer engine, boolean touching, float tiltX, float tiltY) {
        this.engine = engine;
        this.touching = touching;
        this.tiltX = tiltX;
        this.tiltY = tiltY;
    }

    @Override
    public void run() {
        engine.ready = touching;
        engine.rawX = tiltX;
        engine.rawY = tiltY;
        // While touching, or when a reading is not finite, both offsets return to 0, centring the
        // view.
        if (!touching && Float.isFinite(tiltX) && Float.isFinite(tiltY)) {
            // The first sample sets the resting pitch that later samples are measured against
            if (!engine.smoother.valid) {
                // The baseline pitch is clamped to 0 through 75, and it stays fixed until
                // EnabledUpdater clears valid.
                engine.smoother.pitch = Math.max(0.0F, Math.min(75.0F, tiltY));
                engine.smoother.valid = true;
            }
            // tanh keeps both offsets within (-1, 1). For example, a tiltX of 32 gives tanh(1) ≈
            // 0.76, and a tiltY 13 above the baseline gives tanh(0.5) ≈ 0.46.
            engine.smoother.roll = (float) Math.tanh(tiltX / 32.0F);
            engine.smoother.yaw = (float) Math.tanh((tiltY - engine.smoother.pitch) / 26.0F);
        } else {
            engine.smoother.roll = 0.0F;
            engine.smoother.yaw = 0.0F;
        }
        engine.offsetX = engine.smoother.roll;
        engine.offsetY = engine.smoother.yaw;
        // In still fallback the offsets are stored, but no frame is scheduled.
        if (!engine.stillFallback) {
            engine.scheduleFrame();
        }
    }
}
