/*
 * Carries a dash request from client to server as two direction signs. On the server it moves the
 * sending player four blocks horizontally, relative to their yaw, when the shifted hitbox is free
 * of collisions. Encoding writes one byte per axis, and decoding rebuilds through the constructor,
 * which clamps the values again.
 */
package com.galrinor.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public class FlashStepC2S {
    private static final double STEP_DISTANCE = 4.0D;

    private final int forward;
    private final int left;

    public FlashStepC2S(int forward, int left) {
        // signum clamps any input to -1, 0 or 1, so each value fits in a byte.
        this.forward = Integer.signum(forward);
        this.left = Integer.signum(left);
    }

    public static void encode(FlashStepC2S message, FriendlyByteBuf buffer) {
        buffer.writeByte(message.forward);
        buffer.writeByte(message.left);
    }

    public static FlashStepC2S decode(FriendlyByteBuf buffer) {
        return new FlashStepC2S(buffer.readByte(), buffer.readByte());
    }

    public static void handle(FlashStepC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A packet with no sending player, or one with no direction, does nothing.
            if (player == null || (message.forward == 0 && message.left == 0)) return;
            // Dash along the player's facing: forward/back and left/right, blocked by anything solid in the way.
            double yaw = Math.toRadians(player.m_146908_());
            // With yaw 0, forward 1 and left 0, the vector is (0, 0, 1), a step of +4 on z. The
            // vector is normalised before scaling, so a diagonal also covers four blocks rather
            // than about 5.66.
            Vec3 step = new Vec3(message.left * Math.cos(yaw) - message.forward * Math.sin(yaw), 0.0D,
                    message.forward * Math.cos(yaw) + message.left * Math.sin(yaw)).m_82541_().m_82490_(STEP_DISTANCE);
            // The player is moved only if the player's box shifted by the step has no collisions.
            // Otherwise the request is dropped without a message, and the height never changes.
            if (player.m_9236_().m_45756_(player, player.m_20191_().m_82369_(step))) {
                player.m_6021_(player.m_20185_() + step.f_82479_, player.m_20186_(), player.m_20189_() + step.f_82481_);
            }
        });
        // The packet is marked handled at once. The move itself runs later on the server thread
        // through enqueueWork.
        context.setPacketHandled(true);
    }
}
