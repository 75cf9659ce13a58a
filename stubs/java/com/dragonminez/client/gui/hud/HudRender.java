// Stand-in for DragonMineZ's HudRender (HUD fill helpers).
package com.dragonminez.client.gui.hud;

import net.minecraft.client.gui.GuiGraphics;

public final class HudRender {
    private HudRender() {}

    /** Colour rgb with alpha (0..1) as an ARGB int. */
    public static int argb(float alpha, int rgb) {
        int a = Math.max(0, Math.min(255, Math.round(alpha * 255F)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    public static void rect(GuiGraphics graphics, int x, int y, int width, int height, int argb) {
        graphics.m_280509_(x, y, x + width, y + height, argb);
    }
}
