/*
 * Takes over main-hand, non-sneaking interactions with faction-member companions at highest
 * priority. A server player within 8 blocks of a companion that is not sparring gets the village
 * dialogue, filled from the social relationship score, and that score is then raised by 1.
 */
package com.galrinor.faction;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.OpenVillageDialogueS2C;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FactionInteractionEvents {
    private FactionInteractionEvents() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof CompanionEntity entity)
            || !entity.getPersistentData().m_128471_("DMZFactionMember")) return;
        // Off-hand or sneaking interactions leave without cancelling, so other handlers still
        // receive them.
        if (event.getHand() != InteractionHand.MAIN_HAND || event.getEntity().m_6144_()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player
            && player.m_20280_(entity) <= 64.0D && !entity.isSparring()) {
            FactionSocialData social = FactionSocialData.get(player.m_284548_());
            int score = social.relationship(player.m_20148_(), entity.m_20148_());
            String faction = entity.getPersistentData().m_128461_("DMZFactionName");
            CompanionNetwork.sendToPlayer(new OpenVillageDialogueS2C(
                entity.m_19879_(), entity.getCompanionDisplayName(),
                entity.getPersistentData().m_128461_("DMZPersonality"), score, faction
            ), player);
            social.adjust(player.m_20148_(), entity.m_20148_(), 1,
                player.m_9236_().m_46467_(), 1200L);
        }
        // The event is cancelled on both sides even when the range or sparring check blocked the
        // dialogue. The result depends on whether the level is client-side.
        event.setCancellationResult(InteractionResult.m_19078_(
            event.getLevel().m_5776_()
        ));
        event.setCanceled(true);
    }
}
