// Stand-in for the Bukkit API's Color: an immutable ARGB colour.
package org.bukkit;

/** An immutable colour with alpha, red, green and blue parts of 0-255 each. */
public final class Color {
    private final int argb;

    private Color(int argb) {
        this.argb = argb;
    }

    /** An opaque colour from 0xRRGGBB; Bukkit rejects higher bits. */
    public static Color fromRGB(int rgb) {
        if ((rgb & 0xFF000000) != 0) throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return new Color(0xFF000000 | rgb);
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color((alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF));
    }

    /** The colour as 0xRRGGBB; how a custom model data colour is read back. */
    public int asRGB() {
        return argb & 0xFFFFFF;
    }
}
