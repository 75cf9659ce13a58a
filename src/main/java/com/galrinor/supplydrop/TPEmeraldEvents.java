/*
 * Turns emeralds tagged with a TP value into training points, either for the sneaking player who
 * right-clicks one or for an owned companion the player right-clicks with it. Both paths read the
 * same tag and need the player's stats to show a created character. Both pass the base value
 * through applyTpBoosts with the PASSIVE source, consume one emerald outside creative mode and
 * cancel the event with CONSUME. createEmerald makes such emeralds with the same tag.
 */
package com.galrinor.supplydrop;

import com.galrinor.entity.CompanionEntity;
import com.dragonminez.common.config.TpSource;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TPEmeraldEvents {

    /**
     * NBT key for the emerald's integer TP value; SupplyDropLoot writes it and both handlers read
     * it.
     */
    public static final String TP_VALUE_TAG = "GalriNorTPValue";

    private TPEmeraldEvents() {
    }

    public static ItemStack createEmerald(int amount) {
        ItemStack stack = new ItemStack(Items.f_42616_);
        stack.m_41784_().m_128405_(TP_VALUE_TAG, amount);
        // The %,d pattern groups digits, so 25000 shows as 25,000 TP, with the separator set by
        // the default locale.
        stack.m_41714_(Component.m_237113_("TP Emerald - " + String.format("%,d", amount) + " TP"));
        return stack;
    }

    @SubscribeEvent
    public static void onSelfUse(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Redeeming needs sneaking, so an ordinary right-click with a tagged emerald is left to
        // normal handling.
        if (!player.m_6144_()) {
            return;
        }
        ItemStack stack = player.m_21120_(InteractionHand.MAIN_HAND);
        if (!stack.m_150930_(Items.f_42616_) || !stack.m_41782_()) {
            return;
        }

        // getInt returns 0 for a missing key, so tagged emeralds with no positive value are
        // ignored.
        int baseAmount = stack.m_41783_().m_128451_(TP_VALUE_TAG);
        if (baseAmount <= 0) {
            return;
        }

        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Unlike the companion path, a player with no character gets a message and the use is
        // cancelled with FAIL, so the emerald is kept.
        if (data == null || !data.getStatus().isHasCreatedCharacter()) {
            player.m_213846_(Component.m_237113_("Create a DMZ character before redeeming TP Emeralds."));
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }

        int amount = data.applyTpBoosts(TpSource.PASSIVE, baseAmount);
        // A boosted amount of zero or less exits before any stats or stack change, so the emerald
        // is not spent.
        if (amount <= 0) {
            return;
        }

        data.getResources().addTrainingPoints(amount);

        // Creative players redeem the emerald without losing it.
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }

        player.m_213846_(Component.m_237113_("You gained " + String.format("%,d", amount) + " TP!"));
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.CONSUME);
    }

    @SubscribeEvent
    public static void onCompanionInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().m_5776_()) {
            return;
        }
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(event.getTarget() instanceof CompanionEntity companion)) {
            return;
        }
        // Only the owner may give TP to a companion, and encounter NPCs are left out even if the
        // player owns them.
        if (companion.isEncounterNpc() || !companion.isOwnedBy(player)) {
            return;
        }

        ItemStack stack = player.m_21120_(event.getHand());
        if (!stack.m_150930_(Items.f_42616_) || !stack.m_41782_()) {
            return;
        }

        int baseAmount = stack.m_41784_().m_128451_(TP_VALUE_TAG);
        if (baseAmount <= 0) {
            return;
        }

        StatsData ownerData = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (ownerData == null || !ownerData.getStatus().isHasCreatedCharacter()) {
            return;
        }

        // Boosts come from the owner's stats, not the companion's.
        int finalAmount = ownerData.applyTpBoosts(TpSource.PASSIVE, baseAmount);
        if (finalAmount <= 0) {
            return;
        }

        companion.getCompanionStats().addTrainingPoints(finalAmount);
        // The sync comes after the addition, so it carries the updated total.
        companion.syncCompanionStats();

        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }

        // The false flag sends the message to chat rather than the action bar.
        player.m_5661_(Component.m_237113_(
                companion.getCompanionDisplayName() + " gained " + String.format("%,d", finalAmount) + " TP!"), false);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.CONSUME);
    }
}
