/*
 * Registers "/dmzc settlement menu", which opens the settlement menu for the command's player by
 * sending the "open" action to SettlementFoundation.handleAction.
 */
package com.galrinor.settlement;

import net.minecraft.commands.Commands;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementMenuCommand {
    private SettlementMenuCommand() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("dmzc")
                .then(Commands.m_82127_("settlement")
                        .then(Commands.m_82127_("menu").executes(context -> {
                            // Always reports success to the dispatcher, whatever handleAction
                            // does.
                            SettlementFoundation.handleAction(context.getSource().m_81375_(), "open");
                            return 1;
                        }))));
    }
}
