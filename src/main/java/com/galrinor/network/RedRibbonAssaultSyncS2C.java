/*
 * Carries a snapshot of an assault event from server to client: an active flag, wave, defeated and
 * total counts, stage text and a block position. The buffer holds no field names, so encode and
 * decode must keep the same field order.
 */
package com.galrinor.network;

import com.galrinor.client.hud.RedRibbonAssaultHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record RedRibbonAssaultSyncS2C(boolean active, int wave, int defeated, int total, String stage, int x, int y, int z) {
    public static void encode(RedRibbonAssaultSyncS2C msg, FriendlyByteBuf buf) {
        buf.writeBoolean(msg.active);
        buf.m_130130_(msg.wave);
        buf.m_130130_(msg.defeated);
        buf.m_130130_(msg.total);
        buf.m_130070_(msg.stage);
        buf.writeInt(msg.x);
        buf.writeInt(msg.y);
        buf.writeInt(msg.z);
    }

    public static RedRibbonAssaultSyncS2C decode(FriendlyByteBuf buf) {
        return new RedRibbonAssaultSyncS2C(buf.readBoolean(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130277_(), buf.readInt(), buf.readInt(), buf.readInt());
    }

    public static void handle(RedRibbonAssaultSyncS2C msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The queued task updates RedRibbonAssaultHud only when the packet's reception side is the
        // client, so the HUD is never touched on the server side.
        ctx.enqueueWork(() -> { if (ctx.getDirection().getReceptionSide().isClient()) RedRibbonAssaultHud.update(msg.active, msg.wave, msg.defeated, msg.total, msg.stage, msg.x, msg.y, msg.z); });
        ctx.setPacketHandled(true);
    }
}
