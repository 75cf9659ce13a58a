/*
 * Keeps, per owner, a roster of companions in the server's saved data, so that their last known
 * position, identity, status summary, recovery snapshot and dismissal data outlive the entities
 * themselves. `updateCompanion` copies a live `CompanionEntity` into its owner's `PlayerRoster`.
 * The query and slot methods read those rosters and hide companions that
 * `SettlementCompanionManager` reports as residents. That check uses the server captured by `get`,
 * so instances should be obtained through `get` before any query. `m_7176_` writes every roster
 * into one compound tag. `load` rebuilds the rosters from that tag, along with an older layout
 * that held one record per owner.
 */
package com.galrinor.world;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.settlement.SettlementCompanionManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class CompanionTrackerData extends SavedData {
    /**
     * Name under which the server's data storage files this object.
     */
    private static final String DATA_NAME = "galrinor_companion_tracker";
    /**
     * Caps both the unlocked slot count and the highest ordinary slot number; family companions
     * are numbered from this value plus one.
     */
    public static final int MAX_ROSTER_SLOTS = 5;
    /**
     * First slot number given to village companions, so their numbers never overlap ordinary or
     * family slots.
     */
    public static final int VILLAGE_SLOT_START = 1000;
    public static final int DEFAULT_UNLOCKED_SLOTS = 1;

    /**
     * Last observed snapshot of one companion. The dimension is kept as the text form of its
     * resource location, so a record can be written and read without a loaded level.
     */
    public record CompanionRecord(
            UUID companionUUID,
            String dimension,
            double x,
            double y,
            double z,
            String displayName,
            String race,
            String companionClass) {
        /**
         * Rebuilds a dimension key by parsing the stored text back into a resource location, for
         * callers that need to reach the companion's level.
         */
        public ResourceKey<Level> getDimensionKey() {
            return ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse(dimension));
        }
    }

    /**
     * Per-owner state, with every map and set keyed by companion UUID. `companions` is the master
     * list: its insertion order sets slot order and the fallback selection, and the other
     * collections are only read for UUIDs present in it.
     */
    private static final class PlayerRoster {
        private final LinkedHashMap<UUID, CompanionRecord> companions = new LinkedHashMap<>();
        private final LinkedHashMap<UUID, CompoundTag> dismissedCompanionData = new LinkedHashMap<>();
        private final Map<UUID, CompoundTag> remoteSummaries = new LinkedHashMap<>();
        private final Map<UUID, CompoundTag> recoverySnapshots = new LinkedHashMap<>();
        private final Set<UUID> familyCompanionUUIDs = new LinkedHashSet<>();
        private final Set<UUID> villageCompanionUUIDs = new LinkedHashSet<>();
        /**
         * May be null, or may point at a companion that has since become a resident;
         * `getSelectedCompanion` repairs both cases when it is read.
         */
        private UUID selectedCompanionUUID;
        private int unlockedSlots;

        private PlayerRoster(int unlockedSlots) {
            this.unlockedSlots = clampSlots(unlockedSlots);
        }
    }

    /**
     * Linked map, so owners are saved and visited in the order they were first tracked.
     */
    private final Map<UUID, PlayerRoster> rosters = new LinkedHashMap<>();
    /**
     * Needed by every resident check; it stays null on an instance until `get` assigns it.
     */
    private transient MinecraftServer currentServer;

    /**
     * Loads the stored data through `load`, or builds an empty instance when nothing is stored,
     * then attaches this server. The server is reassigned on every call, so the cached instance
     * always checks residents against the caller's server.
     */
    public static CompanionTrackerData get(MinecraftServer server) {
        CompanionTrackerData data = server.m_129783_().m_8895_().m_164861_(
                CompanionTrackerData::load,
                CompanionTrackerData::new,
                DATA_NAME);
        data.currentServer = server;
        return data;
    }

    /**
     * Syncs one live companion into its owner's roster, and marks the data as changed only when
     * something actually differs. Companions with no owner are ignored.
     */
    public void updateCompanion(CompanionEntity companion) {
        if (companion == null) {
            return;
        }

        UUID ownerUUID = companion.getOwnerUUID();
        if (ownerUUID == null) {
            return;
        }

        PlayerRoster roster = getOrCreateRoster(ownerUUID);
        // Encounter allies are temporary, so every trace of them is removed instead of recorded.
        // If the removed companion was selected, selection moves to the first remaining record, or
        // to null when the roster becomes empty.
        if (companion.getPersistentData().m_128471_("EncounterAlly")) {
            boolean changed = roster.companions.remove(companion.m_20148_()) != null;
            changed |= roster.dismissedCompanionData.remove(companion.m_20148_()) != null;
            changed |= roster.familyCompanionUUIDs.remove(companion.m_20148_());
            changed |= roster.villageCompanionUUIDs.remove(companion.m_20148_());
            if (companion.m_20148_().equals(roster.selectedCompanionUUID)) {
                roster.selectedCompanionUUID = roster.companions.isEmpty() ? null : roster.companions.values().iterator().next().companionUUID();
                changed = true;
            }
            if (changed) {
                m_77762_();
            }
            return;
        }
        // A missing character gives an empty race rather than a null field, so `saveRecord` and
        // `equals` comparisons behave the same either way.
        CompanionRecord record = new CompanionRecord(
            companion.m_20148_(),
            companion.m_9236_().m_46472_().m_135782_().toString(),
            companion.m_20185_(),
            companion.m_20186_(),
            companion.m_20189_(),
            companion.getCompanionDisplayName(),
            safeString(companion.getCompanionCharacter() == null ? "" : companion.getCompanionCharacter().getRaceName()),
            safeString(companion.getCompanionClass()));

            // Status summary used when the entity is not loaded. Battle power and training points
            // are floored at zero, so a negative reading is stored as 0.0.
            CompoundTag liveSummary = new CompoundTag();
            liveSummary.m_128347_("BattlePower", Math.max(0.0, companion.getCompanionBattlePower()));
            liveSummary.m_128350_("Health", companion.m_21223_());
            liveSummary.m_128350_("MaxHealth", companion.m_21233_());
            liveSummary.m_128347_("TrainingPoints", Math.max(0.0, companion.getCompanionStats().getTrainingPoints()));
            liveSummary.m_128379_("Deceased", companion.isCompanionDead());
            liveSummary.m_128379_("Downed", companion.isKnockedOut());

            // A recovery snapshot is only taken while the persistent data has no
            // `DMZCFusionRecovery` compound. It is stored only if the entity's write into
            // `durable` succeeds and leaves it non-empty, so a failed write never replaces a good
            // snapshot.
            if (!companion.getPersistentData().m_128425_("DMZCFusionRecovery", 10)) {
                CompoundTag durable = new CompoundTag();
                if (companion.m_20223_(durable) && !durable.m_128456_()) {
                    // The new tag always replaces the old one, but the data is only flagged as
                    // changed when its contents differ, which avoids a save on every unchanged
                    // tick.
                    CompoundTag previous = roster.recoverySnapshots.put(companion.m_20148_(), durable);
                    if (!durable.equals(previous)) {
                        m_77762_();
                    }
                }
            }

            // Same replace-then-compare pattern as the snapshot: an identical summary does not
            // trigger a save.
            CompoundTag oldSummary = roster.remoteSummaries.put(companion.m_20148_(), liveSummary);
            if (!liveSummary.equals(oldSummary)) {
                m_77762_();
            }

        // The record comparison covers position too, so any movement counts as a change.
        CompanionRecord old = roster.companions.put(companion.m_20148_(), record);
        boolean changed = !record.equals(old);
        // The recruit flag only ever adds village membership here; clearing the flag on the entity
        // does not remove it.
        if (companion.getPersistentData().m_128471_("DMZVillageRecruit")) {
            changed |= roster.villageCompanionUUIDs.add(companion.m_20148_());
        }
        // A companion seen alive is no longer dismissed, so its stored entity data is dropped.
        if (roster.dismissedCompanionData.remove(companion.m_20148_()) != null) changed = true;
        // The first companion tracked for an owner becomes the selected one.
        if (roster.selectedCompanionUUID == null) {
            roster.selectedCompanionUUID = companion.m_20148_();
            changed = true;
        }
        if (changed) {
            m_77762_();
        }
    }

    public CompanionRecord getCompanion(UUID ownerUUID) {
        return getSelectedCompanion(ownerUUID);
    }

    /**
     * Returns the selected companion if it is still tracked and not a resident. Otherwise it takes
     * the first non-resident in insertion order and stores that as the new selection, so this read
     * can mark the data as changed. Example: records A (resident) and B, with A selected, returns
     * B and saves B as selected. If every companion is a resident, it returns null and leaves the
     * selection untouched.
     */
    public CompanionRecord getSelectedCompanion(UUID ownerUUID) {
        PlayerRoster roster = rosters.get(ownerUUID);
        if (roster == null || roster.companions.isEmpty()) return null;
        if (roster.selectedCompanionUUID != null) {
            CompanionRecord selected = roster.companions.get(roster.selectedCompanionUUID);
            if (selected != null && !SettlementCompanionManager.isResident(currentServer, selected.companionUUID())) return selected;
        }
        CompanionRecord first = null;
        for (CompanionRecord record : roster.companions.values()) {
            if (!SettlementCompanionManager.isResident(currentServer, record.companionUUID())) {
                first = record;
                break;
            }
        }
        if (first == null) return null;
        roster.selectedCompanionUUID = first.companionUUID();
        m_77762_();
        return first;
    }

    public UUID getSelectedCompanionUUID(UUID ownerUUID) {
        CompanionRecord record = getSelectedCompanion(ownerUUID);
        return record == null ? null : record.companionUUID();
    }

    /**
     * Refuses unknown companions and residents. It returns true even when the companion was
     * already selected, but only flags a change when the selection actually moves.
     */
    public boolean setSelectedCompanion(UUID ownerUUID, UUID companionUUID) {
        if (ownerUUID == null || companionUUID == null) {
            return false;
        }
        PlayerRoster roster = rosters.get(ownerUUID);
        if (roster == null || !roster.companions.containsKey(companionUUID)) {
            return false;
        }
        if (SettlementCompanionManager.isResident(currentServer, companionUUID)) return false;
        if (!companionUUID.equals(roster.selectedCompanionUUID)) {
            roster.selectedCompanionUUID = companionUUID;
            m_77762_();
        }
        return true;
    }

    /**
     * Spans all owners and includes residents and dismissed companions, unlike `getCompanions`;
     * the returned list is unmodifiable.
     */
    public List<CompanionRecord> getAllTrackedCompanions() {
        List<CompanionRecord> result = new ArrayList<>();
        for (PlayerRoster roster : rosters.values()) {
            result.addAll(roster.companions.values());
        }
        return List.copyOf(result);
    }

    /**
     * Non-resident companions in insertion order. Family, village and dismissed companions are all
     * included.
     */
    public List<CompanionRecord> getCompanions(UUID ownerUUID) {
        PlayerRoster roster = rosters.get(ownerUUID);
        if (roster == null || roster.companions.isEmpty()) {
            return List.of();
        }
        List<CompanionRecord> active = new ArrayList<>();
        for (CompanionRecord record : roster.companions.values()) {
            if (!SettlementCompanionManager.isResident(currentServer, record.companionUUID())) active.add(record);
        }
        return List.copyOf(active);
    }

    /**
     * Buckets the non-resident companions in insertion order. Family membership wins over village
     * membership, and village membership wins over ordinary. Example: records in the order O1, F1,
     * V1, O2 give slot 1 = O1, slot 2 = O2, slot 6 = F1 and slot 1000 = V1, while slots 3 to 5, 7
     * to 999 and 1001 onward return null.
     */
    public CompanionRecord getCompanionBySlot(UUID ownerUUID, int oneBasedSlot) {
        if (oneBasedSlot < 1) {
            return null;
        }
        PlayerRoster roster = rosters.get(ownerUUID);
        if (roster == null) {
            return null;
        }

        // Slots 1-5 hold ordinary companions, 6 and up family members, 1000 and up village recruits.
        List<CompanionRecord> ordinary = new ArrayList<>();
        List<CompanionRecord> family = new ArrayList<>();
        List<CompanionRecord> villagers = new ArrayList<>();
        for (CompanionRecord record : roster.companions.values()) {
            if (SettlementCompanionManager.isResident(currentServer, record.companionUUID())) continue;
            if (roster.familyCompanionUUIDs.contains(record.companionUUID())) family.add(record);
            else if (roster.villageCompanionUUIDs.contains(record.companionUUID())) villagers.add(record);
            else ordinary.add(record);
        }

        // Checked first, because slot numbers of 1000 and up would otherwise fall into the family
        // branch below.
        if (oneBasedSlot >= VILLAGE_SLOT_START) {
            int index = oneBasedSlot - VILLAGE_SLOT_START;
            return index < villagers.size() ? villagers.get(index) : null;
        }

        if (oneBasedSlot <= MAX_ROSTER_SLOTS) {
            int index = oneBasedSlot - 1;
            return index < ordinary.size() ? ordinary.get(index) : null;
        }

        // Maps slot 6 to family index 0; for example, slot 7 gives 7 - 5 - 1 = 1, the second
        // family member.
        int familyIndex = oneBasedSlot - MAX_ROSTER_SLOTS - 1;
        return familyIndex >= 0 && familyIndex < family.size() ? family.get(familyIndex) : null;
    }

    /**
     * Inverse of `getCompanionBySlot`. It walks the same insertion order with the same
     * family-before-village precedence and advances one counter per bucket. Each counter starts
     * one below its bucket's first slot, so the first match in a bucket returns 1, 6 or 1000.
     * Residents and unknown companions give -1.
     */
    public int getSlotOfCompanion(UUID ownerUUID, UUID companionUUID) {
        if (companionUUID == null) {
            return -1;
        }
        PlayerRoster roster = rosters.get(ownerUUID);
        if (roster == null) {
            return -1;
        }
        int ordinarySlot = 0;
        int familySlot = MAX_ROSTER_SLOTS;
        int villageSlot = VILLAGE_SLOT_START - 1;
        for (CompanionRecord record : roster.companions.values()) {
            if (SettlementCompanionManager.isResident(currentServer, record.companionUUID())) continue;
            boolean family = roster.familyCompanionUUIDs.contains(record.companionUUID());
            if (family) {
                familySlot++;
                if (companionUUID.equals(record.companionUUID())) {
                    return familySlot;
                }
            } else if (roster.villageCompanionUUIDs.contains(record.companionUUID())) {
                villageSlot++;
                if (companionUUID.equals(record.companionUUID())) {
                    return villageSlot;
                }
            } else {
                ordinarySlot++;
                if (companionUUID.equals(record.companionUUID())) {
                    return ordinarySlot;
                }
            }
        }
        return -1;
    }

    /**
     * Same count as the size of `getCompanions`, so residents are excluded while family, village
     * and dismissed companions are counted.
     */
    public int getOwnedCompanionCount(UUID ownerUUID) {
        PlayerRoster roster = rosters.get(ownerUUID);
        return getCompanions(ownerUUID).size();
    }

    /**
     * Only ordinary, non-resident companions use up unlocked slots. Dismissed companions still
     * count, because they stay in `companions`.
     */
    public int getSlotConsumingCompanionCount(UUID ownerUUID) {
        PlayerRoster roster = rosters.get(ownerUUID);
        if (roster == null) return 0;
        int count = 0;
        for (UUID companionUUID : roster.companions.keySet()) {
            if (!SettlementCompanionManager.isResident(currentServer, companionUUID)
                    && !roster.familyCompanionUUIDs.contains(companionUUID)
                    && !roster.villageCompanionUUIDs.contains(companionUUID)) count++;
        }
        return count;
    }

    /**
     * Creates the owner's roster if it is missing, which flags a change even when the companion
     * turns out to be unknown and false is returned. Village membership is left as it is, but
     * family takes precedence in slot numbering anyway.
     */
    public boolean markFamilyCompanion(UUID ownerUUID, UUID companionUUID) {
        if (ownerUUID == null || companionUUID == null) return false;
        PlayerRoster roster = getOrCreateRoster(ownerUUID);
        if (!roster.companions.containsKey(companionUUID)) return false;
        if (roster.familyCompanionUUIDs.add(companionUUID)) m_77762_();
        return true;
    }

    public boolean isFamilyCompanion(UUID ownerUUID, UUID companionUUID) {
        PlayerRoster roster = rosters.get(ownerUUID);
        return roster != null && companionUUID != null && roster.familyCompanionUUIDs.contains(companionUUID);
    }

    /**
     * Family membership is dropped first, because the slot methods check family before village.
     * Without this, a companion in both sets would keep behaving as family.
     */
    public boolean markVillageCompanion(UUID ownerUUID, UUID companionUUID) {
        PlayerRoster roster = getOrCreateRoster(ownerUUID);
        if (!roster.companions.containsKey(companionUUID)) return false;
        roster.familyCompanionUUIDs.remove(companionUUID);
        if (roster.villageCompanionUUIDs.add(companionUUID)) m_77762_();
        return true;
    }

    public boolean isVillageCompanion(UUID ownerUUID, UUID companionUUID) {
        PlayerRoster roster = rosters.get(ownerUUID);
        return roster != null && roster.villageCompanionUUIDs.contains(companionUUID);
    }

    /**
     * Visits every tracked companion that is not dismissed; residents are included. Matching pairs
     * are collected before any callback runs, so `action` may change the rosters without
     * disturbing the iteration.
     */
    public void forEachActiveCompanion(java.util.function.BiConsumer<UUID, CompanionRecord> action) {
        List<Map.Entry<UUID, CompanionRecord>> active = new ArrayList<>();
        for (Map.Entry<UUID, PlayerRoster> entry : rosters.entrySet()) {
            PlayerRoster roster = entry.getValue();
            for (CompanionRecord record : roster.companions.values()) {
                if (!roster.dismissedCompanionData.containsKey(record.companionUUID())) {
                    active.add(Map.entry(entry.getKey(), record));
                }
            }
        }
        for (Map.Entry<UUID, CompanionRecord> entry : active) {
            action.accept(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Counts residents and dismissed companions as owned, because it only checks the master map.
     */
    public boolean ownsCompanion(UUID ownerUUID, UUID companionUUID) {
        PlayerRoster roster = rosters.get(ownerUUID);
        return roster != null && companionUUID != null && roster.companions.containsKey(companionUUID);
    }

    /**
     * The comparison ignores case and trims the candidate name, but checks only non-resident
     * companions. A resident's name is therefore not treated as taken.
     */
    public boolean hasCompanionName(UUID ownerUUID, String name) {
        if (name == null || name.isBlank()) return false;
        for (CompanionRecord record : getCompanions(ownerUUID)) {
            if (record.displayName() != null && record.displayName().equalsIgnoreCase(name.trim())) return true;
        }
        return false;
    }

    /**
     * Replaces only the display name and keeps position and every other field. If the companion is
     * dismissed, a copy of its stored entity data gets the new name as a serialized text component
     * and made visible, so a respawned entity carries the new name. The data is always flagged as
     * changed, even when the name is the same.
     */
    public boolean renameCompanion(UUID ownerUUID, UUID companionUUID, String displayName) {
        if (ownerUUID == null || companionUUID == null || displayName == null || displayName.isBlank()) return false;
        PlayerRoster roster = rosters.get(ownerUUID);
        if (roster == null) return false;
        CompanionRecord old = roster.companions.get(companionUUID);
        if (old == null) return false;
        String resolvedName = displayName.trim();
        CompanionRecord updated = new CompanionRecord(
                old.companionUUID(),
                old.dimension(),
                old.x(),
                old.y(),
                old.z(),
                resolvedName,
                old.race(),
                old.companionClass());
        roster.companions.put(companionUUID, updated);
        CompoundTag dismissed = roster.dismissedCompanionData.get(companionUUID);
        if (dismissed != null) {
            CompoundTag updatedDismissed = dismissed.m_6426_();
            updatedDismissed.m_128359_("CustomName", Component.Serializer.m_130703_(Component.m_237113_(resolvedName)));
            updatedDismissed.m_128379_("CustomNameVisible", true);
            roster.dismissedCompanionData.put(companionUUID, updatedDismissed);
        }
        m_77762_();
        return true;
    }

    public boolean isDismissed(UUID ownerUUID, UUID companionUUID) {
        PlayerRoster roster = rosters.get(ownerUUID);
        return roster != null && companionUUID != null && roster.dismissedCompanionData.containsKey(companionUUID);
    }

    /**
     * Never returns null. Callers get a copy, or an empty tag when nothing is stored, so editing
     * the result cannot alter the saved snapshot.
     */
    public CompoundTag getRecoverySnapshot(UUID ownerUUID, UUID companionUUID) {
        PlayerRoster roster = rosters.get(ownerUUID);
        if (roster == null) {
            return new CompoundTag();
        }
        CompoundTag saved = roster.recoverySnapshots.get(companionUUID);
        return saved == null ? new CompoundTag() : saved.m_6426_();
    }

    /**
     * Same copy-or-empty contract as `getRecoverySnapshot`, used for status while the entity is
     * unloaded.
     */
    public CompoundTag getRemoteSummary(UUID ownerUUID, UUID companionUUID) {
        PlayerRoster roster = rosters.get(ownerUUID);
        if (roster == null || companionUUID == null) return new CompoundTag();
        CompoundTag data = roster.remoteSummaries.get(companionUUID);
        return data == null ? new CompoundTag() : data.m_6426_();
    }

    /**
     * Unlike the two getters above, this returns null rather than an empty tag when nothing is
     * stored, so callers must check for null.
     */
    public CompoundTag getDismissedCompanionData(UUID ownerUUID, UUID companionUUID) {
        PlayerRoster roster = rosters.get(ownerUUID);
        if (roster == null || companionUUID == null) {
            return null;
        }
        CompoundTag stored = roster.dismissedCompanionData.get(companionUUID);
        return stored == null ? null : stored.m_6426_();
    }

    /**
     * Rejects empty data and untracked companions. It stores a copy, so the caller's tag can be
     * changed later without affecting the saved data.
     */
    public boolean setDismissedCompanionData(UUID ownerUUID, UUID companionUUID, CompoundTag entityData) {
        if (ownerUUID == null || companionUUID == null || entityData == null || entityData.m_128456_()) {
            return false;
        }
        PlayerRoster roster = rosters.get(ownerUUID);
        if (roster == null || !roster.companions.containsKey(companionUUID)) {
            return false;
        }
        roster.dismissedCompanionData.put(companionUUID, entityData.m_6426_());
        m_77762_();
        return true;
    }

    public boolean clearDismissedCompanionData(UUID ownerUUID, UUID companionUUID) {
        PlayerRoster roster = rosters.get(ownerUUID);
        if (roster == null || companionUUID == null) {
            return false;
        }
        if (roster.dismissedCompanionData.remove(companionUUID) == null) {
            return false;
        }
        m_77762_();
        return true;
    }

    /**
     * The effective count is never below the number of slot-consuming companions, and is clamped
     * to 1..5. Example: stored 2 with 4 ordinary companions gives 4; with 7 ordinary companions it
     * gives 5. An owner with no roster gets the default of 1.
     */
    public int getUnlockedSlots(UUID ownerUUID) {
        PlayerRoster roster = rosters.get(ownerUUID);
        if (roster == null) {
            return DEFAULT_UNLOCKED_SLOTS;
        }
        return clampSlots(Math.max(roster.unlockedSlots, getSlotConsumingCompanionCount(ownerUUID)));
    }

    /**
     * Example: 2 slot-consuming companions and 3 effective slots give true; 3 and 3 give false.
     */
    public boolean hasAvailableSlot(UUID ownerUUID) {
        return getSlotConsumingCompanionCount(ownerUUID) < getUnlockedSlots(ownerUUID);
    }

    /**
     * The requested count is clamped to 1..5, then raised to at least the current number of
     * slot-consuming companions, so unlocking can never drop below what is already in use.
     * Example: 2 companions and a request of 0 store 2; a request of 9 stores 5. Returns the
     * stored value.
     */
    public int setUnlockedSlots(UUID ownerUUID, int requestedSlots) {
        if (ownerUUID == null) {
            return 0;
        }
        PlayerRoster roster = getOrCreateRoster(ownerUUID);
        int minimum = Math.max(1, getSlotConsumingCompanionCount(ownerUUID));
        int resolved = Math.max(minimum, clampSlots(requestedSlots));
        if (roster.unlockedSlots != resolved) {
            roster.unlockedSlots = resolved;
            m_77762_();
        }
        return roster.unlockedSlots;
    }

    /**
     * Works from the effective count rather than the stored field. Example: an effective 3 becomes
     * 4 and returns true, while 5 returns false without changing anything.
     */
    public boolean unlockNextSlot(UUID ownerUUID) {
        if (ownerUUID == null) {
            return false;
        }
        int current = getUnlockedSlots(ownerUUID);
        if (current >= MAX_ROSTER_SLOTS) {
            return false;
        }
        setUnlockedSlots(ownerUUID, current + 1);
        return true;
    }

    /**
     * Membership sets and dismissed data are cleared even when no record existed, but only a real
     * removal flags a change. The new selection is simply the first remaining record, which may be
     * a resident; `getSelectedCompanion` corrects that on the next read.
     */
    public boolean removeCompanion(UUID ownerUUID, UUID companionUUID) {
        PlayerRoster roster = rosters.get(ownerUUID);
        if (roster == null || companionUUID == null) {
            return false;
        }
        CompanionRecord removed = roster.companions.remove(companionUUID);
        roster.dismissedCompanionData.remove(companionUUID);
        roster.familyCompanionUUIDs.remove(companionUUID);
        roster.villageCompanionUUIDs.remove(companionUUID);
        if (removed == null) {
            return false;
        }
        if (companionUUID.equals(roster.selectedCompanionUUID)) {
            roster.selectedCompanionUUID = roster.companions.isEmpty() ? null : roster.companions.values().iterator().next().companionUUID();
        }
        m_77762_();
        return true;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        CompoundTag rosterRoot = new CompoundTag();
        for (Map.Entry<UUID, PlayerRoster> ownerEntry : rosters.entrySet()) {
            PlayerRoster roster = ownerEntry.getValue();
            CompoundTag rosterTag = new CompoundTag();
            // Clamped again on write, so the saved value always stays within 1..5.
            rosterTag.m_128405_("UnlockedSlots", clampSlots(roster.unlockedSlots));
            if (roster.selectedCompanionUUID != null) {
                rosterTag.m_128362_("SelectedCompanionUUID", roster.selectedCompanionUUID);
            }

            ListTag companionList = new ListTag();
            for (CompanionRecord record : roster.companions.values()) {
                CompoundTag recordTag = saveRecord(record);
                if (roster.familyCompanionUUIDs.contains(record.companionUUID())) {
                    recordTag.m_128379_("FamilyCompanion", true);
                }
                if (roster.villageCompanionUUIDs.contains(record.companionUUID())) {
                    recordTag.m_128379_("VillageCompanion", true);
                }
                CompoundTag dismissedData = roster.dismissedCompanionData.get(record.companionUUID());
                if (dismissedData != null && !dismissedData.m_128456_()) {
                    recordTag.m_128379_("Dismissed", true);
                    recordTag.m_128365_("DismissedEntityData", dismissedData.m_6426_());
                }
                CompoundTag backup = roster.recoverySnapshots.get(record.companionUUID());
                if (backup != null && !backup.m_128456_()) {
                    recordTag.m_128365_("RecoverySnapshot", backup.m_6426_());
                }
                CompoundTag snapshot = roster.remoteSummaries.get(record.companionUUID());
                if (snapshot != null && !snapshot.m_128456_()) {
                    recordTag.m_128365_("RemoteSummary", snapshot.m_6426_());
                }
                companionList.add(recordTag);
            }
            rosterTag.m_128365_("CompanionList", companionList);
            rosterRoot.m_128365_(ownerEntry.getKey().toString(), rosterTag);
        }
        tag.m_128365_("Rosters", rosterRoot);
        return tag;
    }

    /**
     * Runs without a server, so no resident checks are possible here. An owner key that is not a
     * valid UUID makes `UUID.fromString` throw `IllegalArgumentException`, and the catch skips
     * that owner without failing the whole load.
     */
    public static CompanionTrackerData load(CompoundTag tag) {
        CompanionTrackerData data = new CompanionTrackerData();
        if (tag.m_128425_("Rosters", 10)) {
            CompoundTag rosterRoot = tag.m_128469_("Rosters");
            for (String ownerString : rosterRoot.m_128431_()) {
                try {
                    UUID ownerUUID = UUID.fromString(ownerString);
                    CompoundTag rosterTag = rosterRoot.m_128469_(ownerString);
                    // A missing slot count falls back to the default of one.
                    int unlockedSlots = rosterTag.m_128425_("UnlockedSlots", 3)
                            ? rosterTag.m_128451_("UnlockedSlots")
                            : DEFAULT_UNLOCKED_SLOTS;
                    PlayerRoster roster = new PlayerRoster(clampSlots(unlockedSlots));
                    if (rosterTag.m_128403_("SelectedCompanionUUID")) {
                        roster.selectedCompanionUUID = rosterTag.m_128342_("SelectedCompanionUUID");
                    }

                    if (rosterTag.m_128425_("CompanionList", 9)) {
                        ListTag companionList = rosterTag.m_128437_("CompanionList", 10);
                        for (int index = 0; index < companionList.size(); index++) {
                            // Entries without a companion UUID produce null and are skipped along
                            // with all their extra data.
                            CompanionRecord record = loadRecord(companionList.m_128728_(index));
                            if (record != null) {
                                roster.companions.put(record.companionUUID(), record);
                                CompoundTag recordTag = companionList.m_128728_(index);
                                if (recordTag.m_128425_("RecoverySnapshot", 10)) {
                                    roster.recoverySnapshots.put(record.companionUUID(), recordTag.m_128469_("RecoverySnapshot").m_6426_());
                                }
                                if (recordTag.m_128425_("RemoteSummary", 10)) {
                                    roster.remoteSummaries.put(record.companionUUID(), recordTag.m_128469_("RemoteSummary").m_6426_());
                                }
                                if (recordTag.m_128471_("VillageCompanion")) {
                                    roster.villageCompanionUUIDs.add(record.companionUUID());
                                }
                                if (recordTag.m_128471_("FamilyCompanion")) {
                                    roster.familyCompanionUUIDs.add(record.companionUUID());
                                }
                                // An entry only counts as dismissed when it has both the flag and
                                // the stored entity data.
                                if (recordTag.m_128471_("Dismissed") && recordTag.m_128425_("DismissedEntityData", 10)) {
                                    roster.dismissedCompanionData.put(record.companionUUID(), recordTag.m_128469_("DismissedEntityData").m_6426_());
                                }
                            }
                        }
                    }

                    // A selection pointing at a companion that is not in the saved list is
                    // replaced by the first loaded companion, or null when there is none.
                    if (roster.selectedCompanionUUID == null || !roster.companions.containsKey(roster.selectedCompanionUUID)) {
                        roster.selectedCompanionUUID = roster.companions.isEmpty() ? null : roster.companions.values().iterator().next().companionUUID();
                    }
                    // Raises the stored count to the number of slot-consuming companions, capped
                    // at five, so saved data never shows fewer slots than are in use. Residents
                    // count here, because no server is available.
                    roster.unlockedSlots = Math.max(roster.unlockedSlots, Math.min(MAX_ROSTER_SLOTS, countSlotConsumingCompanions(roster)));
                    data.rosters.put(ownerUUID, roster);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }

        // Older saves stored a single companion record per owner.
        if (tag.m_128425_("Companions", 10)) {
            // Only owners with no roster from the new layout are converted. Each becomes a
            // single-companion roster with that companion selected and the default slot count.
            CompoundTag legacyRecords = tag.m_128469_("Companions");
            for (String ownerString : legacyRecords.m_128431_()) {
                try {
                    UUID ownerUUID = UUID.fromString(ownerString);
                    if (data.rosters.containsKey(ownerUUID)) {
                        continue;
                    }
                    CompoundTag recordTag = legacyRecords.m_128469_(ownerString);
                    CompanionRecord record = loadRecord(recordTag);
                    if (record == null) {
                        continue;
                    }
                    PlayerRoster roster = new PlayerRoster(DEFAULT_UNLOCKED_SLOTS);
                    roster.companions.put(record.companionUUID(), record);
                    roster.selectedCompanionUUID = record.companionUUID();
                    data.rosters.put(ownerUUID, roster);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return data;
    }

    /**
     * Creating a roster flags a change, so even a call that fails afterwards leaves the new, empty
     * roster to be saved.
     */
    private PlayerRoster getOrCreateRoster(UUID ownerUUID) {
        return rosters.computeIfAbsent(ownerUUID, ignored -> {
            m_77762_();
            return new PlayerRoster(DEFAULT_UNLOCKED_SLOTS);
        });
    }

    /**
     * Null text fields are written as empty strings.
     */
    private static CompoundTag saveRecord(CompanionRecord record) {
        CompoundTag recordTag = new CompoundTag();
        recordTag.m_128362_("CompanionUUID", record.companionUUID());
        recordTag.m_128359_("Dimension", safeString(record.dimension()));
        recordTag.m_128347_("X", record.x());
        recordTag.m_128347_("Y", record.y());
        recordTag.m_128347_("Z", record.z());
        recordTag.m_128359_("DisplayName", safeString(record.displayName()));
        recordTag.m_128359_("Race", safeString(record.race()));
        recordTag.m_128359_("Class", safeString(record.companionClass()));
        return recordTag;
    }

    /**
     * Only the companion UUID is required. Any other missing key is read back as the tag's default
     * value, not as null.
     */
    private static CompanionRecord loadRecord(CompoundTag recordTag) {
        if (recordTag == null || !recordTag.m_128403_("CompanionUUID")) {
            return null;
        }
        return new CompanionRecord(
                recordTag.m_128342_("CompanionUUID"),
                recordTag.m_128461_("Dimension"),
            recordTag.m_128459_("X"),
            recordTag.m_128459_("Y"),
            recordTag.m_128459_("Z"),
                recordTag.m_128461_("DisplayName"),
                recordTag.m_128461_("Race"),
                recordTag.m_128461_("Class"));
    }

    /**
     * Counterpart of `getSlotConsumingCompanionCount` for `load`, which has no server. It
     * therefore skips the resident check and counts residents too.
     */
    private static int countSlotConsumingCompanions(PlayerRoster roster) {
        if (roster == null) {
            return 0;
        }
        int count = 0;
        for (UUID companionUUID : roster.companions.keySet()) {
            if (!roster.familyCompanionUUIDs.contains(companionUUID) && !roster.villageCompanionUUIDs.contains(companionUUID)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Example: 0 becomes 1, 3 stays 3 and 9 becomes 5.
     */
    private static int clampSlots(int value) {
        return Math.max(1, Math.min(MAX_ROSTER_SLOTS, value));
    }

    private static String safeString(String value) {
        return value == null ? "" : value;
    }
}
