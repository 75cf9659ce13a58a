/*
 * Turns client key input into companion, family, faction and village requests sent to the server,
 * running once per client tick in the END phase. onClientTick calls each handler in a fixed order
 * and then drains the simple key mappings inline. The static fields carry press state between
 * ticks, so most shortcuts fire once when a key goes down rather than on every tick it is held.
 * The shared-charge handler runs before the companion-menu handler because the menu handler reads
 * sharedChargeHeld to cancel a delayed menu open. Most handlers reset their state when there is no
 * player or level, so a reconnect starts clean.
 */
package com.galrinor.client;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.faction.FactionMenuNetwork;
import com.galrinor.family.PersonalFamilyNetwork;
import com.galrinor.network.AssignCombatTargetC2S;
import com.galrinor.network.CallCompanionC2S;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.CompanionRosterActionC2S;
import com.galrinor.network.HelpUpCompanionC2S;
import com.galrinor.network.OpenCompanionMenuC2S;
import com.galrinor.network.OpenCompanionStatsC2S;
import com.galrinor.network.RequestOpenCompanionCreatorC2S;
import com.galrinor.network.SetCompanionHomeC2S;
import com.galrinor.network.SetCompanionSharedChargeC2S;
import com.galrinor.network.SetCompanionWanderC2S;
import com.galrinor.network.StartCompanionFusionC2S;
import com.galrinor.network.ToggleCombatC2S;
import com.galrinor.network.ToggleFollowC2S;
import com.galrinor.network.ToggleStayC2S;
import com.galrinor.network.VillageMenuRequestC2S;
import com.dragonminez.client.events.LockOnEvent;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribes on the default event bus for the client dist only.
 */
@Mod.EventBusSubscriber(modid = "galrinor", value = Dist.CLIENT)
public class ClientEvents {
    /**
     * Entity id of the last lock-on target sent to the server; -1 means none, which forces the
     * next valid target to be sent.
     */
    private static int lastDmzLockOnTargetId = -1;
    /**
     * Player tick of the last lock-on sync; starting at -1000 keeps the 20-tick throttle from
     * blocking the first send.
     */
    private static int lastDmzLockOnSyncTick = -1000;
    /**
     * Largest gap in player ticks between two presses of keycode 67 that still counts as a double
     * tap; it also sets the delayed menu open below.
     */
    private static final int SHARED_CHARGE_DOUBLE_TAP_WINDOW_TICKS = 8;
    private static boolean cWasDown = false;
    /**
     * Tick of an unpaired first press, or -1000 when none is pending; -1000 lies far enough back
     * that no current tick falls inside the window.
     */
    private static int lastCPressTick = -1000;
    /**
     * True while the server has been told a shared charge is active; the companion-menu handler
     * reads it to cancel its delayed open.
     */
    private static boolean sharedChargeHeld = false;
    private static boolean companionMenuWasDown = false;
    /**
     * Player tick at or after which a delayed companion menu opens, or -1 when none is pending.
     */
    private static int pendingCompanionMenuTick = -1;
    private static boolean fusionWasDown = false;
    private static boolean potaraWasDown = false;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each request goes out once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        // Each loop like this runs until the mapping's m_90859_ returns false, so every press
        // queued since the last tick is handled, and presses made while the conditions fail are
        // still drained and dropped.
        while (ClientSetup.OPEN_PERSONAL_FAMILY.m_90859_()) {
            if (mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91080_ == null && !Screen.m_96637_()) {
                PersonalFamilyNetwork.request();
            }
        }
        handleFusionShortcut(mc);
        handlePotaraShortcut(mc);
        // This must run before handleCompanionMenuShortcut: a second tap detected this tick sets
        // sharedChargeHeld in time for the menu handler to cancel its pending open.
        handleSharedChargeInput(mc);
        handleCompanionHelpUpInput(mc);
        handleCompanionMenuShortcut(mc);
        handleVillageMenuShortcut(mc);
        while (ClientSetup.OPEN_FACTIONS_MENU.m_90859_()) {
            if (mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91080_ == null) {
                FactionMenuNetwork.request("open", new UUID(0L, 0L));
            }
        }
        // Called every tick; the method itself throttles repeat sends.
        syncDmzLockOnTarget(mc);

        while (ClientSetup.OPEN_COMPANION_CREATOR.m_90859_()) {
            if (mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91080_ == null) {
                CompanionNetwork.sendToServer(new RequestOpenCompanionCreatorC2S());
            }
        }

