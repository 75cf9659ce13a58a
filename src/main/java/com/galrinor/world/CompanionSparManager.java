/*
 * Runs timed practice fights between a player and a companion they own, keeping all state in
 * static maps on the server. startSpar checks the pair, saves the companion's settings in a
 * SparSession and records absolute game-time deadlines. The event handlers cancel or shrink damage
 * so neither side drops below a health floor, and onServerTick runs the countdown, re-targeting,
 * completion and early ending. BY_COMPANION and COMPANION_BY_OWNER are kept in step, and each end
 * path inside the tick loop removes the session from all four maps.
 */
package com.galrinor.world;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.entity.CompanionStatsData;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Stats;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "galrinor")
public final class CompanionSparManager {
    /**
     * Stored as squares (144 and 1600) and compared directly against m_20280_; starting needs the
     * tighter value, and a running session ends past the looser one.
     */
    private static final double START_DISTANCE_SQR = 12.0D * 12.0D;
    private static final double MAX_SPAR_DISTANCE_SQR = 40.0D * 40.0D;

    /**
     * Fraction of max health kept as a floor during a spar; with 20 max health it leaves at least
     * 4.
     */
    private static final float STOP_HEALTH_PERCENT = 0.20F;
    private static final float COMPANION_DAMAGE_MULTIPLIER = 1.25F;
    /**
     * Added to the relationship on completion and quoted in the end messages.
     */
    private static final int RELATIONSHIP_REWARD = 2;

    /**
     * Keys passed to grantFriendlyTrainingStat, one call per entry, when a spar completes.
     */
    private static final String[] STAT_NAMES = {"STR", "SKP", "RES", "VIT", "PWR", "ENE"};

    /**
     * Both maps are keyed by companion UUID and hold absolute game times; the GRACE_END entry is
     * removed once the countdown is over, and the re-targeting step in onServerTick waits for that
     * removal.
     */
    private static final Map<UUID, Long> GRACE_END = new HashMap<>();
    private static final Map<UUID, Long> SPAR_END = new HashMap<>();
    /**
     * 100 ticks of countdown, then 900 ticks (45 seconds at 20 ticks per second) of fighting.
     */
    private static final int GRACE_TICKS = 100;
    private static final int SPAR_TICKS = 45 * 20;

    /**
     * One session per companion plus a reverse index per owner; startSpar rejects an owner or
     * companion that is already present, so each key maps to at most one partner.
     */
    private static final Map<UUID, SparSession> BY_COMPANION = new HashMap<>();
    private static final Map<UUID, UUID> COMPANION_BY_OWNER = new HashMap<>();

    private CompanionSparManager() {
    }

