/*
 * Lets a player talk to a nearby faction companion through chat and answers with set lines. handle
 * picks the companion whose name appears as a whole word in the message, preferring the longest
 * name. Without one, it falls back to the companion of the player's exchange from the last 900
 * ticks. identifyTopic maps keywords to a topic, response builds a line and wraps it by
 * personality, and choose avoids repeating the companion's last pick index. A static map keyed by
 * player UUID keeps the last exchange, which the next message reads to continue topic and depth.
 * The only removal in this code happens when a conversation ends.
 */
package com.galrinor.faction;

import com.galrinor.chat.CompanionSpeechFormatter;
import com.galrinor.entity.CompanionEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class FactionPlayerChat {
    /**
     * depth counts consecutive replies from the same companion: 1 on the first, then +1 each
     * reply, capped at 8.
     */
    private record Exchange(UUID npc, long last, String topic, int depth) {
    }

    /**
     * One entry per player, overwritten on every reply and removed on a goodbye.
     */
    private static final Map<UUID, Exchange> CONVERSATIONS = new HashMap<>();

    private FactionPlayerChat() {
    }

    /**
     * Returns false when no companion is addressed. It returns true when a companion consumed the
     * message, including the silent throttled case.
     */
    public static boolean handle(ServerPlayer player, String message) {
        if (player == null || message == null || message.isBlank()) return false;
        String input = message.toLowerCase(Locale.ROOT).trim();
        // Candidates are inside the player's bounding box grown by 16 blocks, alive, neither
        // companion-dead nor knocked out, and flagged as faction members.
        List<CompanionEntity> nearby = player.m_284548_().m_6443_(
                CompanionEntity.class,
                player.m_20191_().m_82400_(16.0D),
                candidate -> candidate.m_6084_() && !candidate.isCompanionDead()
                        && !candidate.isKnockedOut()
                        && candidate.getPersistentData().m_128471_("DMZFactionMember")
        );

        CompanionEntity selected = null;
        int longest = 0;
        for (CompanionEntity entity : nearby) {
            // The raw faction name is preferred and the display name is the fallback. Example: in
            // "hi kai ren", "kai ren" beats "kai" by length; on equal lengths the first found is
            // kept because of <=.
            String name = entity.getPersistentData().m_128461_("DMZFactionRawName")
                    .toLowerCase(Locale.ROOT).trim();
            if (name.isBlank()) name = entity.getCompanionDisplayName()
                    .toLowerCase(Locale.ROOT).trim();
            if (name.isEmpty() || name.length() <= longest || !containsName(input, name)) continue;
            selected = entity;
            longest = name.length();
        }

        Exchange previous = CONVERSATIONS.get(player.m_20148_());
        long now = player.m_284548_().m_46467_();
        // Without a name in the message, continue a recent conversation with the same companion.
        if (selected == null && previous != null && now - previous.last() <= 900L) {
            // The earlier companion is used only if it is still among the nearby candidates.
            for (CompanionEntity entity : nearby) {
                if (entity.m_20148_().equals(previous.npc())) {
                    selected = entity;
                    break;
                }
            }
        }
        if (selected == null) return false;

        CompoundTag tag = selected.getPersistentData();
        // A companion that replied within the last 25 ticks swallows the message without
        // answering; the key check keeps a missing stamp, read as 0, from counting early in a
        // world.
        if (now - tag.m_128454_("DMZFactionPlayerReplyAt") < 25L
                && tag.m_128441_("DMZFactionPlayerReplyAt")) return true;

        // A follow-up phrase can keep the previous topic only when it is the same companion;
        // otherwise it falls back to "greeting".
        String topic = identifyTopic(input, previous != null
                && previous.npc().equals(selected.m_20148_()) ? previous.topic() : "greeting");
        if (topic.equals("end")) {
            CompanionSpeechFormatter.speak(player, selected, choose(selected, new String[]{
                    "Until we meet again.", "Take care on your travels.",
                    "I'll be around if you need me."
            }));
            // The reputation bonus needs at least two prior replies from this companion and a
            // faction id, and it is announced only when rewardConversation reports success.
            if (previous != null && previous.npc().equals(selected.m_20148_())
                    && previous.depth() >= 2 && tag.m_128403_("DMZFactionId")
                    && FactionReputation.rewardConversation(player, tag.m_128342_("DMZFactionId"))) {
                player.m_213846_(Component.m_237113_(
                        "Faction reputation +2 for your conversation."));
            }
            // The goodbye ends the exchange whether or not the reward was given, so the next
            // message starts again at depth 1.
            CONVERSATIONS.remove(player.m_20148_());
            return true;
        }
        String faction = tag.m_128461_("DMZFactionName");
        if (faction.isBlank()) faction = "our faction";
        String personality = tag.m_128461_("DMZPersonality").toLowerCase(Locale.ROOT);
        String rank = tag.m_128461_("DMZFactionRank");
        String reply = response(selected, topic, personality, faction, rank,
                previous == null ? 0 : previous.depth());
        CompanionSpeechFormatter.speak(player, selected, reply);
        tag.m_128356_("DMZFactionPlayerReplyAt", now);
        // A throttled message never reaches here, so it does not refresh the 900-tick follow-up
        // window. Switching companions resets depth to 1.
        CONVERSATIONS.put(player.m_20148_(), new Exchange(selected.m_20148_(), now, topic,
                previous != null && previous.npc().equals(selected.m_20148_()) ? Math.min(previous.depth() + 1, 8) : 1));
        return true;
    }

    /**
     * Whole-word search: "kai" inside "kaiser" fails because a letter follows it. The search then
     * resumes at index+1, so "kaiser and kai" still matches at the later position.
     */
    private static boolean containsName(String text, String name) {
        int index = text.indexOf(name);
        while (index >= 0) {
            int end = index + name.length();
            boolean leftBoundary = index == 0 || !Character.isLetterOrDigit(text.charAt(index - 1));
            boolean rightBoundary = end == text.length() || !Character.isLetterOrDigit(text.charAt(end));
            if (leftBoundary && rightBoundary) return true;
            index = text.indexOf(name, index + 1);
        }
        return false;
    }

    /**
     * Checks run in this order and the first hit wins. Matching is on plain substrings, so
     * "deliver" hits "live" (home), and "you" sends many messages to "personal" unless an earlier
     * topic matched.
     */
    private static String identifyTopic(String message, String previous) {
        if (matches(message, "goodbye", "bye", "see you", "talk later", "farewell")) return "end";
        if (matches(message, "leader", "chief", "in charge")) return "leader";
        if (matches(message, "faction", "group", "clan", "your people")) return "faction";
        if (matches(message, "home", "settlement", "village", "live")) return "home";
        if (matches(message, "friend", "friends", "member", "warriors", "people here")) return "members";
        if (matches(message, "rival", "enemy", "enemies", "other faction", "outsider")) return "rivals";
        if (matches(message, "train", "training", "spar", "strength", "fight")) return "training";
        if (matches(message, "job", "mission", "work", "help", "task")) return "jobs";
        if (matches(message, "you", "yourself", "personality", "feel", "doing", "dream", "goal")) return "personal";
        if (matches(message, "why", "how come", "tell me more", "what happened", "really", "and then",
                "go on", "what about")) return previous;
        return "greeting";
    }

    private static boolean matches(String text, String... words) {
        for (String word : words) {
            if (text.contains(word)) return true;
        }
        return false;
    }

    /**
     * Picks a topic line, then wraps it by personality; unknown personalities leave it as is.
     * depth is the previous exchange's depth, so the extra question can appear only from the
     * fourth consecutive reply, one time in three.
     */
    private static String response(CompanionEntity npc, String topic, String personality, String faction,
                                   String rank, int depth) {
        String[] options = switch (topic) {
            case "leader" -> new String[]{
                    "Our leader carries a lot of responsibility. I'd rather not add to it.",
                    "Leadership isn't just strength. It's knowing who to trust.",
                    "I don't always agree with our leader, but I respect the burden."
            };
            case "faction" -> new String[]{
                    faction + " is where I belong. What would you like to know?",
                    "We all have different reasons for standing with " + faction + ".",
                    "A faction is more than a banner. We rely on each other."
            };
            case "home" -> new String[]{
                    "This settlement is worth keeping safe, even on difficult days.",
                    "I know these paths well enough to walk them in the dark.",
                    "Some days it's peaceful here. Other days everyone has something to do."
            };
            case "members" -> new String[]{
                    "I trust some of our members more than others, but we still work together.",
                    "You learn a lot about a warrior by how they treat their companions.",
                    "We all have our habits. It takes time to understand everyone."
            };
            case "rivals" -> new String[]{
                    "I can't speak for every other faction. I'd rather judge their actions.",
                    "Tensions can grow quickly between settlements. Careful words matter.",
                    "I'd prefer to know who we're dealing with before reaching for a weapon."
            };
            case "training" -> new String[]{
                    "There's always something to improve, even for an experienced warrior.",
                    "I train when I can, but strength isn't the only thing that matters.",
                    "Our warriors have different styles. I try to learn by watching."
            };
            case "jobs" -> new String[]{
                    "You can check the Jobs tab for work our faction currently needs done.",
                    "Helping out takes more than promises. The Jobs board shows what needs doing.",
                    "The available jobs change, so take a look whenever you visit."
            };
            case "personal" -> new String[]{
                    "I've got my own hopes, but right now our home comes first.",
                    "I'm doing alright. It's good to have someone actually ask.",
                    "Some days I want adventure. Other days I just want a little peace."
            };
            default -> new String[]{
                    "Hello. Are you visiting " + faction + "?",
                    "It's good to see another face around here. What's on your mind?",
                    "Greetings. Did you want to ask me something?"
            };
        };
        // choose is called again for the wrapper, and both calls share one stored index, so the
        // wrapper avoids the base line's index rather than the last wrapper's.
        String output = choose(npc, options);
        if (personality.equals("shy")) {
            output = choose(npc, new String[]{
                    "Um... " + output, "I don't usually talk this much, but... " + output, output
            });
        } else if (personality.equals("prideful")) {
            output = choose(npc, new String[]{
                    "I speak as a " + rank + " warrior. " + output, output,
                    "Don't underestimate us. " + output
            });
        } else if (personality.equals("hotheaded")) {
            output = choose(npc, new String[]{
                    "Hmph. " + output, "Don't push me, alright? " + output, output
            });
        } else if (personality.equals("friendly")) {
            output = choose(npc, new String[]{
                    output, "Glad you asked! " + output, output + " What do you think?"
            });
        } else if (personality.equals("playful")) {
            output = choose(npc, new String[]{
                    output, "Heh, good question. " + output, output + " Funny how that works, right?"
            });
        }
        if (depth > 2 && npc.m_9236_().f_46441_.m_188503_(3) == 0) {
            output += " Is there something else you're curious about?";
        }
        return output;
    }

    /**
     * The last index is kept in the companion's persistent data. Example: 3 options, previous 1,
     * roll 1 gives (1+1+r)%3 with r in 0..1, i.e. 2 or 0, never 1. Nothing is avoided when no
     * index is stored or there is only one option.
     */
    private static String choose(CompanionEntity npc, String[] options) {
        CompoundTag tag = npc.getPersistentData();
        int previous = tag.m_128451_("DMZFactionLastPlayerReplyChoice");
        int choice = npc.m_9236_().f_46441_.m_188503_(options.length);
        if (options.length > 1 && tag.m_128441_("DMZFactionLastPlayerReplyChoice")
                && choice == previous) {
            choice = (choice + 1 + npc.m_9236_().f_46441_.m_188503_(options.length - 1)) % options.length;
        }
        tag.m_128405_("DMZFactionLastPlayerReplyChoice", choice);
        return options[choice];
    }
}
