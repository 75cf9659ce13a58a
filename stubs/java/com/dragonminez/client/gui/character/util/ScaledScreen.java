// Stand-in for DragonMineZ's ScaledScreen (a screen drawn at its own UI scale).
package com.dragonminez.client.gui.character.util;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class ScaledScreen extends Screen {
    /** UI units per screen pixel; the stand-in draws 1:1. */
    protected float uiScale = 1.0F;

    protected ScaledScreen(Component title) {
        super(title);
    }

    public int getUiWidth() { return Math.round(this.f_96543_ / uiScale); }
    public int getUiHeight() { return Math.round(this.f_96544_ / uiScale); }
    public double toUiX(double screenX) { return screenX / uiScale; }
    public double toUiY(double screenY) { return screenY / uiScale; }

    public void beginUiScale(GuiGraphics graphics) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_(uiScale, uiScale, 1.0F);
    }

    public void endUiScale(GuiGraphics graphics) {
        graphics.m_280168_().m_85849_();
    }
}
