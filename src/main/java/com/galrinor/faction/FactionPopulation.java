/*
 * Keeps the world's saved record of generated faction settlements, their member profiles and a
 * shared log of notable world events. `create` spawns the starting members of a new settlement,
 * gives each a race, look, name, rank and outfit, and stores a profile for every member it
 * actually spawns. Later calls update those profiles in place: promotions, activity and offense
 * histories, rivalries, deaths, and timed off-screen growth, battles and travel. Every mutator
 * looks up the settlement by its Id, edits the stored compound and marks the data changed so the
 * whole list is written back on save. `overview` and `reconcileFactions` fill in alignment, rivals
 * and dispositions for records that lack them.
 */
package com.galrinor.faction;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.OpenCompanionDialogueS2C;
import com.galrinor.registry.ModEntities;
import com.dragonminez.common.hair.HairManager;
import com.dragonminez.common.stats.character.Character;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Held once per level, fetched through `get`; callers share this one instance, so every method
 * edits the same settlement list.
 */
public final class FactionPopulation extends SavedData {
    /**
     * Name the data is stored under; `get` passes it so each level loads and saves one file for
     * all factions.
     */
    private static final String KEY = "dmz_faction_population";
    /**
     * Each record is a compound with keys such as Id, Name, Center, MinX/MaxX/MinZ/MaxZ,
     * Alignment, Standing, Rival, Relationship, Allied, Members, Profiles and Events; most lookups
     * scan this list linearly by Id.
     */
    private final List<CompoundTag> settlements = new ArrayList<>();

    /**
     * Shared log across all factions, capped at 20 entries by both `load` and `logEvent`, oldest
     * first.
     */
    private final net.minecraft.nbt.ListTag worldEvents = new net.minecraft.nbt.ListTag();
    /**
     * Packed x/z keys filled by `claimNaturalCell`, so a cell is only claimed once across saves.
     */
    private final Set<Long> checkedCells = new HashSet<>();

    private static final String[] PERSONALITIES = {"Friendly", "Shy", "Prideful", "Hotheaded", "Calm", "Playful"};
    /**
     * Order matters: `randomRank` indexes this array by roll band, and the same strings are
     * matched by the rank switches below, so renaming an entry changes its multipliers and name
     * colour.
     */
    private static final String[] RANKS = {"Low Class Warrior", "Average Warrior", "High Class Warrior"};
    private static final String[] EYE_COLORS = {"#111111", "#2D5FA6", "#4C8C2B", "#734B23", "#7B2424", "#6B3BA8"};
    private static final String[] MAJIN_COLORS = {"#EF83C7", "#9D78F2", "#7ABBEF", "#F3CF68", "#75D8A1", "#D96B85", "#B7B3F0"};
    private static final String[] FROST_COLORS = {"#EDE9E2", "#D5DEE9", "#C7C4E7", "#B8D3CE", "#DCD0AF", "#BFC7D8"};
    private static final String[] FROST_PLATES = {"#6F3E99", "#354F87", "#A33B72", "#3F9B9A", "#C7A63C", "#994A46"};
    private static final String[] NAMEK_COLORS = {"#5AA94B", "#338D58", "#83C45A", "#4CA795", "#789E3B", "#26744A"};
    private static final String[] OTHER_COLORS = {"#86B7DE", "#9177CB", "#77C5B1", "#CF99B6", "#B8C67C", "#E0B16F"};
    /**
     * Name pools are chosen by `pickName` from the normalized race; Saiyan, human and majin have
     * separate pools by sex, Namekian and frost demon use one pool each.
     */
    private static final String[] SAIYAN_MALE_NAMES = {"Mato", "Brocol", "Radis", "Kayle", "Matoto", "Quash", "Gherk", "Leeck", "Toma", "Rukko", "Cabar", "Parsa", "Zukini", "Bokara", "Taton", "Rota", "Tarok", "Celron", "Bokku", "Karron", "Raddel", "Turel", "Parnol", "Gorot", "Rutok", "Zekar", "Cabbro", "Brogar", "Keler", "Napor", "Rukal", "Totan", "Zorok", "Lettar", "Brocus", "Savor"};
    private static final String[] SAIYAN_FEMALE_NAMES = {"Parseri", "Seri", "Sallot", "Sabi", "Robi", "Karotta", "Nappael", "Celra", "Rutaba", "Kress", "Peppra", "Okara", "Daikon", "Kressa", "Sarotta", "Kaleri", "Nabella", "Parela", "Rutali", "Celari", "Lettia", "Tomae", "Zukara", "Peppari", "Karole", "Sorela", "Tarina", "Brocia", "Madora", "Radina", "Bokira", "Calza", "Parsella"};
    private static final String[] HUMAN_MALE_NAMES = {"Daru", "Joas", "Wu Chen", "Bunta", "Kob", "Trough", "Pop", "Kenji", "Haru", "Akira", "Tatsu", "Ren", "Sora", "Kaien", "Toshin", "Daichi", "Yori", "Renzo", "Kento", "Haruto", "Shinji", "Kairo", "Yuto", "Takumi", "Ryota", "Kasen", "Isamu", "Jiro", "Kenzo", "Minato", "Daisuke", "Hideo", "Arata"};
    private static final String[] HUMAN_FEMALE_NAMES = {"June", "Nana", "Sunda", "Lizzie", "Cala", "Mika", "Junpei", "Hiro", "Nori", "Aiko", "Emi", "Akane", "Yuna", "Rika", "Hina", "Saki", "Mio", "Kohana", "Naomi", "Reina", "Sayuri", "Yuki", "Hikaru", "Aya", "Mei", "Kanna", "Rin", "Mitsuki", "Kana", "Yoriha"};
    private static final String[] NAMEKIAN_NAMES = {"Kuramu", "Toguro", "Kon", "Paella", "Pikkan", "Pika", "Stropo", "Denden", "Saonel", "Nailo", "Kargo", "Zuron", "Piron", "Doremu", "Karino", "Murei", "Pokan", "Naruki", "Rukon", "Tazeno", "Gelmu", "Noro", "Pikkaru", "Doron", "Tembi", "Pikol", "Targo", "Neiro", "Shonel", "Zorun", "Polon", "Rukka", "Medin", "Tiramo", "Koran", "Dulon", "Firo", "Nemu", "Garu", "Shikon", "Pador", "Nokuri", "Kamon", "Oruni"};
    private static final String[] FROST_DEMON_NAMES = {"Kold", "Nippy", "Chill", "Freze", "Arctic", "Kool", "Chilly", "Poola", "Brizzar", "Celsius", "Glacius", "Frizon", "Kryo", "Hailor", "Frosten", "Glazia", "Blizzar", "Coldra", "Vryce", "Nival", "Icero", "Shiver", "Boreal", "Sleet", "Cryon", "Frigor", "Nivora", "Glaciel", "Cryzar", "Shivan", "Kelvin", "Boreus", "Arctos", "Rime", "Tundral", "Veyce", "Snowar", "Sivren", "Vrosten", "Icelor", "Kryzen", "Frizonel", "Thawen", "Frezor", "Hailen"};
    private static final String[] MAJIN_MALE_NAMES = {"Fuu", "Muu", "Duu", "Guu", "Tuu", "Buu", "Kuu", "Ruu", "Juu", "Nuu", "Wuu", "Xuu", "Huu", "Quu", "Auu", "Euu", "Iuu", "Ouu", "Cuu", "Buuza", "Fuuvo", "Duuru", "Guuno", "Kuuzi", "Muuna", "Ruuvo", "Tuuri", "Zuuza"};
    private static final String[] MAJIN_FEMALE_NAMES = {"Fuu", "Muu", "Suu", "Yuu", "Zuu", "Luu", "Puu", "Vuu", "Juu", "Nuu", "Wuu", "Xuu", "Huu", "Quu", "Auu", "Euu", "Iuu", "Ouu", "Cuu", "Vuuna", "Suuri", "Yuuzo", "Puuza", "Luuni", "Zuura", "Fuumi", "Ruuna", "Muuri"};
    private static final String[] GENERIC_NAMES = {"Renso", "Sela", "Nira", "Kori", "Veka", "Fenn", "Tarin", "Mira", "Pera", "Dorin", "Yorin", "Lakka", "Veyra", "Kessa", "Darmo", "Ilu", "Vorin", "Rela", "Naeri", "Tovin", "Melra", "Lioni", "Vessa", "Keir", "Jorai", "Fira", "Ivara", "Zeni", "Talo", "Oren"};
    /**
     * Outfit ids are joined into armor item ids by `factionArmor`, so each entry only helps if the
     * chestplate, leggings and boots for that id all resolve to armor items.
     */
    private static final String[] MAJIN_OUTFITS = {"majin_buu", "wonder_majin", "mighty_majin", "majin21", "super_buu", "evil_buu"};
    private static final String[] HUMAN_OUTFITS = {"goku", "goku_super", "goku_gt", "future_gohan", "tien", "fighter", "yardrat", "gohan_super"};
    private static final String[] NAMEKIAN_OUTFITS = {"piccolo", "demon_gi_blue", "dragon_clan", "warrior_clan"};
    private static final String[] GLIND_OUTFITS = {"fighter", "yardrat", "goku", "piccolo", "majin_buu", "beerus", "tien"};
    private static final String[] FROST_OUTFITS = {"cooler_soldier", "fighter", "yardrat"};

