// Stand-in for DragonMineZ's KiDiskEntity (cutting ki disks).
package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.init.MainEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class KiDiskEntity extends AbstractKiProjectile {
    public KiDiskEntity(EntityType<? extends KiDiskEntity> type, Level level) { super(type, level); }

    public KiDiskEntity(Level level, LivingEntity owner) { super(MainEntities.KI_DISK.get(), level, owner); }

    public void setupKiDiskPlayer(LivingEntity owner, float damage, float speed, int color, float size) {
        setupCommon(owner, damage, speed, color, color, size);
    }
}
