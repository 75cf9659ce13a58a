/*
 * Turns an owner's main-hand right-click on a companion into a request to open that companion's
 * dialogue screen on the player's client. Clicks from the off hand, while sneaking or holding a
 * particular item are ignored, as are clicks on encounter NPCs and other players' companions.
 * While the companion is sparring or fighting, the click is absorbed without opening anything,
 * unless the companion is a settlement guard.
 */
package com.galrinor.events;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.OpenCompanionDialogueS2C;
import com.galrinor.settlement.SettlementCompanionManager;
import com.galrinor.settlement.SettlementResidentData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompanionDialogueInteraction {
    private CompanionDialogueInteraction() {}

    // Opens the dialogue screen when the owner interacts with their companion outside of combat or sparring.
    @SubscribeEvent
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof CompanionEntity companion)) return;
        // The event fires once per hand, and only the main-hand call is used, so the screen is
        // requested once.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (event.getEntity().m_6144_()) return;
        if (event.getEntity().m_21120_(event.getHand()).m_150930_(Items.f_42415_)) return;
        if (companion.isEncounterNpc() || !companion.isOwnedBy(event.getEntity())) return;
        // A companion whose settlement job is "guard", matched ignoring case, can be talked to
        // despite its combat settings, but sparring still blocks it.
        boolean settlementGuard = false;
        if (event.getEntity() instanceof ServerPlayer residentPlayer) {
            SettlementResidentData.Resident resident = SettlementResidentData.get(residentPlayer.f_8924_)
                    .getResident(companion.m_20148_());
            settlementGuard = resident != null && "guard".equalsIgnoreCase(resident.job());
        }
        if (companion.isSparring()
                || companion.getPersistentData().m_128471_("DMZFlightSparActive")
                || (!settlementGuard
                && (companion.isCombatModeEnabled() || companion.isBasicCombatEnabled() || companion.m_5448_() != null))) {
            event.setCancellationResult(InteractionResult.m_19078_(event.getLevel().m_5776_()));
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            // Beyond 8 blocks (squared distance 64) the handler returns without cancelling, so the
            // normal interaction goes ahead.
            if (player.m_20280_(companion) > 64.0D) return;
            String personality = companion.getPersistentData().m_128461_("DMZPersonality");
            // The job falls back to "Resident" when the companion has no settlement record.
            CompanionNetwork.sendToPlayer(new OpenCompanionDialogueS2C(companion.m_19879_(), companion.getCompanionDisplayName(), personality, SettlementCompanionManager.isResident(player.f_8924_, companion.m_20148_()), SettlementResidentData.get(player.f_8924_).getResident(companion.m_20148_()) == null ? "Resident" : SettlementResidentData.get(player.f_8924_).getResident(companion.m_20148_()).job()), player);
        }
        // The click is cancelled on both sides, including the client where no packet is sent, so
        // the normal entity interaction does not also run.
        event.setCancellationResult(InteractionResult.m_19078_(event.getLevel().m_5776_()));
        event.setCanceled(true);
    }
}
