/*
 * Picks a chat reply for a companion from what the player typed, or returns null when nothing
 * fits. createResponse checks the inputs and first lets CompanionLifeInteraction.answer respond.
 * It then tests keyword groups in a fixed order with containsAny. The first group that matches
 * builds a list of candidate lines, shaped by the DMZPersonality value, the relationship score,
 * health, energy or usesFeminineModel, and passes it to choose. choose keeps a per-companion
 * history of up to six recent replies in RECENT_RESPONSES, so lines said recently are skipped
 * while unused ones remain. Four topic branches store a DMZSocialTopic value that a later
 * follow-up question reads back in explanation.
 */
package com.galrinor.chat;

import com.galrinor.entity.CompanionEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only static members; the private constructor blocks instances, and the only shared state
 * is RECENT_RESPONSES.
 */
public final class CompanionConversationEngine {
    /**
     * Maps each companion's m_20148_ id to its most recently chosen replies, oldest first. An
     * entry is created on the companion's first choose call and is trimmed to six lines here.
     */
    private static final ConcurrentHashMap<UUID, ArrayDeque<String>> RECENT_RESPONSES = new ConcurrentHashMap<>();

    private CompanionConversationEngine() {}

    /**
     * Returns the first reply whose branch matches, or null for missing input, a failed m_9236_ or
     * m_20280_ check, or text that no branch recognises. normalizedText must already be lowercase
     * with punctuation removed, because containsAny lowercases only the phrases. Branch order
     * settles overlaps: "hey what should we do" reaches the plans branch before the greeting
     * branch.
     */
    public static String createResponse(ServerPlayer player, CompanionEntity companion, String normalizedText) {
        // A blank message never reaches the keyword checks, so no topic is written and no history
        // entry is added.
        if (player == null || companion == null || normalizedText == null || normalizedText.isBlank()) {
            return null;
        }

        // Both conditions must pass. m_9236_ must return the same object for companion and player,
        // compared by reference, and m_20280_ must be at most 256.0. A value of exactly 256.0
        // still continues.
        if (companion.m_9236_() != player.m_9236_() || companion.m_20280_(player) > 256.0D) {
            return null;
        }

        // A reply from CompanionLifeInteraction takes precedence over every keyword branch below;
        // the keyword matching runs only when it returns null.
        String livingResponse = CompanionLifeInteraction.answer(player, companion, normalizedText);
        if (livingResponse != null) {
            return livingResponse;
        }

        // The topic is recorded before choosing, so a later "why do you say that" is answered on
        // the same subject through explanation.
        if (containsAny(normalizedText, "what should we do", "what should i do", "what should we work on", "what should i work on", "any plans for today", "what are our plans", "what do you wanna do", "what do you want to do", "what should we focus on", "what should i focus on")) {
            // The key and value given to m_128359_ must match the strings that explanation
            // compares against what m_128461_ returns for DMZSocialTopic.
            companion.getPersistentData().m_128359_("DMZSocialTopic", "plans");
            return choose(companion, plans(companion));
        }

        // The short phrase "our base" is enough to land here, so "what about our base" gets base
        // lines. A message that matches both the plans and base phrases is handled by the plans
        // branch above.
        if (containsAny(normalizedText, "work on the base", "build our base", "fix up the base", "improve the base", "build a house", "what about the base", "our base")) {
            companion.getPersistentData().m_128359_("DMZSocialTopic", "base");
            return choose(companion, base(companion));
        }

        if (containsAny(normalizedText, "training too much", "train too much", "take a break", "need a break", "too much training", "tired of training", "should we rest", "want to rest")) {
            companion.getPersistentData().m_128359_("DMZSocialTopic", "rest");
            return choose(companion, rest(companion));
        }

        // This group is checked before the explanation and relationship groups, so "what do you
        // think of this village" never reaches the "what do you think of me" group.
        if (containsAny(normalizedText, "what do you think of this village", "what do you think of the village", "look at this village", "this village", "nearby village")) {
            companion.getPersistentData().m_128359_("DMZSocialTopic", "village");
            return choose(companion, village(companion));
        }

        // Follow-up questions write no topic, so the stored DMZSocialTopic survives and repeated
        // "tell me more" keeps drawing from the same subject.
        if (containsAny(normalizedText, "why do you think that", "why do you say that", "what do you mean", "why that", "tell me more", "why though", "really why")) {
            return choose(companion, explanation(companion));
        }

        if (containsAny(normalizedText, "sounds good", "lets do that", "good idea", "i agree", "alright lets do it", "okay lets do that")) {
            return choose(companion, agreement(companion));
        }

        // This group is checked before the day group. "how are you" is not a substring of "how was
        // your day", so the two groups do not collide.
        if (containsAny(normalizedText, "how are you feeling", "how do you feel", "how are you", "howre you", "are you okay", "are you alright", "you okay", "you alright", "how are things", "howre things")) {
            return choose(companion, feelingResponses(companion));
        }

        if (containsAny(normalizedText, "how was your day", "hows your day", "how is your day", "how has your day been", "having a good day")) {
            return choose(companion, dayResponses(companion));
        }

        // Activity replies skip choose, so they bypass the repeat history and depend only on the
        // companion's current flags.
        if (containsAny(normalizedText, "what are you doing", "whatre you doing", "what are you up to", "whatre you up to", "whatcha doing")) {
            return currentActivityResponse(companion);
        }

        if (containsAny(normalizedText, "do you like me", "what do you think of me", "how do you feel about me", "what am i to you", "what do i mean to you")) {
            return choose(companion, relationshipResponses(companion));
        }

        // "love you" alone is enough to match, so "i love you too" and a bare "love you" both land
        // here.
        if (containsAny(normalizedText, "i love you", "love you")) {
            return choose(companion, loveResponses(companion));
        }

        if (containsAny(normalizedText, "i missed you", "missed you", "i miss you", "miss you")) {
            return choose(companion, missedYouResponses(companion));
        }

        // The shorter entries "thanks" and "thank you" already cover the longer ones in this
        // group.
        if (containsAny(normalizedText, "thank you", "thanks", "thank you so much", "thanks a lot", "i appreciate it", "appreciate it")) {
            return choose(companion, thanksResponses(companion));
        }

        if (containsAny(normalizedText, "good night", "goodnight", "sleep well", "night night")) {
            return choose(companion, goodNightResponses(companion));
        }

        // This group comes before the greeting group, so "hey good morning" gets morning lines; a
        // bare "morning" also counts.
        if (containsAny(normalizedText, "good morning", "morning")) {
            return choose(companion, goodMorningResponses(companion));
        }

        // The word padding in containsAny keeps "hi" from matching inside "this" and "hey" from
        // matching inside "they".
        if (containsAny(normalizedText, "hello", "hey", "hi", "hiya", "yo")) {
            return choose(companion, greetingResponses(companion));
        }

        if (containsAny(normalizedText, "have you eaten", "did you eat", "are you hungry", "you hungry", "want something to eat")) {
            return choose(companion, foodResponses(companion));
        }

        if (containsAny(normalizedText, "you look nice", "you look good", "you look great", "youre pretty", "you are pretty", "youre beautiful", "you are beautiful", "youre handsome", "you are handsome", "you look beautiful", "you look handsome")) {
            return choose(companion, complimentResponses(companion));
        }

        // Null tells the caller this engine has nothing to say. On this path this class has
        // written no topic and added no history entry.
        return null;
    }

