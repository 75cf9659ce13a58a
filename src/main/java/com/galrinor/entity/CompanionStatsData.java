/*
 * Tracks a companion's six base stats (STR, SKP, RES, VIT, PWR, ENE), its Training Point balance,
 * its form skill levels and its unlocked ki techniques, and turns them into combat values and a
 * Battle Power figure. initializeFromCharacter seeds the stats once from the race/class config and
 * caches the race/class stat scaling. Later raises come from grantFriendlyTrainingStat,
 * boostEncounterResistance or purchaseStatIncrease. Purchases are capped by server-config limits
 * and priced point by point along a cost curve that starts at the current total, and the summed
 * cost is taken from the TP balance. save and load round-trip the whole state through a
 * CompoundTag.
 */
package com.galrinor.entity;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.config.RaceStatsConfig;
import com.dragonminez.common.stats.character.Character;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;

/**
 * Data holder for companion stats. Base stats are initialized from the
 * race/class config and can be raised within configurable maximum values and
 * total-stat caps, paid for with recursive Training Point costs. Derived
 * combat values apply the race/class stat scaling and, while a form is
 * active, the form multipliers.
 */
public final class CompanionStatsData {
    private static final String TAG_INITIALIZED = "Initialized";
    private static final String TAG_STR = "STR";
    private static final String TAG_SKP = "SKP";
    private static final String TAG_RES = "RES";
    private static final String TAG_VIT = "VIT";
    private static final String TAG_PWR = "PWR";
    private static final String TAG_ENE = "ENE";
    private static final String TAG_TP = "TP";
    private static final String TAG_FORM_SKILL_LEVELS = "FormSkillLevels";
    private static final String TAG_KI_TECHNIQUES = "KiTechniques";
    private static final String TAG_SCALING_INITIALIZED = "ScalingInitialized";
    private static final String TAG_SCALING_STR = "ScalingSTR";
    private static final String TAG_SCALING_SKP = "ScalingSKP";
    private static final String TAG_SCALING_STM = "ScalingSTM";
    private static final String TAG_SCALING_DEF = "ScalingDEF";
    private static final String TAG_SCALING_VIT = "ScalingVIT";
    private static final String TAG_SCALING_PWR = "ScalingPWR";
    private static final String TAG_SCALING_ENE = "ScalingENE";
    // Fixed constants of the Training Point cost curve.
    private static final double STAT_COST_PER_POINT = 1.25;
    /**
     * The knee of the cost curve sits at 5% of the configured total-stat cap. With a per-stat max
     * of 1000 the cap is 6000, so the knee falls at 300 total stats.
     */
    private static final double STAT_COST_LATE_KNEE_FRACTION = 0.05;
    /**
     * Past the knee, cost grows with the ratio to the knee raised to this power, so each extra
     * point gets cheaper relative to linear pricing.
     */
    private static final double STAT_COST_LATE_EXPONENT = 0.7;

    /**
     * Set only once, by a successful initializeFromCharacter or by load. While it is true, later
     * calls to initializeFromCharacter return at once and leave purchased stats untouched.
     */
    private boolean initialized;
    private int strength;
    private int strikePower;
    private int resistance;
    private int vitality;
    private int power;
    private int energy;
    /**
     * Kept as a double so fractional TP income can build up. setTrainingPoints and purchases keep
     * it at zero or above.
     */
    private double trainingPoints;
    /**
     * Keys are lowercased group/form names and every stored level is positive. A level that drops
     * to zero removes the key instead.
     */
    private final Map<String, Integer> formSkillLevels = new LinkedHashMap<>();
    /**
     * Entries are stored trimmed and lowercased, so lookups that normalize the same way match
     * whatever casing the caller uses.
     */
    private final Set<String> unlockedKiTechniques = new LinkedHashSet<>();

    // Cached stat scaling (computed once from race/class config)
    private boolean scalingInitialized;
    /**
     * These values are meaningful only while scalingInitialized is true. Until then getStatScaling
     * reads the config live for each call.
     */
    private double strengthScaling;
    private double strikePowerScaling;
    private double staminaScaling;
    private double defenseScaling;
    private double vitalityScaling;
    private double kiPowerScaling;
    private double energyScaling;

    // Battle Power formula: BP = B * (PhysicalPower / K) ^ E
    private static final double BP_K = 100.0;
    /**
     * B in the formula: the Battle Power produced when the weighted stat sum equals BP_K exactly.
     */
    private static final double BP_REFERENCE_VALUE = 1200.0;
    private static final double BP_CURVE_EXPONENT = 1.2;
    private static final double SUPPORT_STAT_BP_WEIGHT = 0.5;

    public boolean isInitialized() {
        return initialized;
    }

