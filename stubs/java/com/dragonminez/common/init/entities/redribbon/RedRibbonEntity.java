// Stand-in for DragonMineZ's RedRibbonEntity (base of the Red Ribbon army's soldiers and robots).
package com.dragonminez.common.init.entities.redribbon;

import com.dragonminez.common.init.entities.IBattlePower;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class RedRibbonEntity extends PathfinderMob implements IBattlePower {
    private int battlePower = 500;

    public RedRibbonEntity(EntityType<? extends RedRibbonEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public int getBattlePower() { return battlePower; }

    @Override
    public void setBattlePower(int battlePower) { this.battlePower = battlePower; }
}
