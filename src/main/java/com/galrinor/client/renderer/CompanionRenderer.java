/*
 * Draws a companion with GeckoLib and overlays extras on its name tag. The constructor stacks the
 * appearance layers and a held-item layer. m_7392_ poses and scales the model, delegates to the
 * base render, queues an aura and draws shader-driven lightning branches. preRender sets which
 * bones are hidden from the companion's Character on every pass, before any geometry or layer is
 * drawn. m_7649_ adds an encounter distance, a spar health bar fed by CompanionSparHealthDisplay
 * and a wrapped speech bubble, all built from flat quads through drawSpeechRect. The field
 * f_114477_ is shared renderer state that m_7392_ rewrites on each render from the growth and body
 * scales.
 */
package com.galrinor.client.renderer;

import com.galrinor.client.model.CompanionModel;
import com.galrinor.client.renderer.layer.CompanionArmorLayer;
import com.galrinor.client.renderer.layer.CompanionCapeLayer;
import com.galrinor.client.renderer.layer.CompanionCuriosWearLayer;
import com.galrinor.client.renderer.layer.CompanionCustomArmorLayer;
import com.galrinor.client.renderer.layer.CompanionFormOutlineLayer;
import com.galrinor.client.renderer.layer.CompanionHairLayer;
import com.galrinor.client.renderer.layer.CompanionRacePartsLayer;
import com.galrinor.client.renderer.layer.CompanionSkinLayer;
import com.galrinor.client.renderer.layer.CompanionWeightCapeLayer;
import com.galrinor.entity.CompanionEntity;
import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.client.render.shader.DMZShaders;
import com.dragonminez.client.util.ColorUtils;
import com.dragonminez.common.stats.character.Character;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.BlockAndItemGeoLayer;

public class CompanionRenderer extends GeoEntityRenderer<CompanionEntity> {

    /**
     * GeckoLib applies render layers in the order they are added, so skin goes first, then race
     * parts, hair, the armor and cape layers, curios and the form outline, with the held-item
     * layer last.
     */
    public CompanionRenderer(EntityRendererProvider.Context context) {
        super(context, new CompanionModel());
        // Starting value only; m_7392_ overwrites f_114477_ on every render with a value that
        // depends on growth stage and body scale.
        this.f_114477_ = 0.4F;
        this.addRenderLayer(new CompanionSkinLayer(this));
        this.addRenderLayer(new CompanionRacePartsLayer(this));
        this.addRenderLayer(new CompanionHairLayer(this));
        this.addRenderLayer(new CompanionArmorLayer(this));
        this.addRenderLayer(new CompanionCustomArmorLayer(this));
        this.addRenderLayer(new CompanionCapeLayer(this));
        this.addRenderLayer(new CompanionWeightCapeLayer(this));
        this.addRenderLayer(new CompanionCuriosWearLayer(this));
        this.addRenderLayer(new CompanionFormOutlineLayer(this));
        // Anonymous item layer that attaches a held item to the right_arm bone, but only for items
        // on its list.
        this.addRenderLayer(new BlockAndItemGeoLayer<CompanionEntity>(this) {
            @Nullable
            @Override
            protected ItemStack getStackForBone(GeoBone bone, CompanionEntity companion) {
                // Returning null tells the layer to draw nothing for that bone, so every bone
                // except right_arm is skipped.
                if (!"right_arm".equals(bone.getName())) return null;
                ItemStack stack = companion.m_21205_();
                // A stack for which m_41619_ is true is not drawn.
                if (stack.m_41619_()) return null;
                // Allow-list: the stack is returned only when m_150930_ matches one of the eleven
                // listed Items constants; any other item gets null and this layer does not draw
                // it.
                if (!stack.m_150930_(Items.f_42523_)
                        && !stack.m_150930_(Items.f_42405_)
                        && !stack.m_150930_(Items.f_42619_)
                        && !stack.m_150930_(Items.f_42620_)
                        && !stack.m_150930_(Items.f_42732_)
                        && !stack.m_150930_(Items.f_42404_)
                        && !stack.m_150930_(Items.f_42577_)
                        && !stack.m_150930_(Items.f_42578_)
                        && !stack.m_150930_(Items.f_42733_)
                        && !stack.m_150930_(Items.f_41939_)
                        && !stack.m_150930_(Items.f_42677_)) {
                    return null;
                }
                return stack;
            }

            @Override
            protected ItemDisplayContext getTransformTypeForStack(GeoBone bone, ItemStack stack, CompanionEntity companion) {
                // Every drawn item uses the third-person right-hand display transform, whatever
                // the bone or stack.
                return ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
            }

            @Override
            protected void renderStackForBone(PoseStack poseStack, GeoBone bone, ItemStack stack,
                                              CompanionEntity companion, MultiBufferSource bufferSource,
                                              float partialTick, int packedLight, int packedOverlay) {
                // m_85836_ and m_85849_ bracket the adjustment so it stays local to this item: a
                // shift of -0.0625 on x and -0.5 on y, then -90 degrees about Axis.f_252529_, all
                // before the base layer draws the stack.
                poseStack.m_85836_();
                poseStack.m_85837_(-0.0625, -0.5, 0.0);
                poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
                super.renderStackForBone(poseStack, bone, stack, companion, bufferSource, partialTick, packedLight, packedOverlay);
                poseStack.m_85849_();
            }
        });
    }

