/*
 * Kind 0 carries a WallpaperAppearance and writes its value only if it differs from the current
 * appearance. Any other kind carries a source id. That id is written only when no import is
 * running, the source is available, and it is not already selected.
 */
package app.wallpaper;

import android.view.View;

import com.norlalin.solo.MainActivity;

/** Stores the tapped appearance or wallpaper source in the settings. */
public final class SelectionClickListener implements View.OnClickListener {
        public final int kind;
        public final MainActivity activity;
        public final Object payload;

        public SelectionClickListener(MainActivity activity, Object payload, int kind) {
            this.kind = kind;
            this.activity = activity;
            this.payload = payload;
        }

        @Override
        public final void onClick(View view) {
            switch (kind) {
                case 0:
                    final WallpaperAppearance option = (WallpaperAppearance) payload;
                    if (option != activity.settings.getAppearance()) {
                        activity.settings.prefs.edit().putString("appearance", option.value).apply();
                    }
                    return;
                default: final String id = (String) payload;
            if (activity.importing) return;
            WallpaperRepository settings = activity.settings;
            // The imported source counts as available only when an imported image exists; other
            // ids must name a known wallpaper or parallax scene.
            boolean available = "imported".equals(id)
                    ? settings.hasImportedImage()
                    : WallpaperRepository.findWallpaper(id) != null || WallpaperRepository.findParallax(id) != null;
            // The renderer reacts only to image_revision and appearance, so the fresh nanoTime
            // revision written here is what makes it reload the new source.
            if (available && !id.equals(settings.getSelectedSource()))
                settings.prefs.edit().putString("selected_source", id)
                        .putLong("image_revision", System.nanoTime()).apply();
                    return;
            }
        }
    }
