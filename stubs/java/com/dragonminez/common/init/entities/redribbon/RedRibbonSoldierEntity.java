// Stand-in for DragonMineZ's RedRibbonSoldierEntity (a Red Ribbon foot soldier).
package com.dragonminez.common.init.entities.redribbon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class RedRibbonSoldierEntity extends RedRibbonEntity {
    public RedRibbonSoldierEntity(EntityType<? extends RedRibbonSoldierEntity> type, Level level) {
        super(type, level);
    }
}