    /**
     * After a silent return on null input, startSpar refuses unless owner and companion are both
     * free and the companion is owned, alive, conscious, grown, not mining or meditating, and in
     * the same level within 12 blocks. Each refusal is reported to the owner in chat.
     */
    public static void startSpar(ServerPlayer owner, CompanionEntity companion) {
        if (owner == null || companion == null) return;

        if (COMPANION_BY_OWNER.containsKey(owner.m_20148_())) {
            owner.m_5661_(Component.m_237113_("You are already sparring with a Companion."), false);
            return;
        }

        if (BY_COMPANION.containsKey(companion.m_20148_()) || companion.isSparring()) {
            owner.m_5661_(Component.m_237113_(companion.getCompanionDisplayName() + " is already sparring."), false);
            return;
        }

        if (!companion.isOwnedBy(owner)
                || companion.isCompanionDead()
                || companion.isKnockedOut()
                || companion.isBabyGrowthStage()
                || companion.isMiningTripActive()
                || companion.isMeditating()
                || companion.m_9236_() != owner.m_9236_()
                || companion.m_20280_(owner) > START_DISTANCE_SQR) {
            owner.m_5661_(Component.m_237113_("Stay within 12 blocks of an available Companion to start sparring."), false);
            return;
        }

        // The settings are captured before beginSparCombat, so the values later passed back to
        // restoreAfterSpar are the ones in effect before the spar.
        SparSession session = new SparSession(
                owner.m_20148_(),
                companion.m_20148_(),
                companion.isFollowEnabled(),
                companion.isStaying(),
                companion.isWandering(),
                companion.isBasicCombatEnabled(),
                companion.isCombatModeEnabled()
        );

        // Nothing is registered until beginSparCombat succeeds, so a failure leaves no entry in
        // any map.
        if (!companion.beginSparCombat(owner)) {
            owner.m_5661_(Component.m_237113_("Sparring could not begin."), false);
            return;
        }

        BY_COMPANION.put(companion.m_20148_(), session);
        COMPANION_BY_OWNER.put(owner.m_20148_(), companion.m_20148_());
        // Deadlines are absolute: a spar started at game time 1000 ends its countdown at 1100 and
        // the spar itself at 2000.
        long graceEnd = owner.m_284548_().m_46467_() + GRACE_TICKS;
        GRACE_END.put(companion.m_20148_(), graceEnd);
        SPAR_END.put(companion.m_20148_(), graceEnd + SPAR_TICKS);

        // Calls m_5997_ on each entity with a unit horizontal direction in opposite senses, scaled
        // by 1.2 for the companion and 0.85 for the owner, plus a small upward part. The 0.01
        // floor on length keeps the division finite when both stand on the same spot.
        double dx = companion.m_20185_() - owner.m_20185_();
        double dz = companion.m_20189_() - owner.m_20189_();
        double length = Math.max(0.01D, Math.sqrt(dx * dx + dz * dz));
        companion.m_5997_(dx / length * 1.2D, 0.35D, dz / length * 1.2D);
        owner.m_5997_(-dx / length * 0.85D, 0.20D, -dz / length * 0.85D);

        owner.m_5661_(Component.m_237113_("Sparring with " + companion.getCompanionDisplayName() + " begins in 5 seconds and lasts 45 seconds."), false);
    }

    /**
     * During the countdown, any hurt dealt by or to a spar companion is cancelled. After it, the
     * session companion's hits on its owner are boosted by 1.25, and both directions are cut so
     * the victim keeps max(1, 20% of max health). Example: an owner with 20 max and 10 current
     * health takes a 5 hit; it is boosted to 6.25, allowed is 10 - 4 = 6, so the amount becomes 6.
     * At 4 health, allowed is 0 and the event is cancelled.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_()) return;
        if (event.getAmount() <= 0.0F) return;

        LivingEntity victim = event.getEntity();
        Entity attacker = event.getSource().m_7639_();
        Entity direct = event.getSource().m_7640_();

        // Checks m_7639_ first, then m_7640_, so a companion on either side of the damage source
        // marks the hit as the companion's.
        CompanionEntity attackerCompanion = attacker instanceof CompanionEntity ac ? ac : (direct instanceof CompanionEntity dc ? dc : null);
        if (attackerCompanion != null) {
            SparSession session = BY_COMPANION.get(attackerCompanion.m_20148_());
            if (session != null && withinGrace(session.companionUUID(), victim.m_9236_().m_46467_())) {
                event.setCanceled(true);
                return;
            }

            // Only the session's own owner gets the boost and clamp; a companion hitting anyone
            // else falls through to the victim check below.
            if (session != null && victim instanceof ServerPlayer player && player.m_20148_().equals(session.ownerUUID())) {
                float boosted = event.getAmount() * COMPANION_DAMAGE_MULTIPLIER;
                float minHealth = Math.max(1.0F, player.m_21233_() * STOP_HEALTH_PERCENT);
                float allowed = Math.max(0.0F, player.m_21223_() - minHealth);
                if (boosted >= allowed) {
                    event.setAmount(allowed);
                    if (allowed <= 0.0F) event.setCanceled(true);
                } else {
                    event.setAmount(boosted);
                }
                return;
            }
        }

        // Any attacker is blocked during the countdown; afterwards only hits where the owner is
        // either entity on the source are clamped, and they are never boosted.
        if (victim instanceof CompanionEntity victimCompanion) {
            SparSession session = BY_COMPANION.get(victimCompanion.m_20148_());
            if (session != null && withinGrace(session.companionUUID(), victim.m_9236_().m_46467_())) {
                event.setCanceled(true);
                return;
            }
            if (session == null || !isAttackFromOwner(attacker, direct, session.ownerUUID())) return;

            float minHealth = Math.max(1.0F, victimCompanion.m_21233_() * STOP_HEALTH_PERCENT);
            float allowed = Math.max(0.0F, victimCompanion.m_21223_() - minHealth);
            if (event.getAmount() >= allowed) {
                event.setAmount(allowed);
                if (allowed <= 0.0F) event.setCanceled(true);
            }
        }
    }

    /**
     * Decides whether a hit belongs to a running session. For an owner victim, the attacker, the
     * direct entity or a projectile's m_19749_ must be that owner's session companion; for a
     * companion victim, the owner must be one of the two source entities. It does not look at the
     * countdown, so it also matches during grace.
     */
    private static boolean activeSparHit(LivingEntity victim, DamageSource source) {
        Entity attacker = source.m_7639_();
        Entity direct = source.m_7640_();
        if (victim instanceof ServerPlayer player) {
            UUID companionId = COMPANION_BY_OWNER.get(player.m_20148_());
            SparSession session = companionId == null ? null : BY_COMPANION.get(companionId);
            return session != null && session.ownerUUID().equals(player.m_20148_())
                    && ((attacker instanceof CompanionEntity attackingCompanion && attackingCompanion.m_20148_().equals(companionId))
                    || (direct instanceof CompanionEntity directCompanion && directCompanion.m_20148_().equals(companionId))
                    || (direct instanceof Projectile projectile && projectile.m_19749_() instanceof CompanionEntity projectileOwnerCompanion && projectileOwnerCompanion.m_20148_().equals(companionId)));
        }
        if (victim instanceof CompanionEntity companion) {
            SparSession session = BY_COMPANION.get(companion.m_20148_());
            return session != null && isAttackFromOwner(attacker, direct, session.ownerUUID());
        }
        return false;
    }

