/*
 * Gives a companion's owner quest kill credit when the companion is behind a death. The death
 * handler runs at lowest priority, returns early when the level flag is set, and reads the
 * attacker from the damage source. It then looks the owner up as an online player through the
 * server and passes owner and victim to QuestEvents.creditQuestKill.
 */
package com.galrinor.events;

import com.galrinor.entity.CompanionEntity;
import com.dragonminez.server.events.QuestEvents;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor")
public final class CompanionQuestKillCreditEvents {
    private CompanionQuestKillCreditEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCompanionQuestKill(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_) {
            return;
        }
        // Only deaths whose source entity is a CompanionEntity are handled; any other killer,
        // including a player, falls through untouched.
        if (!(event.getSource().m_7639_() instanceof CompanionEntity companion)) {
            return;
        }
        ServerPlayer owner = getOnlineOwner(companion);
        if (owner == null) {
            return;
        }
        QuestEvents.creditQuestKill(owner, event.getEntity());
    }

    private static ServerPlayer getOnlineOwner(CompanionEntity companion) {
        UUID ownerUUID = companion.getOwnerUUID();
        // Without an owner UUID or a server reference there is no one to credit; the lookup itself
        // may also yield null, which the caller treats as no credit rather than deferring it.
        if (ownerUUID == null || companion.m_20194_() == null) {
            return null;
        }
        return companion.m_20194_().m_6846_().m_11259_(ownerUUID);
    }
}
