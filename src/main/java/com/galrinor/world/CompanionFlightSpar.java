/*
 * Runs a timed flight spar between a player and a companion on the server: `start` validates the
 * pair, records the companion's prior state in a `Session` and sends it flying 400 blocks away.
 * `onServerTick` then advances each entry in `RUNNING` through outbound flight, waiting for the
 * player, a 60-second fight, reward and the return trip, and ends with `restore`. While a session
 * exists, the hurt, damage and death handlers keep both participants at or above a health floor.
 * The companion's persistent tags and the HUD packets sent by `syncHud` mirror the session's
 * phase.
 */
package com.galrinor.world;

import com.galrinor.chat.CompanionSpeechFormatter;
import com.galrinor.chat.FlightSparDialogue;
import com.galrinor.combat.CompanionKiTechniqueHandler;
import com.galrinor.combat.CompanionTechniqueCatalog;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.entity.CompanionStatsData;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.FlightSparHudS2C;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor")
public final class CompanionFlightSpar {
    /**
     * Tick counts: the fight lasts 1200 ticks, which the "60 seconds remaining" message treats as
     * 20 ticks per second. The cooldown is set when a spar starts, and the return leg gives up
     * steering after `RETURN_LIMIT` ticks.
     */
    private static final long DURATION = 1200L;
    private static final long COOLDOWN = 12000L;
    private static final int RETURN_LIMIT = 600;
    private static final float STOP_HEALTH_PERCENT = 0.20F;
    private static final float COMPANION_DAMAGE_MULTIPLIER = 1.25F;
    /**
     * Keyed by companion UUID, so a companion can be in at most one session; `start` also scans
     * the values so that a player has at most one.
     */
    private static final Map<UUID, Session> RUNNING = new HashMap<>();
    private static final String COOLDOWN_TAG = "DMZFlightSparCooldownUntil";
    private static final String ACTIVE_TAG = "DMZFlightSparActive";
    private static final String TRAVEL_TAG = "DMZFlightSparTravel";
    /**
     * Stat keys passed one by one to `grantFriendlyTrainingStat` when the reward is granted.
     */
    private static final String[] STAT_NAMES = {"STR", "SKP", "RES", "VIT", "PWR", "ENE"};

    private CompanionFlightSpar() {
    }

    /**
     * Holds per-spar state; the final follow/stay/wander and training-mode fields are snapshots
     * that `restore` puts back afterwards.
     */
    private static final class Session {
        final ServerPlayer player;
        final CompanionEntity companion;
        final Vec3 start;
        final ResourceKey<Level> dimension;
        final Vec3 destination;
        /**
         * Remains 0 until the fight actually starts, so it means nothing while `fightStarted` is
         * false.
         */
        long fightEnd;
        long nextTechniqueTick;
        final boolean follow;
        final boolean stay;
        final boolean wander;
        final int previousTrainingMode;
        final boolean village;
        boolean outboundReached;
        boolean fightStarted;
        boolean returning;
        boolean awarded;
        int returnTicks;
        boolean saidTakeoff;
        boolean saidFightStart;
        /**
         * Reset to null when the fight starts and when the return begins.
         */
        Vec3 waypoint;
        int stalledTicks;
        Vec3 lastPosition;

        /**
         * Must be built before `start` changes follow, stay, wander and training mode, otherwise
         * the snapshots would capture the spar settings instead of the originals.
         */
        Session(ServerPlayer player, CompanionEntity companion, long now, Vec3 destination) {
            this.player = player;
            this.companion = companion;
            this.start = companion.m_20182_();
            this.dimension = companion.m_9236_().m_46472_();
            this.fightEnd = 0L;
            this.destination = destination;
            this.follow = companion.isFollowEnabled();
            this.stay = companion.isStaying();
            this.wander = companion.isWandering();
            this.previousTrainingMode = companion.getVillageTrainingMode();
            this.village = companion.getPersistentData().m_128471_("DMZVillageResident");
            this.lastPosition = companion.m_20182_();
        }
    }

