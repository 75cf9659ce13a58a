/*
 * Lets a player switch an owned Companion to another loaded race through /dmzc companion race,
 * naming the Companion or aiming at it. The race argument and each loaded race name are compared
 * after normalized() strips them to lowercase letters and digits, with two aliases added. The
 * target is either the single loaded owned Companion whose display name or UUID matches, or the
 * nearest owned Companion under the player's crosshair. The character is rebuilt with forms
 * cleared and tail and class fitted to the race, written back, synced, then pushed to the family
 * and tracker data.
 */
package com.galrinor.command;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionFamilyData;
import com.galrinor.world.CompanionTrackerData;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceStatsConfig;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DMZCCompanionRaceCommand {

    private DMZCCompanionRaceCommand() { }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Tree is /dmzc companion race <raceName> [companionname]; raceName is a single word,
        // while the greedy name may hold spaces, and leaving it out aims at the looked-at
        // Companion instead.
        dispatcher.register(Commands.m_82127_("dmzc")
                .then(Commands.m_82127_("companion")
                        .then(Commands.m_82127_("race")
                                .then(Commands.m_82129_("raceName", StringArgumentType.word())
                                        .suggests((context, builder) -> {
                                            // Suggestions are offered in normalized form, so
                                            // typing "frost" can suggest "frostdemon" for a race
                                            // loaded as "Frost Demon".
                                            String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
                                            for (String raceName : ConfigManager.getLoadedRaces()) {
                                                // Races without a character entry are skipped here
                                                // and also refused in changeRace, so every
                                                // suggestion can be accepted.
                                                if (ConfigManager.getRaceCharacter(raceName) == null) {
                                                    continue;
                                                }

                                                String normalized = normalized(raceName);
                                                if (normalized.startsWith(remaining)) {
                                                    builder.suggest(normalized);
                                                }
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(context -> changeRace(context.getSource(),
                                                StringArgumentType.getString(context, "raceName"), null))
                                        .then(Commands.m_82129_("companionname", StringArgumentType.greedyString())
                                                .executes(context -> changeRace(context.getSource(),
                                                        StringArgumentType.getString(context, "raceName"),
                                                        StringArgumentType.getString(context, "companionname")))))))
        );
    }

    /**
     * Returns 1 when the race is changed or already matches, and 0 for every refusal, each refusal
     * also sending an error to the source.
     */
    private static int changeRace(CommandSourceStack source, String requestedRace, String requestedName) {
        ServerPlayer player;
        try {
            // Getting the player throws for non-player sources such as the console, which is
            // turned into an error message.
            player = source.m_81375_();
        } catch (Exception exception) {
            source.m_81352_(Component.m_237113_("Run this command as the Companion's owner."));
            return 0;
        }

        // Two extra spellings are mapped onto loaded keys: "Buu" becomes "majin" and "Frieza Race"
        // becomes "frostdemon".
        String requestedKey = normalized(requestedRace);
        if (requestedKey.equals("buu")) {
            requestedKey = "majin";
        }
        if (requestedKey.equals("friezarace")) {
            requestedKey = "frostdemon";
        }
        String race = null;
        // The first loaded race whose normalized name equals the key and that has a character
        // entry wins, so "Frost-Demon" and "frostdemon" resolve to the same race.
        for (String loadedRace : ConfigManager.getLoadedRaces()) {
            if (normalized(loadedRace).equals(requestedKey) && ConfigManager.getRaceCharacter(loadedRace) != null) {
                race = loadedRace;
                break;
            }
        }
        if (race == null) {
            source.m_81352_(Component.m_237113_(
                    "Unknown race: " + requestedRace + ". Use a race loaded by Dragon Mine Z."));
            return 0;
        }

        CompanionEntity companion;
        // A name is trimmed and matched case-insensitively against either the display name or the
        // UUID text of owned Companions in every level, so unloaded Companions are never found.
        if (requestedName != null && !requestedName.isBlank()) {
            List<CompanionEntity> matches = new ArrayList<>();
            for (ServerLevel level : player.f_8924_.m_129785_()) {
                for (Entity entity : level.m_8583_()) {
                    if (entity instanceof CompanionEntity candidate
                            && player.m_20148_().equals(candidate.getOwnerUUID())
                            && (requestedName.trim().equalsIgnoreCase(candidate.getCompanionDisplayName())
                                || requestedName.trim().equalsIgnoreCase(candidate.m_20148_().toString()))) {
                        matches.add(candidate);
                    }
                }
            }
            // Exactly one match is needed; two same-named Companions force the caller to pass the
            // UUID instead.
            if (matches.size() != 1) {
                source.m_81352_(Component.m_237113_(matches.isEmpty()
                        ? "No loaded owned Companion with that name or UUID. Summon the Companion first."
                        : "Multiple owned Companions have that name. Use the Companion's UUID."));
                return 0;
            }
            companion = matches.get(0);
        } else {
            companion = lookingAtOwnedCompanion(player);
            if (companion == null) {
                source.m_81352_(Component.m_237113_(
                        "Look directly at your Companion within 12 blocks, or add its name: /dmzc companion race "
                                + normalized(race) + " <name>"));
                return 0;
            }
        }

        com.dragonminez.common.stats.character.Character current = companion.getCompanionCharacter();
        if (current == null) {
            source.m_81352_(Component.m_237113_("This Companion has no saved character data."));
            return 0;
        }

        String before = current.getRaceName();
        // Comparing normalized names makes "Saiyan" and "saiyan" count as the same race, which
        // returns success without rewriting anything.
        if (normalized(before).equals(normalized(race))) {
            source.m_288197_(
                    () -> Component.m_237113_(companion.getCompanionDisplayName() + " is already " + before
                            + ". Use /dmzc edit " + companion.getCompanionDisplayName()
                            + " to re-edit their appearance."),
                    false);
            return 1;
        }

        com.dragonminez.common.stats.character.Character updated =
                new com.dragonminez.common.stats.character.Character();
        // The new character starts from the current saved data so appearance and other fields
        // carry over, then every active and selected form is cleared because forms belong to the
        // old race.
        updated.load(current.save().m_6426_());
        updated.clearActiveForm();
        updated.clearActiveStackForm();
        updated.setRace(race);
        // The tail flag is recomputed from the target race, so leaving Saiyan removes the tail and
        // becoming Saiyan grants it.
        updated.setHasSaiyanTail(normalized(race).equals("saiyan"));
        updated.setSelectedFormGroup("");
        updated.setSelectedForm("");
        updated.setSelectedStackFormGroup("");
        updated.setSelectedStackForm("");

        RaceStatsConfig raceStats = ConfigManager.getRaceStats(race);
        // If the race lists classes and the current class is not among them, the first one its
        // collection yields is taken; a missing config or empty class list keeps the old class.
        if (raceStats != null && !raceStats.getAllClasses().isEmpty()
                && !raceStats.getAllClasses().contains(updated.getCharacterClass())) {
            updated.setCharacterClass(raceStats.getAllClasses().iterator().next());
        }

        // The entity is written and synced first, so the family and tracker updates below read the
        // saved character back from the Companion itself.
        companion.setCompanionCharacterData(updated.save());
        companion.syncCompanionCharacter();

        CompanionFamilyData.get(player.f_8924_).updateOffspringAppearance(companion.m_20148_(),
                companion.getCompanionCharacter().save(), companion.getCompanionCharacter().getRaceName());

        CompanionTrackerData.get(player.f_8924_).updateCompanion(companion);
        companion.m_21530_();
        // The reported race is read back from the Companion after saving, not taken from the
        // resolved argument.
        String resolvedRace = companion.getCompanionCharacter().getRaceName();
        source.m_288197_(() -> Component.m_237113_(companion.getCompanionDisplayName() + " changed from "
                + before + " to " + resolvedRace + ". Use /dmzc edit " + companion.getCompanionDisplayName()
                + " to adjust their appearance."), false);
        return 1;
    }

    /**
     * Casts a 12-block segment from the player's eyes along the view direction and returns the
     * owned Companion it hits nearest to the eyes, or null.
     */
    private static CompanionEntity lookingAtOwnedCompanion(ServerPlayer player) {
        Vec3 eyes = player.m_146892_();
        Vec3 end = eyes.m_82549_(player.m_20154_().m_82490_(12.0));
        CompanionEntity closest = null;
        double best = Double.POSITIVE_INFINITY;
        for (CompanionEntity candidate : player.m_284548_().m_6443_(CompanionEntity.class,
                player.m_20191_().m_82400_(12.0),
                entity -> player.m_20148_().equals(entity.getOwnerUUID()))) {
            // Each hitbox is grown by 0.65 on every side before the segment test, so aiming
            // slightly off a Companion still counts.
            if (candidate.m_20191_().m_82400_(0.65).m_82371_(eyes, end).isEmpty()) {
                continue;
            }
            // Candidates are ranked by squared distance from the eyes to their box centre; the
            // order is the same as true distance without a square root.
            double distance = eyes.m_82557_(candidate.m_20191_().m_82399_());
            if (distance < best) {
                best = distance;
                closest = candidate;
            }
        }
        return closest;
    }

    /**
     * Lowercases and drops every character outside a–z and 0–9, so "Frost Demon" becomes
     * "frostdemon"; null gives an empty string.
     */
    private static String normalized(String name) {
        return name == null ? "" : name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