    /**
     * Runs at the lowest priority, after higher-priority listeners, and caps the amount again so
     * health stays at the floor min(max, max(2, 20% of max)). Example: 20 max health gives a floor
     * of 4, 5 max gives 2, and 1 max gives 1, because the floor never exceeds max health.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onSparDamage(LivingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_() || !activeSparHit(victim, event.getSource())) return;
        float floor = Math.min(victim.m_21233_(), Math.max(2.0F, victim.m_21233_() * STOP_HEALTH_PERCENT));
        float allowed = Math.max(0.0F, victim.m_21223_() - floor);
        event.setAmount(Math.min(event.getAmount(), allowed));
    }

    /**
     * When a spar hit would still kill, the death is cancelled at highest priority, before
     * lower-priority listeners run. Health is then set to the same floor that onSparDamage uses,
     * and f_19789_ is zeroed.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onSparDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_() || !activeSparHit(victim, event.getSource())) return;
        event.setCanceled(true);
        victim.m_21153_(Math.min(victim.m_21233_(), Math.max(2.0F, victim.m_21233_() * STOP_HEALTH_PERCENT)));
        victim.f_19789_ = 0.0F;
    }

    /**
     * Advances every session once per tick at the END phase, in this order: drop sessions whose
     * owner lookup or companion search fails, run the countdown, point the companion back at its
     * owner, complete on time, then end early if the pair became invalid. Completion is checked
     * before validity, so a session that reaches SPAR_END on the same tick the pair separates
     * still pays out.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || BY_COMPANION.isEmpty()) return;

        var server = ServerLifecycleHooks.getCurrentServer();
        // Without a server no lookup is possible, so both session maps are emptied.
        if (server == null) {
            BY_COMPANION.clear();
            COMPANION_BY_OWNER.clear();
            return;
        }

        // The explicit iterator lets sessions be removed mid-loop; each removal also clears the
        // owner index and both deadlines.
        Iterator<Map.Entry<UUID, SparSession>> iterator = BY_COMPANION.entrySet().iterator();
        while (iterator.hasNext()) {
            SparSession session = iterator.next().getValue();
            ServerPlayer owner = server.m_6846_().m_11259_(session.ownerUUID());
            CompanionEntity companion = findCompanion(server, session.companionUUID());

            if (owner == null || companion == null) {
                if (companion != null) companion.endSparCombat();
                COMPANION_BY_OWNER.remove(session.ownerUUID());
                GRACE_END.remove(session.companionUUID());
                SPAR_END.remove(session.companionUUID());
                iterator.remove();
                continue;
            }

            Long graceEnd = GRACE_END.get(session.companionUUID());
            if (graceEnd != null) {
                // Countdown messages land on whole seconds: when waiting is 100, 80, 60, 40 and 20
                // they show 5 down to 1. Once waiting reaches 0, the entry is removed and combat
                // is activated.
                long waiting = graceEnd - owner.m_284548_().m_46467_();
                if (waiting > 0L) {
                    if (waiting % 20L == 0L) owner.m_5661_(Component.m_237113_("Sparring begins in " + (waiting / 20L) + "..."), true);
                } else {
                    GRACE_END.remove(session.companionUUID());
                    companion.activateSparCombat();
                    owner.m_5661_(Component.m_237113_("FIGHT!"), true);
                }
            }

            // Once the countdown is over and the pair share a level within 40 blocks, every 40
            // game ticks the owner is passed to m_6710_ and activateSparCombat runs again. If
            // m_26572_ is false and the squared distance exceeds 16 (4 blocks), m_5624_ is called
            // with the owner and 1.15.
            if (!GRACE_END.containsKey(session.companionUUID())
                    && owner.m_9236_() == companion.m_9236_()
                    && companion.m_20280_(owner) <= MAX_SPAR_DISTANCE_SQR) {
                if (companion.isSparring() && owner.m_284548_().m_46467_() % 40L == 0L) {
                    companion.m_6710_(owner);
                    companion.activateSparCombat();
                    if (!companion.m_21573_().m_26572_() && companion.m_20280_(owner) > 16.0D) {
                        companion.m_21573_().m_5624_(owner, 1.15D);
                    }
                }
            }

            Long sparEnd = SPAR_END.get(session.companionUUID());
            // Reaching SPAR_END completes the session with rewards through finishSessionInternal.
            if (sparEnd != null && owner.m_284548_().m_46467_() >= sparEnd) {
                finishSessionInternal(session, owner, companion, true, "Sparring completed! Relationship +" + RELATIONSHIP_REWARD + ".");
                COMPANION_BY_OWNER.remove(session.ownerUUID());
                GRACE_END.remove(session.companionUUID());
                SPAR_END.remove(session.companionUUID());
                iterator.remove();
                continue;
            }

            // Any of these conditions ends the session without a reward.
            boolean invalid = !owner.m_6084_()
                    || companion.isCompanionDead()
                    || companion.isKnockedOut()
                    || owner.m_9236_() != companion.m_9236_()
                    || companion.m_20280_(owner) > MAX_SPAR_DISTANCE_SQR;
            if (invalid) {
                finishSessionInternal(session, owner, companion, false, "Sparring ended.");
                COMPANION_BY_OWNER.remove(session.ownerUUID());
                GRACE_END.remove(session.companionUUID());
                SPAR_END.remove(session.companionUUID());
                iterator.remove();
            }
        }
    }

    /**
     * Removes the session from all four maps, then picks one of three messages: an end message
     * when not completed, otherwise a win message naming the owner or the companion. A null
     * session or companion returns without touching any state; a null owner still clears the maps.
     */
    private static void finishSession(SparSession session, ServerPlayer owner, CompanionEntity companion, boolean completed, boolean ownerWon) {
        if (session == null || companion == null) return;

        GRACE_END.remove(session.companionUUID());
        SPAR_END.remove(session.companionUUID());
        BY_COMPANION.remove(session.companionUUID());
        COMPANION_BY_OWNER.remove(session.ownerUUID());
        String message = !completed ? "Sparring ended."
                : ownerWon ? "You win the spar against " + companion.getCompanionDisplayName() + "! Relationship +" + RELATIONSHIP_REWARD + "."
                : companion.getCompanionDisplayName() + " wins the spar! Relationship +" + RELATIONSHIP_REWARD + ".";
        finishSessionInternal(session, owner, companion, completed, message);
    }

