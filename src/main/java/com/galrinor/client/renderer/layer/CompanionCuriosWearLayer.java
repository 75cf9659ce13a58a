/*
 * Draws the companion's visible head_tech curio by rendering the whole companion model again with
 * a texture named after the item.
 */
package com.galrinor.client.renderer.layer;

import com.galrinor.entity.CompanionEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Draws the head-tech curio (scouter, earring, ...) the companion wears.
 */
public class CompanionCuriosWearLayer extends GeoRenderLayer<CompanionEntity> {

    public CompanionCuriosWearLayer(GeoRenderer<CompanionEntity> entityRenderer) {
        super(entityRenderer);
    }

    @Override
    public void render(PoseStack poseStack, CompanionEntity animatable, BakedGeoModel bakedModel,
                       RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                       float partialTick, int packedLight, int packedOverlay) {
        // Nothing is drawn for an empty stack or for an item with no registry key.
        ItemStack stack = animatable.getVisibleCurio("head_tech");
        if (stack.m_41619_()) return;
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null) return;
        // The texture lives in the item's own namespace: an item mymod:visor maps to
        // mymod:textures/entity/curios/visor.png. A null colour leaves it untinted.
        CompanionSkinLayer.tinted(this, poseStack, animatable, bakedModel, bufferSource, partialTick, packedLight, packedOverlay,
                ResourceLocation.fromNamespaceAndPath(id.m_135827_(), "textures/entity/curios/" + id.m_135815_() + ".png"), null);
    }
}
