// Stand-in for DragonMineZ's ConfigManager (race, class, form, combat and server settings).
package com.dragonminez.common.config;

import com.dragonminez.common.stats.techniques.KiAttackData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ConfigManager {
    /** The stand-in's own data file (classpath resource, or the file under stubs/resources). */
    public static final String RESOURCE = "/dragonminez-standin/config.json";

    static final class RaceEntry {
        RaceCharacterConfig character;
        RaceStatsConfig stats;
        LinkedHashMap<String, FormConfig> forms;
    }

    static final class Data {
        LinkedHashMap<String, RaceEntry> races;
        LinkedHashMap<String, FormConfig> stackForms;
        CombatConfig combat;
        GeneralServerConfig server;
        LinkedHashMap<String, Double> tpBoosts;
        LinkedHashMap<String, KiAttackData> techniques;
        LinkedHashMap<String, TournamentDefinition> tournaments;
    }

    private static Data data;

    private ConfigManager() {}

    private static synchronized Data data() {
        if (data == null) {
            try (Reader reader = open()) {
                data = new Gson().fromJson(reader, Data.class);
            } catch (Exception e) {
                throw new IllegalStateException("DragonMineZ stand-in: cannot read " + RESOURCE, e);
            }
            data.races.forEach((race, entry) -> {
                if (entry.forms == null) entry.forms = new LinkedHashMap<>();
                entry.forms.forEach((group, cfg) -> cfg.setGroupName(group));
            });
            if (data.stackForms == null) data.stackForms = new LinkedHashMap<>();
            data.stackForms.forEach((group, cfg) -> cfg.setGroupName(group));
        }
        return data;
    }

    private static Reader open() throws java.io.IOException {
        InputStream in = ConfigManager.class.getResourceAsStream(RESOURCE);
        if (in == null) {
            Path file = Path.of("stubs/resources" + RESOURCE);
            if (!Files.exists(file)) file = Path.of("/work/main/stubs/resources" + RESOURCE);
            in = Files.newInputStream(file);
        }
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    private static RaceEntry race(String race) {
        return race == null ? null : data().races.get(race.toLowerCase(Locale.ROOT));
    }

    public static List<String> getLoadedRaces() {
        return new ArrayList<>(data().races.keySet());
    }

    public static RaceCharacterConfig getRaceCharacter(String race) {
        RaceEntry entry = race(race);
        return entry == null ? null : entry.character;
    }

    public static RaceStatsConfig getRaceStats(String race) {
        RaceEntry entry = race(race);
        return entry == null ? null : entry.stats;
    }

    public static Map<String, FormConfig> getAllFormsForRace(String race) {
        RaceEntry entry = race(race);
        return entry == null ? new LinkedHashMap<>() : entry.forms;
    }

    public static Map<String, FormConfig> getAllStackForms() {
        return data().stackForms;
    }

    public static FormConfig getFormGroup(String race, String group) {
        if (group == null) return null;
        FormConfig cfg = getAllFormsForRace(race).get(group);
        return cfg != null ? cfg : data().stackForms.get(group);
    }

    public static FormConfig getStackFormGroup(String group) {
        return group == null ? null : data().stackForms.get(group);
    }

    public static CombatConfig getCombatConfig() {
        return data().combat;
    }

    public static GeneralServerConfig getServerConfig() {
        return data().server;
    }

    /** Multiplier the stand-in applies to TP gained from one source (1.0 when the file names none). */
    public static double getTpBoost(TpSource source) {
        Double boost = data().tpBoosts == null ? null : data().tpBoosts.get(source.name());
        return boost == null ? 1.0 : boost;
    }

    public static Map<String, KiAttackData> getTechniques() {
        return data().techniques == null ? new LinkedHashMap<>() : data().techniques;
    }

    public static TournamentDefinition getTournament(String id) {
        return data().tournaments == null || id == null ? null : data().tournaments.get(id);
    }
}
