/*
 * Builds a random plan for a new faction site: a name, a population mix, a shuffled subset of
 * building templates and a starting member count. create draws every choice from the one Random it
 * is given, so the same seed and the same config values give the same plan, as long as the order
 * of draws stays the same. Building limits, member limits, population weights and the tail chance
 * are read from FactionGenerationConfig each time a method runs.
 */
package com.galrinor.faction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public final class FactionSitePlan {
    /**
     * The population categories that rollPopulation picks from, in proportion to their configured
     * weights.
     */
    public enum Population { MIXED, HUMAN_DOMINATED, OTHER_DOMINATED, SAIYAN_DOMINATED }

    /**
     * Result of create; buildings holds an unmodifiable copy of the chosen template names, in
     * shuffled order.
     */
    public record Plan(
            String factionName,
            Population population,
            List<String> buildings,
            int startingMembers
    ) {
    }

    /**
     * Template names that create picks from. The list has five entries, so a configured building
     * count above five makes subList(0, count) in create throw.
     */
    public static final List<String> BUILDINGS = List.of(
            "saiyan_big_house",
            "saiyan_blacksmith_01",
            "saiyan_house",
            "saiyan_house_01",
            "saiyan_tower"
    );

    /**
     * Fixed names, used for one in four generated names; the rest are built from PREFIXES and
     * SUFFIXES.
     */
    public static final List<String> NAMES = List.of(
            "Crimson Comet", "Nova Talons", "Iron Meteor", "Saffron Vanguard",
            "Galactic Hornets", "Thunder Radishes", "Red Nebula", "Solar Spears",
            "Wild Orbit", "Celestial Breakers", "Comet Brigade", "Turtle Crest",
            "Rising Crane", "Jade Fists", "Mountain Lotus", "Amber Sentinels",
            "Dragonfly Dojo", "Crimson Gales", "Sunset Warriors", "Blue Cyclone",
            "Starbound Patrol", "Gravity Guard", "Cosmic Rangers", "Orbit Wardens",
            "Iron Scouters", "Meteor Squadron", "Nebula Watch", "Galaxy Frontier",
            "Stellar Corsairs", "Void Marauders", "Black Comet", "Ashen Syndicate",
            "Silver Fang Crew", "Night Vipers", "Frieza's Remnants", "Frost Claw",
            "Polar Legion", "Glacier Raiders", "Crystal Armada", "Coldstar Guard",
            "Saiyan Thunder", "Verdant Oozaru", "Royal Scouter Corps", "Primal Comets",
            "Tailwind Warriors", "Planetbreakers", "Namekian Grove", "Emerald Dragon Clan",
            "Majin Mischief", "Universe Wanderers", "Solar Force", "Meteor Force",
            "Galactic Force", "Comet Force", "Crimson Force", "Namekian Spirit Force",
            "Frostbite Force", "Saiyan Strike Force", "Majin Star Force", "Dragon Force",
            "Celestial Force", "Silver Scouter Force", "Orbit Force", "Jade Comet Crew",
            "Capsule Vanguard", "Thundervegetable Squad", "Turtle Star Rangers",
            "Nebula Ki Order", "Emerald Meteor Band", "Skybreaker Force",
            "Rival Star Force", "Starshield Force", "Meteor Guard Force",
            "Solar Dragon Force", "Blue Moon Force", "North Kai Force", "Prism Force",
            "Earthrise Force", "Royal Meteor Force", "Crane Fang Force",
            "Desert Force", "Frontier Force", "Thunderbolt Force", "Sunfire Patrol",
            "Spirit Force", "Zenith Force", "Wildfire Force"
    );

    /**
     * With 40 prefixes and 40 suffixes there are 1600 built names. Some of them, such as "Solar
     * Spears", also appear in NAMES.
     */
    private static final String[] PREFIXES = {
            "Radiant", "Obsidian", "Crimson", "Azure", "Golden", "Jade",
            "Ivory", "Thunder", "Silent", "Rising", "Astral", "Lunar",
            "Solar", "Starlit", "Frost", "Wild", "Iron", "Sapphire",
            "Emerald", "Scarlet", "Shadow", "Silver", "Amber", "Cosmic",
            "Dawn", "Twilight", "Storm", "Blazing", "Celestial", "Violet",
            "Verdant", "Ancient", "Royal", "Frontier", "Primal", "Shooting",
            "Glacial", "Desert", "Mountain", "Eternal"
    };

    private static final String[] SUFFIXES = {
            "Blades", "Wardens", "Crusaders", "Guard", "Vanguard", "Alliance",
            "Fangs", "Sentinels", "Patrol", "Scouts", "Rangers", "Legion",
            "Circle", "Brigade", "Order", "Squadron", "Wanderers", "Falcons",
            "Dragons", "Keepers", "Defenders", "Pilgrims", "Fists", "Suns",
            "Stars", "Comets", "Shields", "Knights", "Wolves", "Titans",
            "Lancers", "Corsairs", "Seekers", "Phoenixes", "Raiders",
            "Claws", "Warriors", "Guardians", "Voyagers", "Spears"
    };

    /**
     * nextInt(4) == 0 has a 1 in 4 chance, which picks a fixed name. Otherwise a prefix and a
     * suffix are joined with a space, for example "Azure Wardens". Nothing stops two factions from
     * getting the same name.
     */
    public static String randomFactionName(Random random) {
        if (random.nextInt(4) == 0) return NAMES.get(random.nextInt(NAMES.size()));
        return PREFIXES[random.nextInt(PREFIXES.length)] + " "
                + SUFFIXES[random.nextInt(SUFFIXES.length)];
    }

    /**
     * Static helpers only; no instances.
     */
    private FactionSitePlan() {}

    public static Plan create(Random random) {
        int min = FactionGenerationConfig.MIN_BUILDINGS.get();
        int max = FactionGenerationConfig.MAX_BUILDINGS.get();
        // Clamps a reversed range so the nextInt bound below is at least 1. For example, min 4 and
        // max 2 gives count 2.
        if (min > max) min = max;
        // Uniform in [min, max]; for example, min 2 and max 4 gives 2 + nextInt(3), so 2 to 4
        // buildings.
        int count = min + random.nextInt(max - min + 1);
        List<String> shuffled = new ArrayList<>(BUILDINGS);
        Collections.shuffle(shuffled, random);
        // The bound is clamped to 1..3, so the count is 4 to 6. For example, INITIAL_MAX_MEMBERS
        // 10 gives bound 3 and 4 to 6 members; 5 gives bound 2 and 4 to 5; 3 or less gives bound
        // 1, which always yields 4.
        int members = 4 + random.nextInt(Math.max(1,
                Math.min(3, FactionGenerationConfig.INITIAL_MAX_MEMBERS.get() - 3)));
        // Name and population are drawn after the shuffle and the member roll, and this order of
        // draws fixes which plan a given seed produces.
        return new Plan(randomFactionName(random), rollPopulation(random),
                List.copyOf(shuffled.subList(0, count)), members);
    }

    /**
     * nextDouble lies in [0, 1), so a configured probability of 0 never gives a tail and a
     * probability of 1 always does.
     */
    public static boolean saiyanHasTail(Random random) {
        return random.nextDouble()
                < FactionGenerationConfig.SAIYAN_TAIL_PROBABILITY.get();
    }

    /**
     * Weighted pick over the four categories in declaration order. With weights 2, 3, 1 and 4 the
     * total is 10: rolls 0 to 1 give MIXED, 2 to 4 HUMAN_DOMINATED, 5 OTHER_DOMINATED and 6 to 9
     * SAIYAN_DOMINATED.
     */
    public static Population rollPopulation(Random random) {
        int mixed = FactionGenerationConfig.MIXED_WEIGHT.get();
        int human = FactionGenerationConfig.HUMAN_WEIGHT.get();
        int other = FactionGenerationConfig.OTHER_WEIGHT.get();
        int saiyan = FactionGenerationConfig.SAIYAN_WEIGHT.get();
        int total = mixed + human + other + saiyan;
        // A non-positive total would make nextInt throw, so MIXED is returned instead.
        if (total <= 0) return Population.MIXED;
        int roll = random.nextInt(total);
        if (roll < mixed) return Population.MIXED;
        if (roll < mixed + human) return Population.HUMAN_DOMINATED;
        if (roll < mixed + human + other) return Population.OTHER_DOMINATED;
        return Population.SAIYAN_DOMINATED;
    }
}
