/*
 * Tracks a player's exploration task, in which the player travels a goal distance together with
 * one companion, and rewards the companion with relationship points on completion. handleAction
 * starts or abandons the task, and cancelAll clears it. The per-player tick handler accumulates
 * movement into the stored progress, checks that the companion is still usable, and completes the
 * task. Task state lives in one compound tag under KEY in the player's persistent data, and every
 * change is pushed to the client through sync.
 */
package com.galrinor.world;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.CompanionExplorationSyncS2C;
import com.galrinor.network.CompanionNetwork;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor")
public final class CompanionExplorationManager {
    private static final String KEY = "DMZExploration";
    /**
     * Per-tick movement cap in blocks: a step above this, such as a 30-block teleport, adds
     * nothing to progress.
     */
    private static final double MAX_STEP = 12.0;
    /**
     * Squared value (40 * 40 = 1600), compared against the companion's squared distance so no
     * square root is needed.
     */
    private static final double MAX_COMPANION_DISTANCE_SQR = 40.0 * 40.0;

    private CompanionExplorationManager() {}

    /**
     * With abandon set, the task is cleared only when its stored companion matches the given one.
     * Starting fails if a task already exists or the companion is in a combat, sparring, dead or
     * knocked-out state. A new task records the player's dimension and position as the first
     * anchor for step measurement.
     */
    public static void handleAction(ServerPlayer player, CompanionEntity companion, boolean abandon) {
        CompoundTag root = player.getPersistentData();
        if (abandon) {
            if (root.m_128441_(KEY)) {
                CompoundTag data = root.m_128469_(KEY);
                if (data.m_128403_("Companion") && data.m_128342_("Companion").equals(companion.m_20148_())) {
                    root.m_128473_(KEY);
                    sync(player, companion.getCompanionDisplayName(), 0, 0);
                    player.m_5661_(Component.m_237113_("Exploration cancelled."), false);
                }
            }
            return;
        }
        if (root.m_128441_(KEY)) {
            player.m_5661_(Component.m_237113_("You already have an active Exploration task."), false);
            return;
        }
        if (companion.isSparring() || companion.isCombatModeEnabled() || companion.isBasicCombatEnabled() || companion.isCompanionDead() || companion.isKnockedOut()) {
            return;
        }
        // Goal is 5000 plus a random offset from the player's random source.
        int goal = 5000 + player.m_217043_().m_188503_(5001);
        CompoundTag data = new CompoundTag();
        data.m_128362_("Companion", companion.m_20148_());
        data.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        data.m_128347_("X", player.m_20185_());
        data.m_128347_("Y", player.m_20186_());
        data.m_128347_("Z", player.m_20189_());
        data.m_128347_("Progress", 0.0);
        data.m_128405_("Goal", goal);
        root.m_128365_(KEY, data);
        sync(player, companion.getCompanionDisplayName(), 0, goal);
        player.m_5661_(Component.m_237113_("Exploration started: travel " + goal + " blocks together."), false);
    }

    /**
     * Returns whether a task was removed, but syncs an empty state either way so a stale client
     * display is cleared.
     */
    public static boolean cancelAll(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_(KEY)) {
            sync(player, "", 0, 0);
            return false;
        }
        root.m_128473_(KEY);
        sync(player, "", 0, 0);
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase for server-side players is handled, so each player is processed once
        // per tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_(KEY)) {
            // With no task, an empty state is resent when f_19797_ is a multiple of 40, keeping
            // the client display cleared.
            if (player.f_19797_ % 40 == 0) {
                sync(player, "", 0, 0);
            }
            return;
        }
        CompoundTag data = root.m_128469_(KEY);
        if (!data.m_128403_("Companion")) { cancelAll(player); return; }
        UUID companionId = data.m_128342_("Companion");
        String dim = player.m_9236_().m_46472_().m_135782_().toString();
        Vec3 current = player.m_20182_();
        double step = 0.0;
        // After a dimension change the step stays 0, so crossing dimensions never counts as
        // travelled distance.
        if (dim.equals(data.m_128461_("Dimension"))) {
            step = current.m_82554_(new Vec3(data.m_128459_("X"), data.m_128459_("Y"), data.m_128459_("Z")));
        }
        // The anchor is always moved to the current position, so the next tick measures only that
        // tick's movement.
        data.m_128359_("Dimension", dim);
        data.m_128347_("X", current.f_82479_);
        data.m_128347_("Y", current.f_82480_);
        data.m_128347_("Z", current.f_82481_);
        Entity entity = player.m_284548_().m_8791_(companionId);
        CompanionEntity companion = entity instanceof CompanionEntity ce ? ce : null;

        // Lightweight interval revalidation (every 1 second)
        if (player.f_19797_ % 20 == 0) {
            CompanionTrackerData tracker = CompanionTrackerData.get(player.m_20194_());
            if (tracker.isDismissed(player.m_20148_(), companionId)
                    || !tracker.ownsCompanion(player.m_20148_(), companionId)
                    || companion == null
                    || !companion.isOwnedBy(player)
                    || companion.isCompanionDead()
                    || companion.isKnockedOut()) {
                cancelAll(player);
                player.m_5661_(Component.m_237113_("Exploration cancelled: Companion unavailable."), false);
                return;
            }
        }

        // Movement is ignored while the companion is missing, unavailable, in combat or sparring,
        // or more than 40 blocks away, but the task itself is kept.
        if (companion == null || !companion.isOwnedBy(player) || companion.isCompanionDead() || companion.isKnockedOut()
                || companion.isSparring() || companion.isCombatModeEnabled()
                || companion.m_20280_(player) > MAX_COMPANION_DISTANCE_SQR) {
            step = 0.0;
        }
        // Example: a 3.2-block move adds 3.2, while a 0 or a 15-block jump adds nothing.
        if (step <= 0.0 || step > MAX_STEP) step = 0.0;
        if (step > 0.0) {
            double progress = data.m_128459_("Progress") + step;
            int goal = data.m_128451_("Goal");
            data.m_128347_("Progress", progress);
            if (progress >= goal) {
                // The companion is non-null here because a positive step requires passing the
                // check above. The relationship is capped at 100, so 98 becomes 100.
                companion.setRelationship(Math.min(100, companion.getRelationship() + 5));
                root.m_128473_(KEY);
                sync(player, companion.getCompanionDisplayName(), 0, 0);
                player.m_5661_(Component.m_237113_("Exploration complete! Relationship +5."), false);
                return;
            }
        }
        if (player.f_19797_ % 20 == 0) {
            // Progress is truncated to an int for the client, so 4999.7 is shown as 4999.
            sync(player, companion == null ? "Companion" : companion.getCompanionDisplayName(), (int) data.m_128459_("Progress"), data.m_128451_("Goal"));
        }
    }

    private static void sync(ServerPlayer player, String name, int progress, int goal) {
        CompanionNetwork.sendToPlayer(new CompanionExplorationSyncS2C(name, progress, goal), player);
    }
}