    public void initializeFromCharacter(Character character) {
        // A companion that is already initialized is never re-seeded, so stats that were trained
        // or bought survive repeated calls.
        if (initialized || character == null) {
            return;
        }

        String race = character.getRace();
        String characterClass = character.getCharacterClass();
        if (race == null || race.isBlank()) {
            // A blank or missing race falls back to human, and a blank class falls back to
            // warrior. Both are passed to the config lookup as given, without lowercasing.
            race = "human";
        }
        if (characterClass == null || characterClass.isBlank()) {
            characterClass = "warrior";
        }

        RaceStatsConfig raceStats = ConfigManager.getRaceStats(race);
        // If the race or class bucket is missing, the method returns with initialized still false,
        // so a later call can retry.
        if (raceStats == null) {
            return;
        }

        RaceStatsConfig.ClassStats classStats = raceStats.getClassStats(characterClass);
        if (classStats == null || classStats.getBaseStats() == null) {
            return;
        }

        RaceStatsConfig.BaseStats baseStats = classStats.getBaseStats();
        this.strength = safeStat(baseStats.getStrength());
        this.strikePower = safeStat(baseStats.getStrikePower());
        this.resistance = safeStat(baseStats.getResistance());
        this.vitality = safeStat(baseStats.getVitality());
        this.power = safeStat(baseStats.getKiPower());
        this.energy = safeStat(baseStats.getEnergy());

        this.trainingPoints = 0.0;
        this.initialized = true;
        // Caching here pins the scaling to the race/class bucket at creation. After this,
        // getStatScaling stops consulting the character's config.
        refreshStatScaling(character); // Cache scaling
    }

    private static int safeStat(Integer value) {
        // A null config value counts as 0 and negatives are floored to 0.
        return Math.max(0, value == null ? 0 : value);
    }

    public void boostEncounterResistance(double percent) {
        // percent is a fraction, not a whole percentage. Zero, negative, NaN and infinite values
        // are ignored.
        if (percent <= 0.0 || !Double.isFinite(percent)) {
            return;
        }
        // Rounds up and grants at least one point. With resistance 40 and percent 0.1 the bonus is
        // ceil(4.0) = 4; with resistance 5 it is ceil(0.5) = 1; with resistance 0 it is still 1.
        // No stat cap is checked here.
        int bonus = Math.max(1, (int) Math.ceil(resistance * percent));
        resistance = safeAdd(resistance, bonus);
    }

    /**
     * Raises one base stat by exactly one point from a successful training
     * encounter, within the configured stat caps.
     *
     * @return 1 when the stat changed, 0 when capped or for unsupported/invalid stat names.
     */
    public int grantFriendlyTrainingStat(String stat) {
        // This cap check runs first, and it also returns 0 for null or unknown stat names. That is
        // why the toUpperCase call below is never reached with null.
        if (getMaxAllowedIncreaseForStat(stat, 1) < 1) {
            return 0;
        }
        switch (stat.toUpperCase(Locale.ROOT)) {
            case TAG_STR -> strength = safeAdd(strength, 1);
            case TAG_SKP -> strikePower = safeAdd(strikePower, 1);
            case TAG_RES -> resistance = safeAdd(resistance, 1);
            case TAG_VIT -> vitality = safeAdd(vitality, 1);
            case TAG_PWR -> power = safeAdd(power, 1);
            case TAG_ENE -> energy = safeAdd(energy, 1);
            default -> {
                return 0;
            }
        }
        return 1;
    }

    public int getStrength() { return strength; }
    public int getStrikePower() { return strikePower; }
    public int getResistance() { return resistance; }
    public int getVitality() { return vitality; }
    public int getPower() { return power; }
    public int getEnergy() { return energy; }

    public double getTrainingPoints() { return trainingPoints; }

    public void setTrainingPoints(double value) {
        // Negative inputs clamp the balance to 0.
        trainingPoints = Math.max(0.0, value);
    }

    public void addTrainingPoints(double value) {
        // Zero, negative and NaN amounts are ignored, so this can only increase the balance.
        if (value > 0) {
            trainingPoints += value;
        }
    }

    public boolean hasKiTechnique(String techniqueId) {
        if (techniqueId == null || techniqueId.isBlank()) {
            return false;
        }
        return unlockedKiTechniques.contains(normalizeTechniqueId(techniqueId));
    }

    public void unlockKiTechnique(String techniqueId) {
        if (techniqueId == null || techniqueId.isBlank()) {
            return;
        }
        unlockedKiTechniques.add(normalizeTechniqueId(techniqueId));
    }

    public Set<String> getUnlockedKiTechniques() {
        // Hands back a copy, so callers cannot change the unlocked set without going through
        // unlockKiTechnique.
        return new LinkedHashSet<>(unlockedKiTechniques);
    }

    private static String normalizeTechniqueId(String techniqueId) {
        return techniqueId.trim().toLowerCase(Locale.ROOT);
    }

    public int getFormSkillLevel(String groupForm) {
        if (groupForm == null || groupForm.isBlank()) {
            return 0;
        }
        // The key is lowercased to match setFormSkillLevel and load. An unknown group/form reads
        // as 0.
        return Math.max(0, formSkillLevels.getOrDefault(groupForm.toLowerCase(Locale.ROOT), 0));
    }

