/*
 * Runs a timed button-mashing duel, or clash, between two living entities that hit each other
 * within a few ticks of each other. onLivingAttack records each melee hit in RECENT_ATTACKS and
 * starts a clash when the reverse hit is recent enough. It cancels that hit and stores one
 * ClashState under both fighters' UUIDs in ACTIVE_CLASHES. onServerTick then advances every clash
 * until resolveClash or finishWithoutWinner ends it through endState, which clears the maps and
 * starts a cooldown for both fighters. Player presses reach a score only through
 * registerPlayerClashPress; non-player fighters score on a timer.
 */
package com.galrinor.events;

import com.galrinor.entity.CompanionEntity;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor")
public final class ClashEvents {
    /**
     * A hit starts a clash only if the reverse hit landed at most this many ticks earlier.
     */
    private static final long RECIPROCAL_ATTACK_WINDOW_TICKS = 5L;
    /**
     * After a clash ends, both fighters wait 4 * 50 = 200 ticks before another can start.
     */
    private static final long CLASH_COOLDOWN_TICKS = 4L * 50L;
    /**
     * A clash resolves once 80 ticks have passed since it started.
     */
    private static final int CLASH_DURATION_TICKS = 4 * 20;
    private static final int EXCHANGE_INTERVAL_TICKS = 3;
    private static final int NPC_PRESS_INTERVAL_TICKS = 4;
    /**
     * Caps how many presses from one player count within a single game tick.
     */
    private static final int MAX_PLAYER_PRESSES_PER_TICK = 2;
    private static final double FINISHER_KNOCKBACK = 1.65D;

    /**
     * Maps each attacker/defender pair to the tick of its latest hit, so a hit can be matched with
     * its reverse.
     */
    private static final Map<AttackPair, Long> RECENT_ATTACKS = new HashMap<>();
    private static final Map<UUID, Long> CLASH_COOLDOWNS = new HashMap<>();
    /**
     * Each clash is stored twice, once under each fighter's UUID, so either fighter finds it.
     */
    private static final Map<UUID, ClashState> ACTIVE_CLASHES = new HashMap<>();
    private static final Map<UUID, PressLimiter> PRESS_LIMITERS = new HashMap<>();
    private static final String CLASH_ENABLED_TAG = "GalriNorClashEnabled";

    private ClashEvents() {}

    /**
     * Reads the player's opt-in flag from persistent data, so the setting stays with the player
     * entity; a null player counts as disabled.
     */
    public static boolean isClashEnabled(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128471_(CLASH_ENABLED_TAG);
    }

    /**
     * Turning clash mode off ends any running clash with no winner. It also drops every pending
     * hit record, cooldown and press limiter for this player, so no stale entry can start a clash
     * later.
     */
    public static void setClashEnabled(ServerPlayer player, boolean enabled) {
        if (player == null) return;
        player.getPersistentData().m_128379_(CLASH_ENABLED_TAG, enabled);
        if (!enabled) {
            cancelClashFor(player);
            RECENT_ATTACKS.entrySet().removeIf(entry -> entry.getKey().attacker().equals(player.m_20148_())
                    || entry.getKey().defender().equals(player.m_20148_()));
            CLASH_COOLDOWNS.remove(player.m_20148_());
            PRESS_LIMITERS.remove(player.m_20148_());
        }
    }

    /**
     * Los jugadores solo participan en choques si han activado el modo clash;
     * el resto de entidades siempre pueden.
     */
    private static boolean allowsClash(LivingEntity entity) {
        return !(entity instanceof ServerPlayer) || isClashEnabled((ServerPlayer) entity);
    }

