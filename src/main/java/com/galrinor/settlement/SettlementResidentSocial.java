/*
 * Runs idle social behaviour for settlement residents from a per-tick call. tick first checks the
 * companion, then continues an ongoing conversation, tries a solo seat, hands off to
 * SettlementSocialActivities, or picks a nearby partner, in that order. Conversation state lives
 * in the initiator's persistent tag under PREFIX keys: partner id, deadline, stage, scene,
 * next-line time and whether to resume wandering. cancel is the shared teardown for that state.
 * available decides both whether the initiator may sit and which candidates may be picked as
 * partners, and opener, reply and closer pick lines from bond, personality, weather and job.
 */
package com.galrinor.settlement;

import com.galrinor.chat.CompanionLifeDialogue;
import com.galrinor.chat.CompanionSpeechFormatter;
import com.galrinor.entity.CompanionEntity;

import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

/**
 * Resident small talk: pairs nearby free residents for a short scripted conversation,
 * or lets a wandering resident sit down for a moment.
 */
public final class SettlementResidentSocial {

    /**
     * Every conversation key is built by appending to this prefix, so tick and cancel must use
     * identical suffixes; renaming it leaves keys already written on residents unread.
     */
    private static final String PREFIX = "DMZSettlementSocial";

    private SettlementResidentSocial() {}

    /**
     * A companion without a resident record counts as not a guard, and the job comparison ignores
     * case. Guards are kept out of all social behaviour here, both as initiators in tick and as
     * partners through available.
     */
    public static boolean isGuard(ServerLevel level, CompanionEntity companion) {
        SettlementResidentData.Resident resident = SettlementResidentData.get(level.m_7654_())
                .getResident(companion.m_20148_());
        return resident != null && "guard".equalsIgnoreCase(resident.job());
    }

    /**
     * Called when tick bails out, when a partner is lost and when a conversation finishes, so it
     * must work whether or not a conversation was ever started.
     */
    public static void cancel(CompanionEntity companion) {
        CompoundTag data = companion.getPersistentData();
        data.m_128473_(PREFIX + "Partner");
        data.m_128473_(PREFIX + "Until");
        data.m_128473_(PREFIX + "DialogueNext");
        data.m_128473_(PREFIX + "DialogueStage");
        data.m_128473_(PREFIX + "Scene");
        // The flag is read before its key is cleared, since it is the only record that the partner
        // scan turned wandering off; losing it would leave the resident standing still after the
        // chat.
        boolean resumeWander = data.m_128471_(PREFIX + "RestoreWander");
        data.m_128473_(PREFIX + "RestoreWander");
        // Persistent job/follow/home targets supersede chat; restore wander only if
        // no other system has acquired control of this resident.
        if (resumeWander && !companion.isCompanionDead() && !companion.isKnockedOut()
                && !companion.isSparring() && companion.m_5448_() == null
                && !data.m_128471_("DMZSettlementGoWork") && !data.m_128471_("DMZSettlementGoHome")
                && !data.m_128471_("DMZSettlementFollow")) {
            companion.setWandering(true);
        }
    }

