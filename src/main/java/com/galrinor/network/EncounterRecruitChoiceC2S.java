/*
 * Client-to-server answer to a recruitment offer: an entity id plus a recruit flag, handed with
 * the sending player to CompanionEncounterManager.handleRecruitmentChoice on the server's main
 * thread.
 */
package com.galrinor.network;

import com.galrinor.world.encounter.CompanionEncounterManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class EncounterRecruitChoiceC2S {
    private final int entityId;
    private final boolean recruit;

    public EncounterRecruitChoiceC2S(int entityId, boolean recruit) {
        this.entityId = entityId;
        this.recruit = recruit;
    }

    public static void encode(EncounterRecruitChoiceC2S message, FriendlyByteBuf buffer) {
        // Wire order is id, then flag, matching decode.
        buffer.m_130130_(message.entityId);
        buffer.writeBoolean(message.recruit);
    }

    public static EncounterRecruitChoiceC2S decode(FriendlyByteBuf buffer) {
        return new EncounterRecruitChoiceC2S(buffer.m_130242_(), buffer.readBoolean());
    }

    public static void handle(EncounterRecruitChoiceC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        // Nothing happens when there is no sending player; the flag is passed through whether true
        // or false.
        context.enqueueWork(() -> {
            if (sender != null) CompanionEncounterManager.handleRecruitmentChoice(sender, message.entityId, message.recruit);
        });
        context.setPacketHandled(true);
    }
}
