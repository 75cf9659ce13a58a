/*
 * Declares the Forge config spec for settlement AI. A static initializer defines every value,
 * groups them into the sections villages, training, dialogue, socialAI and sparRewards, and then
 * builds SPEC. The public handles read their values from SPEC once that spec is registered and
 * loaded. Each handle is checked only against its own range, so a pair such as minimum and maximum
 * residents is never compared with each other here.
 */
package com.galrinor.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** Player-facing balance and feature switches for settlement AI. */
public final class VillageCompanionConfig {
    /**
     * Built last in the static block, so it contains every value defined before the call to build.
     */
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.BooleanValue RESIDENT_SPAWNS;
    public static final ForgeConfigSpec.BooleanValue VILLAGE_EVENTS;
    public static final ForgeConfigSpec.IntValue MIN_RESIDENTS;
    public static final ForgeConfigSpec.IntValue MAX_RESIDENTS;
    /**
     * Defaults are 5000 for the minimum and 20000 for the maximum, each allowed from 1 to
     * 100,000,000.
     */
    public static final ForgeConfigSpec.IntValue BASE_MIN_BP;
    public static final ForgeConfigSpec.IntValue BASE_MAX_BP;
    public static final ForgeConfigSpec.BooleanValue PLAYER_SCALING;
    /**
     * Shares the growth-rate default of 0.4 but has a narrower allowed range of 0.1 to 1.0.
     */
    public static final ForgeConfigSpec.DoubleValue PLAYER_SCALING_RATE;
    public static final ForgeConfigSpec.DoubleValue PLAYER_BP_CAP_RATIO;
    public static final ForgeConfigSpec.DoubleValue MAX_DEFENSE_OFFENSE_RATIO;

    public static final ForgeConfigSpec.BooleanValue TRAINING_ENABLED;
    /**
     * The training interval bounds and duration are all in seconds, with the bounds allowed
     * between 5 and 600.
     */
    public static final ForgeConfigSpec.IntValue TRAINING_DURATION;
    public static final ForgeConfigSpec.IntValue TRAINING_MIN_INTERVAL;
    public static final ForgeConfigSpec.IntValue TRAINING_MAX_INTERVAL;

    public static final ForgeConfigSpec.BooleanValue AMBIENT_DIALOGUE;
    /**
     * Defaults give a 45 to 100 second spread between ambient lines, and bubbles last 15 seconds.
     */
    public static final ForgeConfigSpec.IntValue SPEECH_MIN_INTERVAL;
    public static final ForgeConfigSpec.IntValue SPEECH_MAX_INTERVAL;
    public static final ForgeConfigSpec.IntValue SPEECH_BUBBLE_DURATION;
    public static final ForgeConfigSpec.BooleanValue NAME_RESPONSES;
    /**
     * Range in blocks, from 4 to 64, with a default of 24.
     */
    public static final ForgeConfigSpec.IntValue NAME_RESPONSE_RANGE;

    public static final ForgeConfigSpec.BooleanValue AUTO_SPARRING;
    /**
     * Stored under the key sparAttemptRandomDivisor, so the field name and the key differ.
     */
    public static final ForgeConfigSpec.IntValue SPAR_ATTEMPT_INTERVAL;
    public static final ForgeConfigSpec.IntValue SPAR_COOLDOWN_SECONDS;
    /**
     * Winner and loser both default to 7000 training points, while the stat points differ: 4 for
     * the winner and 2 for the loser.
     */
    public static final ForgeConfigSpec.IntValue SPAR_WIN_TP;
    public static final ForgeConfigSpec.IntValue SPAR_LOSE_TP;
    public static final ForgeConfigSpec.IntValue SPAR_WIN_STATS;
    public static final ForgeConfigSpec.IntValue SPAR_LOSE_STATS;
    public static final ForgeConfigSpec.BooleanValue AUTO_FRIENDLY_TRAINING;
    /**
     * Stored under the key friendlyTrainingRandomDivisor and defaults to 42, so these requests are
     * rarer than spar invitations, which use 9.
     */
    public static final ForgeConfigSpec.IntValue FRIENDLY_TRAINING_ATTEMPT_INTERVAL;
    public static final ForgeConfigSpec.BooleanValue AUTO_SOCIAL_ACTIVITIES;
    public static final ForgeConfigSpec.IntValue SOCIAL_COOLDOWN_SECONDS;

