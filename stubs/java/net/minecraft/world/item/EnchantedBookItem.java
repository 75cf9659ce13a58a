// Stand-in for Minecraft's EnchantedBookItem (a book storing enchantments under "StoredEnchantments").
package net.minecraft.world.item;

import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

public class EnchantedBookItem extends Item {
    public EnchantedBookItem(Item.Properties properties) { super(properties); }

    public static void m_41153_(ItemStack stack, EnchantmentInstance instance) {
        EnchantmentHelper.add(stack, "StoredEnchantments", instance);
    }
}
