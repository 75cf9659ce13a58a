/*
 * Removes temporary mission helpers whose owner no longer has a matching active mission. A
 * companion flagged as a temporary, escort or attacker helper is checked every 100 ticks of its
 * own tick count, so different entities are checked on different game ticks. It takes its owner
 * from the mission-owner tag, or else from the escort-owner tag, and asks FactionJobs whether that
 * owner still has an active mission for its id. If not, the entity is discarded.
 */
package com.galrinor.faction;

import com.galrinor.entity.CompanionEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Cleanup belt and braces for temporary mission-owned NPC helpers. */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FactionMissionEntityEvents {
    private FactionMissionEntityEvents() {}

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity npc)
            || !(npc.m_9236_() instanceof ServerLevel level) || npc.f_19797_ % 100 != 0) return;
        CompoundTag data = npc.getPersistentData();
        boolean guard = data.m_128471_("DMZFactionMissionTemporary")
            || data.m_128471_("DMZFactionMissionEscort") || data.m_128471_("DMZFactionMissionAttacker");
        if (!guard || (!data.m_128403_("DMZFactionMissionOwner") && !data.m_128403_("DMZFactionEscortOwner"))) return;
        UUID owner = data.m_128403_("DMZFactionMissionOwner")
            ? data.m_128342_("DMZFactionMissionOwner") : data.m_128342_("DMZFactionEscortOwner");
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(owner);
        // If the owner is not online on this server, the helper is left in place and checked again
        // on a later pass.
        if (player == null) return;
        // The faction id is preferred over the mission id; with neither tag present, the check is
        // made with null.
        UUID world = data.m_128403_("DMZFactionId") ? data.m_128342_("DMZFactionId")
            : data.m_128403_("DMZFactionMission") ? data.m_128342_("DMZFactionMission") : null;
        if (!FactionJobs.get(level).hasActiveMission(owner, world)) npc.m_146870_();
    }
}
