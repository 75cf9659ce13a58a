/*
 * Runs short sparring sessions between two companions, started either by an owner's `/dmzc train`
 * command or at random among resident companions standing near each other. `begin` checks both are
 * `ready`, records a `Session` under both UUIDs in `ACTIVE` and suspends following, wandering and
 * other activity. The per-entity tick then walks them toward each other, marks the session engaged
 * once they are close, and for `DURATION` ticks alternates strikes, impact effects and
 * repositioning. `finish` always removes both map entries and restores each participant's saved
 * state. Only a completed session grants training points, a stat, family progress and a
 * relationship conversation.
 */
package com.galrinor.settlement;

import com.galrinor.chat.CompanionSpeechFormatter;
import com.galrinor.config.VillageCompanionConfig;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.entity.CompanionStatsData;
import com.galrinor.faction.FactionPopulation;
import com.dragonminez.common.init.MainParticles;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementFriendlyTraining {
    private static final Logger LOGGER = LoggerFactory.getLogger(SettlementFriendlyTraining.class);
    /**
     * Length of the engaged phase in ticks, counted from `engagedAt`; 300 ticks is the "15
     * seconds" reported to the player.
     */
    private static final int DURATION = 300;
    private static final double TRAINING_TP = 7000.0D;

    /**
     * Either accessor is null when the reflective lookup fails, and `trainingStrike` then falls
     * back to `playVillageTrainingPunch`.
     */
    private static final EntityDataAccessor<Integer> ATTACK_TYPE = animationDataAccessor("ATTACK_ANIMATION_TYPE");
    private static final EntityDataAccessor<Integer> ATTACK_SEQUENCE = animationDataAccessor("ATTACK_ANIMATION_SEQUENCE");
    /**
     * Cooldown added after a session's approach and training time when the rest stamp is written
     * in `begin`.
     */
    private static final long REST = 1200L;
    private static final int STRIKE_INTERVAL = 5;
    private static final int BURST_INTERVAL = 26;
    /**
     * Strikes always animate, but impact particles and sound appear only when the pair is within
     * this distance; the code compares it squared.
     */
    private static final double MAX_FIGHT_DISTANCE = 3.7D;

    private SettlementFriendlyTraining() {}

    @SuppressWarnings("unchecked")
    private static EntityDataAccessor<Integer> animationDataAccessor(String name) {
        try {
            return (EntityDataAccessor<Integer>) ObfuscationReflectionHelper
                    .findField(CompanionEntity.class, name).get(null);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            LOGGER.warn("Could not access friendly-training animation state {}", name, ex);
            return null;
        }
    }

    /**
     * With both accessors available, sets the attack type and increments the sequence counter, so
     * a repeated move of the same type still registers as a new strike.
     */
    private static void trainingStrike(CompanionEntity actor, int type) {
        if (ATTACK_TYPE != null && ATTACK_SEQUENCE != null) {
            actor.m_20088_().m_135381_(ATTACK_TYPE, type);
            actor.m_20088_().m_135381_(ATTACK_SEQUENCE, actor.m_20088_().m_135370_(ATTACK_SEQUENCE) + 1);
            return;
        }
        actor.playVillageTrainingPunch();
    }

    /**
     * Yaw comes from atan2(dz, dx) in degrees minus 90. Example: an opponent directly along +z
     * gives atan2(1, 0) = 90°, so yaw is 0. The same yaw is written to all three rotation setters
     * so body and head agree.
     */
    private static void faceOpponent(CompanionEntity actor, CompanionEntity opponent) {
        actor.m_21563_().m_24960_(opponent, 180.0F, 180.0F);
        double dx = opponent.m_20185_() - actor.m_20185_();
        double dz = opponent.m_20189_() - actor.m_20189_();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D);
        actor.m_146922_(yaw);
        actor.m_5616_(yaw);
        actor.m_5618_(yaw);
    }

    /**
     * Called every tick while training so the pair stays in place between repositioning bursts.
     * Horizontal motion is zeroed while the vertical component is kept, so gravity still applies.
     */
    private static void freeze(CompanionEntity actor) {
        actor.m_21573_().m_26573_();
        actor.m_20334_(0.0D, actor.m_20184_().f_82480_, 0.0D);
        actor.f_19812_ = false;
    }

    /**
     * Effects are placed at the midpoint between the two entities, lowered by 0.2. Every fourth
     * strike number (0, 4, 8…) emits 3 particles instead of 1. The sound cycles punch1 to punch6
     * via floorMod, so step 7 plays punch2. A missing sound registry entry is skipped silently.
     */
    private static void impact(ServerLevel level, CompanionEntity attacker, CompanionEntity defender, int number) {
        double x = (attacker.m_20185_() + defender.m_20185_()) * 0.5D;
        double y = (attacker.m_20188_() + defender.m_20188_()) * 0.5D - 0.2D;
        double z = (attacker.m_20189_() + defender.m_20189_()) * 0.5D;
        level.m_8767_(MainParticles.PUNCH_PARTICLE.get(), x, y, z, number % 4 == 0 ? 3 : 1, 0.18D, 0.2D, 0.18D, 0.02D);
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(
                new ResourceLocation("dragonminez", "punch" + (1 + Math.floorMod(number, 6))));
        if (sound != null) level.m_6263_(null, x, y, z, sound, SoundSource.PLAYERS,
                0.65F, 0.98F + level.f_46441_.m_188501_() * 0.18F);
    }

    /**
     * Tries to move the actor to a point 2.25 blocks from the opponent. It refuses when the height
     * difference exceeds 3, when the block under the target has an empty collision shape, or when
     * the moved bounding box is not free. Returns false without moving in those cases.
     */
    private static boolean reposition(ServerLevel level, CompanionEntity actor, CompanionEntity opponent, int phase) {
        // Golden-angle steps spread successive positions around the opponent
        double angle = phase * 2.3999632297D;
        double x = opponent.m_20185_() + Math.cos(angle) * 2.25D;
        double z = opponent.m_20189_() + Math.sin(angle) * 2.25D;
        double y = opponent.m_20186_();
        if (Math.abs(actor.m_20186_() - y) > 3.0D) return false;
        BlockPos feet = BlockPos.m_274561_(x, y - 0.05D, z);
        BlockPos ground = feet.m_7495_();
        if (level.m_8055_(ground).m_60812_(level, ground).m_83281_()) return false;
        AABB box = actor.m_20191_().m_82386_(x - actor.m_20185_(), y - actor.m_20186_(), z - actor.m_20189_());
        if (!level.m_45756_(actor, box)) return false;
        actor.m_6021_(x, y, z);
        faceOpponent(actor, opponent);
        return true;
    }

    /**
     * Reapplied every engaged tick because other behaviour may re-enable following, wandering or a
     * different training mode during the session. Following is only suspended when the owner is
     * online, as in `suspendFollow`.
     */
    private static void holdForTraining(Session session, ServerLevel level) {
        for (CompanionEntity participant : List.of(session.first, session.second)) {
            if (participant.isFollowEnabled()) suspendFollow(participant, level);
            if (participant.isWandering()) participant.setWandering(false);
            if (participant.getVillageTrainingMode() != 1) {
                participant.setVillageTrainingMode(1);
            }
            freeze(participant);
        }
        faceOpponent(session.first, session.second);
        faceOpponent(session.second, session.first);
    }

    /**
     * Snapshot of both participants' mode, wandering and follow flags taken at start, so `finish`
     * can restore exactly what each had. The approach phase ends 1600 ticks after creation if the
     * pair never engages.
     */
    private static final class Session {
        private final CompanionEntity first, second;
        private final int firstMode, secondMode;
        private final boolean firstWandering, secondWandering;
        private final boolean firstFollowing, secondFollowing;
        private final long approachDeadline;
        /**
         * -1 means the pair is still approaching. The tick handler sets it to the world time at
         * which the engaged phase began.
         */
        private long engagedAt = -1L;

        private Session(CompanionEntity first, CompanionEntity second, long now) {
            this.first = first;
            this.second = second;
            this.firstMode = first.getVillageTrainingMode();
            this.secondMode = second.getVillageTrainingMode();
            this.firstWandering = first.isWandering();
            this.secondWandering = second.isWandering();
            this.firstFollowing = first.isFollowEnabled();
            this.secondFollowing = second.isFollowEnabled();
            this.approachDeadline = now + 1600L;
        }
    }

    /**
     * Both participants map to the same Session object, so either UUID finds it. The map is static
     * and in memory only, so sessions do not survive a restart.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();

    public static boolean isTraining(CompanionEntity companion) {
        return companion != null && ACTIVE.containsKey(companion.m_20148_());
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // The first name is a single string argument, so names containing spaces need quotes. The
        // second is greedy and takes the rest of the input.
        event.getDispatcher().register(Commands.m_82127_("dmzc").then(Commands.m_82127_("train")
                .then(Commands.m_82129_("first", StringArgumentType.string())
                .then(Commands.m_82129_("second", StringArgumentType.greedyString()).executes(context ->
                        force(context.getSource().m_81375_(), StringArgumentType.getString(context, "first"),
                                StringArgumentType.getString(context, "second")))))));
    }

    /**
     * Validates in order: the two names differ ignoring case, each resolves to exactly one owned
     * companion, and the pair is distinct, in one level and within 32 blocks. `begin` then
     * performs the readiness checks and reports failure generically. Returns 1 on success, 0
     * otherwise, as the command result.
     */
    private static int force(ServerPlayer player, String firstName, String secondName) {
        if (firstName.equalsIgnoreCase(secondName)) {
            player.m_213846_(Component.m_237113_("Choose two different companions."));
            return 0;
        }
        CompanionEntity first = lookup(player, firstName);
        CompanionEntity second = lookup(player, secondName);
        if (first == null || second == null) {
            player.m_213846_(Component.m_237113_("Both companions must be yours and loaded within 48 blocks. Use quotation marks around names with spaces."));
            return 0;
        }
        if (first == second || first.m_9236_() != second.m_9236_() || first.m_20280_(second) > 32.0D * 32.0D) {
            player.m_213846_(Component.m_237113_("Both companions must be together within 32 blocks to train."));
            return 0;
        }
        if (first.m_9236_() instanceof ServerLevel level && begin(first, second, level, true)) {
            player.m_213846_(Component.m_237113_("Friendly training started: " + first.getCompanionDisplayName()
                    + " vs. " + second.getCompanionDisplayName() + " (15 seconds)."));
            return 1;
        }
        player.m_213846_(Component.m_237113_("Training could not start. Check for combat, sleep, knockout, or an active session."));
        return 0;
    }

    /**
     * Searches a box 48 blocks around the player. Two owned companions sharing a name
     * (case-insensitive) make the lookup return null, so ambiguous names are rejected rather than
     * guessed.
     */
    private static CompanionEntity lookup(ServerPlayer player, String name) {
        List<CompanionEntity> matches = player.m_284548_().m_6443_(CompanionEntity.class,
                player.m_20191_().m_82400_(48.0D), candidate -> name.equalsIgnoreCase(candidate.getCompanionDisplayName())
                        && owned(player, candidate));
        return matches.size() == 1 ? matches.get(0) : null;
    }

    /**
     * Ownership holds either directly through the companion's owner UUID or through the settlement
     * resident record's owner.
     */
    private static boolean owned(ServerPlayer player, CompanionEntity companion) {
        if (player.m_20148_().equals(companion.getOwnerUUID())) return true;
        SettlementResidentData.Resident resident =
                SettlementResidentData.get(player.f_8924_).getResident(companion.m_20148_());
        return resident != null && player.m_20148_().equals(resident.ownerId());
    }

    /**
     * Excludes companions that are dead, knocked out, sparring by either mechanism, meditating,
     * rescuing, holding a target or already in a session. The `ACTIVE` check also stops a
     * companion from joining two sessions.
     */
    private static boolean ready(CompanionEntity companion) {
        return companion.m_6084_() && !companion.isCompanionDead() && !companion.isKnockedOut() && !companion.isSparring()
                && !companion.m_5803_()
                && !companion.isMeditating() && companion.m_5448_() == null
                && !companion.getPersistentData().m_128471_("DMZSettlementRescuing")
                && !ACTIVE.containsKey(companion.m_20148_())
                && !SettlementCompanionSpar.isSparring(companion);
    }

    private static String personality(CompanionEntity entity) {
        return entity.getPersistentData().m_128461_("DMZPersonality").toLowerCase(Locale.ROOT);
    }

    /**
     * Percent chance used in two places: whether a companion proposes training, and as the main
     * input to the partner's acceptance. Unknown or empty personalities get 50.
     */
    private static int enthusiasm(CompanionEntity entity) {
        return switch (personality(entity)) {
            case "hotheaded", "aggressive", "energetic", "competitive" -> 80;
            case "prideful", "confident", "friendly" -> 65;
            case "shy", "lazy" -> 20;
            case "calm", "serious" -> 40;
            default -> 50;
        };
    }

    /**
     * The rest stamp is now + 400 + 300 + 1200 = now + 1900 ticks, covering a worst-case approach
     * and the full duration before the next automatic attempt. Both entries go into `ACTIVE`
     * before anything else, so the pair is already marked as training when the later calls run.
     */
    private static boolean begin(CompanionEntity first, CompanionEntity second, ServerLevel level, boolean commanded) {
        if (!ready(first) || !ready(second) || first == second || first.m_9236_() != second.m_9236_()
                || first.m_20280_(second) > 32.0D * 32.0D) return false;
        Session session = new Session(first, second, level.m_46467_());
        ACTIVE.put(first.m_20148_(), session);
        ACTIVE.put(second.m_20148_(), session);
        recordActivity(first, "Training with " + second.getCompanionDisplayName());
        recordActivity(second, "Training with " + first.getCompanionDisplayName());
        first.getPersistentData().m_128356_("DMZFriendlyTrainingRest",
                level.m_46467_() + 400L + DURATION + REST);
        second.getPersistentData().m_128356_("DMZFriendlyTrainingRest",
                level.m_46467_() + 400L + DURATION + REST);
        SettlementResidentSocial.cancel(first);
        SettlementResidentSocial.cancel(second);
        suspendFollow(first, level);
        suspendFollow(second, level);
        first.setVillageTrainingMode(1);
        second.setVillageTrainingMode(1);
        first.m_21573_().m_26573_();
        second.m_21573_().m_26573_();
        if (first.isWandering()) first.setWandering(false);
        if (second.isWandering()) second.setWandering(false);
        CompanionSpeechFormatter.speakNearby(first, "Want to train for a bit?", 24.0D);
        CompanionSpeechFormatter.speakNearby(second, "You're on!", 24.0D);
        return true;
    }

    /**
     * Follow can only be turned off with the owner as a `ServerPlayer`, so an offline owner leaves
     * following as it was.
     */
    private static void suspendFollow(CompanionEntity companion, ServerLevel level) {
        if (!companion.isFollowEnabled()) return;
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(companion.getOwnerUUID());
        if (owner != null) companion.setFollowEnabled(owner, false);
    }

    /**
     * Same online-owner requirement as `suspendFollow`; if the owner has logged off, following
     * stays disabled after the session.
     */
    private static void resumeFollow(CompanionEntity companion, ServerLevel level) {
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(companion.getOwnerUUID());
        if (owner != null) companion.setFollowEnabled(owner, true);
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity companion)
                || !(companion.m_9236_() instanceof ServerLevel level)) return;
        long now = level.m_46467_();
        Session session = ACTIVE.get(companion.m_20148_());
        if (session != null) {
            // The second participant only holds still once engaged. If the first participant is
            // gone, nothing else would ever tick the session, so the second ends it.
            if (session.first != companion) {
                if (!session.first.m_6084_()) { finish(session, false); return; }
                if (session.engagedAt >= 0L) {
                    freeze(companion);
                    faceOpponent(companion, session.first);
                }
                return;
            }
            CompanionEntity first = session.first, second = session.second;
            if (!first.m_6084_() || !second.m_6084_() || first.m_9236_() != second.m_9236_()
                    || first.isKnockedOut() || second.isKnockedOut() || first.isCompanionDead()
                    || second.isCompanionDead() || first.m_5448_() != null || second.m_5448_() != null) {
                finish(session, false); return;
            }
            double distance = first.m_20280_(second);
            // Approach phase. It aborts at the deadline or beyond 40 blocks, re-issues movement
            // toward each other every 10 ticks, and engages once the squared distance is at most
            // 10.24, which is 3.2 squared.
            if (session.engagedAt < 0L) {
                if (now >= session.approachDeadline || distance > 40.0D * 40.0D) {
                    finish(session, false); return;
                }
                first.m_21563_().m_24960_(second, 30.0F, 30.0F);
                second.m_21563_().m_24960_(first, 30.0F, 30.0F);
                if (distance > 10.24D) {
                    if (now % 10L == 0L) {
                        if (first.isWandering()) first.setWandering(false);
                        if (second.isWandering()) second.setWandering(false);
                        first.m_21573_().m_5624_(second, 1.15D);
                        second.m_21573_().m_5624_(first, 1.15D);
                    }
                    return;
                }
                first.m_21573_().m_26573_();
                second.m_21573_().m_26573_();
                session.engagedAt = now;
                CompanionSpeechFormatter.speakNearby(first, "Let's go!", 24.0D);
            }
            // Once engaged, drifting more than 12 blocks apart aborts the session, while reaching
            // `DURATION` completes it.
            if (distance > 12.0D * 12.0D) { finish(session, false); return; }
            if (now - session.engagedAt >= DURATION) { finish(session, true); return; }
            holdForTraining(session, level);
            long elapsed = now - session.engagedAt;
            // Every 26 ticks after the first 8, one participant steps to a new spot around the
            // other. The burst index picks the mover: at elapsed 26 the index is 1, so the second
            // moves; at 52 it is 2, so the first moves. A failed reposition is ignored.
            if (elapsed > 8L && elapsed % BURST_INTERVAL == 0L) {
                CompanionEntity mover = ((elapsed / BURST_INTERVAL) % 2L == 0L) ? first : second;
                CompanionEntity target = mover == first ? second : first;
                reposition(level, mover, target, (int) (elapsed / BURST_INTERVAL));
            }
            // Every 5 ticks there is one strike. An even step means the first attacks and an odd
            // step means the second. The move is 1 on steps where step % 4 == 3, else 2 for even
            // and 3 for odd; steps 0 to 3 give moves 2, 3, 2, 1.
            if (elapsed % STRIKE_INTERVAL == 0L) {
                int step = (int) (elapsed / STRIKE_INTERVAL);
                CompanionEntity attacker = (step & 1) == 0 ? first : second;
                CompanionEntity defender = attacker == first ? second : first;
                int move = step % 4 == 3 ? 1 : (step & 1) == 0 ? 2 : 3;
                trainingStrike(attacker, move);
                if (attacker.m_20280_(defender) <= MAX_FIGHT_DISTANCE * MAX_FIGHT_DISTANCE) {
                    impact(level, attacker, defender, step);
                }
            }
            return;
        }
        // Automatic start gate: the config flag, every hundredth value of `f_19797_`, readiness,
        // resident status, not a guard, level and sky-position checks, the rest stamp, a 1-in-N
        // config roll and an enthusiasm roll. The cheap checks come first, so most ticks return
        // early.
        if (!VillageCompanionConfig.AUTO_FRIENDLY_TRAINING.get() || companion.f_19797_ % 100 != 0
                || !ready(companion) || !SettlementCompanionManager.isResident(level.m_7654_(), companion.m_20148_())
                || SettlementResidentSocial.isGuard(level, companion) || level.m_46462_() || !level.m_45527_(companion.m_20183_())
                || now < companion.getPersistentData().m_128454_("DMZFriendlyTrainingRest")
                || level.f_46441_.m_188503_(VillageCompanionConfig.FRIENDLY_TRAINING_ATTEMPT_INTERVAL.get()) != 0
                || level.f_46441_.m_188503_(100) >= enthusiasm(companion)) return;
        // Partners must be ready residents within 12 blocks, pass the same sky-position check, be
        // off cooldown and share the initiator's non-null owner.
        List<CompanionEntity> candidates = level.m_6443_(CompanionEntity.class,
                companion.m_20191_().m_82400_(12.0D), candidate -> candidate != companion && ready(candidate)
                        && SettlementCompanionManager.isResident(level.m_7654_(), candidate.m_20148_())
                        && companion.getOwnerUUID() != null && companion.getOwnerUUID().equals(candidate.getOwnerUUID())
                        && level.m_45527_(candidate.m_20183_())
                        && now >= candidate.getPersistentData().m_128454_("DMZFriendlyTrainingRest"));
        if (candidates.isEmpty()) return;
        CompanionEntity other = candidates.get(level.f_46441_.m_188503_(candidates.size()));
        SettlementRelationshipData relationships = SettlementRelationshipData.get(level.m_7654_());
        int bond = relationships.bond(companion.m_20148_(), other.m_20148_());
        // Acceptance is (partner enthusiasm × 2 + bond) / 4, clamped to 5–90. For example, a
        // friendly partner (65) with bond 20 gives (130 + 20) / 4 = 37, a 37% chance.
        int acceptance = Math.min(90, Math.max(5, (enthusiasm(other) * 2 + bond) / 4));
        if (level.f_46441_.m_188503_(100) < acceptance) {
            begin(companion, other, level, false);
        } else {
            CompanionSpeechFormatter.speakNearby(companion, "Want to train?", 24.0D);
            CompanionSpeechFormatter.speakNearby(other, "Maybe another time.", 24.0D);
            // A refusal puts only the initiator on a 1600-tick cooldown; the refusing partner can
            // still be asked by others.
            companion.getPersistentData().m_128356_("DMZFriendlyTrainingRest", now + 1600L);
        }
    }

    /**
     * Only faction members with a faction id get their activity stored in persistent data and
     * reported to the faction population. Other companions are left untouched.
     */
    private static void recordActivity(CompanionEntity npc, String activity) {
        if (!(npc.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag data = npc.getPersistentData();
        if (!data.m_128471_("DMZFactionMember") || !data.m_128403_("DMZFactionId")) return;
        data.m_128359_("DMZFactionActivity", activity);
        FactionPopulation.get(level).recordMemberActivity(data.m_128342_("DMZFactionId"), npc.m_20148_(),
                activity, data.m_128461_("DMZFactionName"), level.m_46467_());
    }

    /**
     * Entries are removed before restoration, so `isTraining` is already false and the companions
     * count as ready again. Dead or unloaded participants skip restoration, but activity is still
     * recorded for both.
     */
    private static void finish(Session session, boolean completed) {
        ACTIVE.remove(session.first.m_20148_());
        ACTIVE.remove(session.second.m_20148_());
        CompanionEntity first = session.first;
        CompanionEntity second = session.second;
        if (first.m_6084_()) {
            first.setVillageTrainingMode(session.firstMode);
            first.m_21573_().m_26573_();
            if (session.firstWandering) first.setWandering(true);
            if (session.firstFollowing && first.m_9236_() instanceof ServerLevel level) {
                resumeFollow(first, level);
            }
        }
        if (second.m_6084_()) {
            second.setVillageTrainingMode(session.secondMode);
            second.m_21573_().m_26573_();
            if (session.secondWandering) second.setWandering(true);
            if (session.secondFollowing && second.m_9236_() instanceof ServerLevel level) {
                resumeFollow(second, level);
            }
        }
        recordActivity(first, (completed ? "Completed training with " : "Stopped training with ")
                + second.getCompanionDisplayName());
        recordActivity(second, (completed ? "Completed training with " : "Stopped training with ")
                + first.getCompanionDisplayName());
        if (!completed) return;
        for (CompanionEntity participant : List.of(first, second)) {
            CompanionStatsData stats = participant.getCompanionStats();
            stats.addTrainingPoints(TRAINING_TP);
            if (participant.m_9236_() instanceof ServerLevel storylineLevel) {
                SettlementFamilyNeeds.get(storylineLevel.m_7654_()).progress(storylineLevel.m_7654_(), participant, 12);
            }
            // The stat is chosen from the UUID hash, so a given companion always gains the same
            // one of STR, SKP or RES from friendly training.
            String stat = switch (Math.floorMod(participant.m_20148_().hashCode(), 3)) {
                case 0 -> "STR";
                case 1 -> "SKP";
                default -> "RES";
            };
            stats.grantFriendlyTrainingStat(stat);
            participant.syncCompanionStats();
        }
        // A conversation is recorded only when both participants are settlement residents, so
        // command-started sessions between non-residents still reward stats but not relationships.
        if (first.m_9236_() instanceof ServerLevel level
                && SettlementCompanionManager.isResident(level.m_7654_(), first.m_20148_())
                && SettlementCompanionManager.isResident(level.m_7654_(), second.m_20148_())) {
            SettlementRelationshipData.get(level.m_7654_())
                    .conversation(level.m_7654_(), first.m_20148_(), second.m_20148_(), level.m_46467_());
        }
    }
}
