/*
 * Draws a panel frame row by row with filled one-pixel rectangles: each row is inset by an amount
 * from a table so the corners look rounded, the top 25 rows get a darker header tint, and the
 * sides, the top two and bottom two rows, and a divider under the header get lighter and shaded
 * edge colors.
 */
package com.galrinor.client.hud;

import net.minecraft.client.gui.GuiGraphics;

public final class TrackerHudFrame {
    private static final int SILVER = 0xFFC5CDD5;
    private static final int LIGHT = 0xFFEDF3F6;
    private static final int SHADE = 0xFF617481;
    private static final int GREEN = 0xF00A2F20;
    private static final int HEADER = 0xF010462A;

    private TrackerHudFrame() {
    }

    public static void draw(GuiGraphics graphics, int x, int y, int width, int height) {
        // Horizontal inset per row near the top and bottom edges, giving rounded corners
        int[] steps = {9, 6, 4, 3, 2, 2, 1, 1, 1};
        for (int row = 0; row < height; row++) {
            // Rows counted from the nearer edge; with height 68, row 66 has distance 1 and inset
            // 6, and every row at least 8 from both edges uses inset 1.
            int distance = Math.min(row, height - 1 - row);
            int inset = steps[Math.min(distance, steps.length - 1)];
            int left = x + inset;
            int right = x + width - inset;
            // Skips rows the inset leaves empty, as happens when width is 18 or less on the first
            // row.
            if (right <= left) continue;
            // The header/body split at row 25 is fixed and does not depend on height.
            graphics.m_280509_(left, y + row, right, y + row + 1, row < 25 ? HEADER : GREEN);
            int lip = row < 2 ? LIGHT : row >= height - 2 ? SHADE : SILVER;
            // A 2-pixel left lip and a 2-pixel shaded right edge; min and max keep both inside
            // rows narrower than 4 pixels.
            graphics.m_280509_(left, y + row, Math.min(left + 2, right), y + row + 1, lip);
            graphics.m_280509_(Math.max(right - 2, left), y + row, right, y + row + 1, SHADE);
            if (row == 0 || row == height - 1 || row == 1 || row == height - 2) {
                // The outermost two rows at each end are overwritten across their full width,
                // light in the upper half and shaded in the lower.
                graphics.m_280509_(left, y + row, right, y + row + 1, row < height / 2 ? LIGHT : SHADE);
            }
        }
        // A two-line divider at rows 25 and 26 marks where the header tint ends.
        graphics.m_280509_(x + 3, y + 25, x + width - 3, y + 26, SILVER);
        graphics.m_280509_(x + 4, y + 26, x + width - 4, y + 27, SHADE);
    }
}
