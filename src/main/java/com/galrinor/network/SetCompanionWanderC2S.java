/*
 * Sends an owned companion to wander around where it now stands. The client names the companion by
 * its integer entity id, which is looked up only in the sender's current level. An id that does
 * not resolve to a CompanionEntity is dropped silently, while a companion owned by someone else
 * gets a message back.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public class SetCompanionWanderC2S {
    private final int companionEntityId;
    public SetCompanionWanderC2S(int companionEntityId) { this.companionEntityId = companionEntityId; }
    public static void encode(SetCompanionWanderC2S message, FriendlyByteBuf buffer) { buffer.writeInt(message.companionEntityId); }
    public static SetCompanionWanderC2S decode(FriendlyByteBuf buffer) { return new SetCompanionWanderC2S(buffer.readInt()); }
    public static void handle(SetCompanionWanderC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            Entity entity = player.m_9236_().m_6815_(message.companionEntityId);
            if (!(entity instanceof CompanionEntity companion)) return;
            if (!companion.isOwnedBy(player)) {
                player.m_5661_(Component.m_237113_(companion.getCompanionDisplayName() + " belongs to another player."), false);
                return;
            }
            // The home is set before wandering is switched on, so the new home is already in place
            // when wandering begins.
            companion.setHomeToCurrentPosition();
            companion.setWandering(true);
            player.m_5661_(Component.m_237113_(companion.getCompanionDisplayName() + " is wandering. This location is now its home."), false);
        });
        context.setPacketHandled(true);
    }
}