    /**
     * Draws the base name tag first, then optionally a health bar and a speech bubble; each
     * overlay is pushed and popped on its own, so the base tag's pose is never changed.
     */
    @Override
    protected void m_7649_(CompanionEntity companion, Component name, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // While an encounter NPC's beam is not cleared, the tag text is rebuilt as the name plus
        // the distance to mc.f_91074_, turned into an int by Mth.m_14143_; a result of 12 reads
        // "Name - 12m". When mc.f_91074_ is null the tag stays as given.
        if (companion.isEncounterNpc() && !companion.isEncounterBeamCleared()) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91074_ != null) {
                int distance = Mth.m_14143_(mc.f_91074_.m_20270_(companion));
                name = Component.m_237113_(name.getString() + " - " + distance + "m");
            }
        }
        super.m_7649_(companion, name, poseStack, bufferSource, packedLight);
        // The bar appears only while CompanionSparHealthDisplay still returns a non-expired value
        // for this entity id; null means no bar.
        Float sparHealth = CompanionSparHealthDisplay.get(companion.m_19879_());
        if (sparHealth != null) {
            poseStack.m_85836_();
            // The bar sits 0.72 above the m_20206_ value, below the speech bubble's 0.85, and uses
            // the same rotation and -0.025/-0.025/0.025 scale as the bubble, so both are laid out
            // in the same small units.
            poseStack.m_85837_(0.0, companion.m_20206_() + 0.72, 0.0);
            poseStack.m_252781_(this.f_114476_.m_253208_());
            poseStack.m_85841_(-0.025F, -0.025F, 0.025F);
            VertexConsumer health = bufferSource.m_6299_(RenderType.m_269058_());
            org.joml.Matrix4f healthMatrix = poseStack.m_85850_().m_252922_();
            // The outer frame spans 58 by 7 units (x -29 to 29, y -3 to 4), and the dark trough
            // inside it spans 54 by 3 (x -27 to 27, y -1 to 2).
            drawSpeechRect(health, healthMatrix, -29.0F, -3.0F, 29.0F, 4.0F, 0xDD08190F, packedLight);
            drawSpeechRect(health, healthMatrix, -27.0F, -1.0F, 27.0F, 2.0F, 0xFF4F1D18, packedLight);
            float maxUiHp = 100.0F;
            // Health is read on a fixed 100-point scale and limited to 0..1, so the green fill
            // ends at -27 + 54 * fraction; health 75 gives 0.75 and a right edge at 13.5, while
            // health above 100 fills the whole trough.
            float hpFraction = net.minecraft.util.Mth.m_14036_(sparHealth / maxUiHp, 0.0F, 1.0F);
            drawSpeechRect(health, healthMatrix, -27.0F, -1.0F, -27.0F + 54.0F * hpFraction, 2.0F, 0xFF43BD68, packedLight);
            poseStack.m_85849_();
        }
        String speechText = companion.getVillageSpeech();
        // The bubble needs non-empty speech and a non-null mc.f_91074_; the range check that
        // follows compares m_20280_ against 24 * 24 = 576.
        if (speechText.isEmpty() || Minecraft.m_91087_().f_91074_ == null) {
            return;
        }
        if (Minecraft.m_91087_().f_91074_.m_20280_(companion) > 24.0 * 24.0) {
            return;
        }

        Font font = Minecraft.m_91087_().f_91062_;
        // Speech is wrapped by m_92923_ at a width of 220; if wrapping yields no lines, nothing is
        // pushed and the method ends.
        List<FormattedCharSequence> lines = font.m_92923_(Component.m_237113_(speechText), 220);
        if (lines.isEmpty()) {
            return;
        }

        poseStack.m_85836_();
        poseStack.m_85837_(0.0, companion.m_20206_() + 0.85, 0.0);
        poseStack.m_252781_(this.f_114476_.m_253208_());
        poseStack.m_85841_(-0.025F, -0.025F, 0.025F);

        // Box width follows the widest wrapped line plus 8 units on each side, and its height
        // grows 11 units per line. Two lines with a widest of 100 give left -58, right 58, top -7,
        // bottom 28.
        int maxWidth = 0;
        for (FormattedCharSequence line : lines) {
            maxWidth = Math.max(maxWidth, font.m_92724_(line));
        }
        float left = -maxWidth / 2.0F - 8.0F;
        float right = maxWidth / 2.0F + 8.0F;
        float top = -7.0F;
        float bottom = 6.0F + 11.0F * lines.size();

        VertexConsumer vertex = bufferSource.m_6299_(RenderType.m_269058_());
        org.joml.Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // The first two dark rects make a two-unit outline with stepped corners; the next two lay
        // a light two-unit border just inside it, and the translucent fill covers the centre from
        // left + 4 to right - 4 and top + 2 to bottom - 2.
        drawSpeechRect(vertex, matrix, left + 4.0F, top - 2.0F, right - 4.0F, bottom + 2.0F, 0xFF143E2C, packedLight);
        drawSpeechRect(vertex, matrix, left, top + 2.0F, right, bottom - 2.0F, 0xFF143E2C, packedLight);
        drawSpeechRect(vertex, matrix, left + 4.0F, top, right - 4.0F, bottom, 0xFF79D9AB, packedLight);
        drawSpeechRect(vertex, matrix, left + 2.0F, top + 2.0F, right - 2.0F, bottom - 2.0F, 0xFF79D9AB, packedLight);
        drawSpeechRect(vertex, matrix, left + 4.0F, top + 2.0F, right - 4.0F, bottom - 2.0F, 0xE814241D, packedLight);
        // A small tail under the box: a light stub 4 wide and 4 high with a dark core 2 wide and 3
        // high, both starting at the bottom edge.
        drawSpeechRect(vertex, matrix, -2.0F, bottom, 2.0F, bottom + 4.0F, 0xFF79D9AB, packedLight);
        drawSpeechRect(vertex, matrix, -1.0F, bottom, 1.0F, bottom + 3.0F, 0xFF143E2C, packedLight);

        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence line = lines.get(i);
            // Each line is centred on x = 0 and placed 11 units below the one before, the same
            // step used for the box height, in opaque white.
            font.m_272191_(line, -font.m_92724_(line) / 2.0F, i * 11.0F, 0xFFFFFFFF, false, poseStack.m_85850_().m_252922_(),
                    bufferSource, Font.DisplayMode.NORMAL, 0, packedLight);
        }
        poseStack.m_85849_();
    }

    /**
     * Emits one axis-aligned quad at z 0.01 in the given matrix, with vertices in the order
     * (x1,y1), (x1,y2), (x2,y2), (x2,y1). The ARGB int is split into byte channels, so 0xFF143E2C
     * gives alpha 255, red 0x14, green 0x3E and blue 0x2C.
     */
    private static void drawSpeechRect(VertexConsumer vertex, org.joml.Matrix4f matrix, float x1, float y1, float x2, float y2, int argb, int packedLight) {
        float z = 0.01F;
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        vertex.m_252986_(matrix, x1, y1, z).m_6122_(r, g, b, a).m_85969_(packedLight).m_5752_();
        vertex.m_252986_(matrix, x1, y2, z).m_6122_(r, g, b, a).m_85969_(packedLight).m_5752_();
        vertex.m_252986_(matrix, x2, y2, z).m_6122_(r, g, b, a).m_85969_(packedLight).m_5752_();
        vertex.m_252986_(matrix, x2, y1, z).m_6122_(r, g, b, a).m_85969_(packedLight).m_5752_();
    }

    /**
     * The texture is chosen by the geo model for each companion, so texture changes belong in
     * CompanionModel.
     */
    @Override
    public ResourceLocation m_5478_(CompanionEntity companion) {
        return this.getGeoModel().getTextureResource(companion);
    }

    /**
     * Every companion uses RenderType.m_110458_ with the resolved texture, whatever buffer source
     * or partial tick is passed.
     */
    @Override
    public RenderType getRenderType(CompanionEntity animatable, ResourceLocation texture,
                                    @org.jetbrains.annotations.Nullable MultiBufferSource bufferSource, float partialTick) {
        return RenderType.m_110458_(texture);
    }

    /**
     * Transforms are applied in a fixed order inside one push: knock-out pose, growth scale, body
     * scale, then the base render. Because the knock-out lift comes first, its 0.45 is in unscaled
     * units.
     */
    @Override
    public void m_7392_(CompanionEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        Character character = entity.getCompanionCharacter();
        ((CompanionModel) this.getGeoModel()).resetGrowthProportions();
        poseStack.m_85836_();
        if (entity.isEncounterNpc() && !entity.isEncounterBeamCleared()) {
        }

        // Knocked-out companions are lifted 0.45 and turned 90 degrees about Axis.f_252403_.
        if (entity.isKnockedOut()) {
            poseStack.m_85837_(0.0, 0.45, 0.0);
            poseStack.m_252781_(Axis.f_252403_.m_252977_(90.0F));
        }

        // Stages are tested in the order baby, child, teen, so a companion flagged for more than
        // one takes the first match: 0.52, 0.72, 0.90, or 1.0 when none applies.
        float growthScale = entity.isBabyOffspring() ? 0.52F : entity.isChildGrowthStage() ? 0.72F : entity.isTeenGrowthStage() ? 0.90F : 1.0F;
        poseStack.m_85841_(growthScale, growthScale, growthScale);

        // Each axis falls back to 0.9375 when the array is null, shorter than 3 or holds null
        // there. f_114477_ becomes 0.4 * growth * the mean of x and z; a child at 0.72 with
        // scaling {1.0, 1.2, 0.8} gives 0.4 * 0.72 * 0.9 = 0.2592. Without a character, 0.375 is
        // 0.4 * 0.9375.
        if (character != null) {
            Float[] scaling = character.getResolvedModelScaling();
            float sx = (scaling != null && scaling.length >= 3 && scaling[0] != null) ? scaling[0] : 0.9375F;
            float sy = (scaling != null && scaling.length >= 3 && scaling[1] != null) ? scaling[1] : 0.9375F;
            float sz = (scaling != null && scaling.length >= 3 && scaling[2] != null) ? scaling[2] : 0.9375F;
            poseStack.m_85841_(sx, sy, sz);
            float avgScale = (sx + sz) / 2.0F;
            this.f_114477_ = 0.4F * growthScale * avgScale;
        } else {
            float defaultScale = 0.9375F;
            poseStack.m_85841_(defaultScale, defaultScale, defaultScale);
            this.f_114477_ = 0.375F * growthScale;
        }

        try {
            super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        } finally {
            ((CompanionModel) this.getGeoModel()).resetGrowthProportions();
        }

        // The aura is queued with the partial tick, not drawn here, while ki is charging or
        // training mode is 3.
        if (entity.isCompanionKiCharging() || entity.getVillageTrainingMode() == 3) {
            CompanionAuraRenderHandler.queue(entity, partialTick);
        }

        // Lightning is drawn before the outer pop, so the bolts inherit the knock-out and scale
        // transforms.
        renderTransformationLightning(entity, partialTick, poseStack);
        poseStack.m_85849_();
    }

    /**
     * Draws bolts only when there is a character, m_20145_ is false, the lightning shader exists,
     * and an active form has lightning set; the stack form is checked before the regular form, so
     * its colour wins.
     */
    private void renderTransformationLightning(CompanionEntity entity, float partialTick, PoseStack poseStack) {
        Character character = entity.getCompanionCharacter();
        if (character == null) return;

        if (entity.m_20145_()) return;

        if (DMZShaders.lightningShader == null) return;

        boolean hasLightning = false;
        String colorStr = "";

        if (character.hasActiveStackForm() && character.getActiveStackFormData() != null
                && Boolean.TRUE.equals(character.getActiveStackFormData().getHasLightnings())) {
            hasLightning = true;
            colorStr = character.getActiveStackFormData().getLightningColor();
        } else if (character.hasActiveForm() && character.getActiveFormData() != null
                && Boolean.TRUE.equals(character.getActiveFormData().getHasLightnings())) {
            hasLightning = true;
            colorStr = character.getActiveFormData().getLightningColor();
        }

        if (!hasLightning) return;

        // A null, blank or unparsable colour, or a parse result with fewer than three parts, falls
        // back to white.
        if (colorStr == null || colorStr.isBlank()) colorStr = "#FFFFFF";

        float[] rgb = null;
        try {
            rgb = ColorUtils.hexToRgb(colorStr);
        } catch (Exception ignored) {
        }

        if (rgb == null || rgb.length < 3) rgb = new float[]{1.0f, 1.0f, 1.0f};

        ShaderInstance shader = DMZShaders.lightningShader;

        Matrix4f projection = RenderSystem.getProjectionMatrix();
        boolean isKaio = entity.isCompanionKiCharging();

        // Velocidad de los rayos intensa al activar el aura y lenta en el idle normal
        float speed = isKaio ? 1.0f : 0.2f;
        int branchCount = isKaio ? 5 : 3;
        float maxScale = isKaio ? 0.5f : 0.25f;

        // Time runs at 20 ticks per second from entity.f_19797_ plus the partial tick; tick 100
        // with partial 0.5 gives 5.025.
        float time = (entity.f_19797_ + partialTick) / 20.0f;

        shader.m_173356_("projectionMatrix").m_5679_(projection);
        shader.m_173356_("time").m_5985_(time);
        shader.m_173356_("speedModifier").m_5985_(speed);

        shader.m_173356_("color1").m_5889_(
                Mth.m_14179_(0.8f, rgb[0], 1.0f),
                Mth.m_14179_(0.8f, rgb[1], 1.0f),
                Mth.m_14179_(0.8f, rgb[2], 1.0f)
        );
        shader.m_173356_("color2").m_5889_(rgb[0], rgb[1], rgb[2]);

        shader.m_173356_("alp1").m_5985_(1.0f);
        shader.m_173356_("alp2").m_5985_(0.1f);
        shader.m_173356_("power").m_5985_(3.0f);
        shader.m_173356_("divis").m_5985_(1.0f);

        // The aura render type is built on a fixed placeholder texture and set up with the
        // lightning shader; AuraRenderer.customClear at the end of this method pairs with this
        // setup.
        ResourceLocation DUMMY_TEXTURE = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/races/null.png");
        RenderType auraType = AuraRenderer.auraType(DUMMY_TEXTURE);
        AuraRenderer.customSetup(auraType, DUMMY_TEXTURE, shader);

        shader.m_173363_();

        VertexBuffer lightningMesh = AuraRenderer.getLightningMesh();
        // The mesh is bound once for all branches, and VertexBuffer.m_85931_ after the loop pairs
        // with this bind.
        lightningMesh.m_85921_();

        poseStack.m_85836_();

        // Intervalos de parpadeo/teletransporte para los rayos del idle (cada 20 ticks = 1 seg)
        // Los rayos del aura saltan continuamente a 10 FPS
        long ticks = isKaio ? 2L : 20L;
        // The bolt layout changes only when m_46467_ / ticks changes: every 2 ticks while charging
        // and every 20 otherwise.
        long tickBlock = entity.m_9236_().m_46467_() / ticks;

        // Semilla determinista basada en el ID del compa y el bloque de tiempo
        Random seedRand = new Random(entity.m_19879_() + tickBlock);

        float entityHeight = entity.m_20206_();

        // Each branch draws six values from seedRand in a fixed order (height, x offset, z offset,
        // spin, tilt, scale), so adding or reordering a draw shifts the layout of every later
        // branch.
        for (int i = 0; i < branchCount; i++) {
            poseStack.m_85836_();

            // Origen repartido por todo el cuerpo y ligeramente fuera de la silueta
            float range = isKaio ? 1.8f : 1.2f;
            // Height lies between 0 and m_20206_, and the horizontal offsets lie within plus or
            // minus half of range, which is 0.9 while charging and 0.6 otherwise.
            float yPos = seedRand.nextFloat() * entityHeight;
            float xOff = (seedRand.nextFloat() - 0.5f) * range;
            float zOff = (seedRand.nextFloat() - 0.5f) * range;

            poseStack.m_252880_(xOff, yPos, zOff);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(seedRand.nextFloat() * 360f));
            // Rayos casi horizontales hacia los lados y alrededor del cuerpo
            poseStack.m_252781_(Axis.f_252403_.m_252977_(90f + (seedRand.nextFloat() - 0.5f) * 40f));

            // The scale ranges from 0.15 to 0.15 + maxScale: 0.15 to 0.65 while charging and 0.15
            // to 0.40 otherwise.
            float scale = 0.15f + seedRand.nextFloat() * maxScale;
            poseStack.m_85841_(scale, scale, scale);

            // Model and normal matrices are uploaded for each branch, and shader.m_173363_ is
            // called again after them, as it was once before binding.
            shader.m_173356_("modelMatrix").m_5679_(poseStack.m_85850_().m_252922_());
            shader.m_173356_("normalMatrix").m_200759_(poseStack.m_85850_().m_252943_());
            shader.m_173363_();

            lightningMesh.m_253207_(poseStack.m_85850_().m_252922_(), projection, shader);

            poseStack.m_85849_();
        }

        // Teardown follows setup in reverse: the outer pose is popped, the mesh bind is ended,
        // m_173362_ is called on the shader, and customClear runs last.
        poseStack.m_85849_();
        VertexBuffer.m_85931_();
        shader.m_173362_();
        AuraRenderer.customClear(auraType);
    }

    private static float clampAuraColor(float c) {
        if (Float.isNaN(c)) return 1f;
        if (c > 1f) c /= 255f;
        return Math.max(0f, Math.min(1f, c));
    }

    /**
     * Bone visibility is recomputed after the base preRender on every pass, because hidden flags
     * set through setHidden stay on the model's bones until they are changed again.
     */
    @Override
    public void preRender(PoseStack poseStack, CompanionEntity entity, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight,
                          int packedOverlay, float red, float green, float blue, float alpha) {
        super.preRender(poseStack, entity, model, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
        updateCompanionBoneVisibility(model, entity);
    }

    /**
     * When the character is null, hideOptionalGeometry runs instead of any race logic.
     */
    private void updateCompanionBoneVisibility(BakedGeoModel model, CompanionEntity entity) {
        Character character = entity.getCompanionCharacter();
        if (character == null) {
            hideOptionalGeometry(model);
            return;
        }

        // Race and gender are compared in lower case; a null value becomes empty and matches no
        // race or gender.
        String race = safeLower(character.getRaceName());
        String gender = safeLower(character.getGender());
        String activeForm = character.getActiveForm() == null ? "" : character.getActiveForm();
        String logicKey = character.getRenderLogicKey() == null ? "" : character.getRenderLogicKey();
        int bodyType = character.getBodyType();
        // The boobas bone shows for gender female or body type 1, and is hidden otherwise.
        boolean hasBoobas = gender.equals("female".toLowerCase()) || bodyType == 1;
        boolean isMajin = race.equals("majin");
        boolean isSaiyan = race.equals("saiyan");
        boolean isHuman = race.equals("human");
        boolean isNamekian = race.equals("namekian");
        setBoneHidden(model, "boobas", !hasBoobas);
        // Overlay layer bones and all armor bones are always hidden here, by the fixed name list
        // and also by the armor name prefix.
        setBoneHidden(model, "hat_layer", true);
        setBoneHidden(model, "body_layer", true);
        setBoneHidden(model, "right_arm_layer", true);
        setBoneHidden(model, "left_arm_layer", true);
        setBoneHidden(model, "right_leg_layer", true);
        setBoneHidden(model, "left_leg_layer", true);
        setBonesHidden(model, true,
                "armorHead", "armorBody", "armorBody2", "armorLeggingsBody",
                "armorRightArm", "armorLeftArm", "armorLeftLeg", "armorLeftBoot", "armorRightLeg", "armorRightBoot");
        hideAllArmorPrefixBones(model);
        setBoneHiddenRecursive(model, "tail1m", true);

        // With logic key janemba_super, tail1's flags are left unchanged. Form supersaiyan4 or a
        // logic key containing ssj4 always shows it, and saiyans follow isHasSaiyanTail, so a
        // saiyan with logic key "human" still follows that flag. Anyone else shows it unless race
        // or logic key is in the tailless set.
        model.getBone("tail1").ifPresent(tail -> {
            if (logicKey.equals("janemba_super")) return;

            boolean taillessRace = isHuman || isNamekian || isMajin;
            boolean taillessLogic = logicKey.equals("human") || logicKey.equals("namekian")
                    || logicKey.equals("namekian_orange") || logicKey.equals("majin")
                    || logicKey.equals("majin_kid") || logicKey.equals("majin_ultra");

            boolean showNormalTail;
            if (activeForm.contains("supersaiyan4") || logicKey.contains("ssj4")) {
                showNormalTail = true;
            } else if (isSaiyan) {
                showNormalTail = character.isHasSaiyanTail();
            } else {
                showNormalTail = !taillessRace && !taillessLogic;
            }
            setHiddenRecursive(tail, !showNormalTail);
        });

        // saiyan_tail is only ever hidden by this method; for saiyans its flags are left as they
        // are.
        if (!isSaiyan) {
            setBoneHiddenRecursive(model, "saiyan_tail", true);
        }
    }

    /**
     * Used when there is no Character: hides the boobas bone, the overlay and armor bones and all
     * three tail roots.
     */
    private void hideOptionalGeometry(BakedGeoModel model) {
        setBoneHidden(model, "boobas", true);
        setBoneHidden(model, "hat_layer", true);
        setBoneHidden(model, "body_layer", true);
        setBoneHidden(model, "right_arm_layer", true);
        setBoneHidden(model, "left_arm_layer", true);
        setBoneHidden(model, "right_leg_layer", true);
        setBoneHidden(model, "left_leg_layer", true);
        setBoneHiddenRecursive(model, "tail1", true);
        setBoneHiddenRecursive(model, "tail1m", true);
        setBoneHiddenRecursive(model, "saiyan_tail", true);
        setBonesHidden(model, true,
                "armorHead", "armorBody", "armorBody2", "armorLeggingsBody",
                "armorRightArm", "armorLeftArm", "armorLeftLeg", "armorLeftBoot", "armorRightLeg", "armorRightBoot");
        hideAllArmorPrefixBones(model);
    }

    /**
     * Walks every bone from the top-level ones down and hides any whose name starts with "armor",
     * which reaches armor bones missing from the fixed lists.
     */
    private void hideAllArmorPrefixBones(BakedGeoModel model) {
        for (GeoBone topLevel : model.topLevelBones()) {
            hideArmorPrefixRecursively(topLevel);
        }
    }

    private void hideArmorPrefixRecursively(GeoBone bone) {
        String boneName = bone.getName();
        if (boneName != null && boneName.startsWith("armor")) {
            bone.setHidden(true);
        }
        for (GeoBone child : bone.getChildBones()) {
            hideArmorPrefixRecursively(child);
        }
    }

    private void setBonesHidden(BakedGeoModel model, boolean hidden, String... boneNames) {
        for (String boneName : boneNames) {
            setBoneHidden(model, boneName, hidden);
        }
    }

    /**
     * A name the model does not contain yields an empty Optional and is skipped.
     */
    private void setBoneHidden(BakedGeoModel model, String boneName, boolean hidden) {
        model.getBone(boneName).ifPresent(bone -> bone.setHidden(hidden));
    }

    private void setBoneHiddenRecursive(BakedGeoModel model, String boneName, boolean hidden) {
        model.getBone(boneName).ifPresent(bone -> setHiddenRecursive(bone, hidden));
    }

    /**
     * Sets the flag on the bone and all of its descendants, whereas setBoneHidden touches only the
     * named bone.
     */
    private void setHiddenRecursive(GeoBone bone, boolean hidden) {
        bone.setHidden(hidden);
        for (GeoBone child : bone.getChildBones()) {
            setHiddenRecursive(child, hidden);
        }
    }

    /**
     * Null becomes an empty string; toLowerCase() with no argument uses the default locale.
     */
    private String safeLower(String value) {
        return value == null ? "" : value.toLowerCase();
    }
}
