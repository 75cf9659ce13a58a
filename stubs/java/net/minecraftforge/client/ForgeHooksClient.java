// Stand-in for Forge's ForgeHooksClient (client hooks; armor textures keep their default path).
package net.minecraftforge.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class ForgeHooksClient {
    public static String getArmorTexture(Entity entity, ItemStack armor, String defaultTexture, EquipmentSlot slot, String type) {
        return defaultTexture;
    }
}
