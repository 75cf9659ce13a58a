/*
 * Keeps two per-player chat switches, commands and RP, as boolean tags in the player's persistent
 * data, and copies them onto the new player object on clone. Commands read the new tag first, then
 * the legacy single toggle, and otherwise default to enabled. RP reads only its own tag and
 * defaults to enabled. A null player reads as disabled, and writes for a null player are ignored.
 */
package com.galrinor.chat;

import com.galrinor.GalriNor;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Player-scoped chat mode preferences for live companions.
 * Settings persist in the player's persistent NBT data.
 */
@Mod.EventBusSubscriber(modid = GalriNor.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompanionChatSettings {

    /**
     * Each key is only recognised as a byte tag; a value stored under any other tag type counts as
     * absent.
     */
    private static final String COMMANDS_ENABLED_TAG = "galrinor_chat_commands_enabled";
    private static final String RP_ENABLED_TAG = "galrinor_chat_rp_enabled";
    /**
     * This key is read only as the commands fallback and is never written by the setters.
     */
    private static final String LEGACY_CHAT_ENABLED_TAG = "galrinor_companion_chat_enabled";

    private CompanionChatSettings() {
    }

    public static boolean areCommandsEnabled(ServerPlayer player) {
        return readCommandsSetting(player);
    }

    public static boolean isRpEnabled(ServerPlayer player) {
        return readRpSetting(player);
    }

    /**
     * A fresh player gets true here, because both reads default to enabled.
     */
    public static boolean hasAnyChatEnabled(ServerPlayer player) {
        return areCommandsEnabled(player) || isRpEnabled(player);
    }

    /**
     * Once written, the new tag shadows any legacy value, since readCommandsSetting checks it
     * first.
     */
    public static void setCommandsEnabled(ServerPlayer player, boolean enabled) {
        writeSetting(player, COMMANDS_ENABLED_TAG, enabled);
    }

    public static void setRpEnabled(ServerPlayer player, boolean enabled) {
        writeSetting(player, RP_ENABLED_TAG, enabled);
    }

    // Tag type 1 is a byte tag, which is how booleans are stored.
    private static boolean readCommandsSetting(ServerPlayer player) {
        if (player == null) return false;
        CompoundTag data = player.getPersistentData();
        if (data.m_128425_(COMMANDS_ENABLED_TAG, 1)) {
            return data.m_128471_(COMMANDS_ENABLED_TAG);
        }
        // Fall back to the older single-toggle preference.
        if (data.m_128425_(LEGACY_CHAT_ENABLED_TAG, 1)) {
            return data.m_128471_(LEGACY_CHAT_ENABLED_TAG);
        }
        // For example, a player with only the legacy toggle set to false reads false, while a
        // player with neither tag reads true.
        return true;
    }

    private static boolean readRpSetting(ServerPlayer player) {
        if (player == null) return false;
        CompoundTag data = player.getPersistentData();
        if (data.m_128425_(RP_ENABLED_TAG, 1)) {
            return data.m_128471_(RP_ENABLED_TAG);
        }
        // RP ignores the legacy toggle, so a player who turned the old single chat off still has
        // RP on until it is set explicitly.
        return true;
    }

    private static void writeSetting(ServerPlayer player, String key, boolean enabled) {
        if (player == null) return;
        player.getPersistentData().m_128379_(key, enabled);
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Both the old and new player must be server players; otherwise nothing is copied.
        if (!(event.getOriginal() instanceof ServerPlayer original)) return;
        if (!(event.getEntity() instanceof ServerPlayer cloned)) return;

        copyBooleanIfPresent(original, cloned, COMMANDS_ENABLED_TAG);
        copyBooleanIfPresent(original, cloned, RP_ENABLED_TAG);
        // Copying the legacy tag as well keeps the commands fallback working on the new player
        // object.
        copyBooleanIfPresent(original, cloned, LEGACY_CHAT_ENABLED_TAG);
    }

    private static void copyBooleanIfPresent(ServerPlayer original, ServerPlayer cloned, String key) {
        CompoundTag origData = original.getPersistentData();
        // Absent keys are not copied, so the clone keeps reading the defaults instead of gaining
        // an explicit value.
        if (!origData.m_128425_(key, 1)) return;
        cloned.getPersistentData().m_128379_(key, origData.m_128471_(key));
    }
}
