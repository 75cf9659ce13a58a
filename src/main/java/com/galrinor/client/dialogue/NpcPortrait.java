/*
 * Draws a companion's model as a dialogue portrait, clipped to a screen rectangle and sized so its
 * head lands at a given point and size.
 */
package com.galrinor.client.dialogue;

import com.galrinor.entity.CompanionEntity;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

public final class NpcPortrait {
    private NpcPortrait() {
    }

    public static void render(GuiGraphics graphics, CompanionEntity companion, int clipX0, int clipY0, int clipX1, int clipY1, float headX, float headY, float headSize) {
        // Nothing is drawn without a companion, or when the clip box has zero or negative width or
        // height.
        if (companion == null || clipX1 <= clipX0 || clipY1 <= clipY0) return;
        // The head is about half a block tall and sits ~1.55 blocks above the feet.
        int scale = Math.max(1, Math.round(headSize * 1.6F));
        // For example, headSize 20 gives scale 32, and the feet go 49.6 pixels (rounded to 50)
        // below headY.
        int feetY = Math.round(headY + 1.55F * scale);
        graphics.m_280588_(clipX0, clipY0, clipX1, clipY1);
        // Zero look offsets keep the model facing straight ahead.
        InventoryScreen.m_274545_(graphics, Math.round(headX), feetY, scale, 0.0F, 0.0F, companion);
        // The clip is removed here, or later drawing in the frame would stay confined to this box.
        graphics.m_280618_();
    }
}
