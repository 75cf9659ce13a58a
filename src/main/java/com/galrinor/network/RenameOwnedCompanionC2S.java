/*
 * Handles a rename request for any companion the sender owns. Any of three routes proves
 * ownership: a settlement resident owned by the player, an entry in the player's tracker list, or
 * the tracker's family flag. The tracker entry is always renamed. The resident record and the
 * offspring name are updated only when those apply, and then the loaded entity is renamed and the
 * client is resynced.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.settlement.SettlementResidentData;
import com.galrinor.world.CompanionFamilyData;
import com.galrinor.world.CompanionTrackerData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public final class RenameOwnedCompanionC2S {
    private static final int MAX_NAME_LENGTH = 24;

    private final UUID companionId;
    private final String newName;

    public RenameOwnedCompanionC2S(UUID companionId, String newName) {
        this.companionId = companionId;
        // A null name becomes an empty string, so encode always has something to write and handle
        // rejects the name as empty.
        this.newName = newName == null ? "" : newName;
    }

    public static void encode(RenameOwnedCompanionC2S packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.companionId);
        buffer.m_130072_(packet.newName, MAX_NAME_LENGTH);
    }

    public static RenameOwnedCompanionC2S decode(FriendlyByteBuf buffer) {
        return new RenameOwnedCompanionC2S(buffer.m_130259_(), buffer.m_130136_(MAX_NAME_LENGTH));
    }

    public static void handle(RenameOwnedCompanionC2S packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || player.m_20194_() == null) {
                return;
            }

            String cleanName = packet.newName.trim();
            // The length check runs after trimming. decode already caps the raw string at the same
            // 24 characters.
            if (cleanName.isEmpty() || cleanName.length() > MAX_NAME_LENGTH) {
                player.m_5661_(Component.m_237113_("Enter a valid companion name."), false);
                return;
            }

            CompanionTrackerData trackerData = CompanionTrackerData.get(player.m_20194_());
            SettlementResidentData residentData = SettlementResidentData.get(player.m_20194_());
            SettlementResidentData.Resident residentRecord = residentData.getResident(packet.companionId);
            boolean ownsResident = residentRecord != null
                && player.m_20148_().equals(residentRecord.ownerId());

            boolean ownsPersonalCompanion = false;
            // Scans the player's tracker list for the id. This is the second of three ownership
            // routes, and all three are checked before anything is written.
            for (CompanionTrackerData.CompanionRecord record : trackerData.getCompanions(player.m_20148_())) {
                if (packet.companionId.equals(record.companionUUID())) {
                    ownsPersonalCompanion = true;
                    break;
                }
            }

            boolean ownsFamilyCompanion = trackerData.isFamilyCompanion(
                player.m_20148_(),
                packet.companionId
            );

            // One route is enough. For example, a settlement resident owned by the player but
            // absent from the tracker list is still renamed.
            if (!ownsResident && !ownsPersonalCompanion && !ownsFamilyCompanion) {
                player.m_5661_(Component.m_237113_("You do not own that companion."), false);
                return;
            }

            trackerData.renameCompanion(player.m_20148_(), packet.companionId, cleanName);
            // The resident store changes only when the player owns that resident record, so a
            // record held by another owner keeps its name.
            if (ownsResident) {
                residentData.rename(packet.companionId, player.m_20148_(), cleanName);
            }

            CompanionFamilyData familyData = CompanionFamilyData.get(player.m_20194_());
            // When the companion is also a recorded child, its offspring name is updated too, so
            // the family data matches the tracker.
            if (familyData.getOffspring(packet.companionId) != null) {
                familyData.setOffspringName(packet.companionId, cleanName);
            }

            // Searches every level but renames only a loaded entity whose owner UUID matches the
            // sender, and it stops at the first match.
            for (ServerLevel level : player.m_20194_().m_129785_()) {
                Entity entity = level.m_8791_(packet.companionId);
                if (entity instanceof CompanionEntity companion
                    && player.m_20148_().equals(companion.getOwnerUUID())) {
                    companion.m_6593_(Component.m_237113_(cleanName));
                    companion.m_20340_(true);
                    trackerData.updateCompanion(companion);
                    break;
                }
            }

            // The syncs are sent after all stores are written, and the confirmation message comes
            // last.
            CompanionFamilySyncS2C.sendTo(player);
            CompanionRosterActionC2S.sendSnapshot(player, false);
            player.m_5661_(Component.m_237113_("Companion renamed to " + cleanName + "."), false);
        });

        context.setPacketHandled(true);
    }
}
