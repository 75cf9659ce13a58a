// Stand-in for Minecraft's DirectionProperty.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class DirectionProperty extends EnumProperty<Direction> {
    protected DirectionProperty(String name) { super(name); }

    /**
     * Ignores values, which limit Minecraft's property.
     */
    public static DirectionProperty m_156003_(String name, Direction... values) { return new DirectionProperty(name); }
}
