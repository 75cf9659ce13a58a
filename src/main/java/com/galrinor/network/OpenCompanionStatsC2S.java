/*
 * Handles an empty client-to-server request for the selected companion's character view. On the
 * server queue it finds the sender's selected loaded companion, runs the two sync calls and
 * replies with OpenCompanionStatsS2C. When no companion is found, the player gets a chat message
 * and no packet.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionRosterManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class OpenCompanionStatsC2S {

    public static void encode(OpenCompanionStatsC2S message, FriendlyByteBuf buffer) {
    }

    public static OpenCompanionStatsC2S decode(FriendlyByteBuf buffer) {
        return new OpenCompanionStatsC2S();
    }

    public static void handle(OpenCompanionStatsC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();

        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            CompanionEntity companion = CompanionRosterManager.findSelectedLoadedCompanion(player);
            if (companion == null) {
                // Unlike OpenCompanionMenuC2S, a missing companion gives only this message, not a
                // roster snapshot.
                player.m_5661_(Component.m_237113_("Your selected Companion could not be found."), false);
                return;
            }

            companion.syncCompanionCharacter();
            companion.syncCompanionStats();

            // openScreen is always true from this handler. The client therefore either shows the
            // screen or, if it can't match the entity, tells the player the companion isn't
            // visible.
            CompanionNetwork.sendToPlayer(new OpenCompanionStatsS2C(
                    companion.m_20148_(),
                    companion.m_19879_(),
                    companion.getCompanionDisplayName(),
                    companion.getCompanionCharacter().save(),
                    companion.getCompanionStats().save(),
                    companion.getCompanionResources().save(),
                    true
            ), player);
        });

        context.setPacketHandled(true);
    }
}
