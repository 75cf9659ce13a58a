/*
 * Declares the mod's client-side keyboard shortcuts as shared static KeyMapping constants and
 * registers each of them with the game during Forge's key-mapping registration event. Other client
 * code can read these same constants to check for presses, and every constant declared here is
 * also passed to event.register, so all of them show up in the controls screen.
 */
package com.galrinor.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * Dist.CLIENT keeps this subscriber from being loaded on a dedicated server, where KeyMapping and
 * GLFW are absent. Bus.MOD is needed because RegisterKeyMappingsEvent is posted on the mod event
 * bus, not the game bus.
 */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class ClientSetup {
    /**
     * Each mapping takes a translation key for its label, an input type, a default GLFW key code
     * that players can rebind, and a category translation key; all mappings share one category, so
     * they are listed together in the controls screen.
     */
    public static final KeyMapping FLASH_STEP = new KeyMapping(
            "key.galrinor.flash_step",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_I,
            "key.categories.galrinor"
    );

    public static final KeyMapping OPEN_COMPANION_CREATOR = new KeyMapping(
            "key.galrinor.open_companion_creator",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G,
            "key.categories.galrinor"
    );

    public static final KeyMapping CALL_COMPANION = new KeyMapping(
            "key.galrinor.call_companion",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_O,
            "key.categories.galrinor"
    );

    /**
     * Plain F is the default here, while OPEN_PERSONAL_FAMILY below defaults to Shift+F, so the
     * two differ only by the modifier.
     */
    public static final KeyMapping TOGGLE_AREA_PROTECTION = new KeyMapping(
            "key.galrinor.toggle_area_protection",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F,
            "key.categories.galrinor"
    );

    public static final KeyMapping TOGGLE_COMBAT_MODE = new KeyMapping(
            "key.galrinor.toggle_combat_mode",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_R,
            "key.categories.galrinor"
    );

    public static final KeyMapping SET_HOME = new KeyMapping(
            "key.galrinor.set_home",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H,
            "key.categories.galrinor"
    );

    public static final KeyMapping TOGGLE_FOLLOW = new KeyMapping(
            "key.galrinor.toggle_follow",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K,
            "key.categories.galrinor"
    );

    public static final KeyMapping TOGGLE_STAY = new KeyMapping(
            "key.galrinor.toggle_stay",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_J,
            "key.categories.galrinor"
    );

    public static final KeyMapping SET_COMPANION_WANDER = new KeyMapping(
            "key.galrinor.set_companion_wander",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_N,
            "key.categories.galrinor"
    );

    /**
     * The right bracket key serves as the default for opening the stats screen.
     */
    public static final KeyMapping OPEN_COMPANION_STATS = new KeyMapping(
            "key.galrinor.open_companion_stats",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_RIGHT_BRACKET,
            "key.categories.galrinor"
    );

    /**
     * Enter is the default for this action.
     */
    public static final KeyMapping HELP_UP_COMPANION = new KeyMapping(
            "key.galrinor.help_up_companion",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_ENTER,
            "key.categories.galrinor"
    );

    public static final KeyMapping OPEN_COMPANION_MENU = new KeyMapping(
            "key.galrinor.open_companion_menu",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_C,
            "key.categories.galrinor"
    );

    /**
     * Delete is the default for the settlement menu.
     */
    public static final KeyMapping OPEN_SETTLEMENT_MENU = new KeyMapping(
            "key.galrinor.open_settlement_menu",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_DELETE,
            "key.categories.galrinor"
    );

    public static final KeyMapping OPEN_FACTIONS_MENU = new KeyMapping(
            "key.galrinor.open_factions_menu",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_M,
            "key.categories.galrinor"
    );

    public static final KeyMapping OPEN_VILLAGE_MENU = new KeyMapping(
            "key.galrinor.open_village_menu",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_U,
            "key.categories.galrinor"
    );

    /**
     * This is the only mapping built with the six-argument form, which adds an in-game conflict
     * context and a Shift modifier; the other mappings use the four-argument form and pass no
     * modifier.
     */
    public static final KeyMapping OPEN_PERSONAL_FAMILY = new KeyMapping(
            "key.galrinor.personal_family",
            KeyConflictContext.IN_GAME,
            KeyModifier.SHIFT,
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F,
            "key.categories.galrinor"
    );

    /**
     * Forge calls this once during client setup, and a mapping that is declared but never passed
     * to register here would not appear in the controls screen.
     */
    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(FLASH_STEP);
        // The Shift+F mapping is registered near the top of the list, but each call simply adds
        // one mapping to the event.
        event.register(OPEN_PERSONAL_FAMILY);
        event.register(OPEN_COMPANION_CREATOR);
        event.register(CALL_COMPANION);
        event.register(TOGGLE_AREA_PROTECTION);
        event.register(TOGGLE_COMBAT_MODE);
        event.register(SET_HOME);
        event.register(TOGGLE_FOLLOW);
        event.register(TOGGLE_STAY);
        event.register(SET_COMPANION_WANDER);
        event.register(OPEN_COMPANION_STATS);
        event.register(HELP_UP_COMPANION);
        event.register(OPEN_COMPANION_MENU);
        event.register(OPEN_SETTLEMENT_MENU);
        event.register(OPEN_VILLAGE_MENU);
        event.register(OPEN_FACTIONS_MENU);
    }
}
