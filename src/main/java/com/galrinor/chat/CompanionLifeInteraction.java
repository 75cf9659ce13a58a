package com.galrinor.chat;

import com.galrinor.entity.CompanionEntity;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class CompanionLifeInteraction {
    private static final String QUIET = "DMZLifeQuietUntil";
    private static final String PRESSED = "DMZLifePressed";
    private static final String PENALTY = "DMZLifeLastPenalty";
    private static final String TOPIC = "DMZLifeActiveTopic";
    private static final String LAST = "DMZLifeLastTurn";
    private static final String TURNS = "DMZLifeTurns";

    private CompanionLifeInteraction() {}

    public static String answer(ServerPlayer player, CompanionEntity companion, String text) {
        if (player == null || companion == null || text == null || text.isBlank()) return null;
        if (companion.isCompanionDead() || companion.isKnockedOut() || companion.m_5448_() != null || companion.isSparring() || companion.isMiningTripActive()) return null;
        String topic = topic(text);
        if (topic == null) return null;
        if (("partner".equals(topic) || "concern".equals(topic) || "child".equals(topic) || "family".equals(topic))
            && !CompanionLifeDialogue.isPartner(player, companion)) {
            return null;
        }

        CompoundTag tag = companion.getPersistentData();
        long now = player.m_284548_().m_46467_();
        if (now < tag.m_128454_(QUIET)) return pressured(companion, now);

        if ("closing".equals(topic)) {
            tag.m_128473_(TOPIC);
            tag.m_128473_(TURNS);
            return CompanionLifeDialogue.line(companion, "closing");
        }

        int relation = companion.getRelationship();
        String personality = CompanionSocialDialogue.personality(companion);
        boolean unwell = companion.m_21223_() < companion.m_21233_() * 0.35f;
        int chance = 4
            + (relation < 35 ? 14 : relation < 60 ? 6 : 0)
            + ("shy".equals(personality) ? 10 : "prideful".equals(personality) ? 7 : 0)
            + (unwell ? 12 : 0);
        if (companion.m_217043_().m_188503_(100) < chance) {
            tag.m_128356_(QUIET, now + 900 + companion.m_217043_().m_188503_(1500));
            tag.m_128405_(PRESSED, 0);
            tag.m_128473_(TOPIC);
            tag.m_128473_(TURNS);
            return CompanionLifeDialogue.line(companion, "refusal");
        }

        if (("partner".equals(topic) || "concern".equals(topic)) && !CompanionLifeDialogue.isPartner(player, companion)) {
            return null;
        }
        if (("child".equals(topic) || "family".equals(topic)) && !CompanionLifeDialogue.isPartner(player, companion)) {
            return null;
        }
        if ("child".equals(topic) && CompanionLifeDialogue.hasChildTogether(player, companion)) topic = "family";
        if ("family".equals(topic) && !CompanionLifeDialogue.hasChildTogether(player, companion)) topic = "partner";

        tag.m_128359_(TOPIC, topic);
        tag.m_128356_(LAST, now);
        tag.m_128405_(TURNS, 1);
        return CompanionLifeDialogue.line(companion, topic);
    }

    public static String followup(ServerPlayer player, CompanionEntity companion, String text) {
        CompoundTag tag = companion.getPersistentData();
        long now = player.m_284548_().m_46467_();
        if (now < tag.m_128454_(QUIET) && isFollowup(text)) return pressured(companion, now);

        if (!tag.m_128441_(TOPIC) || now - tag.m_128454_(LAST) > 1000 || !isFollowup(text)) return null;
        String topic = tag.m_128461_(TOPIC);
        tag.m_128356_(LAST, now);
        int turns = tag.m_128451_(TURNS) + 1;
        tag.m_128405_(TURNS, turns);

        if (is(text, "bye", "goodbye", "talk later", "see you", "leave you alone", "thanks for talking")) {
            tag.m_128473_(TOPIC);
            tag.m_128473_(TURNS);
            return CompanionLifeDialogue.line(companion, "closing");
        }
        if (is(text, "no thanks", "not now", "no", "nah", "maybe later")) {
            tag.m_128473_(TOPIC);
            tag.m_128473_(TURNS);
            return CompanionLifeDialogue.line(companion, "closing");
        }
        if (turns >= 4) {
            tag.m_128473_(TOPIC);
            tag.m_128473_(TURNS);
            return CompanionLifeDialogue.line(companion, "closing");
        }
        if ("child".equals(topic) && is(text, "yes", "yeah", "sure", "i would", "i do")) {
            return CompanionSocialDialogue.select(companion,
                "That means a lot to me. We can decide when we're both ready.",
                "I'm happy we can talk about our future together.",
                "We don't need to rush it. I just wanted to know how you felt.",
                "I'd love to make a home for them, when the time is right.");
        }
        if (is(text, "why", "why though", "how come", "tell me more", "really", "what do you mean")) {
            return CompanionLifeDialogue.line(companion, "continue") + " " + CompanionLifeDialogue.line(companion, topic);
        }
        if ("partner".equals(topic) || "concern".equals(topic)) return CompanionLifeDialogue.line(companion, topic);
        return CompanionLifeDialogue.line(companion, "continue") + " " + CompanionLifeDialogue.line(companion, topic);
    }

    private static String pressured(CompanionEntity companion, long now) {
        CompoundTag tag = companion.getPersistentData();
        int pressed = tag.m_128451_(PRESSED) + 1;
        tag.m_128405_(PRESSED, pressed);
        if (pressed >= 3 && (pressed - 3) % 3 == 0 && now - tag.m_128454_(PENALTY) >= 200) {
            companion.addRelationship(-1);
            tag.m_128356_(PENALTY, now);
        }
        return pressed == 1
            ? CompanionLifeDialogue.line(companion, "refusal")
            : CompanionLifeDialogue.line(companion, "warning");
    }

    private static String topic(String text) {
        if (is(text, "bye", "goodbye", "talk later", "see you", "we can talk later")) return "closing";
        if (is(text, "have a child", "want a child", "start a family", "having kids", "have kids", "become parents", "another child")) return "child";
        if (is(text, "our children", "our child", "our kid", "our daughter", "our son", "the kids", "parenting")) return "family";
        if (is(text, "are you worried about me", "you worried", "are you concerned", "i got hurt", "i was hurt", "that fight", "im hurt")) return "concern";
        if (is(text, "i love you", "love you", "being together", "our relationship", "spend time together", "date night", "just us", "do you miss me")) return "partner";
        if (is(text, "want to train", "lets train", "train together", "spar with me", "practice together", "get stronger", "training session")) return "train";
        if (is(text, "need rest", "take a break", "slow down", "we are tired", "im tired", "relax", "rest together", "lets sit")) return "rest";
        if (is(text, "what should we eat", "have dinner", "have lunch", "eat together", "dining hall", "chow hall", "food smells", "hungry")) return "dining";
        if (is(text, "how are you", "how was your day", "what are you thinking", "want to talk", "lets talk", "talk to me", "anything on your mind", "chat with me", "whats new", "how is everything", "hello", "hey", "hi", "good morning", "good evening")) return "casual";
        return null;
    }

    private static boolean isFollowup(String text) {
        return is(text, "yes", "yeah", "yep", "sure", "of course", "i would", "i do",
            "no", "nah", "no thanks", "not now", "maybe", "not sure", "i guess", "maybe later",
            "really", "why", "how come", "why though", "tell me more", "what do you mean",
            "okay", "sounds good", "i agree", "bye", "goodbye", "talk later", "see you", "thanks for talking");
    }

    private static boolean is(String text, String... needles) {
        String normalized = " " + text.toLowerCase(Locale.ROOT).trim() + " ";
        for (String needle : needles) {
            if (normalized.contains(" " + needle + " ")) return true;
        }
        return false;
    }
}
