/*
 * Client-to-server request with no payload; on the server's main thread it calls
 * CompanionFamilySyncS2C.sendTo for the sending player, so any reply comes from that class.
 */
package com.galrinor.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class RequestCompanionFamilyC2S {
    public static void encode(RequestCompanionFamilyC2S message, FriendlyByteBuf buffer) {
    }

    public static RequestCompanionFamilyC2S decode(FriendlyByteBuf buffer) {
        return new RequestCompanionFamilyC2S();
    }

    public static void handle(RequestCompanionFamilyC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        context.enqueueWork(() -> {
            // A null sender leaves no one to reply to, so nothing is sent.
            if (sender != null) CompanionFamilySyncS2C.sendTo(sender);
        });
        context.setPacketHandled(true);
    }
}
