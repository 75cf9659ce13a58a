/*
 * Declares the companion entity type in a deferred register under "galrinor" and exposes register
 * so the mod can attach that register to its event bus. The builder lambda runs only when Forge
 * fires the entity-type registry event, not at class load.
 */
package com.galrinor.registry;

import com.galrinor.entity.CompanionEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEntities {

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "galrinor");

    /**
     * CompanionEntity::new is the factory the game calls whenever it creates a companion, here in
     * the CREATURE category.
     */
    public static final RegistryObject<EntityType<CompanionEntity>> COMPANION = ENTITY_TYPES.register("companion",
            () -> EntityType.Builder.<CompanionEntity>m_20704_(CompanionEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.8F)
                    .m_20702_(10)
                    .m_20712_("companion"));

    private ModEntities() {
    }

    /**
     * Must run during mod construction, before registry events fire; otherwise COMPANION is never
     * filled and calling get on it fails.
     */
    public static void register(IEventBus modEventBus) {
        ENTITY_TYPES.register(modEventBus);
    }
}
