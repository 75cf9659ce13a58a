// Stand-in for DragonMineZ's MainEntities (entity types of the pod, Red Ribbon units and ki attacks, and the units'
// attributes).
package com.dragonminez.common.init;

import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.init.entities.ki.KiAreaEntity;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiDiskEntity;
import com.dragonminez.common.init.entities.ki.KiExplosionEntity;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.init.entities.redribbon.RedRibbonSoldierEntity;
import com.dragonminez.common.init.entities.redribbon.RobotEntity;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class MainEntities {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "dragonminez");

    public static final RegistryObject<EntityType<SpacePodEntity>> SPACE_POD =
            type("space_pod", SpacePodEntity::new, MobCategory.MISC, 1.5F, 2.0F);
    public static final RegistryObject<EntityType<RobotEntity>> RED_RIBBON_ROBOT1 =
            type("red_ribbon_robot1", RobotEntity::new, MobCategory.MONSTER, 0.8F, 2.2F);
    public static final RegistryObject<EntityType<RobotEntity>> RED_RIBBON_ROBOT2 =
            type("red_ribbon_robot2", RobotEntity::new, MobCategory.MONSTER, 0.8F, 2.2F);
    public static final RegistryObject<EntityType<RedRibbonSoldierEntity>> RED_RIBBON_SOLDIER =
            type("red_ribbon_soldier", RedRibbonSoldierEntity::new, MobCategory.MONSTER, 0.6F, 1.8F);
    public static final RegistryObject<EntityType<KiBlastEntity>> KI_BLAST = type("ki_blast", KiBlastEntity::new, MobCategory.MISC, 0.5F, 0.5F);
    public static final RegistryObject<EntityType<KiWaveEntity>> KI_WAVE = type("ki_wave", KiWaveEntity::new, MobCategory.MISC, 1.0F, 1.0F);
    public static final RegistryObject<EntityType<KiLaserEntity>> KI_LASER = type("ki_laser", KiLaserEntity::new, MobCategory.MISC, 0.3F, 0.3F);
    public static final RegistryObject<EntityType<KiDiskEntity>> KI_DISK = type("ki_disk", KiDiskEntity::new, MobCategory.MISC, 1.0F, 0.2F);
    public static final RegistryObject<EntityType<KiExplosionEntity>> KI_EXPLOSION = type("ki_explosion", KiExplosionEntity::new, MobCategory.MISC, 2.0F, 2.0F);
    public static final RegistryObject<EntityType<KiAreaEntity>> KI_AREA = type("ki_area", KiAreaEntity::new, MobCategory.MISC, 2.0F, 1.0F);

    private MainEntities() {}

    private static <T extends Entity> RegistryObject<EntityType<T>> type(String name, EntityType.EntityFactory<T> factory,
                                                                       MobCategory category, float width, float height) {
        return ENTITY_TYPES.register(name, () -> EntityType.Builder.m_20704_(factory, category).m_20699_(width, height).m_20712_(name));
    }

    public static void register(IEventBus modBus) {
        ENTITY_TYPES.register(modBus);
        modBus.addListener(MainEntities::registerAttributes);
    }

    /** The Red Ribbon units fight in melee: health, attack damage and speed of their own. */
    private static void registerAttributes(EntityAttributeCreationEvent event) {
        AttributeSupplier units = Mob.m_21552_().m_22268_(Attributes.f_22276_, 40.0).m_22268_(Attributes.f_22281_, 5.0)
                .m_22268_(Attributes.f_22279_, 0.3).m_22265_();
        event.put(RED_RIBBON_SOLDIER.get(), units);
        event.put(RED_RIBBON_ROBOT1.get(), units);
        event.put(RED_RIBBON_ROBOT2.get(), units);
    }
}
