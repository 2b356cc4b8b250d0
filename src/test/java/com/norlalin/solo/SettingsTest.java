/*
 * Drives the whole settings screen the way a user would. start builds and resumes MainActivity,
 * hands it a preview surface and settles its first jobs. Tests then click controls by their
 * visible text or tap tiles by source name, and read the activity's and renderer's fields. Tilt is
 * fed in through Hosting.tilt, and frames are advanced by idling the main looper in fixed steps
 * and then the renderer. The tests cover the preview's lifecycle, appearance, tile selection,
 * importing, the first-launch wallpaper copy, the apply sequence and the fall-back under slow
 * frames.
 */
package com.norlalin.solo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.wallpaper.WallpaperRenderer;
import app.wallpaper.WallpaperRepository;

import com.solo.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
    /**
     * Kept so tests can pause the same activity later.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Rule
    public final Hosting.HostRule hosting = new Hosting.HostRule();

    /** The settings screen as a user finds it: resumed, its preview surface given and its first jobs done. */
    MainActivity start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // A 108 by 240 surface is given, as the preview draws only once it has a surface.
        activity.surfaceChanged(new Hosting.Holder(), PixelFormat.RGBA_8888, 108, 240);
        Hosting.settle(activity);
        return activity;
    }

    void click(String text) throws Exception {
        // Buttons and radio buttons extend TextView, so this one lookup covers both kinds of
        // control.
        Hosting.find(activity.getWindow().getDecorView(), TextView.class, text).performClick();
        Hosting.settle(activity);
    }

    void tap(String tile) throws Exception {
        ((View) activity.tileViews.get(tile)).performClick();
        Hosting.settle(activity);
    }

    String status() {
        return activity.statusView.getText().toString();
    }

    @Test
    public void previewDrawsWhileResumedWithItsSurfaceAndFollowsTheTilt() throws Exception {
        Hosting.addTiltSensor();
        start();
        assertTrue(activity.renderer.visible);
        assertEquals("parallax_forest", activity.renderer.currentSource);
        assertNotNull(activity.renderer.textureRenderer);

        Hosting.tilt(4f, 6f, 6f);
        // Eight frames of 40 ms each, 320 ms in all, give the smoothing time to move towards the
        // held tilt.
        for (int frame = 0; frame < 8; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            Hosting.idle(activity.renderer);
        }
        // X settles at tanh of 25.24 divided by 32, within 0.01, while the smoothed value still
        // trails but passes 0.3.
        assertEquals(Math.tanh(25.24 / 32), activity.renderer.offsetX, 0.01);
        assertTrue(activity.renderer.smoothedX > 0.3f);
        assertEquals(activity.getString(R.string.angle_format, 45f), activity.angleView.getText().toString());

        controller.pause();
        Hosting.settle(activity);
        // Pausing hides the preview and unregisters sensorController from the sensor manager.
        assertFalse(activity.renderer.visible);
        assertFalse(shadowOf(Hosting.sensors()).hasListener(activity.sensorController));
    }

    @Test
    public void darkAppearanceIsStoredCheckedAndSwitchesThumbnailsAndPreview() throws Exception {
        start();
        // The radio button is found before the click so its checked state can be read afterwards.
        RadioButton dark = Hosting.find(activity.parallaxGroup, RadioButton.class, "Dark");
        click("Dark");
        assertEquals("dark", activity.settings.prefs.getString("appearance", null));
        assertTrue(dark.isChecked());
        ImageView thumbnail = (ImageView) activity.thumbnails.get("parallax_forest");
        // The thumbnail's tag holds the drawable resource id, which shows that the dark drawable
        // was loaded; the renderer switches to the very same dark layer array.
        assertEquals(R.drawable.thumb_parallax_forest_dark, thumbnail.getTag());
        assertNotNull(thumbnail.getDrawable());
        assertSame(WallpaperRepository.DEFAULT_PARALLAX.darkLayers, activity.renderer.currentFile);
    }

    @Test
    public void tappingATileSelectsItUnlessAnImportRuns() throws Exception {
        start();
        click("Choose image");
        // Without a settle, the import started by this result is still running when the tile is
        // tapped.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "slow.png"))));
        ((View) activity.tileViews.get("forest")).performClick();
        // A tap during an import is ignored, so the selection stays unchanged.
        assertEquals("parallax_forest", activity.settings.getSelectedSource());

        // Once the import has finished, taps select again; a tilt-blur scene has its own label and
        // is drawn unlayered.
        Hosting.settle(activity);
        tap("forest");
        assertEquals("forest", activity.settings.getSelectedSource());
        assertTrue(((View) activity.tileViews.get("forest")).isSelected());
        assertFalse(((View) activity.tileViews.get("parallax_forest")).isSelected());
        assertEquals("Tilt blur: Forest", activity.currentLabel.getText().toString());
        assertEquals("forest", activity.renderer.currentSource);
        assertFalse(activity.renderer.layered);
    }

    @Test
    public void choosingAnImageImportsAndSelectsIt() throws Exception {
        start();
        File picked = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream output = new FileOutputStream(picked)) {
            // A 3000 by 1000 image is wider than the import limit.
            Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        click("Choose image");
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Hosting.settle(activity);

        assertEquals("imported", activity.settings.getSelectedSource());
        // Even when loading allows 4096, the stored copy is 2048 wide, so the import itself capped
        // the longer side.
        assertEquals(2048, activity.settings.loadBitmap(4096, "imported").getWidth());
        assertTrue(((View) activity.tileViews.get("imported")).isSelected());
        assertEquals("Your photo", activity.currentLabel.getText().toString());

        // This file is never written, so importing it fails and the status shows import_failed.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(activity.getCacheDir(), "gone.png"))));
        Hosting.settle(activity);
        assertEquals(activity.getString(R.string.import_failed), status());
    }

    @Test
    public void firstLaunchCopiesTheSystemWallpaperIn() throws Exception {
        Bitmap system = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        system.eraseColor(Color.RED);
        // A red 300 by 200 system wallpaper is set before the first launch.
        WallpaperManager.getInstance(RuntimeEnvironment.getApplication())
                .setBitmap(system, null, true, WallpaperManager.FLAG_SYSTEM);
        start();
        assertTrue(activity.settings.hasImportedImage());
        assertEquals("Current wallpaper", ((View) activity.tileViews.get("imported")).getContentDescription().toString());
        // The copied wallpaper becomes the imported tile, described as "Current wallpaper", but
        // the selection stays parallax_forest; no tilt sensor was added, so the status reports it
        // missing.
        assertEquals("parallax_forest", activity.settings.getSelectedSource());
        assertEquals(activity.getString(R.string.sensor_missing), status());
    }

    @Test
    public void firstLaunchTellsWhatKeptTheWallpaperOut() throws Exception {
        // Without file access, the status asks for access. With access granted but no system
        // wallpaper set, a second start reports it unavailable and imports nothing.
        Hosting.filesAccess(false);
        start();
        assertEquals(activity.getString(R.string.access_needed), status());
        Hosting.filesAccess(true);
        start();
        assertEquals(activity.getString(R.string.wallpaper_unavailable), status());
        assertFalse(activity.settings.hasImportedImage());
    }

    @Test
    public void applyAsksForTheLicenceThenThePermissionThenOpensThePicker() throws Exception {
        start();
        // Applying parallax_tuscany opens the licence dialog first; the test dismisses it by hand.
        tap("parallax_tuscany");
        click("Apply");
        Dialog licence = ShadowDialog.getLatestDialog();
        assertTrue(licence.isShowing());
        assertNotNull(Hosting.find(licence.getWindow().getDecorView(), TextView.class, "Licence"));
        licence.dismiss();

        tap("parallax_forest");
        // The forest scene passes the licence step, so with SET_WALLPAPER denied the next step is
        // a permission dialog with an "Allow" button.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SET_WALLPAPER);
        click("Apply");
        AlertDialog permission = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(permission.isShowing());
        assertEquals("Allow", permission.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        permission.dismiss();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SET_WALLPAPER);
        click("Apply");
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        // With the permission granted, Apply opens the live-wallpaper picker with
        // SoloWallpaperService preselected.
        assertEquals(new ComponentName(activity, SoloWallpaperService.class),
                picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName.class));

        // checkActivities(true) makes starting an unresolvable intent fail, and the screen then
        // reports apply_unavailable.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click("Apply");
        assertEquals(activity.getString(R.string.apply_unavailable), status());
    }

    @Test
    public void slowFramesDropToLowQualityFirstThenToTheStillImage() throws Exception {
        Hosting.addTiltSensor();
        start();
        WallpaperRenderer renderer = activity.renderer;
        boolean lowQualityFirst = false;
        // The loop runs up to 200 frames of 80 ms and stops once the still image is in use. The
        // tilt alternates between +4 and -4 so every frame has a change to draw.
        for (int frame = 0; frame < 200 && !renderer.stillFallback; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
            Hosting.tilt(frame % 2 == 0 ? 4f : -4f, 6f, 6f);
            Hosting.idle(renderer);
            // Records whether the reduced size appeared before the still fall-back.
            lowQualityFirst |= renderer.reducedSize && !renderer.stillFallback;
        }
        Hosting.settle(activity);
        assertTrue(lowQualityFirst);
        assertTrue(renderer.stillFallback);
        assertEquals(activity.getString(R.string.static_fallback), status());
        // After falling back to the still image, the screen no longer listens to the tilt sensor.
        assertFalse(shadowOf(Hosting.sensors()).hasListener(activity.sensorController));
    }
}
