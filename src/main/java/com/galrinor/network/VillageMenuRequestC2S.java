/*
 * Builds one player's village menu on the server and sends it back. The request carries no
 * payload, and its handler runs open for the sender on the server thread. open lists each village
 * the player has discovered. For each one it merges the stored position and residents with the
 * player's own village name, the attack state, relationships and cooldowns, and the live stats of
 * companions found in any loaded level. The result goes out as a VillageMenuSyncS2C.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.VillageResidentData;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class VillageMenuRequestC2S {
    /**
     * Nothing is written, so decode reads nothing and only builds a new empty request.
     */
    public static void encode(VillageMenuRequestC2S packet, FriendlyByteBuf buffer) {}

    public static VillageMenuRequestC2S decode(FriendlyByteBuf buffer) {
        return new VillageMenuRequestC2S();
    }

    public static void handle(VillageMenuRequestC2S packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work is deferred to the main server thread, and a request that arrives with no
        // sending player is dropped there.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                open(player);
            }
        });
        context.setPacketHandled(true);
    }

    public static void open(ServerPlayer player) {
        VillageResidentData data = VillageResidentData.get(player.m_20194_());
        CompoundTag result = new CompoundTag();
        ListTag villages = new ListTag();
        // One timestamp is reused for every village and resident, so all attack timers and
        // cooldowns in one reply are measured against the same instant.
        long now = System.currentTimeMillis();
        for (String villageId : data.getDiscoveredVillages(player.m_20148_())) {
            CompoundTag village = data.getVillage(villageId);
            CompoundTag villageInfo = new CompoundTag();
            villageInfo.m_128359_("Id", villageId);
            // The name is looked up with the player's UUID as well as the village id. The position
            // fields below come from the shared village record.
            villageInfo.m_128359_("Name", data.getVillageName(player.m_20148_(), villageId));
            villageInfo.m_128359_("Dimension", village.m_128461_("Dimension"));
            villageInfo.m_128405_("X", village.m_128451_("X"));
            villageInfo.m_128405_("Y", village.m_128451_("Y"));
            villageInfo.m_128405_("Z", village.m_128451_("Z"));
            villageInfo.m_128379_("UnderAttack", data.isVillageUnderAttack(villageId, now));
            villageInfo.m_128359_("AttackType", data.getVillageAttackType(villageId));
            villageInfo.m_128356_("AttackRemaining", data.getVillageAttackRemaining(villageId, now));
            villageInfo.m_128365_("History", data.getVillageHistory(villageId));
            // 10 is the compound tag type id
            ListTag storedResidents = village.m_128437_("Residents", 10);
            ListTag residents = new ListTag();
            for (int i = 0; i < storedResidents.size(); i++) {
                CompoundTag resident = storedResidents.m_128728_(i).m_6426_();
                // Entries without a Uuid are still listed, but only with their stored fields,
                // since relationship, cooldown and live stats all key on that UUID.
                if (resident.m_128403_("Uuid")) {
                    resident.m_128405_("Relationship", data.getRelationship(player.m_20148_(), resident.m_128342_("Uuid")));
                    resident.m_128356_("Cooldown", data.getConversationCooldownRemaining(player.m_20148_(), resident.m_128342_("Uuid"), now));
                    // Every server level is searched, and the first one holding a CompanionEntity
                    // with this UUID supplies the live fields. If none is found, the entry keeps
                    // its stored values.
                    for (ServerLevel level : player.m_20194_().m_129785_()) {
                        if (level.m_8791_(resident.m_128342_("Uuid")) instanceof CompanionEntity companion) {
                            // Negative battle power is shown as zero, so -5 becomes 0.
                            resident.m_128356_("BattlePower", Math.max(0L, companion.getBattlePower()));
                            resident.m_128359_("Class", companion.getCompanionClass());
                            resident.m_128379_("Deceased", companion.isCompanionDead());
                            resident.m_128379_("KnockedOut", companion.isKnockedOut());
                            resident.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
                            resident.m_128405_("X", companion.m_20183_().m_123341_());
                            resident.m_128405_("Y", companion.m_20183_().m_123342_());
                            resident.m_128405_("Z", companion.m_20183_().m_123343_());
                            break;
                        }
                    }
                }
                residents.add(resident);
            }
            // The count includes entries that have no Uuid.
            villageInfo.m_128405_("ResidentCount", residents.size());
            villageInfo.m_128365_("Residents", residents);
            villages.add(villageInfo);
        }
        result.m_128365_("Villages", villages);
        CompanionNetwork.sendToPlayer(new VillageMenuSyncS2C(result), player);
    }
}
