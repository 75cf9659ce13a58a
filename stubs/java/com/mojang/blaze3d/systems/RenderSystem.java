// Stand-in for Minecraft's RenderSystem (render state; plain, keeps the projection and shader colour).
package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;

public class RenderSystem {
    private static final Matrix4f projectionMatrix = new Matrix4f();
    private static final float[] shaderColor = {1, 1, 1, 1};

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    /**
     * Empty in this stub, unlike Minecraft, where this turns on OpenGL blending.
     */
    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void enableCull() {
    }
}
