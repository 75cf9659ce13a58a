// Stand-in for Minecraft's VertexBuffer (a GPU mesh; plain: draws nothing).
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer {
    public void m_85921_() {
    }

    public void m_253207_(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
    }

    public static void m_85931_() {
    }
}
