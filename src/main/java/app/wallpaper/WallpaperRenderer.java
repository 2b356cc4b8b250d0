/*
 * Renders the chosen wallpaper onto a Surface using a handler thread. loadImage decodes either
 * three parallax layers or one still bitmap and skips the work when nothing has changed. initEgl
 * and uploadTextures then push those bitmaps into an OpenGL ES 3 context held by a
 * ParallaxRenderer. scheduleFrame keeps posting one shared frame callback at about 30 fps while
 * the wallpaper is visible and not paused. Offset updates and preference changes are posted to the
 * same render handler. If loading or GL setup throws, stillFallback is set, GL is torn down, and
 * the image is drawn with a software Canvas instead.
 */
package app.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.util.function.Consumer;

/** Draws still/parallax wallpapers through Android surfaces and an OpenGL ES thread. */
public final class WallpaperRenderer implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Registered with the application context in the constructor and removed again in release().
     */
    public final ConfigListener componentCallbacks = new ConfigListener(this);
    /**
     * loadImage clears its valid flag and pitch whenever a different parallax scene is loaded.
     */
    public final SensorSample tiltSample = new SensorSample();
    public final SharedPreferences blurPrefs;
    public BlurPreset blurPreset;
    public final boolean fallbackEnabled;
    /**
     * One runnable reused for every frame; the frameScheduled flag keeps it from being queued
     * twice.
     */
    public final RenderTask frameCallback = new RenderTask(this, 0);
    public final Consumer listener;
    public final HandlerThread renderThread = new HandlerThread("SoloRender");
    public final Handler renderHandler;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());


    public final Context appContext;
    public final WallpaperRepository settings;
    public Surface surface;
    /**
     * reducedSize picks the 1024 or 2048 decode target, layered says whether layers or still holds
     * the current image, and stillFallback makes renderFrame skip all GL work.
     */
    public boolean flipped, paused, visible, frameScheduled, reducedSize, layered, stillFallback, lastFlipped;
    public Bitmap still;
    public Bitmap[] layers;
    public ParallaxRenderer textureRenderer;
    /**
     * targetX and targetY hold the last offsets actually posted by updateOffsets, not every value
     * offered to it.
     */
    public float targetX, targetY, offsetX, offsetY, velocityX, velocityY, rawX, rawY, smoothedX, smoothedY;
    public long lastFrameTime, startTime, slowFrameTime;
    public int swapRetries;
    /**
     * These four record what is loaded now; loadImage compares against them to decide whether to
     * decode again.
     */
    public String currentSource;
    public ParallaxLayers currentFile;
    public long currentRevision;
    public int currentSize;
    public int surfaceWidth = 1, surfaceHeight = 1;
    public int orientation;

    /**
     * Starting at the no-display, no-context and no-surface values lets releaseEgl tell which
     * objects were really created.
     */
    public EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    public EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    public WallpaperRenderer(Context context, Consumer listener, boolean fallbackEnabled) {
        this.fallbackEnabled = fallbackEnabled;
        appContext = context.getApplicationContext();
        settings = new WallpaperRepository(context);
        this.listener = listener;
        // The thread is started before getLooper() is called, so the handler is bound to a live
        // looper.
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper());
        blurPrefs = context.getSharedPreferences("debug_blur", Context.MODE_PRIVATE);
        blurPreset = BlurPreset.DEFAULT;
        settings.prefs.registerOnSharedPreferenceChangeListener(this);
        blurPrefs.registerOnSharedPreferenceChangeListener(this);
        appContext.registerComponentCallbacks(componentCallbacks);
    }

    public final void release() {
        blurPrefs.unregisterOnSharedPreferenceChangeListener(this);
        settings.prefs.unregisterOnSharedPreferenceChangeListener(this);
        appContext.unregisterComponentCallbacks(componentCallbacks);
        // Final cleanup is posted to the render thread, so it runs after any work already queued
        // there.
        renderHandler.post(new RenderTask(this, 2));
    }

    // ---- EGL + GL ----

    public final void initEgl() throws IOException {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (display == EGL14.EGL_NO_DISPLAY
                || !EGL14.eglInitialize(display, version, 0, version, 1))
            throw new IllegalStateException("EGL initialize");
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Asks for an 8-bit RGB window config with no alpha and no depth that can host an ES 3
        // context.
        int[] attr = {
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 0,
                EGL14.EGL_DEPTH_SIZE, 0, EGL14.EGL_NONE};
        // A zero count means no config matched, and this is treated as a failure just like a false
        // return.
        if (!EGL14.eglChooseConfig(display, attr, 0, configs, 0, 1, count, 0)
                || count[0] == 0) throw new IllegalStateException("EGL config");
        eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE}, 0);
        eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface,
                new int[] {EGL14.EGL_NONE}, 0);
        // Any failure here throws; renderFrame catches it and switches to the still fallback.
        if (eglContext == EGL14.EGL_NO_CONTEXT || eglSurface == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext))
            throw new IllegalStateException("EGL surface/context");
        // An interval of 1 ties each buffer swap to the display refresh.
        EGL14.eglSwapInterval(display, 1);
        textureRenderer = new ParallaxRenderer(appContext);
        // Textures are uploaded as soon as the context is current, so a new context never starts
        // without an image.
        uploadTextures();
    }

    public final void releaseEgl() {
        // The texture renderer is released first, while its context is still current.
        if (textureRenderer != null) {
            textureRenderer.release();
            textureRenderer = null;
        }
        if (display != EGL14.EGL_NO_DISPLAY) {
            // The context and surface are unbound before they are destroyed; the handles are then
            // reset, so a repeated call finds nothing left to release.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, eglSurface);
            if (eglContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, eglContext);
            EGL14.eglTerminate(display);
            EGL14.eglReleaseThread();
        }
        display = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    // ---- image loading ----

    public final boolean loadImage() throws IOException {
        // Returns true when new bitmaps replaced the old ones, and false when the same source,
        // layer set, revision and size are already loaded.
        String source = settings.getSelectedSource();
        // Without full access, imported images and non-circular parallax
        // scenes are replaced by the default parallax scene.
        if (fallbackEnabled) {
            // An imported image is always restricted. A parallax scene is restricted unless it is
            // circular. An id that is not a parallax scene is never restricted.
            boolean restricted = true;
            if (!"imported".equals(source)) {
                ParallaxEntry scene = WallpaperRepository.findParallax(source);
                restricted = scene != null && !scene.circular;
            }
            if (restricted && !new LicenseManager(appContext).isActive())
                source = WallpaperRepository.DEFAULT_PARALLAX.name;
        }
        int target = reducedSize ? 1024 : 2048;
        ParallaxEntry parallax = WallpaperRepository.findParallax(source);
        ParallaxLayers files = parallax == null ? null : settings.getParallaxLayers(parallax);
        // Only imported images carry a revision, so bumping image_revision forces a reload for
        // them alone.
        long revision = "imported".equals(source) ? settings.prefs.getLong("image_revision", 0L) : 0;
        // For example, switching reducedSize on changes the target from 2048 to 1024, which fails
        // this test and forces a new decode.
        boolean unchanged = (layered ? layers != null : still != null)
                && source.equals(currentSource) && files == currentFile
                && revision == currentRevision && target == currentSize;
        if (unchanged) return false;
        // All three layers are decoded before the current bitmaps are touched. If any decode
        // fails, the partial results are recycled and the error is rethrown, leaving the old image
        // in place.
        if (files != null) {
            Bitmap bitmap1 = null, bitmap2 = null, bitmap3 = null;
            Bitmap[] loaded = new Bitmap[3];
            Resources resources = settings.resources;
            try {
                loaded[0] = bitmap1 = WallpaperRepository.decodeScaled(
                        ImageDecoder.createSource(resources, files.backRes), target);
                loaded[1] = bitmap2 = WallpaperRepository.decodeScaled(
                        ImageDecoder.createSource(resources, files.middleRes), target);
                loaded[2] = bitmap3 = WallpaperRepository.decodeScaled(
                        ImageDecoder.createSource(resources, files.frontRes), target);
            } catch (IOException | RuntimeException failure) {
                if (bitmap1 != null) bitmap1.recycle();
                if (bitmap2 != null) bitmap2.recycle();
                if (bitmap3 != null) bitmap3.recycle();
                throw failure;
            }
            // Old bitmaps are recycled only after the replacements are ready.
            recycleBitmaps();
            layers = loaded;
            layered = true;
            // Motion state is reset only when the scene itself changes, not on a resize or
            // revision reload.
            if (!source.equals(currentSource)) { // start in the resting position
                tiltSample.valid = false;
                tiltSample.pitch = 0.0F;
                offsetX = smoothedX = offsetY = smoothedY = 0;
            }
        } else {
            Bitmap loaded = settings.loadBitmap(target, source);
            recycleBitmaps();
            still = loaded;
            layered = false;
        }
        currentSource = source;
        currentFile = files;
        currentRevision = revision;
        currentSize = target;
        return true;
    }

    // ---- rendering ----

    public final void renderFrame() {
        // Without a valid surface no frame is scheduled, so the loop stops until something calls
        // renderFrame again.
        if (surface == null || !surface.isValid()) return;
        try {
            boolean reloaded = loadImage();
            // With stillFallback set, GL work is skipped, but frames are still scheduled.
            if (!stillFallback) {
                // The first frame creates EGL, which also uploads textures; later frames upload
                // again only when loadImage swapped the bitmaps.
                if (textureRenderer == null) initEgl();
                else if (reloaded) uploadTextures();
            }
            scheduleFrame();
        } catch (Exception failure) {
            fallBackToStill(failure);
        }
    }

    /**
     * Logs the failure, tears down GL, posts a kind-3 runnable to the main thread, and draws the
     * still image if the wallpaper is visible.
     */
    public final void fallBackToStill(Exception failure) {
        Log.w("SoloWallpaper", "Using still-image fallback", failure);
        stillFallback = true;
        releaseEgl();
        mainHandler.post(new RenderTask(this, 3));
        if (visible) drawStill();
    }

    public final void drawStill() {
        // For a layered image, the back layer sets the size of the destination rectangle.
        Bitmap image = layered && layers != null ? layers[0] : still;
        if (surface == null || !surface.isValid() || image == null) return;
        Canvas canvas = null;
        try {
            canvas = surface.lockCanvas(null);
            canvas.drawColor(Color.BLACK);
            // Center-crop scaling. For example, a 1080×2400 canvas and a 2048×1024 image give
            // scale max(0.527, 2.344) = 2.344, a 4800×2400 rectangle, and left = (1080 − 4800) / 2
            // = −1860.
            float scale = Math.max(
                    (float) canvas.getWidth() / image.getWidth(),
                    (float) canvas.getHeight() / image.getHeight());
            float width = image.getWidth() * scale;
            float height = image.getHeight() * scale;
            float left = (canvas.getWidth() - width) * .5f;
            float top = (canvas.getHeight() - height) * .5f;
            RectF output = new RectF(left, top, left + width, top + height);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            // Layers are drawn in array order (back, middle, front) into the same rectangle, so
            // they stack as one picture.
            if (layered && layers != null) {
                for (Bitmap layer : layers)
                    if (layer != null) canvas.drawBitmap(layer, null, output, paint);
            } else {
                canvas.drawBitmap(image, null, output, paint);
            }
        } catch (Exception failure) {
            Log.w("SoloWallpaper", "Surface unavailable for still image", failure);
        } finally {
            if (canvas != null) {
                try { surface.unlockCanvasAndPost(canvas); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Needs a current GL context and a non-null textureRenderer, which is why it is called only
     * from initEgl and from renderFrame after EGL exists.
     */
    public final void uploadTextures() {
        if (layered && layers != null) {
            ParallaxRenderer renderer = textureRenderer;
            Bitmap[] copies = new Bitmap[] {layers[0], layers[1], layers[2]};
            renderer.parallax = true;
            renderer.layerWidth = copies[0].getWidth();
            renderer.layerHeight = copies[0].getHeight();
            int[] textures = renderer.layerTextures;
            // The three layer texture ids are created once; a zero first id means none exist yet.
            if (textures[0] == 0) {
                GLES20.glGenTextures(3, textures, 0);
            }
            // Layer i is bound on texture unit i, and unit 0 is made active again afterwards.
            for (int index = 0; index < 3; index++) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
                ParallaxRenderer.bindTexture(textures[index], false);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, copies[index], 0);
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            ParallaxRenderer.checkGlError("uploadParallax");
        } else if (still != null) {
            ParallaxRenderer renderer = textureRenderer;
            renderer.parallax = false;
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // An existing texture is reused only when the size matches, because storage made by
            // glTexStorage2D is immutable and cannot be resized.
            if (renderer.imageTexture != 0 && renderer.imageWidth == still.getWidth()
                    && renderer.imageHeight == still.getHeight()) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, renderer.imageTexture);
            } else {
                if (renderer.imageTexture != 0) {
                    GLES20.glDeleteTextures(1, new int[] {renderer.imageTexture}, 0);
                }
                renderer.imageWidth = still.getWidth();
                renderer.imageHeight = still.getHeight();
                // Highest mipmap level for the larger side.
                renderer.maxLevel = 31 - Integer.numberOfLeadingZeros(
                        Math.max(renderer.imageWidth, renderer.imageHeight));
                int[] ids = new int[1];
                GLES20.glGenTextures(1, ids, 0);
                renderer.imageTexture = ids[0];
                ParallaxRenderer.bindTexture(renderer.imageTexture, true);
                GLES30.glTexStorage2D(GLES20.GL_TEXTURE_2D, renderer.maxLevel + 1, GLES30.GL_RGBA8,
                        renderer.imageWidth, renderer.imageHeight);
            }
            // Sampling is limited to level 0, the only level filled here; uploadedLevels records
            // that one level is present.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAX_LEVEL, 0);
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, still);
            renderer.uploadedLevels = 1;
            ParallaxRenderer.checkGlError("upload");
        }
    }

    public final void recycleBitmaps() {
        if (still != null) {
            still.recycle();
            still = null;
        }
        if (layers != null) {
            for (Bitmap layer : layers)
                if (layer != null) layer.recycle();
            layers = null;
        }
    }

    /**
     * Frames are posted only while visible and not paused, and never while one is already pending.
     */
    public final void scheduleFrame() {
        if (!paused && visible) {
            if (surface != null && surface.isValid() && !frameScheduled) {
                frameScheduled = true;
                // Caps the frame rate at roughly 30 fps.
                long delay = Math.max(0L, 33L - (SystemClock.uptimeMillis() - lastFrameTime));
                renderHandler.postDelayed(frameCallback, delay);
            }
        }
    }

    public final void updateOffsets(float x, float y, boolean flipped) {
        // A dead band of 0.05 per axis is measured from the last posted target, so small drifts
        // build up until they cross it. A change in flip always gets through.
        if (lastFlipped == flipped && Math.abs(targetX - x) < 0.05F && Math.abs(targetY - y) < 0.05F) {
            return;
        }
        targetX = x;
        targetY = y;
        lastFlipped = flipped;
        renderHandler.post(new TiltUpdater(this, flipped, x, y));
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // On the settings preferences, only image_revision and appearance cause a reload post.
        // Changes from any other registered preferences post an UpdateTask with the default
        // preset.
        if (preferences == settings.prefs) {
            if (!"image_revision".equals(key) && !"appearance".equals(key)) {
                return;
            }
            renderHandler.post(new RenderTask(this, 4));
            return;
        }
        renderHandler.post(new UpdateTask(this, BlurPreset.DEFAULT, 4));
    }
}
