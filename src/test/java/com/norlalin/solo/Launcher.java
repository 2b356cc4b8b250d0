/*
 * The start (README, "Start"): hosts the app under Robolectric as a device would, with the
 * stand-ins of stubs/ for what this machine lacks. It builds the settings screen through its
 * lifecycle, gives its preview its surface, writes the screen to target/solo-screen.png and prints
 * what the screen shows; then it runs the live wallpaper through its engine's callbacks and prints
 * what the renderer took up. `mvn -q test-compile exec:java@start` runs main; surefire's name
 * patterns skip this class.
 */
package com.norlalin.solo;

import static org.robolectric.Shadows.shadowOf;

import app.wallpaper.AppUpdater;
import app.wallpaper.SoloWallpaperEngine;
import app.wallpaper.WallpaperRenderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone's display: 1080 x 2400 pixels
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class Launcher {
    static final int WIDTH = 1080, HEIGHT = 2400;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Launcher.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric leaves a non-daemon thread behind, so the exit is explicit.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Rule
    public final Hosting.HostRule hosting = new Hosting.HostRule();

    @Test
    public void start() throws Exception {
        startSettings();
        startWallpaper();
    }

    void startSettings() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The preview's surface appears as the system would give it.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        SurfaceView preview = (SurfaceView) root.getChildAt(0);
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        Hosting.settle(activity);

        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        File png = new File("target", "solo-screen.png").getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (OutputStream output = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        // root > top block > title row > title
        TextView title = (TextView) ((ViewGroup) ((ViewGroup) root.getChildAt(2)).getChildAt(0)).getChildAt(0);
        System.out.println("screen: " + png + " (" + screen.getWidth() + "x" + screen.getHeight() + ")");
        System.out.println("title: " + title.getText());
        System.out.println("status: " + (activity.statusView.getVisibility() == View.VISIBLE
                ? activity.statusView.getText() : "(hidden)"));
        System.out.println("current: " + activity.currentLabel.getText());
        AppUpdater updater = (AppUpdater) activity.licenseLauncher.contentOrUpdater;
        if (updater.dialog != null && updater.dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(updater.dialog).getTitle());
        }
    }

    void startWallpaper() throws Exception {
        ServiceController<SoloWallpaperService> controller =
                Robolectric.buildService(SoloWallpaperService.class).create();
        SoloWallpaperEngine engine = (SoloWallpaperEngine) controller.get().onCreateEngine();
        // The system's wallpaper surface: an ImageReader's, which is valid in NATIVE mode.
        Hosting.Holder holder = new Hosting.Holder(WIDTH, HEIGHT);
        engine.onCreate(holder);
        WallpaperRenderer renderer = engine.renderer;
        engine.onSurfaceCreated(holder);
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, WIDTH, HEIGHT);
        engine.onVisibilityChanged(true);
        // A short run: about ten frames on the renderer's own thread.
        Thread.sleep(330);
        drain(renderer);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("wallpaper: source " + renderer.currentSource + ", layered " + renderer.layered
                + ", stillFallback " + renderer.stillFallback);
        engine.onVisibilityChanged(false);
        engine.onSurfaceDestroyed(holder);
        engine.onDestroy();
        controller.destroy();
        renderer.renderThread.join(10_000);
        shadowOf(Looper.getMainLooper()).idle();
        holder.surface.release();
        System.out.println("wallpaper: stopped, render thread alive " + renderer.renderThread.isAlive());
    }

    /** Waits until the render thread has run everything posted to it so far. */
    static void drain(WallpaperRenderer renderer) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        renderer.renderHandler.post(done::countDown);
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new IllegalStateException("render thread stuck");
        }
    }
}
