/*
 * Asks the server to start a challenge fight against the entity with the given id. The id is the
 * only field and travels as a single int each way. handle passes the sender and the id to
 * CompanionEncounterManager.startChallengeFight on the work queue.
 */
package com.galrinor.network;

import com.galrinor.world.encounter.CompanionEncounterManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class StartEncounterFightC2S {
    private final int primaryEntityId;

    public StartEncounterFightC2S(int primaryEntityId) {
        this.primaryEntityId = primaryEntityId;
    }

    public static void encode(StartEncounterFightC2S message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.primaryEntityId);
    }

    public static StartEncounterFightC2S decode(FriendlyByteBuf buffer) {
        return new StartEncounterFightC2S(buffer.m_130242_());
    }

    public static void handle(StartEncounterFightC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The sender is read before the work is queued and captured by the lambda. A null sender
        // makes the queued task do nothing.
        ServerPlayer sender = context.getSender();
        context.enqueueWork(() -> {
            if (sender != null) CompanionEncounterManager.startChallengeFight(sender, message.primaryEntityId);
        });
        context.setPacketHandled(true);
    }
}