    public void setFormSkillLevel(String groupForm, int level) {
        if (groupForm == null || groupForm.isBlank()) {
            return;
        }
        String normalized = groupForm.toLowerCase(Locale.ROOT);
        int safeLevel = Math.max(0, level);
        // A level of zero or below removes the entry rather than storing 0, which keeps the map to
        // positive levels only.
        if (safeLevel <= 0) {
            formSkillLevels.remove(normalized);
            return;
        }
        int current = formSkillLevels.getOrDefault(normalized, 0);
        // Levels only go up. Setting 3 over a stored 5 keeps 5, so this cannot be used to lower a
        // level.
        formSkillLevels.put(normalized, Math.max(current, safeLevel));
    }

    public Map<String, Integer> getFormSkillLevelsSnapshot() {
        return new LinkedHashMap<>(formSkillLevels);
    }

    public int getTotalStats() {
        // The sum is taken in long so six large stats cannot wrap, then clamped into the int
        // range.
        long sum = (long) strength + strikePower + resistance + vitality + power + energy;
        if (sum >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) Math.max(0, sum);
    }

    // ── Battle Power formula helpers ───────────────────────────────────

    /** Magnitude: main-stat weighted power with stat scaling applied (strength/skill/defense/ki). */
    public float getBattlePower(Character character) {
        double exact = getBattlePowerExact(character);
        // Narrows to float and saturates at Float.MAX_VALUE instead of producing float infinity.
        return exact >= Float.MAX_VALUE ? Float.MAX_VALUE : (float) exact;
    }

    public double getBattlePowerExact(Character character) {
        if (character == null) {
            return 0.0D;
        }

        // Strength, strike power, resistance (read through the DEF scaling and DEF form
        // multiplier) and ki power each count at full weight. Every term is stat × scaling × form
        // multiplier.
        double weighted = (double) strength * getStatScaling(character, TAG_STR) * getFormMultiplier(character, TAG_STR)
            + (double) strikePower * getStatScaling(character, TAG_SKP) * getFormMultiplier(character, TAG_SKP)
            + (double) resistance * getStatScaling(character, "DEF") * getFormMultiplier(character, "DEF")
            + (double) power * getStatScaling(character, "PWR") * getFormMultiplier(character, "PWR");

        // Support stats count at half weight.
        weighted += SUPPORT_STAT_BP_WEIGHT * (
            (double) vitality * getStatScaling(character, "VIT") * getFormMultiplier(character, "VIT")
                + (double) energy * getStatScaling(character, "ENE") * getFormMultiplier(character, "ENE"));

        // A NaN, infinite or non-positive weighted sum yields 0, so Math.pow below never gets a
        // bad base.
        if (Double.isNaN(weighted) || Double.isInfinite(weighted) || weighted <= 0.0) {
            return 0.0D;
        }

        // With weighted 100 the result is 1200 × 1^1.2 = 1200. With weighted 200 it is 1200 ×
        // 2^1.2 ≈ 2757, so doubling the stats gives a little more than double the Battle Power.
        double finalPower = BP_REFERENCE_VALUE * Math.pow(weighted / BP_K, BP_CURVE_EXPONENT);
        if (Double.isNaN(finalPower) || finalPower <= 0.0D) {
            return 0.0D;
        }

        // An overflow to infinity is reported as Double.MAX_VALUE.
        return Double.isInfinite(finalPower) ? Double.MAX_VALUE : finalPower;
    }

    /** Get the current form's multiplier for a stat key. Returns 1.0 if no form active. */
    public double getFormMultiplier(Character character, String statKey) {
        // Without a character, a stat key or an active form, stats pass through unscaled.
        if (character == null || statKey == null || !character.hasActiveForm()) return 1.0;
        FormConfig.FormData fd = character.getActiveFormData();
        if (fd == null) return 1.0;

        double baseMul = switch (statKey.toUpperCase(java.util.Locale.US)) {
            case TAG_STR -> fd.getStrMultiplier();
            case TAG_SKP -> fd.getSkpMultiplier();
            case "STM" -> fd.getStmMultiplier();
            case "DEF" -> fd.getDefMultiplier();
            // RES averages the defense and stamina multipliers.
            case TAG_RES -> (fd.getDefMultiplier() + fd.getStmMultiplier()) / 2.0;
            case TAG_VIT -> fd.getVitMultiplier();
            case TAG_PWR -> fd.getPwrMultiplier();
            case TAG_ENE -> fd.getEneMultiplier();
            default -> 1.0;
        };

        // A non-finite or non-positive configured multiplier is treated as 1.0, so a bad form
        // entry cannot zero out or invert a stat.
        if (!Double.isFinite(baseMul) || baseMul <= 0.0) {
            return 1.0;
        }

        // Mastery stays at 0 unless the active group and form are both named. Mastery 0 leaves the
        // base multiplier unchanged.
        double currentMastery = 0.0D;
        String group = character.getActiveFormGroup();
        String form = character.getActiveForm();
        if (group != null && !group.isBlank() && form != null && !form.isBlank()) {
            currentMastery = character.getFormMasteries().getMastery(group, form);
        }

        double maxMastery = fd.getMaxMastery();
        double maxStatsMultiplier = fd.getMaxStatsMultiplier();
        // Only boosting multipliers (above 1.0) grow with mastery. Multipliers at or below 1.0
        // stay as configured. Example: base 2.0, mastery 50 of 100, max stats multiplier 1.5 gives
        // progress 0.5, factor 1.25 and result 2.5.
        if (baseMul > 1.0 && maxMastery > 0.0) {
            // Progress is clamped to 0..1, so mastery beyond the maximum never pushes the factor
            // past maxStatsMultiplier.
            double progress = Math.max(0.0, Math.min(1.0, currentMastery / maxMastery));
            double masteryFactor = 1.0 + progress * (maxStatsMultiplier - 1.0);
            baseMul *= masteryFactor;
        }

        return baseMul;
    }

