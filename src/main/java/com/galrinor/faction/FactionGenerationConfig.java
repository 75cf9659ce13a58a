/*
 * Declares the Forge config spec for faction settlement generation, built once in the static
 * initializer. Other code reads the exposed value handles.
 */
package com.galrinor.faction;

import net.minecraftforge.common.ForgeConfigSpec;

public final class FactionGenerationConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue ENABLED;
    public static final ForgeConfigSpec.IntValue MIN_BUILDINGS;
    public static final ForgeConfigSpec.IntValue MAX_BUILDINGS;
    public static final ForgeConfigSpec.IntValue INITIAL_MAX_MEMBERS;
    public static final ForgeConfigSpec.IntValue MIXED_WEIGHT;
    public static final ForgeConfigSpec.IntValue HUMAN_WEIGHT;
    public static final ForgeConfigSpec.IntValue OTHER_WEIGHT;
    public static final ForgeConfigSpec.IntValue SAIYAN_WEIGHT;
    public static final ForgeConfigSpec.IntValue HOSTILE_PERCENT;
    public static final ForgeConfigSpec.IntValue ENEMY_PERCENT;
    public static final ForgeConfigSpec.DoubleValue SAIYAN_TAIL_PROBABILITY;
    public static final ForgeConfigSpec.IntValue MIN_SETTLEMENT_DISTANCE;

    static {
        // Keys are nested by push and pop: factions, factions.generationWeights and
        // factions.startingStandings. The tail probability is defined after popping back into
        // factions.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.push("factions");
        ENABLED = builder.define("enabled", true);
        // The minimum and maximum building counts are each checked only against 3..5 on their own;
        // the spec does not relate the two.
        MIN_BUILDINGS = builder.defineInRange("minimumBuildings", 3, 3, 5);
        MAX_BUILDINGS = builder.defineInRange("maximumBuildings", 5, 3, 5);
        INITIAL_MAX_MEMBERS = builder.defineInRange("maximumStartingMembers", 6, 4, 6);
        MIN_SETTLEMENT_DISTANCE = builder.defineInRange("minimumSettlementDistance", 500, 128, 4000);
        builder.push("generationWeights");
        // The default weights add up to 100, so mixed settlements start at 60 of every 100.
        MIXED_WEIGHT = builder.defineInRange("mixed", 60, 0, 1000);
        HUMAN_WEIGHT = builder.defineInRange("humanDominated", 20, 0, 1000);
        OTHER_WEIGHT = builder.defineInRange("otherRaceDominated", 15, 0, 1000);
        SAIYAN_WEIGHT = builder.defineInRange("saiyanDominated", 5, 0, 1000);
        builder.pop();
        builder.push("startingStandings");
        // Each percentage is limited to 0..100 on its own.
        HOSTILE_PERCENT = builder.defineInRange("hostilePercent", 12, 0, 100);
        ENEMY_PERCENT = builder.defineInRange("enemyPercent", 3, 0, 100);
        builder.pop();
        SAIYAN_TAIL_PROBABILITY = builder.defineInRange("saiyanTailProbability", 0.5D, 0.0D, 1.0D);
        builder.pop();
        // SPEC is built last, after every value handle has been defined on the builder.
        SPEC = builder.build();
    }

    private FactionGenerationConfig() {}
}
