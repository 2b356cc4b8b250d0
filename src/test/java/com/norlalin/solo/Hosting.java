package com.norlalin.solo;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.ImageReader;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.wallpaper.AppUpdater;
import app.wallpaper.WallpaperRenderer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.ExecutorService;

import stubs.Host;

/** What the tests do as the system: surfaces, sensor readings and waiting for the app's threads. */
final class Hosting {
    /** Starts the stand-ins of stubs/ before each test and stops them after it. */
    static final class HostRule extends ExternalResource {
        Host host;

        @Override
        protected void before() throws Throwable {
            host = Host.start();
        }

        @Override
        protected void after() {
            host.stop();
        }
    }

    /** A surface holder whose Surface is valid, as a device's would be. */
    static final class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
        final Surface surface;

        Holder() {
            this(108, 240);
        }

        Holder(int width, int height) {
            surface = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2).getSurface();
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }

    /** The user's all-files access for the app, as the system settings keep it. */
    static void filesAccess(boolean granted) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(android.app.AppOpsManager.class)).setMode(
                android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(),
                granted ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    static SensorManager sensors() {
        return RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    }

    static void addTiltSensor() {
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** Gravity along the device's axes, as the accelerometer reports it. */
    static void tilt(float x, float y, float z) {
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {x, y, z}).build());
    }

    static void idle(WallpaperRenderer renderer) {
        shadowOf(renderer.renderThread.getLooper()).idle();
    }

    /** Lets every queued job of the activity finish: its executors, the main thread and the renderer. */
    static void settle(MainActivity activity) throws Exception {
        for (int round = 0; round < 3; round++) {
            for (ExecutorService executor : new ExecutorService[] {activity.importExecutor, activity.thumbnailExecutor, AppUpdater.EXECUTOR}) {
                if (!executor.isShutdown()) executor.submit(() -> { }).get();
            }
            shadowOf(Looper.getMainLooper()).idle();
            idle(activity.renderer);
        }
    }

    /** The first view of the type in the window, showing the text unless it is null. */
    static <T extends TextView> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup group && i < group.getChildCount(); i++) {
            T found = find(group.getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }
}
