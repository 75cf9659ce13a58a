/*
 * Toggles following for one companion, named by an optional UUID. The UUID is sent as a presence
 * boolean plus the UUID when present. On the server thread, handle resolves the companion for the
 * sender through CompanionRosterManager.resolveLoadedCompanion and calls toggleFollow on it. A
 * missing sender or companion ends the task silently.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionRosterManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ToggleFollowC2S {
    /**
     * Null when built with the no-argument constructor. It stays null after the round trip because
     * then only the false presence flag is written.
     */
    private final UUID companionUUID;

    public ToggleFollowC2S() {
        this(null);
    }

    public ToggleFollowC2S(UUID companionUUID) {
        this.companionUUID = companionUUID;
    }

    public static void encode(ToggleFollowC2S message, FriendlyByteBuf buffer) {
        writeOptionalUUID(buffer, message.companionUUID);
    }

    public static ToggleFollowC2S decode(FriendlyByteBuf buffer) {
        return new ToggleFollowC2S(readOptionalUUID(buffer));
    }

    public static void handle(ToggleFollowC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            CompanionEntity companion = CompanionRosterManager.resolveLoadedCompanion(player, message.companionUUID);
            if (companion == null) return;
            companion.toggleFollow(player);
        });
        context.setPacketHandled(true);
    }

    /**
     * Same layout as the helper in ToggleCombatC2S: a boolean, then the UUID only when the boolean
     * is true.
     */
    private static void writeOptionalUUID(FriendlyByteBuf buffer, UUID uuid) {
        buffer.writeBoolean(uuid != null);
        if (uuid != null) {
            buffer.m_130077_(uuid);
        }
    }

    private static UUID readOptionalUUID(FriendlyByteBuf buffer) {
        return buffer.readBoolean() ? buffer.m_130259_() : null;
    }
}
