// Stand-in for Forge's KeyModifier (a modifier key that must be held with a key mapping).
package net.minecraftforge.client.settings;

import com.mojang.blaze3d.platform.InputConstants;

public enum KeyModifier {
    SHIFT(340, 344),
    NONE();

    private final int[] keys;

    KeyModifier(int... keys) {
        this.keys = keys;
    }

    public boolean isActive() {
        if (this.keys.length == 0) return true;
        // Polls window handle 0, not the game window that Forge's SHIFT checks.
        for (int key : this.keys) if (InputConstants.m_84830_(0L, key)) return true;
        return false;
    }
}
