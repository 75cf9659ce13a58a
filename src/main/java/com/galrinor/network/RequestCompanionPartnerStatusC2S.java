/*
 * Answers a client query about whether a given companion is the sender's partner. The handler asks
 * CompanionFamilyData.arePartners with the sender's UUID and the companion UUID. It replies with a
 * CompanionPartnerStatusS2C that carries the same companion UUID with the result, so the client
 * can match the answer to its request.
 */
package com.galrinor.network;

import com.galrinor.world.CompanionFamilyData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class RequestCompanionPartnerStatusC2S {

    private final UUID companionUUID;

    public RequestCompanionPartnerStatusC2S(UUID companionUUID) {
        this.companionUUID = companionUUID;
    }

    public static void encode(RequestCompanionPartnerStatusC2S message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.companionUUID);
    }

    public static RequestCompanionPartnerStatusC2S decode(FriendlyByteBuf buffer) {
        return new RequestCompanionPartnerStatusC2S(buffer.m_130259_());
    }

    public static void handle(RequestCompanionPartnerStatusC2S message,
                              Supplier<NetworkEvent.Context> contextSupplier) {

        NetworkEvent.Context context = contextSupplier.get();

        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A missing sender or server ends the task before any reply, so the client receives no
            // status packet in that case.
            if (player == null || player.m_20194_() == null) return;

            CompanionFamilyData familyData =
                CompanionFamilyData.get(player.m_20194_());

            boolean partner = familyData.arePartners(player.m_20148_(), message.companionUUID);
            CompanionNetwork.sendToPlayer(new CompanionPartnerStatusS2C(message.companionUUID, partner), player);
        });

        context.setPacketHandled(true);
    }
}