    /**
     * Loads the stored data for this level under KEY, or builds an empty instance when none exists
     * yet.
     */
    public static FactionPopulation get(ServerLevel level) {
        return level.m_8895_().m_164861_(FactionPopulation::load, FactionPopulation::new, KEY);
    }

    /**
     * Rebuilds the instance from a saved tag; list type 10 means only compound entries are read.
     */
    public static FactionPopulation load(CompoundTag tag) {
        FactionPopulation data = new FactionPopulation();
        ListTag list = tag.m_128437_("Settlements", 10);
        for (int i = 0; i < list.size(); i++) data.settlements.add(list.m_128728_(i).m_6426_());

        net.minecraft.nbt.ListTag saved = tag.m_128437_("WorldEvents", 10);
        for (int i = 0; i < saved.size(); i++) data.worldEvents.add(saved.m_128728_(i).m_6426_());
        // older saves have no world event log: rebuild it from the per-settlement histories
        if (!tag.m_128441_("WorldEvents")) {
            List<CompoundTag> previous = new ArrayList<>();
            for (CompoundTag settlement : data.settlements) {
                net.minecraft.nbt.ListTag history = settlement.m_128437_("Events", 10);
                for (int i = 0; i < history.size(); i++) {
                    CompoundTag event = history.m_128728_(i).m_6426_();
                    String msg = event.m_128461_("Text").toLowerCase(Locale.ROOT);
                    // Tests are ordered and the first match wins, so "was killed during a rescue"
                    // becomes Rescues, not Deaths; anything with no keyword becomes Other and is
                    // dropped.
                    String category = msg.contains("reviv") || msg.contains("rescu") ? "Rescues"
                            : msg.contains("died") || msg.contains("killed") || msg.contains("death") ? "Deaths"
                            : msg.contains("rival") || msg.contains("alliance") ? "Rivalries"
                            : msg.contains("mission") || msg.contains("escort") ? "Missions"
                            : msg.contains("visit") || msg.contains("travel") ? "Visits"
                            : msg.contains("spar") ? "Spars"
                            : msg.contains("battle") || msg.contains("defeat") || msg.contains("fight") ? "Battles" : "Other";
                    if (category.equals("Other")) continue;
                    // Each rebuilt event is tagged with its faction name and Id so the shared log
                    // can show where it came from.
                    event.m_128359_("Category", category);
                    event.m_128359_("FactionName", settlement.m_128461_("Name"));
                    if (settlement.m_128403_("Id")) event.m_128362_("FactionId", settlement.m_128342_("Id"));
                    previous.add(event);
                }
            }
            // Merges all factions' events into one timeline by Time, then the next loop keeps only
            // the newest 20; with 35 events, indices 15 to 34 survive.
            previous.sort(Comparator.comparingLong(event -> event.m_128454_("Time")));
            for (int i = Math.max(0, previous.size() - 20); i < previous.size(); i++) data.worldEvents.add(previous.get(i));
        }
        // Restores claimed cells; a save without CheckedCells yields an empty array and no cells.
        for (long cell : tag.m_128467_("CheckedCells")) data.checkedCells.add(cell);
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (CompoundTag settlement : settlements) list.add(settlement.m_6426_());
        tag.m_128365_("Settlements", list);
        tag.m_128365_("WorldEvents", worldEvents.m_6426_());
        tag.m_128388_("CheckedCells", checkedCells.stream().mapToLong(Long::longValue).toArray());
        return tag;
    }

