/*
 * Carries a list of resident compound tags to the client, where show builds a
 * SettlementReviveScreen from it. encode wraps the list under the key "Residents" in one compound
 * tag and decode reads it back from that same key. handle defers show to the context's work queue
 * and marks the message handled.
 */
package com.galrinor.network;

import com.galrinor.client.settlement.SettlementReviveScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public final class SettlementReviveOpenS2C {
    private final ListTag residents;

    public SettlementReviveOpenS2C(ListTag residents) { this.residents = residents.m_6426_(); }

    public static void encode(SettlementReviveOpenS2C message, FriendlyByteBuf buf) {
        CompoundTag tag = new CompoundTag(); tag.m_128365_("Residents", message.residents); buf.m_130079_(tag);
    }

    public static SettlementReviveOpenS2C decode(FriendlyByteBuf buf) {
        // A null tag from the buffer yields an empty ListTag, so the screen is still built, just
        // with no residents.
        CompoundTag tag = buf.m_130260_();
        // 10 = compound tag type
        return new SettlementReviveOpenS2C(tag == null ? new ListTag() : tag.m_128437_("Residents", 10));
    }

    public static void handle(SettlementReviveOpenS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> show(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void show(SettlementReviveOpenS2C message) {
        Minecraft.m_91087_().m_91152_(new SettlementReviveScreen(message.residents));
    }
}
