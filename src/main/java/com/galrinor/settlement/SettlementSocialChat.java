/*
 * Reads a player's chat line as a command to nearby eligible companions the player owns: start a
 * meeting, end one, or ask a named companion about its child. Meeting phrases are tested first, so
 * a line that matches both meeting and release patterns is treated as a meeting. A meeting writes
 * a "DMZSocialMeetingUntil" deadline into each companion's persistent data, and a later release
 * only acts on companions that still carry that key. The return value is true only when at least
 * one companion was acted on or replied.
 */
package com.galrinor.settlement;

import com.galrinor.chat.CompanionSpeechFormatter;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionFamilyData;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class SettlementSocialChat {
    private SettlementSocialChat() {}

    public static boolean handle(ServerPlayer player, String text) {
        // Lowercasing with Locale.ROOT keeps the pattern checks case-insensitive whatever the
        // server's default locale is.
        String msg = text.toLowerCase(Locale.ROOT).trim();
        // String.matches must match the whole line, so the leading and trailing ".*" let the
        // phrase sit anywhere. In the first pattern the group word must come before the phrase,
        // and the second only accepts "gather around" or "come here" directly before it. For
        // example, "everyone, time for a meeting" matches, but "time for a meeting, everyone"
        // matches neither pattern.
        boolean meeting = msg.matches(".*(everyone|everybody|guys|all of you).*(time for a meeting|time to have a meeting|gather around|come over here|come here for a second|we need to talk).*")
                || msg.matches(".*(gather around|come here),? (everyone|everybody|guys).*");
        boolean release = msg.matches(".*(everyone|everybody|guys|all of you).*(you can go now|meeting is over|dismissed|back to work).*");
        // The filter keeps only companions whose owner UUID equals the player's m_20148_ value and
        // which are not dead, sparring or knocked out. The list may be empty.
        List<CompanionEntity> companions = player.m_284548_().m_6443_(CompanionEntity.class,
                player.m_20191_().m_82400_(16.0D),
                companion -> player.m_20148_().equals(companion.getOwnerUUID()) && companion.m_6084_()
                        && !companion.isCompanionDead() && !companion.isSparring() && !companion.isKnockedOut());
        if (meeting) {
            for (CompanionEntity companion : companions) {
                // The deadline is the current m_46467_ value plus 1200. Calling another meeting
                // overwrites it instead of extending it.
                companion.getPersistentData().m_128356_("DMZSocialMeetingUntil",
                        player.m_9236_().m_46467_() + 1200L);
                companion.m_21573_().m_5624_(player, 0.85D);
                String mood = companion.getPersistentData().m_128461_("DMZPersonality").toLowerCase(Locale.ROOT);
                // Personality is compared exactly after lowercasing. A missing or unlisted value
                // falls to the default line.
                CompanionSpeechFormatter.speakNearby(companion, switch (mood) {
                    case "shy" -> "Oh, okay. I'm coming.";
                    case "prideful" -> "This had better be important.";
                    case "hotheaded" -> "Alright! What's going on?";
                    default -> "Sure, I'll be right there.";
                }, 24D);
            }
            // A matched meeting phrase with no eligible companions still returns false.
            return !companions.isEmpty();
        }
        if (release) {
            boolean released = false;
            for (CompanionEntity companion : companions) {
                // Only companions marked by an earlier meeting are released. The method returns
                // true if at least one had the key.
                if (companion.getPersistentData().m_128441_("DMZSocialMeetingUntil")) {
                    companion.getPersistentData().m_128473_("DMZSocialMeetingUntil");
                    companion.m_21573_().m_26573_();
                    released = true;
                }
            }
            return released;
        }
        // These are plain substring tests, so a word like "reason" or "person" also passes the
        // "son" check.
        if (!msg.contains("child") && !msg.contains("daughter") && !msg.contains("son") && !msg.contains("kid")
                && !msg.contains("training")) {
            return false;
        }
        CompanionFamilyData family = CompanionFamilyData.get(player.f_8924_);
        for (CompanionEntity parent : companions) {
            // The parent is the first companion, in list order, whose display name appears in the
            // message and has a usable child record.
            if (!msg.contains(parent.getCompanionDisplayName().toLowerCase(Locale.ROOT))) continue;
            List<UUID> children = family.getChildren(parent.m_20148_());
            if (children.isEmpty()) continue;
            for (UUID childId : children) {
                CompanionFamilyData.OffspringRecord child = family.getOffspring(childId);
                if (child == null) continue;
                String name = child.name();
                // With one child, that child answers without being named. With several, the
                // message must name the child or say "our children" or "our kids", and the first
                // match in list order is used.
                if (children.size() > 1 && !msg.contains(name.toLowerCase(Locale.ROOT))
                        && !msg.contains("our children") && !msg.contains("our kids")) continue;
                boolean saiyan = parent.getCompanionCharacter() != null
                        && parent.getCompanionCharacter().getRaceName().toLowerCase(Locale.ROOT).contains("saiyan");
                String mood = parent.getPersistentData().m_128461_("DMZPersonality").toLowerCase(Locale.ROOT);
                String reply = saiyan
                        ? name + " has potential! I'd like to see how strong they become."
                        : name + " is growing up. I want them to be safe while they learn.";
                // Personality overrides the race-based reply. The shy/calm check runs last, so it
                // wins when a personality contains both "pride" and "shy" or "calm".
                if (mood.contains("pride")) reply = name + " should keep training. I expect great things!";
                if (mood.contains("shy") || mood.contains("calm")) {
                    reply = "I just want " + name + " to grow at their own pace.";
                }
                CompanionSpeechFormatter.speakNearby(parent, reply, 24D);
                // Returning here means at most one parent speaks per message.
                return true;
            }
        }
        return false;
    }
}
