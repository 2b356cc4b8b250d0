/*
 * Stand-in for the host: Robolectric's WallpaperManager shadow names this SDK 36 class, which the
 * SDK 35 android-all jar lacks. Nothing here uses it; its presence on the class path is enough.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
