/*
 * Holds a named color set made of a light, a dark and an accent color as int values.
 */
package app.wallpaper;

public final class ColorScheme {
    public final String label;
    public final int lightColor;
    public final int darkColor;
    public final int accentColor;

    public ColorScheme(String label, int lightColor, int darkColor, int accentColor) {
        this.label = label;
        this.lightColor = lightColor;
        this.darkColor = darkColor;
        this.accentColor = accentColor;
    }
}
