// Stand-in for Minecraft's Options (the settings and vanilla key mappings the mod reads).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * Unlike Minecraft's, it takes no game or file and loads nothing.
 */
public class Options {
    public boolean f_92062_;
    public final KeyMapping f_92085_ = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, 87, "key.categories.movement");
    public final KeyMapping f_92086_ = new KeyMapping("key.left", InputConstants.Type.KEYSYM, 65, "key.categories.movement");
    public final KeyMapping f_92087_ = new KeyMapping("key.back", InputConstants.Type.KEYSYM, 83, "key.categories.movement");
    public final KeyMapping f_92088_ = new KeyMapping("key.right", InputConstants.Type.KEYSYM, 68, "key.categories.movement");
}
