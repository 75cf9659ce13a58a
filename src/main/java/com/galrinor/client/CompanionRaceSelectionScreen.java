/*
 * Shows every loaded race that has a race character config as a grid of buttons. Choosing one
 * writes that race and its configured default appearance into the shared Character, then opens the
 * customization screen with this screen as its previous one. The Character is reused, so coming
 * back and picking another race overwrites the fields set here. The customization screen also uses
 * displayName for its title.
 */
package com.galrinor.client;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.hair.HairManager;
import com.dragonminez.common.stats.character.Character;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * First step of companion creation: one button per race DragonMineZ has loaded.
 */
public class CompanionRaceSelectionScreen extends Screen {
    private static final int BUTTON_WIDTH = 120;
    private static final int BUTTON_HEIGHT = 20;
    private final Character character;

    public CompanionRaceSelectionScreen(Character character) {
        super(Component.m_237113_("Choose a Race"));
        this.character = character;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        List<String> races = new ArrayList<>();
        // Races without a race character config get no button.
        for (String race : ConfigManager.getLoadedRaces()) {
            if (ConfigManager.getRaceCharacter(race) != null) races.add(race);
        }
        // Uses up to three columns of 126 pixels (button plus 6-pixel gap), as many as fit in the
        // width less a 20-pixel margin, and at least one. Width 400 gives 380 / 126 = 3 and width
        // 200 gives 1. rows rounds up, so 5 races in 3 columns make 2 rows.
        int columns = Math.max(1, Math.min(3, (this.f_96543_ - 20) / (BUTTON_WIDTH + 6)));
        int rows = (races.size() + columns - 1) / columns;
        // Centres the grid; adding 6 drops the gap after the last column, so width 400 with 3
        // columns starts at (400 - 378 + 6) / 2 = 14. top centres the rows vertically but never
        // above y 50, below the title drawn at y 30.
        int left = (this.f_96543_ - columns * (BUTTON_WIDTH + 6) + 6) / 2;
        int top = Math.max(50, (this.f_96544_ - rows * (BUTTON_HEIGHT + 4)) / 2);
        for (int i = 0; i < races.size(); i++) {
            String race = races.get(i);
            this.m_142416_(Button.m_253074_(Component.m_237113_(displayName(race)), button -> this.choose(race))
                    .m_252987_(left + (i % columns) * (BUTTON_WIDTH + 6), top + (i / columns) * (BUTTON_HEIGHT + 4), BUTTON_WIDTH, BUTTON_HEIGHT)
                    .m_253136_());
        }
        // Cancel sits 10 pixels under the last row; with no races, rows is 0 and it lands at top +
        // 10.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Cancel"), button -> this.m_7379_())
                .m_252987_(this.f_96543_ / 2 - 50, top + rows * (BUTTON_HEIGHT + 4) + 10, 100, BUTTON_HEIGHT)
                .m_253136_());
    }

    /** Sets the race with the race's default appearance, then opens the customization step. */
    private void choose(String race) {
        // The race is set before the defaults and before canUseHair and canHaveGender are asked,
        // so those checks run on the character with its new race.
        this.character.setRace(race);
        RaceCharacterConfig rc = ConfigManager.getRaceCharacter(race);
        if (rc != null) {
            this.character.setBodyColor(rc.getDefaultBodyColor());
            this.character.setBodyColor2(rc.getDefaultBodyColor2());
            this.character.setBodyColor3(rc.getDefaultBodyColor3());
            this.character.setHairColor(rc.getDefaultHairColor());
            this.character.setEye1Color(rc.getDefaultEye1Color());
            this.character.setEye2Color(rc.getDefaultEye2Color());
            this.character.setAuraColor(rc.getDefaultAuraColor());
            this.character.setBodyType(rc.getDefaultBodyType());
            this.character.setHairId(rc.getDefaultHairType());
            this.character.setEyesType(rc.getDefaultEyesType());
            this.character.setNoseType(rc.getDefaultNoseType());
            this.character.setMouthType(rc.getDefaultMouthType());
            this.character.setTattooType(rc.getDefaultTattooType());
            // Characters that can use hair get the hair head bone with the hair base on. Otherwise
            // the race's first configured head bone is used, and with none the earlier head bone
            // is left as it was.
            if (HairManager.canUseHair(this.character)) {
                this.character.setActiveHeadBone("hair");
                this.character.setRenderHairBase(true);
            } else if (rc.getHeadBones() != null && rc.getHeadBones().length > 0) {
                this.character.setActiveHeadBone(rc.getHeadBones()[0]);
            }
        }
        // Defaults to male only when a gender is allowed and none is set, so a gender chosen
        // earlier survives a race change.
        if (this.character.canHaveGender() && (this.character.getGender() == null || this.character.getGender().isEmpty())) {
            this.character.setGender("male");
        }
        // Set for every race, so switching away from saiyan (in any letter case) clears the tail.
        this.character.setHasSaiyanTail("saiyan".equalsIgnoreCase(race));
        this.f_96541_.m_91152_(new CompanionCharacterCustomizationScreen(this, this.character));
    }

    /**
     * Capitalises only the first character: saiyan gives Saiyan, and null or empty gives Unknown.
     */
    static String displayName(String race) {
        if (race == null || race.isEmpty()) return "Unknown";
        return race.substring(0, 1).toUpperCase(Locale.ROOT) + race.substring(1);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        guiGraphics.m_280137_(this.f_96547_, "Choose your companion's race", this.f_96543_ / 2, 30, 0xFFFFFF);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }
}
