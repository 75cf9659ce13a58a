/*
 * Registers the command path dmzc forms unlock <companionname> and, when it runs, finds one of the
 * calling player's companions by display name, ignoring case. The companion must be loaded. The
 * handler then raises that companion's form skill levels and masteries from the race's form
 * configuration and the stack form configuration. Control runs from register to unlock, which
 * calls unlockMasteryRequirements twice: once for race forms and once for all stack forms. Each
 * guard that fails sends an error to the source and returns 0. No state is kept between runs.
 */
package com.galrinor.command;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.forms.CompanionFormCatalog;
import com.galrinor.world.CompanionRosterManager;
import com.galrinor.world.CompanionTrackerData;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.extras.FormMasteries;
import com.dragonminez.common.util.TransformationsHelper;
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

/** Operator command for unlocking a loaded Companion's available forms. */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DMZCFormsCommand {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private DMZCFormsCommand() {}

    /** Registers the {@code dmzc forms unlock <companionname>} command tree. */
    @SubscribeEvent
    public static void register(final RegisterCommandsEvent event) {
        // greedyString takes the rest of the input, so names with spaces work. The requires
        // predicate on the forms node also gates every node below it, including unlock.
        event.getDispatcher().register(Commands.m_82127_("dmzc")
                .then(Commands.m_82127_("forms")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("unlock")
                                .then(Commands.m_82129_("companionname", StringArgumentType.greedyString())
                                        .executes(context -> unlock(context.getSource(),
                                                StringArgumentType.getString(context, "companionname")))))));
    }

    /**
     * Resolves the one owned companion with the given name, sets each form type's skill level to the
     * configured unlock level of its forms, raises every form and stack form mastery to its maximum,
     * then publishes the updated companion data.
     *
     * @param source command source; must be a player
     * @param companionName owned companion name supplied by the command
     * @return Brigadier success or failure code
     */
    private static int unlock(final CommandSourceStack source, final String companionName) {
        final ServerPlayer player;
        // Any exception from getting the player is treated as a non-player source: it is reported
        // and 0 is returned.
        try { player = source.m_81375_(); } catch (final Exception ignored) {
            source.m_81352_(Component.m_237113_("This command must be used by a player.")); return 0;
        }
        // A null or all-whitespace name becomes empty and gets the usage message.
        final String requestedName = companionName == null ? "" : companionName.trim();
        if (requestedName.isEmpty()) {
            source.m_81352_(Component.m_237113_("Usage: /dmzc forms unlock <companionname>")); return 0;
        }
        CompanionRosterManager.registerLoadedCompanions(player);
        final var roster = CompanionTrackerData.get(player.m_20194_());
        final List<CompanionTrackerData.CompanionRecord> matches = new ArrayList<>();
        // Matching is whole-name and ignores case, so "goku" matches "Goku" but not "Goku Jr".
        // Records with a null display name are skipped.
        for (final var record : roster.getCompanions(player.m_20148_())) {
            if (record.displayName() != null && record.displayName().equalsIgnoreCase(requestedName)) matches.add(record);
        }
        if (matches.isEmpty()) {
            source.m_81352_(Component.m_237113_("No owned Companion named \"" + requestedName + "\" was found.")); return 0;
        }
        // Duplicate names are refused rather than picking one arbitrarily.
        if (matches.size() > 1) {
            source.m_81352_(Component.m_237113_("Multiple owned Companions have that name. Rename one first.")); return 0;
        }
        // A null here means no loaded entity was found for the roster UUID. Stats and character
        // data are read from that entity, so the player is asked to summon it.
        final CompanionEntity companion = CompanionRosterManager.findLoadedOwnedCompanion(
                player, matches.get(0).companionUUID());
        if (companion == null) {
            source.m_81352_(Component.m_237113_("Summon " + requestedName + " before using this command.")); return 0;
        }
        final var character = companion.getCompanionCharacter();
        if (character == null) {
            source.m_81352_(Component.m_237113_("Companion character data is unavailable.")); return 0;
        }
        final var registry = ConfigManager.getAllFormsForRace(character.getRace());
        if (registry == null || registry.isEmpty()) {
            source.m_81352_(Component.m_237113_("No registered forms exist for this race.")); return 0;
        }
        final var stats = companion.getCompanionStats();
        // This counts every non-null form entry visited, including entries whose unlock level is
        // 0. It does not count how many values actually changed.
        int changedEntries = 0;
        for (final var group : registry.values()) {
            if (group == null || group.getForms() == null) continue;
            final String skillName = TransformationsHelper.getSkillNameForType(group.getFormType());
            if (skillName == null || skillName.isBlank()) continue;
            // This holds the highest unlock level in the group. Null levels count as 0 and
            // negative ones are clamped to 0. For example, forms needing 2, null and 5 give 5.
            int highestSkill = 0;
            for (final var entry : group.getForms().entrySet()) {
                final FormConfig.FormData data = entry.getValue();
                if (data == null) continue;
                final int requiredSkill = Math.max(0, data.getUnlockOnSkillLevel() == null
                        ? 0 : data.getUnlockOnSkillLevel());
                highestSkill = Math.max(highestSkill, requiredSkill); changedEntries++;
            }
            // When every form in the group needs level 0, the skill level is not written at all.
            if (highestSkill > 0) stats.setFormSkillLevel(skillName, highestSkill);
        }
        // Race forms feed the normal masteries. Stack masteries take every stack form from the
        // config, not only those for this race.
        unlockMasteryRequirements(character.getFormMasteries(), registry);
        unlockMasteryRequirements(character.getStackFormMasteries(),
                com.dragonminez.common.config.ConfigManager.getAllStackForms());
        // The companion is synced before the catalog is read, so the count below reflects the new
        // values.
        companion.syncCompanionStats(); companion.syncCompanionCharacter();
        // This counts every catalog entry flagged unlocked, including ones that were already
        // unlocked before this command.
        final long availableAfter = CompanionFormCatalog.getForms(companion).stream()
                .filter(CompanionFormCatalog.Entry::unlocked).count();
        // On this failure path the skill and mastery changes above have already been applied and
        // synced.
        if (changedEntries == 0 || availableAfter == 0) {
            source.m_81352_(Component.m_237113_("No available companion transformations were unlocked.")); return 0;
        }
        source.m_288197_(() -> Component.m_237113_("Unlocked " + availableAfter
                + " available transformations for " + companion.getCompanionDisplayName() + "."), true);
        return 1;
    }

    /** Raises masteries to at least each form's configured maximum, preserving higher progress. */
    private static void unlockMasteryRequirements(final FormMasteries masteries,
                                                  final Map<String, FormConfig> registry) {
        // A null mastery holder or registry makes this a no-op.
        if (masteries == null || registry == null) return;
        for (final var group : registry.entrySet()) {
            if (group.getValue() == null || group.getValue().getForms() == null) continue;
            for (final var entry : group.getValue().getForms().entrySet()) {
                final FormConfig.FormData data = entry.getValue();
                if (data == null) continue;
                // A null or non-positive maximum falls back to 100. For example, 250 stays 250,
                // while 0 or null becomes 100.
                final double max = data.getMaxMastery() != null && !(data.getMaxMastery() <= 0)
                        ? data.getMaxMastery() : 100.0D;
                final double current = masteries.getMastery(group.getKey(), entry.getKey());
                // Higher progress is kept: a current value of 300 with a maximum of 250 stays 300.
                // The maximum is also passed as the last argument.
                masteries.setMastery(group.getKey(), entry.getKey(), Math.max(current, max), max);
            }
        }
    }
}
