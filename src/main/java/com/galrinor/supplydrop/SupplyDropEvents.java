/*
 * Server-side hooks for supply drops: each server player's end-of-tick is cut down to one
 * SupplyDropManager.tick call every 20 ticks, and right-clicking a SpacePodEntity asks
 * SupplyDropManager.claim whether the player took it.
 */
package com.galrinor.supplydrop;

import com.dragonminez.common.init.entities.SpacePodEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SupplyDropEvents {

    private SupplyDropEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acting only in the END phase and off the client level runs the check once per tick, on
        // the server.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Uses the player's own tick counter: counts 20, 40, 60 pass and 21 to 39 return early.
        if (player.f_19797_ % 20 != 0) {
            return;
        }
        SupplyDropManager.tick(player);
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(event.getTarget() instanceof SpacePodEntity pod)) {
            return;
        }
        // Only a successful claim cancels the event, so other pod interactions go ahead normally.
        if (SupplyDropManager.claim(player, pod)) {
            event.setCanceled(true);
        }
    }
}
