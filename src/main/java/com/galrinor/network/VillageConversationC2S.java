/*
 * Lets a player talk to a village resident, given by entity id, which may raise the player's
 * relationship with it. On the server thread, handle looks the entity up in the sender's level. It
 * stops unless the entity is a CompanionEntity marked as a village resident, in range, not
 * sparring, not in a flight spar and with a null m_5448_, and unless the player has discovered its
 * village. VillageResidentData.awardConversation then decides the gain, and a chat line is sent
 * only when the value rose.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.VillageResidentData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public final class VillageConversationC2S {
    private final int entityId;

    public VillageConversationC2S(int entityId) { this.entityId = entityId; }

    public static void encode(VillageConversationC2S message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
    }

    public static VillageConversationC2S decode(FriendlyByteBuf buffer) {
        return new VillageConversationC2S(buffer.m_130242_());
    }

    public static void handle(VillageConversationC2S message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            Entity entity = player.m_9236_().m_6815_(message.entityId);
            // If any one condition fails, the task ends with no message. The range test compares
            // player.m_20280_(companion) against 64.0.
            if (!(entity instanceof CompanionEntity companion)
                    || !companion.getPersistentData().m_128471_("DMZVillageResident")
                    || player.m_20280_(companion) > 64.0D
                    || companion.isSparring()
                    || companion.getPersistentData().m_128471_("DMZFlightSparActive")
                    || companion.m_5448_() != null) return;
            VillageResidentData data = VillageResidentData.get(player.m_20194_());
            // The village id comes from the resident's DMZVillageId string in persistent data, and
            // the discovery check is made per player.
            String villageId = companion.getPersistentData().m_128461_("DMZVillageId");
            if (!data.isDiscovered(player.m_20148_(), villageId)) return;
            int before = data.getRelationship(player.m_20148_(), companion.m_20148_());
            // The current time in milliseconds is passed in. The result is compared with the value
            // read just before: 12 before and 15 after prints "Conversation: Relationship +3
            // (15/100).".
            int after = data.awardConversation(player.m_20148_(), companion.m_20148_(), System.currentTimeMillis());
            if (after > before) {
                player.m_5661_(Component.m_237113_("Conversation: Relationship +" + (after - before) + " (" + after + "/100)."), false);
            }
        });
        context.setPacketHandled(true);
    }
}
