package com.galrinor.chat;

import com.galrinor.entity.CompanionEntity;

import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

public final class CompanionSocialDialogue {
    private static final Map<UUID, ArrayDeque<String>> RECENT = new ConcurrentHashMap<>();

    private CompanionSocialDialogue() {}

    public static String personality(CompanionEntity companion) {
        String value = companion.getPersistentData().m_128461_("DMZPersonality").toLowerCase(Locale.ROOT);
        return switch (value) {
            case "shy" -> "shy";
            case "calm" -> "calm";
            case "aggressive", "hotheaded" -> "hotheaded";
            case "confident", "prideful", "competitive" -> "prideful";
            case "playful" -> "playful";
            default -> "friendly";
        };
    }

    public static String select(CompanionEntity companion, String... options) {
        if (options.length == 0) return "";
        ArrayDeque<String> recent = RECENT.computeIfAbsent(companion.m_20148_(), ignored -> new ArrayDeque<>());
        synchronized (recent) {
            int start = companion.m_217043_().m_188503_(options.length);
            String selected = options[start];
            for (int index = 0; index < options.length; index++) {
                String candidate = options[(start + index) % options.length];
                if (!recent.contains(candidate)) {
                    selected = candidate;
                    break;
                }
            }
            recent.remove(selected);
            recent.addLast(selected);
            while (recent.size() > 8) recent.removeFirst();
            return selected;
        }
    }

    public static String opening(CompanionEntity companion, ServerLevel level, boolean village) {
        String place = village ? "village" : "settlement";
        String time = level.m_46462_() ? "evening" : level.m_46468_() % 24000L < 6000L ? "morning" : "day";
        return switch (personality(companion)) {
            case "shy" -> select(companion,
                "Um, how has your " + time + " been?",
                "It's nice to see a familiar face.",
                "Would you mind talking for a moment?",
                "It's a quiet " + time + ", isn't it?",
                "Have you been doing alright?",
                "I was hoping to ask you something.");
            case "calm" -> select(companion,
                "How has life been treating you?",
                "It's good to slow down and talk.",
                "Have you found time to rest?",
                "How are things around the " + place + "?",
                "What have you been thinking about lately?",
                "This seems like a good time to catch up.");
            case "prideful" -> select(companion,
                "Been making any progress?",
                "Tell me you've been training.",
                "Who's been improving around here?",
                "Have you heard about anyone getting stronger?",
                "Keeping up with everyone?",
                "I hope your " + time + " has been productive.");
            case "hotheaded" -> select(companion,
                "Hey! Anything exciting going on?",
                "You up for a challenge later?",
                "What's everyone been doing all " + time + "?",
                "I can't stand standing around!",
                "Tell me something interesting!",
                "You feeling energetic today?");
            case "playful" -> select(companion,
                "Guess what I was thinking about!",
                "Hey, what's the funniest thing you saw today?",
                "You've got a story for me, right?",
                "What kind of trouble have you gotten into?",
                "I bet I can make you laugh!",
                "What's the plan for this " + time + "?");
            default -> select(companion,
                "How's your " + time + " going?",
                "Hey, it's good to see you!",
                "Anything interesting happen around the " + place + "?",
                "Got a moment to catch up?",
                "What have you been up to?",
                "I was hoping we'd get to talk today.");
        };
    }

    public static String answer(CompanionEntity companion, ServerLevel level, boolean village) {
        String place = village ? "village" : "settlement";
        return switch (personality(companion)) {
            case "shy" -> select(companion,
                "Oh... not much, really. What about you?",
                "I've been keeping to myself today.",
                "It's a little busy around here, but I'm alright.",
                "Thanks for checking in on me.",
                "I was just enjoying a quiet moment.",
                "I don't mind things being peaceful.");
            case "calm" -> select(companion,
                "Everything's moving along steadily.",
                "A little rest does wonders.",
                "I've been thinking about what to do next.",
                "It's nice when everyone gets along.",
                "We should appreciate peaceful days.",
                "Nothing too unusual, thankfully.");
            case "prideful" -> select(companion,
                "I've been improving. Naturally.",
                "I'm not about to fall behind anyone.",
                "I could always use a worthy challenge.",
                "Someone has to set the example.",
                "I've been making excellent progress.",
                "My training is going better than ever.");
            case "hotheaded" -> select(companion,
                "I'm ready for something exciting!",
                "I need to burn off some energy.",
                "It's been too quiet around here!",
                "I'd rather be out doing something.",
                "You should've seen my last practice!",
                "I'm itching for a real challenge.");
            case "playful" -> select(companion,
                "Oh, you wouldn't believe my day!",
                "I've been looking for something fun.",
                "Maybe I'll tell you if you ask nicely!",
                "Nothing beats good company!",
                "I was just thinking of a new game.",
                "The day could use a little excitement.");
            default -> select(companion,
                "Everyone around the " + place + " seems well.",
                "I've been doing great! And you?",
                "It's been a pleasant day so far.",
                "I was just checking on everyone.",
                "We should spend time together soon.",
                "Thanks for coming over to talk!");
        };
    }

