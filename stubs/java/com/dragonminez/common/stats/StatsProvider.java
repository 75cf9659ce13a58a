// Stand-in for DragonMineZ's StatsProvider (hands out each player's StatsData, one per player UUID).
package com.dragonminez.common.stats;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StatsProvider {
    private static final Map<UUID, StatsData> DATA = new ConcurrentHashMap<>();

    /** The player's StatsData (made on first use and kept for the session); empty for other entities. */
    public static LazyOptional<StatsData> get(Capability<StatsData> capability, Entity entity) {
        if (capability != StatsCapability.INSTANCE || !(entity instanceof Player player)) return LazyOptional.empty();
        StatsData data = DATA.computeIfAbsent(player.m_20148_(), id -> new StatsData(player));
        return LazyOptional.of(() -> data);
    }

    /** Forgets every player's data (a new session). */
    public static void clear() { DATA.clear(); }
}