    /**
     * Clears only the two deadline maps; both callers remove the session and owner entries
     * themselves. endSparCombat always runs, but restoring settings, the rewards and the chat
     * message need a non-null owner, and rewards also need completion.
     */
    private static void finishSessionInternal(SparSession session, ServerPlayer owner, CompanionEntity companion, boolean completed, String message) {
        GRACE_END.remove(session.companionUUID());
        SPAR_END.remove(session.companionUUID());
        companion.endSparCombat();

        if (owner != null) {
            // Arguments follow the SparSession order, so areaProtectionEnabled carries
            // isBasicCombatEnabled and dynamicCombatEnabled carries isCombatModeEnabled from
            // startSpar.
            companion.restoreAfterSpar(owner, session.followEnabled(), session.staying(), session.wandering(), session.areaProtectionEnabled(), session.dynamicCombatEnabled());
            if (completed) {
                companion.addRelationship(RELATIONSHIP_REWARD);
                rewardStats(owner, companion);
            }
            owner.m_5661_(Component.m_237113_(message + (completed ? " Both of you gained +1 to all stats." : "")), false);
        }
    }

    /**
     * Player stats are raised only when the capability is present and a character has been
     * created, then StatsSyncS2C goes out through sendToTrackingEntityAndSelf. The companion side
     * runs in every case: grantFriendlyTrainingStat is called once per STAT_NAMES entry, then
     * syncCompanionStats.
     */
    private static void rewardStats(ServerPlayer owner, CompanionEntity companion) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, owner).orElse(null);
        if (data != null && data.getStatus().isHasCreatedCharacter()) {
            Stats stats = data.getStats();
            stats.setStrength(safeNext(stats.getStrength(), 1));
            stats.setStrikePower(safeNext(stats.getStrikePower(), 1));
            stats.setResistance(safeNext(stats.getResistance(), 1));
            stats.setVitality(safeNext(stats.getVitality(), 1));
            stats.setKiPower(safeNext(stats.getKiPower(), 1));
            stats.setEnergy(safeNext(stats.getEnergy(), 1));
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(owner), owner);
        }

        CompanionStatsData cs = companion.getCompanionStats();
        for (String stat : STAT_NAMES) {
            cs.grantFriendlyTrainingStat(stat);
        }
        companion.syncCompanionStats();
    }

    /**
     * Adds without overflow: 41 plus 1 gives 42, but Integer.MAX_VALUE - 1 plus 1 already meets
     * the bound and returns Integer.MAX_VALUE, as does MAX_VALUE itself.
     */
    private static int safeNext(int previous, int amount) {
        return previous >= Integer.MAX_VALUE - amount ? Integer.MAX_VALUE : previous + amount;
    }

    /**
     * True only while a countdown entry exists and the game time is still below it; after
     * onServerTick removes the entry, this is false for that companion.
     */
    private static boolean withinGrace(UUID companionId, long gameTime) {
        Long end = GRACE_END.get(companionId);
        return end != null && gameTime < end;
    }

    /**
     * Matches the owner as either entity on the damage source; a projectile fired by the owner
     * counts only if one of those two entities is the player.
     */
    private static boolean isAttackFromOwner(Entity attacker, Entity direct, UUID ownerId) {
        return attacker instanceof Player player && player.m_20148_().equals(ownerId)
                || direct instanceof Player directPlayer && directPlayer.m_20148_().equals(ownerId);
    }

    /**
     * Returns null when no server is running; otherwise it uses the same player lookup as
     * onServerTick.
     */
    private static ServerPlayer findOwner(UUID ownerId) {
        var server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.m_6846_().m_11259_(ownerId);
    }

    /**
     * Searches the levels in turn and returns the first CompanionEntity stored under the UUID, or
     * null, which onServerTick treats as the companion being gone.
     */
    private static CompanionEntity findCompanion(MinecraftServer server, UUID companionId) {
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(companionId);
            if (entity instanceof CompanionEntity companion) return companion;
        }
        return null;
    }

    /**
     * Owner and companion ids plus the five settings captured at start, used to restore the
     * companion afterwards.
     */
    private record SparSession(UUID ownerUUID, UUID companionUUID, boolean followEnabled, boolean staying,
                               boolean wandering, boolean areaProtectionEnabled, boolean dynamicCombatEnabled) {
    }
}
