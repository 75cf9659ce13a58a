/*
 * Carries a server-to-client message that asks the client to show SettlementOffspringNamingScreen
 * for one child. The child is identified by UUID, and an initial name is filled in. encode and
 * decode carry just these two fields, and display runs on the client's work queue.
 */
package com.galrinor.network;

import com.galrinor.client.settlement.SettlementOffspringNamingScreen;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public final class OpenSettlementOffspringNamingS2C {
    private final UUID childId;
    private final String initialName;

    /**
     * initialName is stored as given, with no null default, unlike the companion packets.
     */
    public OpenSettlementOffspringNamingS2C(UUID childId, String initialName) {
        this.childId = childId;
        this.initialName = initialName;
    }

    public static void encode(OpenSettlementOffspringNamingS2C message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.childId);
        // The 64 here must match the 64 in decode.
        buffer.m_130072_(message.initialName, 64);
    }

    public static OpenSettlementOffspringNamingS2C decode(FriendlyByteBuf buffer) {
        return new OpenSettlementOffspringNamingS2C(buffer.m_130259_(), buffer.m_130136_(64));
    }

    public static void handle(OpenSettlementOffspringNamingS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> display(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void display(OpenSettlementOffspringNamingS2C message) {
        Minecraft mc = Minecraft.m_91087_();
        // Both client fields must be non-null; otherwise the message is dropped and no screen
        // appears.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        mc.m_91152_(new SettlementOffspringNamingScreen(message.childId, message.initialName));
    }
}
