/*
 * Handles a player's request to rename a companion child. The handler trims and checks the name,
 * requires both offspring and parentage records in CompanionFamilyData, and accepts ownership
 * through either the tracker's family flag or a settlement resident owned by the player. On
 * success it writes the name to the family data, the tracker and the resident store, renames a
 * matching loaded entity, then sends CompanionFamilySyncS2C and a roster snapshot so client
 * screens show the new name.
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

public class RenameCompanionChildC2S {

    private static final int MAX_NAME_LENGTH = 24;

    private final UUID childUUID;
    private final String newName;

    public RenameCompanionChildC2S(UUID childUUID, String newName) {
        this.childUUID = childUUID;
        // A null name becomes an empty string, so encode never writes null and handle later
        // rejects the name as empty.
        this.newName = newName == null ? "" : newName;
    }

    public static void encode(RenameCompanionChildC2S message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.childUUID);
        buffer.m_130072_(message.newName, MAX_NAME_LENGTH);
    }

    public static RenameCompanionChildC2S decode(FriendlyByteBuf buffer) {
        return new RenameCompanionChildC2S(
            buffer.m_130259_(),
            buffer.m_130136_(MAX_NAME_LENGTH)
        );
    }

    public static void handle(RenameCompanionChildC2S message,
                              Supplier<NetworkEvent.Context> contextSupplier) {

        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();

        context.enqueueWork(() -> {

            if (player == null || player.m_20194_() == null) return;

            // Surrounding spaces are dropped before the checks, so "  Mira  " is stored as "Mira"
            // and a name made only of spaces is rejected as empty.
            String trimmedName = message.newName.trim();

            if (trimmedName.isEmpty() || trimmedName.length() > MAX_NAME_LENGTH) {
                player.m_5661_(
                    Component.m_237113_("Enter a valid child name."),
                    false
                );
                return;
            }

            CompanionFamilyData family = CompanionFamilyData.get(player.m_20194_());

            CompanionFamilyData.OffspringRecord offspring =
                family.getOffspring(message.childUUID);

            CompanionFamilyData.ParentageRecord parentage =
                family.getParentage(message.childUUID);

            CompanionTrackerData tracker =
                CompanionTrackerData.get(player.m_20194_());

            SettlementResidentData residentData = SettlementResidentData.get(player.m_20194_());
            SettlementResidentData.Resident residentChild = residentData.getResident(message.childUUID);

            // Ownership has two independent sources: the tracker's family flag for personally held
            // children, and the resident's ownerId for children known through a settlement.
            boolean ownsLegacyPersonalChild =
                tracker.isFamilyCompanion(player.m_20148_(), message.childUUID);

            boolean ownsSettlementChild =
                residentChild != null
                && player.m_20148_().equals(residentChild.ownerId());

            // Both family records must exist whichever ownership route applies. A companion never
            // registered as offspring cannot be renamed here even if the player owns it.
            if (offspring == null || parentage == null || (!ownsLegacyPersonalChild && !ownsSettlementChild)) {
                player.m_5661_(
                    Component.m_237113_(
                        "That child does not belong to your family."
                    ),
                    false
                );
                return;
            }

            // The roster search matters only when the player does not own the child through a
            // settlement. In that case the child needs a matching tracker record and the family
            // flag, so a family-flagged child missing from the player's companion list gets the
            // next refusal.
            CompanionTrackerData.CompanionRecord match = null;

            for (CompanionTrackerData.CompanionRecord record :
                 tracker.getCompanions(player.m_20148_())) {

                if (message.childUUID.equals(record.companionUUID())) {
                    match = record;
                    break;
                }
            }

            // A child discovered in a settlement may not have a personal duplicate of its identity.
            // It is still rightfully nameable through its settlement membership.
            if (!ownsSettlementChild && (match == null || !ownsLegacyPersonalChild)) {
                player.m_5661_(
                    Component.m_237113_(
                        "That offspring is not registered as your Family Companion."
                    ),
                    false
                );
                return;
            }

            // The name is written to each store in turn: family data, the player's tracker entry,
            // then the resident record, which receives the child id, the player's UUID and the
            // name.
            family.setOffspringName(
                message.childUUID,
                trimmedName
            );

            tracker.renameCompanion(
                player.m_20148_(),
                message.childUUID,
                trimmedName
            );

            SettlementResidentData.get(player.m_20194_()).rename(message.childUUID, player.m_20148_(), trimmedName);

            // Only a loaded entity whose owner UUID is the sender gets the new name. The loop
            // stops at the first match, and tracker.updateCompanion is given that entity.
            for (ServerLevel level : player.m_20194_().m_129785_()) {

                Entity entity =
                    level.m_8791_(message.childUUID);

                if (entity instanceof CompanionEntity companion
                    && player.m_20148_().equals(companion.getOwnerUUID())) {

                    companion.m_6593_(
                        Component.m_237113_(trimmedName)
                    );
                    companion.m_20340_(true);
                    tracker.updateCompanion(companion);
                    break;
                }
            }

            player.m_5661_(
                Component.m_237113_(
                    "Your child is now named "
                        + trimmedName
                        + "."
                ),
                false
            );

            // Both sync messages go out only after every store has been written, so the client
            // receives the final name.
            CompanionFamilySyncS2C.sendTo(player);
            CompanionRosterActionC2S.sendSnapshot(player, false);
        });

        context.setPacketHandled(true);
    }
}
