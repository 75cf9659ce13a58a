/*
 * Edits the appearance fields of one Character in place. Three sliders hold hue, saturation and
 * value in the hsv array and rewrite the body colour hex on every change, while the cycle buttons
 * step hair, eyes, body type and gender. Whether companionUUID is set chooses the mode: with an
 * id, confirm sends the saved character for that companion; without one, the same Character object
 * is handed on to CompanionNamingScreen. The swatch in m_88315_ reparses the body colour each
 * frame, so it follows the sliders without extra state.
 */
package com.galrinor.client;

import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.UpdateCompanionAppearanceC2S;
import com.dragonminez.client.gui.buttons.ColorSlider;
import com.dragonminez.common.hair.HairManager;
import com.dragonminez.common.stats.character.Character;

import java.awt.Color;
import java.util.UUID;
import java.util.function.DoubleConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Companion appearance step: body colour (hue/saturation/value sliders, recoloured by
 * {@link CompanionColorSliderFix}), hair, eyes, body type and gender. In creation mode "Next"
 * goes on to naming; as the appearance editor of an existing companion "Save" sends the character.
 */
public class CompanionCharacterCustomizationScreen extends Screen {
    /**
     * Counts of eye and body variants; the cycle buttons wrap modulo these, so eyes type 2 steps
     * back to 0.
     */
    private static final int EYES_TYPES = 3;
    private static final int BODY_TYPES = 3;
    private final Screen previous;
    private final Character character;
    private final UUID companionUUID;
    /**
     * Hue, saturation and value, seeded from the body colour in the constructor and afterwards
     * only written by the sliders; the hex body colour is derived from it and never read back.
     */
    private final float[] hsv = new float[3];

    /**
     * Creation mode: there is no companion id, so confirm moves on to naming and Back returns to
     * previous.
     */
    public CompanionCharacterCustomizationScreen(Screen previous, Character character) {
        this(previous, character, null);
    }

    /**
     * Editing mode for an existing companion: previous is null, and confirm sends the update for
     * this id.
     */
    public CompanionCharacterCustomizationScreen(Character character, UUID companionUUID) {
        this(null, character, companionUUID);
    }

    private CompanionCharacterCustomizationScreen(Screen previous, Character character, UUID companionUUID) {
        super(Component.m_237113_("Customize Companion"));
        this.previous = previous;
        this.character = character;
        this.companionUUID = companionUUID;
        // A null or unparseable body colour falls back to white, which seeds hsv as {0, 0, 1}.
        Color body = parse(character.getBodyColor());
        Color.RGBtoHSB(body.getRed(), body.getGreen(), body.getBlue(), this.hsv);
    }