    /**
     * Runs at highest priority so a clash can cancel the hit before lower-priority listeners see
     * it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity defender = event.getEntity();

        if (defender.m_9236_().m_5776_()) return;

        DamageSource source = event.getSource();
        Entity direct = source.m_7640_();
        Entity causing = source.m_7639_();

        // Only hits where the damage source's direct entity is the living attacker itself count,
        // so a hit whose direct entity differs, such as a projectile, never starts a clash.
        if (!(causing instanceof LivingEntity attacker) || direct != causing) return;
        if (attacker == defender || !attacker.m_6084_() || !defender.m_6084_()) return;
        if (!(allowsClash(attacker) && allowsClash(defender))) return;

        // While either side is in a clash, every qualifying hit involving them is cancelled,
        // including hits from or on third parties.
        if (isInClash(attacker) || isInClash(defender)) {
            event.setCanceled(true);
            return;
        }

        long now = defender.m_9236_().m_46467_();
        cleanupDetection(now);

        AttackPair current = new AttackPair(attacker.m_20148_(), defender.m_20148_());
        AttackPair reciprocal = new AttackPair(defender.m_20148_(), attacker.m_20148_());
        // The reverse hit is read before this hit is stored, so the lookup cannot find this hit.
        Long reciprocalTick = RECENT_ATTACKS.get(reciprocal);

        RECENT_ATTACKS.put(current, now);

        // Example: A hits B at tick 100 and B hits A at tick 103. The gap of 3 is within the
        // 5-tick window, so the clash goes ahead. A gap of 6 would only record the hit.
        if (reciprocalTick == null || now - reciprocalTick > RECIPROCAL_ATTACK_WINDOW_TICKS)
            return;

        if (isCoolingDown(attacker, now) || isCoolingDown(defender, now))
            return;

        // The matching hit is cancelled and both records are removed, so the same pair of hits
        // cannot trigger a second clash.
        event.setCanceled(true);
        RECENT_ATTACKS.remove(current);
        RECENT_ATTACKS.remove(reciprocal);

        startClash(attacker, defender, now);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE_CLASHES.isEmpty()) return;

        // Each state appears under two keys, so it is deduplicated by its id before ticking.
        // Iterating a copy also keeps endState's removals from ACTIVE_CLASHES out of the loop.
        Map<UUID, ClashState> unique = new HashMap<>();
        for (ClashState state : ACTIVE_CLASHES.values()) unique.put(state.id, state);
        for (ClashState state : unique.values()) tickClash(state);
    }

    /**
     * Adds one point to the pressing player's side. A limiter keyed by player counts presses per
     * game tick and resets when the tick changes. A third press in the same tick is ignored.
     */
    public static void registerPlayerClashPress(ServerPlayer player) {
        if (!isClashEnabled(player)) return;
        ClashState state = ACTIVE_CLASHES.get(player.m_20148_());
        if (state == null || state.finished) return;

        long now = player.m_9236_().m_46467_();
        PressLimiter limiter = PRESS_LIMITERS.computeIfAbsent(player.m_20148_(), ignored -> new PressLimiter(now, 0));
        if (limiter.tick != now) {
            limiter.tick = now;
            limiter.count = 0;
        }
        if (limiter.count >= MAX_PLAYER_PRESSES_PER_TICK) return;
        limiter.count++;

        if (state.first.m_20148_().equals(player.m_20148_())) {
            state.firstScore++;
        } else if (state.second.m_20148_().equals(player.m_20148_())) {
            state.secondScore++;
        }
    }

    public static boolean isInClash(LivingEntity entity) {
        return ACTIVE_CLASHES.containsKey(entity.m_20148_());
    }

    /**
     * Ends a running clash with no winner. Both fighters still get the cooldown.
     */
    public static void cancelClashFor(LivingEntity entity) {
        if (entity == null) return;
        ClashState state = ACTIVE_CLASHES.get(entity.m_20148_());
        if (state != null && !state.finished) finishWithoutWinner(state);
    }

    /**
     * Both fighters must share one server level, because each tick reads the time from the first
     * fighter's level only.
     */
    private static void startClash(LivingEntity first, LivingEntity second, long now) {
        if (!(first.m_9236_() instanceof ServerLevel) || first.m_9236_() != second.m_9236_()) return;

        ClashState state = new ClashState(UUID.randomUUID(), first, second, now);
        ACTIVE_CLASHES.put(first.m_20148_(), state);
        ACTIVE_CLASHES.put(second.m_20148_(), state);

        // Mobs stop their navigation and target each other, so each one stays aimed at its
        // opponent.
        if (first instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_6710_(second);
        }
        if (second instanceof Mob mob) {
            mob.m_21573_().m_26573_();
            mob.m_6710_(first);
        }

        announce(first, "CLASH! MASH ATTACK!");
        announce(second, "CLASH! MASH ATTACK!");
        playImpact(first, 1.15F);
    }