    /**
     * Returns early, with a spoken or chat reason, at the first failed check. The order is
     * permission, availability, no duplicate session, cooldown, then character creation; only
     * after all pass is any state changed.
     */
    public static void start(ServerPlayer player, CompanionEntity companion) {
        if (player == null || companion == null) return;
        long now = player.m_284548_().m_46467_();
        boolean village = companion.getPersistentData().m_128471_("DMZVillageResident");
        // A companion that is not a village resident can only be sparred by its owner.
        if (!village && !companion.isOwnedBy(player)) {
            say(player, companion, "refuse");
            return;
        }
        // A village resident not owned by the player requires the player to have discovered its
        // village. The stored village id is used first, falling back to a lookup by the resident's
        // UUID; if both are blank, the request is refused.
        if (village && !companion.isOwnedBy(player)) {
            VillageResidentData villages = VillageResidentData.get(player.f_8924_);
            String id = companion.getPersistentData().m_128461_("DMZVillageId");
            if (id.isBlank()) id = villages.findVillageIdByResident(companion.m_20148_());
            if (id.isBlank() || !villages.isDiscovered(player.m_20148_(), id)) {
                say(player, companion, "refuse");
                return;
            }
        }
        // The 144.0 limit is a squared distance, matching the 12-block message.
        if (companion.isCompanionDead() || companion.isKnockedOut() || companion.isSparring()
                || companion.isMiningTripActive() || companion.isMeditating()
                || companion.m_5448_() != null || companion.m_9236_() != player.m_9236_()
                || companion.m_20280_(player) > 144.0D) {
            say(player, companion, "refuse");
            player.m_5661_(Component.m_237113_("An available companion must be within 12 blocks."), false);
            return;
        }
        if (RUNNING.containsKey(companion.m_20148_())
                || RUNNING.values().stream().anyMatch(session -> session.player.m_20148_().equals(player.m_20148_()))) {
            say(player, companion, "refuse");
            return;
        }
        long next = companion.getPersistentData().m_128454_(COOLDOWN_TAG);
        if (next > now) {
            say(player, companion, "cooldown");
            // Rounds remaining ticks up to whole seconds: 21 ticks left gives (21 + 19) / 20 = 2s.
            player.m_5661_(Component.m_237113_("Flight spar cooldown: " + ((next - now + 19L) / 20L) + "s"), false);
            return;
        }
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || !stats.getStatus().isHasCreatedCharacter()) {
            player.m_5661_(Component.m_237113_("Create a DMZ character before flight sparring."), false);
            return;
        }
        // Direction is the horizontal vector from player to companion. If they stand at almost the
        // same spot, it defaults to +X, so that normalising never divides by a near-zero length.
        Vec3 away = companion.m_20182_().m_82546_(player.m_20182_());
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
        if (away.m_82556_() < 0.01D) away = new Vec3(1.0D, 0.0D, 0.0D);
        // Destination is 400 blocks further along that direction and 28 blocks up from the
        // companion's current position.
        Vec3 far = companion.m_20182_().m_82549_(away.m_82541_().m_82490_(400.0D)).m_82520_(0.0D, 28.0D, 0.0D);
        Session session = new Session(player, companion, now, far);
        FlightTerrainNavigator.reset(companion);
        RUNNING.put(companion.m_20148_(), session);
        // The cooldown is written at the start, so an interrupted spar still consumes it.
        companion.getPersistentData().m_128356_(COOLDOWN_TAG, now + COOLDOWN);
        companion.getPersistentData().m_128379_(ACTIVE_TAG, true);
        companion.getPersistentData().m_128379_(TRAVEL_TAG, true);
        companion.setFollowEnabled(player, false);
        companion.setStaying(false);
        companion.setWandering(false);
        companion.m_21573_().m_26573_();
        companion.setEscortFlightState(true);
        companion.setVillageTrainingMode(3);
        say(player, companion, "accept");
        // 60 is shown on the HUD until the fight begins and the real countdown replaces it.
        syncHud(session, 60);
    }

    public static boolean isParticipantProtected(LivingEntity entity) {
        return protectedSession(entity) != null;
    }

    /**
     * Returns null on the side where the level's `f_46443_` flag is set. A companion only counts
     * if the session stored for its UUID holds that same instance; a player is found by a linear
     * scan of the sessions.
     */
    private static Session protectedSession(LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_) return null;
        if (entity instanceof CompanionEntity companion) {
            Session session = RUNNING.get(companion.m_20148_());
            return session != null && session.companion == companion ? session : null;
        }
        if (entity instanceof ServerPlayer player) {
            for (Session session : RUNNING.values()) if (session.player == player) return session;
        }
        return null;
    }

    // Lowest health a spar participant can be brought down to.
    private static float sparHealthFloor(LivingEntity entity) {
        // Worked values: max health 20 gives max(2, 4) = 4, max health 5 gives max(2, 1) = 2, and
        // max health 1 is capped by the outer min to 1.
        return Math.min(entity.m_21233_(), Math.max(2.0F, entity.m_21233_() * STOP_HEALTH_PERCENT));
    }

    /**
     * Zero when health is already at or below the floor, which makes `onLivingHurt` cancel the
     * hit.
     */
    private static float allowableDamage(LivingEntity entity) {
        return Math.max(0.0F, entity.m_21223_() - sparHealthFloor(entity));
    }

    /**
     * Runs first among hurt handlers and applies to damage from any source, not just the spar.
     * Hits on the player whose attacker, direct entity or projectile owner is the companion are
     * first multiplied by 1.25. The amount is then clamped so health cannot drop below the floor:
     * at 10 health with floor 4, an 8 damage hit becomes 6.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getAmount() <= 0.0F) return;
        LivingEntity victim = event.getEntity();
        Session session = protectedSession(victim);
        if (session == null) return;
        float damage = event.getAmount();
        if (victim == session.player) {
            Entity attacker = event.getSource().m_7639_();
            Entity direct = event.getSource().m_7640_();
            if (attacker == session.companion || direct == session.companion
                    || direct instanceof Projectile projectile && projectile.m_19749_() == session.companion) {
                damage *= COMPANION_DAMAGE_MULTIPLIER;
            }
        }
        float available = allowableDamage(victim);
        if (available <= 0.0F) event.setCanceled(true);
        else event.setAmount(Math.min(damage, available));
    }

    /**
     * Runs last, after other handlers may have changed the amount, and clamps again to the same
     * limit.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (event.getAmount() <= 0.0F || protectedSession(event.getEntity()) == null) return;
        event.setAmount(Math.min(event.getAmount(), allowableDamage(event.getEntity())));
    }

    /**
     * Cancels any death of a participant and lifts health to at least the floor. It also zeroes
     * `f_19789_`, as `steerFlight` does.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (protectedSession(victim) == null) return;
        event.setCanceled(true);
        victim.m_21153_(Math.max(victim.m_21223_(), sparHealthFloor(victim)));
        victim.f_19789_ = 0.0F;
    }

    /**
     * A per-tick backstop for health lost through paths the event handlers did not clamp. A
     * companion flagged dead is left alone.
     */
    private static void enforceSparHealth(Session session) {
        ServerPlayer player = session.player;
        CompanionEntity companion = session.companion;
        if (!player.m_213877_() && player.m_21223_() < sparHealthFloor(player)) {
            player.m_21153_(sparHealthFloor(player));
        }
        if (!companion.m_213877_() && !companion.isCompanionDead()
                && companion.m_21223_() < sparHealthFloor(companion)) {
            companion.m_21153_(sparHealthFloor(companion));
        }
    }

    /**
     * Uses the END phase only. Sessions are removed through the iterator so the map can shrink
     * during the loop.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Iterator<Session> iterator = RUNNING.values().iterator();
        while (iterator.hasNext()) {
            Session s = iterator.next();
            CompanionEntity c = s.companion;
            ServerPlayer p = s.player;
            // The health floor is enforced before the abort checks, so a participant is topped up
            // even on the tick its session ends.
            if (!c.m_213877_() && !p.m_213877_() && !c.isCompanionDead() && c.m_9236_() == p.m_9236_()) {
                enforceSparHealth(s);
            }
            // Any removal, death, dimension change or level mismatch aborts without rewards: the
            // HUD is hidden with -1 and `restore` runs with `completed` false.
            if (c.m_213877_() || !c.m_6084_() || c.isCompanionDead() || p.m_213877_() || !p.m_6084_()
                    || !c.m_9236_().m_46472_().equals(s.dimension) || c.m_9236_() != p.m_9236_()) {
                syncHud(s, -1);
                restore(s, false);
                iterator.remove();
                continue;
            }
            long now = p.m_284548_().m_46467_();
            double separationSqr = c.m_20280_(p);
            // Arrival means within 12 blocks (144 squared) of the destination. The companion
            // stops, leaves escort flight, stops travelling and switches to training mode 0 to
            // wait for the player.
            if (!s.returning && !s.outboundReached && c.m_20182_().m_82557_(s.destination) < 144.0D) {
                s.outboundReached = true;
                c.m_20256_(Vec3.f_82478_);
                c.setEscortFlightState(false);
                c.m_20242_(true);
                c.getPersistentData().m_128379_(TRAVEL_TAG, false);
                c.setVillageTrainingMode(0);
            }
            if (!s.returning && s.outboundReached && !s.fightStarted) {
                if (!s.saidFightStart) {
                    s.saidFightStart = true;
                    p.m_5661_(Component.m_237113_(c.getCompanionDisplayName()
                            + " reached the spar point. Close in and fight!"), false);
                }
                // Combat begins once the player is within 30 blocks (900 squared). If the village
                // or normal begin call fails, the session is aborted the same way as an
                // interruption.
                if (separationSqr <= 900.0D) {
                    boolean started = s.village ? c.beginVillageSparCombat(p) : c.beginSparCombat(p);
                    if (!started) { syncHud(s, -1); restore(s, false); iterator.remove(); continue; }
                    c.activateSparCombat();
                    c.setEscortFlightState(false);
                    c.getPersistentData().m_128379_(TRAVEL_TAG, false);
                    s.fightStarted = true;
                    FlightTerrainNavigator.reset(c);
                    s.fightEnd = now + DURATION;
                    // The first technique comes after 65 ticks plus a random offset bounded by 40.
                    s.nextTechniqueTick = now + 65L + c.m_217043_().m_188503_(40);
                    s.waypoint = null;
                    p.m_5661_(Component.m_237113_("FIGHT! 60 seconds remaining."), true);
                }
            }
            // Rewards are granted here, at the end of the fight rather than on landing, so a
            // return trip that is interrupted later still keeps them. `rewardOnce` guards against
            // a repeat.
            if (!s.returning && s.fightStarted && now >= s.fightEnd) {
                s.returning = true;
                FlightTerrainNavigator.reset(c);
                syncHud(s, -1);
                if (s.village) c.endVillageSparCombat(); else c.endSparCombat();
                c.getPersistentData().m_128379_(TRAVEL_TAG, true);
                s.waypoint = null;
                rewardOnce(s);
                say(p, c, "finish");
                p.m_5661_(Component.m_237113_("Flight spar finished! Returning to the starting point."), false);
            }
            // The takeoff line is spoken once, after the companion's `f_19797_` counter reaches 30
            // and only while still outbound.
            if (!s.saidTakeoff && !s.outboundReached && c.f_19797_ >= 30) {
                s.saidTakeoff = true;
                say(p, c, "takeoff");
            }
            if (!s.returning && s.fightStarted) {
                c.getPersistentData().m_128379_(TRAVEL_TAG, false);
                // Pursuit pauses beyond 50 blocks (2500 squared) and resumes within 40 blocks
                // (1600). Between 40 and 50 blocks the current mode is left as it is, so it does
                // not flip every tick near one boundary.
                if (separationSqr > 2500.0D) {
                    if (c.isCombatModeEnabled()) c.pauseSparCombatPursuit();
                } else if (separationSqr <= 1600.0D) {
                    if (!c.isCombatModeEnabled()) c.activateSparCombat();
                    if (now >= s.nextTechniqueTick) {
                        useSparTechnique(s);
                        // Later techniques are spaced 85 ticks plus a random offset bounded by 56.
                        s.nextTechniqueTick = now + 85L + c.m_217043_().m_188503_(56);
                    }
                }
            } else if (!s.returning && !s.outboundReached) {
                steerFlight(s, s.destination, 1.05D);
            }
            // The steering goal is one block above the start point, while landing is judged
            // against the start point itself.
            if (s.returning) {
                Vec3 goal = s.start.m_82520_(0.0D, 1.0D, 0.0D);
                c.setEscortFlightState(true);
                c.setVillageTrainingMode(3);
                // Finishes when within 3 blocks (9 squared) or when `returnTicks` reaches 600. The
                // companion is placed at the start coordinates only if the level check on its
                // bounding box moved there passes. If that check fails at the limit, `returnTicks`
                // drops to 580 and the tick is skipped, so the check repeats every 20 ticks. A
                // close arrival whose check fails still lands in place.
                if (c.m_20182_().m_82557_(s.start) < 9.0D || ++s.returnTicks >= RETURN_LIMIT) {
                    if (c.m_9236_().m_45756_(c, c.m_20191_().m_82383_(s.start.m_82546_(c.m_20182_())))) {
                        c.m_6021_(s.start.f_82479_, s.start.f_82480_, s.start.f_82481_);
                    } else if (s.returnTicks >= RETURN_LIMIT) {
                        s.returnTicks = RETURN_LIMIT - 20;
                        continue;
                    }
                    syncHud(s, -1);
                    say(p, c, "land");
                    restore(s, true);
                    iterator.remove();
                    continue;
                }
                steerFlight(s, goal, 0.80D);
            }
            // Every 10 ticks, refreshes the HUD with the fight's remaining seconds rounded up, or
            // 60 before the fight.
            if (!s.returning && now % 10L == 0L) {
                syncHud(s, s.fightStarted ? (int) Math.max(0L, (s.fightEnd - now + 19L) / 20L) : 60);
            }
        }
    }

    /**
     * Steers by setting velocity toward the navigator's next aim point. Speed is capped by the
     * remaining distance, so an aim 0.5 blocks away at speed 1.05 moves exactly 0.5. The companion
     * halts when the aim is within 0.2 blocks (0.04 squared) or when `canAdvance` rejects the
     * step.
     */
    private static void steerFlight(Session s, Vec3 destination, double speed) {
        CompanionEntity c = s.companion;
        c.m_21573_().m_26573_();
        c.setEscortFlightState(true);
        Vec3 aim = FlightTerrainNavigator.route(c, destination, speed);
        Vec3 direction = aim.m_82546_(c.m_20182_());
        if (direction.m_82556_() < 0.04D) { c.m_20256_(Vec3.f_82478_); return; }
        Vec3 motion = direction.m_82541_().m_82490_(Math.min(speed, direction.m_82553_()));
        if (!FlightTerrainNavigator.canAdvance(c, motion)) { c.m_20256_(Vec3.f_82478_); return; }
        c.m_20256_(motion);
        c.f_19812_ = true;
        c.f_19789_ = 0.0F;
        if (motion.m_165925_() > 0.001D) {
            // Heading from atan2(-x, z) in degrees. The stored yaw moves 22% of the way toward it,
            // and the `f_20883_` and `f_20885_` angles follow at 16% and 28%, so turns look
            // gradual.
            float targetYaw = (float) Math.toDegrees(Math.atan2(-motion.f_82479_, motion.f_82481_));
            float smoothYaw = Mth.m_14189_(0.22F, c.m_146908_(), targetYaw);
            c.m_146922_(smoothYaw);
            c.f_20883_ = Mth.m_14189_(0.16F, c.f_20883_, smoothYaw);
            c.f_20885_ = Mth.m_14189_(0.28F, c.f_20885_, smoothYaw);
        }
    }

    /**
     * Skips the turn unless the fight is live, the player is alive, within 48 blocks and passes
     * the `m_142582_` check.
     */
    private static void useSparTechnique(Session s) {
        CompanionEntity c = s.companion;
        ServerPlayer p = s.player;
        if (!s.fightStarted || s.returning || !p.m_6084_() || c.m_20280_(p) > 48.0D * 48.0D || !c.m_142582_(p)) return;

        List<String> possible = new ArrayList<>();
        for (CompanionTechniqueCatalog.Entry entry : CompanionTechniqueCatalog.getAll()) {
            // Candidates are Ki techniques that need a target and are off cooldown. Village
            // residents may use any such technique, while other companions need to have learned
            // it.
            if (entry.resourceType() == CompanionTechniqueCatalog.ResourceType.KI && entry.requiresTarget()
                    && (s.village || c.getCompanionStats().hasKiTechnique(entry.techniqueId()))
                    && CompanionKiTechniqueHandler.getRemainingCooldownTicks(c, entry.techniqueId()) <= 0L) {
                possible.add(entry.techniqueId());
            }
        }
        if (possible.isEmpty()) return;
        // The candidates are shuffled with a seed from the companion's random source and tried in
        // order until one fires, so one failing technique does not waste the turn.
        Collections.shuffle(possible, new Random(c.m_217043_().m_188505_()));
        for (String technique : possible) {
            if (CompanionKiTechniqueHandler.tryUseTechnique(c, p, technique)) break;
        }
    }

    /**
     * Fires a zero-damage ki blast from 70% of the companion's height toward the player's
     * `m_146892_` position. It spawns 0.65 blocks ahead and moves at 1.10. If the two points are
     * within 0.1 blocks, nothing is fired.
     */
    private static void practiceBlast(CompanionEntity c, ServerPlayer player) {
        if (!(c.m_9236_() instanceof ServerLevel level)) return;
        Vec3 source = c.m_20182_().m_82520_(0.0D, c.m_20206_() * 0.70D, 0.0D);
        Vec3 vector = player.m_146892_().m_82546_(source);
        if (vector.m_82556_() < 0.01D) return;
        Vec3 heading = vector.m_82541_();
        KiBlastEntity blast = new KiBlastEntity(level, c);
        blast.m_5602_(c);
        blast.setKiType(0);
        blast.setKiRenderType(0);
        blast.setSize(0.35F);
        blast.setKiSpeed(1.10F);
        blast.setKiDamage(0.0F);
        blast.setColors(0x4fa3ff, 0xd8f1ff, 0xffffff);
        blast.setCastTime(0);
        blast.setMaxLife(15);
        blast.setTechniqueId("");
        blast.setArmorPenetration(0);
        blast.setHeal(false);
        blast.setFiring(true);
        Vec3 position = source.m_82549_(heading.m_82490_(0.65D));
        blast.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        blast.m_20256_(heading.m_82490_(1.10D));
        level.m_7967_(blast);
    }

    /**
     * Any negative value marks the HUD inactive and sends 0 seconds; the companion's x and z go
     * along in either case.
     */
    private static void syncHud(Session s, int seconds) {
        CompanionNetwork.sendToPlayer(new FlightSparHudS2C(seconds >= 0,
                s.companion.getCompanionDisplayName(), Math.max(seconds, 0),
                s.companion.m_20185_(), s.companion.m_20189_()), s.player);
    }

    /**
     * The player's six stats each rise by 1, saturating, and are resynced to trackers only if a
     * character exists. The companion side, the training points and +20 relationship are granted
     * regardless. Village residents record relationship in `VillageResidentData` per player; other
     * companions store it on themselves.
     */
    private static void rewardOnce(Session s) {
        if (s.awarded) return;
        s.awarded = true;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, s.player).orElse(null);
        if (data != null && data.getStatus().isHasCreatedCharacter()) {
            Stats stats = data.getStats();
            stats.setStrength(safeNext(stats.getStrength(), 1));
            stats.setStrikePower(safeNext(stats.getStrikePower(), 1));
            stats.setResistance(safeNext(stats.getResistance(), 1));
            stats.setVitality(safeNext(stats.getVitality(), 1));
            stats.setKiPower(safeNext(stats.getKiPower(), 1));
            stats.setEnergy(safeNext(stats.getEnergy(), 1));
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(s.player), s.player);
        }
        CompanionStatsData cs = s.companion.getCompanionStats();
        for (String stat : STAT_NAMES) cs.grantFriendlyTrainingStat(stat);
        // Grants 1000 plus a random amount drawn with bound 2001.
        cs.addTrainingPoints(1000 + s.player.m_217043_().m_188503_(2001));
        s.companion.syncCompanionStats();
        int relationship;
        if (s.village) {
            relationship = VillageResidentData.get(s.player.m_20194_())
                    .addRelationship(s.player.m_20148_(), s.companion.m_20148_(), 20);
        } else {
            s.companion.addRelationship(20);
            relationship = s.companion.getRelationship();
        }
        s.player.m_5661_(Component.m_237113_("Flight Spar complete! Relationship +20 ("
                + relationship + ") and +1 to all stats for both of you."), false);
    }

    /**
     * True when the attacker is the player with that UUID, or the direct entity is a projectile
     * owned by that player.
     */
    private static boolean isAttackFromPlayer(Entity attacker, Entity direct, UUID playerId) {
        if (attacker instanceof Player player && player.m_20148_().equals(playerId)) return true;
        if (direct instanceof Projectile projectile && projectile.m_19749_() instanceof Player player
                && player.m_20148_().equals(playerId)) return true;
        return false;
    }

    private static int safeNext(int previous, int amount) {
        // Saturates instead of wrapping: with `amount` 1, `Integer.MAX_VALUE` - 1 becomes
        // `Integer.MAX_VALUE` rather than overflowing on a later call.
        return previous >= Integer.MAX_VALUE - amount ? Integer.MAX_VALUE : previous + amount;
    }

    private static void say(ServerPlayer player, CompanionEntity c, String situation) {
        CompanionSpeechFormatter.speak(player, c, FlightSparDialogue.choose(c, situation));
    }

    /**
     * If the companion is already removed, nothing is reset. Otherwise tags, navigation, combat,
     * motion, flight and training mode are reset, and one prior movement mode is reinstated, with
     * follow taking precedence over stay over wander.
     */
    private static void restore(Session s, boolean completed) {
        CompanionEntity c = s.companion;
        if (c.m_213877_()) return;
        c.getPersistentData().m_128473_(ACTIVE_TAG);
        FlightTerrainNavigator.reset(c);
        c.getPersistentData().m_128473_(TRAVEL_TAG);
        if (s.village) c.endVillageSparCombat(); else c.endSparCombat();
        c.m_20256_(Vec3.f_82478_);
        c.setEscortFlightState(false);
        c.setVillageTrainingMode(s.previousTrainingMode);
        c.m_21573_().m_26573_();
        if (s.follow) c.setFollowEnabled(s.player, true);
        else if (s.stay) c.setStaying(true);
        else if (s.wander) c.setWandering(true);
        // No interruption notice once the companion has left the spar's dimension.
        if (!completed && !c.m_9236_().m_46472_().equals(s.dimension)) return;
        if (!completed) {
            s.player.m_5661_(Component.m_237113_("Flight spar interrupted; no rewards."), false);
        }
    }
}
