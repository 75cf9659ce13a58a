// Stand-in for DragonMineZ's HairManager (hair presets and which races can wear hair).
package com.dragonminez.common.hair;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.stats.character.Character;

import java.util.ArrayList;
import java.util.List;

public final class HairManager {
    private static final List<CustomHair> PRESETS = new ArrayList<>();

    static {
        // Preset i: strands of growing length on the faces, a simple spread of styles.
        for (int i = 0; i < 8; i++) {
            CustomHair hair = new CustomHair();
            for (CustomHair.HairFace face : CustomHair.HairFace.values()) {
                HairStrand[] row = hair.getStrands(face);
                for (int s = 0; s < row.length; s++) {
                    row[s].setVisible(i > 0 && (s + face.ordinal() + i) % 2 == 0 || face == CustomHair.HairFace.TOP);
                    row[s].setLength(1.0F + i * 0.5F + s * 0.25F);
                    row[s].setLengthRatio(0.5F + (i % 3) * 0.25F);
                    row[s].setRotation(-15F * (i % 4), 10F * (s - 3), 0F);
                }
            }
            PRESETS.add(hair);
        }
    }

    private HairManager() {}

    public static boolean canUseHair(Character character) {
        if (character == null) return false;
        RaceCharacterConfig cfg = ConfigManager.getRaceCharacter(character.getRaceName());
        return cfg != null && cfg.getHasHair();
    }

    public static int getPresetCount() { return PRESETS.size(); }

    public static CustomHair getPreset(int id) {
        return id < 0 || id >= PRESETS.size() ? new CustomHair() : PRESETS.get(id).copy();
    }
}
