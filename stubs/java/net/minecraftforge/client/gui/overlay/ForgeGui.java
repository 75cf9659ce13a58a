// Stand-in for Forge's ForgeGui (the HUD handed to gui overlays).
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;

public class ForgeGui extends Gui {
    public ForgeGui(Minecraft minecraft) {
        super(minecraft);
    }

}
