/*
 * Picks one spoken line for a companion at a stage of a flight spar, such as accepting, chasing,
 * catching up or landing. The static block fills the nested LINES table once, keyed first by
 * personality tag and then by situation name. choose reads both tables and steers away from lines
 * the same companion said lately. It tracks those lines in RECENT, a static map shared by every
 * call and updated on each one, so one companion's earlier calls shape what it may say next.
 */
package com.galrinor.chat;

import com.galrinor.entity.CompanionEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class FlightSparDialogue {
    /**
     * The private constructor blocks instances, so choose is the only way in and both maps stay
     * class-wide.
     */
    private FlightSparDialogue() {}

    /**
     * The outer key is a lowercase personality name and the inner key is a situation name. Each of
     * the six personalities here maps the same eight situations (accept, refuse, cooldown,
     * takeoff, chase, catchup, finish, land) to a non-empty array of candidate lines.
     */
    private static final Map<String, Map<String, String[]>> LINES = new HashMap<>();
    /**
     * Keyed by the companion's UUID. Each deque holds that companion's last lines across all
     * situations, oldest at the head, newest at the tail, and never more than seven after choose
     * returns.
     */
    private static final Map<UUID, Deque<String>> RECENT = new HashMap<>();

    static {
        // friendly is also the set choose falls back to when a personality tag has no entry, so it
        // must keep every situation key.
        Map<String, String[]> friendly = new HashMap<>();
        friendly.put("accept", new String[]{"Absolutely! Let us make this a good session!", "Oh, a flight spar? I would love to!", "Sure! I have been hoping we would train together.", "Sounds fun! Ready when you are.", "You can count on me. Let us go!"});
        // The refuse pool does double duty, because choose uses it for any situation name that has
        // no entry, whatever the personality.
        friendly.put("refuse", new String[]{"I cannot spar right now.", "Let us try again when things settle down.", "Not while I am busy. Later?", "Give me a moment; I am not ready."});
        friendly.put("cooldown", new String[]{"Still catching my breath from last time!", "Another flight already? Give me a bit.", "We just sparred! Let me recover first.", "Not yet. I need to rest my wings."});
        friendly.put("takeoff", new String[]{"Here I go!", "Up we go!", "Keep your eyes on me!", "Do not lose the trail!"});
        friendly.put("chase", new String[]{"Come on! You can do it!", "I will fly closer so we can keep training!", "You are falling behind!", "I am coming back for you!", "Keep moving!", "Do not make this too easy!"});
        friendly.put("catchup", new String[]{"There you are! Great flying!", "That was a really good chase!", "There you are!", "Nice! You caught up!", "Good, you kept pace!", "That is more like it!"});
        friendly.put("finish", new String[]{"I had so much fun with you!", "We make a pretty good training team!", "That was a solid minute of training!", "Well done! That was a great spar.", "Time is up! Let us head back.", "Good effort. Let us return."});
        friendly.put("land", new String[]{"Back where we started. Good work.", "That was fun! Shall we train again later?", "Made it back safely.", "Nice flying out there!"});
        LINES.put("friendly", friendly);

        Map<String, String[]> shy = new HashMap<>();
        shy.put("accept", new String[]{"I can try... just do not laugh if I stumble.", "O-okay! I will give it my best.", "You really want to spar with me? All right...", "I am a little nervous, but I am ready.", "Just... please be careful up there."});
        shy.put("refuse", new String[]{"I cannot spar right now.", "Let us try again when things settle down.", "Not while I am busy. Later?", "Give me a moment; I am not ready."});
        shy.put("cooldown", new String[]{"Still catching my breath from last time!", "Another flight already? Give me a bit.", "We just sparred! Let me recover first.", "Not yet. I need to rest my wings."});
        shy.put("takeoff", new String[]{"Here I go!", "Up we go!", "Keep your eyes on me!", "Do not lose the trail!"});
        shy.put("chase", new String[]{"I-I hope you can still see me!", "Wait! I am coming back!", "You are falling behind!", "I am coming back for you!", "Keep moving!", "Do not make this too easy!"});
        shy.put("catchup", new String[]{"Oh! You found me!", "I knew you would catch up...", "There you are!", "Nice! You caught up!", "Good, you kept pace!", "That is more like it!"});
        shy.put("finish", new String[]{"I did it! I lasted the whole minute!", "That was scary... but fun!", "That was a solid minute of training!", "Well done! That was a great spar.", "Time is up! Let us head back.", "Good effort. Let us return."});
        shy.put("land", new String[]{"Back where we started. Good work.", "That was fun! Shall we train again later?", "Made it back safely.", "Nice flying out there!"});
        LINES.put("shy", shy);

        Map<String, String[]> prideful = new HashMap<>();
        prideful.put("accept", new String[]{"Try to keep up. I will not wait for you.", "At last, a chance to demonstrate real speed.", "You are challenging me? Excellent.", "This should be easy. Do your best.", "I hope you brought more than confidence."});
        prideful.put("refuse", new String[]{"I cannot spar right now.", "Let us try again when things settle down.", "Not while I am busy. Later?", "Give me a moment; I am not ready."});
        prideful.put("cooldown", new String[]{"Still catching my breath from last time!", "Another flight already? Give me a bit.", "We just sparred! Let me recover first.", "Not yet. I need to rest my wings."});
        prideful.put("takeoff", new String[]{"Here I go!", "Up we go!", "Keep your eyes on me!", "Do not lose the trail!"});
        prideful.put("chase", new String[]{"Is that really your top speed?", "I suppose I will have to come to you!", "You are falling behind!", "I am coming back for you!", "Keep moving!", "Do not make this too easy!"});
        prideful.put("catchup", new String[]{"Not bad. For a beginner.", "Hmph. You are faster than I expected.", "There you are!", "Nice! You caught up!", "Good, you kept pace!", "That is more like it!"});
        prideful.put("finish", new String[]{"You did better than expected.", "I could have kept going all day.", "That was a solid minute of training!", "Well done! That was a great spar.", "Time is up! Let us head back.", "Good effort. Let us return."});
        prideful.put("land", new String[]{"Back where we started. Good work.", "That was fun! Shall we train again later?", "Made it back safely.", "Nice flying out there!"});
        LINES.put("prideful", prideful);

        Map<String, String[]> hotheaded = new HashMap<>();
        hotheaded.put("accept", new String[]{"FINALLY! Let us tear up the sky!", "Ha! You are on!", "Try not to blink or you will lose me!", "Now you are talking! Come on!", "I have been itching for a real chase!"});
        hotheaded.put("refuse", new String[]{"I cannot spar right now.", "Let us try again when things settle down.", "Not while I am busy. Later?", "Give me a moment; I am not ready."});
        hotheaded.put("cooldown", new String[]{"Still catching my breath from last time!", "Another flight already? Give me a bit.", "We just sparred! Let me recover first.", "Not yet. I need to rest my wings."});
        hotheaded.put("takeoff", new String[]{"Here I go!", "Up we go!", "Keep your eyes on me!", "Do not lose the trail!"});
        hotheaded.put("chase", new String[]{"COME ON! FASTER!", "I AM RIGHT BEHIND YOU!", "You are falling behind!", "I am coming back for you!", "Keep moving!", "Do not make this too easy!"});
        hotheaded.put("catchup", new String[]{"YES! THAT IS THE SPIRIT!", "NOW THIS IS TRAINING!", "There you are!", "Nice! You caught up!", "Good, you kept pace!", "That is more like it!"});
        hotheaded.put("finish", new String[]{"ALREADY?! I WAS JUST WARMING UP!", "HAHA! THAT WAS AWESOME!", "That was a solid minute of training!", "Well done! That was a great spar.", "Time is up! Let us head back.", "Good effort. Let us return."});
        hotheaded.put("land", new String[]{"Back where we started. Good work.", "That was fun! Shall we train again later?", "Made it back safely.", "Nice flying out there!"});
        LINES.put("hotheaded", hotheaded);

        Map<String, String[]> calm = new HashMap<>();
        calm.put("accept", new String[]{"Very well. Let us focus on our movements.", "A flight exercise sounds worthwhile.", "Agreed. Keep your breathing steady.", "I will match your pace. Are you ready?", "Let us put our training to good use."});
        calm.put("refuse", new String[]{"I cannot spar right now.", "Let us try again when things settle down.", "Not while I am busy. Later?", "Give me a moment; I am not ready."});
        calm.put("cooldown", new String[]{"Still catching my breath from last time!", "Another flight already? Give me a bit.", "We just sparred! Let me recover first.", "Not yet. I need to rest my wings."});
        calm.put("takeoff", new String[]{"Here I go!", "Up we go!", "Keep your eyes on me!", "Do not lose the trail!"});
        calm.put("chase", new String[]{"Mind your spacing.", "Keep a steady flight path.", "You are falling behind!", "I am coming back for you!", "Keep moving!", "Do not make this too easy!"});
        calm.put("catchup", new String[]{"Good recovery.", "Excellent control.", "There you are!", "Nice! You caught up!", "Good, you kept pace!", "That is more like it!"});
        calm.put("finish", new String[]{"Consistent effort. Well done.", "An efficient exercise.", "That was a solid minute of training!", "Well done! That was a great spar.", "Time is up! Let us head back.", "Good effort. Let us return."});
        calm.put("land", new String[]{"Back where we started. Good work.", "That was fun! Shall we train again later?", "Made it back safely.", "Nice flying out there!"});
        LINES.put("calm", calm);

        Map<String, String[]> playful = new HashMap<>();
        playful.put("accept", new String[]{"Catch me if you can!", "Hehe, this is going to be good!", "First one to lose sight of the other owes a snack!", "Race you to the clouds!", "Oh, you are so going to regret that challenge!"});
        playful.put("refuse", new String[]{"I cannot spar right now.", "Let us try again when things settle down.", "Not while I am busy. Later?", "Give me a moment; I am not ready."});
        playful.put("cooldown", new String[]{"Still catching my breath from last time!", "Another flight already? Give me a bit.", "We just sparred! Let me recover first.", "Not yet. I need to rest my wings."});
        playful.put("takeoff", new String[]{"Here I go!", "Up we go!", "Keep your eyes on me!", "Do not lose the trail!"});
        playful.put("chase", new String[]{"Hey, where did you go, slowpoke?", "Here comes your flying shadow!", "You are falling behind!", "I am coming back for you!", "Keep moving!", "Do not make this too easy!"});
        playful.put("catchup", new String[]{"Peekaboo!", "Aww, you caught me!", "There you are!", "Nice! You caught up!", "Good, you kept pace!", "That is more like it!"});
        playful.put("finish", new String[]{"That went by so fast!", "Best sky tag ever!", "That was a solid minute of training!", "Well done! That was a great spar.", "Time is up! Let us head back.", "Good effort. Let us return."});
        playful.put("land", new String[]{"Back where we started. Good work.", "That was fun! Shall we train again later?", "Made it back safely.", "Nice flying out there!"});
        LINES.put("playful", playful);
    }

    /**
     * Returns one line for the given situation. The companion must be non-null since it is
     * dereferenced right away. A null or unknown situation gets a refuse line, because
     * HashMap.getOrDefault returns the default when no key matches.
     */
    public static String choose(CompanionEntity companion, String situation) {
        // Lowercasing with Locale.ROOT lets a tag stored as "Hotheaded" or "HOTHEADED" still match
        // the "hotheaded" key. A locale-specific rule such as the Turkish dotless i cannot bend
        // the letters.
        String personality = companion.getPersistentData().m_128461_("DMZPersonality").toLowerCase(Locale.ROOT);
        // Any tag not among the six keys, including an empty one, gets the friendly lines and does
        // not fail.
        Map<String, String[]> bySituation = LINES.getOrDefault(personality, LINES.get("friendly"));
        // Example: a companion tagged "calm" asked for "taunt" has no such key, so it draws from
        // calm's four refuse lines.
        String[] pool = bySituation.getOrDefault(situation, bySituation.get("refuse"));
        // Prefer lines this companion has not said recently; fall back to the full pool.
        Deque<String> recent = RECENT.computeIfAbsent(companion.m_20148_(), ignored -> new ArrayDeque<>());
        // The filter compares by text, not by situation. Several lines such as "There you are!" or
        // "You are falling behind!" appear word for word in every personality's pool for that
        // situation, and any line said recently under any situation blocks the same text here.
        List<String> available = new ArrayList<>();
        for (String line : pool) {
            if (!recent.contains(line)) available.add(line);
        }
        // The fallback is needed because the pools hold only four to six lines while the history
        // holds seven. Example: after a companion says all four takeoff lines within its last
        // seven, the filter leaves nothing, so the full pool is used again and a repeat is allowed
        // rather than an empty result.
        if (available.isEmpty()) available.addAll(Arrays.asList(pool));
        // The index comes from m_217043_().m_188503_ called with the count of available lines. Its
        // result must lie within the bounds of available, or get throws.
        String chosen = available.get(companion.m_217043_().m_188503_(available.size()));
        // The chosen line goes on the tail, and the loop after it drops entries from the head
        // until seven remain. Example: a companion with seven stored lines says an eighth, and the
        // oldest is evicted. So a line can only come back once seven others have followed it,
        // unless the fallback above forced a repeat.
        recent.addLast(chosen);
        while (recent.size() > 7) recent.removeFirst();
        // The deque was updated before returning, so a call that ends in an exception from the
        // index lookup leaves the history untouched.
        return chosen;
    }
}
