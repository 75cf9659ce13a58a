/*
 * Sets a companion's home to its current position. The UUID is optional on the wire: encode writes
 * a presence flag and then the UUID only when one is set, and decode mirrors that. The handler
 * finds the target through CompanionRosterManager.resolveLoadedCompanion and tells the player when
 * nothing comes back.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionRosterManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class SetCompanionHomeC2S {

    private final UUID companionUUID;

    public SetCompanionHomeC2S() {
        // Chains to the main constructor with null, which writeOptionalUUID encodes as a false
        // flag followed by no UUID bytes.
        this(null);
    }

    public SetCompanionHomeC2S(UUID companionUUID) {
        this.companionUUID = companionUUID;
    }

    public static void encode(SetCompanionHomeC2S message, FriendlyByteBuf buffer) {
        writeOptionalUUID(buffer, message.companionUUID);
    }

    public static SetCompanionHomeC2S decode(FriendlyByteBuf buffer) {
        return new SetCompanionHomeC2S(readOptionalUUID(buffer));
    }

    public static void handle(SetCompanionHomeC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();

        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;

            // A null UUID from the no-argument form is passed to resolveLoadedCompanion unchanged,
            // and how it is resolved depends on that method.
            CompanionEntity companion = CompanionRosterManager.resolveLoadedCompanion(player, message.companionUUID);
            if (companion == null) {
                player.m_5661_(Component.m_237113_("The selected Companion could not be found."), false);
                return;
            }

            companion.setHomeToCurrentPosition();
            // The message uses the companion's display name, read after the home has been set.
            player.m_5661_(Component.m_237113_(companion.getCompanionDisplayName() + "'s home has been set to its current position."), false);
        });

        context.setPacketHandled(true);
    }

    private static void writeOptionalUUID(FriendlyByteBuf buffer, UUID uuid) {
        buffer.writeBoolean(uuid != null);
        if (uuid != null) buffer.m_130077_(uuid);
    }

    private static UUID readOptionalUUID(FriendlyByteBuf buffer) {
        return buffer.readBoolean() ? buffer.m_130259_() : null;
    }
}
