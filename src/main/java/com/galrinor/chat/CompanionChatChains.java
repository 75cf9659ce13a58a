/*
 * Runs a short scripted chat between each player and one companion entity, keeping at most one
 * conversation per player key. begin picks a topic from keywords in a prompt, stores a State at
 * stage 0 and returns the opening line. followup finds that state on later chat, advances the
 * stage, may switch topic, and speaks the next line through CompanionSpeechFormatter. It drops the
 * state once the chain closes, times out or the companion is unusable. line builds every reply
 * from a personality opener plus a body chosen by topic and stage, and the static ACTIVE map is
 * the only shared state.
 */
package com.galrinor.chat;

import com.galrinor.entity.CompanionEntity;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Short-lived player-local ambient conversation state for companion chat. */
public final class CompanionChatChains {
    /**
     * companion holds the companion's m_20148_() value, used to look it up again. stage is 0, 1 or
     * 2 while stored, and tick is the m_46467_() value from when the state was last written.
     */
    private record State(UUID companion, String topic, int stage, long tick) {}
    /**
     * Keyed by the speaking player's m_20148_(), so a new begin replaces any earlier chain for
     * that player; the concurrent map lets chat from many players update it without extra locking.
     */
    private static final Map<UUID, State> ACTIVE = new ConcurrentHashMap<>();

    private CompanionChatChains() {}

    /** Handles a short, still-waiting continuation. The state key is the player who spoke. */
    public static boolean followup(ServerPlayer player, String text) {
        // Returning false means this method did not take the text, so the caller can handle it
        // another way.
        State state = ACTIVE.get(player.m_20148_());
        if (state == null) return false;
        long now = player.m_284548_().m_46467_();
        // The window counts from the last reply, because each step rewrites tick: with tick 5000
        // and now 6300 the gap is 1300, which is over 1200, so the chain is dropped.
        if (now - state.tick() > 1200) { ACTIVE.remove(player.m_20148_()); return false; }
        Entity entity = player.m_284548_().m_8791_(state.companion());
        // The chain ends if the stored id no longer resolves to a CompanionEntity, the companion
        // is dead, or m_20280_ to the player exceeds 256.0.
        if (!(entity instanceof CompanionEntity companion) ||
                companion.isCompanionDead() || companion.m_20280_(player) > 256.0) {
            ACTIVE.remove(player.m_20148_());
            return false;
        }

        String lower = text.toLowerCase(java.util.Locale.ROOT).trim();
        // Blank or slash-prefixed text is ignored but keeps the state, so the chain can resume on
        // the next message.
        if (lower.isBlank() || lower.startsWith("/")) return false;
        // Normal chat can contain many words; keep the farewell detector narrow.
        if (lower.matches(".*\\b(bye|goodbye|farewell|talk later|gotta go)\\b.*")) {
            // A farewell jumps straight to the stage-3 closing body for the current topic,
            // whatever stage was reached.
            CompanionSpeechFormatter.speak(player, companion, line(companion, state.topic(), 3));
            ACTIVE.remove(player.m_20148_());
            return true;
        }

        // Trace: begin stores 0, then replies store 1 and 2, and the third reply reaches 3 and
        // closes.
        int nextStage = state.stage() + 1;
        if (nextStage > 3) {
            ACTIVE.remove(player.m_20148_());
            return false;
        }

        String nextTopic = state.topic();
        if (contains(lower, "storm", "rain", "weather")) nextTopic = "weather";
        else if (contains(lower, "home", "settlement", "faction")) nextTopic = "settlement";
        else if (contains(lower, "train", "ki", "spar")) nextTopic = "training";
        else if (contains(lower, "sad", "worried", "happy", "feel")) nextTopic = "feelings";

        CompanionSpeechFormatter.speak(player, companion, line(companion, nextTopic, nextStage));
        // At stage 3 the closing line has been spoken, so the state is removed. Otherwise it is
        // rewritten with the new topic and a fresh tick.
        if (nextStage == 3) ACTIVE.remove(player.m_20148_());
        else ACTIVE.put(player.m_20148_(), new State(companion.m_20148_(), nextTopic, nextStage, now));
        return true;
    }