    static {
        // Each push opens a nested section and each matching pop closes it, so a key such as
        // minimumResidents ends up under villages.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        builder.push("villages");
        RESIDENT_SPAWNS = builder.define("residentSpawnsEnabled", true);
        VILLAGE_EVENTS = builder.define("eventsEnabled", false);
        MIN_RESIDENTS = builder.defineInRange("minimumResidents", 2, 1, 8);
        MAX_RESIDENTS = builder.defineInRange("maximumResidents", 4, 1, 8);
        // Underscored literals keep the upper bound readable: 100_000_000 is one hundred million.
        BASE_MIN_BP = builder.defineInRange("baseMinimumBP", 5000, 1, 100_000_000);
        BASE_MAX_BP = builder.defineInRange("baseMaximumBP", 20000, 1, 100_000_000);
        PLAYER_SCALING = builder.define("playerRelativeGrowth", true);
        PLAYER_SCALING_RATE = builder.defineInRange("playerGrowthRate", 0.4D, 0.0D, 20.0D);
        PLAYER_BP_CAP_RATIO = builder.defineInRange("playerBattlePowerCapRatio", 0.4D, 0.1D, 1.0D);
        MAX_DEFENSE_OFFENSE_RATIO = builder.defineInRange("maximumDefenseToOffenseRatio", 1.75D, 0.5D, 5.0D);
        builder.pop();

        builder.push("training");
        TRAINING_ENABLED = builder.define("enabled", true);
        TRAINING_DURATION = builder.defineInRange("durationSeconds", 30, 5, 300);
        TRAINING_MIN_INTERVAL = builder.defineInRange("minimumActionIntervalSeconds", 40, 5, 600);
        TRAINING_MAX_INTERVAL = builder.defineInRange("maximumActionIntervalSeconds", 70, 5, 600);
        builder.pop();

        builder.push("dialogue");
        AMBIENT_DIALOGUE = builder.define("ambientEnabled", true);
        SPEECH_MIN_INTERVAL = builder.defineInRange("minimumIntervalSeconds", 45, 5, 600);
        SPEECH_MAX_INTERVAL = builder.defineInRange("maximumIntervalSeconds", 100, 5, 600);
        SPEECH_BUBBLE_DURATION = builder.defineInRange("bubbleDurationSeconds", 15, 1, 60);
        NAME_RESPONSES = builder.define("nameResponsesEnabled", true);
        NAME_RESPONSE_RANGE = builder.defineInRange("nameResponseRangeBlocks", 24, 4, 64);
        builder.pop();

        builder.push("socialAI");
        // Attaching a comment before define writes that text into the generated config file above
        // the key.
        AUTO_SPARRING = builder.comment("Allow personal and settlement companions to invite each other to autonomous spars.")
                .define("autonomousSparring", true);
        SPAR_ATTEMPT_INTERVAL = builder.comment("Larger values mean rarer spar invitations. Personality modifiers still apply.")
                .defineInRange("sparAttemptRandomDivisor", 9, 1, 1000);
        SPAR_COOLDOWN_SECONDS = builder.comment("Cooldown after autonomous spar invitations, including refusals.")
                .defineInRange("sparInvitationCooldownSeconds", 360, 30, 3600);
        AUTO_FRIENDLY_TRAINING = builder.define("autonomousFriendlyTraining", true);
        FRIENDLY_TRAINING_ATTEMPT_INTERVAL = builder.comment("Larger values mean rarer friendly training requests.")
                .defineInRange("friendlyTrainingRandomDivisor", 42, 1, 1000);
        AUTO_SOCIAL_ACTIVITIES = builder.define("autonomousSocialActivities", true);
        SOCIAL_COOLDOWN_SECONDS = builder.comment("Minimum time between recreational activity attempts for a resident.")
                .defineInRange("socialActivityCooldownSeconds", 60, 30, 3600);
        builder.pop();


        builder.push("sparRewards");
        SPAR_WIN_TP = builder.defineInRange("winnerTrainingPoints", 7000, 0, 1_000_000);
        SPAR_LOSE_TP = builder.defineInRange("loserTrainingPoints", 7000, 0, 1_000_000);
        SPAR_WIN_STATS = builder.defineInRange("winnerStatPoints", 4, 0, 100);
        SPAR_LOSE_STATS = builder.defineInRange("loserStatPoints", 2, 0, 100);
        builder.pop();

        // Must run after every define and the final pop, because build freezes the structure of
        // the spec.
        SPEC = builder.build();
    }

    /**
     * Values are only reached through static fields, so the class is never instantiated.
     */
    private VillageCompanionConfig() {}
}
