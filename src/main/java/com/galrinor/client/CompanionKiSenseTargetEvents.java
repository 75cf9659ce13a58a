/*
 * Every fifth client tick, pushes the player's current lock-on target to each nearby owned
 * companion that has combat or ki mode enabled, sending an AssignCombatTargetC2S only when the
 * target differs from the one last sent to that companion. LAST_TARGETS carries the sent targets
 * between runs and is rebuilt on each run from the companions handled that time.
 */
package com.galrinor.client;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.AssignCombatTargetC2S;
import com.galrinor.network.CompanionNetwork;
import com.dragonminez.client.events.LockOnEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompanionKiSenseTargetEvents {

    /**
     * Companion UUID to the entity id last sent for it; cleared whenever the world or player is
     * missing.
     */
    private static final Map<UUID, Integer> LAST_TARGETS = new HashMap<>();
    private static int ticks;

    private CompanionKiSenseTargetEvents() {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Because of short-circuit evaluation, ticks is incremented only when the phase is END, so
        // the body runs on every fifth END phase.
        if (event.phase != TickEvent.Phase.END || (++ticks % 5) != 0) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            LAST_TARGETS.clear();
            return;
        }

        LivingEntity locked = LockOnEvent.getLockedTarget();
        // -1 marks no usable target: the lock must pass every check, including not being the
        // player f_91074_ and having m_9236_ equal to f_91073_.
        int targetId = locked != null && locked.m_6084_() && !locked.m_213877_()
            && locked != minecraft.f_91074_ && locked.m_9236_() == minecraft.f_91073_
            ? locked.m_19879_() : -1;

        // Only send a target to companions whose assigned target changed
        Map<UUID, Integer> active = new HashMap<>();
        for (CompanionEntity companion : minecraft.f_91073_.m_6443_(
            CompanionEntity.class,
            minecraft.f_91074_.m_20191_().m_82400_(128.0D),
            c -> c.isOwnedBy(minecraft.f_91074_) && (c.isCombatModeEnabled() || c.isKiModeEnabled())
        )) {
            UUID id = companion.m_20148_();
            // With no target nothing goes into active, so LAST_TARGETS ends up empty and the next
            // valid lock is sent to every companion again; this loop sends nothing to clear a
            // target.
            if (targetId < 0) continue;
            active.put(id, targetId);
            // For example, if companion A was last sent id 42 and the lock is still 42, A is
            // skipped while a newly found companion B is sent 42.
            if (LAST_TARGETS.containsKey(id) && LAST_TARGETS.get(id) == targetId) continue;
            CompanionNetwork.sendToServer(new AssignCombatTargetC2S(targetId, id));
        }
        // Replacing the map with active forgets companions that left the area or the filter, so
        // they are sent the target again when they return.
        LAST_TARGETS.clear();
        LAST_TARGETS.putAll(active);
    }
}
