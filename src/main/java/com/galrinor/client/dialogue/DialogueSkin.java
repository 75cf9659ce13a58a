package com.galrinor.client.dialogue;

import com.dragonminez.client.gui.hud.HudRender;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Static drawing helpers for dialogue panels; each one scales every colour's opacity by alpha, so
 * a fading panel can pass the same value to all of them.
 */
final class DialogueSkin {
    private DialogueSkin() {
    }

    /**
     * A gradient between a fully transparent colour and black at 0.55 times alpha.
     */
    static void shadow(GuiGraphics graphics, int x, int y, int width, int height, float alpha) {
        graphics.m_280024_(x, y, x + width, y + height, HudRender.argb(0F, 0), HudRender.argb(0.55F * alpha, 0));
    }

    /**
     * A dark translucent fill with a lighter 1-pixel line along its top edge.
     */
    static void band(GuiGraphics graphics, int x, int y, int width, int height, float alpha) {
        graphics.m_280509_(x, y, x + width, y + height, HudRender.argb(0.86F * alpha, 0x0B0F1A));
        graphics.m_280509_(x, y, x + width, y + 1, HudRender.argb(0.6F * alpha, 0x8988AE));
    }

    static void line(GuiGraphics graphics, int x, int y, int width, float alpha) {
        graphics.m_280024_(x, y, x + width, y + 1, HudRender.argb(0.8F * alpha, 0xF2F2FF), HudRender.argb(0.1F * alpha, 0xF2F2FF));
    }
}