    /**
     * Returns true while the resident is occupied socially this tick (walking to a partner,
     * talking, sitting down or in a started activity), and false when it is free for other
     * behaviour. Blocking checks come first, then the ongoing conversation, then the cooldown, so
     * a conversation keeps running even while the cooldown is pending.
     */
    public static boolean tick(CompanionEntity companion, ServerLevel level) {
        CompoundTag data = companion.getPersistentData();
        // Any competing state ends the conversation at once: rescue, guard job, no owner, the
        // level and companion checks here, staying, sparring, meditating, knock-out, death,
        // follow, home or work orders, and gate travel. Calling cancel here keeps chat state from
        // running underneath another system.
        if (data.m_128471_("DMZSettlementRescuing") || isGuard(level, companion)
                || companion.getOwnerUUID() == null || level.m_46462_()
                || companion.m_5803_() || companion.isStaying()
                || companion.isSparring() || companion.isMeditating() || companion.isKnockedOut()
                || companion.isCompanionDead() || data.m_128471_("DMZSettlementFollow")
                || data.m_128471_("DMZSettlementGoHome") || data.m_128471_("DMZSettlementGoWork")
                || SettlementGateNavigation.busy(companion)
                || data.m_128471_("DMZRancherGateTravel") || data.m_128471_("DMZFarmerGateTravel")) {
            cancel(companion);
            return false;
        }

        long now = level.m_46467_();
        // A stored partner means a conversation is in progress. The partner is looked up by UUID
        // among companions found around this one, so a partner outside that search area counts as
        // gone.
        if (data.m_128403_(PREFIX + "Partner")) {
            CompanionEntity partner = null;
            for (CompanionEntity candidate : level.m_45976_(CompanionEntity.class,
                    companion.m_20191_().m_82400_(22.0D))) {
                if (candidate.m_20148_().equals(data.m_128342_(PREFIX + "Partner"))) {
                    partner = candidate;
                    break;
                }
            }
            // The conversation is dropped if the partner is missing or fails m_6084_, the Until
            // deadline has passed, the partner is no longer available, or the owners differ. The
            // retry cooldown here starts at 200 ticks, shorter than the 500-tick base used after a
            // finished chat.
            if (partner == null || !partner.m_6084_() || now >= data.m_128454_(PREFIX + "Until")
                    || !available(level, partner) || !partner.getOwnerUUID().equals(companion.getOwnerUUID())) {
                cancel(companion);
                data.m_128356_("DMZSettlementSocialNext", now + 200L + level.f_46441_.m_188503_(300));
                return false;
            }
            // Outside talking range the initiator walks toward the partner and returns true, so
            // other behaviour stays off while it approaches. Gate routing is tried first, and the
            // direct path at speed 0.85 is used only when route returns false.
            if (companion.m_20280_(partner) > 6.25D) {
                // Stop wandering and walk toward the partner, re-pathing when idle
                // or every few seconds.
                if (companion.isWandering()) {
                    companion.setWandering(false);
                }
                // The repath is issued only when m_26571_ holds or f_19797_ is a multiple of 60,
                // so path requests are not repeated on every tick.
                if ((companion.m_21573_().m_26571_() || companion.f_19797_ % 60 == 0)
                        && !SettlementGateNavigation.route(companion, level, partner.m_20183_())) {
                    companion.m_21573_().m_5624_(partner, 0.85D);
                }
                return true;
            }
            // Once in range, this side stops its own navigation and drives the look control of
            // both entities, so the partner faces the speaker without running any conversation
            // logic of its own.
            companion.m_21573_().m_26573_();
            companion.m_21563_().m_24960_(partner, 30.0F, 30.0F);
            partner.m_21563_().m_24960_(companion, 30.0F, 30.0F);
            // The stage goes from 0 to 3: the initiator opens, the partner answers, the initiator
            // closes, and stage 3 records the result and ends the chat. The first line plays on
            // arrival tick T, because DialogueNext starts at the pick time. Later lines come at
            // T+48 and T+96, and the chat ends at T+144. All of this, walking included, must fit
            // inside the 600-tick Until window counted from the pick.
            int stage = data.m_128451_(PREFIX + "DialogueStage");
            if (now >= data.m_128454_(PREFIX + "DialogueNext")) {
                if (stage == 0) {
                    CompanionSpeechFormatter.speakNearby(companion,
                            CompanionLifeDialogue.scene(companion, data.m_128451_(PREFIX + "Scene"), 0),
                            24.0D);
                } else if (stage == 1) {
                    CompanionSpeechFormatter.speakNearby(partner,
                            CompanionLifeDialogue.scene(partner, data.m_128451_(PREFIX + "Scene"), 1),
                            24.0D);
                } else if (stage == 2) {
                    CompanionSpeechFormatter.speakNearby(companion,
                            CompanionLifeDialogue.scene(companion, data.m_128451_(PREFIX + "Scene"), 2),
                            24.0D);
                } else {
                    // The relationship update happens only here, once per finished conversation,
                    // with both UUIDs and the current time; conversations that are cut off record
                    // nothing.
                    SettlementRelationshipData.get(level.m_7654_()).socialConversation(
                            level.m_7654_(), companion.m_20148_(), partner.m_20148_(), now);
                    cancel(companion);
                    data.m_128356_("DMZSettlementSocialNext", now + 500L + level.f_46441_.m_188503_(450));
                    return false;
                }
                data.m_128405_(PREFIX + "DialogueStage", stage + 1);
                data.m_128356_(PREFIX + "DialogueNext", now + 48L);
            }
            return true;
        }

        // This cooldown gates solo seating, activities and the partner search. Every path that
        // ends or skips a search writes it, so a resident does not retry on every tick.
        if (now < data.m_128454_("DMZSettlementSocialNext")) return false;

        // Occasionally let a free, wandering resident sit down at a table or bed on its own.
        if (available(level, companion) && companion.isWandering()
                && now >= data.m_128454_(PREFIX + "SoloSeatNext")
                && level.f_46441_.m_188503_(5) == 0) {
            // SoloSeatNext moves forward by at least 4000 ticks before the attempt, so a failed
            // seat search still waits out the full delay.
            data.m_128356_(PREFIX + "SoloSeatNext", now + 4000L + level.f_46441_.m_188503_(4200));
            // Two of the three possible draws pick dining, one picks rest; the same choice decides
            // the spoken line.
            boolean dining = level.f_46441_.m_188503_(3) != 0;
            if (CompanionBedSitting.trySitNearby(companion, dining)) {
                CompanionSpeechFormatter.speakNearby(companion,
                        CompanionLifeDialogue.line(companion, dining ? "dining" : "rest"), 18.0D);
                return true;
            }
        }

        // Group activities get first claim before any pairing. When one starts, the cooldown is
        // not advanced here.
        if (SettlementSocialActivities.tryStart(companion, level)) return true;

        // Cooldown before the next attempt; only one in three attempts scans for a partner.
        data.m_128356_("DMZSettlementSocialNext", now + 500L + level.f_46441_.m_188503_(800));
        if (level.f_46441_.m_188503_(3) != 0) return false;
        // Candidates must pass available, share the owner, not already hold a partner key of their
        // own, and have an m_20280_ value above 4.0 against this companion.
        List<CompanionEntity> others = level.m_6443_(CompanionEntity.class,
                companion.m_20191_().m_82400_(16.0D),
                candidate -> candidate != companion && candidate.m_6084_() && available(level, candidate)
                        && companion.getOwnerUUID().equals(candidate.getOwnerUUID())
                        && candidate.m_20280_(companion) > 4.0D
                        && !candidate.getPersistentData().m_128403_(PREFIX + "Partner"));
        if (others.isEmpty()) return false;
        // The partner is picked at random from the filtered list; the random index stays below
        // others.size(), and the empty case has already returned.
        CompanionEntity partner = others.get(level.f_46441_.m_188503_(others.size()));
        data.m_128362_(PREFIX + "Partner", partner.m_20148_());
        // Until bounds the whole conversation, walk included, at 600 ticks from now.
        data.m_128356_(PREFIX + "Until", now + 600L);
        data.m_128405_(PREFIX + "DialogueStage", 0);
        // The scene index is drawn below sceneCount, so CompanionLifeDialogue.scene receives a
        // valid scene for all three lines.
        data.m_128405_(PREFIX + "Scene",
                level.f_46441_.m_188503_(CompanionLifeDialogue.sceneCount()));
        data.m_128356_(PREFIX + "DialogueNext", now);
        // The current wander state is remembered before wandering is switched off, so cancel can
        // turn it back on later.
        data.m_128379_(PREFIX + "RestoreWander", companion.isWandering());
        if (companion.isWandering()) companion.setWandering(false);
        return true;
    }

