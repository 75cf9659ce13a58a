/*
 * Client-to-server request with no payload that calls
 * CompanionEncounterManager.sendEncounterAlliesSnapshot for the sending player on the server's
 * main thread.
 */
package com.galrinor.network;

import com.galrinor.world.encounter.CompanionEncounterManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class RequestEncounterAlliesC2S {
    /**
     * Nothing is written or read, so every instance is equivalent.
     */
    public static void encode(RequestEncounterAlliesC2S message, FriendlyByteBuf buffer) {
    }

    public static RequestEncounterAlliesC2S decode(FriendlyByteBuf buffer) {
        return new RequestEncounterAlliesC2S();
    }

    public static void handle(RequestEncounterAlliesC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        context.enqueueWork(() -> {
            // Skipped when there is no sending player.
            if (sender != null) CompanionEncounterManager.sendEncounterAlliesSnapshot(sender);
        });
        context.setPacketHandled(true);
    }
}
