/*
 * Lets a player complete a pending Home Storage choice for a companion by right-clicking a block
 * on the server. The click handler looks in every loaded level for a companion owned by the
 * clicker whose selection is pending for that player, and if none is found the click proceeds
 * normally. Otherwise the click is cancelled, the block is checked against the companion's Home,
 * range and inventory rules, and each outcome is reported in chat.
 */
package com.galrinor.event;

import com.galrinor.entity.CompanionEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompanionHomeStorageEvents {
    private CompanionHomeStorageEvents() {}

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Returns on the client-side level, so the selection logic runs only on the server.
        if (event.getLevel().f_46443_) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        CompanionEntity companion = findSelectingCompanion(player);
        if (companion == null) return;

        BlockPos pos = event.getPos();
        ServerLevel level = player.m_284548_();

        // The click is cancelled before validation, so even a rejected block is not used while a
        // selection is pending.
        event.setCanceled(true);

        if (!companion.hasHome()) {
            // Without a Home the selection is ended here, while the range and inventory failures
            // below return without ending it, so the player can click another block.
            companion.finishHomeStorageSelection();
            player.m_5661_(Component.m_237113_("Set a Home before assigning Companion Home Storage."), false);
            return;
        }

        if (!companion.isWithinHomeStorageRange(pos)) {
            player.m_5661_(Component.m_237113_("That storage is too far from Home. Choose one within 32 blocks."), false);
            return;
        }

        if (!companion.canUseAsHomeStorage(level, pos)) {
            player.m_5661_(Component.m_237113_("That block does not expose a compatible item inventory. Try another storage block."), false);
            return;
        }

        companion.assignHomeStorage(level, pos);
        player.m_5661_(Component.m_237113_(
                companion.getCompanionDisplayName() + " Home Storage set to "
                        + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_() + "."
        ), false);
    }

    /**
     * Walks every entity in every server level and returns the first owned companion awaiting this
     * player's choice, or null when there is no server or no match.
     */
    private static CompanionEntity findSelectingCompanion(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) return null;

        UUID ownerUUID = player.m_20148_();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_142646_().m_142273_()) {
                if (entity instanceof CompanionEntity companion
                        && ownerUUID.equals(companion.getOwnerUUID())
                        && companion.isHomeStorageSelectionPendingFor(player)) {
                    return companion;
                }
            }
        }
        return null;
    }
}
