/*
 * Client-to-server request to help up a companion: the server looks the entity id up in a level
 * reached from the sender and, if it resolves to a CompanionEntity, calls helpUp with the sender.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class HelpUpCompanionC2S {
    private final int entityId;

    public HelpUpCompanionC2S(int entityId) {
        this.entityId = entityId;
    }

    public static void encode(HelpUpCompanionC2S message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
    }

    public static HelpUpCompanionC2S decode(FriendlyByteBuf buffer) {
        return new HelpUpCompanionC2S(buffer.m_130242_());
    }

    public static void handle(HelpUpCompanionC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        context.enqueueWork(() -> {
            // An id that finds nothing, or finds another kind of entity, fails the instanceof test
            // and is ignored, as is a null sender.
            if (sender != null && sender.m_284548_().m_6815_(message.entityId) instanceof CompanionEntity companion) {
                companion.helpUp(sender);
            }
        });
        context.setPacketHandled(true);
    }
}
