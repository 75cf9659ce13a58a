/*
 * Carries a client request to act on a companion's exploration, identified by the companion's UUID
 * plus a flag for abandoning it. The server reads the message back in the order it was written,
 * checks the sender, entity, ownership and distance on the server thread, and then passes the
 * choice to CompanionExplorationManager.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionExplorationManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public final class CompanionExplorationActionC2S {
    private final UUID companionId;
    private final boolean abandon;
    public CompanionExplorationActionC2S(UUID companionId, boolean abandon) { this.companionId = companionId; this.abandon = abandon; }
    /**
     * The UUID goes first and the flag second, and decode must read them in exactly this order.
     */
    public static void encode(CompanionExplorationActionC2S message, FriendlyByteBuf buffer) { buffer.m_130077_(message.companionId); buffer.writeBoolean(message.abandon); }
    public static CompanionExplorationActionC2S decode(FriendlyByteBuf buffer) { return new CompanionExplorationActionC2S(buffer.m_130259_(), buffer.readBoolean()); }
    public static void handle(CompanionExplorationActionC2S message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Work is queued onto the main server thread, so the level and entity lookups below run
        // there rather than on the network thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender(); if (player == null) return;
            Entity target = player.m_284548_().m_8791_(message.companionId); if (!(target instanceof CompanionEntity companion)) return;
            // Rejects companions the sender does not own, encounter NPCs, and anything farther
            // than 8 blocks away; the squared distance is compared with 64, so no square root is
            // needed.
            if (!companion.isOwnedBy(player) || companion.isEncounterNpc() || player.m_20280_(companion) > 8.0 * 8.0) return;
            CompanionExplorationManager.handleAction(player, companion, message.abandon);
        }); context.setPacketHandled(true);
    }
}
