/*
 * Draws ki auras around companion entities on the client in two steps. A caller hands queue a
 * companion and a partial tick, and the entry is stored under the entity id. A level-stage render
 * event later draws everything queued and then empties the map. The queue is also cleared at the
 * start of each render tick, so entries never carry into another frame. Each entry is checked
 * again before drawing, then drawn with the 3D aura renderer or as two shader-driven billboard
 * quads, scaled by growth stage and the character's model scaling. When a shader pack is active,
 * drawing moves to the after-level stage with a pose stack rebuilt from the camera.
 */
package com.galrinor.client.renderer;

import com.galrinor.entity.CompanionEntity;
import com.dragonminez.client.render.effects.Aura3DRenderer;
import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.client.render.shader.DMZShaders;
import com.dragonminez.client.render.util.AuraMeshFactory;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.stats.character.Character;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.math.Axis;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "galrinor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompanionAuraRenderHandler {
    /**
     * Keyed by entity id, so queuing the same companion twice in one frame keeps only the latest
     * partial tick; the linked map draws entries in insertion order.
     */
    private static final Map<Integer, AuraEntry> QUEUED_AURAS = new LinkedHashMap<>();

    private CompanionAuraRenderHandler() {
    }

    public static void queue(CompanionEntity companion, float partialTick) {
        // Only a companion that is alive, not invisible, and either charging ki or in training
        // mode 3 is recorded; anything else returns without touching the queue.
        if (companion == null || !companion.m_6084_() || companion.m_20145_()) {
            return;
        }
        if (!companion.isCompanionKiCharging() && companion.getVillageTrainingMode() != 3) {
            return;
        }
        QUEUED_AURAS.put(companion.m_19879_(), new AuraEntry(companion, partialTick));
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
        // Clearing at frame start drops entries that were queued but never drawn, for example when
        // no matching stage fired in the previous frame.
        if (event.phase == TickEvent.Phase.START) {
            QUEUED_AURAS.clear();
        }
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Without a level or player nothing can be drawn, and an empty queue skips the stage
        // checks entirely.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || QUEUED_AURAS.isEmpty()) {
            return;
        }

        long gameTime = minecraft.f_91073_.m_46467_();
        boolean shaderPackInUse = IrisCompat.isShaderPackInUse(gameTime);
        RenderLevelStageEvent.Stage stageToRenderAt = event.getStage();
        // Only one stage draws: after-level when a shader pack is active, after-weather otherwise.
        // Every other stage returns and leaves the queue intact for the matching one.
        if (shaderPackInUse) {
            if (stageToRenderAt != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
                return;
            }
            // Rebinds the main render target for writing before drawing at the after-level stage
            // under a shader pack.
            minecraft.m_91385_().m_83947_(false);
        } else if (stageToRenderAt != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }

        renderQueuedAuras(minecraft, event.getPoseStack(), event.getProjectionMatrix());
        // Emptying the queue after drawing means later stage events in the same frame find nothing
        // to draw again.
        QUEUED_AURAS.clear();
    }

    private static void renderQueuedAuras(Minecraft minecraft, PoseStack eventPoseStack, Matrix4f projectionMatrix) {
        for (AuraEntry entry : QUEUED_AURAS.values()) {
            CompanionEntity companion = entry.companion();
            // State may have changed since queuing, so the same checks repeat here, plus removal
            // and a match against the client's current level. Failing companions are only skipped,
            // because the whole map is cleared afterwards.
            if (companion == null || !companion.m_6084_() || companion.m_213877_() || companion.m_20145_()) {
                continue;
            }
            if (!companion.isCompanionKiCharging() && companion.getVillageTrainingMode() != 3) {
                continue;
            }
            if (companion.m_9236_() != minecraft.f_91073_) {
                continue;
            }
            renderAura(minecraft, companion, entry.partialTick(), eventPoseStack, projectionMatrix);
        }
    }

    private static void renderAura(Minecraft minecraft, CompanionEntity companion, float partialTick, PoseStack eventPoseStack, Matrix4f projectionMatrix) {
        Character character = companion.getCompanionCharacter();
        // Without a character there is no race, colour or scaling to draw with.
        if (character == null) {
            return;
        }

        // 3D mode needs both the character setting and an available renderer; otherwise billboards
        // are used, and they need the aura shader, so with neither the aura is skipped.
        boolean use3D = character.isAura3D() && Aura3DRenderer.isAvailable();
        if (!use3D && DMZShaders.auraShader == null) {
            return;
        }

        String auraType = resolveAuraType(character);
        float[] color = resolveAuraColor(character);
        ResourceLocation mainTexture = ResourceLocation.fromNamespaceAndPath(
                "dragonminez", "textures/entity/races/aura/" + auraType + "_aura.png");
        ResourceLocation sparksTexture = ResourceLocation.fromNamespaceAndPath(
                "dragonminez", "textures/entity/races/aura/sparking_effects.png");

        boolean shaderPackInUse = IrisCompat.isShaderPackInUse();
        // Under a shader pack the event's pose stack is set aside, and a fresh stack carrying only
        // the camera rotation takes its place.
        PoseStack poseStack = shaderPackInUse ? createShaderPackViewStack(minecraft) : eventPoseStack;
        Vec3 projectedView = minecraft.f_91063_.m_109153_().m_90583_();
        // Interpolates between last-tick and current position and subtracts the camera position,
        // giving camera-relative coordinates. Example: partialTick 0.5, x moving from 10 to 12,
        // camera x 8 gives 3.
        double renderX = Mth.m_14139_(partialTick, companion.f_19790_, companion.m_20185_()) - projectedView.f_82479_;
        double renderY = Mth.m_14139_(partialTick, companion.f_19791_, companion.m_20186_()) - projectedView.f_82480_;
        double renderZ = Mth.m_14139_(partialTick, companion.f_19792_, companion.m_20189_()) - projectedView.f_82481_;

        poseStack.m_85836_();
        poseStack.m_85837_(renderX, renderY, renderZ);

        // Scale by growth stage and model scale.
        float growthScale = getGrowthScale(companion);
        float[] modelScale = getModelScale(character);
        // Example: a child (0.72) with the default scaling of 0.9375 gives 0.675 on each axis.
        poseStack.m_85841_(growthScale * modelScale[0], growthScale * modelScale[1], growthScale * modelScale[2]);

        if (use3D) {
            Aura3DRenderer.drawEntity(poseStack, projectionMatrix, character.getAura3DType(),
                    color, companion.f_19797_ + partialTick, 1.0f);
        } else {
            drawAuraBillboards(minecraft, companion, partialTick, poseStack, projectionMatrix,
                    mainTexture, sparksTexture, color);
        }
        // Pops the pose pushed above, so the caller's stack leaves as it came in.
        poseStack.m_85849_();
    }

    /**
     * Builds a view-only stack: pitch about X, then yaw plus 180 about Y. There is no translation,
     * because render positions are already camera-relative.
     */
    private static PoseStack createShaderPackViewStack(Minecraft minecraft) {
        PoseStack stack = new PoseStack();
        Camera camera = minecraft.f_91063_.m_109153_();
        stack.m_252781_(Axis.f_252529_.m_252977_(camera.m_90589_()));
        stack.m_252781_(Axis.f_252436_.m_252977_(camera.m_90590_() + 180.0f));
        return stack;
    }

    private static void drawAuraBillboards(Minecraft minecraft, CompanionEntity companion, float partialTick,
                                           PoseStack poseStack, Matrix4f projectionMatrix,
                                           ResourceLocation mainTexture, ResourceLocation sparksTexture,
                                           float[] color) {
        ShaderInstance shader = DMZShaders.auraShader;
        if (shader == null) {
            return;
        }

        // Shader time runs at half the tick rate: 40 ticks plus a 0.5 partial tick gives 20.25.
        float animationSpeed = (companion.f_19797_ + partialTick) * 0.5f;
        shader.m_173356_("speed").m_5985_(animationSpeed);
        shader.m_173356_("ProjMat").m_5679_(projectionMatrix);
        // Four colour tiers come from one base colour: brightened by 1.6 and 1.3, then the base
        // itself, then darkened by 0.75, with alpha falling to 0.85 and 0.65. Products above 1 are
        // not clamped here.
        shader.m_173356_("color1").m_5805_(color[0] * 1.6f, color[1] * 1.6f, color[2] * 1.6f, 1.0f);
        shader.m_173356_("color2").m_5805_(color[0] * 1.3f, color[1] * 1.3f, color[2] * 1.3f, 1.0f);
        shader.m_173356_("color3").m_5805_(color[0], color[1], color[2], 0.85f);
        shader.m_173356_("color4").m_5805_(color[0] * 0.75f, color[1] * 0.75f, color[2] * 0.75f, 0.65f);

        VertexBuffer mesh = AuraMeshFactory.getBillboardQuad();

        // Outer push, popped at the very end after both quads are drawn.
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, 0.05, 0.0);
        // Rotating by the camera orientation keeps the quad facing the viewer, and the extra 180
        // degree yaw turns it around.
        poseStack.m_252781_(minecraft.f_91063_.m_109153_().m_253121_());
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0f));
        // The 2.2 scale comes before the 0.7 lift, so the lift is 1.54 units in the space before
        // this scale, which growth and model scale shrink further.
        poseStack.m_85841_(2.2f, 2.2f, 2.2f);
        poseStack.m_85837_(0.0, 0.7, 0.0);

        shader.m_173356_("alp1").m_5985_(1.0f);
        // The model matrix uniform is set after the transforms, so it takes the pose as it stands
        // at that point.
        shader.m_173356_("modelMatrix").m_5679_(poseStack.m_85850_().m_252922_());
        RenderType mainRender = AuraRenderer.auraType(mainTexture);
        // Setup, bind, draw and clear form one bracket per texture; the sparks pass repeats it
        // with its own texture, alpha and matrix.
        AuraRenderer.customSetup(mainRender, mainTexture, shader);
        mesh.m_85921_();
        mesh.m_253207_(poseStack.m_85850_().m_252922_(), projectionMatrix, shader);
        AuraRenderer.customClear(mainRender);

        // Inner push, so the spark scale and offset are undone before the outer pop.
        poseStack.m_85836_();
        // The pulse varies the spark layer by up to 5 percent on a sine of time: 1.0 at time 0,
        // with a peak of 1.05.
        float sparkingPulse = 1.0f + (float) Math.sin((companion.f_19797_ + partialTick) * 0.2f) * 0.05f;
        poseStack.m_85841_(0.8f * sparkingPulse, 0.65f * sparkingPulse, 0.8f * sparkingPulse);
        poseStack.m_85837_(0.0, -0.25, 0.0);
        shader.m_173356_("alp1").m_5985_(0.8f);
        shader.m_173356_("modelMatrix").m_5679_(poseStack.m_85850_().m_252922_());
        RenderType sparksRender = AuraRenderer.auraType(sparksTexture);
        AuraRenderer.customSetup(sparksRender, sparksTexture, shader);
        mesh.m_85921_();
        mesh.m_253207_(poseStack.m_85850_().m_252922_(), projectionMatrix, shader);
        AuraRenderer.customClear(sparksRender);
        poseStack.m_85849_();

        // Unbinds the vertex buffer and clears the shader once both passes are finished.
        VertexBuffer.m_85931_();
        shader.m_173362_();
        poseStack.m_85849_();
    }

    private static String resolveAuraType(Character character) {
        // Falls back to "kakarot" when the race has no config, the aura type is null or blank, or
        // the lookup throws. A configured type is lower-cased before it is built into the texture
        // path.
        String auraType = "kakarot";
        try {
            RaceCharacterConfig raceConfig = ConfigManager.getRaceCharacter(character.getRace());
            if (raceConfig != null && raceConfig.getAuraType() != null && !raceConfig.getAuraType().isBlank()) {
                auraType = raceConfig.getAuraType().toLowerCase();
            }
        } catch (Exception ignored) {
        }
        return auraType;
    }

    private static float[] resolveAuraColor(Character character) {
        // White is the fallback when the colour array is null, has fewer than three entries, or
        // the call throws.
        float r = 1.0f;
        float g = 1.0f;
        float b = 1.0f;
        try {
            float[] rgb = character.getRgbAuraColor();
            if (rgb != null && rgb.length >= 3) {
                r = clampAuraColor(rgb[0]);
                g = clampAuraColor(rgb[1]);
                b = clampAuraColor(rgb[2]);
            }
        } catch (Exception ignored) {
        }
        return new float[]{r, g, b};
    }

    private static float getGrowthScale(CompanionEntity companion) {
        // Checked from youngest to oldest, and the first true flag wins; an adult gets 1.0.
        return companion.isBabyOffspring() ? 0.52f
                : companion.isChildGrowthStage() ? 0.72f
                : companion.isTeenGrowthStage() ? 0.90f
                : 1.0f;
    }

    private static float[] getModelScale(Character character) {
        // Default 0.9375 on each axis. Each axis is replaced only when its resolved entry is
        // non-null, so a partly null array keeps the defaults for the rest.
        float scalingX = 0.9375f;
        float scalingY = 0.9375f;
        float scalingZ = 0.9375f;

        Float[] resolved = character.getResolvedModelScaling();
        if (resolved != null && resolved.length >= 3) {
            if (resolved[0] != null) {
                scalingX = resolved[0];
            }
            if (resolved[1] != null) {
                scalingY = resolved[1];
            }
            if (resolved[2] != null) {
                scalingZ = resolved[2];
            }
        }

        return new float[]{scalingX, scalingY, scalingZ};
    }

    private static float clampAuraColor(float value) {
        // NaN turns into full intensity instead of spreading into the shader colours.
        if (Float.isNaN(value)) {
            return 1.0f;
        }
        // Values above 1 are treated as 0-255 components.
        if (value > 1.0f) {
            value /= 255.0f;
        }
        // Example: 128 becomes about 0.502 and negative values clamp to 0. Any value just above 1
        // is divided too, so 1.5 becomes about 0.006.
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    /**
     * Pairs the companion with the partial tick it was queued with; drawing uses this stored tick.
     */
    private record AuraEntry(CompanionEntity companion, float partialTick) {
    }
}
