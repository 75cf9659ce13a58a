/*
 * Draws the companion body as three re-renders of its model, one texture per body layer, each
 * tinted by its own body colour. It also provides the tinted helpers that the other companion
 * layers use for their passes. Every tinted call renders the whole baked model once more with a
 * new texture and colour, so passes are drawn in call order.
 */
package com.galrinor.client.renderer.layer;

import com.galrinor.entity.CompanionEntity;
import com.dragonminez.client.util.ColorUtils;
import com.dragonminez.common.stats.character.Character;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Locale;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Draws the companion's body in the three skin colours of its {@link Character}.
 */
public class CompanionSkinLayer extends GeoRenderLayer<CompanionEntity> {

    public CompanionSkinLayer(GeoRenderer<CompanionEntity> entityRenderer) {
        super(entityRenderer);
    }

    @Override
    public void render(PoseStack poseStack, CompanionEntity animatable, BakedGeoModel bakedModel,
                       RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                       float partialTick, int packedLight, int packedOverlay) {
        Character c = animatable.getCompanionCharacter();
        // A missing race name skips the body, since no texture path can be built.
        if (c == null || c.getRaceName() == null || c.getRaceName().isEmpty()) return;
        String race = c.getRaceName().toLowerCase(Locale.ROOT);
        // Layer n pairs with colour n: race saiyan with body type 2 reads bodytype_2_layer1.png in
        // the body colour, then layer2 and layer3 in the second and third colours.
        String[] colors = {c.getBodyColor(), c.getBodyColor2(), c.getBodyColor3()};
        for (int i = 0; i < colors.length; i++) {
            tinted(this, poseStack, animatable, bakedModel, bufferSource, partialTick, packedLight, packedOverlay,
                    "textures/entity/races/" + race + "/bodytype_" + c.getBodyType() + "_layer" + (i + 1) + ".png", colors[i]);
        }
    }

    /** Re-renders the baked model with a dragonminez texture, tinted with a hex colour (white when blank). */
    static void tinted(GeoRenderLayer<CompanionEntity> layer, PoseStack poseStack, CompanionEntity animatable,
                       BakedGeoModel bakedModel, MultiBufferSource bufferSource, float partialTick,
                       int packedLight, int packedOverlay, String texturePath, String hexColor) {
        tinted(layer, poseStack, animatable, bakedModel, bufferSource, partialTick, packedLight, packedOverlay,
                ResourceLocation.fromNamespaceAndPath("dragonminez", texturePath), hexColor);
    }

    /**
     * A null or blank colour gives white (1, 1, 1), which keeps the texture's own colours;
     * otherwise ColorUtils.hexToRgb supplies the channels. The render type built from the texture
     * is both the pass's type and the source of its buffer, and alpha is fixed at 1.
     */
    static void tinted(GeoRenderLayer<CompanionEntity> layer, PoseStack poseStack, CompanionEntity animatable,
                       BakedGeoModel bakedModel, MultiBufferSource bufferSource, float partialTick,
                       int packedLight, int packedOverlay, ResourceLocation texture, String hexColor) {
        float[] rgb = hexColor == null || hexColor.isBlank() ? new float[]{1.0F, 1.0F, 1.0F} : ColorUtils.hexToRgb(hexColor);
        RenderType rt = RenderType.m_110458_(texture);
        layer.getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, rt, bufferSource.m_6299_(rt),
                partialTick, packedLight, packedOverlay, rgb[0], rgb[1], rgb[2], 1.0F);
    }
}
