/*
 * As ComponentCallbacks, it forwards every configuration change to the renderer's thread as
 * RenderTask code 4. Low-memory callbacks are ignored.
 */
package app.wallpaper;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

/** Posts a task to the renderer's handler on configuration changes. */
public final class ConfigListener implements ComponentCallbacks {
    public final WallpaperRenderer renderer;

    public ConfigListener(WallpaperRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        renderer.renderHandler.post(new RenderTask(renderer, 4));
    }

    @Override
    public void onLowMemory() {
    }
}
