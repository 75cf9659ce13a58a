/*
 * Server-to-client order to open SettlementReviveScreen with a category and a list of entry tags.
 * The list travels inside a wrapper compound under the key "Entries", and decode unwraps it again,
 * so both sides must agree on that key.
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

public final class IndividualReviveOpenS2C {
    private final String category;
    private final ListTag entries;

    public IndividualReviveOpenS2C(String category, ListTag entries) { this.category = category; this.entries = entries.m_6426_(); }

    public static void encode(IndividualReviveOpenS2C message, FriendlyByteBuf buf) {
        buf.m_130072_(message.category, 32);
        CompoundTag tag = new CompoundTag(); tag.m_128365_("Entries", message.entries); buf.m_130079_(tag);
    }

    public static IndividualReviveOpenS2C decode(FriendlyByteBuf buf) {
        String category = buf.m_130136_(32);
        // A null tag becomes an empty list, so the screen still opens, just with no entries.
        CompoundTag tag = buf.m_130260_();
        // 10 = compound tag type
        return new IndividualReviveOpenS2C(category, tag == null ? new ListTag() : tag.m_128437_("Entries", 10));
    }

    public static void handle(IndividualReviveOpenS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // show runs client-side, on the client's main thread.
        context.enqueueWork(() -> show(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void show(IndividualReviveOpenS2C message) {
        Minecraft.m_91087_().m_91152_(new SettlementReviveScreen(message.entries, message.category));
    }
}
