/*
 * Keeps at most one looping ki-charge sound per companion on the client. At the end of each client
 * tick it drops map entries whose sound is done, then scans the loaded entities. It starts a
 * CompanionKiChargeLoopSound for each charging companion not already in the map. The map is keyed
 * by companion UUID, and it is cleared whenever no level is loaded.
 */
package com.galrinor.client;

import com.galrinor.client.sound.CompanionKiChargeLoopSound;
import com.galrinor.entity.CompanionEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", value = Dist.CLIENT)
public final class CompanionChargingSoundEvents {
    private static final Map<UUID, CompanionKiChargeLoopSound> ACTIVE_CHARGE_SOUNDS = new HashMap<>();

    private CompanionChargingSoundEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the work runs once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            // Clearing when no level is loaded drops every sound entry tied to the previous level.
            ACTIVE_CHARGE_SOUNDS.clear();
            return;
        }

        for (Iterator<Map.Entry<UUID, CompanionKiChargeLoopSound>> iterator = ACTIVE_CHARGE_SOUNDS.entrySet().iterator();
             iterator.hasNext(); ) {
            Map.Entry<UUID, CompanionKiChargeLoopSound> entry = iterator.next();
            CompanionKiChargeLoopSound sound = entry.getValue();
            // Entries whose sound returns true from m_7801_ are removed, so a companion that
            // charges again later gets a new sound rather than being skipped by the containsKey
            // check.
            if (sound.m_7801_()) {
                iterator.remove();
            }
        }

        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (!(entity instanceof CompanionEntity companion) || !companion.isCompanionKiCharging()) {
                continue;
            }

            UUID companionId = companion.m_20148_();
            // The UUID key keeps one sound per companion while it keeps charging across ticks.
            if (ACTIVE_CHARGE_SOUNDS.containsKey(companionId)) {
                continue;
            }

            CompanionKiChargeLoopSound sound = new CompanionKiChargeLoopSound(companion);
            ACTIVE_CHARGE_SOUNDS.put(companionId, sound);
            minecraft.m_91106_().m_120367_(sound);
        }
    }
}
