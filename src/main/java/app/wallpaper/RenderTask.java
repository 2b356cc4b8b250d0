/*
 * Runs one render-thread action against a shared WallpaperRenderer, reading and writing its fields
 * directly with no locking. The frame action eases tilt or offset toward their targets with
 * time-based exponential blending, draws either the parallax or the warp scene, swaps EGL buffers,
 * and schedules another frame while anything is still moving. It also watches for sustained slow
 * frames: the first run of them drops to low quality and rebuilds the scene, and a second run
 * fails. The other actions release the surface, tear down the thread, report the static fallback,
 * or resume drawing.
 */
package app.wallpaper;

import android.opengl.EGL14;
import android.os.SystemClock;
import android.view.Surface;

import com.solo.app.R;

/** A job for the render thread: 0 draws a frame, 1 drops the surface, 2 shuts down, 3 reports the static fallback, anything else resumes. */
public final class RenderTask implements Runnable {
    public final WallpaperRenderer target;
    public final int action;

    public RenderTask(WallpaperRenderer target, int action) {
        this.target = target;
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case 0 -> {
                boolean animating = false;
                // Cleared on every run, including the early returns below, because this task is
                // the frame that was scheduled.
                target.frameScheduled = false;
                if (target.paused || !target.visible) {
                    return;
                }
                Surface surface = target.surface;
                if (surface == null || !surface.isValid()) {
                    return;
                }
                long now = SystemClock.uptimeMillis();
                long last = target.lastFrameTime;
                // The first frame after idle assumes 33 ms. Later deltas are capped at 100 ms so a
                // long stall does not make the smoothing jump. Example: a frame 250 ms after the
                // previous one uses 100.
                float delta = last == 0L ? 33.0F : Math.min(100L, now - last);
                // Time spent over the frame budget piles up; on-time frames pay it back.
                long gap;
                // The frame budget is 65 ms, or 85 ms in low quality. Example at normal quality:
                // each 80 ms frame adds 80, so the 2500 ms limit is passed on the 32nd such frame
                // in a row (2560), while each on-time frame removes 33.
                if (last > 0L && (gap = now - last) > (target.reducedSize ? 85 : 65)) {
                    target.slowFrameTime = gap + target.slowFrameTime;
                } else {
                    target.slowFrameTime = Math.max(0L, target.slowFrameTime - 33L);
                }
                target.lastFrameTime = now;
                // The first sustained slow run switches to low quality and rebuilds the scene. A
                // second run while already in low quality fails. Static mode is never affected.
                if (target.slowFrameTime > 2500L && !target.stillFallback) {
                    target.slowFrameTime = 0L;
                    if (target.reducedSize) {
                        target.fallBackToStill(new IllegalStateException("Sustained slow frames"));
                        return;
                    }
                    target.reducedSize = true;
                    try {
                        target.loadImage();
                        if (target.textureRenderer != null) {
                            target.uploadTextures();
                        }
                    } catch (Exception e) {
                        target.fallBackToStill(e);
                        return;
                    }
                }
                try {
                    if (!target.stillFallback) {
                        ParallaxRenderer scene = target.textureRenderer;
                        if (scene != null) {
                            if (target.layered) {
                                // Smoothing that does not depend on frame rate. At delta 33 this
                                // blend is about 0.32, so the tilt covers roughly a third of the
                                // remaining distance each frame.
                                float blend = 1.0F - (float) Math.exp(-delta / 85.0F);
                                float tiltX = target.smoothedX;
                                float targetTiltX = target.offsetX;
                                float newTiltX = target.smoothedX = (targetTiltX - tiltX) * blend + tiltX;
                                float tiltY = target.smoothedY;
                                target.smoothedY = (target.offsetY - tiltY) * blend + tiltY;
                                // Snapping once within 0.0015 makes the tilt reach its target
                                // exactly, which lets the animating check below become false.
                                if (Math.abs(targetTiltX - newTiltX) < 0.0015F) {
                                    target.smoothedX = target.offsetX;
                                }
                                if (Math.abs(target.offsetY - target.smoothedY) < 0.0015F) {
                                    target.smoothedY = target.offsetY;
                                }
                                target.textureRenderer.drawParallax(target.surfaceWidth, target.surfaceHeight, target.smoothedX, target.smoothedY);
                                if (target.smoothedX != target.offsetX || target.smoothedY != target.offsetY) {
                                    animating = true;
                                }
                            } else {
                                // The scene is advanced only while its timed animation is still
                                // running.
                                if (!scene.done && scene.elapsed <= scene.duration) {
                                    scene.advance();
                                }
                                // A shorter time constant than for tilt: at delta 33 the blend is
                                // about 0.38. Offsets snap once within 0.02.
                                float blend = 1.0F - (float) Math.exp(-delta / 70.0F);
                                float offsetX = target.smoothedX;
                                float targetOffsetX = target.offsetX;
                                float newOffsetX = target.smoothedX = (targetOffsetX - offsetX) * blend + offsetX;
                                float offsetY = target.smoothedY;
                                target.smoothedY = (target.offsetY - offsetY) * blend + offsetY;
                                if (Math.abs(targetOffsetX - newOffsetX) < 0.02F) {
                                    target.smoothedX = target.offsetX;
                                }
                                if (Math.abs(target.offsetY - target.smoothedY) < 0.02F) {
                                    target.smoothedY = target.offsetY;
                                }
                                boolean frozen = target.flipped;
                                // When frozen, the scene is drawn with zero offsets and neutral
                                // warp, but the offsets keep converging, so animating stays true
                                // until they reach their targets.
                                scene.drawWarp(target.surfaceWidth, target.surfaceHeight, frozen ? 0.0F : target.smoothedX,
                                        !frozen ? target.smoothedY : 0.0F, frozen ? BlurPreset.NONE : target.blurPreset);
                                if (!scene.done && scene.elapsed <= scene.duration
                                        || target.smoothedX != target.offsetX || target.smoothedY != target.offsetY) {
                                    animating = true;
                                }
                            }
                            if (!EGL14.eglSwapBuffers(target.display, target.eglSurface)) {
                                int eglError = EGL14.eglGetError();
                                // A lost context is rebuilt once at lower quality; any other failure is fatal.
                                if (eglError != EGL14.EGL_CONTEXT_LOST || target.swapRetries++ != 0) {
                                    throw new IllegalStateException("EGL swap 0x" + Integer.toHexString(eglError));
                                }
                                // Recovery tears EGL down and rebuilds it in low quality. The lost
                                // frame is not redrawn, but a scene that is still animating gets a
                                // new frame scheduled below.
                                target.releaseEgl();
                                target.reducedSize = true;
                                target.loadImage();
                                target.initEgl();
                            }
                            if (animating) {
                                target.scheduleFrame();
                                return;
                            }
                            // Resetting the timestamp when idle makes the next frame use the 33 ms
                            // default and keeps the idle gap out of the slow-frame count.
                            target.lastFrameTime = 0L;
                            return;
                        }
                    }
                    // Reached in static mode or when no scene exists.
                    target.drawStill();
                } catch (Exception e) {
                    // Any exception from drawing, swapping or EGL recovery is passed to fail().
                    target.fallBackToStill(e);
                }
            }
            case 1 -> {
                // Removes the pending frame callback first, so no frame runs against the released
                // surface.
                target.renderHandler.removeCallbacks(target.frameCallback);
                target.frameScheduled = false;
                target.releaseEgl();
                target.surface = null;
                target.lastFrameTime = 0L;
            }
            case 2 -> {
                // Set first so that a frame still running sees paused and returns at once.
                target.paused = true;
                // Drop every queued task before the thread quits so no frame or release runs after teardown.
                target.renderHandler.removeCallbacksAndMessages(null);
                target.releaseEgl();
                target.recycleBitmaps();
                target.surface = null;
                // quitSafely lets the looper finish messages that are already due, and the queue
                // was emptied above.
                target.renderThread.quitSafely();
            }
            // Hands the listener the string resource id of the static fallback message.
            case 3 -> target.listener.accept(R.string.static_fallback);
            default -> {
                // Resuming is skipped while paused or not visible.
                if (!target.paused && target.visible) {
                    target.renderFrame();
                }
            }
        }
    }
}
