// Stand-in for Minecraft's MapColor (a block's colour on maps).
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor f_283808_ = new MapColor(0);
    public final int f_283871_;

    public MapColor(int col) { f_283871_ = col; }
}
