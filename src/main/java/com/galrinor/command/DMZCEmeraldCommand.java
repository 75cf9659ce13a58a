/*
 * Adds /dmzc emeralds <tpamount>, limited to permission level 2 and amounts of at least 1, which
 * gives the running player a TP Emerald made by TPEmeraldEvents.createEmerald for that amount.
 */
package com.galrinor.command;

import com.galrinor.supplydrop.TPEmeraldEvents;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DMZCEmeraldCommand {
    private DMZCEmeraldCommand() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("dmzc")
                .then(Commands.m_82127_("emeralds")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("tpamount", IntegerArgumentType.integer(1))
                                .executes(context -> {
                                    ServerPlayer player = context.getSource().m_81375_();
                                    // The argument type rejects zero and negative amounts before
                                    // this code runs.
                                    int amount = IntegerArgumentType.getInteger(context, "tpamount");
                                    ItemStack stack = TPEmeraldEvents.createEmerald(amount);
                                    // When the inventory cannot take the stack, it is dropped at
                                    // the player instead, so the emerald is never lost.
                                    if (!player.m_150109_().m_36054_(stack)) {
                                        player.m_36176_(stack, false);
                                    }
                                    // The amount is shown with grouping separators, so 1500000
                                    // reads as "1,500,000".
                                    context.getSource().m_288197_(() -> Component.m_237113_(
                                            "Created TP Emerald worth " + String.format("%,d", amount)
                                                    + " TP."), false);
                                    return 1;
                                }))));
    }
}
