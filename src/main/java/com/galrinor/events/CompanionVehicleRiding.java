/*
 * Every 10 ticks of each online player, at the end of a server tick, checks whether the player
 * rides a DragonMineZ vehicle, recognised by class name anywhere up its hierarchy. If so, the
 * player is kept in seat 0 and nearby eligible companions are forced into the free seats. The seat
 * index and seat count are read through reflection, and the fallback values -1 and 0 stop
 * boarding. LAST_DRIVER_VEHICLE spots when a player enters a new vehicle, which clears the
 * dismissed flag that handle() sets on a dismount order.
 */
package com.galrinor.events;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.settlement.CompanionBedSitting;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Group vehicle riding for DragonMineZ vehicles.
 *
 * <p>While the owner drives a DragonMineZ vehicle, nearby following companions
 * board its free seats. Companions ordered out of the vehicle stay out until the
 * owner boards a different vehicle.</p>
 */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompanionVehicleRiding {
    /**
     * Maps each player UUID to the vehicle UUID seen at the last check. An entry is dropped when a
     * check finds the player off any DMZ vehicle, so getting back into even the same vehicle
     * counts as a new boarding.
     */
    private static final Map<UUID, UUID> LAST_DRIVER_VEHICLE = new HashMap<>();
    /**
     * Persistent boolean key on a companion, set when it was ordered out of the vehicle.
     */
    private static final String DISMISSED = "DMZVehicleDismissed";

    private CompanionVehicleRiding() {}

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, and the player's own tick count spreads the work to every
        // 10th tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            if (player.f_19797_ % 10 != 0) continue;
            Entity vehicle = player.m_20202_();
            if (!isDMZVehicle(vehicle)) {
                LAST_DRIVER_VEHICLE.remove(player.m_20148_());
                continue;
            }
            // A player who is not in seat 0, or whose seat could not be read (-1), first tries to
            // reclaim the seat from an owned companion. If the seat index is still not 0, the
            // player is skipped.
            if (seatIndex(vehicle, player) != 0) {
                restoreDriverSeat(player, vehicle);
                if (seatIndex(vehicle, player) != 0) continue;
            }
            UUID previous = LAST_DRIVER_VEHICLE.put(player.m_20148_(), vehicle.m_20148_());
            // True on the first check in this vehicle or when the vehicle differs from the one
            // seen at the last check.
            boolean newBoarding = !vehicle.m_20148_().equals(previous);
            int seats = seatCount(vehicle);
            // A single-seat vehicle, or a seat count that could not be read (0), leaves no room
            // for companions.
            if (seats <= 1) continue;
            ServerLevel level = player.m_284548_();
            for (CompanionEntity companion : level.m_6443_(CompanionEntity.class,
                    vehicle.m_20191_().m_82400_(12.0D), c -> c.isOwnedBy(player) && c.isFollowEnabled()
                            && !c.isCompanionDead() && !c.isKnockedOut() && !c.isSparring() && !c.isMeditating())) {
                // The search box is grown by 12 blocks, so its corners reach farther than the
                // 12-block (144 squared) radius checked here. Companions that already ride
                // something are skipped.
                if (companion.m_20159_() || companion.m_20280_(vehicle) > 12.0D * 12.0D) continue;
                // On a new boarding the flag is cleared before it is read, so companions dismissed
                // earlier board again.
                if (newBoarding) companion.getPersistentData().m_128473_(DISMISSED);
                if (companion.getPersistentData().m_128471_(DISMISSED)) continue;
                // Stops once the seats are full or the player is no longer among the passengers.
                if (vehicle.m_20197_().size() >= seats || !vehicle.m_20197_().contains(player)) break;
                // The companion stands up from bed sitting and stops its navigation before it is
                // forced to ride.
                CompanionBedSitting.stop(companion);
                companion.m_21573_().m_26573_();
                // A companion must never end up in the driver seat
                if (companion.m_7998_(vehicle, true) && seatIndex(vehicle, companion) == 0) {
                    // A companion placed in seat 0 is dismounted at once. It is not flagged as
                    // dismissed, so it can try again at a later check.
                    companion.m_8127_();
                }
            }
        }
    }

    // Gives the driver seat back to the owner when one of their companions holds it
    private static void restoreDriverSeat(ServerPlayer player, Entity vehicle) {
        // Acts only when the first passenger is a companion owned by this player. Both dismount,
        // the player re-boards before the companion, and the caller reads the seat index again to
        // see whether it worked.
        if (vehicle.m_20197_().isEmpty() || !(vehicle.m_20197_().get(0) instanceof CompanionEntity companion)) return;
        if (!companion.isOwnedBy(player)) return;
        player.m_8127_();
        companion.m_8127_();
        boolean playerBoarded = player.m_7998_(vehicle, true);
        if (playerBoarded) companion.m_7998_(vehicle, true);
        else companion.m_7998_(vehicle, true);
    }

    private static boolean isDMZVehicle(Entity vehicle) {
        if (vehicle == null) return false;
        // The class name is compared at each superclass, so subclasses count and the DragonMineZ
        // class is never referenced directly.
        for (Class<?> type = vehicle.getClass(); type != null; type = type.getSuperclass()) {
            if ("com.dragonminez.common.init.entities.vehicle.VehicleEntity".equals(type.getName())) return true;
        }
        return false;
    }

    private static int seatIndex(Entity vehicle, Entity passenger) {
        try {
            // Returns -1 when the method is missing, fails or returns a non-number; the caller
            // treats anything but 0 as not the driver.
            Method method = vehicle.getClass().getMethod("getSeatIndex", Entity.class);
            return ((Number) method.invoke(vehicle, passenger)).intValue();
        } catch (ReflectiveOperationException | ClassCastException ignored) {
            return -1;
        }
    }

    private static int seatCount(Entity vehicle) {
        try {
            // Returns 0 on null properties or any reflective failure, which the caller treats as
            // no spare seats.
            Object properties = vehicle.getClass().getMethod("getProperties").invoke(vehicle);
            if (properties == null) return 0;
            Method count = properties.getClass().getMethod("seatCount");
            return ((Number) count.invoke(properties)).intValue();
        } catch (ReflectiveOperationException | ClassCastException ignored) {
            return 0;
        }
    }

    /**
     * Returns true when the command is a vehicle dismount order and was handled.
     */
    public static boolean handle(ServerPlayer owner, String normalized) {
        // These phrases are matched on the string as given, before lowercasing, while the everyone
        // and name checks use the lowercased copy.
        boolean dismount = normalized.contains("get out")
                || normalized.contains("exit the vehicle")
                || normalized.contains("leave the vehicle")
                || normalized.contains("dismount");
        if (!dismount) return false;
        ServerLevel level = owner.m_284548_();
        String lower = normalized.toLowerCase(Locale.ROOT);
        boolean everyone = lower.contains("everyone") || lower.contains("guys")
                || lower.contains("all of you") || lower.contains("companions");
        int handled = 0;
        // Collects owned companions within a 22-block box that ride any DMZ vehicle, not only the
        // owner's.
        for (CompanionEntity companion : level.m_6443_(CompanionEntity.class,
                owner.m_20191_().m_82400_(22.0D), c -> c.isOwnedBy(owner) && c.m_20159_()
                        && isDMZVehicle(c.m_20202_()))) {
            String name = companion.getCompanionDisplayName().toLowerCase(Locale.ROOT);
            // The lowercased display name is matched as a substring, so a short name can match
            // inside other words.
            if (everyone || lower.contains(name)) {
                // The flag keeps onTick from seating the companion again until the owner boards a
                // new vehicle.
                companion.getPersistentData().m_128379_(DISMISSED, true);
                companion.m_8127_();
                companion.m_21573_().m_26573_();
                handled++;
            }
        }
        // Returns false when no companion matched, even though the text was a dismount order.
        if (handled > 0) {
            owner.m_5661_(Component.m_237113_(handled + " companion(s) exited the vehicle."), false);
            return true;
        }
        return false;
    }
}
