// Stand-in for Minecraft's Structure (a world-generation structure type; plain).
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
