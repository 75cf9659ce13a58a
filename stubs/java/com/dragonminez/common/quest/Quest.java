// Stand-in for DragonMineZ's Quest (an id and its rewards).
package com.dragonminez.common.quest;

import java.util.List;

public class Quest {
    private final String id;
    private final List<QuestReward> rewards;

    public Quest(String id, List<QuestReward> rewards) {
        this.id = id;
        this.rewards = List.copyOf(rewards);
    }

    public String getId() { return id; }
    public List<QuestReward> getRewards() { return rewards; }
}
