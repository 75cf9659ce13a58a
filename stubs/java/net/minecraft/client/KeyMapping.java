// Stand-in for Minecraft's KeyMapping (a named key binding with a click counter and a held state).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

public class KeyMapping implements net.minecraftforge.client.extensions.IForgeKeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final String category;
    private final InputConstants.Key key;
    private final IKeyConflictContext keyConflictContext;
    private final KeyModifier keyModifier;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, KeyModifier.NONE, type, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext keyConflictContext, KeyModifier keyModifier, InputConstants.Type type,
                      int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.key = type.m_84895_(keyCode);
        this.keyConflictContext = keyConflictContext;
        this.keyModifier = keyModifier;
        // Minecraft keeps its mappings in a map keyed by name, so a later mapping with the same
        // name replaces the earlier one; this list keeps both.
        ALL.add(this);
    }

    /** Presses every mapping bound to the key once (counts a click). */
    public static void m_90835_(InputConstants.Key key) {
        for (KeyMapping mapping : ALL) if (mapping.key == key) mapping.clickCount++;
    }

    public boolean m_90859_() {
        if (this.clickCount == 0) return false;
        this.clickCount--;
        return true;
    }

    public boolean m_90857_() {
        return this.isDown && this.keyConflictContext.isActive() && this.keyModifier.isActive();
    }

    public void m_7249_(boolean down) {
        this.isDown = down;
    }

    @Override
    public InputConstants.Key getKey() {
        return this.key;
    }
}