    public boolean hasActiveFormMultiplier(Character character) {
        return character != null && character.hasActiveForm() && character.getActiveFormData() != null;
    }

    /** Re-read stat scaling from the race/class config and cache it when one is configured. */
    public void refreshStatScaling(Character character) {
        RaceStatsConfig.StatScaling scaling = resolveConfiguredScaling(character);
        // When no bucket has a non-zero scaling value, any earlier cache and the
        // scalingInitialized flag are left as they are.
        if (scaling == null || !hasMeaningfulScaling(scaling)) {
            return;
        }

        this.strengthScaling = scaling.getStrengthScaling();
        this.strikePowerScaling = scaling.getStrikePowerScaling();
        this.staminaScaling = scaling.getStaminaScaling();
        this.defenseScaling = scaling.getDefenseScaling();
        this.vitalityScaling = scaling.getVitalityScaling();
        this.kiPowerScaling = scaling.getKiPowerScaling();
        this.energyScaling = scaling.getEnergyScaling();
        this.scalingInitialized = true;
    }

    /** Get the stat scaling multiplier from the configured race/class bucket. */
    public double getStatScaling(Character character, String statKey) {
        if (statKey == null) return 1.0;

        // Prefer the cached scaling; otherwise read the config, falling back to 1.0.
        if (scalingInitialized) return getCachedScaling(statKey);

        // Without a cache the config is resolved on every call. A missing or all-zero scaling
        // gives 1.0 for every stat key.
        RaceStatsConfig.StatScaling scaling = resolveConfiguredScaling(character);
        if (scaling == null || !hasMeaningfulScaling(scaling)) {
            return 1.0;
        }
        // The key is mapped the same way as in getCachedScaling, so RES and DEF share the defense
        // scaling.
        return getScalingValue(scaling, statKey);
    }

    private RaceStatsConfig.StatScaling resolveConfiguredScaling(Character character) {
        if (character == null) {
            return null;
        }

        String charClass = character.getCharacterClass();
        if (charClass == null || charClass.isBlank()) {
            // Unlike initializeFromCharacter, the class name here is lowercased before lookup.
            charClass = "warrior";
        }
        charClass = charClass.toLowerCase(Locale.ROOT);

        // The race name is tried first and then the race ID. The first bucket whose scaling has
        // any non-zero value wins, and every candidate that is null, blank or unconfigured is
        // skipped.
        String[] raceCandidates = new String[] { character.getRaceName(), character.getRace() };
        for (String rn : raceCandidates) {
            if (rn == null || rn.isBlank()) {
                continue;
            }
            String raceKey = rn.toLowerCase(Locale.ROOT);
            RaceStatsConfig raceConfig = ConfigManager.getRaceStats(raceKey);
            if (raceConfig == null) {
                continue;
            }

            RaceStatsConfig.ClassStats cs = raceConfig.getClassStats(charClass);
            if (cs == null) {
                continue;
            }

            RaceStatsConfig.StatScaling scaling = cs.getStatScaling();
            if (scaling != null && hasMeaningfulScaling(scaling)) {
                return scaling;
            }
        }
        return null;
    }

    private static boolean hasMeaningfulScaling(RaceStatsConfig.StatScaling scaling) {
        if (scaling == null) {
            return false;
        }
        // A scaling block counts as configured when at least one of its seven values is non-zero.
        return scaling.getStrengthScaling() != 0.0
            || scaling.getStrikePowerScaling() != 0.0
            || scaling.getStaminaScaling() != 0.0
            || scaling.getDefenseScaling() != 0.0
            || scaling.getVitalityScaling() != 0.0
            || scaling.getKiPowerScaling() != 0.0
            || scaling.getEnergyScaling() != 0.0;
    }

    private double getCachedScaling(String statKey) {
        return switch (statKey.toUpperCase(java.util.Locale.US)) {
            case TAG_STR -> strengthScaling;
            case TAG_SKP -> strikePowerScaling;
            case "STM" -> staminaScaling;
            // RES and DEF read the same cached defense scaling. An unknown key scales by 1.0.
            case "DEF", "RES" -> defenseScaling;
            case TAG_VIT -> vitalityScaling;
            case TAG_PWR -> kiPowerScaling;
            case TAG_ENE -> energyScaling;
            default -> 1.0;
        };
    }

