/*
 * Stores settlement residents per server as SavedData, keyed by companion UUID, along with their
 * assigned beds and a deceased set. Mutators other than register and markDeceased require the
 * caller's owner ID to match the stored one, and every successful change calls m_77762_ while
 * rejected calls return false or null without it. Beds and the deceased flag are written inside
 * each resident's saved entry, so they live and die with the resident record; load rebuilds all
 * three collections and skips malformed entries.
 */
package com.galrinor.settlement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class SettlementResidentData extends SavedData {
    private static final String DATA_NAME = "galrinor_settlement_residents";
    /**
     * LinkedHashMap keeps insertion order, so resident lists and the saved list come out in
     * registration order.
     */
    private final Map<UUID, Resident> residents = new LinkedHashMap<>();
    private final Map<UUID, BlockPos> beds = new LinkedHashMap<>();
    private final Set<UUID> deceased = new HashSet<>();

    public enum Origin { CREATED, ENCOUNTER }

    public record Resident(UUID companionId, UUID ownerId, UUID settlementId,
                           Origin origin, String name, String job, UUID homeId) {
        /**
         * Identity fields are mandatory; a missing one throws IllegalArgumentException, which load
         * relies on to skip bad entries.
         */
        public Resident {
            if (companionId == null || ownerId == null || settlementId == null || origin == null) {
                throw new IllegalArgumentException("Missing settlement resident identity");
            }
            name = name == null ? "" : name;
            // Null, "hunter" and "medic" (any case) are all stored as "resident", e.g. a job of
            // "Medic" becomes "resident".
            job = job == null || job.equalsIgnoreCase("hunter") || job.equalsIgnoreCase("medic")
                    ? "resident"
                    : job;
        }

        public Resident withJob(String updatedJob) {
            return new Resident(companionId, ownerId, settlementId, origin, name, updatedJob, homeId);
        }

        public Resident withHome(UUID updatedHome) {
            return new Resident(companionId, ownerId, settlementId, origin, name, job, updatedHome);
        }
    }

    public static SettlementResidentData get(MinecraftServer server) {
        // Returns the shared instance, using load for saved data and the no-argument constructor
        // when none exists under DATA_NAME.
        return server.m_129783_().m_8895_().m_164861_(
                SettlementResidentData::load,
                SettlementResidentData::new,
                DATA_NAME);
    }

    public Resident getResident(UUID companionId) {
        return residents.get(companionId);
    }

    public boolean isResident(UUID companionId) {
        // A null ID yields false instead of reaching the map.
        return companionId != null && residents.containsKey(companionId);
    }

    /**
     * Returns a read-only list of the residents of the given settlement.
     */
    public List<Resident> getResidents(UUID settlementId) {
        // Returns a freshly filtered list on each call, so later registrations do not appear in a
        // list already handed out.
        if (settlementId == null) return List.of();
        List<Resident> result = new ArrayList<>();
        for (Resident resident : residents.values()) {
            if (settlementId.equals(resident.settlementId())) result.add(resident);
        }
        return Collections.unmodifiableList(result);
    }

    public List<Resident> getOwnedResidents(UUID ownerId) {
        if (ownerId == null) return List.of();
        List<Resident> result = new ArrayList<>();
        for (Resident resident : residents.values()) {
            if (ownerId.equals(resident.ownerId())) result.add(resident);
        }
        return Collections.unmodifiableList(result);
    }

    public boolean isDeceased(UUID companionId) { return deceased.contains(companionId); }

    public void markDeceased(UUID companionId, boolean dead) {
        // Only registered companions can be marked; the add/remove result avoids flagging the data
        // as changed when nothing changed.
        if (!residents.containsKey(companionId)) return;
        boolean changed = dead ? deceased.add(companionId) : deceased.remove(companionId);
        if (changed) m_77762_();
    }

    public boolean register(Resident resident) {
        // Duplicate companion IDs are refused; an existing resident must be unregistered before it
        // can be registered again.
        if (resident == null || residents.containsKey(resident.companionId())) return false;
        residents.put(resident.companionId(), resident);
        m_77762_();
        return true;
    }

    public boolean rename(UUID companionId, UUID ownerId, String name) {
        Resident resident = residents.get(companionId);
        // A null, empty or whitespace-only name is rejected, as is a caller whose ID is not the
        // stored owner.
        if (resident == null || !resident.ownerId().equals(ownerId) || name == null || name.isBlank()) return false;
        residents.put(companionId, new Resident(companionId, resident.ownerId(), resident.settlementId(),
                resident.origin(), name, resident.job(), resident.homeId()));
        m_77762_();
        return true;
    }

    public boolean updateJob(UUID companionId, UUID ownerId, String job) {
        Resident resident = residents.get(companionId);
        // The new job still passes through the record constructor, so "hunter" or "medic" here is
        // saved as "resident".
        if (resident == null || !resident.ownerId().equals(ownerId) || job == null || job.isBlank()) return false;
        residents.put(companionId, resident.withJob(job));
        m_77762_();
        return true;
    }

    public boolean updateHome(UUID companionId, UUID ownerId, UUID homeId) {
        Resident resident = residents.get(companionId);
        // Unlike assignBed, a null home ID is accepted and leaves the stored bed untouched.
        if (resident == null || !resident.ownerId().equals(ownerId)) return false;
        residents.put(companionId, resident.withHome(homeId));
        m_77762_();
        return true;
    }

    public BlockPos getBed(UUID companionId) { return beds.get(companionId); }

    public boolean assignBed(UUID companionId, UUID ownerId, UUID homeId, BlockPos bed) {
        Resident resident = residents.get(companionId);
        if (resident == null || !resident.ownerId().equals(ownerId) || bed == null || homeId == null) return false;
        // A bed can belong to only one companion; re-assigning the same bed to its current holder
        // is allowed.
        for (Map.Entry<UUID, BlockPos> entry : beds.entrySet()) {
            if (!entry.getKey().equals(companionId) && bed.equals(entry.getValue())) return false;
        }
        // The bed and home are set together, keeping the rule that a stored bed has a non-null
        // home.
        beds.put(companionId, bed.m_7949_());
        residents.put(companionId, resident.withHome(homeId));
        m_77762_();
        return true;
    }

    public boolean clearBed(UUID companionId, UUID ownerId) {
        Resident resident = residents.get(companionId);
        if (resident == null || !resident.ownerId().equals(ownerId)) return false;
        beds.remove(companionId);
        // Clearing the bed also clears the home ID, matching load, which only restores a bed when
        // a home is present.
        residents.put(companionId, resident.withHome(null));
        m_77762_();
        return true;
    }

    /** Removes only this exact resident and owner relationship. */
    public Resident unregister(UUID companionId, UUID ownerId) {
        Resident resident = residents.get(companionId);
        // A mismatched owner leaves all three collections untouched and returns null.
        if (resident == null || !resident.ownerId().equals(ownerId)) return null;
        residents.remove(companionId);
        beds.remove(companionId);
        deceased.remove(companionId);
        m_77762_();
        return resident;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Resident item : residents.values()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Companion", item.companionId());
            entry.m_128362_("Owner", item.ownerId());
            entry.m_128362_("Settlement", item.settlementId());
            entry.m_128359_("Origin", item.origin().name());
            entry.m_128359_("Name", item.name());
            entry.m_128359_("Job", item.job());
            if (item.homeId() != null) entry.m_128362_("Home", item.homeId());
            entry.m_128379_("Deceased", deceased.contains(item.companionId()));
            BlockPos bed = beds.get(item.companionId());
            if (bed != null) entry.m_128356_("BedPos", bed.m_121878_());
            list.add(entry);
        }
        tag.m_128365_("Residents", list);
        return tag;
    }

    private static SettlementResidentData load(CompoundTag tag) {
        SettlementResidentData data = new SettlementResidentData();
        // 10 is the compound tag type, 4 the long tag type.
        ListTag list = tag.m_128437_("Residents", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Entries lacking any of the three identity UUIDs are skipped before parsing.
            if (!entry.m_128403_("Companion") || !entry.m_128403_("Owner") || !entry.m_128403_("Settlement")) continue;
            try {
                // An unknown or empty Origin name makes valueOf throw IllegalArgumentException, so
                // that entry is skipped.
                Origin origin = Origin.valueOf(entry.m_128461_("Origin"));
                UUID home = entry.m_128403_("Home") ? entry.m_128342_("Home") : null;
                Resident resident = new Resident(
                        entry.m_128342_("Companion"), entry.m_128342_("Owner"),
                        entry.m_128342_("Settlement"), origin, entry.m_128461_("Name"),
                        entry.m_128461_("Job"), home);
                // If two entries share a companion ID, the first one read is kept.
                data.residents.putIfAbsent(resident.companionId(), resident);
                if (entry.m_128471_("Deceased")) data.deceased.add(resident.companionId());
                // A bed is restored only when the entry has a Home and a long-typed BedPos,
                // unpacked with m_122022_.
                if (home != null && entry.m_128425_("BedPos", 4)) {
                    data.beds.put(resident.companionId(), BlockPos.m_122022_(entry.m_128454_("BedPos")));
                }
            } catch (IllegalArgumentException ignored) {
                // Skip entries with invalid data.
            }
        }
        return data;
    }
}
