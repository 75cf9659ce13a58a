// Stand-in for DragonMineZ's StatsSyncS2C (sends a player's DMZ data to clients: a snapshot of it).
package com.dragonminez.common.network.S2C;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

import java.util.UUID;

public class StatsSyncS2C implements NetworkHandler.Message {
    private final UUID playerId;
    private final CompoundTag data;

    public StatsSyncS2C(Player player) {
        this.playerId = player.m_20148_();
        this.data = StatsProvider.get(StatsCapability.INSTANCE, player).map(d -> d.save()).orElse(new CompoundTag());
    }

    public CompoundTag getData() { return data; }

    /** Client and server share the player's data in this process: nothing to apply. */
    @Override
    public void handle() {
    }
}
