/*
 * Keeps world-wide saved state about how settlement companions relate to each other: a bond score
 * per unordered pair, a two-way rival map and a capped event history. Conversation and spar calls
 * raise bonds, capped at 100, and append history, but only when both companions share an owner;
 * conversations also require the same settlement in SettlementResidentData. A social conversation
 * that leaves a bond at 90 or more hands off to SettlementMarriageData. snapshot combines these
 * maps with resident and family data into one tag describing a companion for its owner, and
 * m_7176_ and load write and read the same three lists under matching keys.
 */
package com.galrinor.settlement;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionFamilyData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

public final class SettlementRelationshipData extends SavedData {
    private static final String ID = "galrinor_settlement_relationships";
    /**
     * Keyed by the string from key(), so each unordered pair has one entry; values stay within 0
     * to 100, and a pair that never grew has no entry and reads as 0.
     */
    private final Map<String, Integer> bonds = new HashMap<>();
    /**
     * assignRivals stores each pairing in both directions, so while entries come only from that
     * method a companion is a key at most once.
     */
    private final Map<UUID, UUID> rivals = new HashMap<>();
    /**
     * Oldest entries come first; each append path trims the list to the newest 240, and snapshot
     * walks it backwards.
     */
    private final List<History> history = new ArrayList<>();
    private SettlementRelationshipData() {}

