// Stand-in for DragonMineZ's DbzArmorTextured (armor drawn with a dragonminez texture named by item id).
package com.dragonminez.common.init.armor;

public interface DbzArmorTextured {
    String getItemId();
}