    /**
     * Bond comes from the settlement relationship data for the ordered pair of UUIDs.
     */
    private static int bond(ServerLevel level, CompanionEntity first, CompanionEntity second) {
        return SettlementRelationshipData.get(level.m_7654_()).bond(first.m_20148_(), second.m_20148_());
    }

    private static String choose(ServerLevel level, String... lines) {
        // The random index is bounded by the array length, so any returned line is in range; every
        // call site passes at least three lines.
        return lines[level.f_46441_.m_188503_(lines.length)];
    }

    /** Openers use the speaker's personality. Close bonds get a warmer vocabulary. */
    private static String opener(CompanionEntity speaker, CompanionEntity partner, ServerLevel level) {
        // The personality is lower-cased, so stored casing does not matter; unknown or empty
        // values fall to the default lists.
        int closeness = bond(level, speaker, partner);
        String personality = speaker.getPersistentData().m_128461_("DMZPersonality").toLowerCase(Locale.ROOT);

        // Bond 75 and up uses close lists by personality; 55 to 74 ignores personality; below 55
        // uses the personality lists again. For example, bond 80 with "Shy" gives the close shy
        // list, and bond 60 gives the generic list. "lazy" has a list only below 55, so a lazy
        // resident at bond 75 gets the default close lines.
        if (closeness >= 75) {
            return switch (personality) {
                case "shy" -> choose(level,
                        "It's really nice to see you again.",
                        "I've been hoping we'd get to talk.",
                        "Mind if I stay a little while?");
                case "aggressive", "hotheaded" -> choose(level,
                        "There you are! How's it going?",
                        "Come on, tell me what's new!",
                        "Haven't seen you enough today!");
                case "prideful", "confident", "competitive" -> choose(level,
                        "Hey! Still keeping up with me?",
                        "Ready for another challenge sometime?",
                        "Good to see my favorite rival.");
                default -> choose(level,
                        "Hey, friend! How's everything?",
                        "I'm glad I caught you today!",
                        "Got a minute to catch up?",
                        "It's always good talking with you.");
            };
        }

        if (closeness >= 55) {
            return choose(level,
                    "Hey! How's your day going?",
                    "Good to see you again!",
                    "What have you been up to?",
                    "Anything fun happen today?");
        }

        return switch (personality) {
            case "shy" -> choose(level,
                    "Um... got a moment?",
                    "Hello... how've you been?",
                    "It's nice to see you.",
                    "Mind if I ask how you're doing?");
            case "aggressive", "hotheaded" -> choose(level,
                    "Hey! How's it going?",
                    "You seen anything exciting today?",
                    "What's new around here?",
                    "Anyone up for a challenge today?");
            case "prideful", "confident", "competitive" -> choose(level,
                    "You keeping busy?",
                    "How's your training coming along?",
                    "Anything interesting happening?",
                    "Made any progress lately?");
            case "lazy" -> choose(level,
                    "Oh, hey. Taking a break too?",
                    "Finally, a quiet moment.",
                    "Been a long day, huh?");
            default -> choose(level,
                    "How's your day going?",
                    "Hey, what have you been up to?",
                    "Nice to catch you out here.",
                    "Everything going alright?",
                    "Hey, got a moment?");
        };
    }

