/*
 * Supplies the armour to draw on a companion's GeckoLib armour bones, and decides which vanilla
 * humanoid model part and equipment slot each bone uses. Bones are named in both camelCase and
 * snake_case, and every switch lists both spellings. getArmorItemForBone takes the stack worn in
 * the bone's slot and filters it. Some filters apply to every armour bone, while the others depend
 * on the companion's race, gender, body type and render logic key, and apply only to the chest
 * body bone. The other two overrides map the same bone names to the slot and model part used for
 * drawing.
 */
package com.galrinor.client.renderer.layer;

import com.galrinor.entity.CompanionEntity;
import com.dragonminez.client.util.SkinGathererProvider;
import com.dragonminez.common.init.armor.DbzArmorItem;
import com.dragonminez.common.init.armor.DbzArmorTextured;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.ItemArmorGeoLayer;

public class CompanionArmorLayer extends ItemArmorGeoLayer<CompanionEntity> {

    public CompanionArmorLayer(GeoRenderer<CompanionEntity> renderer) {
        super(renderer);
    }

    @Nullable
    @Override
    protected ItemStack getArmorItemForBone(GeoBone bone, CompanionEntity animatable) {
        String boneName = bone.getName();
        // This mapping must list the same names as getEquipmentSlotForBone, so that a stack is
        // drawn as the slot it was taken from. Unknown bones get no armour.
        EquipmentSlot slot = switch (boneName) {
            case "armorHead", "armor_head" -> EquipmentSlot.HEAD;
            case "armorBody", "armor_body", "armorRightArm", "armor_right_arm",
                    "armorLeftArm", "armor_left_arm" -> EquipmentSlot.CHEST;
            case "armorLeggingsBody", "armor_leggings_body", "armorLeftLeg",
                    "armor_left_leg", "armorRightLeg", "armor_right_leg" -> EquipmentSlot.LEGS;
            case "armorRightBoot", "armor_right_boot", "armorLeftBoot",
                    "armor_left_boot" -> EquipmentSlot.FEET;
            default -> null;
        };

        if (slot == null) return null;

        ItemStack stack = animatable.m_6844_(slot);
        if (stack.m_41619_()) return null;
        // Only vanilla ArmorItem or DbzArmorItem stacks are drawn.
        if (!(stack.m_41720_() instanceof ArmorItem)
                && !(stack.m_41720_() instanceof DbzArmorItem)) {
            return null;
        }
        // DbzArmorItem skips the canEquip check; any other item must report that it can be
        // equipped in this slot.
        if (!(stack.canEquip(slot, animatable))
                && !(stack.m_41720_() instanceof DbzArmorItem)) {
            return null;
        }

        var character = animatable.getCompanionCharacter();
        if (character != null) {
            String race = safeLower(character.getRaceName());
            String gender = safeLower(character.getGender());
            int bodyType = character.getBodyType();
            // A null key becomes "", so the equals and contains checks below cannot throw.
            String logicKey = character.getRenderLogicKey() == null ? "" : character.getRenderLogicKey();

            // The "candy" key hides armour on every bone, not just the body.
            if (logicKey.equals("candy")) return null;

            // The checks below affect only the chest body bone, so arm, leg and boot pieces still
            // render in these cases.
            if (boneName.equals("armorBody") || boneName.equals("armor_body")) {

                boolean isMajin = logicKey.equals("majin");
                // A human, saiyan or majin companion that is female or has body type 1 counts as
                // slim.
                boolean isFemaleSlimBody = (race.equals("human") || race.equals("saiyan") || race.equals("majin"))
                        && (gender.equals("female") || bodyType == 1);
                boolean isOozaru = character.isOozaruCached() || logicKey.contains("oozaru");
                boolean isBuffed = logicKey.contains("buffed")
                        || logicKey.contains("frostdemon_fp")
                        || logicKey.contains("majin_ultra")
                        || logicKey.contains("namekian_orange")
                        || logicKey.contains("bioandroid_ultra")
                        || logicKey.contains("ssj4d")
                        || logicKey.contains("ssj4gt")
                        || logicKey.contains("frostdemon_fifth")
                        || logicKey.contains("frostdemon_metalcore")
                        || logicKey.contains("namekian_buffed")
                        || logicKey.contains("4arms")
                        || logicKey.contains("bioandroid_xeno")
                        || logicKey.contains("janemba_super");
                boolean isDbzArmor = stack.m_41720_() instanceof DbzArmorTextured;
                // A "majin" key with any body type other than 2, or the exact key "janemba_fat",
                // is restricted.
                boolean isRestrictedMajin = (isMajin && bodyType != 2) || logicKey.equals("janemba_fat");
                boolean isCustomModel = SkinGathererProvider.modelFamily(logicKey)
                        .equals("custom");

                // Slim bodies never show the chest body piece, whatever the other flags are.
                if (isFemaleSlimBody) return null;

                // Restricted and oozaru forms show the chest body piece only when getArmored() is
                // true. Buffed or custom-model forms hide only DbzArmorTextured items, and vanilla
                // armour still shows.
                if (isRestrictedMajin || isOozaru) {
                    if (!character.getArmored()) return null;
                } else if ((isBuffed || isCustomModel) && isDbzArmor) {
                    return null;
                }
            }
        }

        return stack;
    }

    @NotNull
    @Override
    protected EquipmentSlot getEquipmentSlotForBone(GeoBone bone, ItemStack stack, CompanionEntity animatable) {
        return switch (bone.getName()) {
            case "armorHead", "armor_head" -> EquipmentSlot.HEAD;
            case "armorBody", "armor_body",
                    "armorRightArm", "armor_right_arm",
                    "armorLeftArm", "armor_left_arm" -> EquipmentSlot.CHEST;
            case "armorLeggingsBody", "armor_leggings_body",
                    "armorRightLeg", "armor_right_leg",
                    "armorLeftLeg", "armor_left_leg" -> EquipmentSlot.LEGS;
            case "armorRightBoot", "armor_right_boot",
                    "armorLeftBoot", "armor_left_boot" -> EquipmentSlot.FEET;
            // Names that are not listed here fall back to GeckoLib's default mapping.
            default -> super.getEquipmentSlotForBone(bone, stack, animatable);
        };
    }

    @NotNull
    @Override
    protected ModelPart getModelPartForBone(GeoBone bone, EquipmentSlot slot, ItemStack stack, CompanionEntity animatable, HumanoidModel<?> baseModel) {
        return switch (bone.getName()) {
            case "armorHead", "armor_head" -> baseModel.f_102808_;
            // The leggings body bone uses the same base part as the chest body, and boots use the
            // same leg parts as leggings.
            case "armorBody", "armor_body", "armorLeggingsBody", "armor_leggings_body" -> baseModel.f_102810_;
            case "armorRightArm", "armor_right_arm" -> baseModel.f_102811_;
            case "armorLeftArm", "armor_left_arm" -> baseModel.f_102812_;
            case "armorRightLeg", "armor_right_leg", "armorRightBoot", "armor_right_boot" -> baseModel.f_102813_;
            case "armorLeftLeg", "armor_left_leg", "armorLeftBoot", "armor_left_boot" -> baseModel.f_102814_;
            default -> super.getModelPartForBone(bone, slot, stack, animatable, baseModel);
        };
    }

    /**
     * Null becomes "", so the race and gender comparisons treat a missing value as no match.
     * Lowercasing uses the default locale.
     */
    private static String safeLower(String s) {
        return s == null ? "" : s.toLowerCase();
    }
}
