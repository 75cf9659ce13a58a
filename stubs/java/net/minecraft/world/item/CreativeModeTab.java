// Stand-in for Minecraft's CreativeModeTab (a creative inventory tab; only named by key here).
package net.minecraft.world.item;

public class CreativeModeTab {
}
