/*
 * Keeps a relationship score for each pair of companions and the game time of their last counted
 * conversation, stored in the level's saved data under one key. recordConversation uses adjust,
 * which applies a cooldown, clamps the score to 0..100 and updates both maps. load and the save
 * override turn the two maps into one list of rows and back.
 */
package com.galrinor.faction;

import com.galrinor.entity.CompanionEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class FactionSocialData extends SavedData {
    private static final String KEY = "dmz_faction_social";
    /**
     * Scores by pair key; a pair with no entry reads as 40.
     */
    private final Map<String, Integer> standings = new HashMap<>();
    /**
     * Game time of the last accepted adjustment for each pair key.
     */
    private final Map<String, Long> conversations = new HashMap<>();

    /**
     * Fetches the instance stored under KEY in the level's saved-data storage, using load for
     * saved data and the constructor when there is none.
     */
    public static FactionSocialData get(ServerLevel level) {
        return level.m_8895_().m_164861_(
                FactionSocialData::load, FactionSocialData::new, KEY);
    }

    public static FactionSocialData load(CompoundTag tag) {
        FactionSocialData data = new FactionSocialData();
        ListTag list = tag.m_128437_("Links", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.m_128728_(i);
            data.standings.put(row.m_128461_("Key"), row.m_128451_("Relationship"));
            data.conversations.put(row.m_128461_("Key"), row.m_128454_("LastConversation"));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<String, Integer> entry : standings.entrySet()) {
            CompoundTag row = new CompoundTag();
            row.m_128359_("Key", entry.getKey());
            row.m_128405_("Relationship", entry.getValue());
            row.m_128356_("LastConversation", conversations.getOrDefault(entry.getKey(), 0L));
            list.add(row);
        }
        tag.m_128365_("Links", list);
        return tag;
    }

    // Order-independent key for a pair of companions.
    private static String pair(UUID a, UUID b) {
        // Orders the two UUIDs with compareTo so that (a, b) and (b, a) share one key.
        return a.compareTo(b) < 0 ? a + ":" + b : b + ":" + a;
    }

    public int relationship(UUID a, UUID b) {
        return standings.getOrDefault(pair(a, b), 40);
    }

    /**
     * Returns false with no change while the cooldown is running. With cooldown 600 and a last
     * time of 1000, gameTime 1500 is rejected (500 < 600) and 1600 is accepted. The score is
     * clamped, so 98 + 5 becomes 100.
     */
    public boolean adjust(UUID a, UUID b, int delta, long gameTime, long cooldown) {
        String key = pair(a, b);
        // Far in the past, so a first conversation is never on cooldown.
        long last = conversations.getOrDefault(key, -4611686018427387904L);
        if (gameTime - last < cooldown) return false;
        int next = Math.max(0, Math.min(100, relationship(a, b) + delta));
        standings.put(key, next);
        conversations.put(key, gameTime);
        m_77762_();
        return true;
    }

    public void recordConversation(CompanionEntity speaker, CompanionEntity target, long gameTime) {
        String personality = speaker.getPersistentData().m_128461_("DMZPersonality");
        // Case-insensitive match; a Hotheaded speaker lowers the pair's score by 1 and every other
        // speaker raises it by 1.
        int delta = personality.equalsIgnoreCase("Hotheaded") ? -1 : 1;
        if (adjust(speaker.m_20148_(), target.m_20148_(), delta, gameTime, 600L)
                && speaker.m_9236_() instanceof ServerLevel level) {
            CompoundTag data = speaker.getPersistentData();
            if (data.m_128403_("DMZFactionId")
                    && relationship(speaker.m_20148_(), target.m_20148_()) % 10 == 0) {
                FactionPopulation.get(level).logEvent(data.m_128342_("DMZFactionId"),
                        "good", "Two members strengthened their bond.", gameTime);
            }
        }
    }
}
