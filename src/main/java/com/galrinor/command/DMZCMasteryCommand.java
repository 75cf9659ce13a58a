/*
 * Registers a Brigadier path dmzc, mastery, value, companionname whose executor finds one owned
 * Companion by name and writes a single mastery value into each of its configured forms.
 * setMastery runs a fixed chain of guards: a player source, a non-blank name, exactly one roster
 * match, a loaded entity and a present character. It returns 0 at the first guard that fails. Only
 * when every guard passes does it call setGroupMastery once per racial form group and once per
 * stack form group, add up the forms written, and sync the character once.
 */
package com.galrinor.command;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionRosterManager;
import com.galrinor.world.CompanionTrackerData;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.extras.FormMasteries;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server command that sets every configured Companion form to a chosen mastery value. */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DMZCMasteryCommand {
    private DMZCMasteryCommand() {}

    /** Registers {@code /dmzc mastery <value> <companionname>} for server operators. */
    @SubscribeEvent
    public static void register(final RegisterCommandsEvent event) {
        // The value argument is bounded to 0 through 100 at parse time. greedyString takes the
        // rest of the input, so names containing spaces work, and companionname has to stay the
        // last argument.
        event.getDispatcher().register(Commands.m_82127_("dmzc")
                .then(Commands.m_82127_("mastery")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 100))
                                .then(Commands.m_82129_("companionname", StringArgumentType.greedyString())
                                        .executes(context -> setMastery(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "value"),
                                                StringArgumentType.getString(context, "companionname")))))));
    }

    /**
     * Looks up one loaded owned Companion by display name, ignoring case, and sets every configured
     * racial form and stack form mastery to the supplied value.
     *
     * @param source command source; must be a player
     * @param masteryValue requested 0-100 mastery
     * @param companionName owned companion name supplied by the command
     * @return Brigadier success or failure code
     */
    private static int setMastery(final CommandSourceStack source, final int masteryValue, final String companionName) {
        final ServerPlayer player;
        // Any exception while obtaining the player is treated as a non-player source, and the
        // method returns 0 before touching any state.
        try { player = source.m_81375_(); } catch (final Exception ignored) {
            source.m_81352_(Component.m_237113_("This command must be used by a player.")); return 0;
        }
        // Trimming lets " Goku " match a Companion named "Goku". A whitespace-only name becomes
        // empty and gets the usage message.
        final String requestedName = companionName == null ? "" : companionName.trim();
        if (requestedName.isEmpty()) {
            source.m_81352_(Component.m_237113_("Usage: /dmzc mastery <value> <companionname>")); return 0;
        }

        // Called before the roster is read, so the name search below runs against the roster after
        // this update.
        CompanionRosterManager.registerLoadedCompanions(player);
        final var roster = CompanionTrackerData.get(player.m_20194_());
        final List<CompanionTrackerData.CompanionRecord> matches = new ArrayList<>();
        // Matching uses the stored display names, ignoring case, and skips records without a name.
        // Every match is collected rather than stopping at the first, so that duplicates can be
        // detected.
        for (final var record : roster.getCompanions(player.m_20148_())) {
            if (record.displayName() != null && record.displayName().equalsIgnoreCase(requestedName)) {
                matches.add(record);
            }
        }
        if (matches.isEmpty()) {
            source.m_81352_(Component.m_237113_("No owned Companion named \"" + requestedName + "\" was found."));
            return 0;
        }
        // For example, records named "Vegeta" and "vegeta" both match "VEGETA", so the command
        // refuses instead of picking one.
        if (matches.size() > 1) {
            source.m_81352_(Component.m_237113_("More than one owned Companion is named \""
                    + requestedName + "\". Rename one before using this command."));
            return 0;
        }

        // The roster record supplies only a UUID, so the entity is resolved separately. A
        // Companion that is tracked but not loaded fails at the null check below.
        final CompanionEntity companion = CompanionRosterManager.findLoadedOwnedCompanion(
                player, matches.get(0).companionUUID());
        if (companion == null) {
            source.m_81352_(Component.m_237113_(requestedName + " is not loaded. Summon that Companion and retry the command."));
            return 0;
        }
        final var character = companion.getCompanionCharacter();
        if (character == null) {
            source.m_81352_(Component.m_237113_("Unable to access " + requestedName + "'s forms."));
            return 0;
        }

        // Counts the forms actually written across both group maps. A null map adds nothing.
        int configuredForms = 0;
        final var racialForms = ConfigManager.getAllFormsForRace(character.getRace());
        if (racialForms != null) for (final var group : racialForms.entrySet()) {
            // Racial forms are written into getFormMasteries and stack forms into
            // getStackFormMasteries, each under its own group key.
            configuredForms += setGroupMastery(character.getFormMasteries(), group.getKey(), group.getValue(), masteryValue);
        }
        final var stackForms = ConfigManager.getAllStackForms();
        if (stackForms != null) for (final var group : stackForms.entrySet()) {
            configuredForms += setGroupMastery(character.getStackFormMasteries(), group.getKey(), group.getValue(), masteryValue);
        }
        // A total of zero means nothing was written, so the sync and the success message are
        // skipped.
        if (configuredForms == 0) {
            source.m_81352_(Component.m_237113_("No configured forms found for " + requestedName + "."));
            return 0;
        }
        // One sync after all the writes covers the whole update.
        companion.syncCompanionCharacter();
        // The reply lambda needs an effectively final copy of the running count.
        final int updatedForms = configuredForms;
        source.m_288197_(() -> Component.m_237113_("Set " + companion.getCompanionDisplayName()
                + "'s mastery to " + masteryValue + " for " + updatedForms + " forms."), false);
        return 1;
    }

    /** Applies one mastery value to every form within a configured group using that form's own maximum. */
    private static int setGroupMastery(final FormMasteries masteries, final String groupKey,
                                       final FormConfig config, final int value) {
        // A missing masteries object, config or forms map contributes 0, which keeps the caller's
        // total limited to forms actually written.
        if (masteries == null || config == null || config.getForms() == null) return 0;
        int count = 0;
        for (final var formEntry : config.getForms().entrySet()) {
            final FormConfig.FormData data = formEntry.getValue();
            if (data == null) continue;
            final Double maximum = data.getMaxMastery();
            // A null maximum, or one that is not greater than zero, falls back to 100.0; NaN also
            // falls back, because !(NaN > 0) is true. For example, a maximum of 250 gives
            // setMastery(group, form, 40, 250.0), and a null maximum gives setMastery(group, form,
            // 40, 100.0). The value itself is passed through unscaled.
            final double effectiveMaximum = maximum == null || !(maximum > 0) ? 100.0D : maximum;
            masteries.setMastery(groupKey, formEntry.getKey(), value, effectiveMaximum);
            // Counted once per non-null form entry, whether or not setMastery changes the stored
            // value.
            count++;
        }
        return count;
    }
}
