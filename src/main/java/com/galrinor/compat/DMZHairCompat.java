package com.galrinor.compat;

import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairManager;
import com.dragonminez.common.hair.HairStrand;
import com.dragonminez.common.hair.HairStyleSlot;

/**
 * Reads DragonMineZ hair presets for characters that use a preset id instead of a custom hair.
 */
public final class DMZHairCompat {
    private DMZHairCompat() {
    }

    /** The preset for {@code hairId} in {@code color}, or null when DragonMineZ has no such preset. */
    public static CustomHair preset(int hairId, String color, HairStyleSlot slot) {
        if (hairId < 0 || hairId >= HairManager.getPresetCount() || slot == null) return null;
        CustomHair hair = HairManager.getPreset(hairId);
        if (hair == null || hair.isEmpty()) return null;
        if (color != null && !color.isBlank()) {
            for (CustomHair.HairFace face : CustomHair.HairFace.values()) {
                HairStrand[] strands = hair.getStrands(face);
                if (strands == null) continue;
                for (HairStrand strand : strands) {
                    if (strand != null) strand.setColor(color);
                }
            }
        }
        return hair;
    }
}