    /**
     * Registers a new settlement around `center`, spawns up to `plan.startingMembers()` members
     * and returns how many were actually added to the level, which can be fewer if spawning fails.
     */
    public static int create(ServerLevel level, BlockPos center, FactionSitePlan.Plan plan) {
        FactionPopulation data = get(level);
        UUID factionId = UUID.randomUUID();
        CompoundTag record = new CompoundTag();
        record.m_128362_("Id", factionId); String uniqueFactionName = plan.factionName();
        // Tries up to 150 times to avoid a name already used by another settlement, compared
        // case-insensitively, drawing replacements from the plan's random name list.
        for (int tries = 0; tries < 150; tries++) {
            boolean taken = false; for (CompoundTag existing : data.settlements) if (existing.m_128461_("Name").equalsIgnoreCase(uniqueFactionName)) { taken = true; break; }
            if (!taken) break; uniqueFactionName = FactionSitePlan.randomFactionName(new Random(level.f_46441_.m_188505_()));
        } final String chosenFactionName = uniqueFactionName;
        record.m_128359_("Name", chosenFactionName);
        record.m_128356_("Center", center.m_121878_());
        // Default footprint is a square 36 blocks each way; a center at x=100 gives MinX 64 and
        // MaxX 136. `updateFootprint` can replace these later.
        record.m_128405_("MinX", center.m_123341_() - 36); record.m_128405_("MaxX", center.m_123341_() + 36); record.m_128405_("MinZ", center.m_123343_() - 36); record.m_128405_("MaxZ", center.m_123343_() + 36);
        record.m_128359_("Population", plan.population().name()); record.m_128359_("Standing", "Neutral");
        // Each alignment has a one-in-three chance; it later drives dispositions and how likely
        // rivalries are.
        record.m_128359_("Alignment", switch (level.f_46441_.m_188503_(3)) { case 0 -> "Good"; case 1 -> "Neutral"; default -> "Bad"; });
        // Relationship starts at 35; `sendAllyInvite` only succeeds once it is above 90.
        record.m_128359_("Rival", "None"); record.m_128405_("Relationship", 35); record.m_128379_("Allied", false);
        ListTag members = new ListTag();
        ListTag profiles = new ListTag();
        int created = 0;
        // Hair presets are kept distinct only within this settlement; names are kept distinct
        // against this settlement and nearby ones.
        Set<Integer> usedHairIds = new HashSet<>(); Set<String> usedNames = new HashSet<>();
        // Collects member names from settlements whose stored Center (a long, type 4) lies within
        // squared distance 36,000,000, which is 6,000 blocks, so close neighbours avoid repeating
        // names.
        for (CompoundTag otherFaction : data.settlements) if (otherFaction.m_128425_("Center", 4) && BlockPos.m_122022_(otherFaction.m_128454_("Center")).m_123331_(center) < 36000000.0D) {
            net.minecraft.nbt.ListTag previousMembers = otherFaction.m_128437_("Profiles", 10);
            for (int j = 0; j < previousMembers.size(); j++) usedNames.add(previousMembers.m_128728_(j).m_128461_("Name").toLowerCase(Locale.ROOT));
        }
        for (int i = 0; i < plan.startingMembers(); i++) {
            CompanionEntity npc = ModEntities.COMPANION.get().m_20615_(level);
            // A failed entity creation skips this slot, and `created` is not counted for it.
            if (npc == null) continue;
            Character character = new Character();
            // Base roll gives Saiyan 1 in 20, else human, Namekian and majin 2 in 8 each and frost
            // demon and glind 1 in 8 each; a dominated population then overrides this with 4 in 5
            // odds, so most members of a Saiyan-dominated site become Saiyan.
            String[] commonRaces = {"human","human","namekian","namekian","majin","majin","frostdemon","glind"}; String[] otherRaces = {"namekian","majin","frostdemon","glind"}; String selectedRace = level.f_46441_.m_188503_(20)==0?"saiyan":commonRaces[level.f_46441_.m_188503_(commonRaces.length)]; if(plan.population()==FactionSitePlan.Population.OTHER_DOMINATED&&level.f_46441_.m_188503_(5)!=0) selectedRace=otherRaces[level.f_46441_.m_188503_(otherRaces.length)]; character.setRace(selectedRace); if(plan.population()==FactionSitePlan.Population.SAIYAN_DOMINATED&&level.f_46441_.m_188503_(5)!=0) character.setRace("saiyan"); if(plan.population()==FactionSitePlan.Population.HUMAN_DOMINATED&&level.f_46441_.m_188503_(5)!=0) character.setRace("human");
            String race = character.getRaceName();
            // Redraws the name up to 80 times while it clashes; after that a clashing name is
            // kept, and the final name is always added to the used set.
            if ("saiyan".equalsIgnoreCase(race)) character.setHasSaiyanTail(FactionSitePlan.saiyanHasTail(new Random(level.f_46441_.m_188505_()))); diversifyAppearance(character, level, usedHairIds); String name = pickName(level.f_46441_, race, level.f_46441_.m_188499_()); int attempts=0; while(attempts<80&&usedNames.contains(name.toLowerCase(Locale.ROOT))){name=pickName(level.f_46441_,race,level.f_46441_.m_188499_());attempts++;} usedNames.add(name.toLowerCase(Locale.ROOT));
            npc.setCompanionCharacterData(character.save());
            npc.setCompanionClass(resolveCompanionClass(character));
            // The first member is always the Leader; `applyRankName` is overwritten a few lines
            // later by `applyFactionName`, which adds the faction line.
            String rank = i == 0 ? "Leader" : randomRank(level.f_46441_); applyRankName(npc, name, rank);
            npc.m_20340_(true); npc.setOwnerUUID(null); npc.m_21530_(); npc.m_21557_(false);
            CompoundTag flags = npc.getPersistentData(); flags.m_128379_("DMZFactionMember", true); flags.m_128362_("DMZFactionId", factionId); flags.m_128359_("DMZFactionName", chosenFactionName);
            // Copies the settlement's standing and alignment onto the entity so later checks can
            // read them without the record.
            flags.m_128359_("DMZFactionStanding",record.m_128461_("Standing")); flags.m_128359_("DMZFactionAlignment",record.m_128461_("Alignment")); flags.m_128405_("DMZFactionTint",factionColor(factionId));
            applyFactionName(npc, chosenFactionName, name, rank, factionColor(factionId));
            // Scales battle power by rank, e.g. 1000 for a Low Class Warrior becomes 770 and for a
            // Leader 1360, never below 1; the scaled value becomes both the initial BP and the
            // baseline for the first promotion check.
            flags.m_128359_("DMZPersonality", PERSONALITIES[level.f_46441_.m_188503_(PERSONALITIES.length)]); flags.m_128379_("DMZFactionLeader", i == 0); flags.m_128359_("DMZFactionRank", rank); flags.m_128359_("DMZFactionRawName", name); flags.m_128347_("DMZFactionGrowthMultiplier", growthMultiplier(rank)); npc.scaleEncounterAllyToBattlePower(Math.max(1.0, npc.getCompanionBattlePower() * startingMultiplier(rank))); flags.m_128347_("DMZFactionInitialBP", npc.getCompanionBattlePower()); flags.m_128347_("DMZFactionPromotionCheckBP", npc.getCompanionBattlePower()); flags.m_128356_("DMZFactionHome", center.m_121878_());
            equipFactionClothing(npc, level, race);
            // Picks a spot up to 6 blocks from the center; if its surface height is more than 5
            // above or below the center, it retries once within 3 blocks and uses that result
            // without checking it again.
            int x = center.m_123341_() + level.f_46441_.m_188503_(13) - 6; int z = center.m_123343_() + level.f_46441_.m_188503_(13) - 6; int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z); int ground = center.m_123342_(); if (y > ground + 5 || y < ground - 5) { x = center.m_123341_() + level.f_46441_.m_188503_(7) - 3; z = center.m_123343_() + level.f_46441_.m_188503_(7) - 3; y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z); }
            npc.m_7678_(x + 0.5D, y, z + 0.5D, level.f_46441_.m_188501_() * 360F, 0F);
            // Only a member that is actually added to the level gets a Members entry, a profile
            // and a count, so profiles never point to entities that never existed.
            if (level.m_7967_(npc)) {
                // The profile's Disposition is derived from the ids, alignment and standing by
                // `memberDisposition` and mirrored onto the entity so both agree.
                members.add(StringTag.m_129297_(npc.m_20148_().toString())); CompoundTag profile = new CompoundTag(); profile.m_128362_("Id", npc.m_20148_()); profile.m_128359_("Name", name); profile.m_128359_("Race", race); profile.m_128359_("Class", npc.getCompanionClass()); profile.m_128359_("Rank", rank); profile.m_128347_("BattlePower", npc.getCompanionBattlePower()); profile.m_128347_("GrowthMultiplier", growthMultiplier(rank)); profile.m_128359_("Personality", flags.m_128461_("DMZPersonality")); String disposition=memberDisposition(factionId,npc.m_20148_(),record.m_128461_("Alignment"),record.m_128461_("Standing")); profile.m_128359_("Disposition",disposition); flags.m_128359_("DMZFactionDisposition",disposition); profile.m_128365_("Appearance", character.save()); profiles.add(profile); created++;
            }
        }
        record.m_128365_("Members", members);
        record.m_128365_("Profiles", profiles);
        net.minecraft.nbt.ListTag events = new net.minecraft.nbt.ListTag();
        CompoundTag initial = new CompoundTag();
        // The opening event reports the real spawn count, not the planned one.
        initial.m_128359_("Text", "Faction settlement established with " + created + " members.");
        initial.m_128359_("Kind", "good");
        initial.m_128356_("Time", level.m_46467_());
        events.add(initial);
        record.m_128365_("Events", events);
        data.settlements.add(record);
        // The new settlement joins the list first so `reconcileFactions` can pair it with an
        // existing unrivalled faction.
        data.reconcileFactions(level);
        data.m_77762_();
        return created;
    }

    /**
     * Rolls 0–44 give Low Class (45%), 45–84 Average (40%), 85–99 High Class (15%); Leader is
     * never rolled here.
     */
    private static String randomRank(RandomSource random) { int roll = random.m_188503_(100); return roll < 45 ? RANKS[0] : roll < 85 ? RANKS[1] : RANKS[2]; }
    /**
     * The default branch covers Leader and any unknown rank, giving them the largest starting
     * boost.
     */
    private static double startingMultiplier(String rank) { return switch (rank) { case "Low Class Warrior" -> 0.77D; case "Average Warrior" -> 1.0D; case "High Class Warrior" -> 1.25D; default -> 1.36D; }; }
    /**
     * Leader growth falls in the default branch at 1.10, below High Class at 1.20.
     */
    private static double growthMultiplier(String rank) { return switch (rank) { case "Low Class Warrior" -> 0.80D; case "Average Warrior" -> 1.0D; case "High Class Warrior" -> 1.20D; default -> 1.10D; }; }
    /**
     * Derives a stable tint from the faction id; `floorMod` keeps the index non-negative even when
     * the hash is negative, so all members of one faction share a colour.
     */
    public static int factionColor(UUID id) { int[] palette={0xE7B752,0x69C6D7,0xA989E8,0x81CE91,0xF28780,0xE9A86B,0xB3D9F5}; return palette[Math.floorMod(id.hashCode(),palette.length)]; }

    /**
     * Builds a two-line name: the faction name in its tint, then a rank label in the rank colour
     * and the member name in white; unknown ranks show as Low Class.
     */
    public static void applyFactionName(CompanionEntity npc, String faction, String name, String rank, int tint) {
        ChatFormatting rankTint = switch (rank) { case "Leader" -> ChatFormatting.GOLD; case "High Class Warrior" -> ChatFormatting.LIGHT_PURPLE; case "Average Warrior" -> ChatFormatting.AQUA; default -> ChatFormatting.BLUE; }; String label = switch (rank) { case "Leader" -> "[Leader] "; case "High Class Warrior" -> "[High Class] "; case "Average Warrior" -> "[Average] "; default -> "[Low Class] "; };
        npc.m_6593_(Component.m_237113_(faction).m_130938_(style -> style.m_178520_(tint)).m_7220_(Component.m_237113_("\n")).m_7220_(Component.m_237113_(label).m_130940_(rankTint)).m_7220_(Component.m_237113_(name).m_130940_(ChatFormatting.WHITE)));
        npc.m_20340_(true);
    }

    /**
     * Single-line variant with only the rank label and name, without the faction line.
     */
    public static void applyRankName(CompanionEntity npc, String name, String rank) {
        ChatFormatting color = switch (rank) { case "Leader" -> ChatFormatting.GOLD; case "High Class Warrior" -> ChatFormatting.LIGHT_PURPLE; case "Average Warrior" -> ChatFormatting.AQUA; default -> ChatFormatting.BLUE; };
        String prefix = switch (rank) { case "Leader" -> "[Leader] "; case "High Class Warrior" -> "[High Class] "; case "Average Warrior" -> "[Average] "; default -> "[Low Class] "; };
        npc.m_6593_(Component.m_237113_(prefix).m_130940_(color).m_7220_(Component.m_237113_(name).m_130940_(ChatFormatting.WHITE)));
        npc.m_20340_(true);
    }

    /**
     * Runs a promotion roll for a faction member whose battle power has grown enough; non-members
     * or entities without a faction id are ignored.
     */
    public static void checkPromotion(CompanionEntity npc, ServerLevel level) {
        CompoundTag tag = npc.getPersistentData();
        if (!tag.m_128471_("DMZFactionMember") || !tag.m_128403_("DMZFactionId")) return;
        String current = tag.m_128461_("DMZFactionRank");
        // Only Low Class and Average Warriors can rise; High Class and Leader stop here.
        if (!current.equals("Low Class Warrior") && !current.equals("Average Warrior")) return;
        double bp = npc.getCompanionBattlePower();
        // Baseline is the BP at the last roll; with a baseline of 1000, no roll happens until BP
        // reaches 1120.
        double last = tag.m_128459_("DMZFactionPromotionCheckBP");
        if (last <= 0.0D) last = bp;
        // a promotion roll only happens after 12% growth since the last check
        if (bp < last * 1.12D) return;
        // The baseline moves before the roll, so a failed roll needs another 12% growth before the
        // next chance.
        tag.m_128347_("DMZFactionPromotionCheckBP", bp);
        // Low Class gets a 25% chance and Average 15% each time the growth threshold is crossed.
        int chance = current.equals("Low Class Warrior") ? 25 : 15;
        if (level.f_46441_.m_188503_(100) >= chance) return;
        String next = current.equals("Low Class Warrior") ? "Average Warrior" : "High Class Warrior";
        tag.m_128359_("DMZFactionRank", next);
        tag.m_128347_("DMZFactionGrowthMultiplier", growthMultiplier(next));
        // Refreshes the visible name from the raw name kept in persistent data, so earlier label
        // text is not nested.
        applyFactionName(npc, tag.m_128461_("DMZFactionName"), tag.m_128461_("DMZFactionRawName"), next, tag.m_128451_("DMZFactionTint"));
        get(level).updateRank(tag.m_128342_("DMZFactionId"), npc.m_20148_(), next, bp, level.m_46467_());
    }

    /**
     * Returns the stored profile for a member, or null when the faction or member is unknown;
     * callers edit the returned tag and then mark the data changed.
     */
    public CompoundTag memberProfile(UUID factionId, UUID memberId) {
        CompoundTag record = findSettlementRecord(factionId);
        if (record == null) return null;
        net.minecraft.nbt.ListTag profiles = record.m_128437_("Profiles", 10);
        for (int i = 0; i < profiles.size(); i++) {
            CompoundTag profile = profiles.m_128728_(i);
            if (profile.m_128403_("Id") && profile.m_128342_("Id").equals(memberId)) return profile;
        }
        return null;
    }

    /**
     * Updates a member's current activity and place, and adds a history entry only when the
     * activity text differs from the current one.
     */
    public void recordMemberActivity(UUID factionId, UUID memberId, String activity, String place, long tick) {
        CompoundTag profile = memberProfile(factionId, memberId); if (profile == null) return;
        // These five activities count as routine and are throttled; any other activity text is
        // logged on every change.
        boolean routine = activity.equals("Wandering") || activity.equals("Observing") || activity.equals("Resting") || activity.equals("Patrolling") || activity.equals("Socializing");
        // routine activities are written to the history at most once every 2400 ticks
        if (!activity.equals(profile.m_128461_("Activity")) && (!routine || tick - profile.m_128454_("LastRoutineHistoryTime") >= 2400L)) {
            if (routine) profile.m_128356_("LastRoutineHistoryTime", tick);
            net.minecraft.nbt.ListTag history = profile.m_128437_("ActivityHistory", 10);
            // Newest entries go to the front and the list is trimmed to 20, dropping the oldest
            // from the end.
            CompoundTag entry = new CompoundTag(); entry.m_128359_("Text", activity); entry.m_128356_("Time", tick); history.add(0, entry);
            while (history.size() > 20) history.remove(history.size() - 1); profile.m_128365_("ActivityHistory", history);
        }
        // Current activity, place and time are written even when no history entry was added.
        profile.m_128359_("Activity", activity); profile.m_128359_("Whereabouts", place); profile.m_128356_("ActivityTime", tick); m_77762_();
    }

    /**
     * Stores a member's latest stats and BP; TrainingSessions only ever grows, so an older,
     * smaller count cannot lower it.
     */
    public void saveGrowth(UUID factionId, UUID memberId, CompoundTag stats, double bp, int completedTraining) { CompoundTag profile = memberProfile(factionId, memberId); if (profile == null) return; profile.m_128365_("Stats", stats.m_6426_()); profile.m_128347_("BattlePower", bp); profile.m_128405_("TrainingSessions", Math.max(profile.m_128451_("TrainingSessions"), completedTraining)); m_77762_(); }

    /**
     * Grants slow stat growth to members whose entities are not loaded, using elapsed game time in
     * blocks of 48000 ticks.
     */
    public void simulateOffscreen(ServerLevel level) {
        long now = level.m_46467_();
        for (CompoundTag site : settlements) {
            net.minecraft.nbt.ListTag profiles = site.m_128437_("Profiles", 10);
            for (int i = 0; i < profiles.size(); i++) {
                CompoundTag profile = profiles.m_128728_(i);
                // only members that are alive, have stats and are not currently loaded
                if (!profile.m_128403_("Id") || profile.m_128471_("Deceased") || !profile.m_128425_("Stats", 10) || level.m_8791_(profile.m_128342_("Id")) != null) continue;
                long last = profile.m_128454_("OffscreenGrowthTime");
                // The first sight of a member only stamps the time, so growth starts counting from
                // now rather than from tick zero.
                if (last <= 0L) { profile.m_128356_("OffscreenGrowthTime", now); m_77762_(); continue; }
                long elapsed = now - last;
                if (elapsed < 48000L) continue;
                // At most 3 periods are credited at once; 200000 elapsed ticks gives 4, capped to
                // 3.
                int periods = (int) Math.min(3L, elapsed / 48000L);
                // Time is reset before the cap checks, so a profile without caps still has its
                // clock moved forward.
                profile.m_128356_("OffscreenGrowthTime", now);
                CompoundTag stats = profile.m_128469_("Stats");
                String[] attrs = {"STR", "SKP", "RES", "VIT", "PWR", "ENE"};
                double rate = profile.m_128459_("GrowthMultiplier");
                if (rate <= 0.0D) rate = 1.0D;
                int maxStat = profile.m_128451_("MaxStatValue");
                int maxTotal = profile.m_128451_("MaxTotalStats");
                // Profiles without both caps are skipped, since the loop has no limit to grow
                // toward.
                if (maxStat <= 0 || maxTotal <= 0) continue;
                for (int day = 0; day < periods; day++) {
                    // Each period succeeds with chance 0.38 times the growth rate, at most 0.85; a
                    // High Class rate of 1.2 gives 0.456.
                    if (level.f_46441_.m_188500_() >= Math.min(0.85D, 0.38D * rate)) continue;
                    int total = 0;
                    for (String key : attrs) total += stats.m_128451_(key);
                    // Stops once the six stats together reach the total cap.
                    if (total >= maxTotal) break;
                    String attr = attrs[level.f_46441_.m_188503_(attrs.length)];
                    // A stat already at its single cap wastes that period without a retry.
                    if (stats.m_128451_(attr) < maxStat) {
                        stats.m_128405_(attr, stats.m_128451_(attr) + 1);
                        profile.m_128405_("TrainingSessions", profile.m_128451_("TrainingSessions") + 1);
                        recordMemberActivity(site.m_128342_("Id"), profile.m_128342_("Id"), "Off-screen training", "Away from active chunks", now);
                    }
                }
                profile.m_128365_("Stats", stats);
                m_77762_();
            }
        }
    }

    /**
     * Runs one simulated fight per mutual rival pair at most every 48000 ticks, with a one-in-four
     * chance each time the cooldown ends.
     */
    public void simulateRivalBattles(ServerLevel level) {
        long now = level.m_46467_();
        if (settlements.size() < 2) return;
        for (CompoundTag first : settlements) {
            if (!first.m_128403_("Id") || "None".equalsIgnoreCase(first.m_128461_("Rival"))) continue;
            CompoundTag second = null;
            for (CompoundTag candidate : settlements) {
                // A pair counts only if each settlement names the other as Rival, matched by name
                // without case.
                if (candidate.m_128403_("Id") && candidate.m_128461_("Name").equalsIgnoreCase(first.m_128461_("Rival")) && candidate.m_128461_("Rival").equalsIgnoreCase(first.m_128461_("Name"))) { second = candidate; break; }
            }
            // each rival pair is handled once, from the faction with the smaller id
            if (second == null || first.m_128342_("Id").compareTo(second.m_128342_("Id")) >= 0) continue;
            long previous = first.m_128454_("LastOffscreenBattle");
            // The first pass only stamps the time, so the first battle can come no sooner than one
            // cooldown later.
            if (previous == 0L) { first.m_128356_("LastOffscreenBattle", now); m_77762_(); continue; }
            if (now - previous < 48000L) continue;
            first.m_128356_("LastOffscreenBattle", now);
            m_77762_();
            // Time is stamped before this roll, so a skipped battle still waits a full cooldown.
            if (level.f_46441_.m_188503_(4) != 0) continue;
            CompoundTag a = chooseOffscreenFighter(first, level);
            CompoundTag b = chooseOffscreenFighter(second, level);
            // A side with no eligible fighter cancels the battle for this cycle.
            if (a == null || b == null) continue;
            double powerA = Math.max(1.0D, a.m_128459_("BattlePower"));
            double powerB = Math.max(1.0D, b.m_128459_("BattlePower"));
            // Win chance is A's share of total power clamped to 0.15–0.85; 3000 against 1000 gives
            // 0.75, and 9000 against 1000 gives 0.9, clamped to 0.85.
            double chanceA = Math.max(0.15D, Math.min(0.85D, powerA / (powerA + powerB)));
            boolean aWon = level.f_46441_.m_188500_() < chanceA;
            CompoundTag winner = aWon ? a : b;
            CompoundTag loser = aWon ? b : a;
            CompoundTag winnerFaction = aWon ? first : second;
            CompoundTag loserFaction = aWon ? second : first;
            long tick = level.m_46467_();
            // Both fighters get a win or loss and a rivalry count; the event itself is only logged
            // to the winner's faction.
            recordBattle(winnerFaction.m_128342_("Id"), winner.m_128342_("Id"), true, tick);
            recordBattle(loserFaction.m_128342_("Id"), loser.m_128342_("Id"), false, tick);
            recordRivalry(winnerFaction.m_128342_("Id"), winner.m_128342_("Id"), loser.m_128342_("Id"), loser.m_128461_("Name"), tick);
            recordRivalry(loserFaction.m_128342_("Id"), loser.m_128342_("Id"), winner.m_128342_("Id"), winner.m_128461_("Name"), tick);
            String message = "Off-screen rival battle (simulated): " + winner.m_128461_("Name") + " of " + winnerFaction.m_128461_("Name") + " defeated " + loser.m_128461_("Name") + " of " + loserFaction.m_128461_("Name") + ".";
            logEvent(winnerFaction.m_128342_("Id"), "battle", message, tick);
        }
    }

    /**
     * Picks a random member who is alive, has positive BP and a name, and is not loaded in the
     * level; returns null when none qualify.
     */
    private CompoundTag chooseOffscreenFighter(CompoundTag site, ServerLevel level) {
        net.minecraft.nbt.ListTag profiles = site.m_128437_("Profiles", 10);
        List<CompoundTag> eligible = new ArrayList<>();
        for (int i = 0; i < profiles.size(); i++) {
            CompoundTag member = profiles.m_128728_(i);
            if (member.m_128403_("Id") && !member.m_128471_("Deceased") && !member.m_128471_("Dead") && !(member.m_128459_("BattlePower") <= 0.0D) && !member.m_128461_("Name").isBlank() && level.m_8791_(member.m_128342_("Id")) == null) eligible.add(member);
        }
        return eligible.isEmpty() ? null : eligible.get(level.f_46441_.m_188503_(eligible.size()));
    }

    /**
     * Counts encounters per opponent id; fighting oneself is ignored.
     */
    public void recordRivalry(UUID factionId, UUID memberId, UUID opponentId, String opponentName, long tick) {
        CompoundTag profile = memberProfile(factionId, memberId);
        if (profile == null || opponentId.equals(memberId)) return;
        CompoundTag rivals = profile.m_128469_("RivalEncounters");
        String key = opponentId.toString();
        CompoundTag previous = rivals.m_128469_(key);
        previous.m_128359_("Name", opponentName);
        previous.m_128405_("Encounters", previous.m_128451_("Encounters") + 1);
        previous.m_128356_("LastEncounter", tick);
        rivals.m_128365_(key, previous);
        profile.m_128365_("RivalEncounters", rivals);
        // a repeated opponent becomes the member's personal rival
        if (previous.m_128451_("Encounters") >= 2) { profile.m_128359_("Rival", opponentName); profile.m_128362_("RivalId", opponentId); }
        m_77762_();
    }

    /**
     * Adds a win or loss and writes a matching activity through `recordMemberActivity`.
     */
    public void recordBattle(UUID factionId, UUID memberId, boolean won, long tick) { CompoundTag profile = memberProfile(factionId, memberId); if (profile == null) return; String key = won ? "Wins" : "Losses"; profile.m_128405_(key, profile.m_128451_(key) + 1); recordMemberActivity(factionId, memberId, won ? "Won a battle" : "Defeated in battle", "Battlefield", tick); m_77762_(); }
    /**
     * Offenses within 200 ticks of the last one are ignored; from the third offense the member is
     * Wanted with bounty 2500 times the offense count squared, capped at 250000, so 3 gives 22500
     * and 10 reaches the cap; the history keeps 12.
     */
    public void recordOffense(UUID factionId, UUID memberId, String description, String place, long tick) { CompoundTag p=memberProfile(factionId,memberId); if(p==null||p.m_128471_("Deceased"))return; long last=p.m_128454_("LastOffenseTick"); if(last>0&&tick-last<200L)return; p.m_128356_("LastOffenseTick",tick); int offenses=p.m_128451_("Offenses")+1; p.m_128405_("Offenses",offenses); if(offenses>=3){p.m_128379_("Wanted",true);p.m_128405_("Bounty",Math.min(250000,2500*offenses*offenses));} net.minecraft.nbt.ListTag history=p.m_128437_("OffenseHistory",10); CompoundTag e=new CompoundTag(); e.m_128359_("Text",description); e.m_128356_("Time",tick); history.add(0,e); while(history.size()>12)history.remove(history.size()-1); p.m_128365_("OffenseHistory",history); recordMemberActivity(factionId,memberId,description,place,tick); m_77762_(); }
    /**
     * Keeps up to 8 encounters per player, newest first, and skips a new one within 200 ticks of
     * the newest.
     */
    public void recordPersonalEncounter(UUID factionId,UUID memberId,UUID playerId,String description,long tick){CompoundTag p=memberProfile(factionId,memberId);if(p==null)return;CompoundTag all=p.m_128469_("PersonalEncounters");net.minecraft.nbt.ListTag player=all.m_128437_(playerId.toString(),10);if(!player.isEmpty()&&tick-player.m_128728_(0).m_128454_("Time")<200L)return;CompoundTag e=new CompoundTag();e.m_128359_("Text",description);e.m_128356_("Time",tick);player.add(0,e);while(player.size()>8)player.remove(player.size()-1);all.m_128365_(playerId.toString(),player);p.m_128365_("PersonalEncounters",all);m_77762_();}
    /**
     * Acts only on ticks divisible by 1200; an unloaded member returns home once TravelUntil
     * passes, otherwise has a 1 in 600 chance to leave for 12000–23999 ticks; picking its own
     * settlement skips that try.
     */
    public void simulateVisitors(ServerLevel level){long now=level.m_46467_(); if(now%1200L !=0L)return; for(CompoundTag site:settlements){ net.minecraft.nbt.ListTag profiles=site.m_128437_("Profiles",10); for(int i=0;i<profiles.size();i++){CompoundTag p=profiles.m_128728_(i); if(!p.m_128403_("Id")||p.m_128471_("Deceased")||level.m_8791_(p.m_128342_("Id"))!=null)continue; long until=p.m_128454_("TravelUntil"); if(until>0&&now>=until){p.m_128356_("TravelUntil",0L);p.m_128359_("TravelDestination","");recordMemberActivity(site.m_128342_("Id"),p.m_128342_("Id"),"Returned home from travels",site.m_128461_("Name"),now);} else if(until==0&&level.f_46441_.m_188503_(600)==0&&settlements.size()>1){ CompoundTag dest=settlements.get(level.f_46441_.m_188503_(settlements.size())); if(dest!=site&&dest.m_128403_("Id")){p.m_128356_("TravelUntil",now+12000L+level.f_46441_.m_188503_(12000));p.m_128359_("TravelDestination",dest.m_128461_("Name"));recordMemberActivity(site.m_128342_("Id"),p.m_128342_("Id"),"Traveling to "+dest.m_128461_("Name"),"Off-screen travel",now);} } } } }
    /**
     * Writes a new rank, BP and growth rate into the stored profile and logs the promotion;
     * returns false when the faction or member is unknown.
     */
    public boolean updateRank(UUID factionId, UUID memberId, String rank, double bp, long time) {
        CompoundTag record = findSettlementRecord(factionId);
        if (record == null) return false;
        net.minecraft.nbt.ListTag profiles = record.m_128437_("Profiles", 10);
        for (int i = 0; i < profiles.size(); i++) {
            CompoundTag profile = profiles.m_128728_(i);
            if (!profile.m_128403_("Id") || !memberId.equals(profile.m_128342_("Id"))) continue;
            // Growth rate is recalculated from the new rank so off-screen training uses it.
            profile.m_128359_("Rank", rank); profile.m_128347_("BattlePower", bp); profile.m_128347_("GrowthMultiplier", growthMultiplier(rank)); record.m_128365_("Profiles", profiles);
            logEvent(factionId, "good", profile.m_128461_("Name") + " promoted to " + rank + ".", time);
            m_77762_();
            return true;
        }
        return false;
    }

    /**
     * Falls back to "warrior" when the character has no class set or only blank text.
     */
    private static String resolveCompanionClass(Character character) {
        String value = character.getCharacterClass();
        return value == null || value.isBlank() ? "warrior" : value;
    }

    /**
     * Builds a random character for missions; human is twice as likely as each other race, and a
     * fresh set means hair is not checked against anyone.
     */
    public static Character createMissionCharacter(ServerLevel level) {
        Character character = new Character();
        String[] races = {"human", "human", "saiyan", "namekian", "majin", "frostdemon", "glind"};
        character.setRace(races[level.f_46441_.m_188503_(races.length)]);
        diversifyAppearance(character, level, new HashSet<>());
        return character;
    }

    /**
     * Randomizes eyes, face parts, body type, aura, body colours by race, and hair, avoiding
     * presets listed in `usedHairIds`.
     */
    private static void diversifyAppearance(Character character, ServerLevel level, Set<Integer> usedHairIds) {
        // Normalizes the race so "half_saiyan" matches "halfsaiyan" below.
        String race = character.getRaceName().toLowerCase(Locale.ROOT).replace("_", "");
        String eye = EYE_COLORS[level.f_46441_.m_188503_(EYE_COLORS.length)];
        character.setEye1Color(eye); character.setEye2Color(eye);
        character.setEyesType(level.f_46441_.m_188503_(3)); character.setNoseType(level.f_46441_.m_188503_(3)); character.setMouthType(level.f_46441_.m_188503_(3));
        // Body type is 1 or 2; eye, nose and mouth types are 0 to 2.
        character.setBodyType(1 + level.f_46441_.m_188503_(2));
        character.setAuraColor(EYE_COLORS[level.f_46441_.m_188503_(EYE_COLORS.length)]);
        // Style 0 leaves the 3D aura off, 1 uses "smooth" and 2 uses "sparking".
        int auraStyle=level.f_46441_.m_188503_(3); character.setAura3D(auraStyle!=0); if(auraStyle!=0)character.setAura3DType(auraStyle==2?"sparking":"smooth");
        if (race.equals("saiyan") || race.equals("halfsaiyan")) {
            character.setBodyColor2("#79502D");
        } else if (race.equals("human")) {
            // humans keep their default body colours
        } else {
            // Any race other than Saiyan, half-Saiyan and human takes colours from a race palette,
            // with OTHER_COLORS as the fallback.
            String[] palette = race.equals("majin") ? MAJIN_COLORS : race.contains("frost") ? FROST_COLORS : race.equals("namekian") ? NAMEK_COLORS : OTHER_COLORS;
            String primary = palette[level.f_46441_.m_188503_(palette.length)];
            // Frost demons take their second and third colours from the plate palette; other races
            // reuse the main palette or the primary.
            String secondary = race.contains("frost") ? FROST_PLATES[level.f_46441_.m_188503_(FROST_PLATES.length)] : palette[level.f_46441_.m_188503_(palette.length)];
            character.setBodyColor(primary);
            character.setBodyColor2(secondary);
            character.setBodyColor3(race.contains("frost") ? FROST_PLATES[level.f_46441_.m_188503_(FROST_PLATES.length)] : primary);
        }
        if (HairManager.canUseHair(character)) {
            int count = HairManager.getPresetCount();
            if (count > 0) {
                // Majin only draw from the first three presets, or fewer if fewer exist.
                int limit = race.equals("majin") ? Math.min(3, count) : count;
                int chosen = level.f_46441_.m_188503_(limit);
                // step past hair presets already used in this settlement
                for (int tries = 0; tries < limit && usedHairIds.contains(chosen); tries++) chosen = (chosen + 1) % limit;
                usedHairIds.add(chosen); character.setHairId(chosen);
                character.setActiveHeadBone("hair");
                character.setRenderHairBase(true);
                String baseRace=race.toLowerCase(Locale.ROOT);
                // Glind hair is fixed, Saiyan-type hair is fixed, and other races have a 33%
                // chance of an eye-palette colour, else the same colour as Saiyans.
                String hairColor=baseRace.equals("glind")?"#FFFFFF":baseRace.contains("saiyan")?"#000000":level.f_46441_.m_188503_(100)<33?EYE_COLORS[level.f_46441_.m_188503_(EYE_COLORS.length)]:"#000000";
                character.setHairColor(hairColor);
            }
        } else {
            // Characters that cannot use hair get preset 0 with base hair rendering off.
            character.setHairId(0);
            character.setRenderHairBase(false);
        }
    }

    /**
     * Picks a random name from the pool for the race; a null or unknown race uses the generic
     * pool.
     */
    private static String pickName(RandomSource random, String race, boolean female) {
        String key = race == null ? "" : race.toLowerCase(Locale.ROOT).replace("_", "");
        // Matching is by substring in this order, so "halfsaiyan" uses the Saiyan pools; Namekian
        // and frost demon ignore `female`.
        String[] pool = key.contains("saiyan") ? (female ? SAIYAN_FEMALE_NAMES : SAIYAN_MALE_NAMES) : key.contains("human") ? (female ? HUMAN_FEMALE_NAMES : HUMAN_MALE_NAMES) : key.contains("namek") ? NAMEKIAN_NAMES : key.contains("frost") ? FROST_DEMON_NAMES : key.contains("majin") ? (female ? MAJIN_FEMALE_NAMES : MAJIN_MALE_NAMES) : GENERIC_NAMES;
        return pool[random.m_188503_(pool.length)];
    }

    /**
     * Equips one full outfit chosen by race; unknown races use the glind list.
     */
    private static void equipFactionClothing(CompanionEntity npc, ServerLevel level, String race) {
        String raceKey = race.toLowerCase(Locale.ROOT).replace(" ", "").replace("_", "");
        String[] options = raceKey.contains("saiyan")
                ? new String[]{"raditz", "vegeta_saiyan", "vegeta_namek", "vegeta_z", "bardock_dbz", "bardock_super", "gine", "caulifla", "kale", "turles", "broly_super"}
                : raceKey.contains("majin") ? MAJIN_OUTFITS : raceKey.contains("namek") ? NAMEKIAN_OUTFITS : raceKey.contains("human") ? HUMAN_OUTFITS : raceKey.contains("glind") ? GLIND_OUTFITS : raceKey.contains("frost") ? FROST_OUTFITS : GLIND_OUTFITS;
        // Starting at a random index and wrapping around gives each complete set a fair chance
        // while still trying every set once.
        int first = level.f_46441_.m_188503_(options.length);
        // use the first set, starting at a random one, that has all three armor pieces
        for (int offset = 0; offset < options.length; offset++) {
            String candidate = options[(first + offset) % options.length];
            ItemStack chest = factionArmor(candidate, "chestplate"), legs = factionArmor(candidate, "leggings"), feet = factionArmor(candidate, "boots");
            // A set missing any of the three pieces is skipped; if none is complete, the member
            // gets no armor.
            if (chest.m_41619_() || legs.m_41619_() || feet.m_41619_()) continue;
            npc.m_8061_(EquipmentSlot.CHEST, chest); npc.m_8061_(EquipmentSlot.LEGS, legs); npc.m_8061_(EquipmentSlot.FEET, feet);
            npc.m_21409_(EquipmentSlot.CHEST, 0.0F); npc.m_21409_(EquipmentSlot.LEGS, 0.0F); npc.m_21409_(EquipmentSlot.FEET, 0.0F);
            return;
        }
    }

    /**
     * Looks up "dragonminez:<set>_armor_<piece>" and returns an empty stack when the item is
     * missing or is not armor.
     */
    private static ItemStack factionArmor(String set, String piece) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("dragonminez", set + "_armor_" + piece));
        return item instanceof ArmorItem ? new ItemStack(item) : ItemStack.f_41583_;
    }


    /**
     * Gives the same result every time for the same ids, so a disposition can be rebuilt instead
     * of stored; standing is checked before alignment.
     */
    public static String memberDisposition(UUID factionId, UUID memberId, String alignment, String standing) {
        long mixed = memberId.getMostSignificantBits() ^ Long.rotateLeft(memberId.getLeastSignificantBits(), 17) ^ factionId.getMostSignificantBits();
        // The roll is 0–99; for a Good faction, 0–8 gives Ally, 9–53 Friendly, 54–85 Neutral,
        // 86–95 Wary and 96–99 Hostile.
        int roll = Math.floorMod(Long.hashCode(mixed), 100);
        if ("Enemy".equalsIgnoreCase(standing) || "Hostile".equalsIgnoreCase(standing)) return roll < 57 ? "Hostile" : roll < 78 ? "Wary" : roll < 94 ? "Neutral" : "Friendly";
        if ("Allied".equalsIgnoreCase(standing) || "Friendly".equalsIgnoreCase(standing)) return roll < 18 ? "Ally" : roll < 68 ? "Friendly" : roll < 93 ? "Neutral" : "Wary";
        if ("Good".equalsIgnoreCase(alignment)) return roll < 9 ? "Ally" : roll < 54 ? "Friendly" : roll < 86 ? "Neutral" : roll < 96 ? "Wary" : "Hostile";
        if ("Bad".equalsIgnoreCase(alignment)) return roll < 39 ? "Hostile" : roll < 67 ? "Wary" : roll < 90 ? "Neutral" : "Friendly";
        return roll < 15 ? "Friendly" : roll < 65 ? "Neutral" : roll < 87 ? "Wary" : "Hostile";
    }

    /**
     * Fills in missing dispositions for older profiles and reports whether anything changed.
     */
    private boolean reconcileMemberDispositions() {
        boolean changed=false;
        for(CompoundTag site:settlements){ if(!site.m_128403_("Id"))continue; net.minecraft.nbt.ListTag profiles=site.m_128437_("Profiles",10);
            for(int i=0;i<profiles.size();i++){ CompoundTag member=profiles.m_128728_(i); if(!member.m_128403_("Id"))continue;
                if(member.m_128461_("Disposition").isBlank()){ member.m_128359_("Disposition",memberDisposition(site.m_128342_("Id"),member.m_128342_("Id"),site.m_128461_("Alignment"),site.m_128461_("Standing"))); changed=true; }
            }
        }
        if(changed) m_77762_(); return changed;
    }

    /**
     * Returns a member's disposition, computing and storing it if blank; unknown factions or
     * members give "Neutral".
     */
    public String savedDisposition(UUID factionId,UUID memberId){ for(CompoundTag site:settlements){ if(!site.m_128403_("Id")||!site.m_128342_("Id").equals(factionId))continue; for(Tag obj:site.m_128437_("Profiles",10)){ CompoundTag m=(CompoundTag)obj; if(m.m_128403_("Id")&&m.m_128342_("Id").equals(memberId)){ if(m.m_128461_("Disposition").isBlank()){m.m_128359_("Disposition",memberDisposition(factionId,memberId,site.m_128461_("Alignment"),site.m_128461_("Standing")));m_77762_();} return m.m_128461_("Disposition");}}} return "Neutral"; }

    /**
     * Returns the stored record itself, or a new empty tag that is not kept when the id is
     * unknown.
     */
    public CompoundTag standing(UUID factionId) {
        for (CompoundTag s : settlements) if (s.m_128403_("Id") && s.m_128342_("Id").equals(factionId)) return s;
        return new CompoundTag();
    }

    /**
     * Fills in missing alignment and rival keys, then pairs unrivalled factions into rivalries.
     */
    private void reconcileFactions(ServerLevel level) {
        boolean changed = false;
        for (CompoundTag site : settlements) {
            // Missing alignment comes from the id, or the name hash without an id, so it stays the
            // same across reloads.
            if (!site.m_128441_("Alignment")) { long seed = site.m_128403_("Id") ? site.m_128342_("Id").getMostSignificantBits() : site.m_128461_("Name").hashCode(); site.m_128359_("Alignment", switch (Math.floorMod(seed,3)) { case 0->"Good"; case 1->"Neutral"; default->"Bad"; }); changed=true; }
            if (!site.m_128441_("Rival")) { site.m_128359_("Rival", "None"); changed = true; }
        }
        for (int i = 0; i < settlements.size(); i++) {
            // Only factions with Rival "None" are paired, and each takes at most one rival.
            CompoundTag a = settlements.get(i); if (!"None".equalsIgnoreCase(a.m_128461_("Rival"))) continue;
            for (int j=i+1;j<settlements.size();j++) {
                CompoundTag b=settlements.get(j); if(!"None".equalsIgnoreCase(b.m_128461_("Rival")) || !a.m_128403_("Id")||!b.m_128403_("Id")) continue;
                // Chance is 90 for Good against Bad, 40 for two Bad, 8 for any other same
                // alignment and 22 otherwise; the roll comes from both ids, so the same pair
                // always gets the same result.
                String aa=a.m_128461_("Alignment"), bb=b.m_128461_("Alignment"); int roll=Math.floorMod(a.m_128342_("Id").hashCode()^Integer.rotateLeft(b.m_128342_("Id").hashCode(),13),100); boolean opposite=(aa.equals("Good")&&bb.equals("Bad"))||(aa.equals("Bad")&&bb.equals("Good")); boolean sameBad=aa.equals("Bad")&&bb.equals("Bad"); int likelihood=opposite?90:sameBad?40:aa.equals(bb)?8:22; if(roll<likelihood){a.m_128359_("Rival",b.m_128461_("Name"));b.m_128359_("Rival",a.m_128461_("Name"));logEvent(a.m_128342_("Id"),"rivalry",a.m_128461_("Name")+" became rivals with "+b.m_128461_("Name")+".",level.m_46467_());logEvent(b.m_128342_("Id"),"rivalry",b.m_128461_("Name")+" became rivals with "+a.m_128461_("Name")+".",level.m_46467_());changed=true;break;}
            }
        }
        if(changed)m_77762_();
    }

    /**
     * Builds the data sent for display: a list of faction entries with defaults filled in and the
     * shared world log.
     */
    public CompoundTag overview(ServerLevel level) {
        reconcileFactions(level);
        reconcileMemberDispositions();
        CompoundTag result = new CompoundTag();
        net.minecraft.nbt.ListTag entries = new net.minecraft.nbt.ListTag();
        for (CompoundTag existing : settlements) {
            CompoundTag site = existing.m_6426_();
            net.minecraft.nbt.ListTag profiles = site.m_128437_("Profiles", 10);
            net.minecraft.nbt.ListTag members = site.m_128437_("Members", 8);
            // Older records with only entity ids and no profiles get placeholder profiles built
            // from those ids.
            if (profiles.isEmpty() && !members.isEmpty()) {
                profiles = resolveLegacyProfiles(level, members);
                site.m_128365_("Profiles", profiles);
            }
            // Defaults match those used by `create`, so older records show the same values as new
            // ones.
            if (!site.m_128441_("Standing")) site.m_128359_("Standing", "Neutral");
            if (!site.m_128441_("Alignment")) site.m_128359_("Alignment", "Neutral");
            if (!site.m_128441_("Rival")) site.m_128359_("Rival", "None");
            if (!site.m_128441_("Events")) site.m_128365_("Events", new net.minecraft.nbt.ListTag());
            if (!site.m_128441_("Relationship")) site.m_128405_("Relationship", 35);
            if (!site.m_128441_("Allied")) site.m_128379_("Allied", false);
            entries.add(site);
        }
        result.m_128365_("Factions", entries);
        result.m_128365_("WorldEvents", worldEvents.m_6426_());
        return result;
    }

    /**
     * Makes one profile per stored id string; names start as "Member N" and the first is Leader,
     * with details read from the entity when it is loaded.
     */
    private net.minecraft.nbt.ListTag resolveLegacyProfiles(ServerLevel level, net.minecraft.nbt.ListTag legacy) {
        net.minecraft.nbt.ListTag profiles = new net.minecraft.nbt.ListTag();
        for (int i = 0; i < legacy.size(); i++) {
            CompoundTag profile = new CompoundTag();
            profile.m_128359_("Name", "Member " + (i + 1));
            profile.m_128359_("Rank", i == 0 ? "Leader" : "Average Warrior");
            try {
                // An id string that is not a UUID leaves that profile without an Id instead of
                // failing the whole list.
                UUID id = UUID.fromString(legacy.m_128778_(i));
                profile.m_128362_("Id", id);
                Entity entity = level.m_8791_(id);
                if (entity instanceof CompanionEntity npc) {
                    profile.m_128359_("Name", npc.getCompanionDisplayName());
                    profile.m_128359_("Race", npc.getCompanionCharacter().getRaceName());
                    profile.m_128359_("Class", npc.getCompanionClass());
                    profile.m_128365_("Appearance", npc.getCompanionCharacter().save());
                }
            } catch (IllegalArgumentException ignored) {
            }
            profiles.add(profile);
        }
        return profiles;
    }

    /**
     * Sets or clears the Deceased flag; returns false when the faction or member is unknown.
     */
    public boolean setMemberDeceased(UUID faction, UUID member, boolean deceased) {
        CompoundTag site = findSettlementRecord(faction);
        if (site == null) return false;
        net.minecraft.nbt.ListTag profiles = site.m_128437_("Profiles", 10);
        for (int i = 0; i < profiles.size(); i++) {
            CompoundTag profile = profiles.m_128728_(i);
            if (profile.m_128403_("Id") && member.equals(profile.m_128342_("Id"))) {
                profile.m_128379_("Deceased", deceased);
                m_77762_();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the settlement center, or null for an unknown id.
     */
    public BlockPos findSettlement(UUID id) {
        for (CompoundTag record : settlements) if (record.m_128403_("Id") && record.m_128342_("Id").equals(id)) return BlockPos.m_122022_(record.m_128454_("Center"));
        return null;
    }

    /**
     * The list itself cannot be changed through this view, but the records inside it can.
     */
    public List<CompoundTag> allSettlements() { return Collections.unmodifiableList(settlements); }

    /**
     * Matches the settlement by its packed center and changes only the first match.
     */
    public void updateFootprint(BlockPos center, int minX, int minZ, int maxX, int maxZ) { for (CompoundTag site : settlements) if (site.m_128454_("Center") == center.m_121878_()) { site.m_128405_("MinX", minX); site.m_128405_("MinZ", minZ); site.m_128405_("MaxX", maxX); site.m_128405_("MaxZ", maxZ); m_77762_(); return; } }

    /**
     * Tests a point against the stored footprint widened by `buffer`, with ±36 around the center
     * when bounds are missing; center x=100 with buffer 8 accepts x from 56 to 144.
     */
    public static boolean withinMissionBoundary(CompoundTag site, BlockPos point, int buffer) {
        BlockPos center = BlockPos.m_122022_(site.m_128454_("Center"));
        int minX = site.m_128441_("MinX") ? site.m_128451_("MinX") : center.m_123341_() - 36;
        int maxX = site.m_128441_("MaxX") ? site.m_128451_("MaxX") : center.m_123341_() + 36;
        int minZ = site.m_128441_("MinZ") ? site.m_128451_("MinZ") : center.m_123343_() - 36;
        int maxZ = site.m_128441_("MaxZ") ? site.m_128451_("MaxZ") : center.m_123343_() + 36;
        return point.m_123341_() >= minX - buffer && point.m_123341_() <= maxX + buffer && point.m_123343_() >= minZ - buffer && point.m_123343_() <= maxZ + buffer;
    }

    /**
     * Returns the stored record, or null for an unknown id.
     */
    public CompoundTag findSettlementRecord(UUID id) {
        for (CompoundTag record : settlements) if (record.m_128403_("Id") && record.m_128342_("Id").equals(id)) return record;
        return null;
    }


    /**
     * Forms an alliance only when Relationship is above 90 and not yet allied; the standing
     * becomes Friendly, which moves `memberDisposition` to its friendlier table.
     */
    public boolean sendAllyInvite(UUID id, long tick) { CompoundTag record = findSettlementRecord(id); if (record == null) return false; int rel = record.m_128451_("Relationship"); if (rel > 90 && !record.m_128471_("Allied")) { record.m_128379_("Allied", true); record.m_128359_("Standing", "Friendly"); logEvent(id, "good", "Alliance formed with this faction.", tick); m_77762_(); return true; } return false; }

    /**
     * Appends to the faction's own log (kept to 25, oldest removed) and copies categorized events
     * into the shared log kept to 20; the keyword list is wider than the one `load` uses.
     */
    public void logEvent(UUID faction, String type, String message, long tick) { for (CompoundTag site : settlements) { if (!site.m_128403_("Id") || !site.m_128342_("Id").equals(faction)) continue; net.minecraft.nbt.ListTag history = site.m_128437_("Events", 10); CompoundTag event = new CompoundTag(); event.m_128359_("Kind", type); event.m_128359_("Text", message); event.m_128356_("Time", tick); history.add(event); while (history.size() > 25) history.remove(0); site.m_128365_("Events", history); String lower=message.toLowerCase(Locale.ROOT); String category=lower.contains("reviv")||lower.contains("rescu")||lower.contains("helped up")?"Rescues":lower.contains("died")||lower.contains("killed")||lower.contains("death")?"Deaths":lower.contains("rival")||lower.contains("alliance")?"Rivalries":lower.contains("mission")||lower.contains("escort")||lower.contains("delivery")?"Missions":lower.contains("visit")||lower.contains("travel")||lower.contains("arriv")?"Visits":lower.contains("spar")?"Spars":lower.contains("fight")||lower.contains("battle")||lower.contains("defeat")?"Battles":"Other"; if(!category.equals("Other")){CompoundTag world=event.m_6426_();world.m_128359_("Category",category);world.m_128359_("FactionName",site.m_128461_("Name"));world.m_128362_("FactionId",faction);worldEvents.add(world);while(worldEvents.size()>20)worldEvents.remove(0);} m_77762_(); break; } }

    /**
     * Packs x into the high 32 bits and z into the low 32, so x=1, z=-1 gives 0x1FFFFFFFF; returns
     * false when the cell was already claimed.
     */
    public boolean claimNaturalCell(int x, int z) { long key = ((long) x << 32) ^ (z & 0xffffffffL); if (!checkedCells.add(key)) return false; m_77762_(); return true; }

    /**
     * Returns the closest stored center, or null when no record has one.
     */
    public BlockPos nearestSettlement(BlockPos from) { BlockPos best = null; double bestDistance = Double.POSITIVE_INFINITY; for (CompoundTag record : settlements) { if (!record.m_128425_("Center", 4)) continue; BlockPos position = BlockPos.m_122022_(record.m_128454_("Center")); double distance = position.m_123331_(from); if (distance < bestDistance) { bestDistance = distance; best = position; } } return best; }

    /**
     * Opens the dialogue screen for a faction member only when the player is within squared
     * distance 64, that is 8 blocks.
     */
    public static void interact(ServerPlayer player, CompanionEntity npc) {
        if (player.m_20280_(npc) > 64.0D) return;
        CompoundTag tag = npc.getPersistentData();
        if (!tag.m_128471_("DMZFactionMember")) return;
        String name = npc.getCompanionDisplayName();
        String personality = tag.m_128461_("DMZPersonality");
        CompanionNetwork.sendToPlayer(new OpenCompanionDialogueS2C(npc.m_19879_(), name, personality, false, "Faction Member"), player);
    }
}
