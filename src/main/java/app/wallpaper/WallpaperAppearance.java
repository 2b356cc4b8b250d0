/*
 * Lists the three appearance choices, each pairing a string value with the string resource shown
 * as its title.
 */
package app.wallpaper;

import com.solo.app.R;

public enum WallpaperAppearance {
    LIGHT("light", R.string.wallpaper_appearance_light),
    DARK("dark", R.string.wallpaper_appearance_dark),
    AUTO("auto", R.string.wallpaper_appearance_auto);
    
    public final String value;
    public final int titleRes;

    WallpaperAppearance(String value, int titleRes) {
        this.value = value;
        this.titleRes = titleRes;
    }
}