        while (ClientSetup.CALL_COMPANION.m_90859_()) {
            if (mc.f_91074_ != null) {
                // The flag sent follows the player's m_6144_ state at the moment the press is
                // handled.
                boolean teleport = mc.f_91074_.m_6144_();
                CompanionNetwork.sendToServer(new CallCompanionC2S(teleport));
            }
        }

        while (ClientSetup.TOGGLE_AREA_PROTECTION.m_90859_()) {
            // Area protection sends ToggleCombatC2S with false, while combat mode below sends
            // true; this one is skipped while OPEN_PERSONAL_FAMILY's m_90857_ reports true.
            if (mc.f_91074_ != null && mc.f_91074_.m_6144_() && !ClientSetup.OPEN_PERSONAL_FAMILY.m_90857_()) {
                CompanionNetwork.sendToServer(new ToggleCombatC2S(false));
            }
        }

        while (ClientSetup.TOGGLE_COMBAT_MODE.m_90859_()) {
            if (mc.f_91074_ != null && mc.f_91074_.m_6144_()) {
                CompanionNetwork.sendToServer(new ToggleCombatC2S(true));
            }
        }

        while (ClientSetup.SET_HOME.m_90859_()) {
            if (mc.f_91074_ != null && mc.f_91074_.m_6144_()) {
                CompanionNetwork.sendToServer(new SetCompanionHomeC2S());
            }
        }

        while (ClientSetup.TOGGLE_FOLLOW.m_90859_()) {
            if (mc.f_91074_ != null && mc.f_91074_.m_6144_()) {
                CompanionNetwork.sendToServer(new ToggleFollowC2S());
            }
        }

        while (ClientSetup.TOGGLE_STAY.m_90859_()) {
            if (mc.f_91074_ != null && mc.f_91074_.m_6144_()) {
                CompanionNetwork.sendToServer(new ToggleStayC2S());
            }
        }

        while (ClientSetup.SET_COMPANION_WANDER.m_90859_()) {
            if (mc.f_91074_ != null && mc.f_91074_.m_6144_()) {
                // Only a companion under the crosshair hit result is used; presses aimed elsewhere
                // are drained with no request.
                if (mc.f_91077_ instanceof EntityHitResult entityHitResult) {
                    Entity entity = entityHitResult.m_82443_();
                    if (entity instanceof CompanionEntity companion) {
                        CompanionNetwork.sendToServer(new SetCompanionWanderC2S(companion.m_19879_()));
                    }
                }
            }
        }

