// Stand-in for Forge's KeyConflictContext (where a key mapping is active).
package net.minecraftforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL {
        @Override
        public boolean isActive() {
            return true;
        }
    },
    GUI {
        @Override
        public boolean isActive() {
            Minecraft minecraft = Minecraft.m_91087_();
            // A missing instance counts as no open screen here, while Forge reads the instance's
            // screen field without a null check.
            return minecraft != null && minecraft.f_91080_ != null;
        }
    },
    IN_GAME {
        @Override
        public boolean isActive() {
            return !GUI.isActive();
        }
    };

    @Override
    public boolean conflicts(IKeyConflictContext other) {
        return this == other || this == UNIVERSAL || other == UNIVERSAL;
    }
}