    public static String closing(CompanionEntity companion) {
        return switch (personality(companion)) {
            case "shy" -> select(companion,
                "Um... thanks for talking with me.",
                "I'll see you around, okay?",
                "That was nice.",
                "Maybe we can chat again soon.");
            case "calm" -> select(companion,
                "Take care of yourself.",
                "I enjoyed our conversation.",
                "We'll catch up again.",
                "Remember to rest when you can.");
            case "prideful" -> select(companion,
                "Don't fall behind before next time.",
                "Keep working hard.",
                "I'll be expecting progress.",
                "Until our next challenge.");
            case "hotheaded" -> select(companion,
                "Come find me when something happens!",
                "Don't get bored without me!",
                "See you at training!",
                "Let's do something fun next time!");
            case "playful" -> select(companion,
                "Don't forget me already!",
                "Catch you later!",
                "Next time, bring a good story!",
                "See you, troublemaker!");
            default -> select(companion,
                "See you soon!",
                "It was great talking with you!",
                "Come by anytime.",
                "Let's catch up again!");
        };
    }

    public static String hideAndSeek(CompanionEntity child, boolean found) {
        if (found) return switch (personality(child)) {
            case "shy" -> select(child, "Oh! You found me!", "I thought I was hidden better...", "You surprised me!", "I didn't hear you coming!", "That was fun... can we play again?", "I almost stayed hidden!");
            case "calm" -> select(child, "Well done. You found me.", "That was a clever search.", "I thought that spot might work.", "You were very observant.", "I enjoyed that game.", "Maybe I'll choose another spot next time.");
            case "prideful" -> select(child, "Hmph! I'll hide better next time!", "You got lucky finding me!", "That doesn't count as a loss, does it?", "Next round, I win!", "I almost had you fooled!", "I was just testing your senses!");
            case "hotheaded" -> select(child, "What?! Already?!", "No fair, you were too fast!", "I wanted to hide longer!", "Again! I can do better!", "Aw, I thought I'd win!", "You really found me that quickly?!");
            case "playful" -> select(child, "Haha! You got me!", "Peekaboo! Oh, wait...", "I nearly tricked you!", "That was so fun!", "Bet you can't find me next time!", "I should've picked the other spot!");
            default -> select(child, "You found me! That was fun!", "Wow! You spotted me!", "Let's play again sometime!", "Great job finding me!", "I had such a good time!", "You're really good at Hide & Seek!");
        };
        return switch (personality(child)) {
            case "shy" -> select(child, "I... I guess I stayed hidden.", "Was my hiding place okay?", "I was hoping you'd find me.");
            case "calm" -> select(child, "Looks like time is up.", "I chose a good place to hide.", "That was a peaceful game.");
            case "prideful" -> select(child, "Ha! I win this round!", "You couldn't find me!", "My hiding skills are unmatched!");
            case "hotheaded" -> select(child, "Yes! I won!", "That was exciting!", "Let's go another round!");
            case "playful" -> select(child, "Hehe! I tricked you!", "You didn't catch me this time!", "I was right over there!");
            default -> select(child, "That was fun, even if time ran out!", "Maybe you'll find me next time!", "Can we play again soon?");
        };
    }

    public static String kiCatch(CompanionEntity child, int found, int total) {
        if (total > 0 && found == total) {
            return select(child, "You caught every one!", "Wow, perfect catches!",
                "I couldn't get a single ball past you!", "That was amazing!",
                "You're incredible at this!", "Let's try a harder round next time!");
        }
        if (total > 0 && found * 4 >= total * 3) {
            return select(child, "You barely missed any!", "Great reflexes!",
                "I almost surprised you!", "You're quick!",
                "That was a close one!", "You caught so many of them!");
        }
        return select(child, "Good try!", "That was fun!", "Want to practice again?",
            "I'll throw a little slower next time!", "We can get better together!",
            "Let's try another round sometime!");
    }
}
