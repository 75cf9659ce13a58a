// Stand-in for DragonMineZ's IBattlePower (an entity that shows a battle power).
package com.dragonminez.common.init.entities;

public interface IBattlePower {
    int getBattlePower();

    void setBattlePower(int battlePower);
}
