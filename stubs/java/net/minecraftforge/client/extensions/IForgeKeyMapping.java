// Stand-in for Forge's IForgeKeyMapping (Forge's additions to KeyMapping).
package net.minecraftforge.client.extensions;

import com.mojang.blaze3d.platform.InputConstants;

public interface IForgeKeyMapping {
    InputConstants.Key getKey();
}
