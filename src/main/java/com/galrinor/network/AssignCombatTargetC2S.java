/*
 * Client-to-server request asking a companion to fight a chosen entity. On the wire it is an int
 * entity id, then a presence flag, then the UUID if one was present. The server resolves the
 * companion either from the roster by UUID or, when no UUID was sent, from the active encounter
 * ally. It then validates the companion and the target before calling assignCombatModeTarget.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionRosterManager;
import com.galrinor.world.encounter.CompanionEncounterManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkEvent;

public class AssignCombatTargetC2S {
    private final int targetEntityId;
    private final UUID companionUUID;

    /**
     * With no UUID, the handler falls back to the sender's active encounter ally.
     */
    public AssignCombatTargetC2S(int targetEntityId) {
        this(targetEntityId, null);
    }

    public AssignCombatTargetC2S(int targetEntityId, UUID companionUUID) {
        this.targetEntityId = targetEntityId;
        this.companionUUID = companionUUID;
    }

    public static void encode(AssignCombatTargetC2S msg, FriendlyByteBuf buf) {
        buf.writeInt(msg.targetEntityId);
        writeOptionalUUID(buf, msg.companionUUID);
    }

    public static AssignCombatTargetC2S decode(FriendlyByteBuf buf) {
        return new AssignCombatTargetC2S(buf.readInt(), readOptionalUUID(buf));
    }

    public static void handle(AssignCombatTargetC2S msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }

            // The target is looked up before any validation. A negative id is looked up too but
            // rejected further down.
            Entity targetEntity = player.m_9236_().m_6815_(msg.targetEntityId);
            CompanionEntity companion = CompanionRosterManager.resolveLoadedCompanion(player, msg.companionUUID);
            // The fallback applies only when no UUID was sent. A UUID that was sent but fails to
            // resolve drops the packet.
            if (companion == null && msg.companionUUID == null) {
                companion = CompanionEncounterManager.resolveActiveEncounterAlly(player);
            }
            // The companion needs combat mode or the DMZCKiModeOnly flag, and it must be in the
            // sender's level.
            if (companion == null || (!companion.isCombatModeEnabled() && !companion.getPersistentData().m_128471_("DMZCKiModeOnly"))
                    || companion.m_9236_() != player.m_9236_()) {
                return;
            }

            // Negative ids are rejected only after the companion checks, so nothing is assigned
            // for them.
            if (msg.targetEntityId < 0) {
                return;
            }

            // The target must be a LivingEntity for which m_6084_ holds and m_213877_ does not. It
            // must be neither the sender nor the companion, and it must share the companion's
            // level.
            if (!(targetEntity instanceof LivingEntity target) || !target.m_6084_() || target.m_213877_()
                    || target == player || target == companion || target.m_9236_() != companion.m_9236_()) {
                return;
            }

            companion.assignCombatModeTarget(player, target);
        });

        // The packet is marked handled at once, while the queued lambda runs later on the server
        // thread.
        context.setPacketHandled(true);
    }

    /**
     * A null UUID costs only the false flag. readOptionalUUID must read in the same order: the
     * flag, then the UUID.
     */
    private static void writeOptionalUUID(FriendlyByteBuf buf, UUID uuid) {
        buf.writeBoolean(uuid != null);
        if (uuid != null) {
            buf.m_130077_(uuid);
        }
    }

    private static UUID readOptionalUUID(FriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.m_130259_() : null;
    }
}
