/*
 * Holds a fixed table of companion techniques, each with its price, resource cost, cooldown,
 * damage scaling and targeting rules, and looks entries up by id. The table is built once with
 * List.of, so it cannot change at runtime and holds no nulls. Lookups scan it in order and return
 * the first entry whose id matches, so ids are expected to be distinct. Callers get either the
 * whole list, or one entry or null.
 */
package com.galrinor.combat;

import java.util.List;
import java.util.Locale;

public final class CompanionTechniqueCatalog {
    /**
     * Chooses which pool a technique draws from; in the table every Strike entry uses STAMINA and
     * every other entry uses KI.
     */
    public enum ResourceType {
        KI,
        STAMINA
    }

    /**
     * resourcePercent is a fraction, so 0.30F means 30 percent. In most entries
     * minimumResourceCost is 20 times that fraction, e.g. 0.30F with 6.0F, but galick_gun pairs
     * 0.425F with 8.0F. Every entry with requiresTarget false has maxRange 0.0, every targeted KI
     * entry has 48.0 and every STAMINA entry has 12.0.
     */
    public record Entry(
            String techniqueId,
            String displayName,
            String typeLabel,
            int price,
            ResourceType resourceType,
            float resourcePercent,
            float minimumResourceCost,
            long cooldownTicks,
            float damageMultiplier,
            boolean requiresTarget,
            double maxRange) {
    }

