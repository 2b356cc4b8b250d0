/*
 * One set of parallax layers given by the drawable ids of its back, middle and front layers, plus
 * the thumbnail drawable.
 */
package app.wallpaper;

public final class ParallaxLayers {
    public final int backRes;
    public final int middleRes;
    public final int frontRes;
    public final int thumbRes;

    public ParallaxLayers(int backRes, int middleRes, int frontRes, int thumbRes) {
        this.backRes = backRes;
        this.middleRes = middleRes;
        this.frontRes = frontRes;
        this.thumbRes = thumbRes;
    }
}