    private static double getScalingValue(RaceStatsConfig.StatScaling scaling, String statKey) {
        return switch (statKey.toUpperCase(java.util.Locale.US)) {
            case TAG_STR -> scaling.getStrengthScaling();
            case TAG_SKP -> scaling.getStrikePowerScaling();
            case "STM" -> scaling.getStaminaScaling();
            case "DEF", "RES" -> scaling.getDefenseScaling();
            case TAG_VIT -> scaling.getVitalityScaling();
            case TAG_PWR -> scaling.getKiPowerScaling();
            case TAG_ENE -> scaling.getEnergyScaling();
            default -> 1.0;
        };
    }

    // ── Derived combat values ──

    /**
     * Melee damage = 1 + strengthStat * STR scaling * form multiplier.
     */
    public double getMeleeDamage(Character character) {
        // The leading 1.0 means zero strength still deals 1 damage.
        return 1.0 + (double) strength * getStatScaling(character, TAG_STR)
            * getFormMultiplier(character, TAG_STR);
    }

    /**
     * Strike damage is driven by strike power with a quarter-weight
     * contribution from Strength.
     */
    public double getStrikeDamage(Character character) {
        double strikeComponent = (double) strikePower * getStatScaling(character, TAG_SKP)
            * getFormMultiplier(character, TAG_SKP);
        double strengthComponent = (double) strength * getStatScaling(character, TAG_STR)
            * getFormMultiplier(character, TAG_STR) * 0.25;
        // Example with all scaling and form multipliers at 1.0: strike power 40 and strength 20
        // give 1 + 40 + 20 × 0.25 = 46.
        return 1.0 + strikeComponent + strengthComponent;
    }

    /**
     * Stamina spent per landed attack, scaled by the stamina drain multipliers
     * of the active form and stack form.
     */
    public double getStaminaPerHit(Character character) {
        double meleeDamage = getMeleeDamage(character);
        // The ratio comes from the combat config and the result is rounded up to a whole number.
        // For example, melee damage 12.3 with ratio 0.5 gives ceil(6.15) = 7.
        int baseStaminaPerHit = (int) Math.ceil(meleeDamage
            * ConfigManager.getCombatConfig().getStaminaConsumptionRatio());
        double totalDrainMul = 1.0;
        if (character != null && (character.hasActiveForm() || character.hasActiveStackForm())) {
            FormConfig.FormData fd = character.getActiveFormData();
            FormConfig.FormData sfd = character.getActiveStackFormData();
            double baseMul = 1.0;
            double stackMul = 1.0;
            if (character.hasActiveForm() && fd != null) {
                baseMul = fd.getStaminaDrainMultiplier();
            }
            if (character.hasActiveStackForm() && sfd != null) {
                stackMul = sfd.getStaminaDrainMultiplier();
            }
            // The main-form and stack-form drains multiply together, and the product is floored at
            // 0.001. Drains of 1.5 and 2.0 turn the 7 above into 21.
            totalDrainMul = Math.max(0.001, baseMul * stackMul);
        }
        return Math.max(0.0, baseStaminaPerHit * totalDrainMul);
    }

    /** Max stamina = baseStamina + resistance * STM scaling * form multiplier (transformations only). */
    public double getMaxStamina(Character character) {
        // 20 is the fixed base stamina, and resistance adds to it through the STM scaling and STM
        // form multiplier.
        return Math.max(0.0, 20.0 + (double) resistance * getStatScaling(character, "STM")
            * getFormMultiplier(character, "STM"));
    }

    /** Defense = resistance stat * DEF scaling * form multiplier (transformations only). */
    public double getDefense(Character character) {
        return Math.max(0.0, (double) resistance * getStatScaling(character, "DEF")
            * getFormMultiplier(character, "DEF"));
    }

    /** Max health = baseHealth + vitalityStat * VIT scaling * form multiplier. */
    public double getMaxHealth(Character character) {
        // As with stamina and energy, 20 is the fixed base and vitality adds to it.
        return Math.max(0.0, 20.0 + (double) vitality * getStatScaling(character, TAG_VIT)
            * getFormMultiplier(character, TAG_VIT));
    }

    /** Ki damage = powerStat * PWR scaling * form multiplier. */
    public double getKiDamage(Character character) {
        return Math.max(0.0, (double) power * getStatScaling(character, TAG_PWR)
            * getFormMultiplier(character, TAG_PWR));
    }

    /** Max energy = baseEnergy + energyStat * ENE scaling * form multiplier. */
    public double getMaxEnergy(Character character) {
        return Math.max(0.0, 20.0 + (double) energy * getStatScaling(character, TAG_ENE)
            * getFormMultiplier(character, TAG_ENE));
    }

    public int getConfiguredMaxValue() {
        return ConfigManager.getServerConfig().getGameplay().getMaxValue();
    }