    /**
     * Lowercases the DMZPersonality value with Locale.ROOT, so its stored case does not matter.
     * Any value other than the five named personalities falls through to the default lines of each
     * switch.
     */
    private static String nature(CompanionEntity c) {
        return c.getPersistentData().m_128461_("DMZPersonality").toLowerCase(Locale.ROOT);
    }

    /**
     * Returns a fixed List.of for each personality. choose only reads the list and copies the
     * candidates into its own ArrayList, so these lists are never modified.
     */
    private static List<String> plans(CompanionEntity c) {
        return switch (nature(c)) {
            case "prideful" -> List.of("We could train, but that base of yours could use some work too.", "Improve the base first. A proper fighter needs a proper home.", "We should push our limits today. Unless you're planning to work on our base?", "I want to get stronger. We could build something worth protecting first.", "Let's check our defenses, then find someone worth fighting.");
            case "calm" -> List.of("We could spend today improving the base. There's no need to rush.", "A little training, a little work around home. That sounds balanced.", "Maybe we should restock our supplies before we venture out.", "How about working on our home for a while, then taking a walk?", "If we've been training a lot, we could build something together instead.");
            case "hotheaded" -> List.of("Let's train! Or build something at the base. Just don't make me sit around!", "We should go looking for trouble! After we fix up the base, maybe.", "I vote training. But we could gather supplies and build, too!", "Anything exciting! How about making the base bigger?", "Let's get moving! We can fight, explore, or build. Your call!");
            case "shy" -> List.of("Um... maybe we could work on the base together?", "I wouldn't mind gathering wood for the house, if you want.", "We could train a little. Or just spend time at home.", "Maybe something quiet today? Building sounds nice.", "I'd like to help with the base, if that's okay.");
            case "playful" -> List.of("Let's make the base look awesome! Then we can race somewhere!", "We could build a new room. I call dibs on decorating!", "Explore, train, build... why not do a little of everything?", "What if we make a secret room at the base? Hehe!", "Let's go get materials! Bet I can find wood faster than you!");
            default -> List.of("We could work on the base today! It'd be nice to make it feel more like home.", "Maybe gather supplies, do a little training, then relax together?", "How about making our place bigger? I've got a few ideas!", "We could explore the area or work on the base. What sounds good to you?", "Let's do something together! Building, training, whatever you're in the mood for.");
        };
    }

