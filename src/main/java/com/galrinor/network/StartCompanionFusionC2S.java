/*
 * Asks the server to start a companion fusion, or to end one, with a companion UUID and a potara
 * flag. On the server thread, handle first checks whether the sender is already fused; if so, it
 * ends that fusion and ignores the rest of the message, so the same message also switches fusion
 * off. Otherwise an all-zero UUID is swapped for the UUID of the selected loaded companion before
 * requestFusion is called with the flag.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.fusion.CompanionFusionManager;
import com.galrinor.world.CompanionRosterManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class StartCompanionFusionC2S {
    private final UUID companionUUID;
    private final boolean potara;

    /**
     * The one-argument form sends false as the potara flag.
     */
    public StartCompanionFusionC2S(UUID companionUUID) {
        this(companionUUID, false);
    }

    public StartCompanionFusionC2S(UUID companionUUID, boolean potara) {
        this.companionUUID = companionUUID;
        this.potara = potara;
    }

    public static void encode(StartCompanionFusionC2S message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.companionUUID);
        buffer.writeBoolean(message.potara);
    }

    public static StartCompanionFusionC2S decode(FriendlyByteBuf buffer) {
        return new StartCompanionFusionC2S(buffer.m_130259_(), buffer.readBoolean());
    }

    public static void handle(StartCompanionFusionC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // An existing fusion takes priority: the message ends it, passing false to endFusion,
            // and no new fusion is requested even if a different UUID was sent.
            if (CompanionFusionManager.isFused(player)) {
                CompanionFusionManager.endFusion(player, false);
                return;
            }
            UUID requestedUUID = message.companionUUID;
            // An all-zero UUID means "use the currently selected companion"
            if (requestedUUID.getMostSignificantBits() == 0L && requestedUUID.getLeastSignificantBits() == 0L) {
                CompanionEntity selected = CompanionRosterManager.findSelectedLoadedCompanion(player);
                // With no selected companion loaded, the player gets a chat message and no fusion
                // is requested.
                if (selected == null) {
                    player.m_5661_(Component.m_237113_("Your selected Companion is not currently available to fuse."), false);
                    return;
                }
                requestedUUID = selected.m_20148_();
            }
            CompanionFusionManager.requestFusion(player, requestedUUID, message.potara);
        });
        context.setPacketHandled(true);
    }
}
