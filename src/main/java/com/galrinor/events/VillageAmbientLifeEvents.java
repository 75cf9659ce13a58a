/*
 * Runs ambient life for unowned, living village resident companions on the server. Every 20 counts
 * of the player's tick counter, it gathers residents within 32 blocks of each player, and each
 * resident is handled only by its nearest player. For each resident, villageSocial may first pair
 * it with a neighbour for joint training or a spar. Then speech is scheduled or delivered through
 * speak, and last a solo training session is advanced or rolled. All timers are game-time longs in
 * each resident's persistent data under the keys below, plus a per-player speech cooldown stored
 * on the player.
 */
package com.galrinor.events;

import com.galrinor.chat.CompanionChatSettings;
import com.galrinor.chat.CompanionSpeechFormatter;
import com.galrinor.config.VillageCompanionConfig;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.settlement.SettlementCompanionSpar;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VillageAmbientLifeEvents {
    /**
     * Keys for game-time deadlines. TRAIN_END ends the current session (0 means none), NEXT_ACTION
     * gates the next solo roll, and NEXT_SPEECH and SOCIAL_NEXT gate speech and pairing attempts.
     * PLAYER_SPEECH is written on the player, not the resident.
     */
    private static final String TRAIN_END = "DMZVillageAmbientTrainEnd";
    private static final String NEXT_ACTION = "DMZVillageAmbientNextAction";
    private static final String NEXT_SPEECH = "DMZVillageAmbientNextSpeech";
    private static final String SOCIAL_NEXT = "DMZVillageSocialNext";
    private static final String SOCIAL_INVITE = "DMZVillageSocialInvite";
    private static final String PLAYER_SPEECH = "DMZVillageAmbientPlayerSpeech";

    private VillageAmbientLifeEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // The rest runs only when this player's counter is a multiple of 20, so deadlines below
        // are checked in coarse steps and may be overshot.
        if (player.f_19797_ % 20 != 0) {
            return;
        }
        long now = player.m_284548_().m_46467_();
        // The box reaches 32 blocks along each axis, so its corners hold residents farther than 32
        // blocks away in straight line; speak rejects those.
        AABB box = player.m_20191_().m_82400_(32.0);

        List<CompanionEntity> residents = player.m_284548_().m_6443_(CompanionEntity.class, box,
                c -> c.getPersistentData().m_128471_("DMZVillageResident")
                        && c.getOwnerUUID() == null && !c.isCompanionDead());

        for (CompanionEntity resident : residents) {
            // A resident is handled only by its nearest player, so the loop does not
            // run once per nearby player.
            if (!player.m_20148_().equals(nearestPlayer(resident))) {
                continue;
            }
            // A resident that is knocked out, sparring or has a target leaves any running session
            // at once. Clearing TRAIN_END keeps the session from resuming once it recovers.
            if (resident.isKnockedOut() || resident.isSparring() || resident.m_5448_() != null) {
                if (resident.getVillageTrainingMode() != 0) {
                    resident.setVillageTrainingMode(0);
                    resident.getPersistentData().m_128356_(TRAIN_END, 0L);
                }
                continue;
            }
            CompoundTag tag = resident.getPersistentData();
            resident.enableVillageDefensiveCombat();
            // Pairing runs before TRAIN_END is read, so end below may already be a joint session
            // that villageSocial just stored for this resident.
            villageSocial(player, resident, residents, now);
            long end = tag.m_128454_(TRAIN_END);

            if (VillageCompanionConfig.AMBIENT_DIALOGUE.get() && CompanionChatSettings.isRpEnabled(player)) {
                long nextSpeech = tag.m_128454_(NEXT_SPEECH);
                // An unset or implausibly distant speech deadline is reset. Implausible means
                // beyond the larger configured interval plus 200 ticks: with intervals of 30 and
                // 60 seconds the cap is now + 60*20 + 200 = now + 1400. A reset lands 160 ticks
                // ahead plus a random spread of up to 200.
                if (nextSpeech == 0L || nextSpeech > now + Math.max(VillageCompanionConfig.SPEECH_MIN_INTERVAL.get(), VillageCompanionConfig.SPEECH_MAX_INTERVAL.get()) * 20L + 200L) {
                    tag.m_128356_(NEXT_SPEECH, now + 160L + player.m_217043_().m_188503_(201));
                } else if (now >= nextSpeech) {
                    speak(player, resident, false);
                }
            }

            // While a session is running, the resident skips the action roll below. Mode 1 punches
            // on every pass, and mode 3 spawns a small particle burst 0.85 blocks ahead at about
            // chest height when game time is a multiple of 8.
            if (end > now) {
                resident.m_21573_().m_26573_();
                int mode = resident.getVillageTrainingMode();
                if (mode == 1) {
                    resident.playVillageTrainingPunch();
                }
                if (mode == 3 && now % 8L == 0L) {
                    Vec3 forward = resident.m_20154_().m_82541_().m_82490_(0.85D);
                    player.m_284548_().m_8767_(ParticleTypes.f_123810_,
                            resident.m_20185_() + forward.f_82479_,
                            resident.m_20186_() + resident.m_20206_() * 0.72D,
                            resident.m_20189_() + forward.f_82481_,
                            2, 0.08D, 0.08D, 0.08D, 0.005D);
                }
                continue;
            } else if (end > 0L) {
                tag.m_128356_(TRAIN_END, 0L);
                resident.setVillageTrainingMode(0);
                resident.m_21573_().m_26573_();
            }

            // Training disabled: cancel any training still in progress.
            if (!VillageCompanionConfig.TRAINING_ENABLED.get()) {
                if (resident.getVillageTrainingMode() != 0) {
                    resident.setVillageTrainingMode(0);
                }
                tag.m_128356_(TRAIN_END, 0L);
                continue;
            }

            // A NEXT_ACTION of 0, never set, lets a fresh resident act on its first pass.
            if (tag.m_128454_(NEXT_ACTION) > now) {
                continue;
            }

            int minAction = VillageCompanionConfig.TRAINING_MIN_INTERVAL.get();
            // max is raised to at least min so the random bound below is at least 1.
            int maxAction = Math.max(minAction, VillageCompanionConfig.TRAINING_MAX_INTERVAL.get());
            // The next roll lands between min and max seconds ahead, in ticks. For min 20 and max
            // 40 it is now + 400 plus a spread of up to 400.
            tag.m_128356_(NEXT_ACTION, now + minAction * 20L + player.m_217043_().m_188503_((maxAction - minAction) * 20 + 1));
            // One roll in three starts a solo session in mode 1, 2 or 3; the rest just speak.
            // speak ignores the resident's own timer when training is true, so the caller checks
            // NEXT_SPEECH here itself.
            if (player.m_217043_().m_188503_(3) == 0) {
                tag.m_128356_(TRAIN_END, now + VillageCompanionConfig.TRAINING_DURATION.get() * 20L);
                int mode = 1 + player.m_217043_().m_188503_(3);
                resident.setVillageTrainingMode(mode);
                resident.m_21573_().m_26573_();
                if (tag.m_128454_(NEXT_SPEECH) <= now) {
                    speak(player, resident, true);
                }
            } else {
                // With training false, speak returns early while NEXT_SPEECH is still ahead, so
                // most of these rolls stay silent.
                speak(player, resident, false);
            }
        }
    }

    /**
     * Tries to pair this resident with a random eligible neighbour. The cooldown is re-armed to
     * 1200 to 1599 ticks ahead before the one-in-three roll, so a failed roll still uses up the
     * wait.
     */
    private static void villageSocial(ServerPlayer player, CompanionEntity speaker, java.util.List<CompanionEntity> residents, long now) {
        CompoundTag tag = speaker.getPersistentData();
        if (!VillageCompanionConfig.TRAINING_ENABLED.get() || now < tag.m_128454_(SOCIAL_NEXT) || speaker.isBabyGrowthStage() || speaker.isSparring() || speaker.isKnockedOut() || speaker.m_5448_() != null || speaker.getVillageTrainingMode() != 0 || SettlementCompanionSpar.isSparring(speaker)) {
            return;
        }
        tag.m_128356_(SOCIAL_NEXT, now + 1200L + player.m_217043_().m_188503_(400));
        if (player.m_217043_().m_188503_(3) != 0) {
            return;
        }

        // Partners must share the speaker's village id and be within 12 blocks (144 is the squared
        // distance). They must also be unowned, not babies, and free of targets, spars and
        // training.
        java.util.List<CompanionEntity> candidates = residents.stream()
                .filter(c -> c != speaker && c.getOwnerUUID() == null && !c.isBabyGrowthStage() && c.getPersistentData().m_128461_("DMZVillageId").equals(tag.m_128461_("DMZVillageId")) && c.m_20280_(speaker) < 144.0D && !c.isSparring() && !c.isKnockedOut() && c.m_5448_() == null && c.getVillageTrainingMode() == 0 && !SettlementCompanionSpar.isSparring(c))
                .toList();
        if (candidates.isEmpty()) {
            return;
        }

        CompanionEntity friend = candidates.get(player.m_217043_().m_188503_(candidates.size()));

        // Personality shifts how likely a resident is to ask and how likely the
        // friend is to accept: hotheaded and prideful residents lean towards
        // sparring, shy and calm ones away from it.
        String speakerPersonality = personality(speaker);
        String friendPersonality = personality(friend);
        // One attempt in three is a spar, which also needs auto sparring enabled. A child speaker
        // then goes ahead only one time in four.
        boolean spar = player.m_217043_().m_188503_(3) == 0;
        if (spar) {
            if (!VillageCompanionConfig.AUTO_SPARRING.get()) return;
            // Child residents only rarely start a spar.
            if (speaker.isChildGrowthStage() && player.m_217043_().m_188503_(4) != 0) return;
        }
        // Ask chance in percent. A hotheaded speaker spars at 35 + 28 = 63, a calm one at 35 - 23
        // = 12, and a shy or calm speaker keeps 55 for training. Matching uses substrings, so
        // "hotheaded" matches "hothead", and a personality holding two keywords gets both
        // adjustments.
        int askChance = spar ? 35 : 55;
        if (speakerPersonality.contains("hothead") || speakerPersonality.contains("pride")) askChance += spar ? 28 : 6;
        if (speakerPersonality.contains("shy") || speakerPersonality.contains("calm")) askChance -= spar ? 23 : 0;
        if (player.m_217043_().m_188503_(100) >= askChance) return;

        speaker.setVillageSpeech(spar ? "Want to test our strength?" : "Want to train together?", 80L);
        int accept = spar ? 40 : 58;
        if (friendPersonality.contains("hothead") || friendPersonality.contains("pride")) accept += spar ? 33 : 12;
        if (friendPersonality.contains("shy") || friendPersonality.contains("calm")) accept -= spar ? 25 : 4;
        if (friend.isChildGrowthStage() && spar) accept -= 24;
        if (friend.isTeenGrowthStage() && spar) accept -= 7;
        // The accept chance is clamped to 5..95. For example, a shy child asked to spar gets 40 -
        // 25 - 24 = -9, which is raised to 5.
        if (player.m_217043_().m_188503_(100) >= Math.max(5, Math.min(95, accept))) {
            // Decline with a personality-flavoured refusal.
            friend.setVillageSpeech(friendPersonality.contains("shy") ? "Maybe another time." : friendPersonality.contains("pride") ? "I have better things to do." : "Not right now, thanks.", 80L);
            return;
        }

        friend.setVillageSpeech(spar ? "All right! Let's spar!" : "Sure, let's practice!", 80L);
        if (spar) {
            SettlementCompanionSpar.startVillageAutonomous(player, speaker, friend);
        } else {
            // Both residents get the same end time and mode 1. Their nonzero mode then keeps both
            // out of further pairing until the session ends.
            long until = now + VillageCompanionConfig.TRAINING_DURATION.get() * 20L;
            speaker.getPersistentData().m_128356_(TRAIN_END, until);
            friend.getPersistentData().m_128356_(TRAIN_END, until);
            // Both practise in mode 1 (punch drills).
            speaker.setVillageTrainingMode(1);
            friend.setVillageTrainingMode(1);
            speaker.m_21573_().m_26573_();
            friend.m_21573_().m_26573_();
        }
    }

    /**
     * Lower-cased with Locale.ROOT so matching the lowercase keywords does not depend on the
     * server's default locale.
     */
    private static String personality(CompanionEntity entity) {
        return entity.getPersistentData().m_128461_("DMZPersonality").toLowerCase(Locale.ROOT);
    }

    /**
     * Keeps the player with the smallest squared distance across the resident's level; the first
     * one wins on ties. It returns null when the level has no players, and the caller's equals
     * then fails, so no one handles the resident.
     */
    private static UUID nearestPlayer(CompanionEntity resident) {
        ServerPlayer best = null;
        double distance = Double.MAX_VALUE;
        for (ServerPlayer candidate : ((ServerLevel) resident.m_9236_()).m_6907_()) {
            double current = candidate.m_20280_(resident);
            if (current < distance) {
                best = candidate;
                distance = current;
            }
        }
        return best == null ? null : best.m_20148_();
    }

    /**
     * Shows a personality line as the resident's bubble and sends it to the player's chat.
     * training skips the resident's timer but not the 32-block limit or the player cooldown. On
     * success the resident's timer moves min..max seconds ahead and the player is silenced for 160
     * ticks, so several residents cannot talk to one player back to back.
     */
    private static void speak(ServerPlayer player, CompanionEntity resident, boolean training) {
        if (!VillageCompanionConfig.AMBIENT_DIALOGUE.get() || !CompanionChatSettings.isRpEnabled(player)) {
            return;
        }
        CompoundTag tag = resident.getPersistentData();
        long now = player.m_284548_().m_46467_();
        if (tag.m_128454_(NEXT_SPEECH) > now && !training) {
            return;
        }
        if (player.m_20280_(resident) > 32.0D * 32.0D) {
            return;
        }
        // Per-player cooldown between ambient lines; retry shortly.
        if (player.getPersistentData().m_128454_(PLAYER_SPEECH) > now) {
            tag.m_128356_(NEXT_SPEECH, now + 100L);
            return;
        }

        // Unlike villageSocial, these switches need exact values: "hothead" alone falls to the
        // default line.
        String personality = resident.getPersistentData().m_128461_("DMZPersonality").toLowerCase(Locale.ROOT);
        String line;
        if (training) {
            line = switch (personality) {
                case "shy" -> "I guess I should train...";
                case "hotheaded" -> "Time I train!";
                case "calm" -> "A little practice keeps the mind sharp.";
                case "prideful" -> "I'll be the strongest in this village.";
                case "playful" -> "Watch these moves!";
                default -> "A little training never hurts!";
            };
        } else {
            line = switch (personality) {
                case "shy" -> "I wonder how everyone is doing today...";
                case "hotheaded" -> "I could use some action around here!";
                case "calm" -> "It's peaceful around the village today.";
                case "prideful" -> "This village is in capable hands.";
                case "playful" -> "Wonder what's going on around the village?";
                default -> "Hope everyone's having a good day!";
            };
            // One time in three, use a line for the time of day instead.
            if (player.m_217043_().m_188503_(3) == 0) {
                // Day time is folded to 0..23999. Below 6000 gives morning lines, below 12000
                // afternoon lines, and the rest evening lines.
                long dayTime = player.m_284548_().m_46468_() % 24000L;
                if (dayTime < 6000L) {
                    line = switch (personality) {
                        case "shy" -> "It's nice when our streets are quiet in the morning.";
                        case "hotheaded" -> "Morning already? Let's get moving!";
                        case "calm" -> "The morning air around the village is refreshing.";
                        case "prideful" -> "Another morning to keep this village thriving.";
                        case "playful" -> "I wonder who's awake already!";
                        default -> "Good morning! Have you seen the neighbors?";
                    };
                } else if (dayTime < 12000L) {
                    line = switch (personality) {
                        case "shy" -> "I like watching the villagers go about their day.";
                        case "hotheaded" -> "Too quiet! I hope nothing's sneaking up on us.";
                        case "calm" -> "Everyone seems settled into their afternoon routines.";
                        case "prideful" -> "Our village deserves the best defenders.";
                        case "playful" -> "I should see what the others are up to!";
                        default -> "I wonder what everyone is doing around the village.";
                    };
                } else {
                    line = switch (personality) {
                        case "shy" -> "I hope everyone gets home safely tonight.";
                        case "hotheaded" -> "Anyone causing trouble tonight will answer to me!";
                        case "calm" -> "The village is peaceful beneath the evening sky.";
                        case "prideful" -> "I won't let anything threaten our village at night.";
                        case "playful" -> "I hope we can tell stories before bed!";
                        default -> "Hope the villagers have a peaceful night.";
                    };
                }
            }
        }

        int min = VillageCompanionConfig.SPEECH_MIN_INTERVAL.get();
        int max = Math.max(min, VillageCompanionConfig.SPEECH_MAX_INTERVAL.get());
        tag.m_128356_(NEXT_SPEECH, now + min * 20L + player.m_217043_().m_188503_((max - min) * 20 + 1));
        player.getPersistentData().m_128356_(PLAYER_SPEECH, now + 160L);

        // The bubble duration is configured in seconds and converted to ticks.
        resident.setVillageSpeech(line, VillageCompanionConfig.SPEECH_BUBBLE_DURATION.get() * 20L);

        // Also send the line to the player's chat.
        player.m_213846_(CompanionSpeechFormatter.message(
                resident.getCompanionDisplayName(), line, CompanionSpeechFormatter.colorFor(resident)));
    }
}
