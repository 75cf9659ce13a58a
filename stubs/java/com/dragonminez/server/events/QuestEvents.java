// Stand-in for DragonMineZ's QuestEvents (counts kills toward a player's quests).
package com.dragonminez.server.events;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

public final class QuestEvents {
    private QuestEvents() {}

    /** Credits the player with killing the entity (by entity type id). */
    public static void creditQuestKill(ServerPlayer player, LivingEntity killed) {
        if (player == null || killed == null) return;
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(killed.m_6095_());
        if (type == null) return;
        StatsProvider.get(StatsCapability.INSTANCE, player)
                .ifPresent(data -> data.getPlayerQuestData().recordKill(type.toString()));
    }
}
