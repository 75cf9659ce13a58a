/*
 * Lets a player pick one deceased companion to revive, from one of three categories: personal,
 * village or faction. open() builds the candidate list, stores a window keyed by the player's UUID
 * that expires TIMEOUT ticks later, and sends the list to the client. choose() receives the pick
 * and checks the window's category and expiry. It then rebuilds the list so only an id still
 * listed is accepted, and hands the id to that category's revival routine. tick() drops expired
 * windows after each server tick, and server shutdown clears them all.
 */
package com.galrinor.integration;

import com.galrinor.command.CompanionReviveSystem;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.faction.FactionRevival;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.IndividualReviveOpenS2C;
import com.galrinor.settlement.SettlementCompanionManager;
import com.galrinor.world.CompanionRosterManager;
import com.galrinor.world.CompanionTrackerData;
import com.galrinor.world.VillageContinuityManager;
import com.galrinor.world.VillageResidentData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IndividualWishSystem {
    /**
     * The category the list was built for and the absolute time the window closes; choose()
     * rejects a pick made under any other category.
     */
    private record WishWindow(String category, long expires) {}
    // Open selection windows per player; a choice is only accepted while the window is open.
    private static final Map<UUID, WishWindow> WINDOWS = new HashMap<>();
    // Lifetime of a selection window in game ticks.
    private static final long TIMEOUT = 6000L;
    private IndividualWishSystem() {}

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Registers dmzc wish personal, village and faction, each behind a requires check on the
        // command source, and each opens a window for the player running it.
        event.getDispatcher().register(Commands.m_82127_("dmzc")
                .then(Commands.m_82127_("wish")
                        .then(Commands.m_82127_("personal").requires(s -> s.m_6761_(4)).executes(c -> open(c.getSource().m_81375_(), "personal")))
                        .then(Commands.m_82127_("village").requires(s -> s.m_6761_(4)).executes(c -> open(c.getSource().m_81375_(), "village")))
                        .then(Commands.m_82127_("faction").requires(s -> s.m_6761_(4)).executes(c -> open(c.getSource().m_81375_(), "faction")))));
    }

    /**
     * Returns 1 when a window opens and 0 for an unknown category or an empty list. Opening again
     * replaces the player's earlier window, so the category switches and the expiry restarts.
     */
    public static int open(ServerPlayer player, String category) {
        if (!"personal".equals(category) && !"village".equals(category) && !"faction".equals(category)) return 0;
        ListTag list = list(player, category);
        if (list.isEmpty()) {
            player.m_213846_(Component.m_237113_("No deceased " + category + " Companions are available."));
            return 0;
        }
        // Example: opened at time 1000, the window expires at 7000; a pick at 7000 still passes
        // the strict less-than check in choose(), and one at 7001 fails.
        WINDOWS.put(player.m_20148_(), new WishWindow(category, player.f_8924_.m_129783_().m_46467_() + TIMEOUT));
        CompanionNetwork.sendToPlayer(new IndividualReviveOpenS2C(category, list), player);
        return 1;
    }

    /**
     * Builds rows holding Id and Name. Faction candidates come whole from FactionRevival, personal
     * ones come from the player's roster minus settlement residents, and village ones come from
     * residents flagged Deceased in villages this player has discovered.
     */
    private static ListTag list(ServerPlayer player, String category) {
        ListTag result = new ListTag();
        MinecraftServer server = player.f_8924_;
        if (category.equals("faction")) return FactionRevival.deceased(server);
        if (category.equals("personal")) {
            for (CompanionTrackerData.CompanionRecord record : CompanionRosterManager.getRoster(player)) {
                if (SettlementCompanionManager.isResident(server, record.companionUUID())) continue;
                // Unloaded companions count as dead when last recorded in the Other World; loaded ones report their own state.
                boolean dead = "dragonminez:otherworld".equals(record.dimension());
                CompanionEntity entity = loaded(server, record.companionUUID());
                if (entity != null) dead = entity.isCompanionDead();
                if (!dead) continue;
                CompoundTag row = new CompoundTag();
                row.m_128362_("Id", record.companionUUID());
                row.m_128359_("Name", record.displayName());
                result.add(row);
            }
        } else {
            VillageResidentData villages = VillageResidentData.get(server);
            for (String villageId : villages.villageIds()) {
                if (!villages.isDiscovered(player.m_20148_(), villageId)) continue;
                ListTag members = villages.getVillage(villageId).m_128437_("Residents", 10);
                for (int i = 0; i < members.size(); i++) {
                    CompoundTag member = members.m_128728_(i);
                    // Rows without a Uuid are skipped because choose() matches picks by Id.
                    if (!member.m_128471_("Deceased") || !member.m_128403_("Uuid")) continue;
                    CompoundTag row = new CompoundTag();
                    row.m_128362_("Id", member.m_128342_("Uuid"));
                    String name = member.m_128461_("Name");
                    // A blank name falls back to the resident's 1-based position in its village,
                    // so index 2 becomes "Villager 3".
                    row.m_128359_("Name", name.isBlank() ? "Villager " + (i + 1) : name);
                    result.add(row);
                }
            }
        }
        return result;
    }

    /**
     * Searches every level and returns the first entity with this id if it is a CompanionEntity;
     * otherwise returns null, which leaves the recorded dimension to decide.
     */
    private static CompanionEntity loaded(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(id);
            if (entity instanceof CompanionEntity companion) return companion;
        }
        return null;
    }

    public static void choose(ServerPlayer player, String category, UUID id) {
        WishWindow window = WINDOWS.get(player.m_20148_());
        // An absent, mismatched or expired window ends the call silently, with no message to the
        // player.
        if (window == null || !window.category().equals(category)
                || window.expires() < player.f_8924_.m_129783_().m_46467_()) return;
        boolean listed = false;
        // Rebuilding the list at pick time refuses an id the player was never offered and one
        // whose state changed since open().
        ListTag options = list(player, category);
        for (int i = 0; i < options.size(); i++) {
            if (options.m_128728_(i).m_128342_("Id").equals(id)) {
                listed = true;
                break;
            }
        }
        if (!listed) return;
        // The last branch handles village, since a window only ever holds one of the three
        // categories.
        boolean queued = "faction".equals(category)
                ? FactionRevival.queue(player.f_8924_, id)
                : "personal".equals(category)
                ? CompanionReviveSystem.reviveSingleFromWish(player, id)
                : VillageContinuityManager.queueIndividualVillageRevival(player.f_8924_, id);
        // On failure the window stays open, so the player can pick another entry before it
        // expires.
        if (!queued) {
            player.m_213846_(Component.m_237113_("That companion could not be located for resurrection."));
            return;
        }
        WINDOWS.remove(player.m_20148_());
        player.m_213846_(Component.m_237113_("Shenron is returning your selected companion from Other World."));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Pruning only in the END phase runs it once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        long now = event.getServer().m_129783_().m_46467_();
        // Uses the same strict comparison as choose(), so a window is removed only after it would
        // be rejected there.
        WINDOWS.entrySet().removeIf(e -> e.getValue().expires() < now);
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) { WINDOWS.clear(); }
}
