/*
 * Tells the client to place or remove a world marker of a given type, which
 * SupplyDropBeaconRenderer draws. show builds an active marker with a dimension and position;
 * clear builds an inactive one that carries only the type.
 */
package com.galrinor.network;

import com.galrinor.client.renderer.SupplyDropBeaconRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public final class WorldMarkerS2C {
    private final String type;
    private final boolean active;
    private final String dimension;
    private final double x;
    private final double y;
    private final double z;

    public WorldMarkerS2C(String type, boolean active, String dimension, double x, double y, double z) {
        this.type = type;
        this.active = active;
        this.dimension = dimension;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static WorldMarkerS2C show(String type, String dimension, double x, double y, double z) {
        return new WorldMarkerS2C(type, true, dimension, x, y, z);
    }

    public static WorldMarkerS2C clear(String type) {
        // An inactive marker still sends a dimension and three coordinates, so empty and zero
        // values fill the fixed layout.
        return new WorldMarkerS2C(type, false, "", 0.0D, 0.0D, 0.0D);
    }

    /**
     * Fields are written in the same order decode reads them: type, active flag, dimension, then
     * x, y, z. Changing only one side would misread the rest.
     */
    public static void encode(WorldMarkerS2C message, FriendlyByteBuf buffer) {
        buffer.m_130070_(message.type);
        buffer.writeBoolean(message.active);
        buffer.m_130070_(message.dimension);
        buffer.writeDouble(message.x);
        buffer.writeDouble(message.y);
        buffer.writeDouble(message.z);
    }

    public static WorldMarkerS2C decode(FriendlyByteBuf buffer) {
        return new WorldMarkerS2C(buffer.m_130277_(), buffer.readBoolean(), buffer.m_130277_(), buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    public static void handle(WorldMarkerS2C message, Supplier<NetworkEvent.Context> contextSupplier) {
        // The renderer is updated only from the queued task on the client main thread.
        contextSupplier.get().enqueueWork(() -> apply(message));
        contextSupplier.get().setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void apply(WorldMarkerS2C message) {
        SupplyDropBeaconRenderer.setMarker(message.type, message.active, message.dimension, message.x, message.y, message.z);
    }
}
