/*
 * Watches each client tick for presses of the OPEN_SETTLEMENT_MENU key mapping from ClientSetup
 * and, for each press, asks the server to open the settlement menu through
 * SettlementNetwork.sendAction("open"); the client never opens the screen itself.
 */
package com.galrinor.client.settlement;

import com.galrinor.client.ClientSetup;
import com.galrinor.settlement.SettlementNetwork;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keyboard-only client entry point that asks the server to open the settlement menu.
 */
@Mod.EventBusSubscriber(modid = "galrinor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementMenuShortcut {
    private SettlementMenuShortcut() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handle only the END phase so presses are read once per tick, not twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft client = Minecraft.m_91087_();
        // Loops until the key mapping reports no pending press, so several presses queued in one
        // tick are each consumed; a press made while the three client checks fail is still
        // consumed and dropped.
        while (ClientSetup.OPEN_SETTLEMENT_MENU.m_90859_()) {
            if (client.f_91074_ != null && client.f_91073_ != null && client.f_91080_ == null) {
                SettlementNetwork.sendAction("open");
            }
        }
    }
}
