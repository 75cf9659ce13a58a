// Stand-in for Minecraft's ChestType (single or half of a double chest).
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
    SINGLE, LEFT, RIGHT
}