    private boolean editing() {
        return this.companionUUID != null;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Sliders sit at top, top + 14 and top + 28; the first cycle button is at top + 50 and
        // each further button 24 pixels lower. m_88315_ repeats the same cx and top so the title
        // and swatch line up.
        int cx = this.f_96543_ / 2;
        int top = this.f_96544_ / 2 - 70;
        String[] names = {"Hue", "Saturation", "Value"};
        for (int i = 0; i < 3; i++) {
            int index = i;
            // index is a per-iteration copy, so each lambda writes its own channel; the changing
            // loop variable i could not be captured.
            this.m_142416_(new HsvSlider(cx - 40, top + i * 14, Component.m_237113_(names[i]), this.hsv[i], value -> {
                this.hsv[index] = (float) value;
                // HSBtoRGB also sets the alpha byte, so the mask keeps the low 24 bits for six hex
                // digits: hue 0, saturation 1 and value 1 give 0xFFFF0000, masked to 0xFF0000 and
                // written as #FF0000.
                this.character.setBodyColor(String.format("#%06X", Color.HSBtoRGB(this.hsv[0], this.hsv[1], this.hsv[2]) & 0xFFFFFF));
            }));
        }
        int y = top + 50;
        // The hair button exists only when hair is usable and presets exist, which also keeps the
        // modulo from dividing by zero; after the last preset id it wraps to 0.
        if (HairManager.canUseHair(this.character) && HairManager.getPresetCount() > 0) {
            this.m_142416_(cycle("Hair: " + this.character.getHairId(), cx, y, () ->
                    this.character.setHairId((this.character.getHairId() + 1) % HairManager.getPresetCount())));
            y += 24;
        }
        this.m_142416_(cycle("Eyes: " + this.character.getEyesType(), cx, y, () ->
                this.character.setEyesType((this.character.getEyesType() + 1) % EYES_TYPES)));
        y += 24;
        this.m_142416_(cycle("Body: " + this.character.getBodyType(), cx, y, () ->
                this.character.setBodyType((this.character.getBodyType() + 1) % BODY_TYPES)));
        y += 24;
        // The toggle gives female only when the current gender is male in any letter case; any
        // other value, null included, becomes male.
        if (this.character.canHaveGender()) {
            this.m_142416_(cycle("Gender: " + this.character.getGender(), cx, y, () ->
                    this.character.setGender("male".equalsIgnoreCase(this.character.getGender()) ? "female" : "male")));
            y += 24;
        }
        // Back and the confirm button share one row 6 pixels below the last cycle button, each 100
        // pixels wide with a 4-pixel gap at the centre.
        this.m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> this.m_7379_())
                .m_252987_(cx - 102, y + 6, 100, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_(this.editing() ? "Save" : "Next"), button -> this.confirm())
                .m_252987_(cx + 2, y + 6, 100, 20).m_253136_());
    }

    /**
     * Builds a 150-pixel button centred on cx. Its label is a string fixed at build time, so it
     * names the value as it was when the widgets were made.
     */
    private Button cycle(String label, int cx, int y, Runnable change) {
        return Button.m_253074_(Component.m_237113_(label), button -> {
            change.run();
            this.m_232761_();
        }).m_252987_(cx - 75, y, 150, 20).m_253136_();
    }

    /**
     * Editing sends the companion id with character.save() and then passes null to m_91152_.
     * Creation passes the same Character on, with this screen as the naming screen's previous one.
     */
    private void confirm() {
        if (this.editing()) {
            CompanionNetwork.sendToServer(new UpdateCompanionAppearanceC2S(this.companionUUID, this.character.save()));
            this.f_96541_.m_91152_(null);
        } else {
            this.f_96541_.m_91152_(new CompanionNamingScreen(this, this.character));
        }
    }

    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(this.previous);
    }

    /**
     * Accepts a hex colour with or without #, e.g. #FFAA00 gives red 255, green 170 and blue 0. A
     * null string or bad digits raise runtime exceptions, and those return white.
     */
    private static Color parse(String hex) {
        try {
            return new Color(Integer.parseInt(hex.replace("#", ""), 16));
        } catch (RuntimeException e) {
            return Color.WHITE;
        }
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        int cx = this.f_96543_ / 2;
        int top = this.f_96544_ / 2 - 70;
        guiGraphics.m_280137_(this.f_96547_, "Customize " + CompanionRaceSelectionScreen.displayName(this.character.getRace()), cx, top - 30, 0xFFFFFF);
        // A 38-by-38 preview swatch to the right of the sliders; the OR forces the alpha byte to
        // full.
        guiGraphics.m_280509_(cx + 46, top, cx + 84, top + 38, 0xFF000000 | parse(this.character.getBodyColor()).getRGB());
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    /** One 80x10 HSV channel slider over [0, 1]. */
    private static final class HsvSlider extends ColorSlider {
        private final Component label;
        private final DoubleConsumer onChange;

        /**
         * value is the channel in [0, 1] that the slider starts at; onChange receives the slider's
         * f_93577_ each time m_5697_ runs.
         */
        HsvSlider(int x, int y, Component label, double value, DoubleConsumer onChange) {
            super(x, y, 80, 10, label, value);
            this.label = label;
            this.onChange = onChange;
        }

        @Override
        protected void m_5695_() {
            this.m_93666_(this.label);
        }

        @Override
        protected void m_5697_() {
            this.onChange.accept(this.f_93577_);
        }
    }
}
