// Stand-in for Minecraft's Mth (math helpers).
package net.minecraft.util;

public class Mth {
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }

    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static double m_14139_(double delta, double start, double end) { return start + delta * (end - start); }

    public static float m_14179_(float delta, float start, float end) { return start + delta * (end - start); }

    public static int m_14143_(float v) { return (int) Math.floor(v); }

    public static int m_14107_(double v) { return (int) Math.floor(v); }

    public static float m_14177_(float deg) {
        float w = deg % 360F;
        if (w >= 180F) w -= 360F;
        if (w < -180F) w += 360F;
        return w;
    }

    public static double m_14175_(double deg) {
        double w = deg % 360D;
        if (w >= 180D) w -= 360D;
        if (w < -180D) w += 360D;
        return w;
    }

    public static float m_14189_(float delta, float start, float end) { return start + delta * m_14177_(end - start); }

    /**
     * Uses Math.atan2 directly, whereas the game computes an approximation from a lookup table, so
     * results can differ slightly.
     */
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }
}
