// Stand-in for DragonMineZ's KiAreaEntity (a ki effect over an area around its user).
package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.init.MainEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class KiAreaEntity extends AbstractKiProjectile {
    public KiAreaEntity(EntityType<? extends KiAreaEntity> type, Level level) { super(type, level); }

    public KiAreaEntity(Level level, LivingEntity owner) { super(MainEntities.KI_AREA.get(), level, owner); }

    public void setupAreaPlayer(LivingEntity owner, float damage, float size, int interior, int exterior, int outline) {
        setupCommon(owner, damage, 0.0F, interior, exterior, size);
        setColorOutline(outline);
        if (owner != null) m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
    }
}
