// Stand-in for Forge's EntityAttributeCreationEvent (mod bus): default attributes per entity type.
package net.minecraftforge.event.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.eventbus.api.Event;

public class EntityAttributeCreationEvent extends Event {
    /** Every put(...) made on any instance, for the entity stand-in to apply default attributes from. */
    public static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> ATTRIBUTES = new ConcurrentHashMap<>();

    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier map) {
        // The map is static, so a type put in any earlier event throws too; Forge's map is per
        // event.
        if (ATTRIBUTES.containsKey(entity)) throw new IllegalStateException("Duplicate DefaultAttributes entry: " + entity);
        ATTRIBUTES.put(entity, map);
    }
}
