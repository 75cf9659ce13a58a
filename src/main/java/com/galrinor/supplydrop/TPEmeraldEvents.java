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

    public static final String TP_VALUE_TAG = "GalriNorTPValue";

    private TPEmeraldEvents() {
    }

    public static ItemStack createEmerald(int amount) {
        ItemStack stack = new ItemStack(Items.EMERALD);
        stack.getOrCreateTag().putInt(TP_VALUE_TAG, amount);
        stack.setHoverName(Component.literal("TP Emerald - " + String.format("%,d", amount) + " TP"));
        return stack;
    }

    @SubscribeEvent
    public static void onSelfUse(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!player.isShiftKeyDown()) {
            return;
        }
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (!stack.is(Items.EMERALD) || !stack.hasTag()) {
            return;
        }

        int baseAmount = stack.getTag().getInt(TP_VALUE_TAG);
        if (baseAmount <= 0) {
            return;
        }

        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || !data.getStatus().isHasCreatedCharacter()) {
            player.sendSystemMessage(Component.literal("Create a DMZ character before redeeming TP Emeralds."));
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }

        int amount = data.applyTpBoosts(TpSource.PASSIVE, baseAmount);
        if (amount <= 0) {
            return;
        }

        data.getResources().addTrainingPoints(amount);

        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }

        player.sendSystemMessage(Component.literal("You gained " + String.format("%,d", amount) + " TP!"));
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.CONSUME);
    }

    @SubscribeEvent
    public static void onCompanionInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().isClientSide()) {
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
        if (companion.isEncounterNpc() || !companion.isOwnedBy(player)) {
            return;
        }

        ItemStack stack = player.getItemInHand(event.getHand());
        if (!stack.is(Items.EMERALD) || !stack.hasTag()) {
            return;
        }

        int baseAmount = stack.getOrCreateTag().getInt(TP_VALUE_TAG);
        if (baseAmount <= 0) {
            return;
        }

        StatsData ownerData = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (ownerData == null || !ownerData.getStatus().isHasCreatedCharacter()) {
            return;
        }

        int finalAmount = ownerData.applyTpBoosts(TpSource.PASSIVE, baseAmount);
        if (finalAmount <= 0) {
            return;
        }

        companion.getCompanionStats().addTrainingPoints(finalAmount);
        companion.syncCompanionStats();

        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }

        player.displayClientMessage(Component.literal(
                companion.getCompanionDisplayName() + " gained " + String.format("%,d", finalAmount) + " TP!"), false);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.CONSUME);
    }
}
