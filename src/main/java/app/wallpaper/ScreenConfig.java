/*
 * Describes a screen layout by name: inner bounds built from four edge values, separately given
 * outer bounds, a gravity value and a circular flag.
 */
package app.wallpaper;

public final class ScreenConfig {
    public final String name;
    public final Bounds innerBounds;
    public final Bounds outerBounds;
    public final int gravity;
    public final boolean circular;

    public ScreenConfig(String name, int left, int top, int right, int bottom, int gravity, boolean circular, Bounds outerBounds) {
        this.name = name;
        this.innerBounds = new Bounds(left, top, right, bottom);
        this.outerBounds = outerBounds;
        this.gravity = gravity;
        this.circular = circular;
    }
}
