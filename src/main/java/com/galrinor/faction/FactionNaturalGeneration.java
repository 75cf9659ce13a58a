/*
 * Turns generated faction_settlement structure starts into placed faction settlements as players
 * move around. On each player's scan tick, if FactionGenerationConfig enables it, every chunk
 * already present in the 11 by 11 chunk square around the player is searched for valid starts of
 * that structure. The centre of each start's bounding box is the candidate origin. Candidates are
 * skipped when they are too close to an existing settlement or too far from the player.
 * FactionPopulation.claimNaturalCell must succeed for that chunk before
 * FactionSettlementCommand.placeAt builds there.
 */
package com.galrinor.faction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Places faction settlements at generated settlement structure starts near players. */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FactionNaturalGeneration {
    private static final ResourceLocation ID =
        new ResourceLocation("galrinor", "faction_settlement");
    private FactionNaturalGeneration() {}

    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !FactionGenerationConfig.ENABLED.get()) return;
        ServerLevel level = player.m_284548_();
        // Each player is scanned once every 200 ticks, staggered by UUID.
        if (level.m_46467_() % 200L != Math.floorMod(player.m_20148_().hashCode(), 200)) return;
        int centerX = player.m_146902_().f_45578_, centerZ = player.m_146902_().f_45579_;
        // A radius of 5 around the player's chunk gives 11 × 11 = 121 chunk positions per scan.
        for (int x = centerX - 5; x <= centerX + 5; x++) for (int z = centerZ - 5; z <= centerZ + 5; z++) {
            // Only chunks the level already has are read, so the scan does not force chunks to
            // load.
            if (!level.m_7232_(x, z)) continue;
            for (var entry : level.m_6325_(x, z).m_6633_().entrySet()) {
                // Starts are keyed by Structure objects, and the structure registry turns each key
                // into its id for comparison with faction_settlement.
                ResourceLocation key = level.m_9598_().m_175515_(Registries.f_256944_).m_7981_(entry.getKey());
                if (!ID.equals(key)) continue;
                StructureStart start = entry.getValue();
                // Null starts, and starts that report themselves invalid, are skipped.
                if (start == null || !start.m_73603_()) continue;
                BlockPos origin = start.m_73601_().m_162394_();
                FactionPopulation data = FactionPopulation.get(level);
                // With no settlement recorded, nearest is null and only the 128-block player
                // checks apply. Otherwise, an origin 140 blocks from the nearest settlement gives
                // a squared distance of 19600, which is under 22500, so that start is skipped.
                BlockPos nearest = data.nearestSettlement(origin);
                // Skip starts within 150 blocks of a settlement or more than 128 blocks from the player.
                if ((nearest != null && nearest.m_123331_(origin) < 22500.0)
                        || Math.abs(origin.m_123341_() - player.m_20185_()) > 128
                        || Math.abs(origin.m_123343_() - player.m_20189_()) > 128) continue;
                // Reserve the cell before building.
                if (data.claimNaturalCell(x, z)) FactionSettlementCommand.placeAt(level, origin, null);
            }
        }
    }
}
