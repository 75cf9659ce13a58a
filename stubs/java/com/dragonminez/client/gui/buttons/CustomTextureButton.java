// Stand-in for DragonMineZ's CustomTextureButton (a button drawn from a texture region).
package com.dragonminez.client.gui.buttons;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class CustomTextureButton extends Button {
    private final ResourceLocation texture;
    private final int u, v, hoverU, hoverV, textureWidth, textureHeight;

    protected CustomTextureButton(Builder b) {
        super(b.x, b.y, b.width, b.height, b.message, b.onPress);
        this.texture = b.texture;
        this.u = b.u;
        this.v = b.v;
        this.hoverU = b.hoverU;
        this.hoverV = b.hoverV;
        this.textureWidth = b.textureWidth;
        this.textureHeight = b.textureHeight;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        boolean hover = m_198029_();
        graphics.m_280163_(texture, m_252754_(), m_252907_(), hover ? hoverU : u, hover ? hoverV : v,
                m_5711_(), m_93694_(), textureWidth, textureHeight);
    }

    public static class Builder {
        private int x, y, width = 20, height = 20, u, v, hoverU, hoverV, textureWidth = 256, textureHeight = 256;
        private ResourceLocation texture;
        private Component message = Component.m_237119_();
        private Button.OnPress onPress = button -> { };

        public Builder position(int x, int y) { this.x = x; this.y = y; return this; }
        public Builder size(int width, int height) { this.width = width; this.height = height; return this; }
        public Builder texture(ResourceLocation texture) { this.texture = texture; return this; }
        public Builder textureCoords(int u, int v, int hoverU, int hoverV) {
            this.u = u; this.v = v; this.hoverU = hoverU; this.hoverV = hoverV; return this;
        }
        public Builder textureSize(int width, int height) { this.textureWidth = width; this.textureHeight = height; return this; }
        public Builder message(Component message) { this.message = message; return this; }
        public Builder onPress(Button.OnPress onPress) { this.onPress = onPress; return this; }
        public CustomTextureButton build() { return new CustomTextureButton(this); }
    }
}
