// Stand-in for Minecraft's IntegerProperty.
package net.minecraft.world.level.block.state.properties;

public class IntegerProperty extends Property<Integer> {
    protected IntegerProperty(String name) { super(name); }

    /**
     * min and max are ignored here, unlike Minecraft's IntegerProperty, which keeps its allowed
     * range.
     */
    public static IntegerProperty m_61631_(String name, int min, int max) { return new IntegerProperty(name); }
}
