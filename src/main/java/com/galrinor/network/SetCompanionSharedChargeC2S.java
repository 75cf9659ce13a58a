/*
 * Turns shared charging on or off for companions owned by the sender. The handler walks the
 * entities of every server level and keeps those whose owner UUID matches the sender. For each one
 * it calls setSharedCharging with the player and the requested flag.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/** Toggles shared charging for the sender's companions; starting a charge only reaches nearby companions in the same level. */
public class SetCompanionSharedChargeC2S {

    /**
     * A 16-block radius stored squared, so it is compared with the value from the distance call
     * without a root. A companion 20 blocks away gives 400, which is above 256, so it is skipped.
     */
    private static final double MAX_SHARED_CHARGE_DISTANCE_SQR = 16.0D * 16.0D;

    private final boolean charging;

    public SetCompanionSharedChargeC2S(boolean charging) {
        this.charging = charging;
    }

    public static void encode(SetCompanionSharedChargeC2S message, FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.charging);
    }

    public static SetCompanionSharedChargeC2S decode(FriendlyByteBuf buffer) {
        return new SetCompanionSharedChargeC2S(buffer.readBoolean());
    }

    public static void handle(SetCompanionSharedChargeC2S message,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();

        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            MinecraftServer server = player.m_20194_();
            if (server == null) return;

            UUID ownerUUID = player.m_20148_();

            for (ServerLevel level : server.m_129785_()) {
                for (Entity entity : level.m_142646_().m_142273_()) {
                    if (!(entity instanceof CompanionEntity companion)) continue;
                    if (!ownerUUID.equals(companion.getOwnerUUID())) continue;

                    // The level and distance filter applies only when starting a charge. Stopping
                    // reaches every owned companion in every level, so one left far away or in
                    // another level is still switched off.
                    if (message.charging) {
                        if (companion.m_9236_() != player.m_9236_()
                            || companion.m_20280_(player) > MAX_SHARED_CHARGE_DISTANCE_SQR) {
                            continue;
                        }
                    }

                    companion.setSharedCharging(player, message.charging);
                }
            }
        });

        context.setPacketHandled(true);
    }
}
