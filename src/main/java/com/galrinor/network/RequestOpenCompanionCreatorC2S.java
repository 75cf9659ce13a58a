/*
 * Decides whether the companion creator screen may open for the sender. The message carries no
 * data. The server registers the sender's loaded companions and reads the owned and unlocked slot
 * counts from CompanionTrackerData. It then either tells the player why no slot is free or sends
 * OpenCompanionCreatorS2C.
 */
package com.galrinor.network;

import com.galrinor.world.CompanionRosterManager;
import com.galrinor.world.CompanionTrackerData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class RequestOpenCompanionCreatorC2S {

    public static void encode(RequestOpenCompanionCreatorC2S message, FriendlyByteBuf buffer) {
        // No data needed
    }

    public static RequestOpenCompanionCreatorC2S decode(FriendlyByteBuf buffer) {
        return new RequestOpenCompanionCreatorC2S();
    }

    public static void handle(RequestOpenCompanionCreatorC2S message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || player.m_20194_() == null) return;

            // This runs before the tracker is read, so whatever it registers is counted by the
            // slot checks below.
            CompanionRosterManager.registerLoadedCompanions(player);
            CompanionTrackerData trackerData = CompanionTrackerData.get(player.m_20194_());
            int ownedCount = trackerData.getOwnedCompanionCount(player.m_20148_());
            int unlockedSlots = trackerData.getUnlockedSlots(player.m_20148_());
            if (!trackerData.hasAvailableSlot(player.m_20148_())) {
                String text;
                // Below five unlocked slots the player is pointed to the next slot: 2 unlocked
                // gives "Unlock Companion Slot 3". At five or more the message reports the counts,
                // such as (5/5).
                if (unlockedSlots < 5) {
                    text = "Your current Companion slot is already filled. Unlock Companion Slot "
                        + (unlockedSlots + 1)
                        + " in Companion Menu > Companions to create another Companion.";
                } else {
                    text = "All Companion slots are already filled (" + ownedCount + "/" + unlockedSlots + ").";
                }
                player.m_5661_(Component.m_237113_(text), false);
                return;
            }

            CompanionNetwork.sendToPlayer(new OpenCompanionCreatorS2C(), player);
        });
        context.setPacketHandled(true);
    }
}
