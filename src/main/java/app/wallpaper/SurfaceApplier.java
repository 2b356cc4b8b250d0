/*
 * Runs on the renderer's thread to switch it to a new Surface. Unless paused, it releases the
 * current EGL state, stores the surface and size, and redraws at once if the wallpaper is visible.
 */
package app.wallpaper;

import android.view.Surface;

/**
 * Replaces the drawing Surface and redraws if visible.
 */
public final class SurfaceApplier implements Runnable {
    public final WallpaperRenderer renderer;
    public final Surface surface;
    public final int width;
    public final int height;

    public SurfaceApplier(WallpaperRenderer renderer, Surface surface, int width, int height) {
        this.renderer = renderer;
        this.surface = surface;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        if (renderer.paused) {
            return;
        }
        renderer.releaseEgl();
        renderer.surface = surface;
        // Clamped to at least 1, so a zero-sized surface never leaves a zero grid dimension.
        renderer.surfaceWidth = Math.max(1, width);
        renderer.surfaceHeight = Math.max(1, height);
        if (renderer.visible) {
            renderer.renderFrame();
        }
    }
}