    /**
     * Fetches the one shared instance stored under ID in the server's level data storage, building
     * it with load from an existing save or with the private constructor otherwise.
     */
    public static SettlementRelationshipData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(SettlementRelationshipData::load, SettlementRelationshipData::new, ID);
    }

    // Order-independent key for a pair of companions.
    private static String key(UUID a, UUID b) {
        String left = a.toString(); String right = b.toString();
        // Ordering the two string forms means key(a, b) and key(b, a) always produce the same
        // smaller-then-larger string.
        return left.compareTo(right) < 0 ? left + ":" + right : right + ":" + left;
    }

    public UUID rival(UUID companion) { return rivals.get(companion); }

    /**
     * Rejects null or identical ids and any companion that already has a rival, so an existing
     * pairing is never overwritten; on success both directions are stored and true is returned.
     */
    public boolean assignRivals(UUID first, UUID second) {
        if (first == null || second == null || first.equals(second)) return false;
        if (rivals.containsKey(first) || rivals.containsKey(second)) return false;
        rivals.put(first, second); rivals.put(second, first); m_77762_(); return true;
    }

    /**
     * The reverse entry is removed only when it still points back at this companion, and the state
     * is marked changed only if something was actually removed.
     */
    public void clearRival(UUID companion) {
        UUID other = rivals.remove(companion);
        if (other != null && companion.equals(rivals.get(other))) rivals.remove(other);
        if (other != null) m_77762_();
    }

    public int bond(UUID a, UUID b) {
        // Returns 0 for null or identical ids and for pairs with no stored entry; argument order
        // does not matter because key() sorts the pair.
        return a == null || b == null || a.equals(b) ? 0 : bonds.getOrDefault(key(a, b), 0);
    }

    /**
     * Adds one bond point through grow under the label "Trained together"; it can never trigger
     * the marriage check, which grow reserves for the "Had a conversation" label.
     */
    public void conversation(MinecraftServer server, UUID a, UUID b, long time) {
        grow(server, a, b, time, 1, "Trained together");
    }

    public void socialConversation(MinecraftServer server, UUID a, UUID b, long time) {
        grow(server, a, b, time, 1, "Had a conversation");
    }

    /**
     * Adds two points, capped at 100, between two distinct companions with the same non-null
     * owner; unlike grow it skips the settlement check, tier-crossing entries and marriage.
     * Example: a bond of 99 becomes 100, not 101.
     */
    public void sparCompleted(MinecraftServer server, CompanionEntity a,
                              CompanionEntity b, long time) {
        if (server == null || a == null || b == null || a == b
            || a.getOwnerUUID() == null || !a.getOwnerUUID().equals(b.getOwnerUUID())) return;
        String key = key(a.m_20148_(), b.m_20148_());
        int before = bond(a.m_20148_(), b.m_20148_());
        bonds.put(key, Math.min(100, before + 2));
        history.add(new History(a.m_20148_(), b.m_20148_(), "Sparred together", time));
        while (history.size() > 240) history.remove(0);
        m_77762_();
    }

    /**
     * Thresholds are inclusive lower bounds, so 55 maps to Friends and 54 to Getting Acquainted.
     */
    public static String friendship(int bond) {
        if (bond >= 90) return "Best Friends";
        if (bond >= 75) return "Close Friends";
        if (bond >= 55) return "Friends";
        if (bond >= 25) return "Getting Acquainted";
        return "New Acquaintances";
    }

    /**
     * Raises a pair's bond by amount, treating a negative amount as 0, up to 100, but only when
     * both ids are residents of the same settlement with the same owner. The history entry is
     * appended even when the bond was already at 100.
     */
    private void grow(MinecraftServer server, UUID a, UUID b, long time, int amount, String reason) {
        if (server == null || a == null || b == null || a.equals(b)) return;
        SettlementResidentData residents = SettlementResidentData.get(server);
        SettlementResidentData.Resident ra = residents.getResident(a), rb = residents.getResident(b);
        if (ra == null || rb == null || !ra.settlementId().equals(rb.settlementId()) || !ra.ownerId().equals(rb.ownerId())) return;
        String key = key(a, b); int before = bond(a, b);
        int after = Math.min(100, before + Math.max(0, amount));
        if (after > before) bonds.put(key, after);
        history.add(new History(a, b, reason, time));
        // The marriage check uses the bond after the increase, so a conversation that lifts 89 to
        // 90 already qualifies.
        if ("Had a conversation".equals(reason) && after >= 90) SettlementMarriageData.get(server).considerNatural(server, a, b, time);
        // Record crossing into a higher friendship tier.
        if (after != before && (before < 55 && after >= 55 || before < 75 && after >= 75 || before < 90 && after >= 90)) {
            // Example: going from 54 to 55 logs "Became friends"; the 25 threshold is not tested,
            // so reaching Getting Acquainted logs no extra entry.
            history.add(new History(a, b, "Became " + friendship(after).toLowerCase(Locale.ROOT), time));
        }
        while (history.size() > 240) history.remove(0);
        m_77762_();
    }

    /**
     * Returns an empty tag unless the player owns the entity and the resident record also names
     * that player as owner. Otherwise it fills identity, job and status fields, one bond row per
     * other resident of the same settlement, recent shared history, and partner, parent and child
     * entries from CompanionFamilyData.
     */
    public CompoundTag snapshot(ServerPlayer player, CompanionEntity entity) {
        CompoundTag out = new CompoundTag();
        if (player == null || entity == null || !entity.isOwnedBy(player)) return out;
        SettlementResidentData residents = SettlementResidentData.get(player.f_8924_);
        SettlementResidentData.Resident self = residents.getResident(entity.m_20148_());
        if (self == null || !self.ownerId().equals(player.m_20148_())) return out;
        out.m_128405_("EntityId", entity.m_19879_());
        out.m_128362_("CompanionId", entity.m_20148_());
        out.m_128359_("Name", entity.getCompanionDisplayName());
        out.m_128359_("Job", self.job());
        out.m_128359_("Personality", entity.getPersistentData().m_128461_("DMZPersonality"));
        boolean married = CompanionFamilyData.get(player.f_8924_)
            .hasPartner(entity.m_20148_());
        out.m_128359_("MaritalStatus", married ? "Married" : "Single");
        out.m_128359_("Race", entity.getCompanionCharacter() == null ? "Unknown" : entity.getCompanionCharacter().getRaceName());
        out.m_128359_("Class", entity.getCompanionCharacter() == null ? "Unknown" : entity.getCompanionCharacter().getCharacterClass());
        out.m_128359_("Player", player.m_36316_().getName());
        out.m_128405_("PlayerBond", entity.getRelationship());
        out.m_128359_("Home", self.homeId() == null ? "Unassigned" : "Assigned");
        out.m_128379_("BedAssigned", residents.getBed(entity.m_20148_()) != null);
        // The first condition is tested before the second, so "Alert" takes precedence over
        // "Asleep".
        out.m_128359_("Mood", entity.m_5448_() != null ? "Alert" : entity.m_5803_() ? "Asleep" : "Calm");
        ListTag rows = new ListTag();
        for (SettlementResidentData.Resident other : residents.getResidents(self.settlementId())) {
            if (other.companionId().equals(self.companionId())) continue;
            CompoundTag row = new CompoundTag();
            row.m_128362_("Id", other.companionId()); row.m_128359_("Name", other.name()); row.m_128359_("Job", other.job());
            row.m_128405_("Bond", bond(self.companionId(), other.companionId()));
            row.m_128359_("Friendship", friendship(bond(self.companionId(), other.companionId())));
            // A companion with no home is never anyone's roommate, even if the other resident also
            // has none.
            row.m_128379_("Roommate", self.homeId() != null && self.homeId().equals(other.homeId()));
            // Jobs are compared ignoring case, and the "resident" job is excluded so that every
            // resident holding it is not listed as a coworker.
            row.m_128379_("Coworker", self.job().equalsIgnoreCase(other.job()) && !self.job().equalsIgnoreCase("resident"));
            rows.add(row);
        }
        out.m_128365_("Bonds", rows);
        // Newest events first, at most 12, only with residents of the same settlement.
        ListTag events = new ListTag();
        for (int i = history.size() - 1; i >= 0 && events.size() < 12; i--) {
            History row = history.get(i);
            if (!row.first.equals(self.companionId()) && !row.second.equals(self.companionId())) continue;
            UUID other = row.first.equals(self.companionId()) ? row.second : row.first;
            // History rows naming a companion who is no longer a resident of this settlement add
            // nothing and do not count toward the 12.
            for (SettlementResidentData.Resident candidate : residents.getResidents(self.settlementId())) {
                if (candidate.companionId().equals(other)) {
                    CompoundTag event = new CompoundTag();
                    event.m_128359_("Text", row.event + " with " + candidate.name());
                    // Game time divided by 24000 ticks per day, so a time of 50000 shows as day 2.
                    event.m_128356_("Day", row.time / 24000L); events.add(event); break;
                }
            }
        }
        out.m_128365_("History", events);
        CompanionFamilyData family =
            CompanionFamilyData.get(player.f_8924_);
        UUID companionId = entity.m_20148_();
        UUID partnerId = family.getPartner(companionId);
        // The partner tag is written only when a partner exists, while the parent and child lists
        // are always written, possibly empty.
        if (partnerId != null) out.m_128365_("FamilyPartner", familyMember(player, residents, family, partnerId));
        ListTag parents = new ListTag();
        for (UUID parentId : family.getParents(companionId)) parents.add(familyMember(player, residents, family, parentId));
        out.m_128365_("FamilyParents", parents);
        ListTag children = new ListTag();
        for (UUID childId : family.getChildren(companionId)) children.add(familyMember(player, residents, family, childId));
        out.m_128365_("FamilyChildren", children);
        return out;
    }

    /**
     * Resolves a display name by trying, in order, the owning player, a settlement resident, a
     * named offspring record, then a loaded CompanionEntity in any server level; "Unknown" remains
     * if all of these fail.
     */
    private static CompoundTag familyMember(ServerPlayer player, SettlementResidentData residents,
                                            CompanionFamilyData family, UUID id) {
        CompoundTag member = new CompoundTag(); member.m_128362_("Id", id);
        String name = "Unknown";
        if (id.equals(player.m_20148_())) name = player.m_36316_().getName();
        else {
            SettlementResidentData.Resident resident = residents.getResident(id);
            if (resident != null) name = resident.name();
            else {
                CompanionFamilyData.OffspringRecord child = family.getOffspring(id);
                if (child != null && child.name() != null && !child.name().isBlank()) name = child.name();
                else for (ServerLevel level : player.f_8924_.m_129785_()) {
                    Entity entity = level.m_8791_(id);
                    if (entity instanceof CompanionEntity companion) {
                        name = companion.getCompanionDisplayName(); break;
                    }
                }
            }
        }
        member.m_128359_("Name", name);
        return member;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag rows = new ListTag();
        for (Map.Entry<String, Integer> row : bonds.entrySet()) {
            CompoundTag out = new CompoundTag(); out.m_128359_("Pair", row.getKey()); out.m_128405_("Value", row.getValue()); rows.add(out);
        }
        tag.m_128365_("Bonds", rows);
        ListTag rivalRows = new ListTag();
        for (Map.Entry<UUID, UUID> row : rivals.entrySet()) {
            CompoundTag out = new CompoundTag(); out.m_128362_("Companion", row.getKey());
            out.m_128362_("Rival", row.getValue()); rivalRows.add(out);
        }
        tag.m_128365_("Rivals", rivalRows);
        ListTag events = new ListTag();
        for (History row : history) {
            CompoundTag out = new CompoundTag(); out.m_128362_("First", row.first); out.m_128362_("Second", row.second);
            out.m_128359_("Event", row.event); out.m_128356_("Time", row.time); events.add(out);
        }
        tag.m_128365_("History", events);
        return tag;
    }

    /**
     * Reads lists of compound entries (tag type 10), clamps bond values into 0 to 100, skips empty
     * pair keys and any rival or history row missing either id; the history is not re-trimmed
     * here.
     */
    private static SettlementRelationshipData load(CompoundTag tag) {
        SettlementRelationshipData data = new SettlementRelationshipData();
        ListTag rows = tag.m_128437_("Bonds", 10);
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag row = rows.m_128728_(i); String key = row.m_128461_("Pair");
            if (!key.isEmpty()) data.bonds.put(key, Math.max(0, Math.min(100, row.m_128451_("Value"))));
        }
        ListTag rivalRows = tag.m_128437_("Rivals", 10);
        for (int i = 0; i < rivalRows.size(); i++) {
            CompoundTag row = rivalRows.m_128728_(i);
            if (row.m_128403_("Companion") && row.m_128403_("Rival")) data.rivals.put(row.m_128342_("Companion"), row.m_128342_("Rival"));
        }
        ListTag events = tag.m_128437_("History", 10);
        for (int i = 0; i < events.size(); i++) {
            CompoundTag row = events.m_128728_(i);
            if (row.m_128403_("First") && row.m_128403_("Second")) data.history.add(new History(row.m_128342_("First"),
                row.m_128342_("Second"), row.m_128461_("Event"), row.m_128454_("Time")));
        }
        return data;
    }

    /**
     * One logged event between two companions, with the game time at which it happened.
     */
    private record History(UUID first, UUID second, String event, long time) {}
}
