/*
 * Pushes each faction member's saved disposition to clients in two ways. When a player starts
 * tracking a companion, that one entity is sent at once. Every 100 game ticks, each server level
 * copies the saved disposition from FactionPopulation into every loaded member's persistent data,
 * then sends each player the members within 128 blocks. Both paths go through
 * FactionMenuNetwork.syncDispositionSnapshot, which sends nothing for an empty list.
 */
package com.galrinor.faction;

import com.galrinor.entity.CompanionEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Keeps diplomatic treatment visible across entity reloads and nearby clients. */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FactionMemberDispositionEvents {
    private FactionMemberDispositionEvents() {}
    /**
     * Fires when a player begins receiving an entity, so the client gets that companion's
     * disposition without waiting for the next 100-tick sweep.
     */
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof CompanionEntity npc)
            FactionMenuNetwork.syncDispositionSnapshot(player, List.of(npc));
    }
    @SubscribeEvent public static void tick(TickEvent.LevelTickEvent event) {
        // Runs once per level per tick, in the END phase only, and only when the game tick is a
        // multiple of 100; e.g. tick 1200 passes and tick 1250 returns.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level) || level.m_46467_() % 100L != 0) return;
        FactionPopulation population = FactionPopulation.get(level); List<CompanionEntity> members = new ArrayList<>();
        for (Entity entity : level.m_8583_()) if (entity instanceof CompanionEntity npc) {
            // Only companions flagged as faction members and carrying a faction UUID are synced;
            // all others are skipped.
            CompoundTag d = npc.getPersistentData(); if (!d.m_128471_("DMZFactionMember") || !d.m_128403_("DMZFactionId")) continue;
            String value = population.savedDisposition(d.m_128342_("DMZFactionId"), npc.m_20148_());
            // The tag is written only when the saved value differs from the stored one.
            if (!value.equals(d.m_128461_("DMZFactionDisposition"))) d.m_128359_("DMZFactionDisposition", value);
            members.add(npc);
        }
        if (members.isEmpty()) return;
        for (ServerPlayer player : level.m_6907_()) {
            List<CompanionEntity> near = new ArrayList<>();
            // 16384 is 128 squared, so comparing squared distance keeps members closer than 128
            // blocks to this player.
            for (CompanionEntity npc : members) if (npc.m_20280_(player) < 16384.0D) near.add(npc);
            // Send in batches of at most 128 entries
            for (int i = 0; i < near.size(); i += 128)
                FactionMenuNetwork.syncDispositionSnapshot(player, near.subList(i, Math.min(i + 128, near.size())));
        }
    }
}
