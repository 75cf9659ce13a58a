/*
 * Before each render of a CompanionCharacterCustomizationScreen, finds its 80x10 ColorSlider
 * widgets and assigns them hue, saturation and value gradients in the order they appear in the
 * screen's child list.
 */
package com.galrinor.client;

import com.dragonminez.client.gui.buttons.ColorSlider;

import java.util.ArrayList;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompanionColorSliderFix {
    private CompanionColorSliderFix() {
    }

    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Pre event) {
        if (!(event.getScreen() instanceof CompanionCharacterCustomizationScreen)) {
            return;
        }

        // The HSV sliders are recognised by their 80x10 size
        ArrayList<ColorSlider> colorSliders = new ArrayList<>();
        for (GuiEventListener widget : event.getScreen().m_6702_()) {
            if (widget instanceof ColorSlider slider && slider.m_5711_() == 80 && slider.m_93694_() == 10) {
                colorSliders.add(slider);
            }
        }

        // Anything other than exactly three matches, such as a screen with an extra 80x10 slider,
        // leaves the gradients untouched instead of assigning them to the wrong sliders.
        if (colorSliders.size() != 3) {
            return;
        }

        // Reapplied on every frame, so the first, second and third matching sliders in list order
        // always end up as hue, saturation and value.
        colorSliders.get(0).setGradient(ColorSlider.Gradient.HUE);
        colorSliders.get(1).setGradient(ColorSlider.Gradient.SATURATION);
        colorSliders.get(2).setGradient(ColorSlider.Gradient.VALUE);
    }
}