    /** Replies depend on bond, weather, personality and the speaker's job. */
    private static String reply(CompanionEntity speaker, CompanionEntity partner, ServerLevel level) {
        int closeness = bond(level, speaker, partner);
        String personality = speaker.getPersistentData().m_128461_("DMZPersonality").toLowerCase(Locale.ROOT);

        // Checks run in order. Bond 90 or more always gives warm lines. Bond 55 to 89 gives
        // friendly lines only when the boolean draw is true. Otherwise the m_46471_ weather lines,
        // then shy, then prideful, then job lines apply.
        if (closeness >= 90) {
            return choose(level,
                    "Better now that you're here!",
                    "You always know when to check in.",
                    "Honestly? It's been a good day, my friend.",
                    "Remember that training session? We should do it again.");
        }

        if (closeness >= 55 && level.f_46441_.m_188499_()) {
            return choose(level,
                    "Always nice running into you.",
                    "Not bad! We should hang out more.",
                    "Pretty good. I was just thinking about our last chat.",
                    "I'm doing great! How about you?");
        }

        SettlementResidentData.Resident resident = SettlementResidentData.get(level.m_7654_())
                .getResident(speaker.m_20148_());
        // A resident with no record is treated as job "resident", which falls to the default job
        // lines.
        String job = resident == null ? "resident" : resident.job().toLowerCase(Locale.ROOT);

        if (level.m_46471_()) {
            return choose(level,
                    "I'm staying out of this rain if I can.",
                    "Could use some sunshine, honestly.",
                    "This weather keeps slowing me down.");
        }

        if ("shy".equals(personality)) {
            return choose(level,
                    "It's been quiet. I don't mind that.",
                    "Pretty good... just taking things slowly.",
                    "I'm glad you came over to talk.");
        }

        // Only "prideful" gets a reply list of its own; "confident" and "competitive", grouped
        // with it in opener, fall through to the job lines.
        if ("prideful".equals(personality)) {
            return choose(level,
                    "Making good progress, naturally.",
                    "Better than yesterday, that's for sure.",
                    "I've been keeping myself sharp.");
        }

        return switch (job) {
            case "farmer" -> choose(level,
                    "The harvest looks better this time around.",
                    "I got the crops replanted. Feels good.",
                    "Busy in the fields, but things are growing.");
            case "rancher" -> choose(level,
                    "The livestock have been keeping me on my toes.",
                    "The animals are doing well today.",
                    "I finally got a quiet moment away from the pens.");
            case "fisherman" -> choose(level,
                    "The fish are biting today!",
                    "I caught a decent haul earlier.",
                    "I could spend all day by that water.");
            case "cook" -> choose(level,
                    "Made a fresh batch of food earlier.",
                    "The kitchen's busy, but I'm enjoying it.",
                    "If you're hungry, there's plenty to eat.");
            case "lumberjack" -> choose(level,
                    "Got some good timber stacked up.",
                    "The trees have kept me moving all morning.",
                    "Feels good to get outside and work.");
            default -> choose(level,
                    "It's been nice having everyone around.",
                    "Pretty good. I had some time to relax.",
                    "Not bad! What have you been up to?",
                    "Just enjoying a quiet day in the settlement.");
        };
    }

