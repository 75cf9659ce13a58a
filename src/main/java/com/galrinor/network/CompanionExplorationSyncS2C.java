/*
 * Sends a companion's exploration progress toward a goal from the server to the client, where it
 * updates CompanionExplorationHud. The name is written with a 64-character cap, followed by the
 * two integers in order. Decode reads them back the same way, and the handler applies the values
 * on the client thread.
 */
package com.galrinor.network;

import com.galrinor.client.hud.CompanionExplorationHud;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public final class CompanionExplorationSyncS2C {
    private final String companionName; private final int progress; private final int goal;
    /**
     * A null name becomes "Companion" so encode never writes null; this applies both when the
     * server builds the message and after decode.
     */
    public CompanionExplorationSyncS2C(String companionName, int progress, int goal) { this.companionName = companionName == null ? "Companion" : companionName; this.progress = progress; this.goal = goal; }
    public static void encode(CompanionExplorationSyncS2C message, FriendlyByteBuf buffer) { buffer.m_130072_(message.companionName, 64); buffer.m_130130_(message.progress); buffer.m_130130_(message.goal); }
    public static CompanionExplorationSyncS2C decode(FriendlyByteBuf buffer) { return new CompanionExplorationSyncS2C(buffer.m_130136_(64), buffer.m_130242_(), buffer.m_130242_()); }
    public static void handle(CompanionExplorationSyncS2C message, Supplier<NetworkEvent.Context> supplier) { NetworkEvent.Context context = supplier.get(); context.enqueueWork(() -> apply(message)); context.setPacketHandled(true); }
    /**
     * Returns without touching the HUD while there is no local player, so updates only apply once
     * the client is in a world.
     */
    @OnlyIn(Dist.CLIENT) private static void apply(CompanionExplorationSyncS2C message) { if (Minecraft.m_91087_().f_91074_ == null) return; CompanionExplorationHud.update(message.companionName, message.progress, message.goal); }
}
