/*
 * Server-side helpers that keep a player's companion roster in the per-server CompanionTrackerData
 * in step with the companion entities in loaded levels. They look up the selected or requested
 * companion and pick roster slots. They dismiss a companion by saving its entity data into the
 * tracker and removing it, and summon it back by rebuilding that entity next to the player. They
 * also sell extra slots for training points. Most lookups call registerLoadedCompanions before
 * reading the tracker, and outcomes come back as enum values.
 */
package com.galrinor.world;

import com.galrinor.entity.CompanionEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class CompanionRosterManager {
    public static final float SECOND_SLOT_TP_COST = 100_000F;

    /**
     * A player with 1 to 3 unlocked slots pays 100,000 for the next one; at 4 the price is
     * 200,000, and purchaseNextSlot allows no more after 5.
     */
    public static float getNextSlotCost(int unlockedSlots) {
        return unlockedSlots >= 4 ? 200_000F : SECOND_SLOT_TP_COST;
    }

    private CompanionRosterManager() {}

    /**
     * Scans every entity in every level, so the cost grows with the number of loaded entities.
     * Each companion this player owns is written into the tracker, and it is also marked as a
     * village companion when its persistent data carries the DMZVillageRecruit flag.
     */
    public static void registerLoadedCompanions(ServerPlayer player) {
        if (player == null) return;
        MinecraftServer server = player.m_20194_();
        if (server == null) return;
        CompanionTrackerData tracker = CompanionTrackerData.get(server);
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof CompanionEntity companion && companion.isOwnedBy(player)) {
                    tracker.updateCompanion(companion);
                    if (companion.getPersistentData().m_128471_("DMZVillageRecruit")) {
                        tracker.markVillageCompanion(player.m_20148_(), companion.m_20148_());
                    }
                }
            }
        }
    }

    /**
     * Refreshes the tracker, then reads the selected UUID from it and searches each level for that
     * entity. It returns null when nothing is selected, when the selected companion is not in a
     * loaded level, or when the entity's own owner check fails.
     */
    public static CompanionEntity findSelectedLoadedCompanion(ServerPlayer player) {
        if (player == null) return null;
        MinecraftServer server = player.m_20194_();
        if (server == null) return null;
        registerLoadedCompanions(player);
        CompanionTrackerData tracker = CompanionTrackerData.get(server);
        UUID selectedUUID = tracker.getSelectedCompanionUUID(player.m_20148_());
        if (selectedUUID == null) return null;
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(selectedUUID);
            if (entity instanceof CompanionEntity companion && companion.isOwnedBy(player)) {
                return companion;
            }
        }
        return null;
    }

    /**
     * Ownership is checked twice, once against the tracker's records and once against the entity's
     * own isOwnedBy. A companion that fails either check yields null.
     */
    public static CompanionEntity findLoadedOwnedCompanion(ServerPlayer player, UUID companionUUID) {
        if (player == null || companionUUID == null) return null;
        MinecraftServer server = player.m_20194_();
        if (server == null) return null;
        registerLoadedCompanions(player);

        CompanionTrackerData tracker = CompanionTrackerData.get(server);
        if (!tracker.ownsCompanion(player.m_20148_(), companionUUID)) {
            return null;
        }

        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(companionUUID);
            if (entity instanceof CompanionEntity companion && companion.isOwnedBy(player)) {
                return companion;
            }
        }
        return null;
    }

    /**
     * A null request falls back to the selected companion. A non-null request never does: it
     * returns null if that companion is not found.
     */
    public static CompanionEntity resolveLoadedCompanion(ServerPlayer player, UUID requestedCompanionUUID) {
        if (requestedCompanionUUID != null) {
            return findLoadedOwnedCompanion(player, requestedCompanionUUID);
        }
        return findSelectedLoadedCompanion(player);
    }

    /**
     * Reads only the tracker, so it can return a record for a companion that is not currently
     * loaded.
     */
    public static CompanionTrackerData.CompanionRecord getRecord(ServerPlayer player, UUID requestedCompanionUUID) {
        if (player == null || player.m_20194_() == null) return null;
        registerLoadedCompanions(player);
        CompanionTrackerData tracker = CompanionTrackerData.get(player.m_20194_());
        if (requestedCompanionUUID == null) {
            return tracker.getSelectedCompanion(player.m_20148_());
        }

        for (CompanionTrackerData.CompanionRecord record : tracker.getCompanions(player.m_20148_())) {
            if (requestedCompanionUUID.equals(record.companionUUID())) {
                return record;
            }
        }
        return null;
    }

    public static CompanionTrackerData.CompanionRecord getSelectedRecord(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return null;
        registerLoadedCompanions(player);
        return CompanionTrackerData.get(player.m_20194_()).getSelectedCompanion(player.m_20148_());
    }

    /**
     * The slot number goes to the tracker unchanged. The method returns false when that slot holds
     * no record or when the tracker rejects the selection.
     */
    public static boolean selectSlot(ServerPlayer player, int oneBasedSlot) {
        if (player == null || player.m_20194_() == null) return false;
        registerLoadedCompanions(player);
        CompanionTrackerData tracker = CompanionTrackerData.get(player.m_20194_());
        CompanionTrackerData.CompanionRecord record = tracker.getCompanionBySlot(player.m_20148_(), oneBasedSlot);
        return record != null && tracker.setSelectedCompanion(player.m_20148_(), record.companionUUID());
    }

    /**
     * Does not refresh loaded companions first, so it reports the tracker's stored state, and -1
     * when there is no player or server.
     */
    public static int getSelectedSlot(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return -1;
        CompanionTrackerData tracker = CompanionTrackerData.get(player.m_20194_());
        return tracker.getSlotOfCompanion(player.m_20148_(), tracker.getSelectedCompanionUUID(player.m_20148_()));
    }

    public static List<CompanionTrackerData.CompanionRecord> getRoster(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return List.of();
        registerLoadedCompanions(player);
        return CompanionTrackerData.get(player.m_20194_()).getCompanions(player.m_20148_());
    }

    /**
     * The cheap tracker checks run before findLoadedOwnedCompanion scans the world. The entity is
     * removed only after its data has been saved, so a failed save leaves the companion in place.
     */
    public static DismissResult dismissCompanion(ServerPlayer player, UUID companionUUID) {
        if (player == null || player.m_20194_() == null || companionUUID == null) {
            return DismissResult.NOT_FOUND;
        }

        CompanionTrackerData tracker = CompanionTrackerData.get(player.m_20194_());
        if (!tracker.ownsCompanion(player.m_20148_(), companionUUID)) {
            return DismissResult.NOT_FOUND;
        }
        if (tracker.isDismissed(player.m_20148_(), companionUUID)) {
            return DismissResult.ALREADY_DISMISSED;
        }

        CompanionEntity companion = findLoadedOwnedCompanion(player, companionUUID);
        if (companion == null) {
            return DismissResult.NOT_LOADED;
        }
        if (companion.isCompanionDead()) {
            return DismissResult.DEAD;
        }
        if (companion.isMiningTripActive()) {
            return DismissResult.BUSY;
        }

        // Meditation is ended before the entity is written out, so the saved snapshot is taken
        // after it stops.
        if (companion.isMeditating()) {
            companion.stopMeditationForOwner(player);
        }

        // Store the full entity data with its type id so it can be recreated on summon
        CompoundTag entityData = new CompoundTag();
        companion.m_20240_(entityData);
        entityData.m_128359_("id", BuiltInRegistries.f_256780_.m_7981_(companion.m_6095_()).toString());
        if (!tracker.setDismissedCompanionData(player.m_20148_(), companionUUID, entityData)) {
            return DismissResult.SAVE_FAILED;
        }

        companion.m_146870_();
        return DismissResult.DISMISSED;
    }

    public static SummonResult summonDismissedCompanion(ServerPlayer player, UUID companionUUID) {
        if (player == null || player.m_20194_() == null || companionUUID == null) {
            return SummonResult.NOT_FOUND;
        }

        CompanionTrackerData tracker = CompanionTrackerData.get(player.m_20194_());
        if (!tracker.ownsCompanion(player.m_20148_(), companionUUID)) {
            return SummonResult.NOT_FOUND;
        }

        // If the companion is already loaded, any leftover saved data is cleared and no second
        // copy is created.
        CompanionEntity alreadyLoaded = findLoadedOwnedCompanion(player, companionUUID);
        if (alreadyLoaded != null) {
            tracker.clearDismissedCompanionData(player.m_20148_(), companionUUID);
            return SummonResult.ALREADY_ACTIVE;
        }

        CompoundTag entityData = tracker.getDismissedCompanionData(player.m_20148_(), companionUUID);
        if (entityData == null || entityData.m_128456_()) {
            return SummonResult.NOT_DISMISSED;
        }

        ServerLevel targetLevel = player.m_284548_();
        // Rebuilds the entity from the saved tag. The result must be a CompanionEntity owned by
        // this player with the same UUID, or the summon is rejected.
        Entity restoredEntity = EntityType.m_20645_(entityData, targetLevel, entity -> entity);
        if (!(restoredEntity instanceof CompanionEntity restored)
                || !restored.isOwnedBy(player)
                || !companionUUID.equals(restored.m_20148_())) {
            return SummonResult.RESTORE_FAILED;
        }

        // Places the companion 1.5 blocks along the x axis from the player, facing the player's
        // yaw with zero pitch.
        restored.m_7678_(player.m_20185_() + 1.5D, player.m_20186_(), player.m_20189_(), player.m_146908_(), 0.0F);
        // If the level refuses the entity, the saved data is kept, so a later summon can try
        // again.
        if (!targetLevel.m_7967_(restored)) {
            return SummonResult.RESTORE_FAILED;
        }

        // The saved data is cleared only after the entity is in the level. The companion is then
        // recorded, made the selected companion and synced to clients.
        tracker.clearDismissedCompanionData(player.m_20148_(), companionUUID);
        tracker.updateCompanion(restored);
        tracker.setSelectedCompanion(player.m_20148_(), companionUUID);
        restored.syncCompanionCharacter();
        restored.syncCompanionStats();
        return SummonResult.SUMMONED;
    }

    /**
     * Slot count is capped at 5. With 4 slots and 250,000 TP, the cost is 200,000, so the balance
     * drops to 50,000 and the slot unlocks. If the tracker refuses the unlock, the balance is
     * restored to 250,000.
     */
    public static SlotUnlockResult purchaseNextSlot(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) {
            return SlotUnlockResult.NO_PLAYER_DATA;
        }

        CompanionTrackerData tracker = CompanionTrackerData.get(player.m_20194_());
        int currentSlots = tracker.getUnlockedSlots(player.m_20148_());
        if (currentSlots >= 5) {
            return SlotUnlockResult.ALREADY_UNLOCKED;
        }

        // A one-element array carries the outcome out of the lambda. It stays NO_PLAYER_DATA when
        // the player has no stats capability.
        final SlotUnlockResult[] result = {SlotUnlockResult.NO_PLAYER_DATA};
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            float currentTp = stats.getResources().getTrainingPoints();
            // The small tolerance lets a float balance that is a hair under the cost still count
            // as enough.
            if (currentTp + 0.001F < getNextSlotCost(currentSlots)) {
                result[0] = SlotUnlockResult.NOT_ENOUGH_TP;
                return;
            }

            stats.getResources().setTrainingPoints(currentTp - getNextSlotCost(currentSlots));
            if (!tracker.unlockNextSlot(player.m_20148_())) {
                // Refund the points if the slot could not be unlocked
                stats.getResources().setTrainingPoints(currentTp);
                result[0] = SlotUnlockResult.ALREADY_UNLOCKED;
                return;
            }

            // The reduced training points are sent to the player and to clients tracking the
            // player.
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
            result[0] = SlotUnlockResult.UNLOCKED;
        });
        return result[0];
    }

    /**
     * Simply delegates, so it buys whichever slot is next, not only the second.
     */
    public static SlotUnlockResult purchaseSecondSlot(ServerPlayer player) {
        return purchaseNextSlot(player);
    }

    /**
     * Returns 0 when there is no player or the stats capability is absent.
     */
    public static float getPlayerTrainingPoints(ServerPlayer player) {
        if (player == null) return 0F;
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> stats.getResources().getTrainingPoints())
                .orElse(0F);
    }

    /**
     * DismissResult values follow the order of checks in dismissCompanion, from ownership down to
     * saving.
     */
    public enum DismissResult {
        DISMISSED,
        ALREADY_DISMISSED,
        NOT_FOUND,
        NOT_LOADED,
        DEAD,
        BUSY,
        SAVE_FAILED
    }

    /**
     * Returned by summonDismissedCompanion. ALREADY_ACTIVE also means any stale saved data was
     * cleared.
     */
    public enum SummonResult {
        SUMMONED,
        ALREADY_ACTIVE,
        NOT_FOUND,
        NOT_DISMISSED,
        RESTORE_FAILED
    }

    /**
     * Returned by purchaseNextSlot. ALREADY_UNLOCKED covers both the slot cap and a refused unlock
     * after a refund.
     */
    public enum SlotUnlockResult {
        UNLOCKED,
        ALREADY_UNLOCKED,
        NOT_ENOUGH_TP,
        NO_PLAYER_DATA
    }
}
