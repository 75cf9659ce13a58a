// Stand-in for DragonMineZ's DbzArmorCapeItem (an outfit chest piece with a cape).
package com.dragonminez.common.init.armor;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;

public class DbzArmorCapeItem extends DbzArmorItem {
    public DbzArmorCapeItem(ArmorMaterial material, ArmorItem.Type type, Item.Properties properties, String itemId) {
        super(material, type, properties, itemId);
    }
}
