// Stand-in for Minecraft's Fluids (the fluid constants).
package net.minecraft.world.level.material;

public class Fluids {
    public static final Fluid f_76191_ = new Fluid("empty", false);
    /**
     * Only empty and water exist here, unlike Minecraft.
     */
    public static final Fluid f_76193_ = new Fluid("water", true);
}
