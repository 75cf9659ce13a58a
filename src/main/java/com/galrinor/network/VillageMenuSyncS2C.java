/*
 * Carries the village menu tag from server to client and shows it there. An already open
 * VillageCompanionMenuScreen is refreshed in place; otherwise a new one is opened with the data.
 */
package com.galrinor.network;

import com.galrinor.client.VillageCompanionMenuScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public final class VillageMenuSyncS2C {
    private final CompoundTag data;

    public VillageMenuSyncS2C(CompoundTag data) {
        this.data = data.m_6426_();
    }

    public static void encode(VillageMenuSyncS2C packet, FriendlyByteBuf buffer) {
        buffer.m_130079_(packet.data);
    }

    public static VillageMenuSyncS2C decode(FriendlyByteBuf buffer) {
        return new VillageMenuSyncS2C(buffer.m_130260_());
    }

    public static void handle(VillageMenuSyncS2C packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The screen is touched only from the queued task on the client main thread.
        context.enqueueWork(() -> show(packet));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void show(VillageMenuSyncS2C packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Refreshing the open screen avoids building a new one each time a snapshot arrives while
        // the menu is showing.
        if (minecraft.f_91080_ instanceof VillageCompanionMenuScreen screen) {
            screen.refresh(packet.data);
        } else {
            minecraft.m_91152_(new VillageCompanionMenuScreen(packet.data));
        }
    }
}
