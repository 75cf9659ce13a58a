/*
 * Handles an empty client-to-server request. On the server's work queue it finds the sender's
 * selected loaded companion and replies with an OpenCompanionMenuS2C snapshot. When no such
 * companion is found, it replies with a roster snapshot instead. encode writes nothing and decode
 * builds a fresh instance, so the server works everything out from the sender alone.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionRosterManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class OpenCompanionMenuC2S {

    public static void encode(OpenCompanionMenuC2S message, FriendlyByteBuf buffer) {
    }

    public static OpenCompanionMenuC2S decode(FriendlyByteBuf buffer) {
        return new OpenCompanionMenuC2S();
    }

    public static void handle(OpenCompanionMenuC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();

        // The lookup is queued rather than run on the network call, and a null sender ends the
        // task with no reply at all.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            CompanionEntity companion = CompanionRosterManager.findSelectedLoadedCompanion(player);
            if (companion == null) {
                // With no loaded selected companion the player gets the roster view instead of the
                // menu, and the true flag is passed to sendSnapshot as is.
                CompanionRosterActionC2S.sendSnapshot(player, true);
                return;
            }

            // Both sync calls run before the saves below are taken, so the tags in the reply are
            // built after syncing.
            companion.syncCompanionCharacter();
            companion.syncCompanionStats();

            // The arguments map by position. The last two flags fill the reply's
            // areaProtectionEnabled and dynamicCombatEnabled slots, so basic combat arrives as
            // area protection and combat mode as dynamic combat. Personality is read from the
            // persistent-data key "DMZPersonality", and the reply's constructor turns a blank
            // value into "Friendly".
            CompanionNetwork.sendToPlayer(new OpenCompanionMenuS2C(
                    companion.m_20148_(),
                    companion.m_19879_(),
                    companion.getCompanionDisplayName(),
                    companion.getPersistentData().m_128461_("DMZPersonality"),
                    companion.getCompanionCharacter().save(),
                    companion.getCompanionStats().save(),
                    companion.getCompanionResources().save(),
                    companion.isFollowEnabled(),
                    companion.isStaying(),
                    companion.isWandering(),
                    companion.isBasicCombatEnabled(),
                    companion.isCombatModeEnabled()
            ), player);
        });

        context.setPacketHandled(true);
    }
}
