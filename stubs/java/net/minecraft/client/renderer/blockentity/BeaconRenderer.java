// Stand-in for Minecraft's BeaconRenderer (plain: the beam draws nothing).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

public class BeaconRenderer {
    /**
     * Draws nothing, where Minecraft draws the beam.
     */
    public static void m_112184_(PoseStack poseStack, MultiBufferSource bufferSource, ResourceLocation beamLocation, float partialTick,
                                 float textureScale, long gameTime, int yOffset, int height, float[] colors, float beamRadius, float glowRadius) {
    }
}
