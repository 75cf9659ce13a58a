/*
 * Server-to-client signal with no payload that opens CompanionCreatorScreen on the client; encode
 * writes nothing and decode builds a fresh instance, so the message's arrival is all it says.
 */
package com.galrinor.network;

import com.galrinor.client.CompanionCreatorScreen;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public final class OpenCompanionCreatorS2C {
    public static void encode(OpenCompanionCreatorS2C message, FriendlyByteBuf buffer) {
    }

    public static OpenCompanionCreatorS2C decode(FriendlyByteBuf buffer) {
        return new OpenCompanionCreatorS2C();
    }

    public static void handle(OpenCompanionCreatorS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The method reference defers opening the screen to the client's main thread; the message
        // itself is not needed.
        context.enqueueWork(OpenCompanionCreatorS2C::openClient);
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void openClient() {
        Minecraft.m_91087_().m_91152_(new CompanionCreatorScreen());
    }
}
