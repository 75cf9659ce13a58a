/*
 * Carries a companion's entity id, visibility and health to the client, which queues it and passes
 * the values to CompanionSparHealthDisplay.update to show or hide the spar health display.
 */
package com.galrinor.network;

import com.galrinor.client.renderer.CompanionSparHealthDisplay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * S→C: tells a client to show or hide the spar health display for a companion.
 */
public final class CompanionSparHealthS2C {
    private final int id;
    private final boolean visible;
    private final float health;

    public CompanionSparHealthS2C(int id, boolean visible, float health) {
        this.id = id;
        this.visible = visible;
        this.health = health;
    }

    /**
     * Writes the id, the visibility flag and the health in that order, and decode reads them back
     * in the same order.
     */
    public static void encode(CompanionSparHealthS2C msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.id);
        buf.writeBoolean(msg.visible);
        buf.writeFloat(msg.health);
    }

    public static CompanionSparHealthS2C decode(FriendlyByteBuf buf) {
        return new CompanionSparHealthS2C(buf.m_130242_(), buf.readBoolean(), buf.readFloat());
    }

    public static void handle(CompanionSparHealthS2C msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() -> apply(msg));
        ctx.setPacketHandled(true);
    }

    /**
     * Client-only code, reached only through the queued task in handle.
     */
    @OnlyIn(Dist.CLIENT)
    private static void apply(CompanionSparHealthS2C msg) {
        CompanionSparHealthDisplay.update(msg.id, msg.visible, msg.health);
    }
}
