// Stand-in for DragonMineZ's TextUtil (text with a one-pixel border; drawing goes to the plain GuiGraphics).
package com.dragonminez.client.util;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class TextUtil {
    private TextUtil() {}

    public static void drawStringWithBorder(GuiGraphics graphics, Font font, Component text, int x, int y, int color, int borderColor) {
        graphics.m_280614_(font, text, x - 1, y, borderColor, false);
        graphics.m_280614_(font, text, x + 1, y, borderColor, false);
        graphics.m_280614_(font, text, x, y - 1, borderColor, false);
        graphics.m_280614_(font, text, x, y + 1, borderColor, false);
        graphics.m_280614_(font, text, x, y, color, false);
    }

    public static void drawCenteredStringWithBorder(GuiGraphics graphics, Font font, Component text, int centerX, int y, int color, int borderColor) {
        drawStringWithBorder(graphics, font, text, centerX - font.m_92852_(text) / 2, y, color, borderColor);
    }
}
