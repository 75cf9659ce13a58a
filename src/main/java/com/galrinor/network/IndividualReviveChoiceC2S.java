/*
 * Client-to-server revive choice: a category string and an entry uuid, passed with the sending
 * player to IndividualWishSystem.choose on the server's main thread.
 */
package com.galrinor.network;

import com.galrinor.integration.IndividualWishSystem;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class IndividualReviveChoiceC2S {
    private final String category;
    private final UUID id;

    public IndividualReviveChoiceC2S(String category, UUID id) {
        this.category = category;
        this.id = id;
    }

    public static void encode(IndividualReviveChoiceC2S message, FriendlyByteBuf buffer) {
        // category has a cap of 32 on both sides, and the uuid follows it.
        buffer.m_130072_(message.category, 32);
        buffer.m_130077_(message.id);
    }

    public static IndividualReviveChoiceC2S decode(FriendlyByteBuf buffer) {
        return new IndividualReviveChoiceC2S(buffer.m_130136_(32), buffer.m_130259_());
    }

    public static void handle(IndividualReviveChoiceC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        // With no sending player the choice is dropped; the category and id are forwarded without
        // checks here.
        context.enqueueWork(() -> {
            if (sender != null) IndividualWishSystem.choose(sender, message.category, message.id);
        });
        context.setPacketHandled(true);
    }
}
