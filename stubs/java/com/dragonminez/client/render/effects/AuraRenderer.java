// Stand-in for DragonMineZ's AuraRenderer (aura render types and meshes; drawing is plain).
package com.dragonminez.client.render.effects;

import com.mojang.blaze3d.vertex.VertexBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public final class AuraRenderer {
    private static final VertexBuffer LIGHTNING_MESH = new VertexBuffer();

    private AuraRenderer() {}

    public static RenderType auraType(ResourceLocation texture) { return new RenderType("dragonminez_aura", texture); }

    public static void customSetup(RenderType type, ResourceLocation texture, ShaderInstance shader) {
    }

    public static void customClear(RenderType type) {
    }

    public static VertexBuffer getLightningMesh() { return LIGHTNING_MESH; }
}
