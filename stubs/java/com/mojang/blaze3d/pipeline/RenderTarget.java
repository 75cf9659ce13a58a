// Stand-in for Minecraft's RenderTarget (a frame buffer; plain).
package com.mojang.blaze3d.pipeline;

public class RenderTarget {
    public void m_83947_(boolean setViewport) {
    }
}