    private static List<String> base(CompanionEntity c) {
        return switch (nature(c)) {
            case "prideful" -> List.of("At last, a worthy plan. Let's make the base stronger.", "We need better defenses. I won't have our home looking weak.", "Good. Let's build something that can withstand a real attack.");
            case "calm" -> List.of("A good home makes everything else easier. What should we improve first?", "Let's start with storage and supplies. Then we can decorate.", "That sounds worthwhile. We can take our time with it.");
            case "hotheaded" -> List.of("Yeah! Let's make this place huge!", "Finally! I'll gather materials. You pick what we're building!", "A training area would be awesome! We need one of those!");
            case "shy" -> List.of("I'd like that. Maybe we could make it cozier?", "I could gather some wood for us, if you'd like.", "Maybe a garden? Somewhere quiet would be nice.");
            case "playful" -> List.of("Yes! And we should add a secret room!", "I'm picking the decorations! Unless you have better ideas?", "Let's build something ridiculous. A giant tower maybe? Hehe!");
            default -> List.of("I'd love that! What part should we work on?", "We could make a new room or improve the walls.", "Let's gather some materials first. It'll be fun building together!");
        };
    }

    private static List<String> rest(CompanionEntity c) {
        return switch (nature(c)) {
            case "prideful" -> List.of("Rest is fine, as long as we don't get lazy.", "Hmph. Even I know when to take a break.", "Fine. But tomorrow, we're training harder.");
            case "calm" -> List.of("That's a sensible idea. Recovery matters too.", "We don't need to train every moment to improve.", "Let's sit somewhere quiet for a while.");
            case "hotheaded" -> List.of("A break? Already? ...Fine, just a short one!", "I could keep going! But I guess we can eat first.", "Sure, if we do something fun afterward!");
            case "shy" -> List.of("Oh, I'd like that. It's been a busy day.", "Maybe we could just stay home for a bit?", "Thanks for asking. I was getting tired.");
            case "playful" -> List.of("A break! Does that mean snacks?", "Sure! But let's do something fun while we rest.", "Hehe, I was wondering when you'd say that!");
            default -> List.of("A little break sounds great!", "Yeah, we've been doing a lot lately. Let's relax.", "We can always train again tomorrow.");
        };
    }

