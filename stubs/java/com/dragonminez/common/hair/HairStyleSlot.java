// Stand-in for DragonMineZ's HairStyleSlot (which hair style a form shows).
package com.dragonminez.common.hair;

public enum HairStyleSlot {
    BASE, SSJ, SSJ2, SSJ3
}
