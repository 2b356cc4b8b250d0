/*
 * Holds the wallpaper catalogue and the user's wallpaper state: two fixed lists of built-in and
 * parallax wallpapers keyed by name, a private preferences file, and one atomically written JPEG
 * for an imported photo. The preference "selected_source" holds either "imported" or a catalogue
 * name. getSelectedSource cleans up that value, and the label and source lookups build on its
 * result. Bitmaps are decoded through ImageDecoder with a size cap handed to DownsampleListener.
 * saveImportedImage commits the image file before it touches preferences, so preferences change
 * only after the new file is fully written.
 */
package app.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.util.AtomicFile;

import com.solo.app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class WallpaperRepository {
    /**
     * Built-in wallpapers in lookup order. Their names are the values stored in preferences and
     * must stay unique, because findWallpaper returns the first match. The entry at index 0 is
     * what loadBitmap decodes for any name it cannot find, including parallax names.
     */
    public static final WallpaperEntry[] WALLPAPERS = {
            new WallpaperEntry("apple_beige_pink", R.drawable.warp_apple_beige_pink, R.drawable.thumb_apple_beige_pink, R.string.wallpaper_apple_beige_pink),
            new WallpaperEntry("last_train", R.drawable.warp_last_train, R.drawable.thumb_last_train, R.string.wallpaper_last_train),
            new WallpaperEntry("snow_fox", R.drawable.warp_snow_fox, R.drawable.thumb_snow_fox, R.string.wallpaper_snow_fox),
            new WallpaperEntry("umbra", R.drawable.warp_umbra, R.drawable.thumb_umbra, R.string.wallpaper_umbra),
            new WallpaperEntry("paper_orbit", R.drawable.warp_paper_orbit, R.drawable.thumb_paper_orbit, R.string.wallpaper_paper_orbit),
            new WallpaperEntry("lantern_arcade", R.drawable.warp_lantern_arcade, R.drawable.thumb_lantern_arcade, R.string.wallpaper_lantern_arcade),
            new WallpaperEntry("apple_cyan_blue", R.drawable.warp_apple_cyan_blue, R.drawable.thumb_apple_cyan_blue, R.string.wallpaper_apple_cyan_blue),
            new WallpaperEntry("apple_red_beige", R.drawable.warp_apple_red_beige, R.drawable.thumb_apple_red_beige, R.string.wallpaper_apple_red_beige),
            new WallpaperEntry("apple_silver_purple", R.drawable.warp_apple_silver_purple, R.drawable.thumb_apple_silver_purple, R.string.wallpaper_apple_silver_purple),
            new WallpaperEntry("stairwell", R.drawable.warp_stairwell, R.drawable.thumb_stairwell, R.string.wallpaper_stairwell),
            new WallpaperEntry("desert_road", R.drawable.warp_desert_road, R.drawable.thumb_desert_road, R.string.wallpaper_desert_road),
            new WallpaperEntry("snow_mountain", R.drawable.warp_snow_mountain, R.drawable.thumb_snow_mountain, R.string.wallpaper_snow_mountain),
            new WallpaperEntry("skyscrapers", R.drawable.warp_skyscrapers, R.drawable.thumb_skyscrapers, R.string.wallpaper_skyscrapers),
            new WallpaperEntry("grassland", R.drawable.warp_grassland, R.drawable.thumb_grassland, R.string.wallpaper_grassland),
            new WallpaperEntry("forest", R.drawable.warp_forest, R.drawable.thumb_forest, R.string.wallpaper_forest),
            new WallpaperEntry("river", R.drawable.warp_river, R.drawable.thumb_river, R.string.wallpaper_river),
            new WallpaperEntry("fjord", R.drawable.warp_fjord, R.drawable.thumb_fjord, R.string.wallpaper_fjord),
            new WallpaperEntry("tunnel", R.drawable.warp_tunnel, R.drawable.thumb_tunnel, R.string.wallpaper_tunnel)

    };

    /** Parallax wallpaper used when no valid source is stored. */
    public static final ParallaxEntry DEFAULT_PARALLAX = new ParallaxEntry("parallax_forest",
            R.drawable.parallax_forest_far, R.drawable.parallax_forest_mid,
            R.drawable.parallax_forest_near, R.drawable.thumb_parallax_forest, R.string.wallpaper_parallax_forest,
            true, new ParallaxLayers(R.drawable.parallax_forest_dark_far, R.drawable.parallax_forest_dark_mid,
            R.drawable.parallax_forest_dark_near, R.drawable.thumb_parallax_forest_dark));

    /**
     * Parallax catalogue, searched in this order by findParallax, with DEFAULT_PARALLAX first. A
     * null last argument leaves an entry without dark layers, so getParallaxLayers always returns
     * its day layers. getSourceLabel and getSourceName check this list before WALLPAPERS, so a
     * name present in both catalogues would resolve to the parallax entry.
     */
    public static final ParallaxEntry[] PARALLAXES = {
            DEFAULT_PARALLAX,
            new ParallaxEntry("parallax_nordic", R.drawable.parallax_nordic_far, R.drawable.parallax_nordic_mid,
                    R.drawable.parallax_nordic_near, R.drawable.thumb_parallax_nordic, R.string.wallpaper_parallax_nordic,
                    true, new ParallaxLayers(R.drawable.parallax_nordic_dark_far, R.drawable.parallax_nordic_dark_mid,
                    R.drawable.parallax_nordic_dark_near, R.drawable.thumb_parallax_nordic_dark)),
            new ParallaxEntry("parallax_desert", R.drawable.parallax_desert_far, R.drawable.parallax_desert_mid,
                    R.drawable.parallax_desert_near, R.drawable.thumb_parallax_desert, R.string.wallpaper_parallax_desert,
                    true, new ParallaxLayers(R.drawable.parallax_desert_dark_far, R.drawable.parallax_desert_dark_mid,
                    R.drawable.parallax_desert_dark_near, R.drawable.thumb_parallax_desert_dark)),
            new ParallaxEntry("parallax_tuscany", R.drawable.parallax_tuscany_far, R.drawable.parallax_tuscany_mid,
                    R.drawable.parallax_tuscany_near, R.drawable.thumb_parallax_tuscany, R.string.wallpaper_parallax_tuscany,
                    false, new ParallaxLayers(R.drawable.parallax_tuscany_dark_far, R.drawable.parallax_tuscany_dark_mid,
                    R.drawable.parallax_tuscany_dark_near, R.drawable.thumb_parallax_tuscany_dark)),
            new ParallaxEntry("parallax_harbor", R.drawable.parallax_harbor_far, R.drawable.parallax_harbor_mid,
                    R.drawable.parallax_harbor_near, R.drawable.thumb_parallax_harbor, R.string.wallpaper_parallax_harbor,
                    false, new ParallaxLayers(R.drawable.parallax_harbor_dark_far, R.drawable.parallax_harbor_dark_mid,
                    R.drawable.parallax_harbor_dark_near, R.drawable.thumb_parallax_harbor_dark)),
            new ParallaxEntry("parallax_mediterranean", R.drawable.parallax_mediterranean_far, R.drawable.parallax_mediterranean_mid,
                    R.drawable.parallax_mediterranean_near, R.drawable.thumb_parallax_mediterranean, R.string.wallpaper_parallax_mediterranean,
                    false, new ParallaxLayers(R.drawable.parallax_mediterranean_dark_far, R.drawable.parallax_mediterranean_dark_mid,
                    R.drawable.parallax_mediterranean_dark_near, R.drawable.thumb_parallax_mediterranean_dark)),
            new ParallaxEntry("parallax_safari", R.drawable.parallax_safari_far, R.drawable.parallax_safari_mid,
                    R.drawable.parallax_safari_near, R.drawable.thumb_parallax_safari, R.string.wallpaper_parallax_safari,
                    false, null),
            new ParallaxEntry("parallax_greenhouse", R.drawable.parallax_greenhouse_far, R.drawable.parallax_greenhouse_mid,
                    R.drawable.parallax_greenhouse_near, R.drawable.thumb_parallax_greenhouse, R.string.wallpaper_parallax_greenhouse,
                    false, new ParallaxLayers(R.drawable.parallax_greenhouse_dark_far, R.drawable.parallax_greenhouse_dark_mid,
                    R.drawable.parallax_greenhouse_dark_near, R.drawable.thumb_parallax_greenhouse_dark)),
            new ParallaxEntry("parallax_pixel", R.drawable.parallax_pixel_far, R.drawable.parallax_pixel_mid,
                    R.drawable.parallax_pixel_near, R.drawable.thumb_parallax_pixel, R.string.wallpaper_parallax_pixel,
                    false, null),
            new ParallaxEntry("parallax_ocean", R.drawable.parallax_ocean_far, R.drawable.parallax_ocean_mid,
                    R.drawable.parallax_ocean_near, R.drawable.thumb_parallax_ocean, R.string.wallpaper_parallax_ocean,
                    false, null),
            new ParallaxEntry("parallax_ukiyoe", R.drawable.parallax_ukiyoe_far, R.drawable.parallax_ukiyoe_mid,
                    R.drawable.parallax_ukiyoe_near, R.drawable.thumb_parallax_ukiyoe, R.string.wallpaper_parallax_ukiyoe,
                    false, null),
            new ParallaxEntry("parallax_cyberpunk", R.drawable.parallax_cyberpunk_far, R.drawable.parallax_cyberpunk_mid,
                    R.drawable.parallax_cyberpunk_near, R.drawable.thumb_parallax_cyberpunk, R.string.wallpaper_parallax_cyberpunk,
                    false, null),
            new ParallaxEntry("parallax_open_world", R.drawable.parallax_open_world_far, R.drawable.parallax_open_world_mid,
                    R.drawable.parallax_open_world_near, R.drawable.thumb_parallax_open_world, R.string.wallpaper_parallax_open_world,
                    false, null),
            new ParallaxEntry("parallax_anime", R.drawable.parallax_anime_far, R.drawable.parallax_anime_mid,
                    R.drawable.parallax_anime_near, R.drawable.thumb_parallax_anime, R.string.wallpaper_parallax_anime,
                    false, null),
            new ParallaxEntry("parallax_wonderland", R.drawable.parallax_wonderland_far, R.drawable.parallax_wonderland_mid,
                    R.drawable.parallax_wonderland_near, R.drawable.thumb_parallax_wonderland, R.string.wallpaper_parallax_wonderland,
                    false, null),
            new ParallaxEntry("parallax_space", R.drawable.parallax_space_far, R.drawable.parallax_space_mid,
                    R.drawable.parallax_space_near, R.drawable.thumb_parallax_space, R.string.wallpaper_parallax_space,
                    false, null)
    };

    /**
     * Wrapped by LocaleContextWrapper and used for every string lookup and for decoding built-in
     * drawables. The resources field below comes from the unwrapped application context and is
     * only read for the night-mode configuration.
     */
    public final Context appContext;
    public final Resources resources;
    /**
     * Single JPEG in the files directory, written only by saveImportedImage and read by
     * loadBitmap.
     */
    public final AtomicFile imageFile;
    /**
     * Private "wallpaper" preferences holding the keys appearance, selected_source,
     * current_wallpaper and image_revision.
     */
    public final SharedPreferences prefs;

    public WallpaperRepository(Context context) {
        // Every field is derived from the application context, so the repository keeps no
        // reference to the context passed in.
        Context applicationContext = context.getApplicationContext();
        appContext = LocaleContextWrapper.wrapWithLocale(applicationContext);
        resources = applicationContext.getResources();
        imageFile = new AtomicFile(new File(appContext.getFilesDir(), "wallpaper.jpg"));
        prefs = applicationContext.getSharedPreferences("wallpaper", Context.MODE_PRIVATE);
    }

    public final boolean hasImportedImage() {
        // Checks only that the base file exists. Nothing is opened or decoded, so an unreadable
        // file still counts as an imported image.
        return imageFile.getBaseFile().exists();
    }

    /** The stored appearance, AUTO when none or an unknown one is saved. */
    public final WallpaperAppearance getAppearance() {
        // A missing value gives null, which equals() never matches, so the loop ends and AUTO is
        // returned.
        String stored = prefs.getString("appearance", null);
        for (WallpaperAppearance appearance : WallpaperAppearance.values()) {
            if (appearance.value.equals(stored)) return appearance;
        }
        return WallpaperAppearance.AUTO;
    }

    /** The stored source while it still exists, else the imported image or the default parallax wallpaper. */
    public final String getSelectedSource() {
        String source = prefs.getString("selected_source", null);
        // "imported" is kept only while its file still exists. If the file is gone, the name falls
        // through, and since it is in neither catalogue it becomes the default parallax.
        if ("imported".equals(source) && hasImportedImage()) {
            return "imported";
        }
        // Unknown names fall back to the default parallax wallpaper; a missing name prefers an existing imported image.
        if (findWallpaper(source) == null && findParallax(source) == null) {
            // Example: nothing saved and wallpaper.jpg present gives "imported". "imported" saved
            // but the file gone gives DEFAULT_PARALLAX.name, because source is not null.
            return source == null && hasImportedImage() ? "imported" : DEFAULT_PARALLAX.name;
        }
        return source;
    }

    /** Dark layers when the chosen or device appearance is dark and the entry has them, otherwise the day layers. */
    public final ParallaxLayers getParallaxLayers(ParallaxEntry entry) {
        // The night bit is read from the current configuration on every call, so a theme change is
        // picked up without any caching.
        boolean darkMode = (resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        WallpaperAppearance appearance = getAppearance();
        // Example: LIGHT in night mode gives day layers. AUTO in night mode, or DARK at any time,
        // gives dark layers, but only for entries whose darkLayers is not null.
        if (entry.darkLayers != null
                && (appearance == WallpaperAppearance.DARK
                || appearance == WallpaperAppearance.AUTO && darkMode)) {
            return entry.darkLayers;
        }
        return entry.layers;
    }

    public final CharSequence getSourceLabel() {
        // Works on the cleaned-up selection. The imported text depends on the current_wallpaper
        // flag written by saveImportedImage.
        String source = getSelectedSource();
        if ("imported".equals(source)) {
            return appContext.getText(prefs.getBoolean("current_wallpaper", false)
                    ? R.string.source_current : R.string.source_photo);
        }
        ParallaxEntry parallax = findParallax(source);
        if (parallax != null) {
            return appContext.getString(R.string.source_parallax, appContext.getString(parallax.titleRes));
        }
        // findWallpaper cannot return null here. getSelectedSource only yields "imported", a
        // catalogue name or the default parallax name, and the first and last of these are handled
        // above.
        return appContext.getString(R.string.source_builtin, appContext.getString(findWallpaper(source).titleRes));
    }

    public final CharSequence getSourceName(String source) {
        // Takes any name the caller passes, without cleaning it up, and returns the imported text
        // even when the file no longer exists, since hasImportedImage is not checked.
        if ("imported".equals(source)) {
            return appContext.getText(prefs.getBoolean("current_wallpaper", false)
                    ? R.string.source_current : R.string.source_photo);
        }
        ParallaxEntry parallax = findParallax(source);
        if (parallax != null) return appContext.getText(parallax.titleRes);
        WallpaperEntry wallpaper = findWallpaper(source);
        // Names found in neither catalogue, including null, show the default parallax title.
        return appContext.getText(wallpaper != null ? wallpaper.titleRes : DEFAULT_PARALLAX.titleRes);
    }

    /** The imported image when requested and present, otherwise the named built-in wallpaper or the first one. */
    public final Bitmap loadBitmap(int maxEdge, String source) throws IOException {
        if ("imported".equals(source) && hasImportedImage()) {
            // The whole file is read into memory and decoded from a ByteBuffer. A request for
            // "imported" when no file exists falls through to the built-in path.
            byte[] bytes = imageFile.readFully();
            return decodeScaled(ImageDecoder.createSource(ByteBuffer.wrap(bytes)), maxEdge);
        }
        WallpaperEntry wallpaper = findWallpaper(source);
        // Parallax names, "imported" without a file, and unknown names all decode WALLPAPERS[0].
        if (wallpaper == null) wallpaper = WALLPAPERS[0];
        // Decodes the full warp drawable, not the thumbnail, through the wrapped context's
        // resources.
        ImageDecoder.Source decoderSource = ImageDecoder.createSource(appContext.getResources(), wallpaper.warpRes);
        return decodeScaled(decoderSource, maxEdge);
    }

    /** Stores the bitmap as the imported JPEG and always recycles it; optionally selects it as the source. */
    public final void saveImportedImage(Bitmap bitmap, boolean currentWallpaper, boolean select) throws IOException {
        FileOutputStream stream = null;
        // stream is non-null only between startWrite and a successful finishWrite. The catch block
        // uses this to decide whether failWrite is needed.
        try {
            stream = imageFile.startWrite();
            // JPEG at quality 95. A false return from compress becomes an IOException, so the
            // partial write is abandoned.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)) {
                throw new IOException("Image encoding failed");
            }
            imageFile.finishWrite(stream);
            // Cleared so that a failure in the preference step below does not call failWrite on a
            // stream that finishWrite has already committed.
            stream = null;
            // current_wallpaper is stored on every successful save, whether or not the image is
            // selected.
            SharedPreferences.Editor editor = prefs.edit().putBoolean("current_wallpaper", currentWallpaper);
            if (select) {
                // nanoTime gives a new value on each save, so the stored revision changes even
                // when selected_source is already "imported".
                editor.putString("selected_source", "imported").putLong("image_revision", System.nanoTime());
            }
            editor.apply();
        } catch (Throwable error) {
            if (stream != null) {
                imageFile.failWrite(stream);
            }
            throw error;
        } finally {
            // Runs on both success and failure, so callers must not use the bitmap after this
            // call.
            bitmap.recycle();
        }
    }

    public static Bitmap decodeScaled(ImageDecoder.Source decoderSource, int maxEdge) throws IOException {
        // maxEdge goes to DownsampleListener, which ImageDecoder calls as its header listener
        // before decoding.
        return ImageDecoder.decodeBitmap(decoderSource, new DownsampleListener(maxEdge));
    }

    public static WallpaperEntry findWallpaper(String name) {
        // Linear scan that returns the first entry with exactly this name, or null for a null or
        // unknown name.
        if (name == null) return null;
        for (WallpaperEntry entry : WALLPAPERS) {
            if (entry.name.equals(name)) return entry;
        }
        return null;
    }

    public static ParallaxEntry findParallax(String name) {
        // Same exact-name scan over PARALLAXES; null and unknown names give null.
        if (name == null) return null;
        for (ParallaxEntry entry : PARALLAXES) {
            if (entry.name.equals(name)) return entry;
        }
        return null;
    }

    /** Reads the whole stream, failing as soon as it grows past maxBytes. */
    public static byte[] readLimited(InputStream inputStream, int maxBytes) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // A read may return fewer bytes than the buffer holds, so only the bytes actually read are
        // counted and copied.
        byte[] buffer = new byte[16384];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            // The size is checked before writing, so the buffered data never exceeds maxBytes.
            // Example: with maxBytes 20000 and full 16384-byte reads, the first read passes and
            // the second fails because 32768 exceeds the limit. A stream of exactly maxBytes
            // succeeds.
            if (data.size() + read > maxBytes) throw new IOException("Image file too large");
            data.write(buffer, 0, read);
        }
        return data.toByteArray();
    }

}
