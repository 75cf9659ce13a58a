// Stand-in for Minecraft's shader Uniform (keeps the last values set).
package com.mojang.blaze3d.shaders;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class Uniform {
    private final String name;
    /**
     * Keeps just the last value set, whereas Minecraft's Uniform uploads its values to the shader.
     */
    private Object value;

    public Uniform(String name) {
        this.name = name;
    }

    public void m_5985_(float value) {
        this.value = value;
    }

    public void m_5889_(float x, float y, float z) {
        this.value = new float[]{x, y, z};
    }

    public void m_5805_(float x, float y, float z, float w) {
        this.value = new float[]{x, y, z, w};
    }

    public void m_5679_(Matrix4f matrix) {
        this.value = new Matrix4f(matrix);
    }

    public void m_200759_(Matrix3f matrix) {
        this.value = new Matrix3f(matrix);
    }
}
