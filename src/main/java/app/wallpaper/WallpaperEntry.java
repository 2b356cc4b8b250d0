/*
 * A built-in wallpaper: its stored name, the warp image drawn as the wallpaper, the thumbnail
 * shown on its tile and the string resource of its title.
 */
package app.wallpaper;

public final class WallpaperEntry {
    public final String name;
    public final int warpRes;
    public final int thumbRes;
    public final int titleRes;

    public WallpaperEntry(String name, int warpRes, int thumbRes, int titleRes) {
        this.name = name;
        this.warpRes = warpRes;
        this.thumbRes = thumbRes;
        this.titleRes = titleRes;
    }
}
