/*
 * Client-to-server message that carries one entity id and, on the server's main thread, asks
 * CompanionEncounterManager to decline the encounter for the sending player. encode and decode
 * must stay mirror images, since the id is the only field on the wire.
 */
package com.galrinor.network;

import com.galrinor.world.encounter.CompanionEncounterManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class DeclineEncounterC2S {
    private final int primaryEntityId;

    public DeclineEncounterC2S(int primaryEntityId) {
        this.primaryEntityId = primaryEntityId;
    }

    public static void encode(DeclineEncounterC2S message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.primaryEntityId);
    }

    public static DeclineEncounterC2S decode(FriendlyByteBuf buffer) {
        return new DeclineEncounterC2S(buffer.m_130242_());
    }

    public static void handle(DeclineEncounterC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        // The work runs later on the server's main thread; a null sender means there is no player
        // to act for, so nothing happens.
        context.enqueueWork(() -> {
            if (sender != null) CompanionEncounterManager.declineEncounter(sender, message.primaryEntityId);
        });
        context.setPacketHandled(true);
    }
}
