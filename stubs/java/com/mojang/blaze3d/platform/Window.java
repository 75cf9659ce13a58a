// Stand-in for Minecraft's Window (a GLFW handle of 0 and a fixed gui-scaled size).
package com.mojang.blaze3d.platform;

public class Window {
    private final int guiScaledWidth;
    private final int guiScaledHeight;

    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    public long m_85439_() {
        return 0L;
    }

    public int m_85445_() {
        return this.guiScaledWidth;
    }

    public int m_85446_() {
        return this.guiScaledHeight;
    }
}
