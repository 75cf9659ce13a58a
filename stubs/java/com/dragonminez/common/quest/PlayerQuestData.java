// Stand-in for DragonMineZ's PlayerQuestData (the player's quest difficulty and its reward multiplier).
package com.dragonminez.common.quest;

import com.dragonminez.common.events.DMZEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

public class PlayerQuestData {
    public enum Difficulty {
        EASY(0.75), NORMAL(1.0), HARD(1.5);

        private final double multiplier;

        Difficulty(double multiplier) { this.multiplier = multiplier; }

        public double questRewardMultiplier() { return multiplier; }
    }

    private Difficulty difficulty = Difficulty.NORMAL;
    private final java.util.Map<String, Integer> kills = new java.util.LinkedHashMap<>();

    public void recordKill(String entityTypeId) { kills.merge(entityTypeId, 1, Integer::sum); }

    public Difficulty getDifficulty() { return difficulty; }

    public double rewardMultiplierFor(QuestReward reward) { return difficulty.questRewardMultiplier(); }

}
