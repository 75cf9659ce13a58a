/*
 * Draws the hair preset as a tinted re-render of the companion model, using the dragonminez hair
 * texture for the character's hair id.
 */
package com.galrinor.client.renderer.layer;

import com.galrinor.entity.CompanionEntity;
import com.dragonminez.common.hair.HairManager;
import com.dragonminez.common.stats.character.Character;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Draws the companion's hair preset in the character's hair colour.
 */
public class CompanionHairLayer extends GeoRenderLayer<CompanionEntity> {

    public CompanionHairLayer(GeoRenderer<CompanionEntity> entityRenderer) {
        super(entityRenderer);
    }

    @Override
    public void render(PoseStack poseStack, CompanionEntity animatable, BakedGeoModel bakedModel,
                       RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                       float partialTick, int packedLight, int packedOverlay) {
        Character c = animatable.getCompanionCharacter();
        // Skipped when there is no character, the hair base flag is off, or HairManager rules hair
        // out; race selection turns the flag on for races that use hair.
        if (c == null || !c.isRenderHairBase() || !HairManager.canUseHair(c)) return;
        // Hair id 3 reads dragonminez:textures/entity/races/hair/hair_3.png, and a blank hair
        // colour draws it untinted.
        CompanionSkinLayer.tinted(this, poseStack, animatable, bakedModel, bufferSource, partialTick, packedLight, packedOverlay,
                "textures/entity/races/hair/hair_" + c.getHairId() + ".png", c.getHairColor());
    }
}
