/*
 * Forwards a player's revival choice for a settlement resident to SettlementRevivalSystem.choose
 * on the server thread. The packet holds only the resident's UUID. Any checks on the choice are
 * left to choose, and a missing sender drops the request.
 */
package com.galrinor.network;

import com.galrinor.settlement.SettlementRevivalSystem;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class SettlementReviveChoiceC2S {
    private final UUID resident;
    public SettlementReviveChoiceC2S(UUID resident) { this.resident = resident; }
    public static void encode(SettlementReviveChoiceC2S message, FriendlyByteBuf buf) { buf.m_130077_(message.resident); }
    public static SettlementReviveChoiceC2S decode(FriendlyByteBuf buf) { return new SettlementReviveChoiceC2S(buf.m_130259_()); }
    public static void handle(SettlementReviveChoiceC2S message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> { ServerPlayer player = context.getSender(); if (player != null) SettlementRevivalSystem.choose(player, message.resident); });
        context.setPacketHandled(true);
    }
}
