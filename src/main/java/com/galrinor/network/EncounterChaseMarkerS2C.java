/*
 * Server-to-client update for a chase marker: an active flag, a name, a dimension string and x/y/z
 * coordinates. decode reads the fields in the order encode writes them, and the client passes them
 * straight to EncounterChaseHud.update on its main thread.
 */
package com.galrinor.network;

import com.galrinor.client.hud.EncounterChaseHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public final class EncounterChaseMarkerS2C {
    private final boolean active;
    private final String name;
    private final String dimension;
    private final double x;
    private final double y;
    private final double z;

    public EncounterChaseMarkerS2C(boolean active, String name, String dimension, double x, double y, double z) {
        this.active = active;
        // Null name or dimension turn into empty strings, so encode always has a value to write.
        this.name = name == null ? "" : name;
        this.dimension = dimension == null ? "" : dimension;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static void encode(EncounterChaseMarkerS2C message, FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.active);
        buffer.m_130072_(message.name, 64);
        // The dimension gets a cap of 128 rather than 64; decode must use the same cap for each
        // string.
        buffer.m_130072_(message.dimension, 128);
        buffer.writeDouble(message.x);
        buffer.writeDouble(message.y);
        buffer.writeDouble(message.z);
    }

    public static EncounterChaseMarkerS2C decode(FriendlyByteBuf buffer) {
        return new EncounterChaseMarkerS2C(buffer.readBoolean(), buffer.m_130136_(64), buffer.m_130136_(128),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public static void handle(EncounterChaseMarkerS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // apply is client-only, and the lambda defers touching the HUD until the client's main
        // thread runs it.
        context.enqueueWork(() -> apply(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void apply(EncounterChaseMarkerS2C message) {
        EncounterChaseHud.update(message.active, message.name, message.dimension, message.x, message.y, message.z);
    }
}
