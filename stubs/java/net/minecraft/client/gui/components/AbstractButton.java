// Stand-in for Minecraft's AbstractButton (a widget pressed by click, Enter or Space).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void m_5691_();

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        m_5691_();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!this.f_93623_ || !this.f_93624_) return false;
        if (keyCode != 257 && keyCode != 32 && keyCode != 335) return false;
        m_5691_();
        return true;
    }

    /**
     * This stub renders nothing, unlike Minecraft, which draws the button texture and label.
     */
    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
