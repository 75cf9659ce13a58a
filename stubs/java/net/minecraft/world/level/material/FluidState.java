// Stand-in for Minecraft's FluidState (the fluid in a block).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    private final Fluid type;

    FluidState(Fluid type) { this.type = type; }

    public boolean m_76170_() { return type.source; }
    public boolean m_76178_() { return type == Fluids.f_76191_; }
    /** Fluid tags are by family: minecraft:water holds water and flowing water, minecraft:lava the two lavas. */
    public boolean m_205070_(TagKey<Fluid> tag) { return !m_76178_() && tag.f_203868_().m_135815_().equals(type.family); }
}