    private static List<String> village(CompanionEntity c) {
        return switch (nature(c)) {
            case "prideful" -> List.of("The defenses could be better. Someone should keep an eye on this place.", "Hmph. Let's see if anyone here needs a real fighter.", "It looks peaceful. I wonder how long that lasts.");
            case "calm" -> List.of("It seems like a decent place. We should respect the residents.", "Perhaps we can offer help while we're here.", "I wonder how long these people have lived here.");
            case "hotheaded" -> List.of("Wonder if anyone here wants to spar!", "Let's look around! Maybe someone needs help!", "I hope there's something exciting going on!");
            case "shy" -> List.of("It seems nice... maybe we could look around?", "I hope the villagers don't mind us visiting.", "Maybe we can find somewhere quiet to rest.");
            case "playful" -> List.of("Ooh! Let's see what they're selling!", "Bet I can find the market before you!", "Think they'd let us stay for a while? Hehe!");
            default -> List.of("Oh, a village! Maybe someone needs our help.", "Let's look around. It could be fun meeting new people!", "I wonder what everyone here is up to today.");
        };
    }

    /**
     * Reads the last recorded topic and reuses that topic's personality lines. "plans" maps to the
     * base lines, not the plan lines. For example, the topic "rest" with personality "shy" yields
     * the three shy rest lines. With no recognised topic, three neutral lines are returned
     * whatever the personality.
     */
    private static List<String> explanation(CompanionEntity c) {
        String topic = c.getPersistentData().m_128461_("DMZSocialTopic");

        if ("plans".equals(topic) || "base".equals(topic)) {
            return chooseOne(c, base(c));
        }

        if ("rest".equals(topic)) {
            return chooseOne(c, rest(c));
        }

        if ("village".equals(topic)) {
            return chooseOne(c, village(c));
        }

        return List.of("That's just how I see it. What do you think?", "I guess I've been thinking about it lately.", "It's hard to explain. Want to tell me what you think?");
    }

    private static List<String> agreement(CompanionEntity c) {
        return switch (nature(c)) {
            case "prideful" -> List.of("Good. I knew you'd see things my way.", "Then let's get started. No wasting time.", "Heh. That's the right decision.");
            case "calm" -> List.of("Sounds good. We'll take it one step at a time.", "Then it's settled.", "I'm glad we agree.");
            case "hotheaded" -> List.of("YES! Let's go already!", "That's what I'm talking about!", "Finally! I thought you'd never agree!");
            case "shy" -> List.of("Oh, good! I was hoping you'd say that.", "Alright... let's do it together.", "Okay! I'll try my best.");
            case "playful" -> List.of("Hehe! This is gonna be fun!", "Deal! Last one there is a rotten egg!", "Yay! I knew you'd be up for it!");
            default -> List.of("Awesome! Let's do it!", "Great! I'm glad we're doing this together.", "Sounds good to me! Where should we start?");
        };
    }

    /**
     * Returns the given list itself, unchanged; the actual pick happens later in choose.
     */
    private static List<String> chooseOne(CompanionEntity c, List<String> lines) {
        return lines;
    }

    /**
     * A non-positive maximum is treated as a full ratio of 1.0, which avoids dividing by zero.
     * Health takes priority over energy: at 7 of 20 health the ratio is 0.35, so the sore lines
     * are used even if energy is empty.
     */
    private static List<String> feelingResponses(CompanionEntity companion) {
        List<String> responses = new ArrayList<>();
        float maxHealth = companion.m_21233_();
        float health = maxHealth <= 0.0F ? 1.0F : companion.m_21223_() / maxHealth;
        float maxEnergy = companion.getCompanionResources().getMaxEnergy();
        float energy = maxEnergy <= 0.0F ? 1.0F : companion.getCompanionResources().getCurrentEnergy() / maxEnergy;

        // Energy is checked only when the health ratio is above 0.35. At 10 of 40 energy the ratio
        // is exactly 0.25, which still counts as drained.
        if (health <= 0.35F) {
            responses.add("I've definitely felt better. I'm pretty beat up.");
            responses.add("A little sore, honestly. I could use some time to recover.");
        } else if (energy <= 0.25F) {
            responses.add("I'm alright, just a little drained.");
            responses.add("Pretty good, but my energy is running a little low.");
        } else {
            responses.add("I'm pretty good. You?");
            responses.add("I'm doing alright. How about you?");
            responses.add("Good, actually. Thanks for asking.");
        }

        // Relationship lines are added on top of the state lines instead of replacing them. At 80
        // or more with a feminine model, three lines are added, so the three healthy lines become
        // six candidates.
        int relationship = companion.getRelationship();
        if (relationship >= 60) responses.add("I'm good. Better now that you're here.");
        if (relationship >= 80) responses.add(usesFeminineModel(companion) ? "I'm good, sweetheart. How are you feeling?" : "I'm good. You doing alright too?");
        if (relationship >= 80 && usesFeminineModel(companion)) responses.add("Pretty good. You know I like when you check on me.");
        return responses;
    }

