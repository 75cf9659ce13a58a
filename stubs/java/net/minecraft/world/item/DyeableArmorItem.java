// Stand-in for Minecraft's DyeableArmorItem (leather-like armor that can be dyed).
package net.minecraft.world.item;

public class DyeableArmorItem extends ArmorItem {
    public DyeableArmorItem(ArmorMaterial material, ArmorItem.Type type, Item.Properties properties) {
        super(material, type, properties);
    }
}
