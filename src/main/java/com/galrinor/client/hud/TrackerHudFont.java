/*
 * Draws a string as a literal component styled with the smooth font and a style flag, using
 * TextUtil's bordered drawing, aligned by its center, left edge or right edge.
 */
package com.galrinor.client.hud;

import com.dragonminez.client.util.TextUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class TrackerHudFont {
    private static final ResourceLocation FONT = ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");

    private TrackerHudFont() {
    }

    /**
     * Every helper calls this, so each call builds a fresh styled component.
     */
    private static Component text(String value) {
        return Component.m_237113_(value).m_130938_(style -> style.m_131150_(FONT).m_131136_(true));
    }

    /**
     * The left edge is centerX minus half the measured width, using integer division: width 51 at
     * centerX 100 starts at x 75.
     */
    public static void center(GuiGraphics graphics, Minecraft minecraft, String value, int centerX, int y, int color) {
        Component component = text(value);
        TextUtil.drawStringWithBorder(graphics, minecraft.f_91062_, component,
                centerX - minecraft.f_91062_.m_92852_(component) / 2, y, color, 0);
    }

    /**
     * Unlike center and right, no width measurement is needed because x is already the left edge.
     */
    public static void left(GuiGraphics graphics, Minecraft minecraft, String value, int x, int y, int color) {
        TextUtil.drawStringWithBorder(graphics, minecraft.f_91062_, text(value), x, y, color, 0);
    }

    /**
     * The text is shifted left by its full measured width so that it ends at rightX.
     */
    public static void right(GuiGraphics graphics, Minecraft minecraft, String value, int rightX, int y, int color) {
        Component component = text(value);
        TextUtil.drawStringWithBorder(graphics, minecraft.f_91062_, component,
                rightX - minecraft.f_91062_.m_92852_(component), y, color, 0);
    }
}