    /**
     * Three base lines are always present; scores of 60 and above add one line, and 80 with
     * usesFeminineModel adds another.
     */
    private static List<String> dayResponses(CompanionEntity companion) {
        List<String> responses = new ArrayList<>();
        responses.add("It's been pretty good so far.");
        responses.add("Not bad. We've definitely had busier days.");
        responses.add("Pretty calm, honestly. I can't complain.");
        if (companion.getRelationship() >= 60) responses.add("Better with you around.");
        if (companion.getRelationship() >= 80 && usesFeminineModel(companion)) responses.add("It's been nice. I was hoping we'd get some time together.");
        return responses;
    }

    /**
     * Checks the flags in a fixed priority and returns the first that holds, so a companion that
     * is both farming and following is reported as farming. Joint and shared charging share one
     * line.
     */
    private static String currentActivityResponse(CompanionEntity companion) {
        if (companion.isMiningTripActive()) return "I'm out mining right now.";
        if (companion.isMeditatingWithOwner()) return "I'm meditating with you.";
        if (companion.isMeditatingAlone()) return "I'm meditating on my own for a while.";
        if (companion.isJointCharging() || companion.isSharedCharging()) return "I'm charging with you.";
        if (companion.isSoloCharging()) return "I'm charging my energy.";
        if (companion.isFarming()) return "I'm taking care of the crops.";
        if (companion.isBasicCombatEnabled()) return "I'm keeping an eye on this area.";
        if (companion.isCombatModeEnabled()) return "I'm ready for a fight if you need me.";
        if (companion.isWandering()) return "Just wandering around for a bit.";
        if (companion.isStaying()) return "Just staying here like you asked.";
        if (companion.isFollowEnabled()) return "Just sticking with you.";
        return "Nothing much right now.";
    }

    /**
     * Each threshold is an inclusive lower bound, checked from the top. A score of 60 falls in the
     * trust band and 59 in the friend band. Anything under 20, including negative scores, gets the
     * getting-to-know lines.
     */
    private static List<String> relationshipResponses(CompanionEntity companion) {
        int relationship = companion.getRelationship();
        List<String> responses = new ArrayList<>();
        if (relationship >= 80) {
            if (usesFeminineModel(companion)) {
                responses.add("You mean a lot to me. More than I probably say enough.");
                responses.add("You're my favorite person. Is that answer good enough?");
                responses.add("I think you already know how I feel about you.");
            } else {
                responses.add("You mean a lot to me. I hope you know that.");
                responses.add("We're closer than just friends at this point.");
            }
        } else if (relationship >= 60) {
            responses.add("You're someone I trust a lot.");
            responses.add("You're really important to me.");
        } else if (relationship >= 40) {
            responses.add("I like having you around. You're a good friend.");
            responses.add("I'd say we're pretty good friends.");
        } else if (relationship >= 20) {
            responses.add("I think we're getting along pretty well.");
            responses.add("You're alright. I'm starting to get used to you.");
        } else {
            responses.add("I'm still getting to know you.");
            responses.add("Ask me again once we've spent a little more time together.");
        }
        return responses;
    }

