/*
 * Provides the `/dmzctrait` command tree, which needs level 2 on the source. One branch switches
 * the caller into the ritual Super Saiyan God form directly. The other branches set, clear or read
 * the Mutant trait on a companion the caller owns. Every branch first requires a player source.
 * The trait branches share `findOwnedCompanion`, which picks the first owned companion found
 * across all server levels.
 */
package com.galrinor.command;

import com.galrinor.entity.CompanionEntity;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.GodRitualHelper;
import com.dragonminez.server.events.players.GodRitualService;
import com.mojang.brigadier.CommandDispatcher;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@SuppressWarnings("null")
@Mod.EventBusSubscriber(modid = "galrinor")
public final class DMZCTraitCommand {

    private DMZCTraitCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * The level-2 requirement is attached to the root, so it covers every branch below. The set
     * and clear branches both call `setMutant`, differing only in the flag.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("dmzctrait")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("set")
                        .then(Commands.m_82127_("mutant")
                                .executes(context -> setMutant(context.getSource(), true))))
                .then(Commands.m_82127_("clear")
                        .then(Commands.m_82127_("mutant")
                                .executes(context -> setMutant(context.getSource(), false))))
                .then(Commands.m_82127_("god")
                        .executes(context -> activateGod(context.getSource())))
                .then(Commands.m_82127_("get")
                        .executes(context -> getTrait(context.getSource()))));
    }

    /**
     * Applies the ritual form without a ritual and returns 1, after checks that each return 0 with
     * the first failing reason. Checks run in this order: stats, config and form data present;
     * Saiyan; not already in a ritual; not fused or knocked down.
     */
    private static int activateGod(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.m_81375_();
        } catch (Exception exception) {
            source.m_81352_(Component.m_237113_("This command must be used by a player."));
            return 0;
        }

        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        GeneralServerConfig.GodRitualConfig config = GodRitualHelper.config();
        FormConfig.FormData form = GodRitualHelper.formData();
        if (data == null || config == null || form == null) {
            source.m_81352_(Component.m_237113_("Saiyan God Ritual data is unavailable."));
            return 0;
        }
        if (!GodRitualHelper.isSaiyan(data)) {
            source.m_81352_(Component.m_237113_("You must be a Saiyan to use this command."));
            return 0;
        }
        if (GodRitualService.isParticipant(player)) {
            source.m_81352_(Component.m_237113_("You are already participating in a ritual."));
            return 0;
        }
        if (data.getStatus().isFused() || data.getStatus().isKnockedDown()) {
            source.m_81352_(Component.m_237113_("You cannot use this command while fused or knocked down."));
            return 0;
        }

        com.dragonminez.common.stats.character.Character character = data.getCharacter();
        // The form is added to its group's used-before list only when absent, so repeated use
        // never duplicates the entry.
        if (!character.getFormsUsedBefore().getFormGroup(config.getGroupName()).contains(form.getName())) {
            character.getFormsUsedBefore().putForm(config.getGroupName(), form.getName());
        }
        // The multiplier resources are snapshotted before the previous-form record is cleared and
        // the active form changes. They are restored afterwards, so the values held before
        // activation carry across the switch.
        float[] resources = data.snapshotMultiplierResources();
        character.clearPreviousFormRecord();
        character.setActiveForm(config.getGroupName(), form.getName());
        data.restoreMultiplierGains(player, resources);
        // The ritual timer takes the configured duration and the glow start takes the level's
        // current game time, so both count from this moment. The action charge is reset to 0.
        data.getStatus().setGodRitualTicks(config.getDurationTicks());
        data.getStatus().setGodRitualGlowStart(player.m_9236_().m_46467_());
        data.getResources().setActionCharge(0);
        // Added with duration -1 and only when absent, so an existing instance of the effect is
        // left untouched.
        if (!player.m_21023_(MainEffects.TRANSFORMED.get())) {
            player.m_7292_(new MobEffectInstance(MainEffects.TRANSFORMED.get(), -1, 0, false, false, true));
        }
        player.m_6210_();
        player.m_183634_();
        // A 160-tick effect is applied only when the player's fly skill is not active.
        if (!data.getSkills().isSkillActive("fly")) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 160, 0, false, false, false));
        }
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                MainSounds.FUSION.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                MainSounds.TRANSFORM_ON.get(), SoundSource.PLAYERS, 1.0F, 0.9F);
        // Sent after every change above, so the player and tracking clients receive the final
        // state in one sync.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        source.m_288197_(() -> Component.m_237113_("Ritual Super Saiyan God activated."), false);
        return 1;
    }

    /**
     * Changes whichever companion `findOwnedCompanion` returns. This is the only reply here sent
     * with the feedback flag set to true.
     */
    private static int setMutant(CommandSourceStack source, boolean enabled) {
        ServerPlayer player;
        try {
            player = source.m_81375_();
        } catch (Exception exception) {
            source.m_81352_(Component.m_237113_("This command must be used by a player."));
            return 0;
        }

        CompanionEntity companion = findOwnedCompanion(player);
        if (companion == null) {
            source.m_81352_(Component.m_237113_("No loaded Companion owned by you was found."));
            return 0;
        }

        companion.setMutantTrait(enabled);
        source.m_288197_(() -> Component.m_237113_(enabled
                ? companion.getCompanionDisplayName() + " now has the Mutant trait."
                : companion.getCompanionDisplayName() + " no longer has the Mutant trait."), true);
        return 1;
    }

    private static int getTrait(CommandSourceStack source) {
        ServerPlayer player;
        try {
            player = source.m_81375_();
        } catch (Exception exception) {
            source.m_81352_(Component.m_237113_("This command must be used by a player."));
            return 0;
        }

        CompanionEntity companion = findOwnedCompanion(player);
        if (companion == null) {
            source.m_81352_(Component.m_237113_("No loaded Companion owned by you was found."));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Mutant trait: " + (companion.hasMutantTrait() ? "ON" : "OFF")), false);
        return 1;
    }

    /**
     * Walks every entity in every server level and returns the first companion whose owner
     * matches; with several owned companions, iteration order decides which one. Returns null
     * without a server or when none match. Calling `equals` on the player's UUID tolerates
     * companions with a null owner.
     */
    private static CompanionEntity findOwnedCompanion(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return null;
        }
        UUID ownerUUID = player.m_20148_();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_142646_().m_142273_()) {
                if (entity instanceof CompanionEntity companion && ownerUUID.equals(companion.getOwnerUUID())) {
                    return companion;
                }
            }
        }
        return null;
    }
}
