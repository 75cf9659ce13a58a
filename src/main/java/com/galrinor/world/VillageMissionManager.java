/*
 * Runs per-player village missions with a resident companion: a timed sparring match or a timed
 * supply delivery. A mission is one compound tag stored under a single key in the player's
 * persistent data, so a player has at most one at a time. start writes that tag; deliver and the
 * once-a-second onTick read and advance it; cancel, finish or supplyExpired remove it. Spar
 * missions wait through a grace period, then start combat on the resident, while onHurt cancels
 * damage between the pair. finish grants relationship points and records village history through
 * VillageResidentData. Supply timing uses wall-clock milliseconds, spar timing uses game ticks.
 */
package com.galrinor.world;

import com.galrinor.entity.CompanionEntity;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor")
public final class VillageMissionManager {
    private static final String KEY = "DMZVillageMission";
    /**
     * Spar, grace and missing values are game ticks (600 is 30 seconds, 100 is 5 seconds, 200 is
     * 10 seconds at 20 ticks per second); the supply values are milliseconds (10-minute cooldown,
     * 2-minute limit).
     */
    private static final long SPAR_DURATION = 600L, GRACE_TICKS = 100L, MISSING_TIMEOUT = 200L,
            SUPPLY_COOLDOWN_MS = 600000L, SUPPLY_TIME_LIMIT_MS = 120000L;
    /**
     * start picks one entry at random; its count depends on which entry it is.
     */
    private static final Item[] SUPPLIES = {Items.f_42594_, Items.f_42405_, Items.f_41837_, Items.f_42329_,
            Items.f_151052_, Items.f_42427_, Items.f_42425_};

    private VillageMissionManager() {
    }

    public static boolean active(ServerPlayer player) {
        return player.getPersistentData().m_128441_(KEY);
    }

    /**
     * Reads the mission tag before removing it so that stopSpar can still find the resident and
     * end its combat; returns false when no mission is stored.
     */
    public static boolean cancel(ServerPlayer player) {
        if (!active(player)) return false;
        CompoundTag tag = player.getPersistentData().m_128469_(KEY);
        stopSpar(player, tag);
        player.getPersistentData().m_128473_(KEY);
        player.m_5661_(Component.m_237113_("Village mission cancelled. Speak to the resident to restart."), false);
        return true;
    }

    /**
     * Checks run in order: known kind, no current mission or exploration task, an eligible
     * resident (resident flag, no owner, not dying, squared distance at most 256, i.e. 16 blocks),
     * then the per-resident supply cooldown. A player who has not discovered the resident's
     * village is turned away with no message.
     */
    public static void start(ServerPlayer player, CompanionEntity resident, String kind) {
        if (!"spar".equals(kind) && !"supply".equals(kind)) {
            player.m_5661_(Component.m_237113_("This mission is not playable yet."), false);
            return;
        }
        if (active(player) || player.getPersistentData().m_128441_("DMZExploration")) {
            player.m_5661_(Component.m_237113_("Finish or cancel your current task first using /dmzc task end."), false);
            return;
        }
        if (!resident.getPersistentData().m_128471_("DMZVillageResident") || resident.getOwnerUUID() != null
                || resident.m_21224_() || resident.m_20280_(player) > 256) {
            player.m_5661_(Component.m_237113_("Approach an available village resident first."), false);
            return;
        }
        if ("supply".equals(kind)) {
            long now = System.currentTimeMillis(), until = player.getPersistentData()
                    .m_128454_("DMZVillageSupplyCooldown_" + resident.m_20148_());
            if (until > now) {
                player.m_5661_(Component.m_237113_("Supply Run available in "
                        + ((until - now + 59999L) / 60000L) + " minute(s)."), false);
                return;
            }
        }
        VillageResidentData data = VillageResidentData.get(player.m_20194_());
        String village = resident.getPersistentData().m_128461_("DMZVillageId");
        if (!data.isDiscovered(player.m_20148_(), village)) return;
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Kind", kind);
        tag.m_128362_("Resident", resident.m_20148_());
        tag.m_128359_("Village", village);
        tag.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        // The dimension is saved so onTick can treat the resident as missing once the player is in
        // another dimension.
        tag.m_128379_("SparStarted", false);
        if ("supply".equals(kind)) tag.m_128356_("SupplyExpiresAt", System.currentTimeMillis() + SUPPLY_TIME_LIMIT_MS);
        if ("spar".equals(kind)) tag.m_128356_("GraceEnd", player.m_284548_().m_46467_() + GRACE_TICKS);
        tag.m_128356_("MissingSince", 0L);
        if ("spar".equals(kind)) {
            // The horizontal direction points from the player to the resident; the length is
            // floored at 0.01 so overlapping entities do not cause a division by zero. The
            // resident is pushed away along it and the player the opposite way.
            double x = resident.m_20185_() - player.m_20185_(), z = resident.m_20189_() - player.m_20189_(),
                    len = Math.max(0.01, Math.sqrt(x * x + z * z));
            resident.m_5997_(x / len * 1.15, 0.28, z / len * 1.15);
            player.m_5997_(-x / len * 0.75, 0.16, -z / len * 0.75);
        }
        if ("supply".equals(kind)) {
            Item item = SUPPLIES[player.m_217043_().m_188503_(SUPPLIES.length)];
            // Two entries always ask for 1, one asks for 4 to 12, the rest for 8 to 16, since the
            // random bound of 9 yields 0 to 8.
            int count = item == Items.f_42427_ || item == Items.f_42425_ ? 1
                    : item == Items.f_151052_ ? 4 + player.m_217043_().m_188503_(9)
                    : 8 + player.m_217043_().m_188503_(9);
            tag.m_128359_("SupplyItem", BuiltInRegistries.f_257033_.m_7981_(item).toString());
            tag.m_128405_("Required", count);
        }
        player.getPersistentData().m_128365_(KEY, tag);
        player.m_5661_(Component.m_237113_("spar".equals(kind)
                ? "Village Sparring begins in 5 seconds, followed by 30 seconds of combat."
                : "Supply Run started: bring " + tag.m_128451_("Required") + " "
                + new ItemStack(BuiltInRegistries.f_257033_.m_7745_(
                new ResourceLocation(tag.m_128461_("SupplyItem")))).m_41786_().getString()
                + " to the resident within 2 minutes."), false);
    }

