// Stand-in for DragonMineZ's KiLaserEntity (thin fast ki attacks: lasers and beams).
package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.init.MainEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class KiLaserEntity extends AbstractKiProjectile {
    public KiLaserEntity(EntityType<? extends KiLaserEntity> type, Level level) { super(type, level); }

    public KiLaserEntity(Level level, LivingEntity owner) { super(MainEntities.KI_LASER.get(), level, owner); }

    public void setupKiLaserPlayer(LivingEntity owner, float damage, float speed, int interior, int exterior, float size) {
        setupCommon(owner, damage, speed, interior, exterior, size);
    }

    public void setupKiBeamPlayer(LivingEntity owner, float damage, float speed, int interior, int exterior, float size) {
        setupCommon(owner, damage, speed, interior, exterior, size);
    }

    public void setupKiMakkankosanpoPlayer(LivingEntity owner, float damage, float speed, float size) {
        setupCommon(owner, damage, speed, 0xFFF27A, 0xB94CFF, size);
    }
}