    /**
     * Below 40 only one line exists, so choose keeps offering it even while it sits in the recent
     * history.
     */
    private static List<String> loveResponses(CompanionEntity companion) {
        int relationship = companion.getRelationship();
        List<String> responses = new ArrayList<>();
        if (relationship >= 80) {
            if (usesFeminineModel(companion)) {
                responses.add("I love you too, sweetheart.");
                responses.add("I know. And I love you too.");
                responses.add("You always know how to make me smile.");
            } else {
                responses.add("I love you too.");
                responses.add("You know I feel the same way.");
            }
        } else if (relationship >= 60) {
            responses.add("You really know how to catch me off guard.");
            responses.add("That means a lot to hear.");
        } else if (relationship >= 40) {
            responses.add("That's sweet of you to say.");
            responses.add("Wow. I wasn't expecting that.");
        } else {
            responses.add("That's a pretty big thing to say when we're still getting to know each other.");
        }
        return responses;
    }

    /**
     * Unlike the love group there is no 60 band: scores from 40 to 79 share the same two lines.
     */
    private static List<String> missedYouResponses(CompanionEntity companion) {
        List<String> responses = new ArrayList<>();
        if (companion.getRelationship() >= 80) {
            if (usesFeminineModel(companion)) {
                responses.add("I missed you too. Come here.");
                responses.add("You took long enough. I missed you.");
            } else {
                responses.add("I missed you too.");
                responses.add("Yeah... it is good to see you again.");
            }
        } else if (companion.getRelationship() >= 40) {
            responses.add("I missed having you around too.");
            responses.add("It's good to see you again.");
        } else {
            responses.add("Well, I'm here now.");
        }
        return responses;
    }

    /**
     * The base lines are always present, and extras appear at 60 and at 80 with usesFeminineModel,
     * so a higher score widens the pool instead of replacing it.
     */
    private static List<String> thanksResponses(CompanionEntity companion) {
        List<String> responses = new ArrayList<>();
        responses.add("Anytime.");
        responses.add("Of course.");
        responses.add("You don't have to thank me.");
        if (companion.getRelationship() >= 60) responses.add("You know I've got your back.");
        if (companion.getRelationship() >= 80 && usesFeminineModel(companion)) responses.add("Always, sweetheart.");
        return responses;
    }

    private static List<String> goodNightResponses(CompanionEntity companion) {
        List<String> responses = new ArrayList<>();
        responses.add("Good night. Get some rest.");
        responses.add("Night. Don't stay up too late.");
        if (companion.getRelationship() >= 60) responses.add("Sleep well, okay?");
        if (companion.getRelationship() >= 80 && usesFeminineModel(companion)) responses.add("Good night, sweetheart. Sleep well.");
        return responses;
    }

    /**
     * There is no 60 band here; only the combined check of 80 and usesFeminineModel adds a fourth
     * line.
     */
    private static List<String> goodMorningResponses(CompanionEntity companion) {
        List<String> responses = new ArrayList<>();
        responses.add("Morning.");
        responses.add("Good morning. Sleep alright?");
        responses.add("Morning. Ready for another day?");
        if (companion.getRelationship() >= 80 && usesFeminineModel(companion)) responses.add("Good morning, sleepyhead.");
        return responses;
    }

    /**
     * The remainder of m_46468_ divided by 24000 selects a pair of lines. The ranges 0 to 5999,
     * 12000 to 13999 and 14000 to 22999 each have their own pair. The ranges 6000 to 11999 and
     * 23000 to 23999, and any negative remainder, use the plain pair. For example, 30500 leaves
     * 6500, which gives "Hey!" or "Hi there.".
     */
    private static List<String> greetingResponses(CompanionEntity companion) {
        long time = companion.m_9236_().m_46468_() % 24000L;
        List<String> responses = new ArrayList<>();

        if (time >= 0L && time < 6000L) {
            responses.add("Morning!");
            responses.add("Hey. You're up early.");
        } else if (time >= 12000L && time < 14000L) {
            responses.add("Hey. Nice evening, isn't it?");
            responses.add("Hey there.");
        } else if (time >= 14000L && time < 23000L) {
            responses.add("Hey. Still awake?");
            responses.add("Hi. It's getting pretty late.");
        } else {
            responses.add("Hey!");
            responses.add("Hi there.");
        }

        if (companion.getRelationship() >= 60) responses.add("Hey! Good to see you.");
        if (companion.getRelationship() >= 80 && usesFeminineModel(companion)) responses.add("Hey, you.");
        return responses;
    }

