/*
 * Picks a display name for an encounter invader from fixed name pools chosen by matching words in
 * the character's race name, with a separate pattern for majin races.
 */
package com.galrinor.settlement;

import java.util.Locale;

import net.minecraft.util.RandomSource;

public final class SettlementEncounterNames {
    private static final String[] SAIYAN = {"Mato","Radis","Kayle","Matoto","Quash","Gherk","Leeck","Parseri","Seri","Sallot","Sabi","Robi","Karotta","Toma","Rukko","Cabar","Parsa","Zukini","Bokara","Taton","Rota","Nappael","Celra","Rutaba","Kress","Peppra","Okara","Daikon"};
    private static final String[] HUMAN = {"Daru","Joas","Wu Chen","Bunta","Kob","Trough","Pop","June","Nana","Sunda","Lizzie","Pants","Cala","Kenji","Haru","Akira","Rina","Yumi","Tatsu","Ren","Sora","Mika","Junpei","Hiro","Nori","Emi","Kaito","Aiko"};
    private static final String[] NAMEKIAN = {"Kuramu","Toguro","Kon","Paella","Pikkan","Pika","Stropo","Denden","Saonel","Nailo","Kargo","Zuron","Piron","Doremu","Karino","Murei","Pokan","Naruki","Rukon","Tazeno","Gelmu","Noro","Pikkaru","Doron"};
    private static final String[] FROST = {"Kold","Nippy","Chill","Freze","Arctic","Kool","Chilly","Poola","Brizzar","Celsius","Glacius","Frizon","Kryo","Hailor","Frosten","Glazia","Blizzar","Coldra","Vryce","Nival","Icero","Shiver","Boreal","Sleet","Cryon"};
    private static final String[] GLIND = {"Kiru","Tavi","Meow","Eldin","Zerin","Luma","Eryon","Vaelis","Orien","Seryn","Lumiel","Kaelis","Auren","Zayel","Yorin","Elion","Miriel","Thalen","Saelis","Veyron","Aelith"};
    private static final String[] ANDROID = {"Nila","Nira","Axon","Runa","Kira","Velo","Mira","Cellix","Bio-7","Vexel","Genome","Synex","Cytor","Xenocell","Karyon","Bio-12","Genor","Cytex","Nexis","Evolon","Bio-21","Helix"};
    private static final String[] MAJIN_LETTERS = {"F","M","S","D","G","Y","T","Z","B","K","R","N","L","P","V"};
    private SettlementEncounterNames(){}

    public static String randomName(com.dragonminez.common.stats.character.Character character, RandomSource random) {
        // A null character yields an empty race, which matches no pool and ends in the human
        // names.
        String race = character == null ? "" : character.getRaceName().toLowerCase(Locale.ROOT);
        // Majin and buu races get a single letter plus "uu", for example "K" giving "Kuu".
        if (race.contains("majin") || race.contains("buu")) return MAJIN_LETTERS[random.m_188503_(MAJIN_LETTERS.length)] + "uu";
        // Tests run in this order and the first match wins, so a race name containing both
        // "saiyan" and "human" gets saiyan names; unmatched races fall back to human names.
        String[] pool = race.contains("saiyan") ? SAIYAN : race.contains("human") ? HUMAN : race.contains("namek") ? NAMEKIAN
            : race.contains("frost") || race.contains("arcos") ? FROST : race.contains("android") ? ANDROID
            : race.contains("glind") ? GLIND : HUMAN;
        return pool[random.m_188503_(pool.length)];
    }
}
