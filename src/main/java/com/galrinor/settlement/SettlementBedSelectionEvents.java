/*
 * Handles a server-side right-click on a block while the player's persistent data holds a pending
 * settlement bed selection. An expired selection is dropped. A qualifying click on a BedBlock is
 * consumed and passed to SettlementFoundation.assignSelectedBed along with the stored UUID. Both
 * selection keys stay until assignment succeeds or the deadline passes, so a refused assignment
 * can be retried with another click.
 */
package com.galrinor.settlement;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.BedBlock;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementBedSelectionEvents {
    private SettlementBedSelectionEvents() {}

    /**
     * HIGH priority lets this handler cancel the click ahead of normal-priority listeners.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onSelectBed(PlayerInteractEvent.RightClickBlock event) {
        // Only ServerPlayer clicks on a level whose f_46443_ is false go further; every other case
        // returns at once.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getLevel().f_46443_) return;
        CompoundTag data = player.getPersistentData();
        if (!data.m_128403_("DMZSettlementBedSelection")) return;
        // The stored deadline is compared with the level's m_46467_ value; e.g. a deadline of 1200
        // and a reading of 1201 clears both keys and lets this click proceed untouched.
        if (player.m_284548_().m_46467_() > data.m_128454_("DMZSettlementBedSelectionUntil")) {
            data.m_128473_("DMZSettlementBedSelection");
            data.m_128473_("DMZSettlementBedSelectionUntil");
            return;
        }
        if (!player.m_6144_()) return;
        if (!(player.m_284548_().m_8055_(event.getPos()).m_60734_() instanceof BedBlock)) return;

        // The click is cancelled and reported as SUCCESS before the assignment result is known, so
        // even a refused assignment keeps the bed's own interaction from running.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Keys are cleared only when assignment returns true; false leaves the selection active
        // for another click before the deadline.
        if (SettlementFoundation.assignSelectedBed(player, data.m_128342_("DMZSettlementBedSelection"), event.getPos())) {
            data.m_128473_("DMZSettlementBedSelection");
            data.m_128473_("DMZSettlementBedSelectionUntil");
        }
    }
}
