/*
 * Keeps the set of player UUIDs that have turned on pregnancy belly visuals, as one saved-data
 * object per server fetched under a fixed name, and a player who is not in the set counts as off.
 * The /dmzc pregnancy on and /dmzc pregnancy off commands add or remove the calling player, and
 * the set is saved as a list of compound entries.
 */
package com.galrinor.settlement;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Stores each player's preference for pregnancy belly visuals.
 */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementPregnancySettings extends SavedData {
    private static final String DATA_NAME = "galrinor_pregnancy_visual_preferences";
    /**
     * Membership alone means enabled; there is no stored false value.
     */
    private final Set<UUID> enabledOwners = new HashSet<>();

    public static SettlementPregnancySettings get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(SettlementPregnancySettings::load,
                SettlementPregnancySettings::new, DATA_NAME);
    }

    public boolean isEnabled(UUID owner) { return enabledOwners.contains(owner); }

    public void setEnabled(UUID owner, boolean enabled) {
        // add and remove report whether the set changed, and only a change marks the data dirty,
        // e.g. running "on" twice saves once.
        if (enabled ? enabledOwners.add(owner) : enabledOwners.remove(owner)) m_77762_();
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("dmzc").then(
                Commands.m_82127_("pregnancy")
                        .then(Commands.m_82127_("on").executes(ctx -> toggle(ctx.getSource().m_81375_(), true)))
                        .then(Commands.m_82127_("off").executes(ctx -> toggle(ctx.getSource().m_81375_(), false)))));
    }

    /**
     * Always confirms and returns 1, even when the preference was already set.
     */
    private static int toggle(ServerPlayer player, boolean enabled) {
        get(player.f_8924_).setEnabled(player.m_20148_(), enabled);
        player.m_213846_(Component.m_237113_("Pregnancy belly visuals preference: "
                + (enabled ? "ON" : "OFF") + "."));
        return 1;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (UUID owner : enabledOwners) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Owner", owner);
            list.add(entry);
        }
        tag.m_128365_("EnabledOwners", list);
        return tag;
    }

    private static SettlementPregnancySettings load(CompoundTag tag) {
        SettlementPregnancySettings settings = new SettlementPregnancySettings();
        // 10 is the compound tag type id
        ListTag list = tag.m_128437_("EnabledOwners", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            // Entries without an "Owner" value are skipped rather than failing the load.
            if (entry.m_128403_("Owner")) settings.enabledOwners.add(entry.m_128342_("Owner"));
        }
        return settings;
    }
}
