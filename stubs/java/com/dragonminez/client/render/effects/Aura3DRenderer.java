// Stand-in for DragonMineZ's Aura3DRenderer (3D auras; not available in the stand-in, drawing is plain).
package com.dragonminez.client.render.effects;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Matrix4f;

public final class Aura3DRenderer {
    private Aura3DRenderer() {}

    public static boolean isAvailable() { return false; }

    public static void drawEntity(PoseStack poseStack, Matrix4f projection, String type, float[] color, float time, float alpha) {
    }
}
