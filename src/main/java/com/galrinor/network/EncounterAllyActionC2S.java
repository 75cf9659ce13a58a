/*
 * Client-to-server request to apply one Action to the encounter ally with the given uuid; the
 * server forwards the sender, uuid and action to CompanionEncounterManager on its main thread.
 */
package com.galrinor.network;

import com.galrinor.world.encounter.CompanionEncounterManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class EncounterAllyActionC2S {
    /**
     * The enum is sent by its position, so reordering or inserting constants changes what packets
     * from clients built on another order mean.
     */
    public enum Action {
        SUMMON_DISMISS,
        FOLLOW,
        STAY,
        COMBAT,
        REMOVE
    }

    private final UUID encounterUuid;
    private final Action action;

    public EncounterAllyActionC2S(UUID encounterUuid, Action action) {
        this.encounterUuid = encounterUuid;
        this.action = action;
    }

    public static void encode(EncounterAllyActionC2S message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.encounterUuid);
        buffer.m_130068_(message.action);
    }

    public static EncounterAllyActionC2S decode(FriendlyByteBuf buffer) {
        return new EncounterAllyActionC2S(buffer.m_130259_(), buffer.m_130066_(Action.class));
    }

    public static void handle(EncounterAllyActionC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        // With no sending player, the action is dropped.
        context.enqueueWork(() -> {
            if (sender != null) CompanionEncounterManager.handleEncounterAllyAction(sender, message.encounterUuid, message.action);
        });
        context.setPacketHandled(true);
    }
}
