// Stand-in for Minecraft's DefaultAttributes (attribute supplier of each living entity type: the vanilla ones here,
// modded ones from Forge's EntityAttributeCreationEvent).
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;

public class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS =
            Map.of(EntityType.f_20532_, Player.m_36340_().m_22265_());

    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        if (supplier == null) supplier = EntityAttributeCreationEvent.ATTRIBUTES.get(type);
        // Unregistered types get plain living attributes; Minecraft's gives none.
        return supplier != null ? supplier : LivingEntity.m_21183_().m_22265_();
    }
}
