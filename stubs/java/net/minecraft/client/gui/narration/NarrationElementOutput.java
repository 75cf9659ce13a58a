// Stand-in for Minecraft's NarrationElementOutput (plain: narration is not spoken).
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
