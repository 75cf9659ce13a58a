/*
 * Highlights one loaded settlement resident chosen by UUID, making it glow on the client and
 * undoing that when the selection changes. select() toggles the stored UUID, and the client tick
 * handler finds the matching loaded entity, restores the previous entity's glow flag and keeps the
 * new one glowing.
 */
package com.galrinor.client.settlement;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Makes exactly one loaded resident glow while its row is selected. */
@Mod.EventBusSubscriber(modid = "galrinor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementResidentLocator {
    private static UUID selected;
    private static Entity glowing;
    /**
     * The glow state the current entity had before this class touched it, restored when it stops
     * being the match.
     */
    private static boolean wasGlowing;

    private SettlementResidentLocator() {
    }

    public static UUID getSelected() {
        return selected;
    }

    /**
     * Selecting the same id again clears the selection; strings that are not valid UUIDs are
     * ignored and leave it unchanged.
     */
    public static void select(String id) {
        try {
            UUID requested = UUID.fromString(id);
            selected = requested.equals(selected) ? null : requested;
        } catch (IllegalArgumentException ignored) {
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        Entity match = null;
        // Only the selected UUID is affected—never the surrounding mob population.
        if (mc.f_91073_ != null && selected != null) {
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (selected.equals(entity.m_20148_())) {
                    match = entity;
                    break;
                }
            }
        }

        // On a change of match, the old entity gets its original flag back unless it has been
        // removed, so residents that were already glowing stay glowing.
        if (glowing != match) {
            if (glowing != null && !glowing.m_213877_()) {
                glowing.m_146915_(wasGlowing);
            }
            glowing = match;
            if (glowing != null) {
                wasGlowing = glowing.m_142038_();
            }
        }
        // Glow is reapplied every tick in case something else turned it off while the resident is
        // still selected.
        if (glowing != null && !glowing.m_142038_()) {
            glowing.m_146915_(true);
        }
    }
}