    /**
     * Three base lines are always offered; the 60 and 80-feminine extras put the focus on whether
     * the player has eaten.
     */
    private static List<String> foodResponses(CompanionEntity companion) {
        List<String> responses = new ArrayList<>();
        responses.add("I could eat.");
        responses.add("Maybe a little. What about you?");
        responses.add("I'm alright. Have you eaten?");
        if (companion.getRelationship() >= 60) responses.add("I'm more worried about whether you've eaten.");
        if (companion.getRelationship() >= 80 && usesFeminineModel(companion)) responses.add("I can eat later. You better not be skipping meals again.");
        return responses;
    }

    /**
     * Compliment extras start at 40, lower than in most groups, and the 80 tier with a feminine
     * model adds two lines at once.
     */
    private static List<String> complimentResponses(CompanionEntity companion) {
        List<String> responses = new ArrayList<>();
        responses.add("Thanks. That's nice of you to say.");
        responses.add("Oh? Thank you.");
        if (companion.getRelationship() >= 40) responses.add("You're pretty good at compliments, you know that?");
        if (companion.getRelationship() >= 80 && usesFeminineModel(companion)) {
            responses.add("Careful. Keep talking like that and I might start blushing.");
            responses.add("You really know what to say to a girl.");
        }
        return responses;
    }

    /**
     * Returns true when the character's gender equals "female" ignoring case, or when getBodyType
     * returns 1; either one alone is enough. A null companion or character gives false, and a null
     * gender leaves only the body type check.
     */
    public static boolean usesFeminineModel(CompanionEntity companion) {
        if (companion == null || companion.getCompanionCharacter() == null) return false;
        String gender = companion.getCompanionCharacter().getGender();
        int bodyType = companion.getCompanionCharacter().getBodyType();
        return (gender != null && gender.toLowerCase(Locale.ROOT).equals("female")) || bodyType == 1;
    }

    /**
     * Drops null, blank and recently used lines, then picks uniformly at random from the rest. A
     * single-element list skips the history filter, so its one line stays available. If every line
     * was filtered out, the full list is used again, so a three-line pool whose lines all sit in
     * the history still yields a reply. A null or empty list yields null before any history is
     * touched.
     */
    private static String choose(CompanionEntity companion, List<String> responses) {
        if (responses == null || responses.isEmpty()) return null;
        UUID id = companion.m_20148_();
        // computeIfAbsent creates the deque atomically for each id, so concurrent first calls for
        // one companion share a single deque.
        ArrayDeque<String> recent = RECENT_RESPONSES.computeIfAbsent(id, key -> new ArrayDeque<>());
        List<String> available = new ArrayList<>();

        for (String response : responses) {
            if (response != null && !response.isBlank()
                    && (responses.size() == 1 || !recent.contains(response))) {
                available.add(response);
            }
        }

        if (available.isEmpty()) {
            available.addAll(responses);
        }

        String selected = available.get(ThreadLocalRandom.current().nextInt(available.size()));
        // Removing the pick before appending moves a repeated line to the newest position instead
        // of storing it twice. Trimming from the front then drops the oldest lines until six
        // remain: with six lines stored, a new pick makes seven and the earliest one is dropped.
        synchronized (recent) {
            recent.remove(selected);
            recent.addLast(selected);
            while (recent.size() > 6) {
                recent.removeFirst();
            }
        }
        return selected;
    }

    /**
     * Pads the trimmed text with one space on each side and looks for each phrase with spaces
     * around it, so phrases match only on whole words: " hiya there " contains " hiya " but not "
     * hi ". The text itself is not lowercased, and a phrase followed by punctuation, as in
     * "hello!", does not match.
     */
    private static boolean containsAny(String text, String... phrases) {
        String padded = " " + text.trim() + " ";
        for (String phrase : phrases) {
            String clean = phrase.toLowerCase(Locale.ROOT).trim();
            if (padded.contains(" " + clean + " ")) return true;
        }
        return false;
    }
}
