// Stand-in for DragonMineZ's DbzArmorItem (a piece of a DragonMineZ outfit).
package com.dragonminez.common.init.armor;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;

public class DbzArmorItem extends ArmorItem implements DbzArmorTextured {
    private final String itemId;

    public DbzArmorItem(ArmorMaterial material, ArmorItem.Type type, Item.Properties properties, String itemId) {
        super(material, type, properties);
        this.itemId = itemId;
    }

    @Override
    public String getItemId() { return itemId; }

    public String getModId() { return "dragonminez"; }

    /** The outfit's armor material, named after the set. */
    public record Material(String name) implements ArmorMaterial {
        @Override
        public String m_6082_() { return "dragonminez:" + name; }
    }
}
