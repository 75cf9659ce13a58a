// Stand-in for DragonMineZ's KiExplosionEntity (a ki blast centred on its user).
package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.init.MainEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class KiExplosionEntity extends AbstractKiProjectile {
    public KiExplosionEntity(EntityType<? extends KiExplosionEntity> type, Level level) { super(type, level); }

    public KiExplosionEntity(Level level, LivingEntity owner) { super(MainEntities.KI_EXPLOSION.get(), level, owner); }

    public void setupExplosionPlayer(LivingEntity owner, float damage, float size, int interior, int exterior) {
        setupCommon(owner, damage, 0.0F, interior, exterior, size);
        if (owner != null) m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
    }
}
