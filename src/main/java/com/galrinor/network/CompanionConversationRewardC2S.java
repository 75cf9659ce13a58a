/*
 * Client-to-server request that gives an owned companion a relationship bonus after a
 * conversation. The server checks that the entity id and UUID name the same owned, non-encounter
 * companion, and that m_20280_ to it is at most 64. It enforces a cooldown of one minute, measured
 * on the wall clock, with the time stored in the companion's persistent data. Each grant adds 5
 * while the relationship is below 100.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public final class CompanionConversationRewardC2S {
    private static final long COOLDOWN_MILLIS = 60_000L;
    private static final String REWARD_TIME_KEY = "DMZConversationLastReward";

    private final int entityId;
    private final UUID companionId;

    public CompanionConversationRewardC2S(int entityId, UUID companionId) {
        this.entityId = entityId;
        this.companionId = companionId;
    }

    public static void encode(CompanionConversationRewardC2S message, FriendlyByteBuf buffer) {
        // Both the entity id and the UUID are sent, and the handler requires them to name the same
        // entity.
        buffer.m_130130_(message.entityId);
        buffer.m_130077_(message.companionId);
    }

    public static CompanionConversationRewardC2S decode(FriendlyByteBuf buffer) {
        return new CompanionConversationRewardC2S(buffer.m_130242_(), buffer.m_130259_());
    }

    public static void handle(CompanionConversationRewardC2S message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            Entity entity = player.m_284548_().m_6815_(message.entityId);
            if (!(entity instanceof CompanionEntity companion)
                    || !companion.m_20148_().equals(message.companionId)
                    || !companion.isOwnedBy(player)
                    || companion.isEncounterNpc()
                    || player.m_20280_(companion) > 64.0d) {
                return;
            }

            CompoundTag data = companion.getPersistentData();
            long now = System.currentTimeMillis();
            long lastReward = data.m_128454_(REWARD_TIME_KEY);
            // For example, with lastReward = 1,000,000 and now = 1,030,000 the gap is 30,000 ms,
            // which is under 60,000, so nothing is granted; at 1,060,000 the reward passes. A
            // stored 0 skips this check.
            if (lastReward > 0L && now >= lastReward && now - lastReward < COOLDOWN_MILLIS) {
                return;
            }
            // A stored time later than now blocks rewards until the wall clock passes it.
            if (lastReward > now) {
                return;
            }
            // The cap is checked before adding, so the value can go past 100. For example, 97 is
            // passed on as 102.
            if (companion.getRelationship() >= 100) {
                return;
            }
            companion.setRelationship(companion.getRelationship() + 5);
            // The timestamp is written only after a reward is granted, so rejected packets don't
            // restart the cooldown.
            data.m_128356_(REWARD_TIME_KEY, now);
        });
        context.setPacketHandled(true);
    }
}
