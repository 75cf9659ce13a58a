// Stand-in for DragonMineZ's IrisCompat (whether an Iris shader pack is in use: never, here).
package com.dragonminez.client.render.util;

public final class IrisCompat {
    private IrisCompat() {}

    public static boolean isShaderPackInUse() { return false; }

    public static boolean isShaderPackInUse(long frame) { return false; }
}
