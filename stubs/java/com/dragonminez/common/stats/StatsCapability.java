// Stand-in for DragonMineZ's StatsCapability (the capability key of a player's DMZ data).
package com.dragonminez.common.stats;

import net.minecraftforge.common.capabilities.Capability;

public final class StatsCapability {
    public static final Capability<StatsData> INSTANCE = new Capability<>("dragonminez:stats");

    private StatsCapability() {}
}
