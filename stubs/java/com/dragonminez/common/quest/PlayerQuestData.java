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
    public int getKills(String entityTypeId) { return kills.getOrDefault(entityTypeId, 0); }

    public Difficulty getDifficulty() { return difficulty; }
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }

    public double rewardMultiplierFor(QuestReward reward) { return difficulty.questRewardMultiplier(); }

    /** Claims one reward: posts QuestRewardClaimEvent and, unless cancelled, grants it scaled by the difficulty. */
    public boolean claimReward(ServerPlayer player, Quest quest, int rewardIndex) {
        if (quest == null || rewardIndex < 0 || rewardIndex >= quest.getRewards().size()) return false;
        if (MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestRewardClaimEvent(player, quest, rewardIndex))) return false;
        QuestReward reward = quest.getRewards().get(rewardIndex);
        reward.grant(player, rewardMultiplierFor(reward));
        return true;
    }
}
