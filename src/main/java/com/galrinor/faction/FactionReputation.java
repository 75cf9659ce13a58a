/*
 * Clamps and stores a faction's Relationship value between 0 and 100, and grants small
 * conversation and spar bonuses. Each bonus is limited per player and per faction by a wall-clock
 * cooldown kept in the player's persistent data.
 */
package com.galrinor.faction;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class FactionReputation {
    private static final long CONVERSATION_COOLDOWN = 3L * 60L * 1000L;
    private static final long SPAR_COOLDOWN = 10L * 60L * 1000L;

    private FactionReputation() {
    }

    /**
     * Returns -1 when the player or faction is null, the amount is zero, or no settlement record
     * exists; otherwise it returns the clamped new value.
     */
    public static int adjust(ServerPlayer player, UUID faction, int amount) {
        if (player == null || faction == null || amount == 0) {
            return -1;
        }
        FactionPopulation population = FactionPopulation.get(player.m_284548_());
        CompoundTag record = population.findSettlementRecord(faction);
        if (record == null) {
            return -1;
        }
        int current = record.m_128451_("Relationship");
        // Example: a current value of 98 plus 5 becomes 100, and 3 minus 10 becomes 0.
        int next = Math.max(0, Math.min(100, current + amount));
        // When the value is already at the limit, nothing is written, yet the return value stays
        // non-negative, so rewardTimed still counts this as a reward.
        if (current == next) {
            return next;
        }
        record.m_128405_("Relationship", next);
        population.m_77762_();
        return next;
    }

    public static boolean rewardConversation(ServerPlayer player, UUID faction) {
        return rewardTimed(player, faction, 2, "DMZFactionConversationReward_", CONVERSATION_COOLDOWN);
    }

    public static boolean rewardSpar(ServerPlayer player, UUID faction) {
        return rewardTimed(player, faction, 5, "DMZFactionSparReward_", SPAR_COOLDOWN);
    }

    /**
     * The cooldowns are in milliseconds: 180000 for a conversation and 600000 for a spar.
     */
    private static boolean rewardTimed(ServerPlayer player, UUID faction, int amount, String prefix, long cooldown) {
        if (player == null || faction == null) {
            return false;
        }
        CompoundTag data = player.getPersistentData();
        // Each faction gets its own key, so cooldowns for different factions run independently.
        String key = prefix + faction;
        long now = System.currentTimeMillis();
        // A stored timestamp in the future does not block the reward.
        if (data.m_128441_(key) && now - data.m_128454_(key) < cooldown && now >= data.m_128454_(key)) {
            return false;
        }
        if (adjust(player, faction, amount) < 0) {
            return false;
        }
        // The timestamp is stored only after adjust succeeds, so a failed adjustment does not
        // start the cooldown.
        data.m_128356_(key, now);
        return true;
    }
}
