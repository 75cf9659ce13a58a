/*
 * Turns presses of the flash-step key into FlashStepC2S packets on each client tick, carrying the
 * current forward and sideways movement input. Clicks queued while no player or level exists, or
 * while a screen is open, are drained and dropped.
 */
package com.galrinor.client;

import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.FlashStepC2S;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", value = Dist.CLIENT)
public final class FlashStepClientEvents {
private FlashStepClientEvents() {}

@SubscribeEvent
public static void onClientTick(TickEvent.ClientTickEvent event) {
// The handler acts only in the end phase, so it runs once per tick.
if (event.phase != TickEvent.Phase.END) return;
Minecraft minecraft = Minecraft.m_91087_();

if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91080_ != null) {
while (ClientSetup.FLASH_STEP.m_90859_()) {
// Swallow queued clicks outside gameplay so the first in-game press is not lost or spent on a GUI.
}
return;
}

// down is true if the mapping reports the key down or, for a keyboard key with a valid code, a
// direct query of the window's key state does.
boolean down = ClientSetup.FLASH_STEP.m_90857_();
InputConstants.Key key = ClientSetup.FLASH_STEP.getKey();
if (key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() >= 0)
down |= InputConstants.m_84830_(minecraft.m_91268_().m_85439_(), key.m_84873_());

int presses = 0;
while (ClientSetup.FLASH_STEP.m_90859_() && presses < 8) presses++;
// With no queued click but the key held, still send a single step.
if (presses == 0 && down) presses = 1;
if (presses == 0) return;

// Each axis is the difference of two opposite movement keys, giving -1, 0 or 1. With no movement
// held nothing is sent, though the clicks are already consumed.
int forward = (minecraft.f_91066_.f_92085_.m_90857_() ? 1 : 0) - (minecraft.f_91066_.f_92087_.m_90857_() ? 1 : 0);
int left = (minecraft.f_91066_.f_92086_.m_90857_() ? 1 : 0) - (minecraft.f_91066_.f_92088_.m_90857_() ? 1 : 0);
if (forward != 0 || left != 0) for (int i = 0; i < presses; i++)
CompanionNetwork.sendToServer(new FlashStepC2S(forward, left));
}
}
