/*
 * Handles a player's request to recruit a village resident by its network entity id. On the server
 * thread it checks, in order, that the entity is a loaded CompanionEntity, has no owner, is tagged
 * as a village resident, is within range, belongs to a village the player has discovered, and has
 * relationship 80 or more. Each failed check sends a chat message and stops. On success the
 * resident becomes the player's owned companion: it is recorded in the companion tracker and
 * selected, a fresh roster snapshot is sent, and it is removed from its village's resident list.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionTrackerData;
import com.galrinor.world.VillageResidentData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public final class VillageRecruitC2S {
    private final int entityId;

    public VillageRecruitC2S(int entityId) {
        this.entityId = entityId;
    }

    public static void encode(VillageRecruitC2S message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
    }

    public static VillageRecruitC2S decode(FriendlyByteBuf buffer) {
        return new VillageRecruitC2S(buffer.m_130242_());
    }

    public static void handle(VillageRecruitC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            // The id is resolved only in the player's current level, so a resident in another
            // level, or one not loaded, fails the next check.
            Entity entity = player.m_9236_().m_6815_(message.entityId);
            if (!(entity instanceof CompanionEntity companion)) {
                player.m_5661_(Component.m_237113_("Recruitment failed: this resident is no longer loaded nearby. Get closer and try again."), false);
                return;
            }
            if (companion.getOwnerUUID() != null) {
                player.m_5661_(Component.m_237113_("This companion has already been recruited."), false);
                return;
            }
            if (!companion.getPersistentData().m_128471_("DMZVillageResident")) {
                player.m_5661_(Component.m_237113_("Recruitment failed: this NPC is not registered as a village resident."), false);
                return;
            }
            // 64.0 is the squared distance of 8 blocks
            if (player.m_20280_(companion) > 64.0D) {
                player.m_5661_(Component.m_237113_("Move within 8 blocks of the resident to recruit them."), false);
                return;
            }
            // Combat is reset before the discovery and relationship checks, so a request rejected
            // by those checks still ends an ongoing spar.
            if (companion.isSparring()) companion.endSparCombat();
            companion.m_6710_(null);
            VillageResidentData villageData = VillageResidentData.get(player.m_20194_());
            String villageId = companion.getPersistentData().m_128461_("DMZVillageId");
            if (!villageData.isDiscovered(player.m_20148_(), villageId)) {
                player.m_5661_(Component.m_237113_("Recruitment failed: this village has not been discovered in your village records."), false);
                return;
            }
            int relationship = villageData.getRelationship(player.m_20148_(), companion.m_20148_());
            // The threshold is inclusive: 80 recruits, 79 is refused.
            if (relationship < 80) {
                player.m_5661_(Component.m_237113_("You need 80 relationship to recruit this resident."), false);
                return;
            }
            CompanionTrackerData tracker = CompanionTrackerData.get(player.m_20194_());
            // Swapping the resident tags for DMZVillageRecruit means a second request stops at the
            // owner check. Village task actions no longer accept this entity either.
            companion.getPersistentData().m_128379_("DMZVillageRecruit", true);
            companion.getPersistentData().m_128473_("DMZVillageResident");
            companion.getPersistentData().m_128473_("DMZVillageId");
            companion.getPersistentData().m_128473_("EncounterAlly");
            companion.setOwnerUUID(player.m_20148_());
            // The relationship earned through the village record is carried over onto the
            // companion itself.
            companion.setRelationship(relationship);
            companion.setWandering(false);
            companion.setStaying(false);
            tracker.updateCompanion(companion);
            tracker.markVillageCompanion(player.m_20148_(), companion.m_20148_());
            tracker.setSelectedCompanion(player.m_20148_(), companion.m_20148_());
            CompanionRosterActionC2S.sendSnapshot(player, false);
            // The resident leaves its village list only after the tracker is updated. This step
            // uses the village id that was read before that tag was removed.
            villageData.removeResident(villageId, companion.m_20148_());
            player.m_5661_(Component.m_237113_(companion.getCompanionDisplayName() + " joined your Companions roster!"), false);
        });
        context.setPacketHandled(true);
    }
}
