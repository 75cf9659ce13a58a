/*
 * Runs companion revival for settlement residents with two in-memory maps keyed by UUID: WISHES
 * holds each player's wish deadline and PENDING holds revival searches per resident. An operator's
 * revivewish command opens a five-minute wish and sends the owner's deceased residents to the
 * client. The player's pick comes back through choose(), which checks the wish, ownership and
 * deceased state before queue() starts a search. The admin revive command calls queue() directly
 * and skips the wish. The server tick counts each search down, resurrects the companion at its
 * settlement once the entity is found dead, and drops it on timeout. Both maps are cleared when
 * the server stops and are never saved.
 */
package com.galrinor.settlement;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.SettlementReviveOpenS2C;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server-authoritative deceased wish, revival search, and admin commands. */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementRevivalSystem {
    /**
     * 20 * 30 = 600 ticks, about 30 seconds at 20 ticks per second; a search ends as a failure
     * once its countdown reaches zero.
     */
    private static final int TIMEOUT = 20 * 30;
    /**
     * 5 * 60 * 20 = 6000 ticks, so a wish stays usable for five minutes of game time.
     */
    private static final long WISH_WINDOW = 5 * 60 * 20L;
    /**
     * The owner is stored with the search so tick() can drop it if the resident changes hands;
     * remaining is the tick countdown.
     */
    private record Pending(UUID owner, UUID resident, int remaining) {}
    private record WishWindow(long expires) {}
    /**
     * Keyed by resident id, so queuing the same resident again replaces its search and restarts
     * the countdown at TIMEOUT.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * One window per player: calling beginWish again overwrites the earlier deadline.
     */
    private static final Map<UUID, WishWindow> WISHES = new HashMap<>();
    private SettlementRevivalSystem() {}

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // revivewish needs permission level 4, while revive and knockout need level 2 and wishmenu
        // has no check. The greedy string argument lets resident names contain spaces. Each
        // handler returns 1 on success and 0 on failure.
        event.getDispatcher().register(Commands.m_82127_("dmzc")
            .then(Commands.m_82127_("settlement")
                .then(Commands.m_82127_("revivewish").requires(source -> source.m_6761_(4))
                    .executes(context -> beginWish(context.getSource().m_81375_())))
                .then(Commands.m_82127_("wishmenu").executes(context ->
                    reopenWish(context.getSource().m_81375_())))
                .then(Commands.m_82127_("revive").requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("name", StringArgumentType.greedyString()).executes(context ->
                        adminRevive(context.getSource().m_81375_(), StringArgumentType.getString(context, "name")))))
                .then(Commands.m_82127_("knockout").requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("name", StringArgumentType.greedyString()).executes(context ->
                        adminKnockout(context.getSource().m_81375_(), StringArgumentType.getString(context, "name")))))));
    }

    private static int beginWish(ServerPlayer player) {
        var list = deceasedList(player);
        // With nothing to revive, no wish window is opened.
        if (list.isEmpty()) {
            player.m_213846_(Component.m_237113_("No deceased Settlement Companions are available to revive. Knocked-out residents are still alive."));
            return 0;
        }
        // Deadline is the current time plus 6000, e.g. a wish begun at tick 100000 closes after
        // tick 106000.
        WISHES.put(player.m_20148_(), new WishWindow(player.f_8924_.m_129783_().m_46467_() + WISH_WINDOW));
        CompanionNetwork.sendToPlayer(new SettlementReviveOpenS2C(list), player);
        return 1;
    }

    private static int reopenWish(ServerPlayer player) {
        WishWindow wish = WISHES.get(player.m_20148_());
        // The comparison is strict, so the wish still counts on its deadline tick itself.
        if (wish == null || wish.expires() < player.f_8924_.m_129783_().m_46467_()) {
            player.m_213846_(Component.m_237113_("You have no pending Settlement Companion wish."));
            return 0;
        }
        // The list is rebuilt rather than reused, so residents revived in the meantime no longer
        // appear.
        CompanionNetwork.sendToPlayer(new SettlementReviveOpenS2C(deceasedList(player)), player);
        return 1;
    }

    /**
     * Lists the player's owned residents that are deceased, as rows with an Id UUID and a Name. It
     * also writes state: a resident not yet marked is checked against its loaded entity and marked
     * deceased if that entity is dead. A resident whose entity isn't loaded anywhere is left out
     * unless it was marked earlier.
     */
    public static ListTag deceasedList(ServerPlayer player) {
        ListTag entries = new ListTag();
        SettlementResidentData data = SettlementResidentData.get(player.f_8924_);
        for (SettlementResidentData.Resident resident : data.getOwnedResidents(player.m_20148_())) {
            // Residents not yet marked deceased are checked against their loaded
            // entity and marked if it is dead.
            if (!data.isDeceased(resident.companionId())) {
                CompanionEntity entity = find(player.f_8924_, resident.companionId());
                if (entity == null || !entity.isCompanionDead()) continue;
                data.markDeceased(resident.companionId(), true);
            }
            CompoundTag row = new CompoundTag();
            row.m_128362_("Id", resident.companionId());
            row.m_128359_("Name", resident.name());
            entries.add(row);
        }
        return entries;
    }

    public static void choose(ServerPlayer player, UUID residentId) {
        WishWindow wish = WISHES.get(player.m_20148_());
        // Returns with no message when the wish is missing or past its deadline.
        if (wish == null || wish.expires() < player.f_8924_.m_129783_().m_46467_()) return;
        SettlementResidentData data = SettlementResidentData.get(player.f_8924_);
        SettlementResidentData.Resident resident = data.getResident(residentId);
        // Rejects ids that don't exist, belong to another owner or aren't deceased, so only a
        // valid pick can start a search.
        if (resident == null || !resident.ownerId().equals(player.m_20148_())
            || !data.isDeceased(residentId)) return;
        // The wish is used up only when queuing succeeds, so after a failure the player can still
        // choose within the window.
        if (queue(player, resident)) WISHES.remove(player.m_20148_());
    }

    private static int adminRevive(ServerPlayer operator, String name) {
        deceasedList(operator); // Promotes any already-observed death to canonical state.
        SettlementResidentData.Resident resident = byName(operator, name);
        if (resident == null || !SettlementResidentData.get(operator.f_8924_).isDeceased(resident.companionId())) {
            operator.m_213846_(Component.m_237113_("No deceased Settlement Companion matches that name."));
            return 0;
        }
        return queue(operator, resident) ? 1 : 0;
    }

    private static int adminKnockout(ServerPlayer operator, String name) {
        SettlementResidentData.Resident resident = byName(operator, name);
        // byName has already messaged on duplicate names; an unknown name returns 0 with no
        // message.
        if (resident == null) return 0;
        CompanionEntity entity = find(operator.f_8924_, resident.companionId());
        // An unloaded entity and a refused knockout produce the same message.
        if (entity == null || !entity.forceSettlementKnockout()) {
            operator.m_213846_(Component.m_237113_("That resident is unavailable to knock out."));
            return 0;
        }
        operator.m_213846_(Component.m_237113_(resident.name() + " was knocked out."));
        return 1;
    }

    /**
     * Matches names case-insensitively against the trimmed input, searching only the caller's own
     * residents. Two or more matches send a message and return null. No match returns null with no
     * message.
     */
    private static SettlementResidentData.Resident byName(ServerPlayer owner, String name) {
        SettlementResidentData.Resident found = null;
        for (SettlementResidentData.Resident resident : SettlementResidentData.get(owner.f_8924_).getOwnedResidents(owner.m_20148_())) {
            if (!resident.name().equalsIgnoreCase(name.trim())) continue;
            if (found != null) {
                owner.m_213846_(Component.m_237113_("Multiple residents have this name. Rename one first."));
                return null;
            }
            found = resident;
        }
        return found;
    }

    private static boolean queue(ServerPlayer owner, SettlementResidentData.Resident resident) {
        SettlementResidentData data = SettlementResidentData.get(owner.f_8924_);
        // Checked again because the admin path and the wish path both reach here.
        if (!data.isDeceased(resident.companionId())) return false;
        // Checks the destination now so the player gets immediate feedback; tick() resolves the
        // destination again before it resurrects.
        if (SettlementFoundation.residentDestination(owner.f_8924_, resident.settlementId()) == null) {
            owner.m_213846_(Component.m_237113_("The settlement destination is not available."));
            return false;
        }
        PENDING.put(resident.companionId(), new Pending(owner.m_20148_(), resident.companionId(), TIMEOUT));
        owner.m_213846_(Component.m_237113_("Shenron is searching Other World for " + resident.name() + "."));
        return true;
    }

    private static CompanionEntity find(MinecraftServer server, UUID id) {
        for (ServerLevel level : server.m_129785_()) {
            Entity entity = level.m_8791_(id);
            if (entity instanceof CompanionEntity companion) return companion;
        }
        return null;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Handles only the END phase, so the logic runs once per server tick.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        MinecraftServer server = event.getServer();
        long now = server.m_129783_().m_46467_();
        // Expired wishes are pruned every tick, even when no search is pending.
        WISHES.entrySet().removeIf(entry -> entry.getValue().expires() < now);
        if (PENDING.isEmpty()) return;
        // This level may be absent, in which case the chunk touching below is skipped.
        ServerLevel otherworld = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dragonminez", "otherworld")));
        Iterator<Map.Entry<UUID, Pending>> iterator = PENDING.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Pending> item = iterator.next();
            Pending pending = item.getValue();
            SettlementResidentData data = SettlementResidentData.get(server);
            SettlementResidentData.Resident resident = data.getResident(pending.resident());
            // Drops the search if the resident was removed, changed owner, or is no longer marked
            // deceased.
            if (resident == null || !resident.ownerId().equals(pending.owner()) || !data.isDeceased(pending.resident())) {
                iterator.remove();
                continue;
            }
            // Every 20 ticks of the countdown (600, 580, … 0), touches the 3 by 3 chunk area
            // around chunk 3, 65 in that level, so an entity kept there can be loaded and found by
            // find().
            if (otherworld != null && pending.remaining() % 20 == 0) {
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                    otherworld.m_6325_(3 + dx, 65 + dz);
            }
            CompanionEntity companion = find(server, pending.resident());
            if (companion != null && companion.isCompanionDead()) {
                SettlementFoundation.ResidentDestination destination = SettlementFoundation.residentDestination(server, resident.settlementId());
                if (destination != null) {
                    BlockPos bed = data.getBed(pending.resident());
                    // Spawns at the block above the resident's bed, or at the settlement centre if
                    // no bed is recorded.
                    BlockPos spawn = bed == null ? destination.center() : bed.m_7494_();
                    // >> 4 turns block coordinates into chunk coordinates, e.g. x = 37 gives chunk
                    // 2, so the spawn chunk is loaded before the resurrection.
                    destination.level().m_6325_(spawn.m_123341_() >> 4, spawn.m_123343_() >> 4);
                    // If resurrection fails or no destination exists, the search keeps counting
                    // down and retries on the next tick.
                    if (companion.resurrectToSettlement(destination.level(), spawn, pending.owner())) {
                        data.markDeceased(pending.resident(), false);
                        // An offline owner gets no message, but the revival still stands.
                        ServerPlayer owner = server.m_6846_().m_11259_(pending.owner());
                        if (owner != null) owner.m_213846_(Component.m_237113_(resident.name() + " has returned to your settlement!"));
                        iterator.remove();
                        continue;
                    }
                }
            }
            // Counting from 600 down to 0, a search lasts about 601 ticks before it is reported as
            // a failure.
            if (pending.remaining() <= 0) {
                ServerPlayer owner = server.m_6846_().m_11259_(pending.owner());
                if (owner != null) owner.m_213846_(Component.m_237113_("Could not locate " + resident.name() + " in Other World. No other resident was revived."));
                iterator.remove();
            } else {
                // Records are immutable, so the decremented countdown replaces the entry through
                // the iterator's entry, which is allowed during iteration.
                item.setValue(new Pending(pending.owner(), pending.resident(), pending.remaining() - 1));
            }
        }
    }

    /**
     * The static maps would otherwise carry searches and wishes over into the next server started
     * in the same process.
     */
    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) { PENDING.clear(); WISHES.clear(); }
}
