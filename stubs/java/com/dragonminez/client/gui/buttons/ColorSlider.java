// Stand-in for DragonMineZ's ColorSlider (a 0..1 slider for one colour channel; it keeps its value).
package com.dragonminez.client.gui.buttons;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

public class ColorSlider extends AbstractSliderButton {
    public enum Gradient { HUE, SATURATION, VALUE }

    private Gradient gradient = Gradient.VALUE;

    public ColorSlider(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message, value);
    }

    public void setGradient(Gradient gradient) { this.gradient = gradient; }
    public double getValue() { return this.f_93577_; }

    @Override
    protected void m_5695_() {
    }

    @Override
    protected void m_5697_() {
    }
}
