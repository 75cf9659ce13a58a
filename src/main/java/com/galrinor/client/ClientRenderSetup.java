/*
 * Registers client-only pieces on the mod event bus: the companion entity renderer, three HUD
 * overlays drawn above all other overlays, and the screen factory for the companion inventory
 * menu.
 */
package com.galrinor.client;

import com.galrinor.client.family.PersonalHideSeekHud;
import com.galrinor.client.family.PersonalKiCatchHud;
import com.galrinor.client.renderer.CompanionRenderer;
import com.galrinor.registry.ModEntities;
import com.galrinor.registry.ModMenus;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientRenderSetup {
    /**
     * Private constructor, since the class holds only static event handlers.
     */
    private ClientRenderSetup() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(ModEntities.COMPANION.get(), CompanionRenderer::new);
    }

    @SubscribeEvent
    public static void registerOverlays(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("companion_meditation", CompanionMeditationHud::render);
        event.registerAboveAll("personal_hide_seek", PersonalHideSeekHud::render);
        event.registerAboveAll("personal_ki_catch", PersonalKiCatchHud::render);
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // The screen binding is queued with enqueueWork, so it runs on the main thread instead of
        // the thread handling the setup event.
        event.enqueueWork(() -> MenuScreens.m_96206_(ModMenus.COMPANION_INVENTORY.get(), CompanionInventoryScreen::new));
    }
}