    /** Starts a conversation if the prompt contains a known topic. */
    public static String begin(ServerPlayer player, CompanionEntity companion, String prompt, String fallback) {
        // Null input returns the fallback without storing any state.
        if (player == null || companion == null || prompt == null) return fallback;
        String lower = prompt.toLowerCase(Locale.ROOT);
        String topic;
        // Groups are checked in order, so "hey, want to spar?" becomes training, and greeting
        // applies only when no earlier group matches.
        if (contains(lower, "rain", "thunder", "storm", "weather", "sunny")) topic = "weather";
        else if (contains(lower, "settlement", "faction", "leader", "village", "home")) topic = "settlement";
        else if (contains(lower, "train", "spar", "strength", "ki", "battle")) topic = "training";
        else if (contains(lower, "feel", "serious", "sad", "happy", "worried", "okay", "tired")) topic = "feelings";
        else if (contains(lower, "hello", "hey", "hi", "morning", "night")) topic = "greeting";
        else return fallback;

        ACTIVE.put(player.m_20148_(), new State(companion.m_20148_(), topic, 0, player.m_284548_().m_46467_()));
        return line(companion, topic, 0);
    }

    private static boolean contains(String haystack, String... needles) {
        // The word boundary sits only before the needle, so it matches at the start of a word:
        // "stormy" matches "storm", but "brainstorm" does not.
        for (String needle : needles) if (java.util.regex.Pattern.compile("\\b" + java.util.regex.Pattern.quote(needle)).matcher(haystack).find()) return true;
        return false;
    }

    private static String line(CompanionEntity companion, String topic, int stage) {
        // Any value outside the listed cases gets the default openers; the opener is picked by the
        // index m_188503_(5) returns.
        String personality = companion.getPersistentData()
                .m_128461_("DMZPersonality").toLowerCase(Locale.ROOT);
        String opening = switch (personality) {
            case "shy" -> new String[]{"Um...", "I don't usually say this, but", "If you don't mind me saying,", "I was wondering...", "Well..."}[companion.m_217043_().m_188503_(5)];
            case "prideful" -> new String[]{"Listen closely.", "I know my own strength.", "You should remember this.", "Hmph.", "I'll say this once."}[companion.m_217043_().m_188503_(5)];
            case "hotheaded" -> new String[]{"Hey!", "You know what?", "Come on!", "I mean it!", "Hah!"}[companion.m_217043_().m_188503_(5)];
            case "playful" -> new String[]{"Heh!", "You caught me!", "Funny you should ask.", "Well, well!", "Now that's a question!"}[companion.m_217043_().m_188503_(5)];
            case "calm" -> new String[]{"I think", "From what I've seen,", "It's worth considering that", "Perhaps", "In my experience,"}[companion.m_217043_().m_188503_(5)];
            case "friendly" -> new String[]{"Hey, glad you asked!", "You know,", "I'm happy to talk about that.", "Oh, absolutely!", "It's good talking with you."}[companion.m_217043_().m_188503_(5)];
            default -> new String[]{"Well,", "I'd say", "If you ask me,", "Here's what I think.", "That's worth discussing."}[companion.m_217043_().m_188503_(5)];
        };
        String body;
        // Stage 3 and above give a closing line, used both at the natural end and for farewells.
        if (stage >= 3) {
            body = switch (topic) {
                case "weather" -> "We should get back to what we were doing. Stay safe out there.";
                case "settlement" -> "Anyway, I've kept you long enough. We can talk more another time.";
                case "training" -> "Enough talking for now. Let's put those thoughts into practice.";
                case "feelings" -> "Thanks for listening. I think I'll be alright.";
                default -> "Good talking with you. See you around.";
            };
        } else {
            body = switch (topic) {
                case "weather" -> stage == 0
                    ? "the sky's worth watching today. Are you planning to travel?"
                    : stage == 1
                        ? "I wouldn't let a little weather decide everything, but I'd still be careful. What do you think?"
                        : "That makes sense. A storm can change your plans quickly, can't it?";
                case "settlement" -> stage == 0
                    ? "this settlement has its own rhythm. Have you spent much time here?"
                    : stage == 1
                        ? "People here have their own responsibilities. There's always something happening. What interests you most?"
                        : "The more time you spend here, the more you'll notice everyone's different habits.";
                case "training" -> stage == 0
                    ? "I've been thinking about training. Do you push yourself hard?"
                    : stage == 1
                        ? "Power isn't the only thing that matters. Timing and control make a difference too. Agree?"
                        : "Then maybe we'll get a chance to practice together one of these days.";
                case "feelings" -> stage == 0
                    ? "you seem to have something on your mind. Want to talk about it?"
                    : stage == 1
                        ? "I hear you. It can be difficult to put some thoughts into words. Want to tell me more?"
                        : "I won't pretend I know everything you're feeling, but I am listening.";
                default -> stage == 0
                    ? "it's good to see you. How has your day been?"
                    : stage == 1
                        ? "Sounds like you've had a bit going on. Want to tell me more?"
                        : "I see. That's worth remembering, isn't it?";
            };
        }
        // Joined with a single space, since openers carry their own trailing punctuation or none
        // at all.
        return opening + " " + body;
    }
}
