/*
 * Flips one of two combat toggles on a companion. A boolean picks which toggle, and an optional
 * UUID names the companion. The UUID is sent as a presence flag followed by the UUID only when
 * present, and decode reverses that. On the server thread, the sender and UUID go to
 * CompanionRosterManager.resolveLoadedCompanion, and nothing happens if it returns null.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionRosterManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class ToggleCombatC2S {
    /**
     * True selects toggleCombatMode and false selects toggleBasicCombat. It picks which toggle to
     * flip, not the new state of either.
     */
    private final boolean combatMode;
    /**
     * May be null. The constructors without a UUID leave it null, and resolveLoadedCompanion
     * receives that null as is.
     */
    private final UUID companionUUID;

    public ToggleCombatC2S() {
        this(false, null);
    }

    public ToggleCombatC2S(boolean combatMode) {
        this(combatMode, null);
    }

    public ToggleCombatC2S(boolean combatMode, UUID companionUUID) {
        this.combatMode = combatMode;
        this.companionUUID = companionUUID;
    }

    public static void encode(ToggleCombatC2S message, FriendlyByteBuf buffer) {
        buffer.writeBoolean(message.combatMode);
        writeOptionalUUID(buffer, message.companionUUID);
    }

    public static ToggleCombatC2S decode(FriendlyByteBuf buffer) {
        return new ToggleCombatC2S(buffer.readBoolean(), readOptionalUUID(buffer));
    }

    public static void handle(ToggleCombatC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            CompanionEntity companion = CompanionRosterManager.resolveLoadedCompanion(player, message.companionUUID);
            if (companion == null) return;

            if (message.combatMode) {
                companion.toggleCombatMode(player);
            } else {
                companion.toggleBasicCombat(player);
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Writes the flag first, then the UUID only if it is non-null, so a null UUID costs just the
     * boolean. readOptionalUUID must read in this same order.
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
