/*
 * Runs on the renderer's thread when visibility changes and ignores repeats and paused engines.
 * Becoming visible resets the frame clock and tilt calibration and draws once. Becoming hidden
 * cancels any pending frame callback.
 */
package app.wallpaper;

/** Starts or stops rendering when visibility changes. */
public final class EnabledUpdater implements Runnable {
    public final WallpaperRenderer engine;
    public final boolean enabled;

    public EnabledUpdater(WallpaperRenderer engine, boolean enabled) {
        this.engine = engine;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        if (engine.visible == enabled || engine.paused) {
            return;
        }
        engine.visible = enabled;
        // Timing is zeroed so the first frame after showing starts a new clock instead of counting
        // the hidden gap.
        engine.lastFrameTime = 0L;
        engine.startTime = 0L;
        if (enabled) {
            // Take a fresh tilt baseline on the next sample
            engine.smoother.valid = false;
            engine.smoother.pitch = 0.0F;
            engine.renderFrame();
        } else {
            engine.renderHandler.removeCallbacks(engine.frameCallback);
            // Cleared along with the removed callback, so a later scheduleFrame is not blocked by
            // a frame that will never run.
            engine.frameScheduled = false;
        }
    }
}
