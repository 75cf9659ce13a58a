// Stand-in for Minecraft's AbstractSliderButton (a 0..1 slider set by clicking, dragging or arrow keys).
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double f_93577_;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.f_93577_ = value;
    }

    protected abstract void m_5695_();

    protected abstract void m_5697_();

    private void setValue(double value) {
        double old = this.f_93577_;
        this.f_93577_ = Math.max(0.0, Math.min(1.0, value));
        if (old != this.f_93577_) m_5697_();
        m_5695_();
    }

    private void setValueFromMouse(double mouseX) {
        setValue((mouseX - (m_252754_() + 4)) / (double) (this.f_93618_ - 8));
    }

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void m_7212_(double mouseX, double mouseY, double dragX, double dragY) {
        setValueFromMouse(mouseX);
    }

    /**
     * Arrow keys always move the value here, and Enter and Space are ignored; Minecraft lets Enter
     * or Space toggle whether the arrows change it.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode != 263 && keyCode != 262) return false;
        setValue(this.f_93577_ + (keyCode == 263 ? -1.0F : 1.0F) / (this.f_93618_ - 8));
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void m_168797_(NarrationElementOutput output) {
    }
}
