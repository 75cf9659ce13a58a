// Stand-in for DragonMineZ's KiWaveEntity (wave ki attacks: Kamehameha, Galick Gun, Final Flash, Masenko).
package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.init.MainEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class KiWaveEntity extends AbstractKiProjectile {
    public KiWaveEntity(EntityType<? extends KiWaveEntity> type, Level level) { super(type, level); }

    public KiWaveEntity(Level level, LivingEntity owner) { super(MainEntities.KI_WAVE.get(), level, owner); }

    public void setupKiWavePlayer(LivingEntity owner, float damage, float speed, int interior, int exterior, float size) {
        setupCommon(owner, damage, speed, interior, exterior, size);
    }

    public void setupKiHamePlayer(LivingEntity owner, float damage, float speed, float size) {
        setupCommon(owner, damage, speed, 0xCFF6FF, 0x2FA6FF, size);
    }

    public void setupKiGalickGunPlayer(LivingEntity owner, float damage, float speed, float size) {
        setupCommon(owner, damage, speed, 0xF3C6FF, 0xA02FFF, size);
    }

    public void setupFinalFlashPlayer(LivingEntity owner, float damage, float speed, float size) {
        setupCommon(owner, damage, speed, 0xFFFFCC, 0xFFE600, size);
    }

    public void setupKiMasenkoPlayer(LivingEntity owner, float damage, float speed, float size) {
        setupCommon(owner, damage, speed, 0xFFF27A, 0xF5D000, size);
    }
}
