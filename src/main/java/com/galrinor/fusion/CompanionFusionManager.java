/*
 * Runs a server-side fusion between a player and one owned companion, either through a timed dance
 * or through Potara earrings. requestFusion checks the pair and stores a FusionSession under the
 * player's UUID, taking a snapshot of the player's stats, health ratio, position and appearance.
 * The server tick then holds the dance formation or pulls the Potara pair together until activate
 * applies fused stats and hybrid hair and hides the companion below the player. The same tick
 * counts the active fusion down, and endFusion restores the snapshotted stats and appearance,
 * returns the companion and starts a cooldown kept in the player's persistent data. A recovery tag
 * on the companion and the DEATH_RECOVERY map let a companion that was unloaded during fusion be
 * restored, or killed after the player died, once it is found again.
 */
package com.galrinor.fusion;

import com.galrinor.compat.DMZHairCompat;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.entity.CompanionStatsData;
import com.galrinor.network.CompanionFusionAnimationS2C;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.world.CompanionTrackerData;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairStrand;
import com.dragonminez.common.hair.HairStyleSlot;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.network.S2C.TriggerAnimationS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Stats;
import com.dragonminez.common.util.CuriosUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Registered on the Forge event bus so that onServerTick and onPlayerDeath receive events; all
 * state lives in static maps, so the class is never instantiated.
 */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompanionFusionManager {

    /**
     * Minimum companion relationship for the dance only; requestFusion skips this check for
     * Potara.
     */
    public static final int RELATIONSHIP_REQUIREMENT = 70;
    /**
     * Multiplier applied to the summed stats on the dance path of fuse; Potara uses its own
     * formula there.
     */
    public static final double FUSION_MULTIPLIER = 2.0;
    /**
     * Dance length in session ticks; tick activates the fusion once session.ticks reaches this
     * value.
     */
    public static final int DANCE_TICKS = 105;
    /**
     * Active length counted from fusionStartTick; at the 20 ticks per second the code's own
     * conversions use, 18000 is 15 minutes.
     */
    public static final int FUSION_DURATION_TICKS = 18000;
    /**
     * Added to the current world time to form an absolute cooldown end; 36000 / 20 / 60 gives the
     * 30 shown in endFusion's message.
     */
    public static final int FUSION_COOLDOWN_TICKS = 36000;
    /**
     * Compared against the squared distance, so the check means a distance of at most 5 without
     * taking a square root.
     */
    public static final double MAX_START_DISTANCE = 5.0;
    /**
     * Distance at which lockDanceFormation places the companion from the player along the dance
     * axis.
     */
    public static final double DANCE_PARTNER_SPACING = 2.25;

    /**
     * Keyed by player UUID, so a player has at most one pending or active fusion; the map is held
     * only in memory and is changed by requestFusion, cancel and endFusion.
     */
    private static final Map<UUID, FusionSession> SESSIONS = new HashMap<>();
    /**
     * Maps player UUID to companion UUID for deaths that could not run because the companion was
     * not loaded; tick and recoverCompanionIfOrphaned empty it. A second death for the same player
     * replaces the earlier entry.
     */
    private static final Map<UUID, UUID> DEATH_RECOVERY = new HashMap<>();

    /**
     * Keys of the compound that activate writes into the companion's persistent data and that
     * restoreFusionCompanion reads back.
     */
    private static final String FUSION_RECOVERY_TAG = "DMZCFusionRecovery";
    private static final String FUSION_RECOVERY_OWNER = "Owner";
    private static final String FUSION_RECOVERY_INVULNERABLE = "Invulnerable";
    private static final String FUSION_RECOVERY_NO_AI = "NoAI";
    private static final String FUSION_RECOVERY_X = "X";
    private static final String FUSION_RECOVERY_Y = "Y";
    private static final String FUSION_RECOVERY_Z = "Z";

    /**
     * Both live under the player's PlayerPersisted subtag: names are keyed by companion UUID
     * string, and the cooldown end is stored as a world-time value.
     */
    private static final String FUSION_NAMES_TAG = "GalriNorFusionNames";
    private static final String FUSION_COOLDOWN_END_TAG = "GalriNorFusionCooldownEnd";

    /**
     * Refresh period of the countdown shown while fused, in session ticks.
     */
    private static final int HUD_UPDATE_INTERVAL_TICKS = 20;

    private CompanionFusionManager() {
    }

    /**
     * Compares the registry paths of the player's first head_tech curio that matches pothala and
     * the companion's visible head_tech curio. Both paths must contain pothala, must agree on
     * whether they contain green, and must be one left and one right piece. So pothala_left with
     * pothala_right passes, green_pothala_left with pothala_right fails the green check, and two
     * left pieces fail the side check.
     */
    private static boolean hasMatchingPotara(ServerPlayer player, CompanionEntity companion) {
        ItemStack playerEar = CuriosUtil.getFirstStackForItem(player, "head_tech", "pothala");
        ItemStack companionEar = companion.getVisibleCurio("head_tech");
        // An empty slot on either side means no match.
        if (playerEar.m_41619_() || companionEar.m_41619_()) return false;
        net.minecraft.resources.ResourceLocation keyA = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(playerEar.m_41720_());
        net.minecraft.resources.ResourceLocation keyB = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(companionEar.m_41720_());
        // Items that have no registry key cannot be compared, so they count as no match.
        if (keyA == null || keyB == null) return false;
        String a = keyA.m_135815_();
        String b = keyB.m_135815_();
        boolean greenA = a.contains("green");
        boolean greenB = b.contains("green");
        return a.contains("pothala") && b.contains("pothala") && greenA == greenB
                && ((a.contains("left") && b.contains("right")) || (a.contains("right") && b.contains("left")));
    }

    /**
     * Defaults to the dance path.
     */
    public static void requestFusion(ServerPlayer player, UUID companionUUID) {
        requestFusion(player, companionUUID, false);
    }

    /**
     * Checks run in a fixed order, and the first failure sends a chat message and returns:
     * existing session, cooldown, companion found and owned, relationship (dance only), same level
     * within MAX_START_DISTANCE, both alive, matching earrings (Potara only). A session is created
     * only when the player has the stats capability; without it nothing happens and no message is
     * sent.
     */
    public static void requestFusion(ServerPlayer player, UUID companionUUID, boolean potara) {
        if (player == null || companionUUID == null || player.m_20194_() == null) return;
        // One session per player, whether the player is still dancing or already fused.
        if (SESSIONS.containsKey(player.m_20148_())) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_("You are already fusing or fused."), false);
            return;
        }

        long cooldownRemaining = getFusionCooldownRemainingTicks(player);
        if (cooldownRemaining > 0) {
            // Rounds the remaining ticks up to whole seconds before splitting them into minutes
            // and seconds: 1201 ticks gives (1201 + 19) / 20 = 61 s, shown as 1:01.
            long remainingSeconds = (cooldownRemaining + 19L) / 20L;
            long remainingMinutes = remainingSeconds / 60L;
            long remainingSecondsPart = remainingSeconds % 60L;
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_("Fusion is on cooldown for " + String.format("%d:%02d", remainingMinutes, remainingSecondsPart) + "."), false);
            return;
        }

        // findCompanion returns null for a companion that is not currently found in any level, and
        // that case gets the same unavailable message as a companion owned by someone else.
        CompanionEntity companion = findCompanion(player.m_20194_(), companionUUID);
        if (companion == null || !companion.isOwnedBy(player)) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_("That Companion is not available."), false);
            return;
        }
        if (!potara && companion.getRelationship() < RELATIONSHIP_REQUIREMENT) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_("Fusion requires " + RELATIONSHIP_REQUIREMENT + " Relationship with " + companion.getCompanionDisplayName() + "."), false);
            return;
        }
        if (companion.m_9236_() != player.m_9236_() || companion.m_20280_(player) > MAX_START_DISTANCE * MAX_START_DISTANCE) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_(companion.getCompanionDisplayName() + " must be within " + (int) MAX_START_DISTANCE + " blocks to fuse."), false);
            return;
        }
        if (!companion.m_6084_() || !player.m_6084_()) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_("Both you and your Companion must be alive to fuse."), false);
            return;
        }

        if (potara && !hasMatchingPotara(player, companion)) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_("Equip a matching left/right Potara earring on yourself and your Companion."), false);
            return;
        }

        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            // The snapshot is taken before any Potara flags change, so companionHadNoAi records
            // the companion's state from before this request.
            FusionSession session = FusionSession.create(player, companion, stats);
            session.potara = potara;
            SESSIONS.put(player.m_20148_(), session);
            // Snaps both participants into dance positions at once; tick repeats this every tick
            // until activation.
            if (!potara) lockDanceFormation(player, companion, session);
            companion.setFusionDancing(true);
            if (potara) {
                // Saved so that clearPotaraMovement can put these three flags back after the pull,
                // whether the fusion activates or is cancelled.
                session.potaraCompanionNoAi = companion.m_21525_();
                session.potaraCompanionNoGravity = companion.m_20068_();
                session.potaraPlayerNoGravity = player.m_20068_();
                companion.m_21573_().m_26573_();
                // The companion's AI and gravity and the player's gravity are switched off, so
                // only pullPotaraPartners moves the two.
                companion.m_21557_(true);
                companion.m_20242_(true);
                player.m_20242_(true);
                // Projects the companion's offset onto the (cos yaw, sin yaw) axis, the same axis
                // lockDanceFormation uses. A non-negative projection selects the right-side
                // animation, and the same flag goes into the companion's animation packet so both
                // sides match.
                double yawRadians = Math.toRadians(player.m_146908_());
                double playerRightOffset = (companion.m_20185_() - player.m_20185_()) * Math.cos(yawRadians)
                        + (companion.m_20189_() - player.m_20189_()) * Math.sin(yawRadians);
                boolean playerRight = playerRightOffset >= 0.0;
                startPlayerPotara(player, playerRight);
                CompanionNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> companion),
                        new CompanionFusionAnimationS2C(player.m_19879_(), companion.m_19879_(), true, true, playerRight));
            }
            if (!potara) startPlayerDance(player);
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_((potara ? "Potara Fusion with " : "Fusion Dance with ") + companion.getCompanionDisplayName() + "!"), false);
        });
    }

    /**
     * Calls tick once per server tick, in the END phase only.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END) tick(event.getServer());
    }

    /**
     * Only server players end a fusion on death; companion deaths are detected in tick.
     */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) endFusionOnDeath(player);
    }

    /**
     * Makes two passes each server tick: the first retries deferred companion deaths, the second
     * advances every fusion session. Both loops iterate over copies, because endFusion, cancel and
     * DEATH_RECOVERY.remove change the maps while the loops run.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) return;
        for (Map.Entry<UUID, UUID> recovery : new HashMap<>(DEATH_RECOVERY).entrySet()) {
            CompanionEntity companion = findCompanion(server, recovery.getValue());
            // When the companion is not loaded, and only on ticks where the server tick count is a
            // multiple of 20, it finds the owner's tracker record for that companion, loads the
            // chunk at the recorded x and z, and searches again. Shifting block coordinates right
            // by 4 gives chunk coordinates. Only the first matching record is tried.
            if (companion == null && server.m_129921_() % 20 == 0) {
                for (CompanionTrackerData.CompanionRecord record : CompanionTrackerData.get(server).getCompanions(recovery.getKey())) {
                    if (!record.companionUUID().equals(recovery.getValue())) continue;
                    ServerLevel level = server.m_129880_(record.getDimensionKey());
                    if (level != null) {
                        level.m_6325_(((int) Math.floor(record.x())) >> 4, ((int) Math.floor(record.z())) >> 4);
                        companion = findCompanion(server, recovery.getValue());
                    }
                    break;
                }
            }
            if (companion != null) {
                // Undoes the hidden fusion state before the death starts; passing null places the
                // companion at its recorded coordinates rather than next to a player.
                restoreFusionCompanion(companion, null);
                companion.beginCompanionDeath(companion.m_269291_().m_269264_());
                // The two-argument remove clears the entry only if it still points to this
                // companion, so a newer deferred death for the same player is kept.
                DEATH_RECOVERY.remove(recovery.getKey(), recovery.getValue());
            }
        }
        if (SESSIONS.isEmpty()) return;

        for (FusionSession session : SESSIONS.values().toArray(FusionSession[]::new)) {
            ServerPlayer player = server.m_6846_().m_11259_(session.playerUUID);
            CompanionEntity companion = findCompanion(server, session.companionUUID);
            // Sessions whose player cannot be found on the server are skipped, not ended, so their
            // ticks and countdown pause until the player is found again.
            if (player == null) continue;
            // The player dying, or a loaded companion dying, ends the fusion silently; a companion
            // that is only missing does not end an active fusion.
            if (!player.m_6084_() || (companion != null && (companion.isCompanionDead() || !companion.m_6084_()))) {
                endFusion(player, true);
                continue;
            }

            // ticks counts processed ticks from the request onward and covers both the dance phase
            // and the active phase.
            session.ticks++;
            if (!session.active) {
                // While the fusion is pending, the companion must stay loaded, alive, in the same
                // level and within 24 blocks (compared squared, so 576); otherwise the request is
                // cancelled with no cooldown.
                if (companion == null || !companion.m_6084_() || companion.m_9236_() != player.m_9236_() || companion.m_20280_(player) > 24 * 24) {
                    cancel(player, "Fusion failed because your Companion moved too far away.");
                    continue;
                }
                if (session.potara) {
                    // Pull both together; once they touch the fusion activates, otherwise it gives up after a while.
                    double distance = Math.sqrt(companion.m_20280_(player));
                    // Activates as soon as the pair is within 1.4 blocks; after 200 ticks without
                    // meeting it cancels instead. The distance is measured before this tick's pull
                    // is applied.
                    if (distance <= 1.4 || session.ticks >= 200) {
                        if (distance <= 1.4) {
                            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> activate(player, companion, stats, session));
                        } else {
                            cancel(player, "Potara Fusion could not bring both participants together.");
                        }
                    } else {
                        pullPotaraPartners(player, companion, session.ticks);
                    }
                    // Potara sessions never reach the dance code below.
                    continue;
                }
                // Re-lock every tick so both participants hold their dance positions.
                lockDanceFormation(player, companion, session);
                // After 105 ticks the fusion activates; activate sets active, so the next tick
                // takes the active branch.
                if (session.ticks >= DANCE_TICKS) {
                    StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> activate(player, companion, stats, session));
                }
            } else if (session.active) {
                // Every 20 session ticks this shows the fusion name and the remaining time: at
                // fusionStartTick + 17000 the remaining time is 1000 ticks, and (1000 + 19) / 20 =
                // 50 s, shown as 0:50.
                if (session.ticks % HUD_UPDATE_INTERVAL_TICKS == 0) {
                    int remainingTicks = Math.max(0, session.fusionStartTick + FUSION_DURATION_TICKS - session.ticks);
                    int remainingSeconds = (remainingTicks + 19) / 20;
                    int minutes = remainingSeconds / 60;
                    int seconds = remainingSeconds % 60;
                    player.m_5661_(net.minecraft.network.chat.Component.m_237113_(session.fusionName + "  |  Fusion " + String.format("%d:%02d", minutes, seconds)), true);
                }
                // Deferred from activate to the first active tick: the pre-fusion health ratio is
                // applied to the max health read now and clamped to [0, max]. A ratio of 0.5 with
                // a fused max of 200 sets health to 100.
                if (session.healthRescalePending) {
                    float fusedMaxHealth = player.m_21233_();
                    float restoredHealth = Math.max(0.0F, Math.min(fusedMaxHealth, fusedMaxHealth * session.originalHealthRatio));
                    player.m_21153_(restoredHealth);
                    session.healthRescalePending = false;
                }
                // Natural expiry is not silent, so the defusion particles and the message are
                // shown.
                if (session.ticks >= session.fusionStartTick + FUSION_DURATION_TICKS) endFusion(player, false);
            }
        }
    }

    /**
     * Moves the two toward each other evenly: the player's velocity points at the companion and
     * the companion gets the exact opposite. Speed grows with the square of the tick, min(2.5,
     * 0.02 + t² × 0.0015): 0.17 at tick 10, 2.42 at tick 40, and capped at 2.5 from tick 41. Each
     * side is also limited to half the remaining gap, so their combined step is never larger than
     * the gap.
     */
    private static void pullPotaraPartners(ServerPlayer player, CompanionEntity companion, int ticks) {
        net.minecraft.world.phys.Vec3 delta = companion.m_20182_().m_82546_(player.m_20182_());
        double distance = delta.m_82553_();
        if (distance < 0.05) {
            player.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            companion.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            return;
        }
        double speed = Math.min(2.5, 0.02 + ticks * ticks * 0.0015);
        net.minecraft.world.phys.Vec3 playerVelocity = delta.m_82490_(Math.min(speed, distance * 0.5) / distance);
        companion.m_21573_().m_26573_();
        player.m_20256_(playerVelocity);
        companion.m_20256_(playerVelocity.m_82490_(-1.0));
        player.f_19864_ = true;
        companion.f_19864_ = true;
        player.m_6853_(false);
        companion.m_6853_(false);
        player.f_19789_ = 0;
        companion.f_19789_ = 0;
    }

    /**
     * Restores the gravity and AI flags saved in requestFusion and sets both velocities to zero;
     * it does nothing for dance sessions. The companion may be null when it is not loaded, and
     * then only the player is reset.
     */
    private static void clearPotaraMovement(ServerPlayer player, CompanionEntity companion, FusionSession session) {
        if (session == null || !session.potara) return;
        player.m_20242_(session.potaraPlayerNoGravity);
        player.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        player.f_19864_ = true;
        if (companion != null) {
            companion.m_21557_(session.potaraCompanionNoAi);
            companion.m_20242_(session.potaraCompanionNoGravity);
            companion.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            companion.f_19864_ = true;
            companion.f_19789_ = 0;
        }
    }

    /**
     * The session.active guard makes a second call within one session change nothing. Animations
     * stop and Potara flags are restored first. Each of the six stats is then rebuilt from the
     * session's saved original plus the companion's stat, never from the current value, so fusion
     * effects do not stack. The health rescale is only flagged here and carried out by tick.
     */
    private static void activate(ServerPlayer player, CompanionEntity companion, StatsData statsData, FusionSession session) {
        if (session.active) return;
        stopPlayerDance(player);
        if (session.potara) stopCompanionPotara(player, companion);
        clearPotaraMovement(player, companion, session);
        companion.setFusionDancing(false);
        // Starts the FUSION_DURATION_TICKS countdown at the session tick of activation, so time
        // spent dancing or pulling does not count against fusion time.
        session.fusionStartTick = session.ticks;
        Stats stats = statsData.getStats();
        CompanionStatsData companionStats = companion.getCompanionStats();
        stats.setStrength(fuse(session.originalStrength, companionStats.getStrength(), session.potara));
        stats.setStrikePower(fuse(session.originalStrikePower, companionStats.getStrikePower(), session.potara));
        stats.setResistance(fuse(session.originalResistance, companionStats.getResistance(), session.potara));
        stats.setVitality(fuse(session.originalVitality, companionStats.getVitality(), session.potara));
        stats.setKiPower(fuse(session.originalKiPower, companionStats.getPower(), session.potara));
        stats.setEnergy(fuse(session.originalEnergy, companionStats.getEnergy(), session.potara));
        applyFusionAppearance(statsData.getCharacter(), companion.getCompanionCharacter(), session);
        // Sends the new stats and appearance to the player and to everyone tracking the player.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        session.healthRescalePending = true;
        session.active = true;
        spawnFusionCompleteEffect(player, companion);
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                MainSounds.FUSION.get(), SoundSource.PLAYERS, 1.0F, 1.0F);

        // The recovery data records the owner, the companion's invulnerable and no-AI flags from
        // before the request, and where the companion stood. This lets the companion be restored
        // even if this session is lost.
        CompoundTag recovery = new CompoundTag();
        recovery.m_128362_(FUSION_RECOVERY_OWNER, player.m_20148_());
        recovery.m_128379_(FUSION_RECOVERY_INVULNERABLE, session.companionWasInvulnerable);
        recovery.m_128379_(FUSION_RECOVERY_NO_AI, session.companionHadNoAi);
        recovery.m_128347_(FUSION_RECOVERY_X, companion.m_20185_());
        recovery.m_128347_(FUSION_RECOVERY_Y, companion.m_20186_());
        recovery.m_128347_(FUSION_RECOVERY_Z, companion.m_20189_());
        companion.getPersistentData().m_128365_(FUSION_RECOVERY_TAG, recovery);
        // The companion is then hidden, made invulnerable, frozen and placed 64 blocks below the
        // player for the whole fusion.
        companion.m_6842_(true);
        companion.m_20331_(true);
        companion.m_21557_(true);
        companion.m_6021_(player.m_20185_(), player.m_20186_() - 64.0, player.m_20189_());
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_("Fusion complete! You are " + session.fusionName + "!"), false);
        // Shown only when resolveFusionName had to create the name for this companion.
        if (session.newFusionName) {
            String[] suggestions = generateFusionNameSuggestions(player.m_36316_().getName(), companion.getCompanionDisplayName());
            player.m_5661_(net.minecraft.network.chat.Component.m_237113_("Fusion name saved for this Companion. Suggestions: "
                    + suggestions[0] + ", " + suggestions[1] + ", " + suggestions[2] + ". Change it anytime with /dmzc fusionname <name>."), false);
        }
    }

    /**
     * The companion UUID is read before endFusion removes the session. endFusion runs silently,
     * and then the companion's death begins at once if it is loaded, or is deferred into
     * DEATH_RECOVERY for tick or recoverCompanionIfOrphaned to carry out.
     */
    public static void endFusionOnDeath(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return;
        FusionSession session = SESSIONS.get(player.m_20148_());
        if (session == null) return;
        UUID companionUUID = session.companionUUID;
        endFusion(player, true);
        CompanionEntity companion = findCompanion(player.m_20194_(), companionUUID);
        if (companion != null) companion.beginCompanionDeath(companion.m_269291_().m_269264_());
        else DEATH_RECOVERY.put(player.m_20148_(), companionUUID);
    }

    /**
     * Removing the session first makes repeated calls return early. The player's stats and
     * appearance are set back from the snapshot even if the fusion never activated, and a loaded
     * companion is restored. The cooldown starts only when the session had activated, so a
     * cancelled dance costs none. silent suppresses both the particles and the chat message.
     */
    public static void endFusion(ServerPlayer player, boolean silent) {
        if (player == null || player.m_20194_() == null) return;
        FusionSession session = SESSIONS.remove(player.m_20148_());
        if (session == null) return;

        stopPlayerDance(player);
        if (session.potara) {
            CompanionEntity activeCompanion = findCompanion(player.m_20194_(), session.companionUUID);
            if (activeCompanion != null) stopCompanionPotara(player, activeCompanion);
            // An active Potara session already had its movement flags restored in activate; only a
            // pending pull still needs that step.
            if (!session.active) clearPotaraMovement(player, activeCompanion, session);
        }

        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            Stats playerStats = stats.getStats();
            playerStats.setStrength(session.originalStrength);
            playerStats.setStrikePower(session.originalStrikePower);
            playerStats.setResistance(session.originalResistance);
            playerStats.setVitality(session.originalVitality);
            playerStats.setKiPower(session.originalKiPower);
            playerStats.setEnergy(session.originalEnergy);
            restoreOriginalAppearance(stats.getCharacter(), session);
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        });

        CompanionEntity companion = findCompanion(player.m_20194_(), session.companionUUID);
        // Passing the player makes restoreFusionCompanion place the companion 1.5 blocks off on
        // both x and z when the player is alive in the companion's level.
        if (companion != null) restoreFusionCompanion(companion, player);
        if (session.active) startFusionCooldown(player);
        if (!silent) spawnDefusionEffect(player, companion);
        if (!silent) player.m_5661_(net.minecraft.network.chat.Component.m_237113_("Fusion ended. Fusion cooldown: " + (FUSION_COOLDOWN_TICKS / 20 / 60) + ":00."), false);
    }

    /**
     * Returns the ticks left until the stored end time, measured against the world time read from
     * the server. An expired entry is deleted and 0 is returned; an absent entry and a negative
     * difference also give 0.
     */
    private static long getFusionCooldownRemainingTicks(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return 0L;
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        long cooldownEnd = persisted.m_128454_(FUSION_COOLDOWN_END_TAG);
        long now = player.m_20194_().m_129783_().m_46467_();
        long remaining = cooldownEnd - now;
        if (remaining <= 0 && cooldownEnd != 0L) {
            persisted.m_128473_(FUSION_COOLDOWN_END_TAG);
            // The subtag is written back under the root so that the removal reaches the player's
            // persistent data.
            root.m_128365_("PlayerPersisted", persisted);
            return 0L;
        }
        return Math.max(0L, remaining);
    }

    /**
     * Stores now + FUSION_COOLDOWN_TICKS as an absolute end, so the check compares it against
     * world time rather than keeping a per-player counter.
     */
    private static void startFusionCooldown(ServerPlayer player) {
        if (player == null || player.m_20194_() == null) return;
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        long now = player.m_20194_().m_129783_().m_46467_();
        persisted.m_128356_(FUSION_COOLDOWN_END_TAG, now + FUSION_COOLDOWN_TICKS);
        root.m_128365_("PlayerPersisted", persisted);
    }

    /**
     * Deletes the stored end time so the next request passes the cooldown check; it does not check
     * for or touch any session.
     */
    public static void resetFusionCooldown(ServerPlayer player) {
        if (player == null) return;
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        persisted.m_128473_(FUSION_COOLDOWN_END_TAG);
        root.m_128365_("PlayerPersisted", persisted);
    }

    /**
     * Spawns particle bursts around the player at 0.55 of its height and near its feet, plus a
     * smaller burst at the companion when both share a level. Nothing spawns unless the player is
     * in a server level.
     */
    private static void spawnFusionCompleteEffect(ServerPlayer player, CompanionEntity companion) {
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return;
        double x = player.m_20185_();
        double y = player.m_20186_() + player.m_20206_() * 0.55D;
        double z = player.m_20189_();
        serverLevel.m_8767_(ParticleTypes.f_123747_, x, y, z, 1, 0, 0, 0, 0);
        serverLevel.m_8767_(ParticleTypes.f_123810_, x, y, z, 55, 0.75D, 1.05D, 0.75D, 0.08D);
        serverLevel.m_8767_(ParticleTypes.f_123796_, x, player.m_20186_() + 0.25D, z, 28, 0.85D, 0.2D, 0.85D, 0.06D);
        if (companion != null && companion.m_9236_() == player.m_9236_()) {
            double cx = companion.m_20185_();
            double cy = companion.m_20186_() + companion.m_20206_() * 0.55D;
            double cz = companion.m_20189_();
            serverLevel.m_8767_(ParticleTypes.f_123810_, cx, cy, cz, 24, 0.45D, 0.75D, 0.45D, 0.05D);
        }
    }

    /**
     * Uses the same layout as the completion effect with lower heights and different counts. The
     * companion burst is skipped when the companion is null or in another level.
     */
    private static void spawnDefusionEffect(ServerPlayer player, CompanionEntity companion) {
        if (!(player.m_9236_() instanceof ServerLevel serverLevel)) return;
        double x = player.m_20185_();
        double y = player.m_20186_() + player.m_20206_() * 0.5D;
        double z = player.m_20189_();
        serverLevel.m_8767_(ParticleTypes.f_123747_, x, y, z, 1, 0, 0, 0, 0);
        serverLevel.m_8767_(ParticleTypes.f_123796_, x, y, z, 32, 0.75D, 0.8D, 0.75D, 0.08D);
        serverLevel.m_8767_(ParticleTypes.f_123810_, x, y, z, 20, 0.55D, 0.8D, 0.55D, 0.04D);
        if (companion != null && companion.m_9236_() == player.m_9236_()) {
            double cx = companion.m_20185_();
            double cy = companion.m_20186_() + companion.m_20206_() * 0.5D;
            double cz = companion.m_20189_();
            serverLevel.m_8767_(ParticleTypes.f_123796_, cx, cy, cz, 22, 0.5D, 0.65D, 0.5D, 0.06D);
            serverLevel.m_8767_(ParticleTypes.f_123810_, cx, cy, cz, 14, 0.4D, 0.6D, 0.4D, 0.04D);
        }
    }

    /**
     * True only after activation; a session that is still dancing or pulling returns false.
     */
    public static boolean isFused(ServerPlayer player) {
        FusionSession session = player == null ? null : SESSIONS.get(player.m_20148_());
        return session != null && session.active;
    }

    /**
     * Returns the name even for a pending session, and an empty string when there is no session.
     */
    public static String getActiveFusionName(ServerPlayer player) {
        FusionSession session = player == null ? null : SESSIONS.get(player.m_20148_());
        return session == null ? "" : session.fusionName;
    }

    /**
     * Trims the name and accepts 1 to 32 characters; it returns false for other lengths or null
     * arguments. The name is saved per companion UUID whether or not a fusion is running. A
     * current session with that same companion picks up the name at once and stops treating it as
     * newly created.
     */
    public static boolean setFusionName(ServerPlayer player, UUID companionUUID, String requestedName) {
        if (player == null || companionUUID == null || requestedName == null) return false;
        String name = requestedName.trim();
        if (name.isEmpty() || name.length() > 32) return false;
        CompoundTag names = getFusionNames(player);
        names.m_128359_(companionUUID.toString(), name);
        saveFusionNames(player, names);

        FusionSession session = SESSIONS.get(player.m_20148_());
        if (session != null && companionUUID.equals(session.companionUUID)) {
            session.fusionName = name;
            session.newFusionName = false;
        }
        return true;
    }

    public static UUID getActiveFusionCompanionUUID(ServerPlayer player) {
        FusionSession session = player == null ? null : SESSIONS.get(player.m_20148_());
        return session == null ? null : session.companionUUID;
    }

    /**
     * A saved non-blank name wins. Otherwise the first suggestion is saved at once and marked as
     * newly created, which makes activate list all three suggestions.
     */
    private static FusionNameResult resolveFusionName(ServerPlayer player, CompanionEntity companion) {
        CompoundTag names = getFusionNames(player);
        String key = companion.m_20148_().toString();
        if (names.m_128441_(key)) {
            String saved = names.m_128461_(key).trim();
            if (!saved.isEmpty()) return new FusionNameResult(saved, false);
        }

        String[] suggestions = generateFusionNameSuggestions(player.m_36316_().getName(), companion.getCompanionDisplayName());
        String selected = suggestions[0];
        names.m_128359_(key, selected);
        saveFusionNames(player, names);
        return new FusionNameResult(selected, true);
    }

    /**
     * Reads the per-companion name compound from the PlayerPersisted subtag; callers store their
     * changes by passing the result to saveFusionNames.
     */
    private static CompoundTag getFusionNames(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        return persisted.m_128469_(FUSION_NAMES_TAG).m_6426_();
    }

    private static void saveFusionNames(ServerPlayer player, CompoundTag names) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        persisted.m_128365_(FUSION_NAMES_TAG, names);
        root.m_128365_("PlayerPersisted", persisted);
    }

    /**
     * Splits each cleaned name into a first half, rounded up, and a second half that starts at the
     * midpoint, rounded down. For Ardan and Mira, Ard + ra, Mi + dan and Ard + Mi give Ardra,
     * Midan and ArdMi. Math.max and Math.min keep every piece at least one character long, so a
     * one-letter name X gives X for both halves.
     */
    private static String[] generateFusionNameSuggestions(String playerName, String companionName) {
        String player = cleanName(playerName, "Player");
        String companion = cleanName(companionName, "Companion");
        String playerStart = player.substring(0, Math.max(1, (player.length() + 1) / 2));
        String playerEnd = player.substring(Math.min(player.length() - 1, player.length() / 2));
        String companionStart = companion.substring(0, Math.max(1, (companion.length() + 1) / 2));
        String companionEnd = companion.substring(Math.min(companion.length() - 1, companion.length() / 2));
        return new String[]{playerStart + companionEnd, companionStart + playerEnd, playerStart + companionStart};
    }

    /**
     * Keeps only ASCII letters and digits; a null or fully stripped name falls back to the given
     * word, so the substring math above never receives an empty string.
     */
    private static String cleanName(String value, String fallback) {
        if (value == null) return fallback;
        String cleaned = value.replaceAll("[^A-Za-z0-9]", "");
        return cleaned.isEmpty() ? fallback : cleaned;
    }

    /**
     * Called only for sessions that never activated, so the stats were never changed and no stat
     * restore or cooldown happens. Potara flags are restored and the dancing flag is cleared when
     * the companion is loaded. The message is sent even when no session was found.
     */
    private static void cancel(ServerPlayer player, String message) {
        FusionSession session = SESSIONS.remove(player.m_20148_());
        stopPlayerDance(player);
        if (session != null && session.potara && player.m_20194_() != null) {
            CompanionEntity activeCompanion = findCompanion(player.m_20194_(), session.companionUUID);
            if (activeCompanion != null) stopCompanionPotara(player, activeCompanion);
            clearPotaraMovement(player, activeCompanion, session);
        }
        if (session != null && player.m_20194_() != null) {
            CompanionEntity companion = findCompanion(player.m_20194_(), session.companionUUID);
            if (companion != null) companion.setFusionDancing(false);
        }
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_(message), false);
    }


    /**
     * Sends the Potara animation for the side chosen from playerRight to the player and to
     * everyone tracking the player.
     */
    private static void startPlayerPotara(ServerPlayer player, boolean right) {
        NetworkHandler.sendToTrackingEntityAndSelf(new TriggerAnimationS2C(
                player.m_20148_(), TriggerAnimationS2C.AnimationType.KI_ANIMATION, 1, -1,
                right ? "base.fusion_pothala_right" : "base.fusion_pothala_left"), player);
    }

    /**
     * Tells clients tracking the companion to stop its Potara animation.
     */
    private static void stopCompanionPotara(ServerPlayer player, CompanionEntity companion) {
        CompanionNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> companion),
                new CompanionFusionAnimationS2C(player.m_19879_(), companion.m_19879_(), false, true));
    }

    /**
     * The dance always plays the right-side animation for the player.
     */
    private static void startPlayerDance(ServerPlayer player) {
        NetworkHandler.sendToTrackingEntityAndSelf(new TriggerAnimationS2C(
                player.m_20148_(), TriggerAnimationS2C.AnimationType.KI_ANIMATION, 1, -1, "base.fusion_dance_right"), player);
    }

    /**
     * Stops any animation started by the methods above; activate, endFusion and cancel all call
     * it.
     */
    private static void stopPlayerDance(ServerPlayer player) {
        NetworkHandler.sendToTrackingEntityAndSelf(new TriggerAnimationS2C(
                player.m_20148_(), TriggerAnimationS2C.AnimationType.KI_ANIMATION_STOP, 0, -1, ""), player);
    }

    /**
     * Pins the player to the position and yaw recorded at request time. The companion goes
     * DANCE_PARTNER_SPACING back along the (cos yaw, sin yaw) axis at the same height, and both
     * face the same yaw with zero pitch and no motion. At yaw 0 the companion ends up at (x -
     * 2.25, z); at yaw 90 it ends up at (x, z - 2.25).
     */
    private static void lockDanceFormation(ServerPlayer player, CompanionEntity companion, FusionSession session) {
        float yaw = session.danceYaw;
        double yawRad = Math.toRadians(yaw);
        double rightX = Math.cos(yawRad);
        double rightZ = Math.sin(yawRad);
        double companionX = session.dancePlayerX - rightX * DANCE_PARTNER_SPACING;
        double companionZ = session.dancePlayerZ - rightZ * DANCE_PARTNER_SPACING;

        player.m_6021_(session.dancePlayerX, session.dancePlayerY, session.dancePlayerZ);
        player.m_20334_(0, 0, 0);
        player.m_146922_(yaw);
        player.m_5616_(yaw);
        player.m_146926_(0);
        player.f_19789_ = 0;

        companion.m_21573_().m_26573_();
        companion.m_6021_(companionX, session.dancePlayerY, companionZ);
        companion.m_20334_(0, 0, 0);
        companion.m_146922_(yaw);
        companion.m_5616_(yaw);
        companion.m_146926_(0);
        companion.f_19789_ = 0;
    }

    /**
     * Builds full four-slot hair sets for both characters. Potara uses the companion's hair as the
     * template and the player's hair as the source of borrowed strands; the dance swaps these
     * roles. Base hair keeps its colors, SSJ and SSJ2 turn white with their back face taken only
     * from the template, and SSJ3 turns white with borrowing on every face. Afterwards the back
     * face of SSJ and SSJ2 is overwritten from the template's base, and a long rear strand is kept
     * if the base has one.
     */
    private static void applyFusionAppearance(com.dragonminez.common.stats.character.Character player,
                                              com.dragonminez.common.stats.character.Character companion, FusionSession session) {
        if (player == null || companion == null) return;
        CustomHair[] playerSet = resolveHairSet(player);
        CustomHair[] companionSet = resolveHairSet(companion);
        // The player color comes from the snapshot rather than the live character, and the
        // companion color falls back to it when blank.
        String playerColor = safeColor(session.originalHairColor, "#FFFFFF");
        String companionColor = safeColor(companion.getHairColor(), playerColor);

        // Switch to custom hair so the hybrid styles below are rendered.
        player.setHairId(0);
        player.setRenderHairBase(true);

        CustomHair[] primary = session.potara ? companionSet : playerSet;
        CustomHair[] secondary = session.potara ? playerSet : companionSet;
        String primaryColor = session.potara ? companionColor : playerColor;
        String secondaryColor = session.potara ? playerColor : companionColor;
        // Potara uses the companion's hair as the template, the dance uses the player's; transformed back hair stays with the template.
        CustomHair hybridBase = buildHybridHair(primary[0], secondary[0], primaryColor, secondaryColor, false, false);
        CustomHair hybridSsj = buildHybridHair(primary[1], secondary[1], primaryColor, secondaryColor, true, true);
        CustomHair hybridSsj2 = buildHybridHair(primary[2], secondary[2], primaryColor, secondaryColor, true, true);
        CustomHair hybridSsj3 = buildHybridHair(primary[3], secondary[3], primaryColor, secondaryColor, true, false);
        inheritPrimaryBaseBack(primary[0], hybridSsj);
        inheritPrimaryBaseBack(primary[0], hybridSsj2);
        preservePrimaryRearFeature(primary[0], hybridSsj);
        preservePrimaryRearFeature(primary[0], hybridSsj2);

        player.setHairStyle(HairStyleSlot.BASE, hybridBase);
        player.setHairStyle(HairStyleSlot.SSJ, hybridSsj);
        player.setHairStyle(HairStyleSlot.SSJ2, hybridSsj2);
        player.setHairStyle(HairStyleSlot.SSJ3, hybridSsj3);

        // Potara takes the companion's eye type and first eye color and keeps the player's second
        // eye color; each color falls back to the other side when blank.
        if (session.potara) {
            player.setEyesType(companion.getEyesType());
            player.setEye1Color(safeColor(companion.getEye1Color(), session.originalEye1Color));
            player.setEye2Color(safeColor(session.originalEye2Color, companion.getEye2Color()));
        } else {
            // The dance keeps the player's eye type and first color and takes the companion's
            // second color, falling back to the companion's first color and then to the player's
            // own.
            player.setEye1Color(safeColor(session.originalEye1Color, "#FFFFFF"));
            player.setEye2Color(safeColor(companion.getEye2Color(), safeColor(companion.getEye1Color(), session.originalEye2Color)));
        }
    }

    /**
     * Writes every snapshotted appearance field back and passes the stored hair through copyHair
     * rather than handing over the session's own objects.
     */
    private static void restoreOriginalAppearance(com.dragonminez.common.stats.character.Character character, FusionSession session) {
        if (character == null) return;
        character.setHairId(session.originalHairId);
        character.setHairColor(session.originalHairColor);
        character.setRenderHairBase(session.originalRenderHairBase);
        character.setHairStyle(HairStyleSlot.BASE, copyHair(session.originalHairBase));
        character.setHairStyle(HairStyleSlot.SSJ, copyHair(session.originalHairSSJ));
        character.setHairStyle(HairStyleSlot.SSJ2, copyHair(session.originalHairSSJ2));
        character.setHairStyle(HairStyleSlot.SSJ3, copyHair(session.originalHairSSJ3));
        character.setEyesType(session.originalEyesType);
        character.setEye1Color(session.originalEye1Color);
        character.setEye2Color(session.originalEye2Color);
    }

    /**
     * A positive hair id means a preset, fetched from DMZHairCompat for each slot with the
     * character's color; otherwise the character's own styles are used. Missing or empty slots
     * fall back along a chain (SSJ from base, SSJ2 from SSJ, SSJ3 from SSJ2), so the array always
     * holds four non-null entries, with an empty CustomHair as the last resort for the base.
     */
    private static CustomHair[] resolveHairSet(com.dragonminez.common.stats.character.Character character) {
        CustomHair base;
        CustomHair ssj;
        CustomHair ssj2;
        CustomHair ssj3;
        if (character.getHairId() > 0) {
            int id = character.getHairId();
            String color = character.getHairColor();
            base = copyHair(DMZHairCompat.preset(id, color, HairStyleSlot.BASE));
            ssj = copyHair(DMZHairCompat.preset(id, color, HairStyleSlot.SSJ));
            ssj2 = copyHair(DMZHairCompat.preset(id, color, HairStyleSlot.SSJ2));
            ssj3 = copyHair(DMZHairCompat.preset(id, color, HairStyleSlot.SSJ3));
        } else {
            base = copyHair(character.getHairBase());
            ssj = copyHair(character.getHairStyle(HairStyleSlot.SSJ));
            ssj2 = copyHair(character.getHairStyle(HairStyleSlot.SSJ2));
            ssj3 = copyHair(character.getHairStyle(HairStyleSlot.SSJ3));
        }
        if (base == null) base = new CustomHair();
        if (ssj == null || ssj.isEmpty()) ssj = base.copy();
        if (ssj2 == null || ssj2.isEmpty()) ssj2 = ssj.copy();
        if (ssj3 == null || ssj3.isEmpty()) ssj3 = ssj2.copy();
        return new CustomHair[]{base, ssj, ssj2, ssj3};
    }

    /**
     * The result is a copy of the first hair, or of the second when the first is absent, and it is
     * empty when both are absent. On every face, strand i falls in region (i + 2 × face ordinal)
     * mod 6, and regions 2 and 3 take the second hair's strand geometry at the same index. On the
     * face with ordinal 0 that means i = 2, 3, 8, 9; on ordinal 1 it means i = 0, 1, 6, 7. With
     * forceWhite every strand is white; otherwise borrowed strands get the second color and the
     * rest get the first.
     */
    private static CustomHair buildHybridHair(CustomHair playerHair, CustomHair companionHair, String playerColor, String companionColor, boolean forceWhite, boolean ownerOnly) {
        boolean playerPresent = playerHair != null && !playerHair.isEmpty();
        boolean companionPresent = companionHair != null && !companionHair.isEmpty();
        if (!playerPresent && !companionPresent) return new CustomHair();

        CustomHair hybrid = playerPresent ? playerHair.copy() : companionHair.copy();
        String whiteHex = "#FFFFFF";
        for (CustomHair.HairFace face : CustomHair.HairFace.values()) {
            HairStrand[] target = hybrid.getStrands(face);
            HairStrand[] source = companionPresent ? companionHair.getStrands(face) : null;
            if (target == null) continue;
            // Borrowing stops at the shorter of the two strand arrays, so no index goes past the
            // end of the source.
            int usableSourceLength = source == null ? 0 : Math.min(target.length, source.length);
            for (int i = 0; i < target.length; i++) {
                HairStrand targetStrand = target[i];
                if (targetStrand == null) continue;
                boolean hasSource = i < usableSourceLength && source[i] != null;
                int region = Math.floorMod(i + face.ordinal() * 2, 6);
                // With ownerOnly set, the back face keeps only the template's own geometry.
                boolean borrowRegion = !(ownerOnly && face == CustomHair.HairFace.BACK) && hasSource && (region == 2 || region == 3);
                if (borrowRegion) copyStrandGeometry(source[i], targetStrand);
                if (forceWhite) {
                    targetStrand.setColor(whiteHex);
                } else {
                    targetStrand.setColor(borrowRegion ? companionColor : playerColor);
                }
            }
        }
        return hybrid;
    }

    /**
     * Overwrites each back strand of the transformed hair with the base strand at the same index,
     * up to the shorter array, and paints it white; null strands on either side are skipped.
     */
    private static void inheritPrimaryBaseBack(CustomHair primaryBase, CustomHair transformed) {
        if (primaryBase == null || transformed == null || primaryBase.isEmpty() || transformed.isEmpty()) return;
        HairStrand[] source = primaryBase.getStrands(CustomHair.HairFace.BACK);
        HairStrand[] target = transformed.getStrands(CustomHair.HairFace.BACK);
        if (source == null || target == null) return;
        int usable = Math.min(source.length, target.length);
        for (int i = 0; i < usable; i++) {
            if (source[i] == null || target[i] == null) continue;
            copyStrandGeometry(source[i], target[i]);
            target[i].setColor("#FFFFFF");
        }
    }

    /**
     * Looks for one or two unusually long visible back strands in the base and copies them into
     * the transformed hair in white. A strand scores |length| × max(0.25, |lengthRatio|). The
     * longest is kept only if it scores at least 1.35 × the visible average, and the runner-up
     * only at 1.2 ×. With scores 4, 1, 1, 1 the average is 1.75, so 4 ≥ 2.3625 is kept and 1 < 2.1
     * is not.
     */
    private static void preservePrimaryRearFeature(CustomHair primaryBase, CustomHair transformed) {
        if (primaryBase == null || transformed == null || primaryBase.isEmpty() || transformed.isEmpty()) return;
        HairStrand[] source = primaryBase.getStrands(CustomHair.HairFace.BACK);
        HairStrand[] target = transformed.getStrands(CustomHair.HairFace.BACK);
        if (source == null || target == null || source.length == 0 || target.length == 0) return;

        int longest = -1;
        int secondLongest = -1;
        double longestScore = 0.0D;
        double secondLongestScore = 0.0D;
        for (int i = 0; i < source.length; i++) {
            HairStrand strand = source[i];
            if (strand == null || !strand.isVisible()) continue;
            double score = Math.abs(strand.getLength()) * Math.max(0.25D, Math.abs(strand.getLengthRatio()));
            // Strict comparisons mean the earlier index keeps the top spot on a tie, and a score
            // equal to the longest becomes the runner-up.
            if (score > longestScore) {
                secondLongest = longest;
                secondLongestScore = longestScore;
                longest = i;
                longestScore = score;
            } else if (score > secondLongestScore) {
                secondLongest = i;
                secondLongestScore = score;
            }
        }
        if (longest < 0) return;

        double average = 0.0D;
        int count = 0;
        for (HairStrand strand : source) {
            if (strand == null || !strand.isVisible()) continue;
            average += Math.abs(strand.getLength()) * Math.max(0.25D, Math.abs(strand.getLengthRatio()));
            count++;
        }
        average = count == 0 ? 0.0D : average / count;
        if (average <= 0.0D || longestScore < average * 1.35D) return;

        // An index past the end of the target array is clamped to its last slot.
        int longestTarget = Math.min(longest, target.length - 1);
        if (target[longestTarget] != null) {
            copyStrandGeometry(source[longest], target[longestTarget]);
            target[longestTarget].setColor("#FFFFFF");
        }

        if (secondLongest >= 0 && secondLongestScore >= average * 1.2D && target.length > 1) {
            int secondTarget = Math.min(secondLongest, target.length - 1);
            // If clamping put both strands in the same slot, the runner-up moves to the next slot,
            // wrapping to 0.
            if (secondTarget == longestTarget) secondTarget = (longestTarget + 1) % target.length;
            if (target[secondTarget] != null) {
                copyStrandGeometry(source[secondLongest], target[secondTarget]);
                target[secondTarget].setColor("#FFFFFF");
            }
        }
    }

    private static void copyStrandGeometry(HairStrand source, HairStrand target) {
        target.copyFrom(source);
    }

    private static CustomHair copyHair(CustomHair hair) {
        return hair == null ? null : hair.copy();
    }

    private static String safeColor(String preferred, String fallback) {
        return preferred == null || preferred.isBlank() ? fallback : preferred;
    }

    /**
     * Dance gives (player + companion) × 2, and Potara gives player + companion × 2.5; for 100 and
     * 40 that is 280 and 200. The arithmetic is done in long and double and clamped to [0,
     * Integer.MAX_VALUE], so very large stats saturate instead of wrapping.
     */
    private static int fuse(int player, int companion, boolean potara) {
        long sum = (long) player + companion;
        long fused = Math.round(potara ? player + companion * 2.5 : sum * FUSION_MULTIPLIER);
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, fused));
    }

    /**
     * Runs on the server only, and only for companions that carry the recovery tag. A companion
     * hidden by an active session of its recorded owner is left alone. In every other case (no
     * session, a pending one, or a session with another companion) it is restored at its recorded
     * position, and a matching deferred death for that owner is carried out and removed.
     */
    public static void recoverCompanionIfOrphaned(CompanionEntity companion) {
        if (companion == null || companion.m_9236_().f_46443_) return;
        CompoundTag persistent = companion.getPersistentData();
        if (!persistent.m_128425_(FUSION_RECOVERY_TAG, 10)) return;
        CompoundTag recovery = persistent.m_128469_(FUSION_RECOVERY_TAG);
        UUID owner = recovery.m_128403_(FUSION_RECOVERY_OWNER) ? recovery.m_128342_(FUSION_RECOVERY_OWNER) : null;
        if (owner != null && SESSIONS.containsKey(owner)) {
            FusionSession active = SESSIONS.get(owner);
            if (active != null && active.active && active.companionUUID.equals(companion.m_20148_())) return;
        }
        restoreFusionCompanion(companion, null);
        if (owner != null && companion.m_20148_().equals(DEATH_RECOVERY.get(owner))) {
            companion.beginCompanionDeath(companion.m_269291_().m_269264_());
            DEATH_RECOVERY.remove(owner);
        }
    }

    /**
     * With recovery data, the flags return to their pre-fusion values and the tag is removed. The
     * companion is placed next to a living player in its level, or else at the recorded
     * coordinates when all three are present with the expected type. Without the tag, every flag
     * is set to false. Both paths end by clearing flight states, turning gravity back on and
     * zeroing motion.
     */
    private static void restoreFusionCompanion(CompanionEntity companion, ServerPlayer player) {
        CompoundTag persistent = companion.getPersistentData();
        if (persistent.m_128425_(FUSION_RECOVERY_TAG, 10)) {
            CompoundTag recovery = persistent.m_128469_(FUSION_RECOVERY_TAG);
            companion.m_20331_(recovery.m_128471_(FUSION_RECOVERY_INVULNERABLE));
            companion.m_21557_(recovery.m_128471_(FUSION_RECOVERY_NO_AI));
            companion.m_6842_(false);
            companion.setFusionDancing(false);
            persistent.m_128473_(FUSION_RECOVERY_TAG);
            if (player != null && player.m_9236_() == companion.m_9236_() && player.m_6084_()) {
                companion.m_6021_(player.m_20185_() + 1.5, player.m_20186_(), player.m_20189_() + 1.5);
            } else if (recovery.m_128425_(FUSION_RECOVERY_X, 6) && recovery.m_128425_(FUSION_RECOVERY_Y, 6) && recovery.m_128425_(FUSION_RECOVERY_Z, 6)) {
                companion.m_6021_(recovery.m_128459_(FUSION_RECOVERY_X), recovery.m_128459_(FUSION_RECOVERY_Y), recovery.m_128459_(FUSION_RECOVERY_Z));
            }
        } else {
            companion.setFusionDancing(false);
            companion.m_6842_(false);
            companion.m_20331_(false);
            companion.m_21557_(false);
            // No recovery data: fall back to default visibility, damage and AI state.
            if (player != null && player.m_9236_() == companion.m_9236_() && player.m_6084_()) {
                companion.m_6021_(player.m_20185_() + 1.5, player.m_20186_(), player.m_20189_() + 1.5);
            }
        }
        companion.setEscortFlightState(false);
        companion.setFastFlightAnimation(false);
        companion.m_20242_(false);
        companion.m_21573_().m_26573_();
        companion.m_20334_(0, 0, 0);
        companion.f_19789_ = 0;
    }

    /**
     * Searches every level for the UUID and returns the first match that is a CompanionEntity; it
     * returns null when no level holds the entity or the entity is of another type.
     */
    private static CompanionEntity findCompanion(MinecraftServer server, UUID companionUUID) {
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(companionUUID);
            if (entity instanceof CompanionEntity companion) return companion;
        }
        return null;
    }

    /**
     * The final fields are a snapshot of player and companion taken at request time, used by
     * activate, endFusion and restoreOriginalAppearance; the mutable fields track progress. The
     * dance fields hold the start position and yaw that lockDanceFormation pins the player to.
     */
    private static final class FusionSession {
        private final UUID playerUUID;
        private final UUID companionUUID;
        private final int originalStrength;
        private final int originalStrikePower;
        private final int originalResistance;
        private final int originalVitality;
        private final int originalKiPower;
        private final int originalEnergy;
        private final boolean companionWasInvulnerable;
        private final boolean companionHadNoAi;
        /**
         * Current health divided by max health at request time, or 1.0 when max health is not
         * positive, which avoids dividing by zero.
         */
        private final float originalHealthRatio;
        private final double dancePlayerX;
        private final double dancePlayerY;
        private final double dancePlayerZ;
        private final float danceYaw;
        private final int originalHairId;
        private final String originalHairColor;
        private final boolean originalRenderHairBase;
        private final CustomHair originalHairBase;
        private final CustomHair originalHairSSJ;
        private final CustomHair originalHairSSJ2;
        private final CustomHair originalHairSSJ3;
        private final int originalEyesType;
        private final String originalEye1Color;
        private final String originalEye2Color;
        /**
         * ticks and fusionStartTick use one counter, so the time left is fusionStartTick +
         * FUSION_DURATION_TICKS - ticks.
         */
        private int ticks;
        private boolean active;
        private boolean potara;
        /**
         * Flags saved before Potara movement changes them; only clearPotaraMovement reads them.
         */
        private boolean potaraCompanionNoAi;
        private boolean potaraCompanionNoGravity;
        private boolean potaraPlayerNoGravity;
        private int fusionStartTick;
        /**
         * Set by activate and cleared by tick after the health rescale.
         */
        private boolean healthRescalePending;
        private String fusionName;
        /**
         * True when the name was generated for this session rather than loaded from saved data;
         * setFusionName clears it.
         */
        private boolean newFusionName;

        private FusionSession(UUID playerUUID, UUID companionUUID, int originalStrength, int originalStrikePower,
                              int originalResistance, int originalVitality, int originalKiPower, int originalEnergy,
                              boolean companionWasInvulnerable, boolean companionHadNoAi, float originalHealthRatio,
                              double dancePlayerX, double dancePlayerY, double dancePlayerZ, float danceYaw,
                              int originalHairId, String originalHairColor, boolean originalRenderHairBase,
                              CustomHair originalHairBase, CustomHair originalHairSSJ, CustomHair originalHairSSJ2,
                              CustomHair originalHairSSJ3, int originalEyesType, String originalEye1Color,
                              String originalEye2Color) {
            this.playerUUID = playerUUID;
            this.companionUUID = companionUUID;
            this.originalStrength = originalStrength;
            this.originalStrikePower = originalStrikePower;
            this.originalResistance = originalResistance;
            this.originalVitality = originalVitality;
            this.originalKiPower = originalKiPower;
            this.originalEnergy = originalEnergy;
            this.companionWasInvulnerable = companionWasInvulnerable;
            this.companionHadNoAi = companionHadNoAi;
            this.originalHealthRatio = originalHealthRatio;
            this.dancePlayerX = dancePlayerX;
            this.dancePlayerY = dancePlayerY;
            this.dancePlayerZ = dancePlayerZ;
            this.danceYaw = danceYaw;
            this.originalHairId = originalHairId;
            this.originalHairColor = originalHairColor;
            this.originalRenderHairBase = originalRenderHairBase;
            this.originalHairBase = originalHairBase;
            this.originalHairSSJ = originalHairSSJ;
            this.originalHairSSJ2 = originalHairSSJ2;
            this.originalHairSSJ3 = originalHairSSJ3;
            this.originalEyesType = originalEyesType;
            this.originalEye1Color = originalEye1Color;
            this.originalEye2Color = originalEye2Color;
        }

        /**
         * Resolves the fusion name first, which may save a new suggested name to the player before
         * the session even exists. Hair is passed through copyHair so the snapshot is not the
         * character's live hair objects.
         */
        private static FusionSession create(ServerPlayer player, CompanionEntity companion, StatsData statsData) {
            Stats stats = statsData.getStats();
            FusionNameResult fusionName = CompanionFusionManager.resolveFusionName(player, companion);
            FusionSession session = new FusionSession(player.m_20148_(), companion.m_20148_(),
                    stats.getStrength(), stats.getStrikePower(), stats.getResistance(),
                    stats.getVitality(), stats.getKiPower(), stats.getEnergy(),
                    companion.m_20147_(), companion.m_21525_(),
                    player.m_21233_() <= 0.0F ? 1.0F : player.m_21223_() / player.m_21233_(),
                    player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(),
                    statsData.getCharacter().getHairId(), statsData.getCharacter().getHairColor(),
                    statsData.getCharacter().isRenderHairBase(), copyHair(statsData.getCharacter().getHairBase()),
                    copyHair(statsData.getCharacter().getHairStyle(HairStyleSlot.SSJ)),
                    copyHair(statsData.getCharacter().getHairStyle(HairStyleSlot.SSJ2)),
                    copyHair(statsData.getCharacter().getHairStyle(HairStyleSlot.SSJ3)),
                    statsData.getCharacter().getEyesType(), statsData.getCharacter().getEye1Color(),
                    statsData.getCharacter().getEye2Color());
            session.fusionName = fusionName.name();
            session.newFusionName = fusionName.newlyCreated();
            return session;
        }
    }

    private record FusionNameResult(String name, boolean newlyCreated) {
    }
}
