package com.galrinor.chat;

import com.galrinor.entity.CompanionEntity;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class CompanionSpeechFormatter {
    private CompanionSpeechFormatter() {}

    public static Component message(String name, String content, ChatFormatting nameColour) {
        return Component.m_237113_("<").m_130940_(ChatFormatting.WHITE)
            .m_7220_(Component.m_237113_(name == null ? "Companion" : name).m_130940_(nameColour))
            .m_7220_(Component.m_237113_(">: " + (content == null ? "" : content)).m_130940_(ChatFormatting.WHITE));
    }

    public static ChatFormatting colorFor(CompanionEntity companion) {
        ChatFormatting[] palette = {
            ChatFormatting.AQUA,
            ChatFormatting.GOLD,
            ChatFormatting.GREEN,
            ChatFormatting.YELLOW,
            ChatFormatting.LIGHT_PURPLE,
            ChatFormatting.BLUE,
            ChatFormatting.RED,
            ChatFormatting.DARK_AQUA,
        };
        return palette[Math.floorMod(companion.m_20148_().hashCode(), palette.length)];
    }

    public static String response(CompanionEntity companion, String fallback) {
        String personality = companion.getPersistentData().m_128461_("DMZPersonality").toLowerCase(Locale.ROOT);
        String[] options;
        if (fallback.contains("follow you")) {
            options = switch (personality) {
                case "shy" -> new String[] { "I'm right behind you.", "Okay, I'll stay close." };
                case "prideful", "confident" -> new String[] { "Lead on. I can keep up.", "Try not to slow me down." };
                case "hotheaded", "aggressive" -> new String[] { "Let's move!", "I'm with you. Let's go!" };
                default -> new String[] { "Right behind you!", "You lead, I'll follow.", "Got it, coming along!", "Let's go!" };
            };
        } else if (fallback.contains("charge up")) {
            options = switch (personality) {
                case "shy" -> new String[] { "I'll give it my best.", "Okay, here goes..." };
                case "prideful", "confident" -> new String[] { "Watch my power rise.", "You'll see what I can really do." };
                case "hotheaded", "aggressive" -> new String[] { "Now we're talking!", "Time to power up!" };
                default -> new String[] { "Charging up now!", "You got it!", "Let's build some energy!", "Here we go!" };
            };
        } else if (fallback.equals("Okay, I'll stop.")) {
            options = new String[] { "Stopping now.", "Got it, I'll stop.", "Alright, taking a break.", "Okay, stopping." };
        } else {
            return fallback;
        }
        int index = Math.floorMod((int) (companion.m_9236_().m_46467_() / 20L) + companion.m_20148_().hashCode(), options.length);
        String result = options[index];
        String previous = companion.getPersistentData().m_128461_("DMZLastChatReply");
        if (result.equals(previous) && options.length > 1) result = options[(index + 1) % options.length];
        companion.getPersistentData().m_128359_("DMZLastChatReply", result);
        return result;
    }

    public static void speak(ServerPlayer player, CompanionEntity companion, String content) {
        if (player == null || companion == null || content == null || content.isBlank()) return;
        content = response(companion, content);
        companion.setVillageSpeech(content, 110L);
        player.m_213846_(message(companion.getCompanionDisplayName(), content, colorFor(companion)));
    }

    public static void speakNearby(CompanionEntity companion, String content, double radius) {
        if (companion == null || content == null || content.isBlank() || !(companion.m_9236_() instanceof ServerLevel level)) return;
        content = response(companion, content);
        companion.setVillageSpeech(content, 110L);
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20280_(companion) <= radius * radius && CompanionChatSettings.isRpEnabled(player)) {
                player.m_213846_(message(companion.getCompanionDisplayName(), content, colorFor(companion)));
            }
        }
    }
}
