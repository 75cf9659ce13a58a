/*
 * Moves companions between a player's roster in CompanionTrackerData and settlement residency in
 * SettlementResidentData, and recovers stored visitor records. transferIn finds the companion in
 * the roster or in the encounter list under the player's "PlayerPersisted" tag. It gets a live
 * entity through ensureActive, brings it into the player's level, clears its activities with
 * prepareForSettlement and registers it as a resident. transferOut reverses this; for
 * encounter-origin companions it keeps a backup in the encounter list until roster registration is
 * confirmed, then deletes it. repairVisitorRoster rebuilds a roster entry from one such record,
 * spawning it from its saved entity data when no live owned copy is found.
 */
package com.galrinor.settlement;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.CompanionRosterActionC2S;
import com.galrinor.registry.ModEntities;
import com.galrinor.world.CompanionRosterManager;
import com.galrinor.world.CompanionTrackerData;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class SettlementCompanionManager {
    /**
     * Key of the encounter list inside the player's "PlayerPersisted" compound; records carry
     * EncounterUuid and Name, and transferOut also writes Race, Class and an Entity snapshot.
     */
    private static final String ENCOUNTERS = "DMZEncounterAllies";

    private SettlementCompanionManager() {}

    /**
     * A null server or UUID yields false without reading the resident store.
     */
    public static boolean isResident(MinecraftServer server, UUID uuid) {
        return server != null && uuid != null && SettlementResidentData.get(server).isResident(uuid);
    }

    /**
     * The two helpers below put the list and the compound back after editing rather than relying
     * on this reference.
     */
    public static ListTag encounterRecords(ServerPlayer player) {
        CompoundTag persistent = player.getPersistentData().m_128469_("PlayerPersisted");
        return persistent.m_128437_(ENCOUNTERS, 10);
    }

    /**
     * Linear scan returning the first record whose EncounterUuid equals the UUID; records without
     * that key are skipped, and null means no match.
     */
    public static CompoundTag findEncounter(ServerPlayer player, UUID uuid) {
        ListTag records = encounterRecords(player);
        for (int i = 0; i < records.size(); i++) {
            CompoundTag tag = records.m_128728_(i);
            if (tag.m_128403_("EncounterUuid") && tag.m_128342_("EncounterUuid").equals(uuid)) return tag;
        }
        return null;
    }

    /**
     * Returns an owned live companion, searching every level first; only if none is found is a
     * dismissed roster companion summoned, and then the levels are searched again because the
     * summon result carries no entity.
     */
    public static CompanionEntity ensureActive(ServerPlayer player, UUID uuid) {
        if (player == null || uuid == null || player.f_8924_ == null) return null;
        CompanionEntity companion = null;
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            Entity entity = level.m_8791_(uuid);
            if (entity instanceof CompanionEntity found && found.isOwnedBy(player)) {
                companion = found;
                break;
            }
        }
        if (companion != null) return companion;

        CompanionTrackerData data = CompanionTrackerData.get(player.f_8924_);
        // A companion that is not on the player's roster, or is not dismissed, is never summoned
        // here, so an unloaded encounter companion or an unloaded active one yields null.
        if (!data.ownsCompanion(player.m_20148_(), uuid) || !data.isDismissed(player.m_20148_(), uuid)) return null;
        CompanionRosterManager.SummonResult result = CompanionRosterManager.summonDismissedCompanion(player, uuid);
        // ALREADY_ACTIVE is accepted as well; the second search then decides whether an entity is
        // actually returned.
        if (result != CompanionRosterManager.SummonResult.SUMMONED && result != CompanionRosterManager.SummonResult.ALREADY_ACTIVE) {
            return null;
        }
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            Entity entity = level.m_8791_(uuid);
            if (entity instanceof CompanionEntity found && found.isOwnedBy(player)) return found;
        }
        return null;
    }

    /**
     * Refuses companions not owned by the player, dead, knocked out or on a mining trip; otherwise
     * ends each running activity, turns off following, staying and wandering, clears the three
     * settlement flags and finishes with the m_21573_().m_26573_() call.
     */
    public static boolean prepareForSettlement(CompanionEntity companion, ServerPlayer player) {
        if (companion == null || player == null || !companion.isOwnedBy(player)) return false;
        if (companion.isCompanionDead() || companion.isKnockedOut() || companion.isMiningTripActive()) return false;
        if (companion.m_5803_()) companion.m_5796_();
        if (companion.isMeditating()) companion.stopMeditationForOwner(player);
        if (companion.isFarming()) companion.setFarming(false);
        if (companion.isSparring()) companion.endSparCombat();
        // Charging and encounter combat are stopped without a check, unlike the activities above.
        companion.stopChargingForOwner(player);
        companion.stopEncounterCombat();
        companion.setFollowEnabled(player, false);
        companion.setStaying(false);
        companion.m_21557_(false);
        companion.m_20242_(false);
        companion.setWandering(false);
        companion.getPersistentData().m_128379_("DMZSettlementFollow", false);
        companion.getPersistentData().m_128379_("DMZSettlementGoHome", false);
        companion.getPersistentData().m_128379_("DMZSettlementGoWork", false);
        companion.m_21573_().m_26573_();
        return true;
    }

    public static boolean transferIn(ServerPlayer player, UUID uuid, UUID settlementId) {
        if (uuid == null || settlementId == null || player == null) return false;
        SettlementResidentData residents = SettlementResidentData.get(player.f_8924_);
        SettlementResidentData.Resident existing = residents.getResident(uuid);
        // An existing resident passes only if it belongs to this player and this settlement, so
        // the same call can re-summon a current resident; a resident of another owner or
        // settlement blocks the transfer.
        if (existing != null && (!existing.ownerId().equals(player.m_20148_()) || !existing.settlementId().equals(settlementId))) return false;

        SettlementResidentData.Origin origin;
        String name;
        CompanionTrackerData trackerData = CompanionTrackerData.get(player.f_8924_);
        CompanionTrackerData.CompanionRecord rosterMatch = null;
        // A roster entry takes precedence over an encounter record; origin and display name come
        // from whichever source matches.
        for (CompanionTrackerData.CompanionRecord record : trackerData.getCompanions(player.m_20148_())) {
            if (uuid.equals(record.companionUUID())) {
                rosterMatch = record;
                break;
            }
        }
        if (rosterMatch != null) {
            origin = SettlementResidentData.Origin.CREATED;
            name = rosterMatch.displayName();
        } else {
            CompoundTag encounter = findEncounter(player, uuid);
            if (encounter == null) return false;
            origin = SettlementResidentData.Origin.ENCOUNTER;
            name = encounter.m_128461_("Name");
        }

        // Because ensureActive summons only dismissed roster companions, an unloaded encounter
        // companion fails here with the message below.
        CompanionEntity companion = ensureActive(player, uuid);
        if (companion == null) {
            player.m_213846_(Component.m_237113_(name + " could not be summoned. Check that the companion is available and not lost in an unloaded area."));
            return false;
        }
        // In another level the companion is moved with m_5489_, and the entity it returns is used
        // from here on and must still be an owned CompanionEntity.
        if (companion.m_9236_() != player.m_284548_()) {
            Entity moved = companion.m_5489_(player.m_284548_());
            if (!(moved instanceof CompanionEntity movedCompanion) || !movedCompanion.isOwnedBy(player)) {
                player.m_213846_(Component.m_237113_(name + " could not move into this settlement dimension."));
                return false;
            }
            companion = movedCompanion;
        }
        if (!prepareForSettlement(companion, player)) {
            player.m_213846_(Component.m_237113_(name + " cannot join while dead, knocked out, or on a mining trip."));
            return false;
        }
        // The companion is given the player's position plus 1.5 on X and Z before its home is set
        // from its current position; wandering is turned back on after prepareForSettlement
        // switched it off.
        companion.m_6021_(player.m_20185_() + 1.5D, player.m_20186_(), player.m_20189_() + 1.5D);
        companion.setHomeToCurrentPosition();
        companion.setWandering(true);
        if (existing == null) {
            // A companion flagged DMZSettlementRecruited is stored as ENCOUNTER even when it was
            // found in the roster, so transferOut later takes the encounter branch for it.
            if (companion.getPersistentData().m_128471_("DMZSettlementRecruited")) origin = SettlementResidentData.Origin.ENCOUNTER;
            // Only a new resident is registered; by this point the companion has already been
            // moved and prepared even if registration fails.
            if (!residents.register(new SettlementResidentData.Resident(uuid, player.m_20148_(), settlementId, origin, name, "resident", null))) {
                return false;
            }
        }
        player.m_213846_(Component.m_237113_(name + (existing == null ? " assigned to the settlement and summoned." : " returned to the settlement and is ready to move.")));
        return true;
    }

    /**
     * Requires a resident owned by this player whose entity is loaded in some level, alive and not
     * knocked out.
     */
    public static boolean transferOut(ServerPlayer player, UUID uuid) {
        SettlementResidentData residents = SettlementResidentData.get(player.f_8924_);
        SettlementResidentData.Resident resident = residents.getResident(uuid);
        if (resident == null || !resident.ownerId().equals(player.m_20148_())) return false;

        CompanionEntity companion = null;
        for (ServerLevel level : player.f_8924_.m_129785_()) {
            Entity entity = level.m_8791_(uuid);
            if (entity instanceof CompanionEntity found && found.isOwnedBy(player)) {
                companion = found;
                break;
            }
        }
        if (companion == null || companion.isCompanionDead() || companion.isKnockedOut()) {
            player.m_213846_(Component.m_237113_(resident.name() + " must be alive and loaded before transferring to your roster."));
            return false;
        }
        CompanionTrackerData trackerData = CompanionTrackerData.get(player.f_8924_);
        // Only CREATED residents that are neither family nor village companions need a free roster
        // slot; ENCOUNTER residents skip this check.
        if (resident.origin() == SettlementResidentData.Origin.CREATED
                && !trackerData.isFamilyCompanion(player.m_20148_(), uuid)
                && !trackerData.isVillageCompanion(player.m_20148_(), uuid)
                && !trackerData.hasAvailableSlot(player.m_20148_())) {
            player.m_213846_(Component.m_237113_("No available Companion slot to return " + resident.name() + "."));
            return false;
        }

        CompoundTag encounter = null;
        // For ENCOUNTER residents the entity's current data is saved into the encounter list
        // before any roster change, so the record survives a failed registration; a missing record
        // is rebuilt from the resident name and companion fields, with an empty Race when no
        // character is set.
        if (resident.origin() == SettlementResidentData.Origin.ENCOUNTER) {
            encounter = findEncounter(player, uuid);
            if (encounter == null) {
                encounter = new CompoundTag();
                encounter.m_128362_("EncounterUuid", uuid);
                encounter.m_128359_("Name", resident.name());
                encounter.m_128359_("Race", companion.getCompanionCharacter() == null ? "" : companion.getCompanionCharacter().getRaceName());
                encounter.m_128359_("Class", companion.getCompanionClass());
            }
            CompoundTag entityData = new CompoundTag();
            companion.m_20240_(entityData);
            encounter.m_128365_("Entity", entityData);
            saveEncounterBackup(player, encounter);

            // Mark the companion as a settlement recruit instead of an encounter ally.
            companion.getPersistentData().m_128379_("DMZSettlementRecruited", true);
            companion.getPersistentData().m_128473_("EncounterAlly");
            companion.getPersistentData().m_128379_("DMZVillageRecruit", true);
        }

        // ownsCompanion confirms that updateCompanion put the companion on the roster before the
        // resident entry is removed; on failure residency and the saved record both remain.
        trackerData.updateCompanion(companion);
        if (!trackerData.ownsCompanion(player.m_20148_(), uuid)) {
            player.m_213846_(Component.m_237113_("Could not register " + resident.name() + " in your Companion roster. Settlement transfer cancelled."));
            return false;
        }
        if (resident.origin() == SettlementResidentData.Origin.ENCOUNTER) trackerData.markVillageCompanion(player.m_20148_(), uuid);
        // The encounter record is deleted only after unregistering succeeds, and the former
        // visitor becomes the selected companion.
        if (residents.unregister(uuid, player.m_20148_()) == null) return false;
        if (resident.origin() == SettlementResidentData.Origin.ENCOUNTER) {
            removeEncounterBackup(player, uuid);
            trackerData.setSelectedCompanion(player.m_20148_(), uuid);
        }
        // Settlement flags and the rancher and fisherman timers are cleared, updateCompanion runs
        // again after these edits, and then the roster snapshot is sent to the player.
        companion.getPersistentData().m_128379_("DMZSettlementFollow", false);
        companion.getPersistentData().m_128379_("DMZSettlementGoHome", false);
        companion.getPersistentData().m_128379_("DMZSettlementGoWork", false);
        companion.getPersistentData().m_128473_("DMZRancherWorkingUntil");
        companion.getPersistentData().m_128473_("DMZFishermanWorkingUntil");
        companion.setStaying(false);
        companion.setWandering(true);
        trackerData.updateCompanion(companion);
        CompanionRosterActionC2S.sendSnapshot(player, false);
        player.m_213846_(Component.m_237113_(resident.name() + " returned to your Companion roster."));
        return true;
    }

    /**
     * Removes every record whose EncounterUuid matches and appends the tag's m_6426_ result, so
     * each UUID ends up with a single record at the end of the list.
     */
    private static void saveEncounterBackup(ServerPlayer player, CompoundTag encounter) {
        CompoundTag persistent = player.getPersistentData().m_128469_("PlayerPersisted");
        ListTag records = persistent.m_128437_(ENCOUNTERS, 10);
        UUID uuid = encounter.m_128342_("EncounterUuid");
        // Walking backward keeps the remaining indices valid while entries are removed.
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.m_128728_(i).m_128403_("EncounterUuid") && records.m_128728_(i).m_128342_("EncounterUuid").equals(uuid)) {
                records.remove(i);
            }
        }
        records.add(encounter.m_6426_());
        persistent.m_128365_(ENCOUNTERS, records);
        player.getPersistentData().m_128365_("PlayerPersisted", persistent);
    }

    /**
     * Removes every record for the UUID, not only the first, then writes the list and compound
     * back.
     */
    private static void removeEncounterBackup(ServerPlayer player, UUID uuid) {
        CompoundTag persistent = player.getPersistentData().m_128469_("PlayerPersisted");
        ListTag records = persistent.m_128437_(ENCOUNTERS, 10);
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.m_128728_(i).m_128403_("EncounterUuid") && records.m_128728_(i).m_128342_("EncounterUuid").equals(uuid)) {
                records.remove(i);
            }
        }
        persistent.m_128365_(ENCOUNTERS, records);
        player.getPersistentData().m_128365_("PlayerPersisted", persistent);
    }

    // Recovery: the stored visitor record is only removed after roster registration is verified.
    public static boolean repairVisitorRoster(ServerPlayer player, String query) {
        // A null player, server or query, or a blank query, returns false without any message.
        if (player == null || player.f_8924_ == null || query == null || query.isBlank()) return false;
        CompoundTag match = null;
        // Names are compared ignoring case against the trimmed query, e.g. records "Ana" and "ana"
        // both match "ana ", and two matches abort with no change, so the name must be unique
        // among records.
        for (int i = 0; i < encounterRecords(player).size(); i++) {
            CompoundTag candidate = encounterRecords(player).m_128728_(i);
            if (candidate.m_128461_("Name").equalsIgnoreCase(query.trim())) {
                if (match != null) {
                    player.m_213846_(Component.m_237113_("Multiple visitor records match that name. Recovery cancelled."));
                    return false;
                }
                match = candidate.m_6426_();
            }
        }
        // A matched record without EncounterUuid is reported as not found.
        if (match == null || !match.m_128403_("EncounterUuid")) {
            player.m_213846_(Component.m_237113_("No saved visitor record named " + query + " was found."));
            return false;
        }

        UUID companionId = match.m_128342_("EncounterUuid");
        SettlementResidentData residents = SettlementResidentData.get(player.f_8924_);
        // A current resident is refused here; its return to the roster goes through transferOut.
        if (residents.isResident(companionId)) {
            player.m_213846_(Component.m_237113_("That visitor is still a Settlement resident. Transfer them out first."));
            return false;
        }

        CompanionTrackerData tracker = CompanionTrackerData.get(player.f_8924_);
        CompanionEntity companion = null;
        for (ServerLevel candidateLevel : player.f_8924_.m_129785_()) {
            Entity entity = candidateLevel.m_8791_(companionId);
            if (entity instanceof CompanionEntity found && found.isOwnedBy(player)) {
                companion = found;
                break;
            }
        }
        boolean createdSnapshot = false;
        // With no owned live entity, the record's Entity snapshot is spawned in the player's
        // level; an empty snapshot cannot be restored.
        if (companion == null) {
            CompoundTag entityTag = match.m_128469_("Entity").m_6426_();
            if (entityTag.m_128456_()) {
                player.m_213846_(Component.m_237113_(match.m_128461_("Name") + "'s saved entity data is unavailable. Load their original chunk and retry."));
                return false;
            }
            // The snapshot's id is overwritten with the registry key of ModEntities.COMPANION, so
            // it is created as that type whatever id it held.
            entityTag.m_128359_("id", BuiltInRegistries.f_256780_.m_7981_(ModEntities.COMPANION.get()).toString());
            Entity loaded = EntityType.m_20645_(entityTag, player.m_284548_(), created -> created);
            if (!(loaded instanceof CompanionEntity restored)) {
                player.m_213846_(Component.m_237113_("The visitor snapshot could not be restored."));
                return false;
            }
            // The restored entity gets the record's UUID and the player as owner, so the roster
            // check by companionId can find it.
            restored.m_20084_(companionId);
            restored.setOwnerUUID(player.m_20148_());
            restored.getPersistentData().m_128473_("EncounterAlly");
            restored.getPersistentData().m_128379_("DMZVillageRecruit", true);
            restored.getPersistentData().m_128379_("DMZSettlementRecruited", true);
            restored.m_7678_(player.m_20185_() + 1.5D, player.m_20186_(), player.m_20189_() + 1.5D, player.m_146908_(), 0.0F);
            // No roster entry or record has been changed yet, so a failed spawn leaves every store
            // as it was.
            if (!player.m_284548_().m_7967_(restored)) {
                player.m_213846_(Component.m_237113_("Could not spawn the saved visitor. No roster records were removed."));
                return false;
            }
            companion = restored;
            createdSnapshot = true;
        }

        // The flags are set again because a live companion found by the search never passed
        // through the branch above.
        companion.getPersistentData().m_128473_("EncounterAlly");
        companion.getPersistentData().m_128379_("DMZVillageRecruit", true);
        companion.getPersistentData().m_128379_("DMZSettlementRecruited", true);
        tracker.updateCompanion(companion);
        // On failure the record is kept, but an entity spawned from the snapshot stays in the
        // world.
        if (!tracker.ownsCompanion(player.m_20148_(), companionId)) {
            player.m_213846_(Component.m_237113_("Visitor roster registration failed. Saved visitor record was kept."));
            return false;
        }
        tracker.markVillageCompanion(player.m_20148_(), companionId);
        tracker.setSelectedCompanion(player.m_20148_(), companionId);
        // The record goes only after the companion is marked as a village companion and selected,
        // then character and stats are synced and the roster snapshot is sent.
        removeEncounterBackup(player, companionId);
        companion.syncCompanionCharacter();
        companion.syncCompanionStats();
        CompanionRosterActionC2S.sendSnapshot(player, false);
        player.m_213846_(Component.m_237113_(
                companion.getCompanionDisplayName() + " recovered into your Companion roster"
                        + (createdSnapshot ? " from saved visitor data." : ".")));
        return true;
    }
}
