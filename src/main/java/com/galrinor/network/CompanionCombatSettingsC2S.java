/*
 * Client-to-server request that toggles one named combat setting on an owned, loaded companion.
 * The packet carries the companion UUID and a setting name of up to 16 characters. On the server,
 * "ki" flips the DMZCKiModeOnly flag and "home" flips DMZCDefendHome, each based on the value
 * currently stored in persistent data.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionRosterManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class CompanionCombatSettingsC2S {
    private final UUID companionId;
    private final String setting;

    public CompanionCombatSettingsC2S(UUID companionId, String setting) {
        this.companionId = companionId;
        this.setting = setting;
    }

    public static void encode(CompanionCombatSettingsC2S packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.companionId);
        // The length limit of 16 here must match the 16 passed when decoding.
        buffer.m_130072_(packet.setting, 16);
    }

    public static CompanionCombatSettingsC2S decode(FriendlyByteBuf buffer) {
        return new CompanionCombatSettingsC2S(buffer.m_130259_(), buffer.m_130136_(16));
    }

    public static void handle(CompanionCombatSettingsC2S packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            CompanionEntity companion = CompanionRosterManager.resolveLoadedCompanion(player, packet.companionId);
            // The ownership check is repeated here on top of whatever resolveLoadedCompanion does,
            // so a companion that isn't owned is never changed.
            if (companion == null || !companion.isOwnedBy(player)) {
                return;
            }
            // Setting names other than "ki" and "home" match neither branch, and nothing changes.
            if ("ki".equals(packet.setting)) {
                // The flag is toggled by writing its negation, so sending the same packet twice
                // restores the original state.
                boolean enabled = !companion.getPersistentData().m_128471_("DMZCKiModeOnly");
                companion.setKiModeEnabled(enabled);
            } else if ("home".equals(packet.setting)) {
                boolean enabled = !companion.getPersistentData().m_128471_("DMZCDefendHome");
                companion.setDefendHomeEnabled(enabled);
                // The reset and wandering run only when defend-home is being turned on and a home
                // exists. Turning it off leaves area protection and wandering as they are.
                if (enabled && companion.hasHome()) {
                    // Turn area protection off and on again, then let the companion wander.
                    companion.setAreaProtectionEnabled(player, false);
                    companion.setAreaProtectionEnabled(player, true);
                    companion.setWandering(true);
                }
            }
        });
        context.setPacketHandled(true);
    }
}
