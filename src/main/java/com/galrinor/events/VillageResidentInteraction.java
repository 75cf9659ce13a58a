/*
 * Takes plain main-hand clicks on village residents at highest priority and always consumes them.
 * Residents in any spar just swallow the click. Otherwise a server player within 8 blocks records
 * the resident's village as discovered and is sent a packet that opens the village dialogue with
 * the resident's name, personality, relationship and village name.
 */
package com.galrinor.events;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.OpenVillageDialogueS2C;
import com.galrinor.world.VillageResidentData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VillageResidentInteraction {
    private VillageResidentInteraction() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof CompanionEntity companion)) return;
        if (!companion.getPersistentData().m_128471_("DMZVillageResident")) return;
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        // Village chat is opened by plain click; sneak-clicking falls through
        // to other handlers.
        if (event.getEntity().m_6144_()) return;

        // Both ground and flight spars block talking, and the click is still consumed so no later
        // handler sees it.
        if (companion.isSparring() || companion.getPersistentData().m_128471_("DMZFlightSparActive")) {
            event.setCancellationResult(InteractionResult.m_19078_(event.getLevel().m_5776_()));
            event.setCanceled(true);
            return;
        }

        // 64 is the squared distance, so 8 blocks. On the client, or from farther away, nothing is
        // sent, but the event is still cancelled below.
        if (event.getEntity() instanceof ServerPlayer player && player.m_20280_(companion) <= 64.0D) {
            String personality = companion.getPersistentData().m_128461_("DMZPersonality");
            VillageResidentData data = VillageResidentData.get(player.m_20194_());
            String villageId = companion.getPersistentData().m_128461_("DMZVillageId");
            // The village is recorded as discovered before its tag is read. A village without a
            // Name shows as "Village".
            data.discover(player.m_20148_(), villageId);
            CompoundTag village = data.getVillage(villageId);
            String villageName = village.m_128441_("Name") ? village.m_128461_("Name") : "Village";
            int relationship = data.getRelationship(player.m_20148_(), companion.m_20148_());
            CompanionNetwork.sendToPlayer(new OpenVillageDialogueS2C(companion.m_19879_(), companion.getCompanionDisplayName(), personality, relationship, villageName), player);
        }

        // Cancelling here also keeps lower-priority handlers from acting on the click that opened
        // the dialogue.
        event.setCancellationResult(InteractionResult.m_19078_(event.getLevel().m_5776_()));
        event.setCanceled(true);
    }
}