    public int getConfiguredMaxTotalStats() {
        // The total cap is six times the per-stat maximum, computed in long and clamped. A
        // per-stat maximum of 500 gives 3000.
        long total = (long) getConfiguredMaxValue() * 6L;
        if (total >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.max(0L, total);
    }

    public boolean isMaxLevelValueInsteadOfStats() {
        return ConfigManager.getServerConfig().getGameplay().getMaxLevelValueInsteadOfStats();
    }

    public int getRemainingAssignableStats() {
        // Returns 0 once the total is at or above the cap, for example after
        // boostEncounterResistance has pushed resistance past it.
        long remaining = (long) getConfiguredMaxTotalStats() - (long) getTotalStats();
        if (remaining <= 0L) {
            return 0;
        }
        return (int) Math.min(Integer.MAX_VALUE, remaining);
    }

    public int getCurrentStatValue(String statType) {
        if (statType == null) {
            return 0;
        }
        // Only the six stored stats are recognized. DEF, STM or unknown keys read as 0.
        return switch (statType.toUpperCase(Locale.US)) {
            case TAG_STR -> strength;
            case TAG_SKP -> strikePower;
            case TAG_RES -> resistance;
            case TAG_VIT -> vitality;
            case TAG_PWR -> power;
            case TAG_ENE -> energy;
            default -> 0;
        };
    }

    public int getMaxAllowedIncreaseForStat(String statType, int requestedStats) {
        // Requests of zero or below are rejected before any config is read.
        int sanitizedRequest = Math.max(0, requestedStats);
        if (sanitizedRequest <= 0) {
            return 0;
        }
        if (!isValidStat(statType)) {
            return 0;
        }

        int remainingTotal = getRemainingAssignableStats();
        if (remainingTotal <= 0) {
            return 0;
        }
        int maxByGlobalCap = Math.min(sanitizedRequest, remainingTotal);
        if (isMaxLevelValueInsteadOfStats()) {
            // In this mode only the shared total cap applies, so a single stat may go past the
            // per-stat maximum.
            return maxByGlobalCap;
        }

        int maxStatValue = getConfiguredMaxValue();
        int currentStat = getCurrentStatValue(statType);
        int remainingPerStat = Math.max(0, maxStatValue - currentStat);
        // Example: a per-stat max of 100 gives a total cap of 600. With the total at 590, the stat
        // at 95 and a request of 20, the total allows 10 and the stat allows 5, so the result is
        // 5.
        return Math.min(maxByGlobalCap, remainingPerStat);
    }

    public double getRaceTpCostMultiplier(Character character) {
        if (character == null) {
            return 1.0;
        }

        String raceName = character.getRace();
        String charClass = character.getCharacterClass();
        if (raceName == null || raceName.isBlank()) {
            raceName = "human";
        }
        if (charClass == null || charClass.isBlank()) {
            charClass = "warrior";
        }

        // Same fallbacks as initializeFromCharacter. A missing bucket or a null multiplier means
        // no race adjustment.
        RaceStatsConfig raceStats = ConfigManager.getRaceStats(raceName);
        if (raceStats == null) {
            return 1.0;
        }

        RaceStatsConfig.ClassStats classStats = raceStats.getClassStats(charClass);
        if (classStats == null) {
            return 1.0;
        }

        Double multiplier = classStats.getTpCostMultiplier();
        return multiplier != null ? multiplier : 1.0;
    }

    private double statCostVariableComponent(int simulatedTotalStats) {
        double stats = Math.max(0, simulatedTotalStats);
        double configuredMaxTotalStats = getConfiguredMaxTotalStats();
        double knee = configuredMaxTotalStats * STAT_COST_LATE_KNEE_FRACTION;
        // Up to the knee, each stat point adds a flat 1.25. With the knee at 300, a total of 200
        // gives 250. A non-positive knee (cap 0) keeps the whole curve linear.
        if (knee <= 0 || stats <= knee) {
            return stats * STAT_COST_PER_POINT;
        }

        double kneeComponent = knee * STAT_COST_PER_POINT;
        double ratio = stats / knee;
        // Continues the linear part smoothly past the knee. With the knee at 300 and a total of
        // 1200, the ratio is 4 and 4^0.7 ≈ 2.639, so the result is 375 + (375 / 0.7) × 1.639 ≈
        // 1253.
        return kneeComponent + (kneeComponent / STAT_COST_LATE_EXPONENT) * (Math.pow(ratio, STAT_COST_LATE_EXPONENT) - 1.0);
    }

    public int getSingleStatCost(int simulatedTotalStats, Character character) {
        GeneralServerConfig serverConfig = ConfigManager.getServerConfig();
        if (serverConfig == null) {
            // Integer.MAX_VALUE is the "cannot buy" sentinel. It is returned whenever the config
            // is missing or manual TP purchases are disabled, and callers stop on it.
            return Integer.MAX_VALUE;
        }

        GeneralServerConfig.DynamicGrowthConfig dynamicGrowth = serverConfig.getDynamicGrowth();
        if (dynamicGrowth == null || !dynamicGrowth.isManualTpPurchasesEnabled()) {
            return Integer.MAX_VALUE;
        }

        GeneralServerConfig.GameplayConfig gameplay = serverConfig.getGameplay();
        if (gameplay == null) {
            return Integer.MAX_VALUE;
        }

        double compoundMultiplier = gameplay.getGlobalTpCostMultiplier() * getRaceTpCostMultiplier(character);
        int base = gameplay.getMinTPCost();
        int maxDiscount = gameplay.getMaxTPDiscount();
        // The early-game discount takes off one TP for each point the total is below
        // maxTPDiscount. Example: min cost 10, total 20, discount 50 and multipliers 1.0 give (10
        // + 25) − 30 = 5.
        double modifiedCost = ((base + statCostVariableComponent(simulatedTotalStats)) * compoundMultiplier)
            - (simulatedTotalStats < maxDiscount ? (maxDiscount - simulatedTotalStats) : 0);

        int cost = modifiedCost >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) modifiedCost;
        // No step costs less than the configured minimum, so the 5 above becomes 10.
        cost = Math.max(base, cost);

        double attributeTpMultiplier = dynamicGrowth.getAttributeTpCostMultiplier();
        // The attribute multiplier is applied only when it is above 1.0 and is rounded up, so 10 ×
        // 1.5 becomes 15. A value at or below 1.0 has no effect.
        if (attributeTpMultiplier > 1.0D) {
            double scaled = Math.ceil(cost * attributeTpMultiplier);
            cost = scaled >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) scaled;
        }