    /**
     * Each tick checks both fighters, holds them in place and stages a strike every 3 ticks. The
     * strikes alternate sides by exchangeIndex. Non-player fighters score every 4 ticks, from tick
     * 4 on, and players see the score every 10 ticks. At 80 ticks the clash resolves.
     */
    private static void tickClash(ClashState state) {
        if (state.finished) return;

        LivingEntity first = state.first;
        LivingEntity second = state.second;

        // If either fighter died, was removed or changed level, the clash ends with no winner.
        if (!isValidParticipant(first) || !isValidParticipant(second) || first.m_9236_() != second.m_9236_()) {
            finishWithoutWinner(state);
            return;
        }

        long now = first.m_9236_().m_46467_();
        int elapsed = (int) (now - state.startTick);
        holdFighters(first, second);

        if (elapsed % EXCHANGE_INTERVAL_TICKS == 0) {
            boolean firstStrikes = state.exchangeIndex % 2 == 0;
            LivingEntity striker = firstStrikes ? first : second;
            LivingEntity target = firstStrikes ? second : first;
            playExchangeStrike(striker, target, state.exchangeIndex++);
        }

        if (!(first instanceof ServerPlayer) && elapsed > 0 && elapsed % NPC_PRESS_INTERVAL_TICKS == 0)
            state.firstScore += npcPressValue(first);
        if (!(second instanceof ServerPlayer) && elapsed > 0 && elapsed % NPC_PRESS_INTERVAL_TICKS == 0)
            state.secondScore += npcPressValue(second);

        if (elapsed % 10 == 0) {
            showScore(first, state.firstScore, state.secondScore);
            showScore(second, state.secondScore, state.firstScore);
        }

        if (elapsed >= CLASH_DURATION_TICKS)
            resolveClash(state);
    }

