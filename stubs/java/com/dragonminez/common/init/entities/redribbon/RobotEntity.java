// Stand-in for DragonMineZ's RobotEntity (a Red Ribbon robot).
package com.dragonminez.common.init.entities.redribbon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class RobotEntity extends RedRibbonEntity {
    public RobotEntity(EntityType<? extends RobotEntity> type, Level level) {
        super(type, level);
        setBattlePower(900);
    }
}
