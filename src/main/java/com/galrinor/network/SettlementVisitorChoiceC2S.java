/*
 * Sends an entity id and a choice number to the server. encode writes the two ints in that order
 * and decode reads them back in the same order. handle then passes both, with the sending player,
 * to SettlementVisitorEvents.choose on the context's work queue.
 */
package com.galrinor.network;

import com.galrinor.settlement.SettlementVisitorEvents;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class SettlementVisitorChoiceC2S {
    private final int entityId;
    private final int choice;

    public SettlementVisitorChoiceC2S(int entityId, int choice) {
        this.entityId = entityId;
        this.choice = choice;
    }

    public static void encode(SettlementVisitorChoiceC2S message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
        buffer.m_130130_(message.choice);
    }

    public static SettlementVisitorChoiceC2S decode(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so the first read becomes entityId and the
        // second becomes choice, matching encode.
        return new SettlementVisitorChoiceC2S(buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(SettlementVisitorChoiceC2S message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // With no sending player on the context, the choice is dropped without any reply.
            if (sender != null) SettlementVisitorEvents.choose(sender, message.entityId, message.choice);
        });
        context.setPacketHandled(true);
    }
}
