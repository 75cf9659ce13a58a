/*
 * Server-to-client snapshot of a player's encounter allies, where each AllyEntry holds an ally's
 * uuid, three display strings and four state flags. encode writes a count followed by each entry's
 * fields in a fixed order, and decode reads them back in that same order. On the client the list
 * goes to CompanionMenuScreen, but only if that screen is the one open.
 */
package com.galrinor.network;

import com.galrinor.client.CompanionMenuScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public final class EncounterAlliesSyncS2C {
    public record AllyEntry(UUID encounterUuid, String name, String race, String companionClass,
                            boolean summoned, boolean following, boolean staying, boolean combat) {
    }

    private final List<AllyEntry> entries;

    public EncounterAlliesSyncS2C(List<AllyEntry> entries) {
        // Stored as an immutable copy, so later changes to the caller's list do not reach the
        // packet; null becomes an empty list, which encodes as a count of zero.
        this.entries = entries == null ? List.of() : List.copyOf(entries);
    }

    public static void encode(EncounterAlliesSyncS2C message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entries.size());
        for (AllyEntry entry : message.entries) {
            buffer.m_130077_(entry.encounterUuid());
            // Null strings are sent as empty, so a decoded entry holds "" rather than null; each
            // string has the same 64 cap on both sides.
            buffer.m_130072_(entry.name() == null ? "" : entry.name(), 64);
            buffer.m_130072_(entry.race() == null ? "" : entry.race(), 64);
            buffer.m_130072_(entry.companionClass() == null ? "" : entry.companionClass(), 64);
            buffer.writeBoolean(entry.summoned());
            buffer.writeBoolean(entry.following());
            buffer.writeBoolean(entry.staying());
            buffer.writeBoolean(entry.combat());
        }
    }

    public static EncounterAlliesSyncS2C decode(FriendlyByteBuf buffer) {
        int size = buffer.m_130242_();
        List<AllyEntry> entries = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            entries.add(new AllyEntry(buffer.m_130259_(), buffer.m_130136_(64), buffer.m_130136_(64), buffer.m_130136_(64),
                    buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean()));
        }
        return new EncounterAlliesSyncS2C(entries);
    }

    public static void handle(EncounterAlliesSyncS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> apply(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void apply(EncounterAlliesSyncS2C message) {
        // If another screen or none is open, the snapshot is discarded, not kept for later.
        if (Minecraft.m_91087_().f_91080_ instanceof CompanionMenuScreen screen) {
            screen.applyEncounterAlliesSnapshot(message.entries);
        }
    }
}