    /**
     * Runs every tick to freeze both fighters, turn each toward the other's eyes and stop mob
     * pathing, so the duel holds its position.
     */
    private static void holdFighters(LivingEntity first, LivingEntity second) {
        first.m_20256_(Vec3.f_82478_);
        second.m_20256_(Vec3.f_82478_);
        first.f_19789_ = 0.0F;
        second.f_19789_ = 0.0F;

        first.m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, second.m_146892_());
        second.m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES, first.m_146892_());

        if (first instanceof Mob mob) mob.m_21573_().m_26573_();
        if (second instanceof Mob mob) mob.m_21573_().m_26573_();
    }

    private static void playExchangeStrike(LivingEntity striker, LivingEntity target, int strikeIndex) {
        // Los compañeros usan su propia animación de golpe; el resto solo balancea el brazo.
        if (striker instanceof CompanionEntity companion) companion.playClashStrikeAnimation(strikeIndex);
        else striker.m_21011_(InteractionHand.MAIN_HAND, true);
        // The pitch steps through 0.72, 0.80 and 0.88 as the strike index grows.
        playImpact(target, 0.72F + (strikeIndex % 3) * 0.08F);
        spawnImpact(target);
    }

    private static void playImpact(LivingEntity entity, float pitch) {
        // Picks one of six impact sounds at random from the entity's own random source.
        SoundEvent sound = switch (entity.m_217043_().m_188503_(6)) {
            case 0 -> MainSounds.GOLPE1.get();
            case 1 -> MainSounds.GOLPE2.get();
            case 2 -> MainSounds.GOLPE3.get();
            case 3 -> MainSounds.GOLPE4.get();
            case 4 -> MainSounds.GOLPE5.get();
            default -> MainSounds.GOLPE6.get();
        };
        entity.m_5496_(sound, 1.0F, pitch);
    }

    private static void spawnImpact(LivingEntity target) {
        if (!(target.m_9236_() instanceof ServerLevel level)) return;

        // The particle appears at 62% of the target's height, roughly chest level.
        level.m_8767_(MainParticles.PUNCH_PARTICLE.get(), target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.62D, target.m_20189_(),
                0, 1.0D, 1.0D, 1.0D, 1.0D);
    }

    /**
     * Scores 2 points with a chance that grows with the attack attribute and 1 point otherwise.
     * Example: attack 50 gives 50 / 250 = 0.2. The chance stops growing at 0.35 once attack
     * reaches 87.5.
     */
    private static int npcPressValue(LivingEntity entity) {
        double attack = Math.max(1.0D, entity.m_21133_(Attributes.f_22281_));
        double chance = Math.min(0.35D, attack / 250.0D);
        return entity.m_217043_().m_188500_() < chance ? 2 : 1;
    }

    private static void resolveClash(ClashState state) {
        LivingEntity winner;

        // A tied score is broken by a random boolean drawn from the first fighter's random source.
        if (state.firstScore == state.secondScore)
            winner = state.first.m_217043_().m_188499_() ? state.first : state.second;
        else
            winner = state.firstScore > state.secondScore ? state.first : state.second;

        LivingEntity loser = winner == state.first ? state.second : state.first;

        int winnerScore = winner == state.first ? state.firstScore : state.secondScore;
        int loserScore = loser == state.first ? state.firstScore : state.secondScore;

        announce(winner, "CLASH WON! " + winnerScore + " - " + loserScore);
        announce(loser, "CLASH LOST! " + loserScore + " - " + winnerScore);

        // The final strike uses the next index after the last exchange.
        playExchangeStrike(winner, loser, state.exchangeIndex + 1);
        playImpact(loser, 0.55F);

        Vec3 direction = loser.m_20182_().m_82546_(winner.m_20182_());
        // When the fighters stand in almost the same spot, the winner's facing vector, negated,
        // serves as the push direction, because a near-zero vector cannot be normalised.
        if (direction.m_82556_() < 0.0001D)
            direction = winner.m_20154_().m_82490_(-1.0D);

        direction = direction.m_82541_();
        // Only the horizontal parts of the normalised direction are scaled by 1.65. The vertical
        // push is always 0.55.
        loser.m_20334_(direction.f_82479_ * FINISHER_KNOCKBACK, 0.55D, direction.f_82481_ * FINISHER_KNOCKBACK);
        loser.f_19864_ = true;

        endState(state);
    }

    private static void finishWithoutWinner(ClashState state) {
        endState(state);
    }

    /**
     * Sets finished first, so a state that another map entry still references is skipped by
     * tickClash and cancelClashFor. Both UUIDs are then removed and both cooldowns set.
     */
    private static void endState(ClashState state) {
        state.finished = true;
        long now = state.first.m_9236_().m_46467_();
        CLASH_COOLDOWNS.put(state.first.m_20148_(), now + CLASH_COOLDOWN_TICKS);
        CLASH_COOLDOWNS.put(state.second.m_20148_(), now + CLASH_COOLDOWN_TICKS);

        ACTIVE_CLASHES.remove(state.first.m_20148_());
        ACTIVE_CLASHES.remove(state.second.m_20148_());
        PRESS_LIMITERS.remove(state.first.m_20148_());
        PRESS_LIMITERS.remove(state.second.m_20148_());
    }

    private static boolean isValidParticipant(LivingEntity entity) {
        return entity != null && entity.m_6084_() && !entity.m_213877_();
    }

    private static void showScore(LivingEntity entity, int own, int opponent) {
        if (entity instanceof ServerPlayer player)
            player.m_5661_(Component.m_237113_("CLASH  YOU " + own + "  |  " + opponent + " OPPONENT"), true);
    }

    private static void announce(LivingEntity entity, String message) {
        if (entity instanceof ServerPlayer player)
            player.m_5661_(Component.m_237113_(message), true);
    }

    /**
     * An entity with no cooldown entry gets Long.MIN_VALUE, which is never above the current tick.
     */
    private static boolean isCoolingDown(LivingEntity entity, long now) {
        return CLASH_COOLDOWNS.getOrDefault(entity.m_20148_(), Long.MIN_VALUE) > now;
    }

    /**
     * Called on each qualifying hit to prune hit records older than the window and cooldowns that
     * have expired, so both maps stay small.
     */
    private static void cleanupDetection(long now) {
        RECENT_ATTACKS.entrySet().removeIf(entry -> now - entry.getValue() > RECIPROCAL_ATTACK_WINDOW_TICKS);
        CLASH_COOLDOWNS.entrySet().removeIf(entry -> entry.getValue() <= now);
    }

    private record AttackPair(UUID attacker, UUID defender) {}

    /**
     * Stores the tick being counted and how many presses a player made within it.
     */
    private static final class PressLimiter {
        private long tick;
        private int count;

        private PressLimiter(long tick, int count) {
            this.tick = tick;
            this.count = count;
        }
    }

    /**
     * Holds one clash shared by both fighters. The id lets the double-keyed map be deduplicated,
     * exchangeIndex picks which side strikes next, and finished stops any further processing.
     */
    private static final class ClashState {
        private final UUID id;
        private final LivingEntity first;
        private final LivingEntity second;
        private final long startTick;
        private int firstScore;
        private int secondScore;
        private int exchangeIndex;
        private boolean finished;

        private ClashState(UUID id, LivingEntity first, LivingEntity second, long startTick) {
            this.id = id;
            this.first = first;
            this.second = second;
            this.startTick = startTick;
        }
    }
}
