/*
 * Drives the live wallpaper engine through one lifecycle under Robolectric: create, size the
 * surface, show it, change the selection through preferences, tilt, switch to night mode, then
 * hide, destroy the surface and destroy the engine. After each step, it calls Hosting.idle on the
 * renderer and then checks the renderer's fields.
 */
package com.norlalin.solo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.PixelFormat;
import android.opengl.EGL14;

import app.wallpaper.SoloWallpaperEngine;
import app.wallpaper.WallpaperRenderer;
import app.wallpaper.WallpaperRepository;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class WallpaperServiceTest {
    @Rule
    public final Hosting.HostRule hosting = new Hosting.HostRule();

    void select(WallpaperRenderer renderer, String source) {
        // The fresh image_revision makes every write differ from the last, even when the same
        // source is written again; commit() writes before idling starts.
        renderer.settings.prefs.edit().putString("selected_source", source)
                .putLong("image_revision", System.nanoTime()).commit();
        Hosting.idle(renderer);
    }

    @Test
    public void liveWallpaperDrawsTheSelectionFollowsTiltAndNightAndStopsCleanly() throws Exception {
        Hosting.addTiltSensor();
        SoloWallpaperService service = Robolectric.buildService(SoloWallpaperService.class).create().get();
        SoloWallpaperEngine engine = (SoloWallpaperEngine) service.onCreateEngine();
        Hosting.Holder holder = new Hosting.Holder();
        engine.onCreate(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 108, 240);
        engine.onVisibilityChanged(true);
        WallpaperRenderer renderer = engine.renderer;
        Hosting.idle(renderer);
        assertEquals("parallax_forest", renderer.currentSource);
        assertTrue(renderer.layered);
        assertNotNull(renderer.textureRenderer);

        select(renderer, "forest");
        assertEquals("forest", renderer.currentSource);
        select(renderer, "parallax_tuscany");
        // The renderer is expected to stay on parallax_forest rather than take parallax_tuscany.
        assertEquals("parallax_forest", renderer.currentSource);

        Hosting.tilt(4f, 6f, 6f);
        Hosting.idle(renderer);
        assertEquals(Math.tanh(25.24 / 32), renderer.offsetX, 0.01);

        Application app = RuntimeEnvironment.getApplication();
        RuntimeEnvironment.setQualifiers("+night");
        // Setting the qualifier alone is not dispatched, so the application is told of the new
        // configuration directly.
        app.onConfigurationChanged(app.getResources().getConfiguration());
        Hosting.idle(renderer);
        // assertSame checks identity: the renderer must hold the default parallax's own darkLayers
        // object.
        assertSame(WallpaperRepository.DEFAULT_PARALLAX.darkLayers, renderer.currentFile);

        engine.onVisibilityChanged(false);
        Hosting.idle(renderer);
        assertFalse(renderer.visible);
        assertFalse(shadowOf(Hosting.sensors()).hasListener(engine.sensors));
        engine.onSurfaceDestroyed(holder);
        Hosting.idle(renderer);
        assertNull(renderer.surface);
        assertEquals(EGL14.EGL_NO_DISPLAY, renderer.display);
        engine.onDestroy();
        // The bounded join makes a renderer thread that never ends fail the next assertion instead
        // of hanging the test.
        renderer.renderThread.join(5000);
        assertFalse(renderer.renderThread.isAlive());
    }
}
