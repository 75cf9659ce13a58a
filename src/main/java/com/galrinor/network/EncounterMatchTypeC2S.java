/*
 * Client-to-server message that sends a primary entity id and a twoVsTwo flag; on the server's
 * main thread it calls CompanionEncounterManager.selectMatchType for the sending player.
 */
package com.galrinor.network;

import com.galrinor.world.encounter.CompanionEncounterManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class EncounterMatchTypeC2S {
    private final int primaryEntityId;
    private final boolean twoVsTwo;

    public EncounterMatchTypeC2S(int primaryEntityId, boolean twoVsTwo) {
        this.primaryEntityId = primaryEntityId;
        this.twoVsTwo = twoVsTwo;
    }

    public static void encode(EncounterMatchTypeC2S message, FriendlyByteBuf buffer) {
        // The id goes first and the flag second; decode reads them in that same order.
        buffer.m_130130_(message.primaryEntityId);
        buffer.writeBoolean(message.twoVsTwo);
    }

    public static EncounterMatchTypeC2S decode(FriendlyByteBuf buffer) {
        return new EncounterMatchTypeC2S(buffer.m_130242_(), buffer.readBoolean());
    }

    public static void handle(EncounterMatchTypeC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        // The captured sender is checked inside the deferred work; with no sender the message is
        // ignored.
        context.enqueueWork(() -> {
            if (sender != null) CompanionEncounterManager.selectMatchType(sender, message.primaryEntityId, message.twoVsTwo);
        });
        context.setPacketHandled(true);
    }
}