        return cost;
    }

    public int calculateRecursiveCost(int addedStats, Character character) {
        if (addedStats <= 0) {
            return 0;
        }

        GeneralServerConfig serverConfig = ConfigManager.getServerConfig();
        // Same purchase gate as getSingleStatCost, checked once up front.
        if (serverConfig == null || serverConfig.getDynamicGrowth() == null || !serverConfig.getDynamicGrowth().isManualTpPurchasesEnabled()) {
            return Integer.MAX_VALUE;
        }
        long total = 0L;
        int baseStats = getTotalStats();
        int configuredMaxStats = getConfiguredMaxTotalStats();

        for (int i = 0; i < addedStats; i++) {
            // Steps that would start at or beyond the total cap are not charged, so the sum covers
            // only points that can actually be added.
            if ((long) baseStats + i >= configuredMaxStats) {
                break;
            }

            int stepCost = getSingleStatCost(baseStats + i, character);
            // One blocked step makes the whole purchase unaffordable instead of returning a
            // partial sum.
            if (stepCost == Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }

            total += stepCost;
            if (total >= Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
        }

        // The loop returns early before the total reaches Integer.MAX_VALUE, so this narrowing
        // cast cannot overflow.
        return (int) total;
    }

    /**
     * Besides validity, the stat name only feeds the cap check. Each step is priced from the
     * shared running total, so cost does not depend on which stat is raised.
     */
    public int calculateAffordableStatIncrease(String statType, int requestedStats, Character character) {
        int allowedByCap = getMaxAllowedIncreaseForStat(statType, requestedStats);
        if (allowedByCap <= 0) {
            return 0;
        }

        int purchasedStats = 0;
        long spent = 0L;
        int baseStats = getTotalStats();

        while (purchasedStats < allowedByCap) {
            int stepCost = getSingleStatCost(baseStats + purchasedStats, character);
            if (stepCost == Integer.MAX_VALUE) {
                break;
            }

            long candidateSpent = spent + stepCost;
            // Buys points in order until the next one no longer fits the balance. With 30 TP and
            // step costs of 10, 12 and 14, two points are bought for 22, because the third would
            // bring the total to 36.
            if (candidateSpent > trainingPoints) {
                break;
            }

            spent = candidateSpent;
            purchasedStats++;
        }

        return purchasedStats;
    }

    public int purchaseStatIncrease(String statType, int requestedStats, Character character) {
        if (!isValidStat(statType)) {
            return 0;
        }

        int affordableStats = calculateAffordableStatIncrease(statType, requestedStats, character);
        if (affordableStats <= 0) {
            return 0;
        }

        // The cost is summed again from the same starting total, so it matches what the
        // affordability loop spent. The balance check guards the deduction below.
        int totalCost = calculateRecursiveCost(affordableStats, character);
        if (totalCost == Integer.MAX_VALUE || totalCost < 0 || trainingPoints < totalCost) {
            return 0;
        }

        switch (statType.toUpperCase(Locale.US)) {
            case TAG_STR -> strength = safeAdd(strength, affordableStats);
            case TAG_SKP -> strikePower = safeAdd(strikePower, affordableStats);
            case TAG_RES -> resistance = safeAdd(resistance, affordableStats);
            case TAG_VIT -> vitality = safeAdd(vitality, affordableStats);
            case TAG_PWR -> power = safeAdd(power, affordableStats);
            case TAG_ENE -> energy = safeAdd(energy, affordableStats);
            default -> {
                return 0;
            }
        }

        // The stat is raised before TP is deducted. The deduction is floored at zero.
        trainingPoints = Math.max(0.0, trainingPoints - totalCost);
        return affordableStats;
    }

    private static boolean isValidStat(String statType) {
        if (statType == null) {
            return false;
        }
        return switch (statType.toUpperCase(Locale.US)) {
            // Only the six stored stats can be granted or bought. DEF and STM are read-only keys
            // used by the derived values.
            case TAG_STR, TAG_SKP, TAG_RES, TAG_VIT, TAG_PWR, TAG_ENE -> true;
            default -> false;
        };
    }

    private static int safeAdd(int value, int add) {
        long sum = (long) value + add;
        // Saturates at Integer.MAX_VALUE and floors at 0, so stats never wrap or go negative.
        if (sum >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) Math.max(0, sum);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_(TAG_INITIALIZED, initialized);
        tag.m_128405_(TAG_STR, strength);
        tag.m_128405_(TAG_SKP, strikePower);
        tag.m_128405_(TAG_RES, resistance);
        tag.m_128405_(TAG_VIT, vitality);
        tag.m_128405_(TAG_PWR, power);
        tag.m_128405_(TAG_ENE, energy);
        tag.m_128347_(TAG_TP, trainingPoints);
        CompoundTag formSkillsTag = new CompoundTag();
        for (Map.Entry<String, Integer> entry : formSkillLevels.entrySet()) {
            // Only positive levels under non-blank keys are written, matching the filter that load
            // applies.
            if (entry.getKey() == null || entry.getKey().isBlank() || entry.getValue() == null || entry.getValue() <= 0) {
                continue;
            }
            formSkillsTag.m_128405_(entry.getKey(), entry.getValue());
        }
        tag.m_128365_(TAG_FORM_SKILL_LEVELS, formSkillsTag);
        CompoundTag kiTechniquesTag = new CompoundTag();
        for (String techniqueId : unlockedKiTechniques) {
            if (techniqueId == null || techniqueId.isBlank()) {
                continue;
            }
            // Each unlocked technique is saved as its ID key with a true flag. load restores only
            // entries whose flag reads true.
            kiTechniquesTag.m_128379_(techniqueId, true);
        }
        tag.m_128365_(TAG_KI_TECHNIQUES, kiTechniquesTag);
        // The flag is always written, but the seven scaling values are written only when a cache
        // exists.
        tag.m_128379_(TAG_SCALING_INITIALIZED, scalingInitialized);
        if (scalingInitialized) {
            tag.m_128347_(TAG_SCALING_STR, strengthScaling);
            tag.m_128347_(TAG_SCALING_SKP, strikePowerScaling);
            tag.m_128347_(TAG_SCALING_STM, staminaScaling);
            tag.m_128347_(TAG_SCALING_DEF, defenseScaling);
            tag.m_128347_(TAG_SCALING_VIT, vitalityScaling);
            tag.m_128347_(TAG_SCALING_PWR, kiPowerScaling);
            tag.m_128347_(TAG_SCALING_ENE, energyScaling);
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag == null || tag.m_128456_()) {
            return;
        }

        // Stats and TP are floored at zero on read, so a hand-edited tag cannot bring in negative
        // values.
        initialized = tag.m_128471_(TAG_INITIALIZED);
        strength = Math.max(0, tag.m_128451_(TAG_STR));
        strikePower = Math.max(0, tag.m_128451_(TAG_SKP));
        resistance = Math.max(0, tag.m_128451_(TAG_RES));
        vitality = Math.max(0, tag.m_128451_(TAG_VIT));
        power = Math.max(0, tag.m_128451_(TAG_PWR));
        energy = Math.max(0, tag.m_128451_(TAG_ENE));
        trainingPoints = Math.max(0.0, tag.m_128459_(TAG_TP));

        // Both collections are cleared before refilling, so loading replaces the in-memory state
        // rather than merging into it.
        formSkillLevels.clear();
        if (tag.m_128425_(TAG_FORM_SKILL_LEVELS, 10)) {
            CompoundTag formSkillsTag = tag.m_128469_(TAG_FORM_SKILL_LEVELS);
            for (String key : formSkillsTag.m_128431_()) {
                int level = Math.max(0, formSkillsTag.m_128451_(key));
                if (level > 0) {
                    // Keys are lowercased so they match the lookups in getFormSkillLevel and
                    // setFormSkillLevel.
                    formSkillLevels.put(key.toLowerCase(Locale.ROOT), level);
                }
            }
        }
        unlockedKiTechniques.clear();
        if (tag.m_128425_(TAG_KI_TECHNIQUES, 10)) {
            CompoundTag kiTechniquesTag = tag.m_128469_(TAG_KI_TECHNIQUES);
            for (String techniqueId : kiTechniquesTag.m_128431_()) {
                if (kiTechniquesTag.m_128471_(techniqueId)) {
                    unlockedKiTechniques.add(normalizeTechniqueId(techniqueId));
                }
            }
        }
        // With the flag set, the stored scaling is restored and used from then on without
        // consulting the config. With it clear, the old cached values stay in the fields but are
        // ignored.
        scalingInitialized = tag.m_128471_(TAG_SCALING_INITIALIZED);
        if (scalingInitialized) {
            strengthScaling = tag.m_128459_(TAG_SCALING_STR);
            strikePowerScaling = tag.m_128459_(TAG_SCALING_SKP);
            staminaScaling = tag.m_128459_(TAG_SCALING_STM);
            defenseScaling = tag.m_128459_(TAG_SCALING_DEF);
            vitalityScaling = tag.m_128459_(TAG_SCALING_VIT);
            kiPowerScaling = tag.m_128459_(TAG_SCALING_PWR);
            energyScaling = tag.m_128459_(TAG_SCALING_ENE);
        }
    }
}
