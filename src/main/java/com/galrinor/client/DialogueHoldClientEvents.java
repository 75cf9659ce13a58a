/*
 * Tells the server which entity the open companion or village dialogue screen belongs to, using
 * CompanionDialogueHoldC2S packets sent at the end phase of each client tick. Two static fields
 * carry state from one tick to the next: the id currently held, where -1 means none, and a
 * countdown to the next refresh.
 */
package com.galrinor.client;

import com.galrinor.client.dialogue.CompanionDialogueScreen;
import com.galrinor.client.dialogue.VillageDialogueScreen;
import com.galrinor.network.CompanionDialogueHoldC2S;
import com.galrinor.network.CompanionNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DialogueHoldClientEvents {

    /**
     * Any non-negative value is an id that was last sent with true and has not yet been released.
     */
    private static int heldEntityId = -1;
    private static int ticksUntilRefresh = 0;

    private DialogueHoldClientEvents() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // While a dialogue screen is open, re-send the hold every 20 ticks; release the previous entity when it changes.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // If either value is null, the state is cleared without sending a release, so the next
        // tick where both are present starts again from -1.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            heldEntityId = -1;
            ticksUntilRefresh = 0;
            return;
        }

        int activeId = -1;
        Screen screen = minecraft.f_91080_;
        if (screen instanceof CompanionDialogueScreen personal) {
            activeId = personal.getDialogueEntityId();
        } else if (screen instanceof VillageDialogueScreen village) {
            activeId = village.getDialogueEntityId();
        }

        if (activeId != heldEntityId) {
            if (heldEntityId >= 0) {
                CompanionNetwork.sendToServer(new CompanionDialogueHoldC2S(heldEntityId, false));
            }
            heldEntityId = activeId;
            // With the countdown at 0, the decrement below takes it to -1, so the hold for the new
            // entity goes out on this same tick.
            ticksUntilRefresh = 0;
        }

        if (activeId < 0) {
            return;
        }

        // Example: after a send the counter is 20 and reaches 0 on the twentieth tick after it,
        // which triggers the next send.
        ticksUntilRefresh--;
        if (ticksUntilRefresh <= 0) {
            CompanionNetwork.sendToServer(new CompanionDialogueHoldC2S(activeId, true));
            ticksUntilRefresh = 20;
        }
    }
}
