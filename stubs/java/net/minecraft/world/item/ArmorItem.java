// Stand-in for Minecraft's ArmorItem (armor piece of a material, worn in one slot).
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public class ArmorItem extends Item {
    private final ArmorItem.Type type;
    private final ArmorMaterial material;

    public ArmorItem(ArmorMaterial material, ArmorItem.Type type, Item.Properties properties) {
        // No durability is set from the material here, unlike Minecraft.
        super(properties.m_41487_(1));
        this.material = material;
        this.type = type;
    }

    public ArmorMaterial m_40401_() { return material; }

    public ArmorItem.Type m_266204_() { return type; }

    public EquipmentSlot m_40402_() { return type.m_266308_(); }

    public enum Type {
        HELMET(EquipmentSlot.HEAD), CHESTPLATE(EquipmentSlot.CHEST), LEGGINGS(EquipmentSlot.LEGS), BOOTS(EquipmentSlot.FEET);

        private final EquipmentSlot slot;

        Type(EquipmentSlot slot) { this.slot = slot; }

        public EquipmentSlot m_266308_() { return slot; }
    }
}
