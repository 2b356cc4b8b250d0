/*
 * Runs on the renderer's thread when visibility changes and ignores repeats and paused renderers.
 * Becoming visible resets the frame clock and tilt calibration and draws once. Becoming hidden
 * cancels any pending frame callback.
 */
package app.wallpaper;

/** Starts or stops rendering when visibility changes. */
public final class EnabledUpdater implements Runnable {
    public final WallpaperRenderer renderer;
    public final boolean enabled;

    public EnabledUpdater(WallpaperRenderer renderer, boolean enabled) {
        this.renderer = renderer;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        if (renderer.visible == enabled || renderer.paused) {
            return;
        }
        renderer.visible = enabled;
        // Timing is zeroed so the first frame after showing starts a new clock instead of counting
        // the hidden gap.
        renderer.lastFrameTime = 0L;
        renderer.startTime = 0L;
        if (enabled) {
            // Take a fresh tilt baseline on the next sample
            renderer.tiltSample.valid = false;
            renderer.tiltSample.pitch = 0.0F;
            renderer.renderFrame();
        } else {
            renderer.renderHandler.removeCallbacks(renderer.frameCallback);
            // Cleared along with the removed callback, so a later scheduleFrame is not blocked by
            // a frame that will never run.
            renderer.frameScheduled = false;
        }
    }
}