        while (ClientSetup.OPEN_COMPANION_STATS.m_90859_()) {
            if (mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91080_ == null) {
                CompanionNetwork.sendToServer(new OpenCompanionStatsC2S());
            }
        }

    }

    /**
     * Opens the companion menu when OPEN_COMPANION_MENU goes down with no screen open and none of
     * the three Screen modifier checks true. When the mapping is bound to keysym 67, the key
     * handleSharedChargeInput watches, the open is deferred by
     * SHARED_CHARGE_DOUBLE_TAP_WINDOW_TICKS + 1 ticks so a double tap becomes a shared charge
     * instead. For example, a press at tick 100 schedules tick 109, and a second tap at tick 106
     * sets sharedChargeHeld, which clears the schedule.
     */
    private static void handleCompanionMenuShortcut(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            companionMenuWasDown = false;
            pendingCompanionMenuTick = -1;
            return;
        }

        boolean menuDown = ClientSetup.OPEN_COMPANION_MENU.m_90857_();
        boolean validScreen = mc.f_91080_ == null;
        boolean unmodified = !Screen.m_96638_() && !Screen.m_96637_() && !Screen.m_96639_();
        boolean usesChargeKey = ClientSetup.OPEN_COMPANION_MENU.getKey().m_84868_() == InputConstants.Type.KEYSYM
                && ClientSetup.OPEN_COMPANION_MENU.getKey().m_84873_() == 67;
        if (menuDown && !companionMenuWasDown && validScreen && unmodified) {
            if (usesChargeKey) {
                // Wait out the double-tap window so a shared charge can take precedence over the menu
                pendingCompanionMenuTick = mc.f_91074_.f_19797_ + SHARED_CHARGE_DOUBLE_TAP_WINDOW_TICKS + 1;
            } else {
                openCompanionMenu();
            }
        }
        // Opening any screen or starting a shared charge drops a pending open, so the delayed menu
        // never fires while a screen is up.
        if (!validScreen || sharedChargeHeld) {
            pendingCompanionMenuTick = -1;
        }
        if (pendingCompanionMenuTick >= 0 && mc.f_91074_.f_19797_ >= pendingCompanionMenuTick) {
            pendingCompanionMenuTick = -1;
            openCompanionMenu();
        }
        // This is stored even when the press was rejected, so holding the key does not retrigger;
        // the key must be released and pressed again.
        companionMenuWasDown = menuDown;
    }

    /**
     * Sends two requests in a fixed order: the menu open, then the roster open action.
     */
    private static void openCompanionMenu() {
        CompanionNetwork.sendToServer(new OpenCompanionMenuC2S());
        CompanionNetwork.sendToServer(new CompanionRosterActionC2S(CompanionRosterActionC2S.Action.OPEN_ROSTER_MENU));
    }

    private static void handleVillageMenuShortcut(Minecraft mc) {
        while (ClientSetup.OPEN_VILLAGE_MENU.m_90859_()) {
            if (mc.f_91074_ != null && mc.f_91073_ != null && mc.f_91080_ == null) {
                CompanionNetwork.sendToServer(new VillageMenuRequestC2S());
            }
        }
    }

    /**
     * Fires once each time the fDown, ctrlDown and m_6144_ combination becomes true, polling
     * keycodes directly from the window handle rather than through a key mapping; opening a screen
     * resets the edge state.
     */
    private static void handleFusionShortcut(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) {
            fusionWasDown = false;
            return;
        }

        long window = mc.m_91268_().m_85439_();
        boolean fDown = com.mojang.blaze3d.platform.InputConstants.m_84830_(window, 70);
        boolean ctrlDown = com.mojang.blaze3d.platform.InputConstants.m_84830_(window, 341)
                || com.mojang.blaze3d.platform.InputConstants.m_84830_(window, 345);
        boolean fusionDown = fDown && ctrlDown && mc.f_91074_.m_6144_();

        if (fusionDown && !fusionWasDown) {
            com.galrinor.entity.CompanionEntity nearest = null;
            // Scans every entity from m_104735_ for a live companion owned by this player and
            // keeps the one with the smallest m_20280_ value up to 25.0. Because of <=, a later
            // candidate at an equal distance replaces an earlier one. The request is sent even
            // when no companion qualifies.
            double nearestDistance = 25.0D;
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (!(entity instanceof com.galrinor.entity.CompanionEntity companion)
                        || !companion.m_6084_() || !companion.isOwnedBy(mc.f_91074_)) continue;
                double distance = companion.m_20280_(mc.f_91074_);
                if (distance <= nearestDistance) {
                    nearestDistance = distance;
                    nearest = companion;
                }
            }
            UUID target = nearest != null ? nearest.m_20148_() : new UUID(0L, 0L);
            CompanionNetwork.sendToServer(new StartCompanionFusionC2S(target));
        }
        fusionWasDown = fusionDown;
    }
    /**
     * Uses the same nearest-companion search and press detection as handleFusionShortcut, but with
     * keycode 80 in the combination and a second true argument on StartCompanionFusionC2S.
     */
    private static void handlePotaraShortcut(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) {
            potaraWasDown = false;
            return;
        }
        long win = mc.m_91268_().m_85439_();
        boolean ctrl = com.mojang.blaze3d.platform.InputConstants.m_84830_(win, 341) || com.mojang.blaze3d.platform.InputConstants.m_84830_(win, 345);
        boolean down = ctrl && mc.f_91074_.m_6144_() && com.mojang.blaze3d.platform.InputConstants.m_84830_(win, 80);
        if (down && !potaraWasDown) {
            com.galrinor.entity.CompanionEntity nearest = null; double nearestDistance = 25.0D;
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (!(entity instanceof com.galrinor.entity.CompanionEntity companion) || !companion.m_6084_() || !companion.isOwnedBy(mc.f_91074_)) continue;
                double distance = companion.m_20280_(mc.f_91074_); if (distance <= nearestDistance) { nearest = companion; nearestDistance = distance; }
            }
            UUID target = nearest != null ? nearest.m_20148_() : new UUID(0L,0L);
            CompanionNetwork.sendToServer(new StartCompanionFusionC2S(target, true));
        }
        potaraWasDown = down;
    }

    /**
     * Detects a double tap of keycode 67 and holds a shared charge until that key is released. For
     * example, a press at tick 100 records lastCPressTick = 100. A press at tick 106 comes 6 ticks
     * later, inside the 8-tick window, so the charge starts and the first-tap record is cleared. A
     * press at tick 109 would instead become the new first tap.
     */
    private static void handleSharedChargeInput(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            cWasDown = false;
            lastCPressTick = -1000;
            sharedChargeHeld = false;
            return;
        }

        long windowHandle = mc.m_91268_().m_85439_();
        boolean cDown = InputConstants.m_84830_(windowHandle, 67);
        // With a screen open, an active charge is released on the server and the first-tap record
        // is dropped, so taps on either side of a screen never pair; cWasDown still tracks the
        // key, so closing the screen with it held does not count as a new press.
        if (mc.f_91080_ != null) {
            if (sharedChargeHeld) {
                CompanionNetwork.sendToServer(new SetCompanionSharedChargeC2S(false));
                sharedChargeHeld = false;
            }
            cWasDown = cDown;
            lastCPressTick = -1000;
            return;
        }

        int currentTick = mc.f_91074_.f_19797_;
        if (cDown && !cWasDown) {
            if (currentTick - lastCPressTick <= SHARED_CHARGE_DOUBLE_TAP_WINDOW_TICKS) {
                sharedChargeHeld = true;
                lastCPressTick = -1000;
                CompanionNetwork.sendToServer(new SetCompanionSharedChargeC2S(true));
            } else {
                lastCPressTick = currentTick;
            }
        }
        // A release is sent only when a charge was started, so ordinary single taps send nothing.
        if (!cDown && cWasDown && sharedChargeHeld) {
            CompanionNetwork.sendToServer(new SetCompanionSharedChargeC2S(false));
            sharedChargeHeld = false;
        }
        cWasDown = cDown;
    }

    /**
     * For each queued HELP_UP_COMPANION press, looks at companions passing isKnockedOut inside the
     * player's bounding box grown by 3.0 and sends the closest with an m_20280_ value up to 9.0.
     * Nothing is sent if none is in range.
     */
    private static void handleCompanionHelpUpInput(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null) {
            return;
        }
        while (ClientSetup.HELP_UP_COMPANION.m_90859_()) {
            com.galrinor.entity.CompanionEntity nearest = null;
            double nearestDistanceSqr = 9.0D;
            for (com.galrinor.entity.CompanionEntity candidate
                    : mc.f_91073_.m_6443_(com.galrinor.entity.CompanionEntity.class,
                    mc.f_91074_.m_20191_().m_82400_(3.0D),
                    com.galrinor.entity.CompanionEntity::isKnockedOut)) {
                double distanceSqr = mc.f_91074_.m_20280_(candidate);
                if (distanceSqr <= nearestDistanceSqr) {
                    nearestDistanceSqr = distanceSqr;
                    nearest = candidate;
                }
            }
            if (nearest != null) {
                CompanionNetwork.sendToServer(new HelpUpCompanionC2S(nearest.m_19879_()));
            }
        }
    }

    /**
     * Forwards the LockOnEvent target to the server as a combat target. A new target id is sent at
     * once, while the same id is resent only after 20 player ticks, for example synced at tick 40
     * and again at tick 60. A missing target, or one with m_6084_ false or m_213877_ true, resets
     * the id to -1, so the next valid target is sent immediately even if it is the same entity.
     */
    private static void syncDmzLockOnTarget(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            lastDmzLockOnTargetId = -1;
            return;
        }
        LivingEntity lockedTarget = LockOnEvent.getLockedTarget();
        if (lockedTarget == null || !lockedTarget.m_6084_() || lockedTarget.m_213877_()) {
            lastDmzLockOnTargetId = -1;
            return;
        }
        int targetId = lockedTarget.m_19879_();
        if (targetId == lastDmzLockOnTargetId && mc.f_91074_.f_19797_ - lastDmzLockOnSyncTick < 20) {
            return;
        }
        lastDmzLockOnTargetId = targetId;
        lastDmzLockOnSyncTick = mc.f_91074_.f_19797_;
        CompanionNetwork.sendToServer(new AssignCombatTargetC2S(targetId));
    }

}
