/*
 * Keeps server-wide village records and per-player village state together in one saved-data object
 * that is written to and read from a single file. Village records are keyed by a string id and
 * hold a Name, a Residents list, attack fields and a short History. Player records are keyed by
 * UUID and hold discovered villages, private village names, conversation timestamps and
 * relationship scores kept between 0 and 100. Methods that change state call m_77762_ afterwards.
 * Attack state expires lazily: queries compare AttackEndsAt with the caller's now, and on expiry
 * they clear the attack and log a defeat.
 */
package com.galrinor.world;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public final class VillageResidentData extends SavedData {
    /**
     * File name passed to the lookup in get, so every call shares one stored instance.
     */
    private static final String FILE = "galrinor_village_residents";
    /**
     * Milliseconds between rewarded conversations with the same resident; callers pass now in the
     * same unit.
     */
    private static final long CONVERSATION_COOLDOWN = 60_000L;
    /**
     * Total History entries kept per village, counting the newest one.
     */
    private static final int MAX_HISTORY = 6;
    /**
     * Village id to record; insertion order decides save order, lookup order in
     * findVillageIdByResident and the order of getDiscoveredVillages.
     */
    private final Map<String, CompoundTag> villages = new LinkedHashMap<>();
    /**
     * Player UUID to a record with Discovered, VillageNames, ConversationTimes and Relationships
     * sub-tags, created on first write.
     */
    private final Map<UUID, CompoundTag> players = new LinkedHashMap<>();

    /**
     * Passes load for existing data and the constructor for a fresh instance, both under FILE.
     */
    public static VillageResidentData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                VillageResidentData::load,
                VillageResidentData::new,
                FILE);
    }

    public boolean contains(String id) {
        return villages.containsKey(id);
    }

    public CompoundTag getVillage(String id) {
        CompoundTag record = villages.get(id);
        return record == null ? new CompoundTag() : record.m_6426_();
    }

    /**
     * List.copyOf gives an unmodifiable snapshot, so later putVillage calls do not change a list
     * already handed out.
     */
    public Collection<String> villageIds() {
        return List.copyOf(villages.keySet());
    }

    /**
     * Replaces any existing record for the id outright, residents and history included. Defaults
     * are filled before storing so later readers always find the expected keys.
     */
    public void putVillage(String id, CompoundTag value) {
        CompoundTag copy = value.m_6426_();
        ensureVillageDefaults(copy);
        villages.put(id, copy);
        m_77762_();
    }

    /**
     * Stores only the chunk, not the exact position, and updates only the first entry whose Uuid
     * matches.
     */
    public void updateResidentLocation(String villageId, UUID resident, double x, double y, double z) {
        CompoundTag village = villages.get(villageId);
        if (village == null || resident == null) {
            return;
        }
        ListTag residents = village.m_128437_("Residents", 10);
        for (int index = 0; index < residents.size(); index++) {
            CompoundTag entry = residents.m_128728_(index);
            if (entry.m_128403_("Uuid") && resident.equals(entry.m_128342_("Uuid"))) {
                // The cast applies before the shift, so this floors to a block and then divides by
                // 16 rounding down. For example x = -0.5 gives block -1 and chunk -1, and x = 31.9
                // gives block 31 and chunk 1.
                int chunkX = (int) Math.floor(x) >> 4;
                int chunkZ = (int) Math.floor(z) >> 4;
                // Writes and calls m_77762_ only when the chunk is absent or has changed, so
                // repeated calls from an entity standing still save nothing.
                if (!entry.m_128425_("ChunkX", 3)
                        || entry.m_128451_("ChunkX") != chunkX
                        || entry.m_128451_("ChunkZ") != chunkZ) {
                    entry.m_128405_("ChunkX", chunkX);
                    entry.m_128405_("ChunkZ", chunkZ);
                    m_77762_();
                }
                return;
            }
        }
    }

    /**
     * Touches only the first matching resident, and calls m_77762_ only when the flag actually
     * flips.
     */
    public void markResidentDead(String villageId, UUID resident, boolean dead) {
        CompoundTag village = villages.get(villageId);
        if (village == null || resident == null) {
            return;
        }
        ListTag residents = village.m_128437_("Residents", 10);
        for (int index = 0; index < residents.size(); index++) {
            CompoundTag entry = residents.m_128728_(index);
            if (entry.m_128403_("Uuid") && resident.equals(entry.m_128342_("Uuid"))) {
                if (entry.m_128471_("Deceased") != dead) {
                    entry.m_128379_("Deceased", dead);
                    m_77762_();
                }
                return;
            }
        }
    }

    /**
     * Rebuilds the list without every entry whose Uuid matches, so duplicates all go. Entries with
     * no Uuid are kept. The list is replaced and m_77762_ called even when nothing matched.
     */
    public void removeResident(String villageId, UUID resident) {
        CompoundTag village = villages.get(villageId);
        if (village == null) {
            return;
        }
        ListTag old = village.m_128437_("Residents", 10);
        ListTag updated = new ListTag();
        for (int index = 0; index < old.size(); index++) {
            CompoundTag entry = old.m_128728_(index);
            if (!entry.m_128403_("Uuid") || !entry.m_128342_("Uuid").equals(resident)) {
                updated.add(entry.m_6426_());
            }
        }
        village.m_128365_("Residents", updated);
        m_77762_();
    }

    /**
     * Scans villages in insertion order and returns the first one listing the resident, or "" when
     * none does or the UUID is null.
     */
    public String findVillageIdByResident(UUID resident) {
        if (resident == null) {
            return "";
        }
        for (var entry : villages.entrySet()) {
            ListTag residents = entry.getValue().m_128437_("Residents", 10);
            for (int index = 0; index < residents.size(); index++) {
                CompoundTag npc = residents.m_128728_(index);
                if (npc.m_128403_("Uuid") && resident.equals(npc.m_128342_("Uuid"))) {
                    return entry.getKey();
                }
            }
        }
        return "";
    }

    /**
     * Returns true only on the first discovery of an existing village. An unknown id or a repeat
     * returns false and writes nothing.
     */
    public boolean discover(UUID player, String villageId) {
        if (!villages.containsKey(villageId)) {
            return false;
        }
        CompoundTag record = players.computeIfAbsent(player, ignored -> new CompoundTag());
        CompoundTag discovered = record.m_128469_("Discovered");
        if (discovered.m_128471_(villageId)) {
            return false;
        }
        discovered.m_128379_(villageId, true);
        // Put back under Discovered so a sub-tag created by the read is kept in the record.
        record.m_128365_("Discovered", discovered);
        m_77762_();
        return true;
    }

    public boolean isDiscovered(UUID player, String villageId) {
        CompoundTag record = players.get(player);
        return record != null && record.m_128469_("Discovered").m_128471_(villageId);
    }

    /**
     * Walks the village map rather than the Discovered tag, so ids come out in village insertion
     * order and only for villages that still exist.
     */
    public List<String> getDiscoveredVillages(UUID player) {
        CompoundTag record = players.get(player);
        if (record == null) {
            return List.of();
        }
        CompoundTag discovered = record.m_128469_("Discovered");
        List<String> result = new ArrayList<>();
        for (String id : villages.keySet()) {
            if (discovered.m_128471_(id)) {
                result.add(id);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Picks a name in order of priority: the player's own rename, then the stored Name if it looks
     * real, then a generated name that is saved into the village.
     */
    public String getVillageName(UUID player, String villageId) {
        CompoundTag village = villages.get(villageId);
        if (village == null) {
            return "";
        }
        CompoundTag record = players.get(player);
        if (record != null) {
            CompoundTag names = record.m_128469_("VillageNames");
            String custom = names.m_128461_(villageId);
            if (!custom.isBlank()) {
                return custom;
            }
        }
        String existing = village.m_128461_("Name");
        // Placeholder or coordinate-style names are replaced by a generated one
        if (!existing.isBlank()
                && !existing.equalsIgnoreCase("Village")
                && !existing.matches("(?i).*[-\\s]?[xyz]:?\\s*-?\\d+.*")) {
            return existing;
        }
        // VillageType chooses the name list. If it is blank, FocusRace is used when Focused is
        // set, and "mixed" otherwise, which falls to the default list.
        String race = village.m_128461_("VillageType");
        if (race.isBlank()) {
            String focus = village.m_128461_("FocusRace");
            race = village.m_128471_("Focused") && !focus.isBlank() ? focus : "mixed";
        }
        String[] options = villageNameOptions(race);
        // floorMod keeps the start index non-negative for negative hash codes; with 10 options,
        // hash -7 starts at 3. The same id always starts at the same option.
        int start = Math.floorMod(villageId.hashCode(), options.length);
        String dimension = village.m_128461_("Dimension");
        String generated = null;
        // Tries each option once, wrapping around, and skips any name another village in the same
        // Dimension already uses, compared case-insensitively.
        for (int offset = 0; offset < options.length; offset++) {
            String candidate = options[(start + offset) % options.length];
            boolean taken = false;
            for (var other : villages.entrySet()) {
                if (!other.getKey().equals(villageId)
                        && dimension.equals(other.getValue().m_128461_("Dimension"))
                        && candidate.equalsIgnoreCase(other.getValue().m_128461_("Name"))) {
                    taken = true;
                    break;
                }
            }
            if (!taken) {
                generated = candidate;
                break;
            }
        }
        // When all ten are taken, a number is appended. For example a hash of 123456 gives start 6
        // and the suffix 3456.
        if (generated == null) {
            generated = options[start] + " " + Math.floorMod(villageId.hashCode(), 10000);
        }
        // Saving the generated name means later calls return it from the stored-Name branch, so
        // the name stays fixed.
        village.m_128359_("Name", generated);
        m_77762_();
        return generated;
    }

    /**
     * Matching is case-insensitive through Locale.ROOT. Each list has ten entries, and any
     * unlisted type, including "mixed", uses the default list.
     */
    private static String[] villageNameOptions(String race) {
        return switch (race.toLowerCase(Locale.ROOT)) {
            case "human" -> new String[]{"Westhaven", "Stonebridge", "Rosefield", "Brightwater", "Greenford",
                                         "Newcrest", "Windmill", "Kingsbrook", "Hearthstone", "Mapleford"};
            case "saiyan" -> new String[]{"Radish Ridge", "Kakarot Vale", "Battlecrest", "Ironpod", "Saiya Grove",
                                          "Red Scouter", "Turren Post", "Warroot", "Brocco Peak", "Podfall"};
            case "namekian" -> new String[]{"Ajisa Grove", "Dende Springs", "Nail Summit", "Porunga Vale", "Guru Refuge",
                                            "Azure Ajisa", "Kata Hollow", "Elder Reach", "Dragonwell", "Moori Haven"};
            case "frostdemon" -> new String[]{"Frostspire", "Cryo Hollow", "Polar Rift", "Icefang", "Wintercrown",
                                              "Glacier Watch", "Shiver Vale", "Coldreach", "Frozen Crown", "Rimehold"};
            case "bioandroid" -> new String[]{"Helix Haven", "Genome Ridge", "Cellfield", "Biocrest", "Nucleus Hollow",
                                              "Cytospring", "Synapse Gate", "Morphwood", "Genehold", "Vexian Post"};
            case "glind" -> new String[]{"Divine Glade", "Kaiwatch", "Shincrest", "Aura Haven", "Celestial Vale",
                                         "Sacred Rise", "Lumina Grove", "Starbloom", "Aether Falls", "Oracle Spire"};
            case "majin" -> new String[]{"Bubblebrook", "Candy Vale", "Sweetmere", "Puddingford", "Bonbon Grove",
                                         "Mallow Ridge", "Sugar Hollow", "Gumdrop Haven", "Jellyspring", "Toffee Crest"};
            case "saiyan village" -> new String[]{"Tarron Village", "Radza Village", "Kressan Village", "Saiyal Village",
                                                  "Rukon Village", "Brokan Village", "Matok Village", "Pekka Village",
                                                  "Radda Village", "Kaelo Village"};
            case "saiyan hamlet" -> new String[]{"Matoto Hamlet", "Cressa Hamlet", "Lekka Hamlet", "Torra Hamlet",
                                                 "Vekka Hamlet", "Bokri Hamlet", "Zukra Hamlet", "Raddo Hamlet",
                                                 "Tarna Hamlet", "Kallo Hamlet"};
            case "saiyan outpost" -> new String[]{"Red Pod Outpost", "Warroot Outpost", "Scouter Outpost", "Nappa Outpost",
                                                  "Ironpod Outpost", "Kress Outpost", "Warrior Outpost", "Outer Rim Post",
                                                  "Turren Outpost", "Radda Outpost"};
            case "saiyan landing site" -> new String[]{"Taron Landing", "Podfall Landing", "West Podport", "Bokra Landing",
                                                       "Saiyan Docks", "Vekka Landing", "Rukon Landing", "High Podport",
                                                       "Red Sky Landing", "Daikon Landing"};
            case "saiyan training camp" -> new String[]{"Iron Fist Camp", "Saiyan Crest Camp", "Radda Drill Camp",
                                                        "Tora Training", "Battle Root Camp", "Red Aura Camp",
                                                        "Kressan Camp", "Warrior Peak", "Podguard Camp", "Matoto Camp"};
            default -> new String[]{"Willowhaven", "Pinecrest", "Silverbrook", "Fernhollow", "Riverstone",
                                    "Meadowfall", "Ashgrove", "Cloudford", "Sunmere", "Oakridge"};
        };
    }

    /**
     * Renames are private to the player: they go in the player's VillageNames and never touch the
     * village's stored Name. Only getVillageName for that player shows them.
     */
    public boolean renameVillage(UUID player, String villageId, String name) {
        if (player == null || villageId == null || !isDiscovered(player, villageId)) {
            return false;
        }
        if (name == null) {
            return false;
        }
        // Length is checked after stripping, so "  Home  " is stored as "Home" and whitespace-only
        // input is rejected.
        String cleaned = name.strip();
        if (cleaned.isEmpty() || cleaned.length() > 32) {
            return false;
        }
        CompoundTag record = players.computeIfAbsent(player, ignored -> new CompoundTag());
        CompoundTag names = record.m_128469_("VillageNames");
        names.m_128359_(villageId, cleaned);
        record.m_128365_("VillageNames", names);
        m_77762_();
        return true;
    }

    /**
     * Returns 0 when no time is recorded or the stored time is after now. For example last =
     * 100000 and now = 130000 leaves 30000. The resident must be non-null because its toString is
     * the key.
     */
    public long getConversationCooldownRemaining(UUID player, UUID resident, long now) {
        CompoundTag record = players.get(player);
        if (record == null) {
            return 0L;
        }
        long last = record.m_128469_("ConversationTimes").m_128454_(resident.toString());
        if (last <= 0 || last > now) {
            return 0L;
        }
        return Math.max(0, CONVERSATION_COOLDOWN - (now - last));
    }

    public int getRelationship(UUID player, UUID resident) {
        CompoundTag record = players.get(player);
        if (record == null) {
            return 0;
        }
        // The stored score is clamped on read, so out-of-range saved values still come back within
        // 0 to 100.
        return Math.max(0, Math.min(100, record.m_128469_("Relationships").m_128451_(resident.toString())));
    }

    /**
     * Returns 0 without writing for a null player or a value outside 0 to 100. Otherwise it
     * returns how many distinct residents were set.
     */
    public int setAllVillageRelationships(UUID player, int value) {
        if (player == null || value < 0 || value > 100) {
            return 0;
        }
        CompoundTag record = players.computeIfAbsent(player, ignored -> new CompoundTag());
        CompoundTag relationships = record.m_128469_("Relationships");
        // A set so a resident listed in several villages is written and counted once.
        Set<UUID> residents = new LinkedHashSet<>();
        for (CompoundTag village : villages.values()) {
            ListTag residentList = village.m_128437_("Residents", 10);
            for (int index = 0; index < residentList.size(); index++) {
                CompoundTag resident = residentList.m_128728_(index);
                if (resident.m_128403_("Uuid")) {
                    residents.add(resident.m_128342_("Uuid"));
                }
            }
        }
        for (UUID resident : residents) {
            relationships.m_128405_(resident.toString(), value);
        }
        record.m_128365_("Relationships", relationships);
        // The player record may have been created above, but m_77762_ is only called when some
        // score was written.
        if (!residents.isEmpty()) {
            m_77762_();
        }
        return residents.size();
    }

    /**
     * Clamps the result to 0 to 100. For example 98 + 5 gives 100, and at 100 a further +5 changes
     * nothing and returns early without writing.
     */
    public int addRelationship(UUID player, UUID resident, int amount) {
        CompoundTag record = players.computeIfAbsent(player, ignored -> new CompoundTag());
        CompoundTag relationships = record.m_128469_("Relationships");
        int current = getRelationship(player, resident);
        int next = Math.max(0, Math.min(100, current + amount));
        if (current == next) {
            return next;
        }
        relationships.m_128405_(resident.toString(), next);
        record.m_128365_("Relationships", relationships);
        m_77762_();
        return next;
    }

    /**
     * Grants +5 relationship at most once per CONVERSATION_COOLDOWN per resident. Within the
     * window it returns the current score unchanged. For example last = 10000 allows no award at
     * now = 50000, but awards at now = 70000.
     */
    public int awardConversation(UUID player, UUID resident, long now) {
        CompoundTag record = players.computeIfAbsent(player, ignored -> new CompoundTag());
        CompoundTag times = record.m_128469_("ConversationTimes");
        String key = resident.toString();
        long last = times.m_128454_(key);
        // A stored time later than now fails the now >= last test, so the award goes through and
        // the timestamp is reset to now.
        if (last > 0 && now >= last && now - last < CONVERSATION_COOLDOWN) {
            return getRelationship(player, resident);
        }
        times.m_128356_(key, now);
        record.m_128365_("ConversationTimes", times);
        m_77762_();
        return addRelationship(player, resident, 5);
    }

    /**
     * A query that can also end an attack: once AttackEndsAt has passed, it clears the attack
     * fields, logs "Village Defense" with outcome "Defeat" whatever the AttackType was, and
     * returns false. An attack with AttackEndsAt of 0 stays active until resolveVillageAttack is
     * called.
     */
    public boolean isVillageUnderAttack(String villageId, long now) {
        CompoundTag village = villages.get(villageId);
        if (village == null) {
            return false;
        }
        if (!village.m_128471_("UnderAttack")) {
            return false;
        }
        long endsAt = village.m_128454_("AttackEndsAt");
        if (endsAt > 0L && endsAt <= now) {
            village.m_128379_("UnderAttack", false);
            village.m_128359_("AttackType", "");
            village.m_128356_("AttackEndsAt", 0L);
            addVillageHistoryInternal(village, "Village Defense", "Defeat");
            m_77762_();
            return false;
        }
        return true;
    }

    public String getVillageAttackType(String villageId) {
        CompoundTag village = villages.get(villageId);
        return village == null ? "" : village.m_128461_("AttackType");
    }

    public long getVillageAttackRemaining(String villageId, long now) {
        CompoundTag village = villages.get(villageId);
        // Goes through isVillageUnderAttack first so an expired attack is cleared and reports 0
        // rather than a negative time.
        if (village == null || !isVillageUnderAttack(villageId, now)) {
            return 0L;
        }
        return Math.max(0L, village.m_128454_("AttackEndsAt") - now);
    }

    /**
     * Fails while an attack is still running, but an expired one is cleared first by that check,
     * so a new attack can start right away. Durations under 10000 ms are raised, so 3000 ends at
     * now + 10000.
     */
    public boolean startVillageAttack(String villageId, String attackType, long now, long durationMs) {
        CompoundTag village = villages.get(villageId);
        if (village == null || isVillageUnderAttack(villageId, now)) {
            return false;
        }
        village.m_128379_("UnderAttack", true);
        village.m_128359_("AttackType", attackType == null || attackType.isBlank() ? "Village Defense" : attackType);
        village.m_128356_("AttackEndsAt", now + Math.max(10_000L, durationMs));
        m_77762_();
        return true;
    }

    /**
     * Checks the stored flag directly rather than the end time, so an attack whose time has passed
     * can still be resolved with the caller's outcome if no query has expired it yet. Blank values
     * default to "Village Defense" and "Completed".
     */
    public boolean resolveVillageAttack(String villageId, String outcome) {
        CompoundTag village = villages.get(villageId);
        if (village == null || !village.m_128471_("UnderAttack")) {
            return false;
        }
        String attackType = village.m_128461_("AttackType");
        village.m_128379_("UnderAttack", false);
        village.m_128359_("AttackType", "");
        village.m_128356_("AttackEndsAt", 0L);
        addVillageHistoryInternal(village, attackType.isBlank() ? "Village Defense" : attackType,
                outcome == null || outcome.isBlank() ? "Completed" : outcome);
        m_77762_();
        return true;
    }

    /**
     * Ignores unknown ids. Blank event and outcome values are defaulted by the internal helper.
     */
    public void addVillageHistory(String villageId, String event, String outcome) {
        CompoundTag village = villages.get(villageId);
        if (village == null) {
            return;
        }
        addVillageHistoryInternal(village, event, outcome);
        m_77762_();
    }

    /**
     * Entries come newest first, as the helper prepends.
     */
    public ListTag getVillageHistory(String villageId) {
        CompoundTag village = villages.get(villageId);
        if (village == null) {
            return new ListTag();
        }
        ListTag source = village.m_128437_("History", 10);
        ListTag copy = new ListTag();
        for (int i = 0; i < source.size(); i++) {
            copy.add(source.m_128728_(i).m_6426_());
        }
        return copy;
    }

    /**
     * Builds a new list with the new entry first, followed by old entries until MAX_HISTORY is
     * reached, so at most five older entries survive and the oldest drop off.
     */
    private void addVillageHistoryInternal(CompoundTag village, String event, String outcome) {
        ensureVillageDefaults(village);
        ListTag old = village.m_128437_("History", 10);
        ListTag next = new ListTag();
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("Event", event == null || event.isBlank() ? "Village Activity" : event);
        entry.m_128359_("Outcome", outcome == null || outcome.isBlank() ? "Completed" : outcome);
        next.add(entry);
        for (int i = 0; i < old.size() && next.size() < MAX_HISTORY; i++) {
            next.add(old.m_128728_(i).m_6426_());
        }
        village.m_128365_("History", next);
    }

    /**
     * Adds each key that is missing or has the wrong tag type, using the standard NBT type ids: 8
     * for string, 9 for list, 1 for byte, 4 for long. Existing valid values are left as they are,
     * and a blank Name becomes "Village".
     */
    private static void ensureVillageDefaults(CompoundTag village) {
        if (!village.m_128425_("Name", 8) || village.m_128461_("Name").isBlank()) {
            village.m_128359_("Name", "Village");
        }
        if (!village.m_128425_("Residents", 9)) {
            village.m_128365_("Residents", new ListTag());
        }
        if (!village.m_128425_("UnderAttack", 1)) {
            village.m_128379_("UnderAttack", false);
        }
        if (!village.m_128425_("AttackType", 8)) {
            village.m_128359_("AttackType", "");
        }
        if (!village.m_128425_("AttackEndsAt", 4)) {
            village.m_128356_("AttackEndsAt", 0L);
        }
        if (!village.m_128425_("History", 9)) {
            village.m_128365_("History", new ListTag());
        }
    }

    /**
     * Reads the layout that m_7176_ writes. Village entries with a blank Id are skipped, and a
     * repeated Id overwrites the earlier one. Player entries without a Uuid are skipped. Only
     * village records get defaults filled; player records are taken as stored.
     */
    public static VillageResidentData load(CompoundTag root) {
        VillageResidentData data = new VillageResidentData();
        ListTag villages = root.m_128437_("Villages", 10);
        for (int index = 0; index < villages.size(); index++) {
            CompoundTag entry = villages.m_128728_(index);
            String id = entry.m_128461_("Id");
            if (!id.isBlank()) {
                CompoundTag record = entry.m_128469_("Record").m_6426_();
                ensureVillageDefaults(record);
                data.villages.put(id, record);
            }
        }
        ListTag players = root.m_128437_("Players", 10);
        for (int index = 0; index < players.size(); index++) {
            CompoundTag entry = players.m_128728_(index);
            if (entry.m_128403_("Uuid")) {
                data.players.put(entry.m_128342_("Uuid"), entry.m_128469_("Record").m_6426_());
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        ListTag villageList = new ListTag();
        villages.forEach((id, record) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Id", id);
            entry.m_128365_("Record", record.m_6426_());
            villageList.add(entry);
        });
        root.m_128365_("Villages", villageList);
        ListTag playerList = new ListTag();
        players.forEach((uuid, record) -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Uuid", uuid);
            entry.m_128365_("Record", record.m_6426_());
            playerList.add(entry);
        });
        root.m_128365_("Players", playerList);
        return root;
    }
}
