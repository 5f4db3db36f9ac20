// Stand-in for the game server API (org.bukkit): an RGB colour with alpha (dyes, particles, leather).
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

public final class Color implements ConfigurationSerializable {
    private static final int BIT_MASK = 0xff;
    private static final int DEFAULT_ALPHA = 255;

    public static final Color WHITE = fromRGB(0xFFFFFF);
    public static final Color SILVER = fromRGB(0xC0C0C0);
    public static final Color GRAY = fromRGB(0x808080);
    public static final Color BLACK = fromRGB(0x000000);
    public static final Color RED = fromRGB(0xFF0000);
    public static final Color MAROON = fromRGB(0x800000);
    public static final Color YELLOW = fromRGB(0xFFFF00);
    public static final Color OLIVE = fromRGB(0x808000);
    public static final Color LIME = fromRGB(0x00FF00);
    public static final Color GREEN = fromRGB(0x008000);
    public static final Color AQUA = fromRGB(0x00FFFF);
    public static final Color TEAL = fromRGB(0x008080);
    public static final Color BLUE = fromRGB(0x0000FF);
    public static final Color NAVY = fromRGB(0x000080);
    public static final Color FUCHSIA = fromRGB(0xFF00FF);
    public static final Color PURPLE = fromRGB(0x800080);
    public static final Color ORANGE = fromRGB(0xFFA500);

    private final byte alpha;
    private final byte red;
    private final byte green;
    private final byte blue;

    private Color(int alpha, int red, int green, int blue) {
        check(alpha, "Alpha");
        check(red, "Red");
        check(green, "Green");
        check(blue, "Blue");
        this.alpha = (byte) alpha;
        this.red = (byte) red;
        this.green = (byte) green;
        this.blue = (byte) blue;
    }

    private static void check(int value, String name) {
        if ((value & BIT_MASK) != value)
            throw new IllegalArgumentException(name + " is not between 0-255: " + value);
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color(alpha, red, green, blue);
    }

    public static Color fromRGB(int red, int green, int blue) {
        return new Color(DEFAULT_ALPHA, red, green, blue);
    }

    public static Color fromBGR(int blue, int green, int red) {
        return new Color(DEFAULT_ALPHA, red, green, blue);
    }

    /** From 0xRRGGBB; higher bits must be zero. */
    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0)
            throw new IllegalArgumentException("Extraneous data in: " + rgb);
        return fromRGB(rgb >> 16 & BIT_MASK, rgb >> 8 & BIT_MASK, rgb & BIT_MASK);
    }

    public static Color fromARGB(int argb) {
        return fromARGB(argb >> 24 & BIT_MASK, argb >> 16 & BIT_MASK, argb >> 8 & BIT_MASK, argb & BIT_MASK);
    }

    /** From 0xBBGGRR; higher bits must be zero. */
    public static Color fromBGR(int bgr) {
        if ((bgr >> 24) != 0)
            throw new IllegalArgumentException("Extraneous data in: " + bgr);
        return fromBGR(bgr >> 16 & BIT_MASK, bgr >> 8 & BIT_MASK, bgr & BIT_MASK);
    }

    public int getAlpha() {
        return BIT_MASK & alpha;
    }

    public Color setAlpha(int alpha) {
        return fromARGB(alpha, getRed(), getGreen(), getBlue());
    }

    public int getRed() {
        return BIT_MASK & red;
    }

    public Color setRed(int red) {
        return fromARGB(getAlpha(), red, getGreen(), getBlue());
    }

    public int getGreen() {
        return BIT_MASK & green;
    }

    public Color setGreen(int green) {
        return fromARGB(getAlpha(), getRed(), green, getBlue());
    }

    public int getBlue() {
        return BIT_MASK & blue;
    }

    public Color setBlue(int blue) {
        return fromARGB(getAlpha(), getRed(), getGreen(), blue);
    }

    public int asRGB() {
        return getRed() << 16 | getGreen() << 8 | getBlue();
    }

    public int asARGB() {
        return getAlpha() << 24 | getRed() << 16 | getGreen() << 8 | getBlue();
    }

    public int asBGR() {
        return getBlue() << 16 | getGreen() << 8 | getRed();
    }

    /** The average of this and the given colours. */
    public Color mixColors(Color... colors) {
        int totalRed = getRed(), totalGreen = getGreen(), totalBlue = getBlue(), totalAlpha = getAlpha();
        int totalMax = Math.max(Math.max(totalRed, totalGreen), totalBlue);
        for (Color color : colors) {
            totalAlpha += color.getAlpha();
            totalRed += color.getRed();
            totalGreen += color.getGreen();
            totalBlue += color.getBlue();
            totalMax += Math.max(Math.max(color.getRed(), color.getGreen()), color.getBlue());
        }
        float averageRed = totalRed / (colors.length + 1f);
        float averageGreen = totalGreen / (colors.length + 1f);
        float averageBlue = totalBlue / (colors.length + 1f);
        float averageAlpha = totalAlpha / (colors.length + 1f);
        float averageMax = totalMax / (colors.length + 1f);
        float maximumOfAverages = Math.max(Math.max(averageRed, averageGreen), averageBlue);
        float gainFactor = maximumOfAverages == 0 ? 0 : averageMax / maximumOfAverages;
        return fromARGB((int) averageAlpha, (int) (averageRed * gainFactor), (int) (averageGreen * gainFactor), (int) (averageBlue * gainFactor));
    }

    @Override
    public Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ALPHA", getAlpha());
        result.put("RED", getRed());
        result.put("BLUE", getBlue());
        result.put("GREEN", getGreen());
        return result;
    }

    /**
     * A missing or non-numeric RED, GREEN or BLUE entry becomes 0 here, and a missing or
     * non-numeric ALPHA entry becomes 255. Bukkit instead throws an IllegalArgumentException for a
     * missing or non-numeric channel. Values outside 0-255 still fail in the private constructor's
     * check.
     */
    public static Color deserialize(Map<String, Object> map) {
        return fromARGB(part(map, "ALPHA", DEFAULT_ALPHA), part(map, "RED", 0), part(map, "GREEN", 0), part(map, "BLUE", 0));
    }

    private static int part(Map<String, Object> map, String key, int def) {
        Object v = map.get(key);
        return v instanceof Number ? ((Number) v).intValue() : def;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color && asARGB() == ((Color) o).asARGB();
    }

    @Override
    public int hashCode() {
        return asARGB() ^ Color.class.hashCode();
    }

    @Override
    public String toString() {
        return "Color:[argb0x" + Integer.toHexString(asARGB()).toUpperCase() + "]";
    }
}