    private static String closer(CompanionEntity speaker, CompanionEntity partner, ServerLevel level) {
        // Bond 75 is the same cut-off as the close openers, so the warmer closings match warmer
        // openings.
        if (bond(level, speaker, partner) >= 75) {
            return choose(level,
                    "Let's catch up again soon!",
                    "Come find me if you need anything.",
                    "You always brighten my day.",
                    "Glad we're on the same team.");
        }

        return choose(level,
                "Sounds like you've had a full day.",
                "That's good to hear!",
                "Maybe I'll come by later.",
                "Glad things are going well.",
                "You've given me something to think about.",
                "We should catch up again sometime.",
                "Well, I'll see you around!",
                "Thanks for the conversation.");
    }

    private static boolean available(ServerLevel level, CompanionEntity candidate) {
        CompoundTag tag = candidate.getPersistentData();
        // Rejects residents in rescue, non-residents, and anyone resting, staying, knocked out,
        // dead, sparring, meditating, under a follow, home or work order, or busy at a gate.
        if (tag.m_128471_("DMZSettlementRescuing")
                || !SettlementCompanionManager.isResident(level.m_7654_(), candidate.m_20148_())
                || candidate.m_5803_() || candidate.isStaying() || candidate.isKnockedOut()
                || candidate.isCompanionDead() || candidate.isSparring() || candidate.isMeditating()
                || tag.m_128471_("DMZSettlementFollow") || tag.m_128471_("DMZSettlementGoHome")
                || tag.m_128471_("DMZSettlementGoWork")
                || SettlementGateNavigation.busy(candidate)) return false;
        SettlementResidentData.Resident resident = SettlementResidentData.get(level.m_7654_())
                .getResident(candidate.m_20148_());
        // Guards and companions without a resident record are never offered as partners.
        if (resident == null || "guard".equalsIgnoreCase(resident.job())) return false;
        // A resident counts as working until the latest of its five job deadlines. For example,
        // with RancherWorkingUntil 1200 and the others 0, the maximum is 1200, so the resident
        // becomes available from tick 1200.
        long active = Math.max(tag.m_128454_("DMZRancherWorkingUntil"),
                Math.max(tag.m_128454_("DMZFishermanWorkingUntil"),
                Math.max(tag.m_128454_("DMZCookWorkingUntil"),
                Math.max(tag.m_128454_("DMZFarmerWorkingUntil"),
                tag.m_128454_("DMZLumberjackWorkingUntil")))));
        return level.m_46467_() >= active;
    }
}
