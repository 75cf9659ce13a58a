/*
 * Tracks faction companions that have died and revives the ones asked for. markDead flags a member
 * deceased in FactionPopulation, deceased lists every flagged profile across all settlements, and
 * queue puts a listed member into PENDING with a 600-tick budget. At the end of each server tick,
 * every pending member is looked up in the otherworld level; once found dead there, it is
 * resurrected at its settlement's Center in server.m_129783_() and its deceased flag is cleared.
 * Entries whose profile no longer exists, or whose budget runs out, are dropped.
 */
package com.galrinor.faction;

import com.galrinor.entity.CompanionEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FactionRevival {
    /**
     * Member UUID mapped to the server ticks left to attempt its revival; a static in-memory map,
     * so queued revivals are lost when the server stops.
     */
    private static final Map<UUID, Integer> PENDING = new HashMap<>();
    private static final int KING_KAI_X = 57;
    private static final int KING_KAI_Z = 1050;

    private FactionRevival() {
    }

    /**
     * Companions with no faction id are not tracked.
     */
    public static void markDead(ServerLevel level, CompanionEntity companion) {
        if (!companion.getPersistentData().m_128403_("DMZFactionId")) {
            return;
        }

        FactionPopulation.get(level).setMemberDeceased(
                companion.getPersistentData().m_128342_("DMZFactionId"), companion.m_20148_(), true);
    }

    /**
     * Each row holds Id and a Name such as "Rin (Ashvale)", the profile name followed by the
     * settlement name; flagged profiles without an Id are skipped.
     */
    public static ListTag deceased(MinecraftServer server) {
        ListTag result = new ListTag();
        for (CompoundTag site : FactionPopulation.get(server.m_129783_()).allSettlements()) {
            ListTag profiles = site.m_128437_("Profiles", 10);
            for (int i = 0; i < profiles.size(); i++) {
                CompoundTag profile = profiles.m_128728_(i);
                if (profile.m_128471_("Deceased") && profile.m_128403_("Id")) {
                    CompoundTag row = new CompoundTag();
                    row.m_128362_("Id", profile.m_128342_("Id"));
                    row.m_128359_("Name", profile.m_128461_("Name") + " (" + site.m_128461_("Name") + ")");
                    result.add(row);
                }
            }
        }
        return result;
    }

    /**
     * Only members currently listed by deceased() can be queued; queueing again resets the budget
     * to 600 instead of adding a second entry.
     */
    public static boolean queue(MinecraftServer server, UUID member) {
        boolean found = false;
        ListTag list = deceased(server);
        for (int i = 0; i < list.size(); i++) {
            if (member.equals(list.m_128728_(i).m_128342_("Id"))) {
                found = true;
            }
        }
        if (!found) {
            return false;
        }

        PENDING.put(member, 600);
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // The END-phase check makes this run once per server tick.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) {
            return;
        }

        MinecraftServer server = event.getServer();
        ResourceLocation key = ResourceLocation.m_135820_("dragonminez:otherworld");
        // Returning early here skips the countdown, so pending entries do not expire while the
        // otherworld level is unavailable.
        if (key == null) {
            return;
        }
        ServerLevel otherworld = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, key));
        if (otherworld == null) {
            return;
        }

        // Runs on game times divisible by 20.
        if (server.m_129783_().m_46467_() % 20 == 0) {
            otherworld.m_6325_(3, 65);
        }

        Iterator<Map.Entry<UUID, Integer>> iterator = PENDING.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            UUID member = entry.getKey();
            CompoundTag site = null;
            // The first settlement whose profiles contain this member wins; if none has it, the
            // entry is dropped.
            for (CompoundTag candidate : FactionPopulation.get(server.m_129783_()).allSettlements()) {
                ListTag profiles = candidate.m_128437_("Profiles", 10);
                for (int i = 0; i < profiles.size(); i++) {
                    if (profiles.m_128728_(i).m_128403_("Id")
                            && member.equals(profiles.m_128728_(i).m_128342_("Id"))) {
                        site = candidate;
                        break;
                    }
                }
                if (site != null) {
                    break;
                }
            }
            if (site == null) {
                iterator.remove();
                continue;
            }

            // If the companion is not found in the otherworld, or is not dead, the entry just
            // counts down.
            Entity entity = otherworld.m_8791_(member);
            if (entity instanceof CompanionEntity companion && companion.isCompanionDead()) {
                BlockPos home = BlockPos.m_122022_(site.m_128454_("Center"));
                ServerLevel destination = server.m_129783_();
                // Shifting block coordinates right by 4 gives chunk coordinates, e.g. x = 100
                // becomes chunk 6, so the chunk at the settlement center is requested before
                // resurrecting.
                destination.m_6325_(home.m_123341_() >> 4, home.m_123343_() >> 4);
                // The deceased flag is cleared only on a successful resurrection; a failed attempt
                // falls through to the countdown.
                if (companion.resurrectToFaction(destination, home)) {
                    FactionPopulation.get(destination).setMemberDeceased(site.m_128342_("Id"), member, false);
                    iterator.remove();
                    continue;
                }
            }

            // Starting from 600, the entry is removed on the 600th tick without success.
            int left = entry.getValue() - 1;
            if (left <= 0) {
                iterator.remove();
            } else {
                entry.setValue(left);
            }
        }
    }

}
