/*
 * Surface and visibility callbacks set two flags and then call updateRunState. updateRunState
 * posts an EnabledUpdater to the renderer's handler and starts the sensors only when the surface
 * is ready, the engine is visible and animateWhenVisible is still set. Renderer work is posted to
 * renderHandler rather than run inline. ResultConsumer mode 1 can clear animateWhenVisible, which
 * keeps the sensors stopped from then on.
 */
package app.wallpaper;

import android.hardware.display.DisplayManager;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.norlalin.solo.SoloWallpaperService;

/**
 * Wallpaper engine that forwards surface and visibility changes to the
 * renderer and starts or stops the tilt sensors.
 */
public final class SoloWallpaperEngine extends WallpaperService.Engine {
    public final SoloWallpaperService service;

    public WallpaperRenderer renderer;
    public TiltSensorListener sensors;
    public boolean visible;
    public boolean surfaceReady;
    public boolean animateWhenVisible = true;

    public SoloWallpaperEngine(SoloWallpaperService service) {
        // The engine is an inner class of WallpaperService, so its outer instance is supplied
        // through service.super().
        service.super();
        this.service = service;
    }

    @Override
    public void onCreate(SurfaceHolder holder) {
        super.onCreate(holder);
        // ResultConsumer mode 1 lets the renderer switch tilt input off for this engine.
        renderer = new WallpaperRenderer(
                service,
                new ResultConsumer(this, 1),
                true);

        Display display = service.getSystemService(DisplayManager.class)
                .getDisplay(Display.DEFAULT_DISPLAY);
        TiltCallback tiltCallback = new TiltCallback(renderer, 4);
        sensors = new TiltSensorListener(service, display, tiltCallback);
        // Touch and offset callbacks are turned off, so only surface and visibility events drive
        // the renderer.
        setTouchEventsEnabled(false);
        setOffsetNotificationsEnabled(false);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        this.visible = visible;
        updateRunState();
    }

    @Override
    public void onSurfaceChanged(
            SurfaceHolder holder, int format, int width, int height) {
        super.onSurfaceChanged(holder, format, width, height);
        surfaceReady = true;
        Surface surface = holder.getSurface();
        // The handler runs posts in order, so SurfaceApplier is processed before the
        // EnabledUpdater that updateRunState posts next.
        renderer.renderHandler.post(new SurfaceApplier(
                renderer, surface, width, height));
        updateRunState();
    }

    @Override
    public void onSurfaceDestroyed(SurfaceHolder holder) {
        // Rendering is disabled before RenderTask mode 1 is queued and before the superclass is
        // told the surface is gone.
        surfaceReady = false;
        updateRunState();
        renderer.renderHandler.post(new RenderTask(
                renderer,
                1));
        super.onSurfaceDestroyed(holder);
    }

    @Override
    public void onDestroy() {
        // The sensors stop before the renderer is released.
        sensors.stop();
        renderer.release();
        super.onDestroy();
    }

    public void updateRunState() {
        // A null renderer means onCreate has not run yet, so nothing is posted and the sensors are
        // untouched.
        if (renderer == null) {
            return;
        }
        boolean animation = surfaceReady && visible;
        renderer.renderHandler.post(new EnabledUpdater(renderer, animation));
        // With animateWhenVisible cleared, the sensors stay stopped even though the renderer is
        // still enabled.
        if (animation && animateWhenVisible) {
            sensors.start();
        } else {
            sensors.stop();
        }
    }

}
