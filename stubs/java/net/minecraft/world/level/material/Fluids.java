// Stand-in for Minecraft's Fluids (the fluid constants).
package net.minecraft.world.level.material;

public class Fluids {
    public static final Fluid f_76191_ = new Fluid("empty", false);
    public static final Fluid f_76192_ = new Fluid("water", false);
    public static final Fluid f_76193_ = new Fluid("water", true);
    public static final Fluid f_76194_ = new Fluid("lava", false);
    public static final Fluid f_76195_ = new Fluid("lava", true);
}
