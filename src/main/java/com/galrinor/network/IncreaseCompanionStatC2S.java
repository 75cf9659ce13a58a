/*
 * Client-to-server request to buy a stat increase, carrying a stat name, an amount and an optional
 * companion uuid. The server resolves a loaded companion for the sender, has its stats purchase
 * the increase against its character, then syncs the stats.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionRosterManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class IncreaseCompanionStatC2S {
    private final String statName;
    private final int amount;
    private final UUID companionUUID;

    public IncreaseCompanionStatC2S(String statName, int amount, UUID companionUUID) {
        this.statName = statName;
        this.amount = amount;
        this.companionUUID = companionUUID;
    }

    public static void encode(IncreaseCompanionStatC2S message, FriendlyByteBuf buffer) {
        buffer.m_130072_(message.statName, 16);
        buffer.m_130130_(message.amount);
        // The uuid is optional on the wire: a boolean says whether one follows, so null survives
        // the round trip, and decode reads the flag before deciding to read a uuid.
        buffer.writeBoolean(message.companionUUID != null);
        if (message.companionUUID != null) buffer.m_130077_(message.companionUUID);
    }

    public static IncreaseCompanionStatC2S decode(FriendlyByteBuf buffer) {
        String statName = buffer.m_130136_(16);
        int amount = buffer.m_130242_();
        return new IncreaseCompanionStatC2S(statName, amount, buffer.readBoolean() ? buffer.m_130259_() : null);
    }

    public static void handle(IncreaseCompanionStatC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            // Unlike the other handlers here, the sender is fetched inside the deferred work; a
            // null sender or an unresolved companion ends it early, before any purchase or sync.
            ServerPlayer player = context.getSender();
            if (player == null) return;
            CompanionEntity companion = CompanionRosterManager.resolveLoadedCompanion(player, message.companionUUID);
            if (companion == null) return;
            companion.getCompanionStats().purchaseStatIncrease(message.statName, message.amount, companion.getCompanionCharacter());
            companion.syncCompanionStats();
        });
        context.setPacketHandled(true);
    }
}
