// Stand-in for Minecraft's VertexConsumer (plain: every call returns the consumer).
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public interface VertexConsumer {
    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) {
        return this;
    }

    default VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        return this;
    }

    default VertexConsumer m_85969_(int packedLight) {
        return this;
    }

    default void m_5752_() {
    }
}