    /**
     * List order is what getAll returns and is sorted by neither price nor id; for example,
     * heat_dome at 3500 comes after soul_punisher at 25000.
     */
    private static final List<Entry> ENTRIES = List.of(
            new Entry("ki_barrage", "Ki Barrage", "Barrage", 1000, ResourceType.KI, 0.30F, 6.0F,
                    100L, 1.4F, true, 48.0),
            new Entry("masenko", "Masenko", "Wave", 1500, ResourceType.KI, 0.35F, 7.0F, 100L, 1.8F, true, 48.0),
            new Entry("kamehameha", "Kamehameha", "Wave", 2000, ResourceType.KI, 0.40F, 8.0F, 120L, 2.0F, true, 48.0),
            new Entry("galick_gun", "Galick Gun", "Wave", 2000, ResourceType.KI, 0.425F, 8.0F, 120L, 2.1F, true, 48.0),
            new Entry("taiyoken", "Solar Flare", "Area", 2000, ResourceType.KI, 0.25F, 5.0F, 140L, 0.5F, false, 0.0),
            new Entry("death_beam", "Death Beam", "Laser", 2500, ResourceType.KI, 0.25F, 5.0F, 80L, 1.4F, true, 48.0),
            new Entry("fake_moon", "Fake Moon", "Medium Ball", 3000, ResourceType.KI, 0.35F, 7.0F, 200L, 0.5F, false, 0.0),
            new Entry("kienzan", "Kienzan", "Disk", 3000, ResourceType.KI, 0.35F, 7.0F, 120L, 2.0F, true, 48.0),
            new Entry("makkanko", "Special Beam Cannon", "Beam", 3500, ResourceType.KI, 0.50F, 10.0F, 160L, 2.5F, true, 48.0),
            new Entry("burning_attack", "Burning Attack", "Medium Ball", 3500, ResourceType.KI, 0.45F, 9.0F, 140L, 2.0F, true, 48.0),
            new Entry("big_bang", "Big Bang Attack", "Medium Ball", 4000, ResourceType.KI, 0.50F, 10.0F, 160L, 2.4F, true, 48.0),
            new Entry("sokidan", "Spirit Ball", "Medium Ball", 4000, ResourceType.KI, 0.40F, 8.0F, 120L, 2.0F, true, 48.0),
            new Entry("kienzan_doble", "Double Kienzan", "Disk", 4000, ResourceType.KI, 0.50F, 10.0F, 160L, 2.3F, true, 48.0),
            new Entry("emperor_death_beam", "Emperor's Death Beam", "Barrage", 5000, ResourceType.KI, 0.60F, 12.0F,
                    180L, 2.7F, true, 48.0),
            new Entry("final_flash", "Final Flash", "Wave", 5000, ResourceType.KI, 0.65F, 13.0F, 200L, 3.0F, true, 48.0),
            new Entry("spiritbomb", "Spirit Bomb", "Giant Ball", 10000, ResourceType.KI, 0.80F, 16.0F, 300L,
                    3.6F, true, 48.0),
            new Entry("supernova", "Supernova", "Giant Ball", 12000, ResourceType.KI, 0.85F, 17.0F, 320L,
                    3.8F, true, 48.0),
            new Entry("supernova_cooler", "Supernova (Cooler)", "Giant Ball", 15000, ResourceType.KI, 0.90F, 18.0F,
                    360L, 4.0F, true, 48.0),
            new Entry("final_explosion", "Final Explosion", "Explosion", 20000, ResourceType.KI, 1.00F, 20.0F,
                    400L, 4.5F, false, 0.0),
            new Entry("soul_punisher", "Soul Punisher", "Medium Ball", 25000, ResourceType.KI, 0.75F, 15.0F,
                    260L, 3.4F, true, 48.0),
            new Entry("heat_dome", "Heat Dome Attack", "Wave", 3500, ResourceType.KI, 0.45F, 9.0F, 140L, 2.2F, true, 48.0),
            new Entry("kikoho", "Tri-Beam", "Wave", 3500, ResourceType.KI, 0.50F, 10.0F, 150L, 2.3F, true, 48.0),
            new Entry("neo_kikoho", "Neo Tri-Beam", "Wave", 5500, ResourceType.KI, 0.65F, 13.0F, 200L, 3.0F, true, 48.0),
            new Entry("dodonpa", "Dodon Ray", "Laser", 1800, ResourceType.KI, 0.30F, 6.0F, 90L, 1.6F, true, 48.0),
            new Entry("mouth_blast", "Mouth Blast", "Wave", 3000, ResourceType.KI, 0.40F, 8.0F, 120L, 1.9F, true, 48.0),
            new Entry("assault_rain", "Assault Rain", "Barrage", 6500, ResourceType.KI, 0.65F, 13.0F, 220L, 2.9F, true, 48.0),
            new Entry("blaster_meteor", "Blaster Meteor", "Barrage", 7500, ResourceType.KI, 0.70F, 14.0F, 230L, 3.1F, true, 48.0),
            new Entry("kill_driver", "Kill Driver", "Disk", 5000, ResourceType.KI, 0.55F, 11.0F, 180L, 2.6F, true, 48.0),
            new Entry("hellzone_grenade", "Hellzone Grenade", "Barrage", 7000, ResourceType.KI, 0.70F, 14.0F,
                    230L, 3.1F, true, 48.0),
            new Entry("meteor", "Meteor", "Strike", 3000, ResourceType.STAMINA, 0.30F, 6.0F, 80L, 2.0F, true, 12.0),
            new Entry("wolf_fang", "Wolf Fang", "Strike", 3500, ResourceType.STAMINA, 0.25F, 5.0F, 60L, 1.8F, true, 12.0),
            new Entry("kaioken_attack", "Kaioken Attack", "Strike", 5000, ResourceType.STAMINA, 0.40F, 8.0F, 120L,
                    2.4F, true, 12.0),
            new Entry("dragon_fist", "Dragon Fist", "Strike", 6000, ResourceType.STAMINA, 0.50F, 10.0F, 160L,
                    3.0F, true, 12.0),
            new Entry("deadly_dance", "Deadly Dance", "Strike", 8000, ResourceType.STAMINA, 0.45F, 9.0F, 140L,
                    2.7F, true, 12.0),
            new Entry("super_god_fist", "Super God Fist", "Strike", 10000, ResourceType.STAMINA, 0.55F, 11.0F,
                    180L, 3.2F, true, 12.0),
            new Entry("deadly_dance_vegetto", "Deadly Dance (Vegetto)", "Strike", 12000, ResourceType.STAMINA, 0.60F,
                    12.0F, 200L, 3.6F, true, 12.0),
            new Entry("oozaru_fist", "Oozaru Fist", "Strike", 15000, ResourceType.STAMINA, 0.70F, 14.0F, 240L,
                    4.0F, true, 12.0));

    /**
     * Only static members are used, so the class cannot be instantiated.
     */
    private CompanionTechniqueCatalog() {
    }

    /**
     * Returns the shared list itself; because it comes from List.of it is unmodifiable, and any
     * add or remove throws UnsupportedOperationException.
     */
    public static List<Entry> getAll() {
        return ENTRIES;
    }

    public static Entry findTechnique(String techniqueId) {
        // Null, empty and whitespace-only ids all return null rather than throwing.
        if (techniqueId == null || techniqueId.isBlank()) {
            return null;
        }

        // Trimming and lowercasing with Locale.ROOT let " Kamehameha " match "kamehameha" whatever
        // the default locale, avoiding case-mapping quirks such as the Turkish dotless i.
        String normalized = techniqueId.trim().toLowerCase(Locale.ROOT);
        for (Entry entry : ENTRIES) {
            if (entry.techniqueId().equals(normalized)) {
                return entry;
            }
        }

        // A linear scan over all 37 entries found no match, so callers must handle null.
        return null;
    }
}
