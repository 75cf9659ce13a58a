/*
 * Draws a tinted, slightly enlarged shell around a companion whose character has an active form
 * with an enabled outline config, or whose form or group names match the ikari or daima fallbacks.
 * The render method picks a color and thickness, turns the thickness into a uniform scale, and
 * re-renders the baked model with a white texture tinted by that color at full brightness. When
 * the buffer source is a BufferSource, pending geometry is flushed first and the outline batch is
 * flushed under front-face culling, so only back faces show.
 */
package com.galrinor.client.renderer.layer;

import com.galrinor.client.renderer.CompanionRenderer;
import com.galrinor.entity.CompanionEntity;
import com.dragonminez.client.util.ColorUtils;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.character.Character;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Locale;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class CompanionFormOutlineLayer extends GeoRenderLayer<CompanionEntity> {
    /**
     * The texture is white so the rgb tint passed to reRender alone decides the outline color.
     */
    private static final ResourceLocation OUTLINE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "galrinor", "textures/entity/outline_white.png");
    /**
     * Both fallback constants hold the same value, so ikari and daima fallback outlines look
     * identical; each path reads only its own constant.
     */
    private static final String IKARI_FALLBACK_COLOR = "#F5FF86";
    private static final String DAIMA_FALLBACK_COLOR = "#F5FF86";

    public CompanionFormOutlineLayer(GeoRenderer<CompanionEntity> entityRenderer) {
        super(entityRenderer);
    }

    @Override
    public void render(PoseStack poseStack, CompanionEntity animatable, BakedGeoModel bakedModel,
                       RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                       float partialTick, int packedLight, int packedOverlay) {
        Character c = animatable.getCompanionCharacter();
        // No character or no active form means nothing is drawn.
        if (c == null || !c.hasActiveForm()) return;

        FormConfig.FormData form = c.getActiveFormData();
        if (form == null) {
            return;
        }

        String formNameFlat = compact(c.getActiveForm());
        String groupNameFlat = compact(c.getActiveFormGroup());
        // Matching runs on compacted names, so "Super_Ikari" and "super-ikari" both contain
        // "ikari"; a mutant companion also counts as ikari when its group contains "legendary".
        boolean isIkari = formNameFlat.contains("ikari")
                || (animatable.hasMutantTrait() && groupNameFlat.contains("legendary"));
        boolean isDaima = formNameFlat.contains("daima") || groupNameFlat.contains("daima");

        FormConfig.FormData.OutlineShaderConfig outline = form.getOutlineShader();
        boolean hasConfiguredOutline = outline != null && outline.isEnabled();
        if (!hasConfiguredOutline && !isIkari && !isDaima) {
            return;
        }

        String outlineHex;
        double thickness;
        // An enabled configured outline wins over both fallbacks, and ikari wins over daima when
        // both match.
        if (hasConfiguredOutline) {
            outlineHex = outline.getPrimaryColor();
            thickness = outline.getOutlineThickness();
        } else if (isIkari) {
            outlineHex = IKARI_FALLBACK_COLOR;
            thickness = 2.4;
        } else {
            outlineHex = DAIMA_FALLBACK_COLOR;
            thickness = 2.4;
        }
        
        float[] rgb = ColorUtils.hexToRgb(outlineHex);
        
        // Dynamic scale for the outline based on thickness config
        float scaleExpansion = 1.0f + (float) Math.min(0.07, 0.014 * Math.max(1.0, thickness));

        CompanionRenderer renderer = (CompanionRenderer) this.getRenderer();
        RenderType rt = RenderType.m_110452_(OUTLINE_TEXTURE);


        poseStack.m_85836_();
        // Thickness 2.4 gives a scale of 1 + 0.014 × 2.4 = 1.0336; thickness below 1 counts as 1
        // (1.014), and thickness from 5 up is capped at 1.07. The shift down is half the extra
        // scale times m_20206_(), so the growth is not all added on one side.
        float yOffset = -((scaleExpansion - 1.0f) * animatable.m_20206_() * 0.5f);
        poseStack.m_252880_(0.0f, yOffset, 0.0f);
        poseStack.m_85841_(scaleExpansion, scaleExpansion, scaleExpansion);

        // Only this branch changes culling; other buffer sources get the outline with whatever
        // cull state is current.
        if (bufferSource instanceof MultiBufferSource.BufferSource bufferSourceImpl) {
            bufferSourceImpl.m_109911_();
            
            // Enable culling so we only render the backfaces
            RenderSystem.enableCull();
            GL11.glCullFace(GL11.GL_FRONT); // Cull the FRONT faces, leaving only the BACK faces

            renderer.reRender(
                    bakedModel,
                    poseStack,
                    bufferSource,
                    animatable,
                    rt,
                    bufferSource.m_6299_(rt),
                    partialTick,
                    15728880, // full-bright light
                    OverlayTexture.f_118083_,
                    rgb[0], rgb[1], rgb[2],
                    1.0f
            );
            
            // Reset to standard back-face culling
            bufferSourceImpl.m_109912_(rt);
            // The outline batch is flushed before front culling is switched back, so the swap
            // applies to the outline and not to later geometry.
            GL11.glCullFace(GL11.GL_BACK);
        } else {
            renderer.reRender(
                    bakedModel,
                    poseStack,
                    bufferSource,
                    animatable,
                    rt,
                    bufferSource.m_6299_(rt),
                    partialTick,
                    15728880,
                    OverlayTexture.f_118083_,
                    rgb[0], rgb[1], rgb[2],
                    1.0f
            );
        }

        poseStack.m_85849_();
    }

    /**
     * Null becomes an empty string, which matches no keyword; otherwise the value is lowercased
     * and underscores, hyphens and spaces are removed, e.g. "Daima Form" becomes "daimaform".
     */
    private static String compact(String value) {
        if (value == null) {
            return "";
        }
        return value.toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
    }
}
