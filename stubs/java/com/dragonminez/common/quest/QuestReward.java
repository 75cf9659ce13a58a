// Stand-in for DragonMineZ's QuestReward (one reward of a quest, granted to a player).
package com.dragonminez.common.quest;

import net.minecraft.server.level.ServerPlayer;

public abstract class QuestReward {
    public abstract void grant(ServerPlayer player, double multiplier);
}
