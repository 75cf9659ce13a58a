// Stand-in for Minecraft's Fluid (a kind of fluid; "family" groups the still and flowing forms, as the fluid tags do).
package net.minecraft.world.level.material;

public class Fluid {
    final String family;
    final boolean source;
    private final FluidState defaultState;

    Fluid(String family, boolean source) {
        this.family = family;
        this.source = source;
        this.defaultState = new FluidState(this);
    }

    public FluidState m_76145_() { return defaultState; }
}
