// Stand-in for DragonMineZ's DMZEvent (events DragonMineZ posts on the Forge bus).
package com.dragonminez.common.events;

import com.dragonminez.common.quest.Quest;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class DMZEvent extends Event {
    /** A player gains training points; listeners may change or cancel the gain. */
    @Cancelable
    public static class TPGainEvent extends DMZEvent {
        private final Player player;
        private int tpGain;

        public TPGainEvent(Player player, int tpGain) {
            this.player = player;
            this.tpGain = tpGain;
        }

        public Player getPlayer() { return player; }
        public int getTpGain() { return tpGain; }
    }

    /** A player claims one reward of a quest; cancelling stops the reward. */
    @Cancelable
    public static class QuestRewardClaimEvent extends DMZEvent {
        private final ServerPlayer player;
        private final Quest quest;
        private final int rewardIndex;

        public QuestRewardClaimEvent(ServerPlayer player, Quest quest, int rewardIndex) {
            this.player = player;
            this.quest = quest;
            this.rewardIndex = rewardIndex;
        }

        public ServerPlayer getPlayer() { return player; }
        public Quest getQuest() { return quest; }
        public int getRewardIndex() { return rewardIndex; }
    }
}
