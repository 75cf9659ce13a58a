/*
 * Server-to-client state for a flight spar HUD: a running flag, a companion name, a seconds count
 * and x/z coordinates, forwarded unchanged to FlightSparHud.update on the client's main thread.
 */
package com.galrinor.network;

import com.galrinor.client.hud.FlightSparHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public final class FlightSparHudS2C {
    private final boolean running;
    private final String companionName;
    private final int seconds;
    private final double x;
    private final double z;

    public FlightSparHudS2C(boolean running, String companionName, int seconds, double x, double z) {
        this.running = running;
        // A null name falls back to "Companion", so the HUD has a label and encode never gets
        // null.
        this.companionName = companionName == null ? "Companion" : companionName;
        this.seconds = seconds;
        this.x = x;
        this.z = z;
    }

    public static void encode(FlightSparHudS2C message, FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.running);
        buffer.m_130072_(message.companionName, 64);
        // The order here, running, name, seconds, x, z, is the order decode reads back.
        buffer.m_130130_(message.seconds);
        buffer.writeDouble(message.x);
        buffer.writeDouble(message.z);
    }

    public static FlightSparHudS2C decode(FriendlyByteBuf buffer) {
        return new FlightSparHudS2C(buffer.readBoolean(), buffer.m_130136_(64), buffer.m_130242_(),
                buffer.readDouble(), buffer.readDouble());
    }

    public static void handle(FlightSparHudS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // apply touches only client code and is reached only through this enqueued lambda.
        context.enqueueWork(() -> apply(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void apply(FlightSparHudS2C message) {
        FlightSparHud.update(message.running, message.companionName, message.seconds, message.x, message.z);
    }
}