    /**
     * Only residents inside a box grown by 16 around the player and strictly closer than squared
     * distance 256 qualify, because best starts at 256 and needs d < best; ownership and the other
     * checks are left to start.
     */
    public static void startNearest(ServerPlayer player, String kind) {
        CompanionEntity nearest = null;
        double best = 256;
        for (CompanionEntity resident : player.m_284548_().m_6443_(CompanionEntity.class,
                player.m_20191_().m_82400_(16),
                c -> c.getPersistentData().m_128471_("DMZVillageResident"))) {
            double d = player.m_20280_(resident);
            if (d < best) {
                best = d;
                nearest = resident;
            }
        }
        if (nearest == null)
            player.m_5661_(Component.m_237113_("No eligible village resident within 16 blocks."), false);
        else start(player, nearest, kind);
    }

    /**
     * Returns false only when there is no supply mission for this resident; true means this call
     * handled the interaction, whether it expired, reported progress or completed.
     */
    public static boolean deliver(ServerPlayer player, CompanionEntity resident) {
        if (!active(player)) return false;
        CompoundTag tag = player.getPersistentData().m_128469_(KEY);
        if (!"supply".equals(tag.m_128461_("Kind")) || !tag.m_128403_("Resident")
                || !tag.m_128342_("Resident").equals(resident.m_20148_())) return false;
        // An expired run is removed inside supplyExpired, and true still reports the interaction
        // as handled.
        if (supplyExpired(player, tag)) return true;
        Item item = BuiltInRegistries.f_257033_.m_7745_(
                new ResourceLocation(tag.m_128461_("SupplyItem")));
        // Counts across every inventory slot first, so nothing is taken unless the full amount is
        // there.
        int required = tag.m_128451_("Required"), amount = 0;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(item)) amount += stack.m_41613_();
        }
        if (amount < required) {
            player.m_5661_(Component.m_237113_("Supply Run: " + amount + "/" + required + " "
                    + new ItemStack(item).m_41786_().getString() + "."), false);
            return true;
        }
        int remaining = required;
        // Shrinks matching stacks in slot order until the required amount is removed; for example,
        // required 10 with stacks of 6 and 7 takes 6, then 4.
        for (int i = 0; i < player.m_150109_().m_6643_() && remaining > 0; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(item)) {
                int moved = Math.min(stack.m_41613_(), remaining);
                stack.m_41774_(moved);
                remaining -= moved;
            }
        }
        // The cooldown is stored on the player per resident UUID, so other residents can still
        // give a Supply Run.
        player.getPersistentData().m_128356_("DMZVillageSupplyCooldown_" + resident.m_20148_(),
                System.currentTimeMillis() + SUPPLY_COOLDOWN_MS);
        finish(player, resident, "Supplies Delivered", 20);
        return true;
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        CompanionEntity resident = null;
        ServerPlayer player = null;
        if (event.getEntity() instanceof CompanionEntity companion
                && event.getSource().m_7639_() instanceof ServerPlayer p) {
            resident = companion;
            player = p;
        } else if (event.getEntity() instanceof ServerPlayer p
                && event.getSource().m_7639_() instanceof CompanionEntity companion) {
            resident = companion;
            player = p;
        } else return;
        if (active(player)) {
            CompoundTag tag = player.getPersistentData().m_128469_(KEY);
            if ("spar".equals(tag.m_128461_("Kind")) && tag.m_128403_("Resident")
                    && tag.m_128342_("Resident").equals(resident.m_20148_())) event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Works only at the end phase on the server, and only once every 20 of the player's own
        // ticks.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 20 != 0 || !active(player)) return;
        CompoundTag tag = player.getPersistentData().m_128469_(KEY);
        if ("supply".equals(tag.m_128461_("Kind"))) {
            if (!supplyExpired(player, tag)) {
                // Rounds seconds up and shows minutes:seconds; 65500 ms left gives 66 seconds,
                // shown as 1:06.
                long remaining = Math.max(0, (tag.m_128454_("SupplyExpiresAt") - System.currentTimeMillis() + 999) / 1000);
                player.m_5661_(Component.m_237113_("Bring Supplies: " + (remaining / 60) + ":"
                        + String.format("%02d", remaining % 60) + " remaining"), true);
            }
            return;
        }
        UUID id = tag.m_128403_("Resident") ? tag.m_128342_("Resident") : null;
        Entity entity = id == null ? null : player.m_284548_().m_8791_(id);
        CompanionEntity resident = entity instanceof CompanionEntity c ? c : null;
        // A resident that cannot be found, is dying, lost its flag, or is in another dimension
        // starts the missing timer; the mission is cancelled only after 200 ticks missing, and a
        // return resets it to zero.
        if (resident == null || resident.m_21224_()
                || !resident.getPersistentData().m_128471_("DMZVillageResident")
                || !tag.m_128461_("Dimension").equals(player.m_9236_().m_46472_().m_135782_().toString())) {
            long missing = tag.m_128454_("MissingSince");
            if (missing == 0) tag.m_128356_("MissingSince", player.m_9236_().m_46467_());
            else if (player.m_9236_().m_46467_() - missing >= MISSING_TIMEOUT) cancel(player);
            return;
        }
        tag.m_128356_("MissingSince", 0L);
        if ("spar".equals(tag.m_128461_("Kind"))) {
            long now = player.m_284548_().m_46467_(), grace = tag.m_128454_("GraceEnd") - now;
            if (grace > 0) {
                // Rounds up to whole seconds: 37 ticks left shows 2.
                player.m_5661_(Component.m_237113_("Sparring begins in " + ((grace + 19) / 20) + "..."), true);
            } else {
                if (!tag.m_128471_("SparStarted")) {
                    // Combat starts once, on the first check after the grace ends; SparStarted
                    // keeps later checks from starting it again. A refusal from the resident
                    // cancels the mission.
                    if (!resident.beginVillageSparCombat(player)) {
                        cancel(player);
                        return;
                    }
                    tag.m_128379_("SparStarted", true);
                    tag.m_128356_("SparEnd", now + SPAR_DURATION);
                    player.m_5661_(Component.m_237113_("FIGHT!"), true);
                }
                // The end time is checked before the sparring state, so a resident that stops at
                // the end still completes the match instead of cancelling it.
                if (now >= tag.m_128454_("SparEnd")) {
                    finish(player, resident, "Village Sparring", 2);
                    return;
                }
                if (!resident.isSparring() || !resident.m_6084_()) {
                    cancel(player);
                    return;
                }
                // Update every 5 seconds
                if ((tag.m_128454_("SparEnd") - now) % 100 == 0)
                    player.m_5661_(Component.m_237113_("Village Sparring: "
                            + ((tag.m_128454_("SparEnd") - now + 19) / 20) + " seconds remaining"), true);
            }
        }
        // Only spar missions reach this check, because supply returns earlier; squared distance
        // 16384 is 128 blocks.
        if (player.m_20280_(resident) > 16384) cancel(player);
    }

    private static boolean supplyExpired(ServerPlayer player, CompoundTag tag) {
        long expires = tag.m_128454_("SupplyExpiresAt");
        // A missing expiry reads as 0 and counts as expired, so a malformed supply tag is also
        // removed.
        if (expires > 0 && System.currentTimeMillis() < expires) return false;
        player.getPersistentData().m_128473_(KEY);
        player.m_5661_(Component.m_237113_("Supply Run expired! No relationship awarded."), false);
        return true;
    }

    private static void stopSpar(ServerPlayer player, CompoundTag tag) {
        if ("spar".equals(tag.m_128461_("Kind")) && tag.m_128403_("Resident")
                && player.m_284548_().m_8791_(tag.m_128342_("Resident")) instanceof CompanionEntity c)
            c.endVillageSparCombat();
    }

    /**
     * Village is read and the spar stopped before the tag is removed; the message shows the
     * relationship value returned by addRelationship, out of 100.
     */
    private static void finish(ServerPlayer player, CompanionEntity resident, String event, int gain) {
        CompoundTag tag = player.getPersistentData().m_128469_(KEY);
        String village = tag.m_128461_("Village");
        stopSpar(player, tag);
        player.getPersistentData().m_128473_(KEY);
        VillageResidentData data = VillageResidentData.get(player.m_20194_());
        int value = data.addRelationship(player.m_20148_(), resident.m_20148_(), gain);
        data.addVillageHistory(village, event, "Completed");
        player.m_5661_(Component.m_237113_(event + " completed! Relationship +" + gain + " (" + value + "/100)."), false);
    }
}
