/*
 * Carries a visitor's entity id, name, personality text, power value and character tag to the
 * client, where show hands them all to a new SettlementVisitorScreen. encode and decode walk the
 * fields in the same order. The string limits of 64 for the name and 32 for the personality are
 * given on both sides. handle queues show on the context's work queue and marks the message
 * handled.
 */
package com.galrinor.network;

import com.galrinor.client.settlement.SettlementVisitorScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public final class SettlementVisitorOpenS2C {
    private final int entityId;
    private final String name;
    private final String personality;
    private final int power;
    private final CompoundTag character;

    public SettlementVisitorOpenS2C(int entityId, String name, String personality, int power, CompoundTag character) {
        this.entityId = entityId;
        this.name = name;
        this.personality = personality;
        this.power = power;
        // decode passes whatever m_130260_ returns straight into this constructor, and this check
        // turns a null into an empty tag, so encode always has a tag to write.
        this.character = character == null ? new CompoundTag() : character.m_6426_();
    }

    public static void encode(SettlementVisitorOpenS2C message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
        // These limits must stay equal to the ones passed to m_130136_ in decode, or the two sides
        // disagree about the string fields.
        buffer.m_130072_(message.name, 64);
        buffer.m_130072_(message.personality, 32);
        buffer.m_130130_(message.power);
        buffer.m_130079_(message.character);
    }

    public static SettlementVisitorOpenS2C decode(FriendlyByteBuf buffer) {
        // Reads happen left to right in argument order: id, name, personality, power, then the
        // character tag, mirroring encode.
        return new SettlementVisitorOpenS2C(buffer.m_130242_(), buffer.m_130136_(64),
                buffer.m_130136_(32), buffer.m_130242_(), buffer.m_130260_());
    }

    public static void handle(SettlementVisitorOpenS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> show(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void show(SettlementVisitorOpenS2C message) {
        Minecraft.m_91087_().m_91152_(new SettlementVisitorScreen(message.entityId, message.name,
                message.personality, message.power, message.character));
    }
}
