/*
 * Draws the chest armor a companion wears as an extra GeckoLib layer, fitted to the companion's
 * race, body form and gender. renderForBone acts once the "body" bone is reached and asks
 * resolveArmorContext whether and how to draw. DBZ textured armor re-renders the companion's own
 * body bone with the armor texture. Other armor draws a separate baked armor model chosen by that
 * context. Both paths go through renderRootBoneInflated, which changes bone pose, scale and
 * visibility for one draw and then puts every changed value back, so the shared bone objects are
 * left as they were found.
 */
package com.galrinor.client.renderer.layer;

import com.galrinor.entity.CompanionEntity;
import com.dragonminez.client.model.DMZPlayerModel;
import com.dragonminez.client.util.ArmorTextureResolver;
import com.dragonminez.client.util.SkinGathererProvider;
import com.dragonminez.common.init.armor.DbzArmorItem;
import com.dragonminez.common.init.armor.DbzArmorTextured;
import com.dragonminez.common.stats.character.Character;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.DyeableArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class CompanionCustomArmorLayer extends GeoRenderLayer<CompanionEntity> {
    private static final ResourceLocation MAJIN_ARMOR_MODEL = ResourceLocation.fromNamespaceAndPath("galrinor", "geo/armor/armormajinfat.geo.json");
    private static final ResourceLocation MAJIN_SLIM_ARMOR_MODEL = ResourceLocation.fromNamespaceAndPath("galrinor", "geo/armor/armormajinslim.geo.json");
    private static final ResourceLocation OOZARU_ARMOR_MODEL = ResourceLocation.fromNamespaceAndPath("galrinor", "geo/armor/armoroozaru.geo.json");

    /**
     * Matched only by exact equality against the lower-cased render logic key, unlike the
     * substring checks used for the bulky forms in resolveArmorContext.
     */
    private static final Set<String> SLIM_SUPPORTED_MODELS = Set.of(
            "majin_evil", "majin_kid", "majin_super", "majin_ultra", "majin",
            "saiyan", "human", "ssj4gt", "ssj4d"
    );

    /**
     * Hidden at any depth under the bone being drawn during each inflated armor pass, so the armor
     * shell is drawn only over the torso geometry.
     */
    private static final Set<String> EXCLUDED_BONES = Set.of("tail1", "tail1m", "arm", "arm2", "arm3");

    /**
     * Tint shared between renderFittedStandardChestArmor, which sets it, and
     * renderRootBoneInflated, which reads it. It is returned to white right after the tinted draw,
     * so the overlay pass and the DBZ path draw untinted.
     */
    private int armorTint = 0xFFFFFF;

    public CompanionCustomArmorLayer(GeoRenderer<CompanionEntity> entityRendererIn) {
        super(entityRendererIn);
    }

    @Override
    public void renderForBone(PoseStack poseStack, CompanionEntity animatable, GeoBone bone,
                              RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                              float partialTick, int packedLight, int packedOverlay) {
        // Armor is drawn only when the walk over bones reaches "body", and the armor draw then
        // covers the whole torso from that bone.
        if (!"body".equals(bone.getName())) {
            return;
        }

        Character character = animatable.getCompanionCharacter();
        if (character == null) {
            return;
        }

        ItemStack chestPlate = animatable.m_6844_(EquipmentSlot.CHEST);
        // Nothing is drawn when the stack is m_41619_ or its item is not an ArmorItem. This also
        // guarantees the ArmorItem cast in getStandardArmorTexture.
        if (chestPlate.m_41619_() || !(chestPlate.m_41720_() instanceof ArmorItem)) {
            return;
        }

        ArmorRenderContext context = resolveArmorContext(character, chestPlate);
        if (!context.shouldRender()) {
            return;
        }

        // DBZ textured armor takes priority, so the slim, oozaru and majin model choice in
        // renderFittedStandardChestArmor applies only to other armor.
        if (context.isDbzArmor()) {
            renderDbzChestArmor(poseStack, animatable, bone, bufferSource, chestPlate, context, partialTick, packedLight);
            bufferSource.m_6299_(renderType);
            return;
        }

        renderFittedStandardChestArmor(poseStack, animatable, bufferSource, chestPlate, context, partialTick, packedLight);
        bufferSource.m_6299_(renderType);
    }

    private void renderDbzChestArmor(PoseStack poseStack, CompanionEntity animatable, GeoBone bone,
                                     MultiBufferSource bufferSource, ItemStack chestPlate,
                                     ArmorRenderContext context, float partialTick, int packedLight) {
        // A context marked as DBZ armor already implies this type, so the check mainly binds
        // dbzItem for the texture lookup.
        if (!(chestPlate.m_41720_() instanceof DbzArmorTextured dbzItem)) {
            return;
        }

        ResourceLocation armorTexture = getDbzArmorTexture(dbzItem, chestPlate);
        float customArmorTranslateY = resolveCustomArmorTranslateY(context);
        // Oozaru forms get a smaller inflation (1.021 against 1.035), because the whole body bone
        // is scaled uniformly.
        float dbzInflation = context.isOozaruTarget() ? 1.021f : 1.035f;

        // Only direct children of the body bone are searched. Any of these may be absent, and each
        // later use is null-guarded.
        GeoBone armorBody = getChild(bone, "armorBody");
        GeoBone armorLegBody = getChild(bone, "armorLeggingsBody");
        GeoBone bodyLayer = getChild(bone, "body_layer");
        GeoBone boobaBipedShape = getChild(bone, "boobas");

        // Prior visibility is saved rather than assumed to be visible, so the restore below
        // returns whatever state other code had set on these shared bones.
        boolean prevArmorBodyHidden = armorBody != null && armorBody.isHidden();
        boolean prevArmorLegBodyHidden = armorLegBody != null && armorLegBody.isHidden();
        boolean prevBodyLayerHidden = bodyLayer != null && bodyLayer.isHidden();

        // These sub-bones are hidden so that the armor-textured redraw of the body bone covers
        // only the base torso geometry.
        if (armorBody != null) {
            armorBody.setHidden(true);
        }
        if (armorLegBody != null) {
            armorLegBody.setHidden(true);
        }
        if (bodyLayer != null) {
            bodyLayer.setHidden(true);
        }

        float oldScaleX = 1f;
        float oldScaleY = 1f;
        float oldScaleZ = 1f;
        // The chest bone is enlarged by fixed factors (1.03, 1.06 and 1.15 on x, y and z) so the
        // armor surface sits outside the body underneath. The old scale is kept so it can be
        // restored exactly.
        if (boobaBipedShape != null) {
            oldScaleX = boobaBipedShape.getScaleX();
            oldScaleY = boobaBipedShape.getScaleY();
            oldScaleZ = boobaBipedShape.getScaleZ();
            boobaBipedShape.setScaleX(oldScaleX * 1.03f);
            boobaBipedShape.setScaleY(oldScaleY * 1.06f);
            boobaBipedShape.setScaleZ(oldScaleZ * 1.15f);
        }

        // These pose stack calls wrap the redraw so that the Y offset from
        // resolveCustomArmorTranslateY affects only this armor draw.
        poseStack.m_85836_();
        poseStack.m_85837_(0.0f, customArmorTranslateY, 0.0f);
        renderRootBoneInflated(bone, poseStack, bufferSource, animatable, armorTexture, partialTick, packedLight, dbzInflation);
        poseStack.m_85849_();

        // Restoration follows the redraw, so the companion's normal render and later frames see
        // the original visibility and scale.
        if (armorBody != null) {
            armorBody.setHidden(prevArmorBodyHidden);
        }
        if (armorLegBody != null) {
            armorLegBody.setHidden(prevArmorLegBodyHidden);
        }
        if (bodyLayer != null) {
            bodyLayer.setHidden(prevBodyLayerHidden);
        }
        if (boobaBipedShape != null) {
            boobaBipedShape.setScaleX(oldScaleX);
            boobaBipedShape.setScaleY(oldScaleY);
            boobaBipedShape.setScaleZ(oldScaleZ);
        }
    }

    private void renderFittedStandardChestArmor(PoseStack poseStack, CompanionEntity animatable,
                                                MultiBufferSource bufferSource, ItemStack chestPlate,
                                                ArmorRenderContext context, float partialTick, int packedLight) {
        // Oozaru wins over slim, and everything else falls back to the fat majin model. A male
        // majin with bodyType other than 2 is one such case.
        ResourceLocation armorModel = context.isOozaruTarget() ? OOZARU_ARMOR_MODEL : (context.isSlimTarget() ? MAJIN_SLIM_ARMOR_MODEL : MAJIN_ARMOR_MODEL);

        // If the model is not baked, nothing is drawn.
        BakedGeoModel armorGeoModel = this.getGeoModel().getBakedModel(armorModel);
        if (armorGeoModel == null) {
            return;
        }

        // If the model has no bone named "body", its first top-level bone is used instead. If it
        // has no bones at all, nothing is drawn.
        GeoBone armorBody = armorGeoModel.getBone("body").orElse(null);
        if (armorBody == null && !armorGeoModel.topLevelBones().isEmpty()) {
            armorBody = armorGeoModel.topLevelBones().get(0);
        }
        if (armorBody == null) {
            return;
        }

        // The map is keyed by bone identity. The whole subtree's visibility is recorded and then
        // forced visible, so earlier uses of this shared baked model cannot leave armor pieces
        // hidden. restoreHiddenStates puts everything back at the end.
        Map<GeoBone, Boolean> hiddenStates = new IdentityHashMap<>();
        this.captureHiddenStates(armorBody, hiddenStates);
        this.setHiddenRecursive(armorBody, false);

        ResourceLocation armorTexture = getStandardArmorTexture(animatable, chestPlate, EquipmentSlot.CHEST, null);
        ResourceLocation chestItemKey = ForgeRegistries.ITEMS.getKey(chestPlate.m_41720_());
        // The chest item's namespace matters only for the chest scale factors below. A null
        // registry key counts as not "selfexpression".
        boolean selfExpressionArmor = chestItemKey != null && "selfexpression".equals(chestItemKey.m_135827_());

        GeoBone armorBoobas = findBoneDeep(armorBody, "boobas");
        float oldArmorBoobasScaleX = 1f;
        float oldArmorBoobasScaleY = 1f;
        float oldArmorBoobasScaleZ = 1f;

        if (armorBoobas != null) {
            oldArmorBoobasScaleX = armorBoobas.getScaleX();
            oldArmorBoobasScaleY = armorBoobas.getScaleY();
            oldArmorBoobasScaleZ = armorBoobas.getScaleZ();

            // The companion's chest scale, clamped by resolveBoobScale, is turned into three axis
            // factors, and these multiply a base enlargement. With scale 1 and factors of 1, x
            // becomes old × 1.03, or old × 1.16 for "selfexpression" items.
            float boobScale = resolveBoobScale(animatable.getCompanionCharacter());
            float[] boobScaleAxis = DMZPlayerModel.computeBoobAxisScale(boobScale);
            float baseX = selfExpressionArmor ? 1.16f : 1.03f;
            float baseY = selfExpressionArmor ? 1.17f : 1.06f;
            float baseZ = selfExpressionArmor ? 1.36f : 1.15f;
            armorBoobas.setScaleX(oldArmorBoobasScaleX * boobScaleAxis[0] * baseX);
            armorBoobas.setScaleY(oldArmorBoobasScaleY * boobScaleAxis[1] * baseY);
            armorBoobas.setScaleZ(oldArmorBoobasScaleZ * boobScaleAxis[2] * baseZ);
        }

        float customArmorTranslateY = resolveCustomArmorTranslateY(context);
        poseStack.m_85836_();
        poseStack.m_85837_(0.0f, customArmorTranslateY, 0.0f);
        // A dyeable item supplies its colour and anything else draws white. For example, 0xFF8040
        // becomes channels of 1.0, about 0.502 and about 0.251 in renderRootBoneInflated.
        armorTint = chestPlate.m_41720_() instanceof DyeableArmorItem dyeable ? dyeable.m_41121_(chestPlate) : 0xFFFFFF;
        renderRootBoneInflated(armorBody, poseStack, bufferSource, animatable, armorTexture, partialTick, packedLight, 1.05f);
        armorTint = 0xFFFFFF;
        poseStack.m_85849_();

        // A dyeable item gets a second, untinted pass with the "_overlay" texture at the same
        // offset and inflation, drawn over the tinted base.
        if (chestPlate.m_41720_() instanceof DyeableArmorItem) {
            ResourceLocation overlayTexture = getStandardArmorTexture(animatable, chestPlate, EquipmentSlot.CHEST, "overlay");
            poseStack.m_85836_();
            poseStack.m_85837_(0.0f, customArmorTranslateY, 0.0f);
            renderRootBoneInflated(armorBody, poseStack, bufferSource, animatable, overlayTexture, partialTick, packedLight, 1.05f);
            poseStack.m_85849_();
        }

        // Scale is restored before visibility, and both restores run only after both passes have
        // drawn.
        if (armorBoobas != null) {
            armorBoobas.setScaleX(oldArmorBoobasScaleX);
            armorBoobas.setScaleY(oldArmorBoobasScaleY);
            armorBoobas.setScaleZ(oldArmorBoobasScaleZ);
        }

        this.restoreHiddenStates(hiddenStates);
    }

    /**
     * Builds the context from lower-cased character fields. The branches are tried in order:
     * oozaru, slim-supported female, bulky forms, fat majin, janemba_fat, then the custom model
     * family, with a race-based slim fallback at the end.
     */
    private ArmorRenderContext resolveArmorContext(Character character, ItemStack chestArmor) {
        String raceName = safeLower(character.getRaceName());
        String gender = safeLower(character.getGender());
        int bodyType = character.getBodyType();
        String renderLogicKey = safeLower(character.getRenderLogicKey());

        ForgeRegistries.ITEMS.getKey(chestArmor.m_41720_());
        boolean isDbzArmor = chestArmor.m_41720_() instanceof DbzArmorTextured;
        boolean isPothala = chestArmor.m_41778_().contains("pothala");

        // An item whose m_41778_ string contains "pothala" never renders, whatever the form.
        if (isPothala) {
            return new ArmorRenderContext(false, false, false, false, isDbzArmor);
        }

        boolean isStandardArmor = chestArmor.m_41720_() instanceof ArmorItem;
        if (!isStandardArmor && !isDbzArmor) {
            return new ArmorRenderContext(false, false, false, false, false);
        }

        boolean vRender = false;
        boolean vSlimModel = false;
        boolean vOozaru = false;
        boolean vMajinGordo = false;

        if (character.isOozaruCached() || renderLogicKey.equals("oozaru")) {
            vRender = true;
            vOozaru = true;
        } else {
            // This branch is checked before the substring list. A female "majin_ultra" therefore
            // gets the slim model, even with standard armor.
            if (SLIM_SUPPORTED_MODELS.contains(renderLogicKey) && (gender.equals("female") || bodyType == 1)) {
                vRender = true;
                vSlimModel = true;
            } else if (
                    renderLogicKey.contains("buffed") ||
                    renderLogicKey.contains("frostdemon_fp") ||
                    renderLogicKey.contains("majin_ultra") ||
                    renderLogicKey.contains("namekian_orange") ||
                    renderLogicKey.contains("bioandroid_ultra") ||
                    renderLogicKey.contains("ssj4gt") ||
                    renderLogicKey.contains("ssj4d") ||
                    renderLogicKey.contains("frostdemon_fifth") ||
                    renderLogicKey.contains("frostdemon_metalcore") ||
                    renderLogicKey.contains("namekian_buffed") ||
                    renderLogicKey.contains("4arms") ||
                    renderLogicKey.contains("bioandroid_xeno") ||
                    renderLogicKey.equals("janemba_super")
            ) {
                // Bulky forms render only DBZ armor. Standard armor stays undrawn here unless the
                // race fallback below applies.
                if (isDbzArmor) {
                    vRender = true;
                }
            } else if (renderLogicKey.equals("majin") && gender.equals("male") && bodyType != 2) {
                vRender = true;
                vMajinGordo = true;
            } else if (renderLogicKey.equals("janemba_fat")) {
                vRender = true;
                vMajinGordo = true;
            } else if ("custom".equals(SkinGathererProvider.modelFamily(renderLogicKey)) && isDbzArmor) {
                vRender = true;
            }
        }

        // This fallback catches keys that no branch accepted. For example, key "saiyan_buffed"
        // with race saiyan, a female companion and standard armor is rejected by the bulky branch,
        // then becomes slim here.
        if (!vRender && (raceName.equals("human") || raceName.equals("saiyan") || raceName.equals("majin"))) {
            if (gender.equals("female") || bodyType == 1) {
                vRender = true;
                vSlimModel = true;
            }
        }

        return new ArmorRenderContext(vRender, vSlimModel, vOozaru, vMajinGordo, isDbzArmor);
    }

    /**
     * A non-female companion, or a null character, always gets 1. Otherwise the scale is clamped
     * to 0.75–1.25, so 1.4 becomes 1.25 and 0.5 becomes 0.75.
     */
    private float resolveBoobScale(Character character) {
        if (character == null) {
            return 1f;
        }
        String gender = safeLower(character.getGender());
        boolean female = gender.equals("female") || character.getBodyType() == 1;
        if (!female) {
            return 1f;
        }
        return Math.max(0.75f, Math.min(1.25f, character.getBoobScale()));
    }

    /**
     * Oozaru and fat majin bodies get a larger upward shift (0.03). Every other form gets a token
     * 0.001.
     */
    private float resolveCustomArmorTranslateY(ArmorRenderContext context) {
        if (context.isOozaruTarget() || context.isMajinGordoTarget()) {
            return 0.03f;
        }
        return 0.001f;
    }

    private ResourceLocation getDbzArmorTexture(DbzArmorTextured dbzItem, ItemStack stack) {
        // This is the fallback namespace, used unless the item is a DbzArmorItem that reports its
        // own mod id.
        String modId = "dragonminez";
        if (stack.m_41720_() instanceof DbzArmorItem) {
            modId = ((DbzArmorItem) stack.m_41720_()).getModId();
        }

        return ArmorTextureResolver.resolve(modId, dbzItem.getItemId(), EquipmentSlot.CHEST, stack);
    }

    private ResourceLocation getStandardArmorTexture(LivingEntity entity, ItemStack stack, EquipmentSlot slot, String type) {
        // Precondition: the item is an ArmorItem, which renderForBone checks before any path
        // reaches this method.
        ArmorItem item = (ArmorItem) (Object) stack.m_41720_();
        String materialName = item.m_40401_().m_6082_();
        String namespace = "minecraft";

        // The split is limited to two parts. "mymod:steel" gives namespace "mymod" and material
        // "steel", while "a:b:c" keeps "b:c" as the material.
        if (materialName.contains(":")) {
            String[] split = materialName.split(":", 2);
            namespace = split[0];
            materialName = split[1];
        } else {
            ResourceLocation itemKey = ForgeRegistries.ITEMS.getKey(item);
            if (itemKey != null) {
                namespace = itemKey.m_135827_();
            }
        }

        // With type "overlay" and material "steel", the default path is
        // "<namespace>:textures/models/armor/steel_layer_1_overlay.png". Forge's armor texture
        // hook may then replace it with the item's own texture.
        String suffix = (type == null || type.isEmpty()) ? "" : "_" + type;
        String texturePath = String.format("%s:textures/models/armor/%s_layer_1%s.png", namespace, materialName, suffix);
        return ResourceLocation.parse(ForgeHooksClient.getArmorTexture(entity, stack, texturePath, slot, type));
    }

    private void renderRootBoneInflated(GeoBone armorBone, PoseStack poseStack,
                                        MultiBufferSource bufferSource, CompanionEntity animatable,
                                        ResourceLocation texture, float partialTick, int packedLight, float inflation) {
        // Every rotation, position and scale is saved so that the restore at the end leaves the
        // bone exactly as found. This matters because both the entity's body bone and the shared
        // baked armor bones pass through here.
        float savedRotX = armorBone.getRotX();
        float savedRotY = armorBone.getRotY();
        float savedRotZ = armorBone.getRotZ();
        float savedPosX = armorBone.getPosX();
        float savedPosY = armorBone.getPosY();
        float savedPosZ = armorBone.getPosZ();
        float savedScaleX = armorBone.getScaleX();
        float savedScaleY = armorBone.getScaleY();
        float savedScaleZ = armorBone.getScaleZ();

        // Zeroing rotation and position draws the bone in the frame the caller's pose stack
        // already holds. The uniform inflation then pushes the armor surface just outside the
        // body.
        armorBone.setRotX(0.0f);
        armorBone.setRotY(0.0f);
        armorBone.setRotZ(0.0f);
        armorBone.setPosX(0.0f);
        armorBone.setPosY(0.0f);
        armorBone.setPosZ(0.0f);
        armorBone.setScaleX(inflation);
        armorBone.setScaleY(inflation);
        armorBone.setScaleZ(inflation);

        // These two lists stay index-aligned, so wasHidden.get(i) always belongs to hidden.get(i)
        // during the restore.
        List<GeoBone> hidden = new ArrayList<>();
        List<Boolean> wasHidden = new ArrayList<>();
        for (String excludedBone : EXCLUDED_BONES) {
            GeoBone target = this.findBoneDeep(armorBone, excludedBone);
            if (target != null) {
                hidden.add(target);
                wasHidden.add(target.isHidden());
                target.setHidden(true);
            }
        }

        RenderType armorRenderType = RenderType.m_110431_(texture);
        // The current armorTint is split into red, green and blue at draw time, so it must be set
        // before this call.
        this.getRenderer().renderRecursively(
                poseStack, animatable, armorBone,
                armorRenderType, bufferSource, bufferSource.m_6299_(armorRenderType),
                true, partialTick, packedLight, OverlayTexture.f_118083_,
                ((armorTint >> 16) & 255) / 255.0f, ((armorTint >> 8) & 255) / 255.0f, (armorTint & 255) / 255.0f, 1.0f
        );

        for (int i = 0; i < hidden.size(); i++) {
            hidden.get(i).setHidden(wasHidden.get(i));
        }

        armorBone.setRotX(savedRotX);
        armorBone.setRotY(savedRotY);
        armorBone.setRotZ(savedRotZ);
        armorBone.setPosX(savedPosX);
        armorBone.setPosY(savedPosY);
        armorBone.setPosZ(savedPosZ);
        armorBone.setScaleX(savedScaleX);
        armorBone.setScaleY(savedScaleY);
        armorBone.setScaleZ(savedScaleZ);
    }

    /**
     * Carries the decisions from resolveArmorContext to the render paths. A context with
     * shouldRender false stops renderForBone before any drawing.
     */
    private record ArmorRenderContext(boolean shouldRender, boolean isSlimTarget, boolean isOozaruTarget,
                                      boolean isMajinGordoTarget, boolean isDbzArmor) { }

    /**
     * Records each bone in the subtree, parent before children. A null bone or map adds nothing.
     */
    private void captureHiddenStates(GeoBone bone, Map<GeoBone, Boolean> hiddenStates) {
        if (bone == null || hiddenStates == null) {
            return;
        }
        hiddenStates.put(bone, bone.isHidden());
        for (GeoBone child : bone.getChildBones()) {
            this.captureHiddenStates(child, hiddenStates);
        }
    }

    /**
     * Applies one visibility value to the bone and all of its descendants.
     */
    private void setHiddenRecursive(GeoBone bone, boolean hidden) {
        if (bone == null) {
            return;
        }
        bone.setHidden(hidden);
        for (GeoBone child : bone.getChildBones()) {
            this.setHiddenRecursive(child, hidden);
        }
    }

    /**
     * A null value in the map restores as visible, since only Boolean.TRUE counts as hidden.
     */
    private void restoreHiddenStates(Map<GeoBone, Boolean> hiddenStates) {
        if (hiddenStates == null || hiddenStates.isEmpty()) {
            return;
        }
        for (Map.Entry<GeoBone, Boolean> entry : hiddenStates.entrySet()) {
            GeoBone bone = entry.getKey();
            if (bone != null) {
                bone.setHidden(Boolean.TRUE.equals(entry.getValue()));
            }
        }
    }

    /**
     * Depth-first search that checks the parent itself first and returns the first match in child
     * order. It returns null when nothing matches.
     */
    private GeoBone findBoneDeep(GeoBone parentBone, String name) {
        if (parentBone == null) {
            return null;
        }
        if (parentBone.getName().equals(name)) {
            return parentBone;
        }
        for (GeoBone child : parentBone.getChildBones()) {
            GeoBone found = this.findBoneDeep(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Unlike findBoneDeep, this looks only one level down and ignores the parent's own name.
     */
    private GeoBone getChild(GeoBone parent, String name) {
        if (parent == null) {
            return null;
        }
        for (GeoBone child : parent.getChildBones()) {
            if (child.getName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * A null value becomes an empty string, so the equals and contains checks in
     * resolveArmorContext never meet null.
     */
    private static String safeLower(String value) {
        return value == null ? "" : value.toLowerCase();
    }
}
