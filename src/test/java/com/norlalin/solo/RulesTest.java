/*
 * Tests WallpaperRepository, the blur and tilt value types, WallpaperRenderer and
 * ImportResultRunnable directly, with little use of the UI. Each test writes settings straight
 * into the repository's preferences and reads them back through the repository or a renderer,
 * showing how each stored value is interpreted. Native graphics mode is on, so bitmaps are
 * compressed, decoded and scaled with real pixel data. The renderers are created without a surface
 * and released at the end of their tests.
 */
package com.norlalin.solo;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;

import app.wallpaper.BlurEnvelope;
import app.wallpaper.BlurPreset;
import app.wallpaper.ImportResultRunnable;
import app.wallpaper.TiltTransform;
import app.wallpaper.TiltUpdater;
import app.wallpaper.WallpaperAppearance;
import app.wallpaper.WallpaperRenderer;
import app.wallpaper.WallpaperRepository;

import com.solo.app.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The test reads through this repository and writes into its prefs, so what store puts there
     * is exactly what the methods under test see.
     */
    final WallpaperRepository settings = new WallpaperRepository(app);

    void store(String key, String value) {
        // commit writes synchronously, so the value is already stored when the next line reads it.
        settings.prefs.edit().putString(key, value).commit();
    }

    void importImage() throws IOException {
        // An 8 by 8 bitmap is enough to make an imported image exist.
        settings.saveImportedImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), false, false);
    }

    @Test
    public void selectedSourceFallsBackToWhatExists() throws IOException {
        // With nothing stored, the source is parallax_forest. A stored "imported" with no imported
        // image, or an unknown name, also falls back to it, while an existing built-in such as
        // fjord is kept.
        assertEquals("parallax_forest", settings.getSelectedSource());
        store("selected_source", "imported");
        assertEquals("parallax_forest", settings.getSelectedSource());
        store("selected_source", "no_such_scene");
        assertEquals("parallax_forest", settings.getSelectedSource());
        store("selected_source", "fjord");
        assertEquals("fjord", settings.getSelectedSource());
        importImage();
        settings.prefs.edit().remove("selected_source").commit();
        // Once an image has been imported, removing the stored choice makes "imported" the default
        // instead of the forest scene.
        assertEquals("imported", settings.getSelectedSource());
    }

    @Test
    @Config(qualifiers = "night")
    public void darkLayersFollowTheAppearanceAndTheNightMode() {
        // Under the night qualifier with no stored appearance, the default scene gives its dark
        // layers. LIGHT forces the day layers even at night, and DARK still gives parallax_safari
        // its day layers, so a dark appearance does not switch every scene. assertSame requires
        // the scene's own arrays to be returned, not copies.
        assertSame(WallpaperRepository.DEFAULT_PARALLAX.darkLayers, settings.getParallaxLayers(WallpaperRepository.DEFAULT_PARALLAX));
        store("appearance", WallpaperAppearance.LIGHT.value);
        assertSame(WallpaperRepository.DEFAULT_PARALLAX.layers, settings.getParallaxLayers(WallpaperRepository.DEFAULT_PARALLAX));
        store("appearance", WallpaperAppearance.DARK.value);
        assertSame(WallpaperRepository.findParallax("parallax_safari").layers,
                settings.getParallaxLayers(WallpaperRepository.findParallax("parallax_safari")));
    }

    @Test
    public void autoAppearanceKeepsDayLayersByDay() {
        // Without the night qualifier and with no stored appearance, the day layers are used.
        assertSame(WallpaperRepository.DEFAULT_PARALLAX.layers, settings.getParallaxLayers(WallpaperRepository.DEFAULT_PARALLAX));
    }

    @Test
    public void readLimitedStopsPastItsLimit() throws IOException {
        // The limit is inclusive: exactly 20000 bytes under a limit of 20000 are returned, and one
        // byte more throws IOException.
        assertEquals(20000, WallpaperRepository.readLimited(new ByteArrayInputStream(new byte[20000]), 20000).length);
        assertThrows(IOException.class, () -> WallpaperRepository.readLimited(new ByteArrayInputStream(new byte[20001]), 20000));
    }

    @Test
    public void decodingScalesTheLongerSideDownToTheLimitOnly() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // A 400 by 300 image with limit 256 has its longer side scaled to 256, a factor of 0.64,
        // so the height becomes 300 times 0.64, which is 192. With limit 2048 nothing is scaled up
        // and the width stays 400.
        Bitmap scaled = WallpaperRepository.decodeScaled(ImageDecoder.createSource(ByteBuffer.wrap(png.toByteArray())), 256);
        assertEquals(256, scaled.getWidth());
        assertEquals(192, scaled.getHeight());
        assertEquals(400, WallpaperRepository.decodeScaled(ImageDecoder.createSource(ByteBuffer.wrap(png.toByteArray())), 2048).getWidth());
    }

    @Test
    public void blurAndTiltInputsAreChecked() {
        // The constructor rejects a first value of 3.5, equal second and third values, and NaN.
        assertThrows(IllegalArgumentException.class, () -> new BlurEnvelope(3.5f, 0f, 90f));
        assertThrows(IllegalArgumentException.class, () -> new BlurEnvelope(1f, 40f, 40f));
        assertThrows(IllegalArgumentException.class, () -> new BlurEnvelope(Float.NaN, 0f, 90f));
        BlurEnvelope envelope = new BlurEnvelope(1f, 10f, 50f);
        // With a span of 10 to 50 and 90 as the second argument, 5 (below the span) gives exactly
        // 0 and 80 (past it) gives 1, so results stop at the span's ends.
        assertEquals(0f, envelope.range(5f, 90f), 0f);
        assertEquals(1f, envelope.range(80f, 90f), 1e-6f);
        assertThrows(IllegalArgumentException.class, () -> new TiltTransform(Float.NaN, 0f, 100f, 100f, BlurPreset.DEFAULT));
        assertThrows(IllegalArgumentException.class, () -> new TiltTransform(10f, 0f, 0f, 100f, BlurPreset.DEFAULT));
        // The NONE preset gives a spread of exactly 0; NaN and a zero third argument are rejected.
        assertEquals(0f, new TiltTransform(60f, 20f, 1080f, 2400f, BlurPreset.NONE).spread, 0f);
    }

    @Test
    public void tiltIsMeasuredFromTheFirstSampleAndCentredWhenFlipped() {
        // The false flag matches the preview renderer in the licence test below.
        WallpaperRenderer renderer = new WallpaperRenderer(app, status -> { }, false);
        new TiltUpdater(renderer, false, 0f, 90f).run();
        // The first sample fixes the baseline pitch at 75 even though 90 was passed. Y then
        // becomes tanh of 90 minus 75, which is 15, divided by 26.
        assertEquals(75f, renderer.tiltSample.pitch, 0f);
        assertEquals(Math.tanh(15 / 26.0), renderer.offsetY, 1e-5);
        new TiltUpdater(renderer, false, 32f, 49f).run();
        // With the second sample, 49 against the 75 baseline is -26, and -26 divided by 26 gives
        // tanh(-1) for Y, while 32 gives tanh(1) for X.
        assertEquals(Math.tanh(1), renderer.offsetX, 1e-5);
        assertEquals(Math.tanh(-1), renderer.offsetY, 1e-5);
        new TiltUpdater(renderer, true, 32f, 49f).run();
        // With the flipped flag set, both offsets are exactly 0, whatever the sample.
        assertEquals(0f, renderer.offsetX, 0f);
        assertEquals(0f, renderer.offsetY, 0f);
        renderer.release();
    }

    @Test
    public void withoutALicenceTheWallpaperShowsOnlyFreeSources() throws IOException {
        // With no licence, the renderer built with true keeps parallax_nordic and fjord but
        // replaces parallax_tuscany and the imported photo with parallax_forest. The preview,
        // built with false, shows what is stored.
        WallpaperRenderer wallpaper = new WallpaperRenderer(app, status -> { }, true);
        WallpaperRenderer preview = new WallpaperRenderer(app, status -> { }, false);
        store("selected_source", "parallax_tuscany");
        wallpaper.loadImage();
        preview.loadImage();
        assertEquals("parallax_forest", wallpaper.currentSource);
        assertEquals("parallax_tuscany", preview.currentSource);
        store("selected_source", "parallax_nordic");
        wallpaper.loadImage();
        assertEquals("parallax_nordic", wallpaper.currentSource);
        importImage();
        store("selected_source", "imported");
        wallpaper.loadImage();
        assertEquals("parallax_forest", wallpaper.currentSource);
        store("selected_source", "fjord");
        wallpaper.loadImage();
        assertEquals("fjord", wallpaper.currentSource);
        wallpaper.release();
        preview.release();
    }

    @Test
    public void importResultShowsTheErrorUnlessAnImageIsAlreadyThere() throws IOException {
        // The activity is only created, not started or resumed, which is enough for it to have a
        // statusView.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // While no image exists, the message passed in becomes the status.
        new ImportResultRunnable(activity, false, R.string.import_failed, false).run();
        assertEquals(activity.getString(R.string.import_failed), activity.statusView.getText().toString());
        importImage();
        new ImportResultRunnable(activity, false, R.string.live_source, true).run();
        // With an image already stored, the message passed in is not shown, and the status reports
        // the missing tilt sensor instead.
        assertEquals(activity.getString(R.string.sensor_missing), activity.statusView.getText().toString());
        Hosting.addTiltSensor();
        // A new activity is built after the sensor is added, so it starts with the sensor present:
        // the status is then empty and the imported tile is described as "Your photo".
        MainActivity withSensor = Robolectric.buildActivity(MainActivity.class).create().get();
        new ImportResultRunnable(withSensor, true, 0, true).run();
        assertEquals("", withSensor.statusView.getText().toString());
        assertEquals("Your photo", ((android.view.View) withSensor.tileViews.get("imported")).getContentDescription().toString());
    }
}
