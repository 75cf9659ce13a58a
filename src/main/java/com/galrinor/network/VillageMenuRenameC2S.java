/*
 * Renames a village, carrying a village id of up to 128 characters and a new name of up to 32. On
 * the server thread, handle passes the sender's UUID, the id and the name to
 * VillageResidentData.renameVillage, then calls VillageMenuRequestC2S.open for the same player.
 */
package com.galrinor.network;

import com.galrinor.world.VillageResidentData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class VillageMenuRenameC2S {
    private final String id;
    private final String name;

    public VillageMenuRenameC2S(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static void encode(VillageMenuRenameC2S packet, FriendlyByteBuf buffer) {
        // These limits must stay equal to the ones passed to m_130136_ in decode.
        buffer.m_130072_(packet.id, 128);
        buffer.m_130072_(packet.name, 32);
    }

    public static VillageMenuRenameC2S decode(FriendlyByteBuf buffer) {
        return new VillageMenuRenameC2S(buffer.m_130136_(128), buffer.m_130136_(32));
    }

    public static void handle(VillageMenuRenameC2S packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            VillageResidentData.get(player.m_20194_())
                    .renameVillage(player.m_20148_(), packet.id, packet.name);
            // open is called only after renameVillage has returned in the same task, and it runs
            // whatever the rename did.
            VillageMenuRequestC2S.open(player);
        });
        context.setPacketHandled(true);
    }
}
