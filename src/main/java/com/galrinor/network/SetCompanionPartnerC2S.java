/*
 * Toggles the sender's partner choice for an owned companion. The handler finds the loaded
 * companion across all levels and checks ownership. If the chosen companion is already the
 * partner, the partnership is cleared. Otherwise a new partner is set after three checks: the
 * relationship level, that no partner is already held, and
 * CompanionFamilyData.wouldCreateFamilyLoop. Each change is echoed with a
 * CompanionPartnerStatusS2C so the client's partner state follows the server.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionFamilyData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public class SetCompanionPartnerC2S {

    /**
     * Minimum relationship for a new partner. The check is a strict less-than, so 79 is refused
     * and 80 passes.
     */
    public static final int PARTNER_RELATIONSHIP_REQUIREMENT = 80;

    private final UUID companionUUID;

    public SetCompanionPartnerC2S(UUID companionUUID) {
        this.companionUUID = companionUUID;
    }

    public static void encode(SetCompanionPartnerC2S message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.companionUUID);
    }

    public static SetCompanionPartnerC2S decode(FriendlyByteBuf buffer) {
        return new SetCompanionPartnerC2S(buffer.m_130259_());
    }

    public static void handle(SetCompanionPartnerC2S message,
                              Supplier<NetworkEvent.Context> contextSupplier) {

        NetworkEvent.Context context = contextSupplier.get();

        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || player.m_20194_() == null) return;

            CompanionEntity companion =
                findCompanion(player.m_20194_(), message.companionUUID);

            // A companion not loaded in any level gets the same reply as one owned by someone
            // else.
            if (companion == null || !companion.isOwnedBy(player)) {
                player.m_5661_(
                    Component.m_237113_("That Companion is not available."),
                    false
                );
                return;
            }

            CompanionFamilyData familyData =
                CompanionFamilyData.get(player.m_20194_());

            // A single partner UUID is stored per player UUID, and null means the player has no
            // partner.
            UUID currentPartner = familyData.getPartner(player.m_20148_());

            // Choosing the current partner again clears it. This runs before the relationship
            // check, so a partner can be dropped even after the relationship falls below 80.
            if (message.companionUUID.equals(currentPartner)) {
                familyData.clearPartner(player.m_20148_());
                CompanionNetwork.sendToPlayer(
                    new CompanionPartnerStatusS2C(message.companionUUID, false),
                    player
                );

                player.m_5661_(
                    Component.m_237113_(
                        companion.getCompanionDisplayName()
                            + " is no longer your partner."
                    ),
                    false
                );
                return;
            }

            if (companion.getRelationship() < PARTNER_RELATIONSHIP_REQUIREMENT) {
                player.m_5661_(
                    Component.m_237113_(
                        companion.getCompanionDisplayName()
                            + " must be Bonded with you before becoming your partner."
                    ),
                    false
                );
                return;
            }

            // A different companion cannot replace an existing partner in one step. The player
            // must first resend the current partner's id to clear it.
            if (currentPartner != null) {
                player.m_5661_(
                    Component.m_237113_(
                        "You already have a partner. Clear that partner before setting another."
                    ),
                    false
                );
                return;
            }

            if (familyData.wouldCreateFamilyLoop(player.m_20148_(), message.companionUUID)) {
                player.m_5661_(
                    Component.m_237113_(
                        "That relationship would create an invalid family link."
                    ),
                    false
                );
                return;
            }

            // The pair is recorded only after every check passes, and then the client is sent a
            // true status.
            familyData.setPartners(
                player.m_20148_(),
                message.companionUUID
            );

            CompanionNetwork.sendToPlayer(
                new CompanionPartnerStatusS2C(message.companionUUID, true),
                player
            );

            player.m_5661_(
                Component.m_237113_(
                    companion.getCompanionDisplayName()
                        + " is now your partner."
                ),
                false
            );
        });

        context.setPacketHandled(true);
    }

    /**
     * Returns the first CompanionEntity with that UUID in any level. It returns null when the
     * server or id is null or no loaded entity matches, and it leaves the ownership check to the
     * caller.
     */
    private static CompanionEntity findCompanion(MinecraftServer server, UUID companionUUID) {
        if (server == null || companionUUID == null) return null;

        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(companionUUID);
            if (entity instanceof CompanionEntity companion) {
                return companion;
            }
        }

        return null;
    }
}
