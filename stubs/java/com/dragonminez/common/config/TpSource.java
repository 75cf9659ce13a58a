// Stand-in for DragonMineZ's TpSource (where training points come from).
package com.dragonminez.common.config;

public enum TpSource {
    PASSIVE, HIT, KILL
}
