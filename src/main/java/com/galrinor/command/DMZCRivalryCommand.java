/*
 * Registers the `/dmzc rivalry <first> <second>` command, which pairs two of the calling player's
 * own companions as rivals. It searches for loaded companions near the player and matches both
 * names without regard to case. It then hands the two entity UUIDs to the settlement relationship
 * store. The store's boolean answer chooses between a rejection message with result 0 and a
 * success message with result 1.
 */
package com.galrinor.command;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.settlement.SettlementRelationshipData;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DMZCRivalryCommand {
    private DMZCRivalryCommand() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("dmzc")
                .then(Commands.m_82127_("rivalry")
                        .then(Commands.m_82129_("first", StringArgumentType.word())
                                .then(Commands.m_82129_("second", StringArgumentType.word())
                                        .executes(ctx -> {
                                            ServerPlayer player = ctx.getSource().m_81375_();
                                            String first = StringArgumentType.getString(ctx, "first");
                                            String second = StringArgumentType.getString(ctx, "second");
                                            // Only companions whose owner UUID equals the player's
                                            // are collected, and the null check runs first so that
                                            // ownerless candidates are skipped before `equals` is
                                            // called. The search area is the player's bounding box
                                            // grown by 128.
                                            List<CompanionEntity> found = player.m_284548_().m_6443_(CompanionEntity.class, player.m_20191_().m_82400_(128),
                                                    candidate -> candidate.getOwnerUUID() != null
                                                            && candidate.getOwnerUUID().equals(player.m_20148_()));
                                            CompanionEntity a = null;
                                            CompanionEntity b = null;
                                            // Later matches overwrite earlier ones, so when two
                                            // owned companions share a display name, the last one
                                            // in the list wins. If first and second are the same
                                            // name, a and b end up as the same entity and both
                                            // UUIDs passed on are equal.
                                            for (CompanionEntity e : found) {
                                                if (e.getCompanionDisplayName().equalsIgnoreCase(first)) {
                                                    a = e;
                                                }
                                                if (e.getCompanionDisplayName().equalsIgnoreCase(second)) {
                                                    b = e;
                                                }
                                            }
                                            // If either name is missing from the nearby list, the
                                            // command stops here with 0 before any relationship
                                            // data is touched.
                                            if (a == null || b == null) {
                                                ctx.getSource().m_81352_(Component.m_237113_("Both owned companions must be loaded nearby."));
                                                return 0;
                                            }
                                            // The store is looked up per server and given the two
                                            // entity UUIDs. A false return is reported as breaking
                                            // the one-rival limit and yields 0.
                                            if (!SettlementRelationshipData.get(player.f_8924_).assignRivals(a.m_20148_(), b.m_20148_())) {
                                                ctx.getSource().m_81352_(Component.m_237113_("Rivalry rejected: each companion may have only one rival."));
                                                return 0;
                                            }
                                            // The reply echoes the names as typed, not the
                                            // companions' own display-name casing.
                                            ctx.getSource().m_288197_(() -> Component.m_237113_(first + " and " + second + " are now rivals."), false);
                                            return 1;
                                        })))));
    }
}
