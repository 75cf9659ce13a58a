// Stand-in for DragonMineZ's ColorUtils (hex colour strings to RGB).
package com.dragonminez.client.util;

public final class ColorUtils {
    private ColorUtils() {}

    /** "#RRGGBB" (or "RRGGBB") to {r, g, b} in 0..1; white when it is not a colour. */
    public static float[] hexToRgb(String hex) {
        int rgb = 0xFFFFFF;
        if (hex != null && !hex.isBlank()) {
            try {
                rgb = Integer.parseInt(hex.trim().replace("#", ""), 16);
            } catch (NumberFormatException ignored) {
            }
        }
        return new float[]{((rgb >> 16) & 0xFF) / 255F, ((rgb >> 8) & 0xFF) / 255F, (rgb & 0xFF) / 255F};
    }
}
