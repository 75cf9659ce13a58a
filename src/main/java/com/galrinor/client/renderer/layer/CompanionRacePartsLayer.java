/*
 * Adds up to four tinted passes over the companion model: the left eye, the right eye, race parts
 * and the tail. Paths use the race name in lower case, and CompanionSkinLayer.tinted places every
 * texture in the dragonminez namespace.
 */
package com.galrinor.client.renderer.layer;

import com.galrinor.entity.CompanionEntity;
import com.dragonminez.common.stats.character.Character;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Locale;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Draws the face (eyes in the character's eye colours) and the race's extra parts:
 * markings in the secondary body colour for non-human races, the Saiyan tail.
 */
public class CompanionRacePartsLayer extends GeoRenderLayer<CompanionEntity> {

    public CompanionRacePartsLayer(GeoRenderer<CompanionEntity> entityRenderer) {
        super(entityRenderer);
    }

    @Override
    public void render(PoseStack poseStack, CompanionEntity animatable, BakedGeoModel bakedModel,
                       RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                       float partialTick, int packedLight, int packedOverlay) {
        Character c = animatable.getCompanionCharacter();
        // With no race name, the eyes are skipped along with everything else.
        if (c == null || c.getRaceName() == null || c.getRaceName().isEmpty()) return;
        String race = c.getRaceName().toLowerCase(Locale.ROOT);
        String faces = "textures/entity/races/faces/";
        // Each eye has its own texture and colour: eyes type 1 reads eyes_1_left.png with eye
        // colour 1 and eyes_1_right.png with eye colour 2.
        CompanionSkinLayer.tinted(this, poseStack, animatable, bakedModel, bufferSource, partialTick, packedLight, packedOverlay,
                faces + "eyes_" + c.getEyesType() + "_left.png", c.getEye1Color());
        CompanionSkinLayer.tinted(this, poseStack, animatable, bakedModel, bufferSource, partialTick, packedLight, packedOverlay,
                faces + "eyes_" + c.getEyesType() + "_right.png", c.getEye2Color());
        // Human and saiyan have no parts texture. Any other race, e.g. Xeno, reads
        // races/xeno/parts.png in the second body colour.
        if (!race.equals("human") && !race.equals("saiyan")) {
            CompanionSkinLayer.tinted(this, poseStack, animatable, bakedModel, bufferSource, partialTick, packedLight, packedOverlay,
                    "textures/entity/races/" + race + "/parts.png", c.getBodyColor2());
        }
        // The tail follows the flag alone, not the race, and is drawn in the hair colour.
        if (c.isHasSaiyanTail()) {
            CompanionSkinLayer.tinted(this, poseStack, animatable, bakedModel, bufferSource, partialTick, packedLight, packedOverlay,
                    "textures/entity/races/saiyan/tail.png", c.getHairColor());
        }
    }
}
