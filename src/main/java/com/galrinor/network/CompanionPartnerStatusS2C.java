/*
 * Server-to-client reply saying whether a companion is the player's partner; the client forwards
 * the UUID and flag to the companion menu only if that screen is currently open.
 */
package com.galrinor.network;

import com.galrinor.client.CompanionMenuScreen;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public final class CompanionPartnerStatusS2C {
    private final UUID companionUUID;
    private final boolean partner;

    public CompanionPartnerStatusS2C(UUID companionUUID, boolean partner) {
        this.companionUUID = companionUUID;
        this.partner = partner;
    }

    public static void encode(CompanionPartnerStatusS2C message, FriendlyByteBuf buffer) {
        // A presence flag comes before the UUID so that a null id can be sent; the partner flag
        // always comes last.
        buffer.writeBoolean(message.companionUUID != null);
        if (message.companionUUID != null) buffer.m_130077_(message.companionUUID);
        buffer.writeBoolean(message.partner);
    }

    public static CompanionPartnerStatusS2C decode(FriendlyByteBuf buffer) {
        // The UUID is read first in its own statement, so the partner flag is read after it,
        // matching encode's order.
        UUID companionUUID = buffer.readBoolean() ? buffer.m_130259_() : null;
        return new CompanionPartnerStatusS2C(companionUUID, buffer.readBoolean());
    }

    public static void handle(CompanionPartnerStatusS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> apply(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void apply(CompanionPartnerStatusS2C message) {
        if (Minecraft.m_91087_().f_91080_ instanceof CompanionMenuScreen screen) {
            screen.applyPartnerStatus(message.companionUUID, message.partner);
        }
    }
}
