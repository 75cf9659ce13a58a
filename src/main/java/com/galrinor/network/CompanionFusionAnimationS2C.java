/*
 * Server-to-client message about a player-companion fusion animation. On the client, apply updates
 * a static map from companion entity id to the player's side flag. It adds an entry only for an
 * active Potara fusion and removes the entry otherwise. isPotaraCompanion and
 * isPotaraLeftCompanion then answer from that map for any caller.
 */
package com.galrinor.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public final class CompanionFusionAnimationS2C {
    /** Companion entity id → whether it plays the left Potara pose (the player takes the right one). */
    private static final Map<Integer, Boolean> POTARA_LEFT = new ConcurrentHashMap<>();

    private final int playerId;
    private final int companionId;
    private final boolean active;
    private final boolean potara;
    private final boolean playerRight;

    public CompanionFusionAnimationS2C(int playerId, int companionId, boolean active, boolean potara) {
        // The shorter form defaults playerRight to true, so the companion gets the left pose.
        this(playerId, companionId, active, potara, true);
    }

    public CompanionFusionAnimationS2C(int playerId, int companionId, boolean active, boolean potara, boolean playerRight) {
        this.playerId = playerId;
        this.companionId = companionId;
        this.active = active;
        this.potara = potara;
        this.playerRight = playerRight;
    }

    public static boolean isPotaraCompanion(int entityId) {
        return POTARA_LEFT.containsKey(entityId);
    }

    public static boolean isPotaraLeftCompanion(int entityId) {
        // Ids with no entry report false, the same as a companion recorded with the right pose.
        return POTARA_LEFT.getOrDefault(entityId, false);
    }

    public static void encode(CompanionFusionAnimationS2C message, FriendlyByteBuf buffer) {
        buffer.m_130130_(message.playerId);
        buffer.m_130130_(message.companionId);
        buffer.writeBoolean(message.active);
        buffer.writeBoolean(message.potara);
        buffer.writeBoolean(message.playerRight);
    }

    public static CompanionFusionAnimationS2C decode(FriendlyByteBuf buffer) {
        // Arguments are read in the same order encode wrote them: the two ids first, then the
        // three flags.
        return new CompanionFusionAnimationS2C(buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean(),
                buffer.readBoolean(), buffer.readBoolean());
    }

    public static void handle(CompanionFusionAnimationS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The map update is queued onto the client's main thread rather than run on the network
        // thread.
        context.enqueueWork(() -> apply(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void apply(CompanionFusionAnimationS2C message) {
        if (message.active && message.potara) POTARA_LEFT.put(message.companionId, message.playerRight);
        else POTARA_LEFT.remove(message.companionId);
    }
}
