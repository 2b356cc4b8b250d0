/*
 * Describes a parallax scene by name: day layers built from four drawable ids, separately given
 * dark layers (null when the scene has none), the string resource of its title and a circular
 * flag.
 */
package app.wallpaper;

public final class ParallaxEntry {
    public final String name;
    public final ParallaxLayers layers;
    public final ParallaxLayers darkLayers;
    public final int titleRes;
    public final boolean circular;

    public ParallaxEntry(String name, int backRes, int middleRes, int frontRes, int thumbRes, int titleRes, boolean circular, ParallaxLayers darkLayers) {
        this.name = name;
        this.layers = new ParallaxLayers(backRes, middleRes, frontRes, thumbRes);
        this.darkLayers = darkLayers;
        this.titleRes = titleRes;
        this.circular = circular;
    }
}
