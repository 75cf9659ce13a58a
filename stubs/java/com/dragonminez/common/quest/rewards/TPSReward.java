// Stand-in for DragonMineZ's TPSReward (a quest reward of training points).
package com.dragonminez.common.quest.rewards;

import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.server.level.ServerPlayer;

public class TPSReward extends QuestReward {
    private final int amount;

    public TPSReward(int amount) { this.amount = amount; }

    public int getAmount() { return amount; }

    public int scaledAmount(double multiplier) { return (int) Math.round(amount * multiplier); }

    @Override
    public void grant(ServerPlayer player, double multiplier) {
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> data.getResources()
                .setTrainingPoints(data.getResources().getTrainingPoints() + scaledAmount(multiplier)));
    }
}
