// Stand-in for DragonMineZ's SpacePodEntity (a Saiyan space pod standing in the world).
package com.dragonminez.common.init.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class SpacePodEntity extends Mob {
    public SpacePodEntity(EntityType<? extends SpacePodEntity> type, Level level) {
        super(type, level);
    }
}
