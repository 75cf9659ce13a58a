// Stand-in for DragonMineZ's ArmorTextureResolver (the texture of a DragonMineZ armor piece).
package com.dragonminez.client.util;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class ArmorTextureResolver {
    private ArmorTextureResolver() {}

    public static ResourceLocation resolve(String modId, String itemId, EquipmentSlot slot, ItemStack stack) {
        String layer = slot == EquipmentSlot.LEGS ? "_layer2" : "_layer1";
        return new ResourceLocation(modId, "textures/armor/" + itemId + layer + ".png");
    }
}
