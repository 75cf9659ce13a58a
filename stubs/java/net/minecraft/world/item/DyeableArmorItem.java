// Stand-in for Minecraft's DyeableArmorItem (leather-like armor that can be dyed).
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

public class DyeableArmorItem extends ArmorItem {
    public DyeableArmorItem(ArmorMaterial material, ArmorItem.Type type, Item.Properties properties) {
        super(material, type, properties);
    }

    // The dye colour kept in the stack's display tag; undyed armor answers white (no tint).
    public int m_41121_(ItemStack stack) {
        CompoundTag display = stack.m_41783_() == null ? new CompoundTag() : stack.m_41783_().m_128469_("display");
        // Minecraft answers leather brown, not white, when undyed.
        return display.m_128441_("color") ? display.m_128451_("color") : 0xFFFFFF;
    }
}
