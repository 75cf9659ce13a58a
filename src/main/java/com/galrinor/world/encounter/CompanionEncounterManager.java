/*
 * Runs server-side chance encounters for each player. A timer or a command spawns a generated
 * CompanionEntity, either a challenger or an escort. Each spawned entity is tagged in its
 * persistent data with the owning player's UUID and a role, and later steps find it again by
 * scanning the player's current level for those tags. Challenges go from a match choice in the
 * profile GUI, through a three-second grace countdown, into combat, and end in victory rewards or
 * a flee. Escorts follow the player to a distant destination and may meet a two-fighter ambush on
 * the way. The player's persistent data holds the next natural encounter tick, one forced chunk, a
 * capped mission reward list and the recruited ally roster, and each is written back after every
 * edit.
 */
package com.galrinor.world.encounter;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.CompanionMissionRewardsS2C;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.EncounterAlliesSyncS2C;
import com.galrinor.network.EncounterAllyActionC2S;
import com.galrinor.network.EncounterChaseMarkerS2C;
import com.galrinor.network.OpenEncounterProfileS2C;
import com.galrinor.network.OpenEncounterRecruitmentS2C;
import com.galrinor.network.WorldMarkerS2C;
import com.galrinor.registry.ModEntities;
import com.galrinor.settlement.SettlementCompanionManager;
import com.galrinor.settlement.SettlementEncounterNames;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.RaceStatsConfig;
import com.dragonminez.common.hair.HairManager;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompanionEncounterManager {
    private static final List<EncounterType> INITIAL_POOL = List.of(
            EncounterType.CHALLENGE,
            EncounterType.DISTRESS,
            EncounterType.COLLECTION,
            EncounterType.ACTIVITY
    );

    /**
     * createRandomEncounterCharacter draws uniformly from these six race ids, and rollName chooses
     * the name list from the same id.
     */
    private static final List<String> ENCOUNTER_RACES = List.of(
            "human", "saiyan", "namekian", "majin", "frostdemon", "bioandroid"
    );

    // Fixed ki blasts offered to generated fighters.
    private static final List<String> ENCOUNTER_KI_TECHNIQUES = List.of(
            "masenko", "kamehameha", "galick_gun", "death_beam",
            "kienzan", "makkanko", "burning_attack", "big_bang", "sokidan"
    );

    /**
     * Each generated fighter gets exactly one entry from this list, in addition to its ki blasts.
     */
    private static final List<String> ENCOUNTER_STRIKE_TECHNIQUES = List.of(
            "meteor", "wolf_fang", "kaioken_attack", "dragon_fist", "deadly_dance", "super_god_fist"
    );

    /**
     * rollName uses the female list when the character's gender is "female" and this list
     * otherwise, including when the race cannot have a gender.
     */
    private static final List<String> SAIYAN_MALE_NAMES = List.of(
            "Mato", "Brocol", "Radis", "Kayle", "Matoto", "Quash", "Gherk", "Leeck",
            "Toma", "Rukko", "Cabar", "Parsa", "Zukini", "Bokara", "Taton", "Rota"
    );

    private static final List<String> SAIYAN_FEMALE_NAMES = List.of(
            "Parseri", "Seri", "Sallot", "Sabi", "Robi", "Karotta", "Nappael",
            "Celra", "Rutaba", "Kress", "Peppra", "Okara", "Daikon"
    );

    private static final List<String> HUMAN_MALE_NAMES = List.of(
            "Daru", "Joas", "Wu Chen", "Bunta", "Kob", "Trough", "Pop",
            "Android 69", "Android 40", "Kenji", "Haru", "Akira", "Rina", "Yumi",
            "Tatsu", "Ren", "Sora"
    );

    private static final List<String> HUMAN_FEMALE_NAMES = List.of(
            "June", "Nana", "Sunda", "Lizzie", "Pants", "Cala", "Android 77",
            "Android 31", "Mika", "Junpei", "Hiro", "Nori", "Emi", "Kaito", "Aiko"
    );

    private static final List<String> NAMEKIAN_NAMES = List.of(
            "Kuramu", "Toguro", "Kon", "Paella", "Pikkan", "Pika", "Stropo",
            "Denden", "Saonel", "Nailo", "Kargo", "Zuron", "Piron", "Doremu",
            "Karino", "Murei", "Pokan", "Naruki", "Rukon", "Tazeno",
            "Gelmu", "Noro", "Pikkaru", "Doron"
    );

    private static final List<String> FROST_DEMON_NAMES = List.of(
            "Kold", "Nippy", "Chill", "Freze", "Arctic", "Kool", "Chilly",
            "Poola", "Brizzar", "Celsius", "Glacius", "Frizon", "Kryo",
            "Hailor", "Frosten", "Glazia", "Blizzar", "Coldra", "Vryce",
            "Nival", "Icero", "Shiver", "Boreal", "Sleet", "Cryon"
    );

    private static final List<String> MAJIN_MALE_NAMES = List.of("Fuu", "Muu", "Duu", "Guu", "Tuu", "Buu", "Kuu", "Ruu");
    private static final List<String> MAJIN_FEMALE_NAMES = List.of("Fuu", "Muu", "Suu", "Yuu", "Zuu", "Luu", "Puu", "Vuu");

    /**
     * These keys live in each companion's persistent data. isPlayersEncounterNpc accepts an entity
     * only when all of these hold: the NPC flag is true, the entity reports isEncounterNpc, and
     * the owner UUID is present and equals the player's.
     */
    private static final String ENCOUNTER_NPC_TAG = "DMZEncounterNpc";
    private static final String ENCOUNTER_OWNER_TAG = "DMZEncounterOwner";
    /**
     * The role is "primary" or "partner" for challenges, "primary" for an escort, and
     * "escort_ambush_" plus an index for ambushers. findEncounterRole matches this string exactly.
     */
    private static final String ENCOUNTER_ROLE_TAG = "DMZEncounterRole";
    private static final String ENCOUNTER_PARTNER_UUID_TAG = "DMZEncounterPartner";
    private static final String ENCOUNTER_REWARD_TP_TAG = "DMZEncounterRewardTP";
    private static final String ENCOUNTER_REWARD_ITEM_TAG = "DMZEncounterRewardItem";
    /**
     * Set by selectMatchType. startChallengeFight refuses to start until it is true, so the GUI
     * must choose 1v1 or 2v2 first.
     */
    private static final String ENCOUNTER_MATCH_SELECTED_TAG = "DMZEncounterMatchSelected";
    private static final String ENCOUNTER_TWO_VS_TWO_TAG = "DMZEncounterTwoVsTwo";
    private static final String ENCOUNTER_FIGHT_ACTIVE_TAG = "DMZEncounterFightActive";
    /**
     * Written on the primary when a 2v2 starts. It is read to recognise the allied Companion, to
     * stop it after the fight and to give it the same TP reward.
     */
    private static final String ENCOUNTER_ALLY_UUID_TAG = "DMZEncounterAllyUuid";

    // When a Challenge fight starts, the fighter is assigned a transformation form
    // at or below the player's unlocked Super Saiyan ceiling. The selected form is
    // stored on the Companion entity (NBT).
    private static final String ENCOUNTER_TRANSFORM_GROUP_TAG = "DMZEncounterTransformGroup";
    private static final String ENCOUNTER_TRANSFORM_FORM_TAG = "DMZEncounterTransformForm";

    /**
     * assignEncounterTransformation resets this to false, and normalizeEncounterAllyToBaseForm
     * removes it when a fighter becomes an ally.
     */
    private static final String ENCOUNTER_TRANSFORM_TAG = "DMZEncounterTransformUsed";
    // Grace period before the challenge fight begins.
    public static final String ENCOUNTER_GRACE_END_TAG = "DMZEncounterGraceEnd";
    /**
     * 3 × 20 = 60 ticks. Example: a fight committed at world tick 1000 stores 1060, and
     * tickChallengeGrace starts combat on the first player tick at which the time reaches 1060.
     */
    private static final long ENCOUNTER_GRACE_TICKS = 3L * 20L; // 3 seconds

    /**
     * The defeated flag and the result string ("victory" or "loss") together decide whether a
     * fighter is waiting for a recruitment choice.
     */
    private static final String ENCOUNTER_DEFEATED_TAG = "DMZEncounterDefeated";
    private static final String ENCOUNTER_RESULT_TAG = "DMZEncounterResult";
    /**
     * beginEncounterFlee sets the flee flag with a counter of 60, and also stores the player's X
     * and Z under separate keys as the point to flee from.
     */
    private static final String ENCOUNTER_FLEE_TAG = "DMZEncounterFlee";
    private static final String ENCOUNTER_FLEE_TICKS_TAG = "DMZEncounterFleeTicks";

    /**
     * Set before any payout, so a second call to awardChallengeRewards for the same primary pays
     * nothing.
     */
    private static final String ENCOUNTER_REWARD_CLAIMED_TAG = "DMZEncounterRewardClaimed";
    private static final String ENCOUNTER_RECRUIT_DECIDED_TAG = "DMZEncounterRecruitDecided";
    private static final String ENCOUNTER_ALLIES_TAG = "DMZEncounterAllies";
    /**
     * getActiveEncounterCount compares against this cap, and that count skips allies that are
     * Settlement residents. A resident therefore frees a slot even though its record stays in the
     * roster list.
     */
    private static final int MAX_ENCOUNTER_ALLIES = 4;

    // Set once an encounter is resolved so its marker beam is cleared.
    public static final String ENCOUNTER_BEAM_CLEARED_TAG = "DMZEncounterBeamCleared";

    // A challenger's loss occurs at 5% health.
    public static final double ENCOUNTER_STOP_HEALTH_PERCENT = 0.05D;

    /**
     * Both multipliers are 1.0, so they currently leave the player's battle power and the health
     * scaling unchanged.
     */
    private static final double ENCOUNTER_POWER_MULTIPLIER = 1.0D;
    private static final double ENCOUNTER_HEALTH_MULTIPLIER = 1.0D;
    /**
     * Example: a player snapshot of 10000 battle power stores a recruit at 8500 base battle power,
     * and never below 1.
     */
    private static final double ENCOUNTER_ALLY_RECRUIT_BP_MULTIPLIER = 0.85D;
    private static final String ENCOUNTER_ALLY_BASE_BP_TAG = "DMZEncounterAllyBaseBP";

    // Stored recruits below this version get their base BP recomputed when summoned.
    private static final String ENCOUNTER_ALLY_BP_VERSION_TAG = "BaseBattlePowerVersion";
    /**
     * On summon, a record whose version is below 2, or whose base is not positive, has its base
     * recomputed from the player's current battle power. The record is then stamped with 2.
     */
    private static final int ENCOUNTER_ALLY_BP_VERSION = 2;

    // Open-world encounter cadence. The timer is scheduled after cleanup or an
    // untouched spawn times out; it never drains while a generated NPC is active.
    private static final long NATURAL_ENCOUNTER_INTERVAL_TICKS = 15L * 60L * 20L;
    /**
     * 3600 ticks. Only encounters that carry a spawn tick time out, and only natural spawns set
     * one, so forced and manual encounters never expire this way.
     */
    private static final long UNTOUCHED_ENCOUNTER_LIFETIME_TICKS = 3L * 60L * 20L;
    /**
     * Stored on the player as a long tag. It is removed while a natural NPC exists, and its
     * absence makes the next tick write a fresh schedule.
     */
    private static final String NEXT_NATURAL_ENCOUNTER_TICK_TAG = "DMZNextNaturalEncounterTick";
    private static final String ENCOUNTER_SPAWN_TICK_TAG = "DMZEncounterSpawnTick";
    private static final String ENCOUNTER_FIGHT_STARTED_TAG = "DMZEncounterNaturalFightStarted";
    private static final String ENCOUNTER_CHUNK_X_TAG = "DMZEncounterChunkX";
    private static final String ENCOUNTER_CHUNK_Z_TAG = "DMZEncounterChunkZ";
    /**
     * Stored on the player. Only one encounter chunk is tracked, so each new spawn overwrites the
     * coordinates of the previous one.
     */
    private static final String ENCOUNTER_CHUNK_FORCED_TAG = "DMZEncounterChunkForced";

    // Escort is started from the NPC profile GUI.
    private static final String ESCORT_MISSION_TAG = "DMZEscortMission";
    /**
     * Escort state is kept on the escort entity. The destination is stored as block coordinates,
     * and distance checks add 0.5 to reach the block centre.
     */
    private static final String ESCORT_ACTIVE_TAG = "DMZEscortActive";
    private static final String ESCORT_DEST_X_TAG = "DMZEscortDestX";
    private static final String ESCORT_DEST_Y_TAG = "DMZEscortDestY";
    private static final String ESCORT_DEST_Z_TAG = "DMZEscortDestZ";
    /**
     * 144, a 12-block horizontal radius around the destination centre. Both the player and the
     * escort must be inside it.
     */
    private static final double ESCORT_COMPLETE_DISTANCE_SQR = 12.0D * 12.0D;
    private static final double ESCORT_MAX_SEPARATION_SQR = 48.0D * 48.0D;
    private static final String ESCORT_START_X_TAG = "DMZEscortStartX";
    private static final String ESCORT_START_Z_TAG = "DMZEscortStartZ";
    private static final String ESCORT_AMBUSH_ENABLED_TAG = "DMZEscortAmbushEnabled";
    private static final String ESCORT_AMBUSH_TRIGGER_TAG = "DMZEscortAmbushTrigger";
    private static final String ESCORT_AMBUSH_TRIGGERED_TAG = "DMZEscortAmbushTriggered";
    private static final String ESCORT_AMBUSH_ACTIVE_TAG = "DMZEscortAmbushActive";
    private static final String ESCORT_AMBUSH_REMAINING_TAG = "DMZEscortAmbushRemaining";
    private static final String ESCORT_AMBUSH_ROLE_PREFIX = "escort_ambush_";
    /**
     * Compared with a roll of 0 to 99, so values 0 to 34 enable an ambush: 35 chances in 100.
     */
    private static final int ESCORT_AMBUSH_CHANCE_PERCENT = 35;


    // Visual appearance pools. Humans and Saiyans share the Human skin tones.
    private static final List<String> HUMAN_SKIN_COLORS = List.of(
            "#F6D0B1", "#E7B58F", "#D99B73", "#C7835D", "#B06C49", "#925238", "#713C2D", "#512B24");
    /**
     * Applied only to races for which HairManager allows hair.
     */
    private static final List<String> HAIR_COLORS = List.of(
            "#17120F", "#2C211B", "#56351F", "#7A4A28", "#B87932", "#D7C06A",
            "#EAEAEA", "#7B274D", "#3D4C8F", "#6B3A8E");
    private static final List<String> EYE_COLORS = List.of(
            "#171717", "#3C2415", "#704214", "#315A82", "#3D784B", "#7564A8", "#9B3434");

    // Encounter and mission rewards are stored inside the player file as a list
    // of saved item stacks, capped at 256 entries.
    private static final String MISSION_REWARDS_KEY = "DMZCompanionMissionRewards";

    /**
     * Creates the second opponent for a 2v2 and returns null if the entity cannot be created or
     * added to the level. It is placed 18 blocks from the primary at the player's yaw plus 135
     * degrees, and at least 8 blocks above both the primary and the player. Example: at yaw 0 the
     * angle is 135°, so the offset is about (-12.7, +12.7) in X and Z. The arriving flags name the
     * primary as its arrival target.
     */
    private static CompanionEntity spawnChallengePartner(ServerPlayer player, CompanionEntity primary) {
        ServerLevel level = player.m_284548_();
        RandomSource random = player.m_217043_();
        CompanionEntity partner = ModEntities.COMPANION.get().m_20615_(level);
        if (partner == null) return null;

        Character character = createRandomEncounterCharacter(random);
        partner.setCompanionCharacterData(character.save().m_6426_());
        assignEncounterCombatTechniques(partner, random);
        String primaryName = primary.getCompanionDisplayName();
        String partnerName = rollName(character, random);
        // Rerolls up to 12 times to avoid the primary's name ignoring case. If every roll still
        // matches, " II" is appended so the two names differ.
        for (int i = 0; i < 12 && partnerName.equalsIgnoreCase(primaryName); i++) partnerName = rollName(character, random);
        if (partnerName.equalsIgnoreCase(primaryName)) partnerName += " II";
        partner.m_6593_(Component.m_237113_(partnerName));

        partner.m_20340_(true); partner.m_21530_();
        // Unlike the primary, the partner does not stay in place and carries no reward tags;
        // rewards are read only from the primary.
        partner.setStaying(false); partner.setOwnerUUID(null); partner.setEncounterNpc(true);
        partner.getPersistentData().m_128379_(ENCOUNTER_NPC_TAG, true);
        partner.getPersistentData().m_128362_(ENCOUNTER_OWNER_TAG, player.m_20148_());
        partner.getPersistentData().m_128359_(ENCOUNTER_ROLE_TAG, "partner");
        partner.getPersistentData().m_128379_("DMZEncounterArriving", true);
        partner.getPersistentData().m_128362_("DMZEncounterArrivalTarget", primary.m_20148_());

        double angle = Math.toRadians(player.m_146908_() + 135.0F);
        double x = primary.m_20185_() + Math.cos(angle) * 18.0D;
        double z = primary.m_20189_() + Math.sin(angle) * 18.0D;
        double y = Math.max(primary.m_20186_() + 8.0D, player.m_20186_() + 8.0D);
        partner.m_7678_(x, y, z, primary.m_146908_(), 0.0F);
        partner.m_20242_(true);
        equipRandomDmzOutfit(partner, random);
        return level.m_7967_(partner) ? partner : null;
    }

    /**
     * Gives a fighter two or three distinct ki blasts and one strike technique, then syncs its
     * stats.
     */
    private static void assignEncounterCombatTechniques(CompanionEntity fighter, RandomSource random) {
        if (fighter == null || random == null) return;
        // Two or three random ki blasts plus one strike technique.
        List<String> kiPool = new ArrayList<>(ENCOUNTER_KI_TECHNIQUES);
        // nextInt(2) yields 0 or 1, so blastCount is 2 or 3.
        int blastCount = 2 + random.m_188503_(2);
        for (int i = 0; i < blastCount && !kiPool.isEmpty(); i++) {
            // Removing each pick from a copy of the pool prevents the same blast from being
            // unlocked twice.
            fighter.getCompanionStats().unlockKiTechnique(kiPool.remove(random.m_188503_(kiPool.size())));
        }
        fighter.getCompanionStats().unlockKiTechnique(ENCOUNTER_STRIKE_TECHNIQUES.get(random.m_188503_(ENCOUNTER_STRIKE_TECHNIQUES.size())));
        fighter.syncCompanionStats();
    }

    private CompanionEncounterManager() {}

    /**
     * Command handler that removes every encounter NPC owned by the caller in every loaded level,
     * including partners and ambushers. It then releases the tracked chunk, clears all three
     * client markers and restarts the natural timer. It returns 0 when the source is not a player
     * and 1 otherwise, even if nothing was removed.
     */
    public static int endAllEncounters(CommandSourceStack source) {
        ServerPlayer player;
        try { player = source.m_81375_(); } catch (Exception e) {
            source.m_81352_(Component.m_237113_("This command must be run by a player.")); return 0;
        }
        UUID ownerId = player.m_20148_();
        int removed = 0;
        for (ServerLevel level : player.m_20194_().m_129785_()) {
            // Matches for each level are gathered first and removed after the scan, so removals do
            // not happen while that level's entities are being walked.
            List<CompanionEntity> matches = new ArrayList<>();
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof CompanionEntity companion)) continue;
                var data = companion.getPersistentData();
                if (!data.m_128471_(ENCOUNTER_NPC_TAG) || !data.m_128403_(ENCOUNTER_OWNER_TAG)) continue;
                if (ownerId.equals(data.m_128342_(ENCOUNTER_OWNER_TAG))) matches.add(companion);
            }
            for (CompanionEntity companion : matches) {
                // Cancels any chase and the escort flight and combat states before removal, so no
                // client-visible state is left behind for the entity.
                EncounterChaseSystem.cancel(companion, player);
                companion.setEncounterChaseAura(false);
                companion.setEscortFlightState(false);
                companion.stopEncounterCombat();
                companion.m_146870_(); removed++;
            }
        }
        var playerData = player.getPersistentData();
        if (playerData.m_128471_(ENCOUNTER_CHUNK_FORCED_TAG)) {
            // Passing false releases the chunk forced in spawnChallengeFighter or
            // spawnEscortEncounter. The three tags are then removed so later cleanups skip this
            // step.
            ForgeChunkManager.forceChunk(player.m_284548_(), "galrinor", ownerId,
                    playerData.m_128451_(ENCOUNTER_CHUNK_X_TAG), playerData.m_128451_(ENCOUNTER_CHUNK_Z_TAG), false, true);
            playerData.m_128473_(ENCOUNTER_CHUNK_X_TAG); playerData.m_128473_(ENCOUNTER_CHUNK_Z_TAG);
            playerData.m_128473_(ENCOUNTER_CHUNK_FORCED_TAG);
        }
        CompanionNetwork.sendToPlayer(WorldMarkerS2C.clear("encounter"), player);
        CompanionNetwork.sendToPlayer(WorldMarkerS2C.clear("escort"), player);
        // An inactive chase marker with empty strings and a zero position tells the client to hide
        // the chase indicator.
        CompanionNetwork.sendToPlayer(new EncounterChaseMarkerS2C(false, "", "", 0.0D, 0.0D, 0.0D), player);
        // Restart the open-world encounter timer immediately.
        scheduleNextNaturalEncounter(player, player.m_284548_().m_46467_());
        int cleared = removed;
        source.m_288197_(() -> Component.m_237113_("Ended your active encounters (" + cleared + " encounter NPCs cleared)."), false);
        return 1;
    }

    /**
     * Command handler for a random encounter. It clears the previous encounter first, so the
     * player never has two sets of encounter NPCs. Like natural spawns, it picks challenge or
     * escort by the 70/30 roll.
     */
    public static int forceRandomEncounter(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.m_81375_();
        } catch (Exception exception) {
            source.m_81352_(Component.m_237113_("This command must be run by a player.")); return 0;
        }

        cleanupPreviousEncounter(player);
        EncounterType selected = selectRandomEligibleEncounter(player);
        if (selected == null) {
            source.m_81352_(Component.m_237113_("No Companion encounter is currently eligible."));
            return 0;
        }
        beginEncounter(player, selected, true);
        return 1;
    }

    /**
     * Runs only in the END phase and only for ServerPlayer, so client-side player ticks never
     * drive encounters.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) tickNaturalEncounter(player);
    }

    /**
     * Per-tick state machine. While a primary exists in the player's level, it advances the grace
     * countdown, the escort and the untouched timeout, and never schedules a new spawn. Without a
     * primary it waits for the stored tick. Example: the first tick at world time 5000 with no tag
     * schedules 23000; at 23000 it spawns and removes the tag.
     */
    public static void tickNaturalEncounter(ServerPlayer player) {
        // Spectators neither spawn nor advance encounters.
        if (player == null || player.m_5833_()) return;
        long now = player.m_284548_().m_46467_();
        CompanionEntity primary = findEncounterRole(player, "primary");
        if (primary != null) {
            tickChallengeGrace(player, primary, now);
            var data = primary.getPersistentData();
            if (data.m_128471_(ESCORT_MISSION_TAG)) tickEscortMission(player, primary);
            // Once a fight or escort has started, the primary is no longer subject to the
            // three-minute expiry.
            if (!data.m_128471_(ENCOUNTER_FIGHT_STARTED_TAG)) {
                long spawnTick = data.m_128454_(ENCOUNTER_SPAWN_TICK_TAG);
                if (spawnTick > 0L && now - spawnTick >= UNTOUCHED_ENCOUNTER_LIFETIME_TICKS) {
                    // Untouched generated NPCs disappear after three minutes so unused
                    // encounters do not accumulate. The next interval starts after
                    // full cleanup completes.
                    cleanupPreviousEncounter(player);
                    scheduleNextNaturalEncounter(player, now);
                    player.m_5661_(Component.m_237113_("The unattended Chance Encounter has moved on."), false);
                }
            }
            return;
        }
        var playerData = player.getPersistentData();
        // Tag type 4 is a long. A missing or wrongly typed value is replaced by a fresh schedule,
        // so the first spawn comes a full interval later.
        if (!playerData.m_128425_(NEXT_NATURAL_ENCOUNTER_TICK_TAG, 4)) {
            scheduleNextNaturalEncounter(player, now); return;
        }
        if (now < playerData.m_128454_(NEXT_NATURAL_ENCOUNTER_TICK_TAG)) return;

        EncounterType selected = selectRandomEligibleEncounter(player);
        // If no type is chosen, the timer is simply pushed back a full interval.
        if (selected == null) { scheduleNextNaturalEncounter(player, now); return; }
        // Cleanup runs before spawning, so stray NPCs from an earlier encounter cannot be matched
        // as this encounter's primary.
        cleanupPreviousEncounter(player);
        beginEncounter(player, selected, false);
        CompanionEntity spawned = findEncounterRole(player, "primary");
        if (spawned != null) {
            // Writing the spawn tick is what makes natural encounters expire; forced encounters
            // skip this block and keep no spawn tick.
            spawned.getPersistentData().m_128356_(ENCOUNTER_SPAWN_TICK_TAG, now);
            spawned.getPersistentData().m_128379_(ENCOUNTER_FIGHT_STARTED_TAG, false);
            // The timer becomes idle while the generated NPC exists and will be set
            // to its next interval after cleanup.
            playerData.m_128473_(NEXT_NATURAL_ENCOUNTER_TICK_TAG);
            player.m_5661_(Component.m_237113_("Someone's nearby..."), false);
        } else {
            // The spawn failed, for example when no spawn position was found. Rescheduling avoids
            // retrying on every tick.
            scheduleNextNaturalEncounter(player, now);
        }
    }

    /**
     * Overwrites any earlier schedule; the next spawn is fromTick plus 18000.
     */
    private static void scheduleNextNaturalEncounter(ServerPlayer player, long fromTick) {
        player.getPersistentData().m_128356_(NEXT_NATURAL_ENCOUNTER_TICK_TAG, fromTick + NATURAL_ENCOUNTER_INTERVAL_TICKS);
    }

    public static void restartNaturalEncounterTimer(ServerPlayer player) {
        if (player != null) scheduleNextNaturalEncounter(player, player.m_284548_().m_46467_());
    }

    /**
     * Returns only CHALLENGE or ESCORT. Example: a roll of 69 gives CHALLENGE and a roll of 70
     * gives ESCORT.
     */
    private static EncounterType selectRandomEligibleEncounter(ServerPlayer player) {
        // 70% challenge, 30% escort.
        int roll = player.m_217043_().m_188503_(100);
        return roll < 70 ? EncounterType.CHALLENGE : EncounterType.ESCORT;
    }

    /**
     * Prints the type's name and preview text, then spawns the entity for that type. It does no
     * cleanup itself, so callers clear the previous encounter first when needed.
     */
    private static void beginEncounter(ServerPlayer player, EncounterType type, boolean forced) {
        player.m_5661_(Component.m_237113_("Chance Encounter: " + type.displayName + (forced ? " (Forced)" : "")), false);
        player.m_5661_(Component.m_237113_(type.previewText), false);

        // Challenge encounters create their fighter immediately when generated.
        if (type == EncounterType.CHALLENGE) spawnChallengeFighter(player);
        else if (type == EncounterType.ESCORT) spawnEscortEncounter(player);
    }

    /**
     * Command handler that always starts an escort, after clearing any previous encounter.
     */
    public static int forceEscortEncounter(CommandSourceStack source) {
        ServerPlayer player; try { player = source.m_81375_(); } catch (Exception e) { source.m_81352_(Component.m_237113_("This command must be run by a player.")); return 0; }
        cleanupPreviousEncounter(player);
        beginEncounter(player, EncounterType.ESCORT, true);
        return 1;
    }

    /**
     * Spawns a staying escort 300 to 700 blocks away, forces its chunk and shows the "encounter"
     * marker. The mission itself starts only when the profile GUI calls startChallengeFight. If no
     * position is found or the level rejects the entity, only a chat message is sent; no chunk is
     * forced and no marker is shown.
     */
    private static void spawnEscortEncounter(ServerPlayer player) {
        ServerLevel level = player.m_284548_(); RandomSource random = player.m_217043_();
        CompanionEntity escort = ModEntities.COMPANION.get().m_20615_(level);
        if (escort == null) { player.m_5661_(Component.m_237113_("The escort Companion could not be created."), false); return; }
        Character character = createRandomEncounterCharacter(random);
        escort.setCompanionCharacterData(character.save().m_6426_()); String encounterName = rollName(character, random);
        escort.m_6593_(Component.m_237113_(encounterName));
        escort.m_20340_(true); escort.m_21530_(); escort.setStaying(true); escort.setOwnerUUID(null); escort.setEncounterNpc(true);
        var data = escort.getPersistentData();
        data.m_128379_(ENCOUNTER_NPC_TAG, true); data.m_128362_(ENCOUNTER_OWNER_TAG, player.m_20148_());
        data.m_128359_(ENCOUNTER_ROLE_TAG, "primary"); data.m_128379_(ESCORT_MISSION_TAG, true);
        // nextInt(15001) yields 0 to 15000, so the TP reward is 10000 to 25000. No reward item is
        // stored; the escort's item is rolled as a capsule at payout.
        data.m_128379_(ESCORT_ACTIVE_TAG, false); data.m_128405_(ENCOUNTER_REWARD_TP_TAG, 10000 + random.m_188503_(15001));
        BlockPos spawnPos = findEscortSpawnPosition(player); if (spawnPos == null) { player.m_5661_(Component.m_237113_("No safe Escort spawn position was found."), false); return; }
        escort.m_7678_(spawnPos.m_123341_() + 0.5D, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5D, player.m_146908_() + 180.0F, 0.0F);
        equipRandomDmzOutfit(escort, random); if (!level.m_7967_(escort)) { player.m_5661_(Component.m_237113_("The escort Companion could not enter the world."), false); return; }
        // Shifting right by 4 converts a block coordinate to a chunk coordinate, with negative
        // values rounding down. Example: x = -17 gives chunk -2.
        int chunkX = spawnPos.m_123341_() >> 4, chunkZ = spawnPos.m_123343_() >> 4;
        ForgeChunkManager.forceChunk(level, "galrinor", player.m_20148_(), chunkX, chunkZ, true, true);
        player.getPersistentData().m_128405_(ENCOUNTER_CHUNK_X_TAG, chunkX); player.getPersistentData().m_128405_(ENCOUNTER_CHUNK_Z_TAG, chunkZ); player.getPersistentData().m_128379_(ENCOUNTER_CHUNK_FORCED_TAG, true);
        CompanionNetwork.sendToPlayer(WorldMarkerS2C.show("encounter", level.m_46472_().m_135782_().toString(), escort.m_20185_(), escort.m_20186_(), escort.m_20189_()), player);
        player.m_5661_(Component.m_237113_(encounterName + " needs an escort. Find them and interact to help."), false);
    }

    /**
     * Starts an escort once. A repeat call only repeats the instruction. It picks a destination
     * 1200 to 2300 blocks from the escort and records the horizontal start point for progress. It
     * rolls the optional ambush and sets its trigger point to between 40% and 70% of the route. It
     * also releases the escort from staying and swaps the encounter marker for an "escort" marker
     * at the destination.
     */
    private static void startEscortMission(ServerPlayer player, CompanionEntity escort) {
        var data = escort.getPersistentData(); if (data.m_128471_(ESCORT_ACTIVE_TAG)) { player.m_5661_(Component.m_237113_("Escort in progress. Lead " + escort.getCompanionDisplayName() + " to the marked destination."), false); return; }
        BlockPos destination = findEscortDestination(player, escort.m_20183_()); if (destination == null) { player.m_5661_(Component.m_237113_("No safe Escort destination could be found."), false); return; }
        // Setting the fight-started flag here stops the three-minute untouched timeout from
        // removing the escort mid-route.
        data.m_128379_(ESCORT_ACTIVE_TAG, true); data.m_128379_(ENCOUNTER_FIGHT_STARTED_TAG, true); data.m_128405_(ESCORT_DEST_X_TAG, destination.m_123341_()); data.m_128405_(ESCORT_DEST_Y_TAG, destination.m_123342_()); data.m_128405_(ESCORT_DEST_Z_TAG, destination.m_123343_());
        data.m_128347_(ESCORT_START_X_TAG, escort.m_20185_()); data.m_128347_(ESCORT_START_Z_TAG, escort.m_20189_());
        data.m_128379_(ESCORT_AMBUSH_ENABLED_TAG, player.m_217043_().m_188503_(100) < ESCORT_AMBUSH_CHANCE_PERCENT);
        // 0.40 plus a random fraction of 0.30 gives a trigger between 0.40 and 0.70 of the route
        // progress.
        data.m_128347_(ESCORT_AMBUSH_TRIGGER_TAG, 0.40D + player.m_217043_().m_188500_() * 0.30D);
        data.m_128379_(ESCORT_AMBUSH_TRIGGERED_TAG, false);
        data.m_128379_(ESCORT_AMBUSH_ACTIVE_TAG, false);
        data.m_128405_(ESCORT_AMBUSH_REMAINING_TAG, 0);
        escort.setStaying(false);
        CompanionNetwork.sendToPlayer(WorldMarkerS2C.show("escort", player.m_284548_().m_46472_().m_135782_().toString(), destination.m_123341_() + 0.5D, destination.m_123342_(), destination.m_123343_() + 0.5D), player);
        CompanionNetwork.sendToPlayer(WorldMarkerS2C.clear("encounter"), player);
        player.m_5661_(Component.m_237113_("Escort started. Lead " + escort.getCompanionDisplayName() + " to the marked destination."), false);
    }

    /**
     * Runs each tick while the escort is active. Steps in order: the ambush trigger, a freeze
     * while attackers remain, an occasional teleport when far behind, then flight or ground
     * following. Completion is checked last, once both player and escort are within 12 blocks
     * horizontally of the destination centre. Completion pays the rewards, removes the escort and
     * restarts the timer.
     */
    private static void tickEscortMission(ServerPlayer player, CompanionEntity escort) {
        var data = escort.getPersistentData(); if (!data.m_128471_(ESCORT_ACTIVE_TAG)) return;
        if (!data.m_128471_(ESCORT_AMBUSH_TRIGGERED_TAG) && data.m_128471_(ESCORT_AMBUSH_ENABLED_TAG)
                && getEscortProgress(data, player) >= data.m_128459_(ESCORT_AMBUSH_TRIGGER_TAG)) {
            spawnEscortAmbush(player, escort);
        }
        // While the ambush is active the escort holds still and stays. Returning here also skips
        // the completion check until the attackers are cleared.
        if (data.m_128471_(ESCORT_AMBUSH_ACTIVE_TAG)) {
            escort.setEscortFlightState(false); escort.m_21573_().m_26573_(); escort.setStaying(true);
            return;
        }
        escort.setStaying(false);
        // The separation is compared against squared thresholds below. For example, 256 here means
        // 16 blocks and the 9.0 test means 3 blocks.
        double separation = escort.m_20280_(player);
        double verticalGap = player.m_20186_() - escort.m_20186_();
        // Flight is used when the player is airborne, at a different height, or far away.
        boolean shouldFly = !player.m_20096_() || Math.abs(verticalGap) > 4.0D || separation > 256.0D;

        // If the Escort is far behind, move it to just behind the player.
        if (separation > 88.0D * 88.0D && player.f_19797_ % 10 == 0) {
            Vec3 behind = player.m_20154_();
            Vec3 arrival = player.m_20182_()
                    .m_82492_(behind.f_82479_ * 5.0D, 0.0D, behind.f_82481_ * 5.0D)
                    .m_82520_(0.0D, 2.0D, 0.0D);
            // Do not place the Escort inside terrain.
            AABB hitbox = escort.m_20191_().m_82386_(arrival.f_82479_ - escort.m_20185_(),
                    arrival.f_82480_ - escort.m_20186_(), arrival.f_82481_ - escort.m_20189_());
            // The move happens only if the escort's box, shifted to the arrival point, finds no
            // collision; otherwise the escort keeps chasing normally.
            if (player.m_284548_().m_45756_(escort, hitbox)) {
                escort.m_21573_().m_26573_();
                escort.m_6021_(arrival.f_82479_, arrival.f_82480_, arrival.f_82481_);
                escort.m_20256_(Vec3.f_82478_);
                separation = escort.m_20280_(player);
            }
        }

        if (shouldFly && separation > 9.0D) {
            escort.m_21573_().m_26573_();
            escort.setEscortFlightState(true);
            Vec3 playerMotion = player.m_20184_();
            double playerSpeed = playerMotion.m_82553_();
            // A more distant chase intercepts farther ahead of the player.
            double leadTicks = separation > 24.0D * 24.0D ? 8.0D : 4.0D;
            Vec3 target = player.m_20182_().m_82549_(playerMotion.m_82490_(leadTicks)).m_82520_(0.0D, 0.75D, 0.0D);
            Vec3 delta = target.m_82546_(escort.m_20182_());
            double distance = delta.m_82553_();
            if (distance > 0.01D) {
                // Speed tiers by distance: over 48 blocks 3.5, over 24 blocks 2.6, over 12 blocks
                // 1.9, otherwise 1.35. Example: at 30 blocks (900 squared) with the player moving
                // 0.3, speed = max(2.6, 0.75) = 2.6.
                double catchUpSpeed = separation > 48.0D * 48.0D ? 3.5D : separation > 24.0D * 24.0D ? 2.6D : separation > 12.0D * 12.0D ? 1.9D : 1.35D;
                // Always exceed the player's movement speed so the Escort can catch up.
                double speed = Math.max(catchUpSpeed, playerSpeed + 0.45D);
                escort.m_20256_(delta.m_82541_().m_82490_(speed));
                // The yaw is set from the horizontal direction of travel so the flying escort
                // faces where it moves.
                escort.m_146922_((float) Math.toDegrees(Math.atan2(-delta.f_82479_, delta.f_82481_)));
                escort.f_19864_ = true;
            }
        } else {
            escort.setEscortFlightState(false);
            // Only a distant ground Escort receives a speed assist.
            if (separation > 48.0D * 48.0D) escort.m_21573_().m_5624_(player, 1.65D);
            else if (separation > 4.0D * 4.0D) escort.m_21573_().m_5624_(player, 1.35D);
            else escort.m_21573_().m_26573_();
        }
        double px = player.m_20185_() - (data.m_128451_(ESCORT_DEST_X_TAG) + 0.5D), pz = player.m_20189_() - (data.m_128451_(ESCORT_DEST_Z_TAG) + 0.5D);
        double ex = escort.m_20185_() - (data.m_128451_(ESCORT_DEST_X_TAG) + 0.5D), ez = escort.m_20189_() - (data.m_128451_(ESCORT_DEST_Z_TAG) + 0.5D);
        // Both the player and the escort must be within the radius. Example: with the destination
        // at (100, 200), the centre is (100.5, 200.5); a player at (108.5, 200.5) is 8 blocks
        // away, which is inside 12.
        if (px * px + pz * pz > ESCORT_COMPLETE_DISTANCE_SQR || ex * ex + ez * ez > ESCORT_COMPLETE_DISTANCE_SQR) return;
        data.m_128379_(ESCORT_ACTIVE_TAG, false);
        data.m_128359_(ENCOUNTER_RESULT_TAG, "victory");
        escort.setStaying(true);
        // awardChallengeRewards sees the escort mission flag and gives a random capsule in place
        // of armor.
        awardChallengeRewards(player, escort); CompanionNetwork.sendToPlayer(WorldMarkerS2C.clear("escort"), player); clearCompletedEncounterMarker(player, escort, null);
        player.m_5661_(Component.m_237113_("Escort complete! " + escort.getCompanionDisplayName() + " made it safely."), false);
        escort.m_146870_(); scheduleNextNaturalEncounter(player, player.m_284548_().m_46467_());
    }

    /**
     * Returns the player's progress along the straight horizontal line from the escort's start to
     * the destination, clamped to 0..1. It measures remaining distance from the player, not the
     * escort. Example: start (0,0), destination centre (1000,0), player at (600,0) gives 1 -
     * 400/1000 = 0.6. A route shorter than 1 block counts as complete.
     */
    private static double getEscortProgress(CompoundTag data, ServerPlayer player) {
        double startX=data.m_128459_(ESCORT_START_X_TAG), startZ=data.m_128459_(ESCORT_START_Z_TAG),
                destX=data.m_128451_(ESCORT_DEST_X_TAG)+0.5D, destZ=data.m_128451_(ESCORT_DEST_Z_TAG)+0.5D;
        double total=Math.hypot(destX-startX,destZ-startZ); if(total<1.0D) return 1.0D;
        double remaining=Math.hypot(destX-player.m_20185_(),destZ-player.m_20189_());
        return Math.max(0.0D,Math.min(1.0D,1.0D-remaining/total));
    }

    /**
     * Spawns two attackers around the player, one per half circle: the angle is i·π plus up to 0.5
     * rad, at 14 to 22 blocks. Each gets the player's transformation ceiling and is scaled to the
     * player's battle power. The triggered flag is set first, so the ambush happens at most once
     * per escort. The remaining count equals the number that actually entered the level, and zero
     * cancels the ambush at once.
     */
    private static void spawnEscortAmbush(ServerPlayer player, CompanionEntity escort) {
        var escortData=escort.getPersistentData(); escortData.m_128379_(ESCORT_AMBUSH_TRIGGERED_TAG,true); escortData.m_128379_(ESCORT_AMBUSH_ACTIVE_TAG,true);
        escort.setStaying(true); escort.m_21573_().m_26573_(); escort.setEscortFlightState(false);
        ServerLevel level=player.m_284548_(); RandomSource random=player.m_217043_(); int attackerCount=2; int spawned=0;
        double playerPower=getBattlePowerSnapshot(player); int transformationCeiling=getPlayerTransformationCeiling(player);
        for(int i=0;i<attackerCount;i++){
            CompanionEntity attacker=ModEntities.COMPANION.get().m_20615_(level); if(attacker==null) continue;
            Character character=createRandomEncounterCharacter(random); attacker.setCompanionCharacterData(character.save().m_6426_());
            assignEncounterCombatTechniques(attacker, random); attacker.m_6593_(Component.m_237113_(rollName(character, random))); attacker.m_20340_(true); attacker.m_21530_();
            attacker.setStaying(false); attacker.setOwnerUUID(null); attacker.setEncounterNpc(true);
            var data=attacker.getPersistentData(); data.m_128379_(ENCOUNTER_NPC_TAG,true); data.m_128362_(ENCOUNTER_OWNER_TAG,player.m_20148_());
            data.m_128359_(ENCOUNTER_ROLE_TAG,ESCORT_AMBUSH_ROLE_PREFIX+i); data.m_128379_(ENCOUNTER_FIGHT_STARTED_TAG,true); data.m_128379_(ENCOUNTER_FIGHT_ACTIVE_TAG,true);
            double angle=Math.PI*2.0D*i/attackerCount+random.m_188500_()*0.5D, radius=14.0D+random.m_188500_()*8.0D;
            double x=player.m_20185_()+Math.cos(angle)*radius, z=player.m_20189_()+Math.sin(angle)*radius;
            int ground=level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,(int)Math.floor(x),(int)Math.floor(z));
            // Attackers start at least one block above the ground column, and 3 blocks above the
            // player's height when the player is airborne.
            double y=Math.max(ground+1.0D,player.m_20186_()+(player.m_20096_()?0.0D:3.0D));
            attacker.m_7678_(x,y,z,player.m_146908_()+180.0F,0.0F); equipRandomDmzOutfit(attacker,random);
            if(!level.m_7967_(attacker)) continue;
            assignEncounterTransformation(attacker, transformationCeiling);
            scaleEncounterToOpponent(attacker, player, null, playerPower); attacker.startEncounterCombat(player); spawned++;
        }
        escortData.m_128405_(ESCORT_AMBUSH_REMAINING_TAG,spawned);
        if(spawned<=0){escortData.m_128379_(ESCORT_AMBUSH_ACTIVE_TAG,false);escort.setStaying(false);return;}
        player.m_5661_(Component.m_237113_("Ambush! Protect "+escort.getCompanionDisplayName()+" and defeat the attackers!"),false);
    }

    /**
     * Tries up to 96 random points 1200 to 2300 blocks from the origin, and returns null if none
     * passes. A point passes only when the block below is solid, free of fluid and supports from
     * its top face, and the spot and the block above it are air. The chunk containing each column
     * is fetched before its surface height is read.
     */
    private static BlockPos findEscortDestination(ServerPlayer player, BlockPos origin) {
        ServerLevel level = player.m_284548_(); RandomSource random = player.m_217043_();
        for (int attempt = 0; attempt < 96; attempt++) {
            int distance = 1200 + random.m_188503_(1101);
            double angle = random.m_188500_() * Math.PI * 2.0D;
            int x = (int) Math.floor(origin.m_123341_() + Math.cos(angle) * distance);
            int z = (int) Math.floor(origin.m_123343_() + Math.sin(angle) * distance);
            level.m_6325_(x >> 4, z >> 4);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos destination = new BlockPos(x, y, z);
            BlockPos ground = destination.m_7495_();
            var groundState = level.m_8055_(ground);
            if (groundState.m_60795_() || !groundState.m_60819_().m_76178_()
                    || !groundState.m_60783_(level, ground, Direction.UP)
                    || !level.m_8055_(destination).m_60795_() || !level.m_8055_(destination.m_7494_()).m_60795_()) continue;
            return destination;
        }
        return null;
    }

    /**
     * Spawns the staying challenger, with 10000 to 25000 reward TP and an optional enchanted armor
     * reward saved as item NBT. It places the fighter, forces its chunk and shows the "encounter"
     * marker. An early return after a failure leaves no entity in the level, so findEncounterRole
     * finds no primary.
     */
    private static void spawnChallengeFighter(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        RandomSource random = player.m_217043_();
        CompanionEntity fighter = ModEntities.COMPANION.get().m_20615_(level);
        if (fighter == null) {
            player.m_5661_(Component.m_237113_("The encounter fighter could not be created."), false);
            return;
        }

        Character character = createRandomEncounterCharacter(random);
        fighter.setCompanionCharacterData(character.save().m_6426_());
        assignEncounterCombatTechniques(fighter, random);
        String encounterName = rollName(character, random);
        fighter.m_6593_(Component.m_237113_(encounterName));

        fighter.m_20340_(true);
        fighter.m_21530_();
        fighter.setStaying(true);
        fighter.setOwnerUUID(null);
        fighter.setEncounterNpc(true);
        fighter.getPersistentData().m_128379_(ENCOUNTER_NPC_TAG, true);
        fighter.getPersistentData().m_128362_(ENCOUNTER_OWNER_TAG, player.m_20148_());
        fighter.getPersistentData().m_128359_(ENCOUNTER_ROLE_TAG, "primary");
        fighter.getPersistentData().m_128405_(ENCOUNTER_REWARD_TP_TAG, 10000 + random.m_188503_(15001));

        ItemStack rewardArmor = createRandomEnchantedDmzArmor(random);
        // When no dragonminez armor is registered, no item tag is written; the profile then shows
        // a placeholder name and the payout gives "No item".
        if (!rewardArmor.m_41619_()) {
            fighter.getPersistentData().m_128365_(ENCOUNTER_REWARD_ITEM_TAG, rewardArmor.m_41739_(new CompoundTag()));
        }

        BlockPos spawnPos = findSpawnPosition(player);
        if (spawnPos == null) {
            player.m_5661_(Component.m_237113_("No safe Encounter spawn position was found."), false);
            return;
        }

        fighter.m_7678_(spawnPos.m_123341_() + 0.5D, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5D,
                player.m_146908_() + 180.0F, 0.0F);
        equipRandomDmzOutfit(fighter, random);

        if (!level.m_7967_(fighter)) {
            player.m_5661_(Component.m_237113_("The encounter fighter could not enter the world."), false);
            return;
        }

        int chunkX = spawnPos.m_123341_() >> 4;
        int chunkZ = spawnPos.m_123343_() >> 4;
        ForgeChunkManager.forceChunk(level, "galrinor", player.m_20148_(), chunkX, chunkZ, true, true);
        player.getPersistentData().m_128405_(ENCOUNTER_CHUNK_X_TAG, chunkX);
        player.getPersistentData().m_128405_(ENCOUNTER_CHUNK_Z_TAG, chunkZ);
        player.getPersistentData().m_128379_(ENCOUNTER_CHUNK_FORCED_TAG, true);
        CompanionNetwork.sendToPlayer(WorldMarkerS2C.show("encounter",
                level.m_46472_().m_135782_().toString(), fighter.m_20185_(), fighter.m_20186_(), fighter.m_20189_()), player);

        player.m_5661_(Component.m_237113_(encounterName + " has appeared nearby and is looking for a challenge."), false);
    }

    /**
     * Builds a random appearance and class. Configured race defaults are applied first, then
     * partly replaced by the curated palettes and random eye, nose and mouth types 0 to 2. Without
     * a race config only gender, tail and class are set. The class is drawn from the race's stats
     * config when it lists any.
     */
    private static Character createRandomEncounterCharacter(RandomSource random) {
        Character c = new Character();
        String race = ENCOUNTER_RACES.get(random.m_188503_(ENCOUNTER_RACES.size()));
        c.setRace(race);

        RaceCharacterConfig rc = ConfigManager.getRaceCharacter(race);
        if (rc != null) {
            c.setBodyColor(rc.getDefaultBodyColor());
            c.setBodyColor2(rc.getDefaultBodyColor2());
            c.setBodyColor3(rc.getDefaultBodyColor3());
            c.setHairColor(rc.getDefaultHairColor());
            c.setEye1Color(rc.getDefaultEye1Color());
            c.setEye2Color(rc.getDefaultEye2Color());
            c.setAuraColor(randomColor(random));
            c.setBodyType(rc.getDefaultBodyType());
            c.setHairId(rc.getDefaultHairType());
            c.setEyesType(rc.getDefaultEyesType());
            c.setNoseType(rc.getDefaultNoseType());
            c.setMouthType(rc.getDefaultMouthType());
            c.setTattooType(rc.getDefaultTattooType());

            // Humans and Saiyans share one curated skin palette; other races keep
            // their configured main body colour and get random secondary layers.
            if ("human".equalsIgnoreCase(race) || "saiyan".equalsIgnoreCase(race)) {
                String skin = pick(HUMAN_SKIN_COLORS, random);
                c.setBodyColor(skin); c.setBodyColor2(skin); c.setBodyColor3(skin);
                // Body type 1 or 2 for human-skin races.
                c.setBodyType(1 + random.m_188503_(2));
            } else {
                c.setBodyColor2(randomColor(random));
                c.setBodyColor3(randomColor(random));
            }
            // All races use the same curated eye palette.
            String eyeColor = pick(EYE_COLORS, random); c.setEye1Color(eyeColor); c.setEye2Color(eyeColor);
            c.setEyesType(random.m_188503_(3));
            c.setNoseType(random.m_188503_(3));
            c.setMouthType(random.m_188503_(3));

            // Hair-capable races get a random hair preset when any are available.
            if (HairManager.canUseHair(c)) {
                int hairPresets = HairManager.getPresetCount();
                // Majin are limited to the first three presets. Example: with 10 presets a majin
                // gets id 0 to 2 and other races 0 to 9; with 2 presets a majin gets 0 or 1.
                if (hairPresets > 0) c.setHairId(random.m_188503_("majin".equalsIgnoreCase(race) ? Math.min(3, hairPresets) : hairPresets));
                c.setActiveHeadBone("hair");
                c.setRenderHairBase(true);
                // Hair-capable races share one curated hair palette.
                c.setHairColor(pick(HAIR_COLORS, random));
            } else if (rc.getHeadBones() != null && rc.getHeadBones().length > 0) {
                java.util.List<String> validBones = new java.util.ArrayList<>();
                for (String bone : rc.getHeadBones()) {
                    // Skip blank entries and the hair placeholder.
                    if (bone == null || bone.isBlank() || "hair".equalsIgnoreCase(bone)) continue;
                    validBones.add(bone);
                }
                // If only blank or "hair" entries exist, the active head bone is set to an empty
                // string.
                c.setActiveHeadBone(validBones.isEmpty() ? ""
                        : validBones.get(random.m_188503_(validBones.size())));
            }
        }

        if (c.canHaveGender()) c.setGender(random.m_188499_() ? "male" : "female");
        // Only Saiyans can get a tail, and then with one chance in two.
        c.setHasSaiyanTail("saiyan".equalsIgnoreCase(race) && random.m_188499_());

        RaceStatsConfig statsConfig = ConfigManager.getRaceStats(race);
        if (statsConfig != null && statsConfig.getAllClasses() != null && !statsConfig.getAllClasses().isEmpty()) {
            List<String> classes = new ArrayList<>(statsConfig.getAllClasses());
            c.setCharacterClass(classes.get(random.m_188503_(classes.size())));
        }
        return c;
    }

    /**
     * Uniform pick from a list; every caller in this class passes one of the non-empty constant
     * palettes.
     */
    private static String pick(List<String> values, RandomSource random) { return values.get(random.m_188503_(values.size())); }

    /**
     * Releases the tracked chunk and clears both client markers. It then removes every encounter
     * NPC owned by the player in every loaded level, including partners and ambushers. It does not
     * touch the natural timer; callers reschedule when they need to.
     */
    private static void cleanupPreviousEncounter(ServerPlayer player) {
        UUID ownerUuid = player.m_20148_();
        var playerData = player.getPersistentData();
        if (playerData.m_128471_(ENCOUNTER_CHUNK_FORCED_TAG)) {
            // The forced chunk's dimension is not stored, so it is released in every level, which
            // also covers a player who has changed dimension.
            for (ServerLevel forcedLevel : player.m_20194_().m_129785_()) {
                ForgeChunkManager.forceChunk(forcedLevel, "galrinor", player.m_20148_(),
                        playerData.m_128451_(ENCOUNTER_CHUNK_X_TAG), playerData.m_128451_(ENCOUNTER_CHUNK_Z_TAG), false, true);
            }
            playerData.m_128473_(ENCOUNTER_CHUNK_X_TAG); playerData.m_128473_(ENCOUNTER_CHUNK_Z_TAG); playerData.m_128473_(ENCOUNTER_CHUNK_FORCED_TAG);
        }
        CompanionNetwork.sendToPlayer(WorldMarkerS2C.clear("encounter"), player);
        CompanionNetwork.sendToPlayer(WorldMarkerS2C.clear("escort"), player);
        java.util.List<CompanionEntity> stale = new java.util.ArrayList<>();
        for (ServerLevel searchLevel : player.m_20194_().m_129785_()) for (var entity : searchLevel.m_8583_()) {
            if (entity instanceof CompanionEntity companion
                    && companion.getPersistentData().m_128471_(ENCOUNTER_NPC_TAG)
                    && companion.getPersistentData().m_128403_(ENCOUNTER_OWNER_TAG)
                    && ownerUuid.equals(companion.getPersistentData().m_128342_(ENCOUNTER_OWNER_TAG))) {
                stale.add(companion);
            }
        }
        for (CompanionEntity companion : stale) companion.m_146870_();
    }

    /**
     * Opens the profile GUI for the player's own encounter. If no primary is found, the clicked
     * NPC is used. Escorts get a simplified profile with the TP reward and a capsule label.
     * Challenges also send the partner, the stored armor's name and the current match flags, so
     * reopening it after selectMatchType shows the choice.
     */
    public static void openEncounterProfile(ServerPlayer player, CompanionEntity clicked) {
        if (!isPlayersEncounterNpc(player, clicked)) {
            player.m_5661_(Component.m_237113_("This Encounter belongs to another player."), false);
            return;
        }
        CompanionEntity primary = findEncounterRole(player, "primary");
        if (primary == null) primary = clicked;
        if (primary.getPersistentData().m_128471_(ESCORT_MISSION_TAG)) {
            int reward = primary.getPersistentData().m_128451_(ENCOUNTER_REWARD_TP_TAG);
            CompanionNetwork.sendToPlayer(OpenEncounterProfileS2C.fromEntities(primary, null, reward, "Random Capsule", false, false, true), player);
            return;
        }
        CompanionEntity partner = findEncounterRole(player, "partner");

        int reward = primary.getPersistentData().m_128451_(ENCOUNTER_REWARD_TP_TAG);
        ItemStack stack = primary.getPersistentData().m_128441_(ENCOUNTER_REWARD_ITEM_TAG)
                ? ItemStack.m_41712_(primary.getPersistentData().m_128469_(ENCOUNTER_REWARD_ITEM_TAG))
                : ItemStack.f_41583_;
        String itemName = stack.m_41619_() ? "Enchanted DMZ Armor" : stack.m_41786_().getString();

        CompanionNetwork.sendToPlayer(OpenEncounterProfileS2C.fromEntities(
                primary,
                partner,
                reward,
                itemName,
                primary.getPersistentData().m_128471_(ENCOUNTER_MATCH_SELECTED_TAG),
                primary.getPersistentData().m_128471_(ENCOUNTER_TWO_VS_TWO_TAG),
                false
        ), player);
    }

    /**
     * Lets the player dismiss an encounter before combat begins. Because startChallengeFight sets
     * the fight-active flag to false, declining still works during the grace countdown. Declining
     * clears everything and restarts the full interval.
     */
    public static void declineEncounter(ServerPlayer player, int primaryEntityId) {
        if (player == null) return;
        Entity entity = player.m_284548_().m_6815_(primaryEntityId);
        if (!(entity instanceof CompanionEntity primary) || !isPlayersEncounterNpc(player, primary)) {
            player.m_5661_(Component.m_237113_("That Encounter is no longer available."), false); return;
        }
        if (primary.getPersistentData().m_128471_(ENCOUNTER_FIGHT_ACTIVE_TAG)) {
            player.m_5661_(Component.m_237113_("You cannot decline an Encounter after the fight has started."), false); return;
        }
        cleanupPreviousEncounter(player);
        scheduleNextNaturalEncounter(player, player.m_284548_().m_46467_());
        player.m_5661_(Component.m_237113_("Encounter declined."), false);
    }

    /**
     * Records the 1v1 or 2v2 choice on the primary and reopens the profile. For 2v2 it first needs
     * an eligible own Companion within 32 blocks, spawns a partner if none exists yet, and links
     * the two fighters by UUID. Choosing 1v1 later only changes the flag; an already spawned
     * partner stays in the level.
     */
    public static void selectMatchType(ServerPlayer player, int primaryEntityId, boolean twoVsTwo) {
        Entity entity = player.m_284548_().m_6815_(primaryEntityId);
        if (!(entity instanceof CompanionEntity primary) || !isPlayersEncounterNpc(player, primary)) {
            player.m_5661_(Component.m_237113_("That Encounter is no longer available."), false);
            return;
        }

        if (twoVsTwo) {
            CompanionEntity active = findEligibleActiveCompanion(player);
            if (active == null) {
                player.m_5661_(Component.m_237113_("2v2 requires your active combat-ready Companion within 32 blocks."), false);
                openEncounterProfile(player, primary);
                return;
            }
            CompanionEntity partner = findEncounterRole(player, "partner");
            if (partner == null) {
                partner = spawnChallengePartner(player, primary);
                if (partner == null) {
                    player.m_5661_(Component.m_237113_("The opponent's partner could not arrive."), false);
                    return;
                }
            }
            primary.getPersistentData().m_128362_(ENCOUNTER_PARTNER_UUID_TAG, partner.m_20148_());
            partner.getPersistentData().m_128362_(ENCOUNTER_PARTNER_UUID_TAG, primary.m_20148_());
            player.m_5661_(Component.m_237113_(primary.getCompanionDisplayName() + " called in " + partner.getCompanionDisplayName() + " for the 2v2."), false);
        }

        primary.getPersistentData().m_128379_(ENCOUNTER_MATCH_SELECTED_TAG, true);
        primary.getPersistentData().m_128379_(ENCOUNTER_TWO_VS_TWO_TAG, twoVsTwo);
        openEncounterProfile(player, primary);
    }

    /**
     * Commits the player to the encounter. For an escort it starts the mission. For a challenge it
     * checks the match choice and the 2v2 participants. It then sets transformations, stores the
     * ally UUID, scales the fighters, and starts the grace countdown with both fighters moved back
     * and staying. Calls made while a fight is already active are ignored.
     */
    public static void startChallengeFight(ServerPlayer player, int primaryEntityId) {
        Entity entity = player.m_284548_().m_6815_(primaryEntityId);
        if (!(entity instanceof CompanionEntity primary) || !isPlayersEncounterNpc(player, primary)) {
            player.m_5661_(Component.m_237113_("That Encounter is no longer available."), false);
            return;
        }

        if (primary.getPersistentData().m_128471_(ESCORT_MISSION_TAG)) {
            startEscortMission(player, primary);
            return;
        }

        if (!primary.getPersistentData().m_128471_(ENCOUNTER_MATCH_SELECTED_TAG)) {
            player.m_5661_(Component.m_237113_("Choose 1v1 or 2v2 before starting the fight."), false);
            return;
        }
        if (primary.getPersistentData().m_128471_(ENCOUNTER_FIGHT_ACTIVE_TAG)) return;

        boolean twoVsTwo = primary.getPersistentData().m_128471_(ENCOUNTER_TWO_VS_TWO_TAG);
        CompanionEntity partner = twoVsTwo ? findEncounterRole(player, "partner") : null;
        CompanionEntity ally = twoVsTwo ? findEligibleActiveCompanion(player) : null;
        if (twoVsTwo && (partner == null || ally == null)) {
            player.m_5661_(Component.m_237113_("2v2 requires both fighters and your active combat-ready Companion within 32 blocks."), false);
            return;
        }

        // Battle power and transformation ceiling are read once here, so later changes to the
        // player's stats do not rescale the fighters.
        double playerPower = getBattlePowerSnapshot(player);
        int playerTransformationCeiling = getPlayerTransformationCeiling(player);

        // Lock the transformation decision now that the player has committed to
        // this encounter. Both fighters receive the same ceiling; each chooses
        // independently among its valid forms at or below that ceiling.
        assignEncounterTransformation(primary, playerTransformationCeiling);
        if (partner != null) assignEncounterTransformation(partner, playerTransformationCeiling);

        // Clearing first ensures a 1v1 after an earlier 2v2 keeps no stale ally, because rewards
        // and ally checks read this UUID.
        primary.getPersistentData().m_128473_(ENCOUNTER_ALLY_UUID_TAG);
        if (twoVsTwo && ally != null) primary.getPersistentData().m_128362_(ENCOUNTER_ALLY_UUID_TAG, ally.m_20148_());

        scaleEncounterToOpponent(primary, player, null, playerPower * ENCOUNTER_POWER_MULTIPLIER);
        if (twoVsTwo && partner != null && ally != null) {
            // The partner is matched to the ally, not the player: it copies the ally's six stats
            // and targets the ally's battle power, with a floor of 1. Example: an ally reporting 0
            // battle power gives a target of 1.
            scaleEncounterToOpponent(partner, player, ally, Math.max(1.0D, ally.getCompanionBattlePower()) * ENCOUNTER_POWER_MULTIPLIER);
        }

        long graceEnd = player.m_284548_().m_46467_() + ENCOUNTER_GRACE_TICKS;
        primary.getPersistentData().m_128356_(ENCOUNTER_GRACE_END_TAG, graceEnd);
        // Mark the encounter as started here so natural spawn-timeout cleanup stays away
        // after the challenge is committed, even before combat mode resolves.
        primary.getPersistentData().m_128379_(ENCOUNTER_FIGHT_STARTED_TAG, true);
        primary.getPersistentData().m_128379_(ENCOUNTER_FIGHT_ACTIVE_TAG, false);
        prepareEncounterFighter(primary, player);

        if (partner != null) {
            partner.getPersistentData().m_128356_(ENCOUNTER_GRACE_END_TAG, graceEnd);
            partner.getPersistentData().m_128379_(ENCOUNTER_FIGHT_STARTED_TAG, true);
            partner.getPersistentData().m_128379_(ENCOUNTER_FIGHT_ACTIVE_TAG, false);
            prepareEncounterFighter(partner, player);
        }

        player.m_5661_(Component.m_237113_("Get ready!"), false);
    }

    /**
     * Stops a challenger, puts it in Stay mode and, if it is closer than sixteen
     * blocks, moves it out to sixteen blocks on its current side of the player.
     */
    private static void prepareEncounterFighter(CompanionEntity fighter, ServerPlayer player) {
        // Combat is stopped before the fighter is moved, so it does not keep fighting during the
        // grace countdown.
        fighter.stopEncounterCombat();
        fighter.setStaying(true);
        double dx = fighter.m_20185_() - player.m_20185_();
        double dz = fighter.m_20189_() - player.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // A fighter on the player's exact position has no direction, so the player's yaw supplies
        // one. Example: yaw 0 gives (0, -1), placing the fighter 16 blocks toward negative Z.
        if (distance < 1.0E-3D) {
            double yaw = player.m_146908_() * (Math.PI / 180.0D);
            dx = Math.sin(yaw); dz = -Math.cos(yaw); distance = 1.0D;
        }
        // Example: a fighter 4 blocks east (dx 4, dz 0) is moved to 16 blocks east, at the higher
        // of its current height and one block above the surface there.
        if (distance < 16.0D) {
            double x = player.m_20185_() + (dx / distance) * 16.0D;
            double z = player.m_20189_() + (dz / distance) * 16.0D;
            ServerLevel level = player.m_284548_();
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
            fighter.m_7678_(x, Math.max(y + 1.0D, fighter.m_20186_()), z, fighter.m_146908_(), fighter.m_146909_());
        }
    }

    /**
     * Called every player tick while a primary exists. Once world time reaches the stored end, it
     * removes the tag so it fires only once, then starts combat unless the primary is already
     * defeated or dead. In 2v2 the partner fights the nearest eligible own Companion, looked up
     * again here, or the player if none; that Companion fights the primary.
     */
    private static void tickChallengeGrace(ServerPlayer player, CompanionEntity primary, long now) {
        var data = primary.getPersistentData();
        long graceEnd = data.m_128454_(ENCOUNTER_GRACE_END_TAG);
        if (graceEnd <= 0L || now < graceEnd) return;
        // A fight that is already active keeps its tag and returns here on every tick, so the
        // countdown cannot start combat twice.
        if (data.m_128471_(ENCOUNTER_FIGHT_ACTIVE_TAG)) return;
        data.m_128473_(ENCOUNTER_GRACE_END_TAG);
        if (data.m_128471_(ENCOUNTER_DEFEATED_TAG) || !primary.m_6084_()) return;

        boolean twoVsTwo = data.m_128471_(ENCOUNTER_TWO_VS_TWO_TAG);
        CompanionEntity partner = twoVsTwo ? findEncounterRole(player, "partner") : null;
        CompanionEntity ally = twoVsTwo ? findEligibleActiveCompanion(player) : null;

        data.m_128379_(ENCOUNTER_FIGHT_ACTIVE_TAG, true);
        primary.startEncounterCombat(player);

        if (partner != null) {
            partner.getPersistentData().m_128473_(ENCOUNTER_GRACE_END_TAG);
            partner.getPersistentData().m_128379_(ENCOUNTER_FIGHT_ACTIVE_TAG, true);
            partner.startEncounterCombat(ally != null ? ally : player);
            if (ally != null) ally.startEncounterCombat(primary);
        }

        player.m_5661_(Component.m_237113_("Fight!"), false);
    }

    /**
     * True while world time is before the stored grace end. Ambushers are excluded because they
     * start fighting at once.
     */
    public static boolean isChallengeInGracePeriod(CompanionEntity fighter) {
        return fighter != null
                && fighter.isEncounterNpc()
                && !fighter.getPersistentData().m_128461_(ENCOUNTER_ROLE_TAG).startsWith(ESCORT_AMBUSH_ROLE_PREFIX)
                && fighter.getPersistentData().m_128454_(ENCOUNTER_GRACE_END_TAG) > 0L
                && fighter.m_9236_().m_46467_() < fighter.getPersistentData().m_128454_(ENCOUNTER_GRACE_END_TAG);
    }

    /**
     * Called when an encounter fighter reaches its cutoff during an active fight. Ambushers are
     * marked defeated and removed, and the owner's escort is told one attacker fewer remains; at
     * zero the escort resumes. A challenger is held at 5% health and marked defeated. Victory
     * needs the primary defeated, and in 2v2 the partner as well.
     */
    public static void handleEncounterFighterCutoff(CompanionEntity fighter) {
        if (fighter == null || fighter.m_9236_().f_46443_ || !fighter.isEncounterNpc()) return;
        var data = fighter.getPersistentData();
        if (!data.m_128471_(ENCOUNTER_FIGHT_ACTIVE_TAG) || data.m_128471_(ENCOUNTER_DEFEATED_TAG)) return;

        if (data.m_128461_(ENCOUNTER_ROLE_TAG).startsWith(ESCORT_AMBUSH_ROLE_PREFIX)) {
            data.m_128379_(ENCOUNTER_DEFEATED_TAG, true); data.m_128379_(ENCOUNTER_FIGHT_ACTIVE_TAG, false); fighter.stopEncounterCombat();
            fighter.m_21153_(Math.max(1.0F, fighter.m_21233_() * (float) ENCOUNTER_STOP_HEALTH_PERCENT));
            // The ambusher is removed even when its owner is offline; in that case the escort's
            // remaining count is not lowered.
            if (fighter.m_9236_() instanceof ServerLevel level && data.m_128403_(ENCOUNTER_OWNER_TAG)) {
                ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(data.m_128342_(ENCOUNTER_OWNER_TAG));
                if (owner != null) {
                    CompanionEntity escort = findEncounterRole(owner, "primary");
                    if (escort != null && escort.getPersistentData().m_128471_(ESCORT_MISSION_TAG)) {
                        var escortData=escort.getPersistentData(); int remaining=Math.max(0,escortData.m_128451_(ESCORT_AMBUSH_REMAINING_TAG)-1);
                        escortData.m_128405_(ESCORT_AMBUSH_REMAINING_TAG,remaining);
                        if(remaining==0){escortData.m_128379_(ESCORT_AMBUSH_ACTIVE_TAG,false);escort.setStaying(false);owner.m_5661_(Component.m_237113_("Ambush cleared! Continue the Escort."),false);}
                    }
                }
            }
            fighter.m_146870_(); return;
        }

        // Keep at least 1 HP, but 5% of max.
        fighter.m_21153_(Math.max(1.0F, fighter.m_21233_() * (float) ENCOUNTER_STOP_HEALTH_PERCENT));
        data.m_128379_(ENCOUNTER_DEFEATED_TAG, true);
        data.m_128379_(ENCOUNTER_FIGHT_ACTIVE_TAG, false);
        fighter.stopEncounterCombat();

        if (!(fighter.m_9236_() instanceof ServerLevel level) || !data.m_128403_(ENCOUNTER_OWNER_TAG)) return;
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(data.m_128342_(ENCOUNTER_OWNER_TAG));
        if (player == null) return;

        CompanionEntity primary = findEncounterRole(player, "primary");
        CompanionEntity partner = findEncounterRole(player, "partner");
        boolean twoVsTwo = primary != null && primary.getPersistentData().m_128471_(ENCOUNTER_TWO_VS_TWO_TAG);
        // A missing primary counts as defeated. In 1v1 the partner always counts as defeated, so
        // the primary's cutoff alone ends the fight. Example: in 2v2 with only the partner down,
        // primaryDefeated is false and nothing happens yet.
        boolean primaryDefeated = primary == null || primary.getPersistentData().m_128471_(ENCOUNTER_DEFEATED_TAG);
        boolean partnerDefeated = !twoVsTwo || partner == null || partner.getPersistentData().m_128471_(ENCOUNTER_DEFEATED_TAG);

        if (primaryDefeated && partnerDefeated) finishChallengeVictory(player, primary, partner);
    }

    /**
     * True when the primary or partner in the player's level has the fight-active flag. Ambushers
     * hold neither role, so an escort ambush does not count here.
     */
    public static boolean hasActiveChallengeFight(ServerPlayer player) {
        if (player == null) return false;
        CompanionEntity primary = findEncounterRole(player, "primary");
        CompanionEntity partner = findEncounterRole(player, "partner");
        return (primary != null && primary.getPersistentData().m_128471_(ENCOUNTER_FIGHT_ACTIVE_TAG))
                || (partner != null && partner.getPersistentData().m_128471_(ENCOUNTER_FIGHT_ACTIVE_TAG));
    }

    /**
     * Any active encounter NPC owned by this player qualifies, including escort ambushers, since
     * they carry the same owner and fight-active tags.
     */
    public static boolean isDamageFromActiveEncounter(ServerPlayer player, Entity attacker) {
        if (player == null || attacker == null) return false;
        if (attacker instanceof CompanionEntity companion && isPlayersEncounterNpc(player, companion)
                && companion.getPersistentData().m_128471_(ENCOUNTER_FIGHT_ACTIVE_TAG)) {
            return true;
        }
        return false;
    }

    /**
     * True only for the player-owned, non-encounter Companion whose UUID is stored on the primary
     * of the owner's active 2v2.
     */
    public static boolean isActiveEncounterAlly(CompanionEntity companion) {
        if (companion == null || companion.isEncounterNpc() || companion.getOwnerUUID() == null) return false;
        if (!(companion.m_9236_() instanceof ServerLevel level)) return false;
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(companion.getOwnerUUID());
        if (owner == null || !hasActiveChallengeFight(owner)) return false;
        CompanionEntity primary = findEncounterRole(owner, "primary");
        if (primary == null || !primary.getPersistentData().m_128471_(ENCOUNTER_TWO_VS_TWO_TAG)) return false;
        // Without a stored ally UUID no Companion counts as the encounter ally.
        if (!primary.getPersistentData().m_128403_(ENCOUNTER_ALLY_UUID_TAG)) return false;
        return primary.getPersistentData().m_128342_(ENCOUNTER_ALLY_UUID_TAG).equals(companion.m_20148_());
    }

    /**
     * A player cutoff during an active challenge ends the challenge as a loss. Escort ambushes are
     * not active challenges, so they are unaffected.
     */
    public static void handleFriendlyCutoff(ServerPlayer player) {
        if (player == null || !hasActiveChallengeFight(player)) return;
        finishChallengeLoss(player);
    }

    /**
     * Only the recorded 2v2 ally triggers a loss. It is held at 5% health, with a floor of 1,
     * before the loss is processed.
     */
    public static void handleFriendlyCompanionCutoff(CompanionEntity companion) {
        if (companion == null || companion.getOwnerUUID() == null || !(companion.m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(companion.getOwnerUUID());
        if (owner == null || !isActiveEncounterAlly(companion)) return;
        companion.m_21153_(Math.max(1.0F, companion.m_21233_() * (float) ENCOUNTER_STOP_HEALTH_PERCENT));
        finishChallengeLoss(owner);
    }

    /**
     * Order matters: combat is stopped, the marker and chunk are released, and the results are
     * stamped before rewards are paid. The fighters are removed afterwards and the natural timer
     * restarts from the current tick.
     */
    private static void finishChallengeVictory(ServerPlayer player, CompanionEntity primary, CompanionEntity partner) {
        stopEncounterTeam(primary, partner);
        stopParticipatingAlly(player, primary);
        clearCompletedEncounterMarker(player, primary, partner);
        if (primary != null) primary.getPersistentData().m_128359_(ENCOUNTER_RESULT_TAG, "victory");
        if (partner != null) partner.getPersistentData().m_128359_(ENCOUNTER_RESULT_TAG, "victory");
        awardChallengeRewards(player, primary);
        player.m_5661_(Component.m_237113_("Challenge complete! Victory!"), false);
        // Successful fighters no longer linger beside the player after the encounter.
        if (primary != null) { EncounterChaseSystem.cancel(primary, player); primary.m_146870_(); }
        // The identity check avoids cancelling and removing the same entity twice if both roles
        // resolved to one fighter.
        if (partner != null && partner != primary) { EncounterChaseSystem.cancel(partner, player); partner.m_146870_(); }
        restartNaturalEncounterTimer(player);
    }

    /**
     * Uniform choice among the 12 capsule items listed.
     */
    private static Item randomEscortCapsule(RandomSource random) {
        Item[] capsules={MainItems.RED_CAPSULE.get(),MainItems.PURPLE_CAPSULE.get(),MainItems.YELLOW_CAPSULE.get(),MainItems.GREEN_CAPSULE.get(),MainItems.ORANGE_CAPSULE.get(),MainItems.BLUE_CAPSULE.get(),
                MainItems.GETE_RED_CAPSULE.get(),MainItems.GETE_PURPLE_CAPSULE.get(),MainItems.GETE_YELLOW_CAPSULE.get(),MainItems.GETE_GREEN_CAPSULE.get(),MainItems.GETE_ORANGE_CAPSULE.get(),MainItems.GETE_BLUE_CAPSULE.get()};
        return capsules[random.m_188503_(capsules.length)];
    }

    /**
     * Only the player's current level is searched, so an encounter left in another dimension is
     * not reported.
     */
    public static boolean hasActiveEncounter(ServerPlayer player) { return findEncounterRole(player, "primary") != null; }
    public static void depositMissionReward(ServerPlayer player, ItemStack reward) { storeMissionReward(player, reward); }
    /**
     * Spawns an assault boss with its own tags and without the encounter NPC and owner tags, so
     * isPlayersEncounterNpc and the role lookups never match it. It returns null when creation
     * fails, when no chest piece could be equipped, or when the level rejects the entity. Up to 16
     * random points on a 13-block ring around the arena are tried, taking the first with two air
     * blocks. Example: angle 0 gives arena X + 13.
     */
    public static CompanionEntity spawnRedRibbonAssaultBoss(ServerPlayer player, BlockPos arena, int wave) {
        ServerLevel level=player.m_284548_(); RandomSource random=player.m_217043_(); CompanionEntity boss=ModEntities.COMPANION.get().m_20615_(level); if(boss==null) return null;
        Character character=createRandomEncounterCharacter(random); boss.setCompanionCharacterData(character.save().m_6426_()); assignEncounterCombatTechniques(boss, random); boss.setOwnerUUID(null); boss.setEncounterNpc(true); boss.m_6593_(Component.m_237113_("Red Ribbon "+rollName(character, random))); boss.m_20340_(true); boss.m_21530_(); boss.getPersistentData().m_128379_("DMZRedRibbonAssaultBoss",true); boss.getPersistentData().m_128362_("DMZRedRibbonAssaultOwner",player.m_20148_());
        // The armor is checked before placement and spawning, so a boss without a chest piece
        // never enters the level.
        if(!equipRedRibbonBossArmor(boss, random)) return null;
        for(int i=0;i<16;i++){double a=random.m_188500_()*Math.PI*2D;int x=arena.m_123341_()+(int)Math.round(Math.cos(a)*13D),z=arena.m_123343_()+(int)Math.round(Math.sin(a)*13D),y=level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,x,z);BlockPos p=new BlockPos(x,y,z);if(level.m_8055_(p).m_60795_()&&level.m_8055_(p.m_7494_()).m_60795_()){boss.m_7678_(x+.5D,y,z+.5D,player.m_146908_(),0);break;}}
        // Scaled to the player's own stats and battle power like a 1v1 challenger, then sent
        // straight into combat with no grace period.
        if(!level.m_7967_(boss)) return null; scaleEncounterToOpponent(boss,player,null,getBattlePowerSnapshot(player)); boss.startEncounterCombat(player); return boss;
    }
    /**
     * For chest, legs, feet and head, equips a random dragonminez armor piece whose id path
     * matches one of the listed substrings or prefixes, with drop chance 0. Slots without a match
     * stay as they are. Returns true only when a chest piece was equipped.
     */
    private static boolean equipRedRibbonBossArmor(CompanionEntity boss, RandomSource random) {
        boolean chestReady=false; for(EquipmentSlot slot:new EquipmentSlot[]{EquipmentSlot.CHEST,EquipmentSlot.LEGS,EquipmentSlot.FEET,EquipmentSlot.HEAD}){List<Item> candidates=new ArrayList<>();
            for(Item item:ForgeRegistries.ITEMS.getValues()){if(item instanceof ArmorItem armor&&armor.m_40402_()==slot){ResourceLocation id=ForgeRegistries.ITEMS.getKey(item);if(id==null||!"dragonminez".equals(id.m_135827_()))continue;String path=id.m_135815_().toLowerCase(Locale.ROOT);if(path.contains("redribbon")||path.contains("red_ribbon")||path.contains("android")||path.startsWith("a17_")||path.startsWith("a18_")||path.startsWith("a16_")||path.startsWith("a13_")||path.startsWith("a14_")||path.startsWith("a20_")||path.startsWith("gero_")||path.startsWith("gamma1_")||path.startsWith("gamma2_"))candidates.add(item);} }
            if(!candidates.isEmpty()){boss.m_8061_(slot,new ItemStack(candidates.get(random.m_188503_(candidates.size()))));boss.m_21409_(slot,0F);if(slot==EquipmentSlot.CHEST)chestReady=true;}
        }
        return chestReady;
    }

    /**
     * Reads the reward list (element type 10, compound) from the PlayerPersisted compound. Callers
     * write the edited list back through saveMissionRewardList.
     */
    private static ListTag missionRewardList(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        return persisted.m_128437_(MISSION_REWARDS_KEY, 10).m_6426_();
    }

    private static void saveMissionRewardList(ServerPlayer player, ListTag list) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128365_(MISSION_REWARDS_KEY, list);
        // PlayerPersisted is put back on the player as well, so the list persists even when that
        // compound did not exist before.
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    /**
     * Sends the client up to the first 256 stored entries, skipping any that load as empty stacks.
     */
    public static void sendMissionRewards(ServerPlayer player) {
        ListTag list = missionRewardList(player);
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < list.size() && i < 256; i++) {
            ItemStack stack = ItemStack.m_41712_(list.m_128728_(i));
            if (!stack.m_41619_()) stacks.add(stack);
        }
        CompanionNetwork.sendToPlayer(new CompanionMissionRewardsS2C(stacks), player);
    }

    /**
     * Stores a non-empty reward when fewer than 256 entries exist and returns true. A full store
     * gives the reward to the inventory, drops any leftover in the world and returns false.
     * awardChallengeRewards uses the result to label its chat line. Every non-empty call resends
     * the list.
     */
    private static boolean storeMissionReward(ServerPlayer player, ItemStack reward) {
        if (reward.m_41619_()) return false;
        ListTag list = missionRewardList(player);
        boolean stored = list.size() < 256;
        if (!stored) {
            player.m_5661_(Component.m_237113_("Mission Rewards Storage is full. The reward was given to you directly."), false);
            ItemStack giving = reward.m_41777_();
            player.m_150109_().m_36054_(giving);
            if (!giving.m_41619_()) player.m_19983_(giving);
        } else {
            list.add(reward.m_41739_(new CompoundTag()));
            saveMissionRewardList(player, list);
        }
        sendMissionRewards(player);
        return stored;
    }

    /**
     * Moves one stored stack into the inventory. An invalid slot is ignored. An entry that loads
     * empty is deleted. A partial insert leaves the unmoved remainder in the same slot, so indexes
     * of later entries shift only when a slot is fully emptied.
     */
    public static void withdrawMissionReward(ServerPlayer player, int slot) {
        ListTag list = missionRewardList(player);
        if (slot < 0 || slot >= list.size()) return;
        ItemStack stored = ItemStack.m_41712_(list.m_128728_(slot));
        if (stored.m_41619_()) {
            list.remove(slot);
        } else {
            ItemStack moving = stored.m_41777_();
            player.m_150109_().m_36054_(moving);
            if (moving.m_41619_()) list.remove(slot);
            else list.set(slot, moving.m_41739_(new CompoundTag()));
        }
        saveMissionRewardList(player, list);
        player.f_36096_.m_38946_();
        sendMissionRewards(player);
    }

    /**
     * Tries every entry in order. Stacks that do not fit stay in the rebuilt list in their
     * original order, and empty entries are dropped.
     */
    public static void withdrawAllMissionRewards(ServerPlayer player) {
        ListTag list = missionRewardList(player);
        ListTag remaining = new ListTag();
        for (int i = 0; i < list.size(); i++) {
            ItemStack moving = ItemStack.m_41712_(list.m_128728_(i));
            if (moving.m_41619_()) continue;
            player.m_150109_().m_36054_(moving);
            if (!moving.m_41619_()) remaining.add(moving.m_41739_(new CompoundTag()));
        }
        saveMissionRewardList(player, remaining);
        player.f_36096_.m_38946_();
        sendMissionRewards(player);
    }

    /**
     * Entry point for choosing a mission manually. It is blocked while an assault is active. Any
     * encounter found in the current level is ended first, which also restarts the natural timer.
     * The escort path clears again itself; the challenge path calls beginEncounter directly with
     * no cleanup of its own.
     */
    public static void startManualMission(ServerPlayer player, boolean escort) {
        if (player == null || player.m_5833_()) return;
        if (RedRibbonAssaultManager.isActive(player)) {
            player.m_5661_(Component.m_237113_("Finish your Red Ribbon Assault before starting another mission."), false); return;
        }
        if (hasActiveEncounter(player)) endAllEncounters(player.m_20203_());
        if (escort) forceEscortEncounter(player.m_20203_());
        else beginEncounter(player, EncounterType.CHALLENGE, true);
    }

    /**
     * Pays once per primary: every living, non-encounter Companion the player owns in any level
     * gains 3 relationship, and the player gains the stored TP. The recorded 2v2 ally gains the
     * same TP. The item is a random capsule for escorts or a copy of the stored armor for
     * challenges. Example: 12000 TP gives the player 12000 and the ally another 12000.
     */
    private static void awardChallengeRewards(ServerPlayer player, CompanionEntity primary) {
        if (player == null || primary == null) return;
        var data = primary.getPersistentData();
        if (data.m_128471_(ENCOUNTER_REWARD_CLAIMED_TAG)) return;
        data.m_128379_(ENCOUNTER_REWARD_CLAIMED_TAG, true);
        if (player.m_20194_() != null) {
            for(ServerLevel level:player.m_20194_().m_129785_()) for(var entity:level.m_8583_()) if(entity instanceof CompanionEntity companion&&companion.isOwnedBy(player)&&!companion.isEncounterNpc()&&!companion.isCompanionDead()) companion.addRelationship(3);
        }
        int tpRewardValue = Math.max(0, data.m_128451_(ENCOUNTER_REWARD_TP_TAG));
        ItemStack generatedArmor = data.m_128441_(ENCOUNTER_REWARD_ITEM_TAG) ? ItemStack.m_41712_(data.m_128469_(ENCOUNTER_REWARD_ITEM_TAG)) : ItemStack.f_41583_;

        if (tpRewardValue > 0) {
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
                stats.getResources().setTrainingPoints(stats.getResources().getTrainingPoints() + tpRewardValue);
                NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
            });
            // The participating 2v2 ally receives the same TP.
            if (data.m_128403_(ENCOUNTER_ALLY_UUID_TAG)) {
                Entity allyEntity = player.m_284548_().m_8791_(data.m_128342_(ENCOUNTER_ALLY_UUID_TAG));
                if (allyEntity instanceof CompanionEntity ally && ally.isOwnedBy(player)) {
                    ally.getCompanionStats().addTrainingPoints(tpRewardValue);
                    ally.syncCompanionStats();
                }
            }
        }

        boolean escortMission = data.m_128471_(ESCORT_MISSION_TAG);
        // A copy of the armor is stored, so the stack kept in the primary's data is not the one
        // placed in the reward list.
        ItemStack reward = escortMission ? new ItemStack(randomEscortCapsule(player.m_217043_()))
                : generatedArmor.m_41777_();

        String rewardName = reward.m_41619_() ? "No item" : reward.m_41786_().getString();
        // No item counts as stored, so the message adds the storage note only when no item was
        // given or it went into Missions.
        boolean storedInMissions = reward.m_41619_() || storeMissionReward(player, reward);
        player.m_5661_(Component.m_237113_("Rewards: " + tpRewardValue + " TP + " + rewardName + (storedInMissions ? " (stored in Missions)" : "")), false);
    }

    /**
     * Handles the post-victory recruitment choice for a fighter that is defeated, marked "victory"
     * and not yet decided; anything else is ignored. Recruiting needs a free slot among
     * non-resident allies. The fighter is reset to base form, scaled to 85% of the player's battle
     * power, saved with its encounter keys stripped, and added to the roster. Either way the
     * fighter is marked decided and removed, and the screen is reopened.
     */
    public static void handleRecruitmentChoice(ServerPlayer player, int entityId, boolean recruit) {
        if (player == null) return;
        Entity entity = player.m_284548_().m_6815_(entityId);
        if (!(entity instanceof CompanionEntity fighter) || !isPlayersEncounterNpc(player, fighter)) {
            player.m_5661_(Component.m_237113_("That Encounter fighter is no longer available."), false); openRecruitmentScreen(player); return;
        }
        var data = fighter.getPersistentData();
        if (!"victory".equals(data.m_128461_(ENCOUNTER_RESULT_TAG)) || !data.m_128471_(ENCOUNTER_DEFEATED_TAG) || data.m_128471_(ENCOUNTER_RECRUIT_DECIDED_TAG)) return;
        if (recruit) {
            ListTag allies = getEncounterAllies(player);
            if (getActiveEncounterCount(player) >= MAX_ENCOUNTER_ALLIES) { player.m_5661_(Component.m_237113_("Encounter Ally roster is full (4/" + MAX_ENCOUNTER_ALLIES + ")."), false); openRecruitmentScreen(player); return; }
            // Store the recruit in base form, scaled to 85% of the player's battle power.
            normalizeEncounterAllyToBaseForm(fighter);
            double baseBattlePower=Math.max(1.0D, getBattlePowerSnapshot(player)*ENCOUNTER_ALLY_RECRUIT_BP_MULTIPLIER);
            fighter.scaleEncounterAllyToBattlePower(baseBattlePower);
            fighter.getPersistentData().m_128347_(ENCOUNTER_ALLY_BASE_BP_TAG, baseBattlePower);
            CompoundTag saved = new CompoundTag();
            fighter.m_20240_(saved);
            // The fighter's persistent data is saved under "ForgeData", so the encounter keys are
            // removed there before the snapshot is stored.
            CompoundTag forge = saved.m_128469_("ForgeData");
            forge.m_128473_(ENCOUNTER_FIGHT_ACTIVE_TAG);
            forge.m_128473_(ENCOUNTER_DEFEATED_TAG);
            forge.m_128473_(ENCOUNTER_RESULT_TAG);
            forge.m_128473_(ENCOUNTER_FLEE_TAG);
            forge.m_128473_(ENCOUNTER_FLEE_TICKS_TAG);
            forge.m_128473_(ENCOUNTER_MATCH_SELECTED_TAG);
            forge.m_128473_(ENCOUNTER_TWO_VS_TWO_TAG);
            forge.m_128473_(ENCOUNTER_PARTNER_UUID_TAG);
            forge.m_128473_(ENCOUNTER_ALLY_UUID_TAG);
            forge.m_128473_(ENCOUNTER_RECRUIT_DECIDED_TAG);
            forge.m_128473_(ENCOUNTER_NPC_TAG);
            forge.m_128473_(ENCOUNTER_OWNER_TAG);
            forge.m_128473_(ENCOUNTER_ROLE_TAG);
            forge.m_128473_(ENCOUNTER_BEAM_CLEARED_TAG);
            saved.m_128365_("ForgeData", forge);
            saved.m_128379_("EncounterNpc", false);
            // Store the resolved beam state directly in the saved entity data.
            saved.m_128379_("EncounterBeamCleared", true);
            saved.m_128379_("EncounterAlly", true);
            CompoundTag record = new CompoundTag();
            record.m_128362_("EncounterUuid", fighter.m_20148_());
            record.m_128359_("Name", fighter.getCompanionDisplayName()); record.m_128359_("Race", fighter.getCompanionCharacter().getRaceName()); record.m_128359_("Class", fighter.getCompanionClass());
            // The record keeps the UUID, display fields and base battle power, stamped with the
            // current version, next to the full entity snapshot used for summoning.
            record.m_128347_("BaseBattlePower", baseBattlePower); record.m_128405_(ENCOUNTER_ALLY_BP_VERSION_TAG, ENCOUNTER_ALLY_BP_VERSION); record.m_128365_("Entity", saved);
            allies.add(record); saveEncounterAllies(player, allies); player.m_5661_(Component.m_237113_("Recruited " + fighter.getCompanionDisplayName() + " as an Encounter Ally (" + allies.size() + "/" + MAX_ENCOUNTER_ALLIES + ")."), false);
        } else player.m_5661_(Component.m_237113_("You declined to recruit " + fighter.getCompanionDisplayName() + "."), false);
        data.m_128379_(ENCOUNTER_RECRUIT_DECIDED_TAG, true); fighter.m_146870_(); openRecruitmentScreen(player);
        CompanionEntity primary = findEncounterRole(player, "primary"), partner = findEncounterRole(player, "partner");
        // The natural timer restarts only after neither role still waits for a decision.
        if (!isPendingRecruit(primary) && !isPendingRecruit(partner)) restartNaturalEncounterTimer(player);
    }

    /**
     * Sends the recruitment screen with only the fighters still pending; the others are sent as
     * null. It includes the current non-resident ally count and the cap.
     */
    private static void openRecruitmentScreen(ServerPlayer player) {
        CompanionEntity primary = findEncounterRole(player, "primary"), partner = findEncounterRole(player, "partner");
        if (!isPendingRecruit(primary)) primary = null; if (!isPendingRecruit(partner)) partner = null;
        int activeAllies = getActiveEncounterCount(player);
        CompanionNetwork.sendToPlayer(OpenEncounterRecruitmentS2C.fromEntities(primary, partner, activeAllies, MAX_ENCOUNTER_ALLIES), player);
    }

    /**
     * Removed or missing fighters are never pending.
     */
    private static boolean isPendingRecruit(CompanionEntity fighter) {
        if (fighter == null || fighter.m_213877_()) return false;
        var data = fighter.getPersistentData();
        return "victory".equals(data.m_128461_(ENCOUNTER_RESULT_TAG)) && data.m_128471_(ENCOUNTER_DEFEATED_TAG) && !data.m_128471_(ENCOUNTER_RECRUIT_DECIDED_TAG);
    }

    /**
     * Type 9 is a list tag and 10 a compound, so a missing or differently typed roster reads as an
     * empty list.
     */
    private static ListTag getEncounterAllies(ServerPlayer player) {
        var persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        return persisted.m_128425_(ENCOUNTER_ALLIES_TAG, 9) ? persisted.m_128437_(ENCOUNTER_ALLIES_TAG, 10).m_6426_() : new ListTag();
    }
    /**
     * Counts roster records with a UUID that are not Settlement residents; records without a UUID
     * are not counted.
     */
    public static int getActiveEncounterCount(ServerPlayer player) {
        int count=0; ListTag allies=getEncounterAllies(player);
        for(int i=0;i<allies.size();i++){ var record=allies.m_128728_(i); if(record.m_128403_("EncounterUuid")&&!SettlementCompanionManager.isResident(player.f_8924_,record.m_128342_("EncounterUuid"))) count++; }
        return count;
    }

    /**
     * Sends up to 4 non-resident roster entries. A record without a UUID gets a random one for
     * display only. The follow, stay and combat flags are true only when the ally is loaded in the
     * player's level.
     */
    public static void sendEncounterAlliesSnapshot(ServerPlayer player) {
        if(player==null) return;
        ListTag allies=getEncounterAllies(player); List<EncounterAlliesSyncS2C.AllyEntry> entries=new ArrayList<>();
        for(int i=0;i<allies.size()&&entries.size()<MAX_ENCOUNTER_ALLIES;i++){ var record=allies.m_128728_(i); if(record.m_128403_("EncounterUuid")&&SettlementCompanionManager.isResident(player.f_8924_,record.m_128342_("EncounterUuid"))) continue;
            UUID uuid=record.m_128403_("EncounterUuid")?record.m_128342_("EncounterUuid"):UUID.randomUUID(); CompanionEntity loaded=findLoadedEncounterAlly(player,uuid);
            entries.add(new EncounterAlliesSyncS2C.AllyEntry(uuid,record.m_128461_("Name"),record.m_128461_("Race"),record.m_128461_("Class"),loaded!=null,loaded!=null&&loaded.isFollowEnabled(),loaded!=null&&loaded.isStaying(),loaded!=null&&loaded.isCombatModeEnabled()));
        }
        CompanionNetwork.sendToPlayer(new EncounterAlliesSyncS2C(entries),player);
    }

    /**
     * Applies a GUI action to one roster ally. Unknown UUIDs and Settlement residents are ignored.
     * FOLLOW, STAY and COMBAT only toggle a loaded ally. REMOVE discards it and drops its record.
     * After a normal run the roster is saved and a fresh snapshot sent.
     */
    public static void handleEncounterAllyAction(ServerPlayer player, UUID allyUuid, EncounterAllyActionC2S.Action action) {
        if(player==null||allyUuid==null||action==null) return;
        ListTag allies=getEncounterAllies(player); int index=findEncounterAllyRecord(allies,allyUuid); if(index<0) return;
        // Allies that became Settlement residents are not controlled from here.
        if(SettlementCompanionManager.isResident(player.f_8924_,allyUuid)) return;
        CompoundTag record=allies.m_128728_(index); CompanionEntity loaded=findLoadedEncounterAlly(player,allyUuid);
        switch(action){
            case SUMMON_DISMISS -> {
                // Dismissing saves the ally's current entity data into its record before removal,
                // so its state carries over to the next summon.
                if(loaded!=null){saveLoadedEncounterAlly(record,loaded);loaded.m_146870_();player.m_5661_(Component.m_237113_(record.m_128461_("Name")+" dismissed."),false);}
                else{
                    // Summoning first dismisses every loaded ally in the roster, so at most one
                    // roster ally is summoned at a time.
                    for(int i=0;i<allies.size();i++){var r=allies.m_128728_(i);if(!r.m_128403_("EncounterUuid"))continue;CompanionEntity c=findLoadedEncounterAlly(player,r.m_128342_("EncounterUuid"));if(c!=null){saveLoadedEncounterAlly(r,c);c.m_146870_();}}
                    // The saved entity is forced to the Companion type id so it is recreated as a
                    // CompanionEntity. An empty snapshot ends the action here.
                    CompoundTag eData=record.m_128469_("Entity").m_6426_(); if(eData.m_128456_()) return; eData.m_128359_("id",BuiltInRegistries.f_256780_.m_7981_(ModEntities.COMPANION.get()).toString());
                    var raw=EntityType.m_20645_(eData,player.m_284548_(),entity->entity);
                    // The restored entity keeps the roster UUID, so later lookups and records
                    // match it, and it is owned by the player. It appears 1.5 blocks from the
                    // player along X.
                    if(raw instanceof CompanionEntity restored){restored.m_20084_(allyUuid);restored.setOwnerUUID(player.m_20148_());restored.getPersistentData().m_128379_("EncounterAlly",true);restored.getPersistentData().m_128473_("DMZEncounterNpc");restored.m_7678_(player.m_20185_()+1.5D,player.m_20186_(),player.m_20189_(),player.m_146908_(),0.0F);
                        normalizeEncounterAllyToBaseForm(restored); double allyBase=record.m_128425_("BaseBattlePower",6)?record.m_128459_("BaseBattlePower"):restored.getPersistentData().m_128459_(ENCOUNTER_ALLY_BASE_BP_TAG); int allyBpVersion=record.m_128451_(ENCOUNTER_ALLY_BP_VERSION_TAG);
                        // Example: a record at version 1, or with base 0, is recomputed as 85% of
                        // the current battle power and restamped at version 2 before scaling.
                        if(allyBase<=0.0D||allyBpVersion<ENCOUNTER_ALLY_BP_VERSION){allyBase=Math.max(1.0D,getBattlePowerSnapshot(player)*ENCOUNTER_ALLY_RECRUIT_BP_MULTIPLIER);record.m_128347_("BaseBattlePower",allyBase);record.m_128405_(ENCOUNTER_ALLY_BP_VERSION_TAG,ENCOUNTER_ALLY_BP_VERSION);}
                        // It is spawned at full health with follow on. The character and stats are
                        // synced only if the level accepts the entity.
                        restored.scaleEncounterAllyToBattlePower(allyBase);restored.getPersistentData().m_128347_(ENCOUNTER_ALLY_BASE_BP_TAG,allyBase);restored.m_21153_(restored.m_21233_());restored.setFollowEnabled(player,true); if(player.m_284548_().m_7967_(restored)){restored.syncCompanionCharacter();restored.syncCompanionStats();player.m_5661_(Component.m_237113_(record.m_128461_("Name")+" summoned."),false);}
                    }
                }
            }
            case FOLLOW -> { if(loaded!=null) loaded.toggleFollow(player);} 
            case STAY -> { if(loaded!=null) loaded.toggleStay(player);} 
            case COMBAT -> { if(loaded!=null) loaded.toggleCombatMode(player);} 
            case REMOVE -> { if(loaded!=null) loaded.m_146870_(); String name=record.m_128461_("Name"); allies.remove(index); player.m_5661_(Component.m_237113_(name+" removed from Encountered Allies."),false);}            
        }
        saveEncounterAllies(player,allies);sendEncounterAlliesSnapshot(player);
    }

    /**
     * Returns the index of the first record with this UUID, or -1.
     */
    private static int findEncounterAllyRecord(ListTag allies, UUID allyUUID) { for(int i=0;i<allies.size();i++){var r=allies.m_128728_(i);if(r.m_128403_("EncounterUuid")&&allyUUID.equals(r.m_128342_("EncounterUuid")))return i;} return -1; }
    /**
     * Returns the first roster ally, in list order, that is loaded in the player's level, or null.
     */
    public static CompanionEntity resolveActiveEncounterAlly(ServerPlayer player) {
        if(player==null) return null; ListTag allies=getEncounterAllies(player);
        for(int i=0;i<allies.size();i++){var r=allies.m_128728_(i);if(r.m_128403_("EncounterUuid")){CompanionEntity c=findLoadedEncounterAlly(player,r.m_128342_("EncounterUuid"));if(c!=null)return c;}}
        return null;
    }
    /**
     * Matches only an entity in the player's current level that carries the EncounterAlly flag and
     * is owned by this player.
     */
    private static CompanionEntity findLoadedEncounterAlly(ServerPlayer player, UUID allyUUID) {
        Entity raw=player.m_284548_().m_8791_(allyUUID); return raw instanceof CompanionEntity c&&c.getPersistentData().m_128471_("EncounterAlly")&&player.m_20148_().equals(c.getOwnerUUID())?c:null;
    }
    /**
     * Stores the ally's full entity data with its type id, so EntityType can recreate it on the
     * next summon.
     */
    private static void saveLoadedEncounterAlly(CompoundTag record, CompanionEntity ally) { CompoundTag data=new CompoundTag(); ally.m_20240_(data); data.m_128359_("id",BuiltInRegistries.f_256780_.m_7981_(ally.m_6095_()).toString()); record.m_128365_("Entity",data); }
    /**
     * Creates PlayerPersisted when absent, or when it is not a compound, before storing the
     * roster.
     */
    private static void saveEncounterAllies(ServerPlayer player, ListTag allies) { var root=player.getPersistentData(); var persisted=root.m_128425_("PlayerPersisted",10)?root.m_128469_("PlayerPersisted"):new CompoundTag(); persisted.m_128365_(ENCOUNTER_ALLIES_TAG,allies); root.m_128365_("PlayerPersisted",persisted); }

    /**
     * A loss stops both fighters and the ally and clears the marker and chunk. It then starts the
     * fighters fleeing from the player's position, without removing them or restarting the natural
     * timer here.
     */
    private static void finishChallengeLoss(ServerPlayer player) {
        CompanionEntity primary = findEncounterRole(player, "primary");
        CompanionEntity partner = findEncounterRole(player, "partner");
        stopEncounterTeam(primary, partner);
        stopParticipatingAlly(player, primary);
        clearCompletedEncounterMarker(player, primary, partner);
        if (primary != null) beginEncounterFlee(primary, player);
        if (partner != null) beginEncounterFlee(partner, player);
        player.m_5661_(Component.m_237113_("Challenge failed. The challengers are leaving."), false);
    }

    /**
     * Marks each fighter's beam as cleared, clears the client marker and releases the tracked
     * chunk in the player's current level.
     */
    private static void clearCompletedEncounterMarker(ServerPlayer player, CompanionEntity primary, CompanionEntity partner) {
        if (player == null) return;
        // Defeated/fleeing challengers no longer show a local beam once the player
        // has resolved the encounter.
        if (primary != null) primary.setEncounterBeamCleared(true);
        if (partner != null) partner.setEncounterBeamCleared(true);
        CompanionNetwork.sendToPlayer(WorldMarkerS2C.clear("encounter"), player);
        var playerData = player.getPersistentData();
        if (playerData.m_128471_(ENCOUNTER_CHUNK_FORCED_TAG)) {
            ForgeChunkManager.forceChunk(player.m_284548_(), "galrinor", player.m_20148_(),
                    playerData.m_128451_(ENCOUNTER_CHUNK_X_TAG), playerData.m_128451_(ENCOUNTER_CHUNK_Z_TAG), false, true);
            playerData.m_128473_(ENCOUNTER_CHUNK_X_TAG); playerData.m_128473_(ENCOUNTER_CHUNK_Z_TAG); playerData.m_128473_(ENCOUNTER_CHUNK_FORCED_TAG);
        }
    }

    /** Stops the player's 2v2 ally from continuing the encounter fight. */
    private static void stopParticipatingAlly(ServerPlayer player, CompanionEntity primary) {
        // Without a stored ally UUID, for example in a 1v1, nothing is stopped.
        if (player == null || primary == null || !primary.getPersistentData().m_128403_(ENCOUNTER_ALLY_UUID_TAG)) return;
        UUID allyUuid = primary.getPersistentData().m_128342_(ENCOUNTER_ALLY_UUID_TAG);
        Entity entity = player.m_284548_().m_8791_(allyUuid);
        if (entity instanceof CompanionEntity ally && ally.isOwnedBy(player)) ally.stopEncounterCombat();
    }

    /**
     * Clearing the fight-active flag makes hasActiveChallengeFight false, so further cutoffs no
     * longer end the fight.
     */
    private static void stopEncounterTeam(CompanionEntity primary, CompanionEntity partner) {
        if (primary != null) { primary.getPersistentData().m_128379_(ENCOUNTER_FIGHT_ACTIVE_TAG, false); primary.stopEncounterCombat(); }
        if (partner != null) { partner.getPersistentData().m_128379_(ENCOUNTER_FIGHT_ACTIVE_TAG, false); partner.stopEncounterCombat(); }
    }

    private static void beginEncounterFlee(CompanionEntity fighter, ServerPlayer player) {
        fighter.getPersistentData().m_128359_(ENCOUNTER_RESULT_TAG, "loss");
        fighter.getPersistentData().m_128379_(ENCOUNTER_FLEE_TAG, true);
        // 60 ticks is three seconds of fleeing, measured from the stored player position.
        fighter.getPersistentData().m_128405_(ENCOUNTER_FLEE_TICKS_TAG, 60);
        fighter.getPersistentData().m_128347_("DMZEncounterFleeFromX", player.m_20185_());
        fighter.getPersistentData().m_128347_("DMZEncounterFleeFromZ", player.m_20189_());
        fighter.stopEncounterCombat();
    }

    /**
     * Returns -1 unless the player's race name contains "saiyan". Otherwise it is the highest
     * unlock skill level among the player's unlocked non-oozaru forms named with "supersaiyan",
     * taken from "supersaiyan" groups whose skill level is above 0. Example: unlocked forms at
     * levels 1 and 3 give 3. A result of -1 means generated fighters never transform.
     */
    private static int getPlayerTransformationCeiling(ServerPlayer player) {
        // A one-element array lets the lambda update the result.
        final int[] ceiling = {-1};
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            String raceName = stats.getCharacter().getRaceName();
            if (raceName == null || !raceName.toLowerCase(Locale.ROOT).contains("saiyan")) return;
            Map<String, FormConfig> groups = ConfigManager.getAllFormsForRace(raceName);
            if (groups == null || groups.isEmpty()) return;

            for (Map.Entry<String, FormConfig> entry : groups.entrySet()) {
                String groupName = entry.getKey(); if (groupName == null || !groupName.toLowerCase(Locale.ROOT).contains("supersaiyan")) continue;
                FormConfig cfg = entry.getValue(); if (cfg == null || cfg.getFormType() == null) continue;
                String skillType = TransformationsHelper.getSkillNameForType(cfg.getFormType());
                if (stats.getSkills().getSkillLevel(skillType) <= 0) continue;
                for (FormConfig.FormData form : TransformationsHelper.getUnlockedForms(stats, raceName, groupName)) {
                    if (form == null || form.getName() == null) continue;
                    String name = form.getName().toLowerCase(Locale.ROOT);
                    if (name.contains("oozaru") || !name.contains("supersaiyan")) continue;
                    ceiling[0] = Math.max(ceiling[0], Math.max(0, form.getUnlockOnSkillLevel()));
                }
            }
        });
        return ceiling[0];
    }

    /** Selects a valid generated-fighter form at or below the player's frozen ceiling. */
    private static void assignEncounterTransformation(CompanionEntity fighter, int playerCeiling) {
        fighter.getPersistentData().m_128473_(ENCOUNTER_TRANSFORM_GROUP_TAG);
        fighter.getPersistentData().m_128473_(ENCOUNTER_TRANSFORM_FORM_TAG);
        fighter.getPersistentData().m_128379_(ENCOUNTER_TRANSFORM_TAG, false);
        if (playerCeiling < 0 || fighter.getCompanionCharacter() == null) return;
        String raceName = fighter.getCompanionCharacter().getRaceName();
        if (raceName == null || raceName.isBlank()) return;

        Map<String, FormConfig> groups = ConfigManager.getAllFormsForRace(raceName);
        if (groups == null || groups.isEmpty()) return;

        String best = null;
        String bestForm = null;
        int bestRequired = -1;
        for (Map.Entry<String, FormConfig> entry : groups.entrySet()) {
            FormConfig cfg = entry.getValue();
            if (cfg == null || cfg.getForms() == null) continue;
            String groupName = entry.getKey();
            String lower = groupName == null ? "" : groupName.toLowerCase(Locale.ROOT);
            if (lower.contains("oozaru")) continue;

            for (FormConfig.FormData form : cfg.getForms().values()) {
                if (form == null || form.getName() == null || form.getName().isBlank()) continue;
                int required = Math.max(0, form.getUnlockOnSkillLevel());
                if (required > playerCeiling) continue;
                // Keep the highest eligible unlock level. Ties among forms that
                // unlocked at the same level are randomized independently.
                if (required < bestRequired) continue;
                if (required > bestRequired || fighter.m_217043_().m_188499_()) {
                    bestRequired = required;
                    best = groupName;
                    bestForm = form.getName();
                }
            }
        }

        if (best == null || bestForm == null) return;
        fighter.getPersistentData().m_128359_(ENCOUNTER_TRANSFORM_GROUP_TAG, best);
        fighter.getPersistentData().m_128359_(ENCOUNTER_TRANSFORM_FORM_TAG, bestForm);
    }

    /**
     * Drops an active form, syncs the character and refreshes the derived stats. It then removes
     * the transformation keys and the stored health multiplier, so the ally is scaled from base
     * form.
     */
    private static void normalizeEncounterAllyToBaseForm(CompanionEntity ally) {
        if (ally == null) return;
        Character character = ally.getCompanionCharacter();
        if (character != null && character.hasActiveForm()) {
            // Clear the active form so the ally's stats are taken in base form.
            character.clearActiveForm(ally);
            ally.syncCompanionCharacter();
            ally.m_6210_();
            ally.refreshTransformationDerivedStats();
        }
        CompoundTag data = ally.getPersistentData();
        data.m_128473_(ENCOUNTER_TRANSFORM_GROUP_TAG);
        data.m_128473_(ENCOUNTER_TRANSFORM_FORM_TAG);
        data.m_128473_(ENCOUNTER_TRANSFORM_TAG);
        data.m_128473_("DMZEncounterHealthMultiplier");
    }

    /**
     * Copies the enemy's saved stats, overwrites the six attributes with the ally's or the
     * player's values (each at least 1), and loads them back. It then scales the enemy to the
     * target battle power, never below 1.
     */
    private static void scaleEncounterToOpponent(CompanionEntity enemy, ServerPlayer player, CompanionEntity ally, double target) {
        CompoundTag saved = enemy.getCompanionStats().save().m_6426_();
        if (ally != null) {
            CompoundTag allyTag = ally.getCompanionStats().save();
            saved.m_128405_("STR", Math.max(1, allyTag.m_128451_("STR")));
            saved.m_128405_("SKP", Math.max(1, allyTag.m_128451_("SKP")));
            saved.m_128405_("RES", Math.max(1, allyTag.m_128451_("RES")));
            saved.m_128405_("VIT", Math.max(1, allyTag.m_128451_("VIT")));
            saved.m_128405_("PWR", Math.max(1, allyTag.m_128451_("PWR")));
            saved.m_128405_("ENE", Math.max(1, allyTag.m_128451_("ENE")));
        } else {
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
                saved.m_128405_("STR", Math.max(1, stats.getStats().getStrength()));
                saved.m_128405_("SKP", Math.max(1, stats.getStats().getStrikePower()));
                saved.m_128405_("RES", Math.max(1, stats.getStats().getResistance()));
                saved.m_128405_("VIT", Math.max(1, stats.getStats().getVitality()));
                saved.m_128405_("PWR", Math.max(1, stats.getStats().getKiPower()));
                saved.m_128405_("ENE", Math.max(1, stats.getStats().getEnergy()));
            });
        }
        enemy.getCompanionStats().load(saved);
        enemy.scaleEncounterToBattlePower(Math.max(1.0D, target), ENCOUNTER_HEALTH_MULTIPLIER);
    }

    /**
     * Prefers the exact battle power from the stats capability when it is finite and positive,
     * then a positive synced value. The last fallback is attack × 1000 + max health × 100.
     * Example: attack 5 and 40 health give 9000. Never returns below 1.
     */
    private static double getBattlePowerSnapshot(ServerPlayer player) {
        if (player == null) return 1.0D;
        final double[] exactBattlePower = new double[] {0.0D};
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            double exact = stats.getBattlePowerExact();
            if (!Double.isNaN(exact) && !Double.isInfinite(exact) && exact > 0.0D) exactBattlePower[0] = exact;
        });
        if (exactBattlePower[0] > 0.0D) return exactBattlePower[0];
        if (player instanceof IBattlePower ibp) {
            int synced = ibp.getBattlePower();
            if (synced > 0) return synced;
        }

        double attack = player.m_21133_(Attributes.f_22281_);
        double maxHealth = player.m_21233_();
        return Math.max(1.0D, attack * 1000.0D + maxHealth * 100.0D);
    }

    /**
     * Nearest living, adult, not knocked-out Companion owned by the player within 32 blocks (1024
     * squared). With <=, a later entity at the same distance replaces an earlier one.
     */
    private static CompanionEntity findEligibleActiveCompanion(ServerPlayer player) {
        CompanionEntity best = null;
        double bestDistance = 32.0D * 32.0D;
        for (var entity : player.m_284548_().m_8583_()) {
            if (!(entity instanceof CompanionEntity companion)
                    || !companion.isOwnedBy(player)
                    || companion.isEncounterNpc()
                    || !companion.m_6084_()
                    || companion.isKnockedOut()
                    || companion.isBabyGrowthStage()) continue;
            double distance = companion.m_20280_(player);
            if (distance <= bestDistance) { best = companion; bestDistance = distance; }
        }
        return best;
    }

    /**
     * Returns the first match in the player's current level only, so encounters in other
     * dimensions are not found.
     */
    private static CompanionEntity findEncounterRole(ServerPlayer player, String role) {
        for (var entity : player.m_284548_().m_8583_()) {
            if (entity instanceof CompanionEntity companion
                    && isPlayersEncounterNpc(player, companion)
                    && role.equals(companion.getPersistentData().m_128461_(ENCOUNTER_ROLE_TAG))) return companion;
        }
        return null;
    }

    private static boolean isPlayersEncounterNpc(ServerPlayer player, CompanionEntity companion) {
        return companion.isEncounterNpc()
                && companion.getPersistentData().m_128471_(ENCOUNTER_NPC_TAG)
                && companion.getPersistentData().m_128403_(ENCOUNTER_OWNER_TAG)
                && player.m_20148_().equals(companion.getPersistentData().m_128342_(ENCOUNTER_OWNER_TAG));
    }

    /**
     * Majin always use the male list. "glind" and "bioandroid" get a one-name list from
     * SettlementEncounterNames. Any other race falls back to the Human lists.
     */
    private static String rollName(Character c, RandomSource random) {
        boolean female = "female".equals(c.getGender());
        List<String> names;
        switch (c.getRace().toLowerCase()) {
            case "saiyan" -> names = female ? SAIYAN_FEMALE_NAMES : SAIYAN_MALE_NAMES;
            case "human" -> names = female ? HUMAN_FEMALE_NAMES : HUMAN_MALE_NAMES;
            case "namekian" -> names = NAMEKIAN_NAMES;
            case "frostdemon" -> names = FROST_DEMON_NAMES;
            case "majin" -> names = MAJIN_MALE_NAMES;
            case "glind", "bioandroid" -> names = List.of(SettlementEncounterNames.randomName(c, random));
            default -> names = female ? HUMAN_FEMALE_NAMES : HUMAN_MALE_NAMES;
        }
        return names.get(random.m_188503_(names.size()));
    }

    /**
     * Each channel is 48 to 255, which avoids very dark colours. Example: 48, 255, 100 formats as
     * "#30FF64".
     */
    private static String randomColor(RandomSource random) {
        int r = 48 + random.m_188503_(208);
        int g = 48 + random.m_188503_(208);
        int b = 48 + random.m_188503_(208);
        return String.format("#%02X%02X%02X", r, g, b);
    }

    /**
     * Up to 128 attempts at 300 to 700 blocks from the player, with the same ground and clearance
     * rules as findEscortDestination. Returns null when every attempt fails.
     */
    private static BlockPos findEscortSpawnPosition(ServerPlayer player) {
        RandomSource random = player.m_217043_(); ServerLevel level = player.m_284548_();
        for (int i = 0; i < 128; i++) {
            int distance = 300 + random.m_188503_(401);
            double angle = random.m_188500_() * Math.PI * 2.0D;
            int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * distance);
            int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * distance);
            level.m_6325_(x >> 4, z >> 4);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z); BlockPos below = pos.m_7495_();
            var belowState = level.m_8055_(below);
            if (belowState.m_60795_() || !belowState.m_60819_().m_76178_() || !belowState.m_60783_(level, below, Direction.UP)) continue;
            if (!level.m_8055_(pos).m_60795_() || !level.m_8055_(pos.m_7494_()).m_60795_()) continue;
            return pos;
        }
        return null;
    }

    /**
     * Distance tiers: rolls 0 to 14 give 70 to 180 blocks, rolls 15 to 49 give 181 to 350, and the
     * rest 351 to 600. So 15%, 35% and 50%. Up to 128 attempts, each needing solid, fluid-free
     * ground and two air blocks.
     */
    private static BlockPos findSpawnPosition(ServerPlayer player) {
        RandomSource random = player.m_217043_(); ServerLevel level = player.m_284548_();
        for (int i = 0; i < 128; i++) {
            int distanceRoll = random.m_188503_(100);
            int distance;
            if (distanceRoll < 15) distance = 70 + random.m_188503_(111);
            else if (distanceRoll < 50) distance = 181 + random.m_188503_(170);
            else distance = 351 + random.m_188503_(250);

            double angle = random.m_188500_() * Math.PI * 2.0D;
            int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * distance);
            int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * distance);
            level.m_6325_(x >> 4, z >> 4);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            BlockPos below = pos.m_7495_();
            var belowState = level.m_8055_(below);
            if (belowState.m_60795_() || !belowState.m_60819_().m_76178_()) continue;
            if (!belowState.m_60783_(level, below, Direction.UP)) continue;
            if (!level.m_8055_(pos).m_60795_() || !level.m_8055_(pos.m_7494_()).m_60795_()) continue;
            return pos;
        }
        return null;
    }

    /**
     * Picks any registered dragonminez armor item and enchants it at a level of 15 to 30 with the
     * final flag false. Returns an empty stack when no such armor exists.
     */
    private static ItemStack createRandomEnchantedDmzArmor(RandomSource random) {
        List<Item> items = new ArrayList<>();
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            if (!(item instanceof ArmorItem)) continue;
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            if (id != null && "dragonminez".equals(id.m_135827_())) items.add(item);
        }
        if (items.isEmpty()) return ItemStack.f_41583_;

        ItemStack stack = new ItemStack(items.get(random.m_188503_(items.size())));
        return EnchantmentHelper.m_220292_(random, stack, 15 + random.m_188503_(16), false);
    }

    /**
     * Head armor is not equipped, only chest, legs and feet.
     */
    private static void equipRandomDmzOutfit(CompanionEntity fighter, RandomSource random) {
        equipRandomDmzArmorForSlot(fighter, EquipmentSlot.CHEST, random);
        equipRandomDmzArmorForSlot(fighter, EquipmentSlot.LEGS, random);
        equipRandomDmzArmorForSlot(fighter, EquipmentSlot.FEET, random);
    }

    private static void equipRandomDmzArmorForSlot(CompanionEntity fighter, EquipmentSlot slot, RandomSource random) {
        List<Item> pieces = new ArrayList<>();
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            if (!(item instanceof ArmorItem armorItem) || armorItem.m_40402_() != slot) continue;
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            if (id != null && "dragonminez".equals(id.m_135827_())) pieces.add(item);
        }
        if (pieces.isEmpty()) return;
        fighter.m_8061_(slot, new ItemStack(pieces.get(random.m_188503_(pieces.size()))));
        // A drop chance of 0 keeps the outfit from being dropped.
        fighter.m_21409_(slot, 0.0F);
    }


    /**
     * Each type carries the name and preview line that beginEncounter prints.
     */
    public enum EncounterType {
        CHALLENGE("Challenge", "A wandering fighter is looking for someone strong enough to challenge."),
        ESCORT("Escort", "A Companion nearby needs protection while traveling to a destination."),
        DISTRESS("Distress", "A Companion nearby needs help with a problem somewhere up ahead."),
        COLLECTION("Collection", "A Companion has lost something important and needs help finding it."),
        ACTIVITY("Activity", "A Companion wants someone to travel, train, or spend time with.");

        private final String displayName;
        private final String previewText;

        EncounterType(String displayName, String previewText) {
            this.displayName = displayName;
            this.previewText = previewText;
        }
    }
}
