/*
 * Routes a village task button press to the matching action for a nearby resident. First it checks
 * the sender, that the entity is a village resident within 8 blocks, and that the player has
 * discovered its village. It then starts a flight spar, delivers supplies, or starts a mission
 * named by the action string. Any failed check drops the request silently.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionFlightSpar;
import com.galrinor.world.VillageMissionManager;
import com.galrinor.world.VillageResidentData;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

public final class VillageTaskActionC2S {
    private final int entityId;
    private final String action;

    public VillageTaskActionC2S(int entityId, String action) {
        this.entityId = entityId;
        // A null action becomes empty so encode always has a string to write.
        this.action = action == null ? "" : action;
    }

    public static void encode(VillageTaskActionC2S message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.entityId);
        buffer.m_130070_(message.action);
    }

    public static VillageTaskActionC2S decode(FriendlyByteBuf buffer) {
        return new VillageTaskActionC2S(buffer.m_130242_(), buffer.m_130277_());
    }

    public static void handle(VillageTaskActionC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            Entity entity = player.m_9236_().m_6815_(message.entityId);
            if (!(entity instanceof CompanionEntity companion) || !companion.getPersistentData().m_128471_("DMZVillageResident") || player.m_20280_(companion) > 64.0D) {
                return;
            }
            VillageResidentData residentData = VillageResidentData.get(player.m_20194_());
            UUID companionUuid = companion.m_20148_();
            String villageId = companion.getPersistentData().m_128461_("DMZVillageId");
            // A resident missing its village id tag is looked up by UUID in the shared village
            // data instead.
            if (villageId.isBlank()) villageId = residentData.findVillageIdByResident(companionUuid);
            if (villageId.isBlank() || !residentData.isDiscovered(player.m_20148_(), villageId)) return;
            if ("flight_spar".equalsIgnoreCase(message.action)) {
                CompanionFlightSpar.start(player, companion);
                return;
            }
            String action = message.action.toLowerCase(Locale.ROOT);
            if ("deliver_supplies".equals(action)) {
                VillageMissionManager.deliver(player, companion);
                return;
            }
            // The lowercased action is used as the mission type, with supplies renamed. For
            // example, SUPPLIES becomes supplies and then supply, while other text such as Escort
            // goes on as escort.
            String missionType = "supplies".equals(action) ? "supply" : action;
            VillageMissionManager.start(player, companion, missionType);
        });
        context.setPacketHandled(true);
    }
}
