/*
 * Builds the list of transformation forms a companion could use, each with its unlock state,
 * purchase price and lock reason. getForms reads the race's form groups from configuration and
 * drops blocked groups and forms. It compares each form's required skill level against the
 * companion's level for the group's skill; a Mutant in the legendary group needs one level less.
 * It also checks mastery prerequisites and prices the missing levels from per-race costs read by
 * reflection. findForm rebuilds the whole list on each call, while isActive only compares names
 * against the companion's active form.
 */
package com.galrinor.forms;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.entity.CompanionStatsData;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.util.TransformationsHelper;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class CompanionFormCatalog {
    /**
     * Matched against group names after normalizeId, which lowercases them and strips underscores,
     * hyphens and spaces, so "Divine-Rose" also matches.
     */
    private static final Set<String> BLOCKED_GROUP_IDS = Set.of(
            "divinerose", "divine_rose", "createdforms", "created_forms");

    /**
     * Forms with these normalized names are removed from every group, whatever group they sit in.
     */
    private static final Set<String> BLOCKED_FORM_IDS = Set.of(
            "createdform", "createdform2",
            "supersaiyangod", "supersaiyanblue", "supersaiyanblueevolved",
            "supersaiyanrose", "supersaiyanroseevolved");

    private CompanionFormCatalog() {}

    /**
     * Returns a new mutable list, or an empty one when the companion, its character, the race's
     * form groups or its stats are missing.
     */
    public static List<Entry> getForms(CompanionEntity companion) {
        List<Entry> result = new ArrayList<>();
        if (companion == null || companion.getCompanionCharacter() == null) {
            return result;
        }

        String race = companion.getCompanionCharacter().getRaceName();
        if (race == null || race.isBlank()) {
            race = "human";
        }
        Map<String, FormConfig> groups = ConfigManager.getAllFormsForRace(race);
        if (groups == null || groups.isEmpty()) {
            return result;
        }

        CompanionStatsData stats = companion.getCompanionStats();
        if (stats == null) {
            return result;
        }

        for (Map.Entry<String, FormConfig> groupEntry : groups.entrySet()) {
            String groupName = groupEntry.getKey();
            FormConfig group = groupEntry.getValue();
            if (groupName == null || group == null || group.getForms() == null || isBlockedGroup(groupName)) {
                continue;
            }

            // All forms in one group share this skill level, looked up by the lowercased skill
            // name for the group's form type.
            String formType = safeLower(group.getFormType());
            String skillKey = safeLower(TransformationsHelper.getSkillNameForType(formType));
            int currentSkillLevel = stats.getFormSkillLevel(skillKey);

            for (FormConfig.FormData formData : group.getForms().values()) {
                if (formData == null || formData.getName() == null || formData.getName().isBlank()) {
                    continue;
                }
                if (isBlockedForm(groupName, formData.getName())) {
                    continue;
                }

                // A null or negative unlock level counts as 0; the entry reports this configured
                // level, not the effective one.
                int requiredLevel = Math.max(0, formData.getUnlockOnSkillLevel() == null ? 0 : formData.getUnlockOnSkillLevel());
                int effectiveRequiredLevel = effectiveRequiredLevel(companion, groupName, requiredLevel);
                boolean skillUnlocked = effectiveRequiredLevel <= currentSkillLevel;
                boolean masteryUnlocked = meetsMasteryRequirements(companion, formData);
                boolean unlocked = skillUnlocked && masteryUnlocked;

                // The tail reason can be set even when the form counts as unlocked, so callers
                // cannot treat a non-null reason as meaning locked.
                String unavailableReason = resolveSpecialLockReason(companion, groupName, formData, skillUnlocked, masteryUnlocked);
                long price = 0L;
                boolean purchasable = false;

                if (!unlocked && skillUnlocked && unavailableReason == null) {
                    unavailableReason = "Special unlock requirement";
                } else if (!unlocked && !skillUnlocked && unavailableReason == null) {
                    // A price is computed only when the skill level is short and no special reason
                    // applies; if the levels cannot be priced, the form falls back to a generic
                    // special-requirement reason.
                    PriceResult priceResult = resolvePrice(race, skillKey, currentSkillLevel, effectiveRequiredLevel);
                    price = priceResult.price();
                    purchasable = priceResult.available();
                    if (!purchasable) {
                        unavailableReason = "Special unlock requirement";
                    }
                }

                result.add(new Entry(
                        groupName,
                        formType,
                        skillKey,
                        formData.getName(),
                        requiredLevel,
                        currentSkillLevel,
                        unlocked,
                        purchasable,
                        price,
                        unavailableReason));
            }
        }

        // Orders entries by form type rank, then configured level, then group and form name
        // ignoring case.
        result.sort(Comparator
                .comparingInt((Entry entry) -> formTypeOrder(entry.formType()))
                .thenComparingInt(Entry::requiredLevel)
                .thenComparing(Entry::groupName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(Entry::formName, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * Case-insensitive lookup that returns the first match in the sorted list, or null when either
     * name is null or nothing matches.
     */
    public static Entry findForm(CompanionEntity companion, String groupName, String formName) {
        if (groupName == null || formName == null) {
            return null;
        }
        for (Entry entry : getForms(companion)) {
            if (entry.groupName().equalsIgnoreCase(groupName) && entry.formName().equalsIgnoreCase(formName)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Compares the character's active group and form against the entry ignoring case; false when
     * either active value is null.
     */
    public static boolean isActive(CompanionEntity companion, Entry entry) {
        if (companion == null || entry == null || companion.getCompanionCharacter() == null) {
            return false;
        }
        String activeGroup = companion.getCompanionCharacter().getActiveFormGroup();
        String activeForm = companion.getCompanionCharacter().getActiveForm();
        return activeGroup != null
                && activeForm != null
                && activeGroup.equalsIgnoreCase(entry.groupName())
                && activeForm.equalsIgnoreCase(entry.formName());
    }

    /**
     * A Mutant companion can access forms in the configured legendary form group
     * at (required skill - 1).
     */
    private static boolean hasMutantLegendaryAccess(CompanionEntity companion, String groupName) {
        // Only companions with the Mutant trait qualify; everyone else keeps the configured level.
        if (companion == null || !companion.hasMutantTrait() || groupName == null) {
            return false;
        }
        // The server config can override this default group name; any exception while reading it,
        // or a blank name, keeps the default.
        String legendaryGroup = "legendaryforms";
        try {
            if (ConfigManager.getServerConfig() != null
                    && ConfigManager.getServerConfig().getMutant() != null
                    && ConfigManager.getServerConfig().getMutant().getLegendaryGroupName() != null
                    && !ConfigManager.getServerConfig().getMutant().getLegendaryGroupName().isBlank()) {
                legendaryGroup = ConfigManager.getServerConfig().getMutant().getLegendaryGroupName();
            }
        } catch (Exception ignored) {
        }
        return groupName.equalsIgnoreCase(legendaryGroup);
    }

    /** The skill level a form needs from this companion: one less for a Mutant in the legendary group. */
    public static int effectiveRequiredLevel(CompanionEntity companion, String groupName, int requiredLevel) {
        // For example, a legendary form configured at level 5 needs level 4 from a Mutant, and
        // level 0 stays 0.
        return hasMutantLegendaryAccess(companion, groupName) ? Math.max(0, requiredLevel - 1) : requiredLevel;
    }

    /**
     * The tail check runs first, so an oozaru form for a tailless character reports the tail even
     * if mastery is also missing.
     */
    private static String resolveSpecialLockReason(CompanionEntity companion, String groupName, FormConfig.FormData formData, boolean skillUnlocked, boolean masteryUnlocked) {
        if ("oozaru".equalsIgnoreCase(groupName)
                && companion.getCompanionCharacter() != null
                && !companion.getCompanionCharacter().isHasSaiyanTail()) {
            return "Requires a Saiyan tail";
        }

        if (!masteryUnlocked) {
            return "Requires form mastery";
        }

        return null;
    }

    /**
     * The requisite is a comma-separated list of "group.form" tokens. With requisite type "any",
     * one met token is enough; otherwise every valid token must be met. A blank requisite, a
     * mastery threshold of zero or less, or a list with no valid tokens counts as met.
     */
    private static boolean meetsMasteryRequirements(CompanionEntity companion, FormConfig.FormData formData) {
        if (companion == null || companion.getCompanionCharacter() == null || formData == null) {
            return false;
        }
        String requisite = formData.getFormRequisite();
        double requiredMastery = formData.getUnlockOnMastery() == null ? 0.0 : formData.getUnlockOnMastery();
        if (requisite == null || requisite.isBlank() || requiredMastery <= 0) {
            return true;
        }
        boolean any = "any".equalsIgnoreCase(formData.getFormRequisiteType());
        boolean sawValidRequirement = false;
        boolean allMet = true;
        for (String token : requisite.split(",")) {
            if (token == null) {
                continue;
            }
            String entry = token.trim();
            if (entry.isEmpty()) {
                continue;
            }
            int dot = entry.indexOf('.');
            // Skips tokens without a dot or with the dot first or last, such as "ssj" or ".form".
            if (dot <= 0 || dot >= entry.length() - 1) {
                continue;
            }
            String requiredGroup = entry.substring(0, dot);
            String requiredForm = entry.substring(dot + 1);
            // Accept mastery from either the base or the stack mastery source.
            double baseMastery = companion.getCompanionCharacter().getFormMasteries().getMastery(requiredGroup, requiredForm);
            double stackMastery = companion.getCompanionCharacter().getStackFormMasteries().getMastery(requiredGroup, requiredForm);
            // The higher of the two mastery values is tested, so 30 in one source and 60 in the
            // other meets a threshold of 50.
            double currentMastery = Math.max(baseMastery, stackMastery);
            boolean met = currentMastery >= requiredMastery;
            sawValidRequirement = true;
            if (any && met) {
                return true;
            }
            if (!met) {
                allMet = false;
            }
        }
        if (!sawValidRequirement) {
            return true;
        }
        // Reaching here with "any" means no token was met, so the result is false.
        return !any && allMet;
    }

    private static boolean isBlockedGroup(String groupName) {
        String normalized = normalizeId(groupName);
        if (BLOCKED_GROUP_IDS.contains(normalized)) {
            return true;
        }
        return normalized.equals("divinerose");
    }

    /**
     * Blocking a group also blocks every form in it, before the form name is checked.
     */
    private static boolean isBlockedForm(String groupName, String formName) {
        if (isBlockedGroup(groupName)) {
            return true;
        }
        return BLOCKED_FORM_IDS.contains(normalizeId(formName));
    }

    /**
     * For example, "Super_Saiyan God" becomes "supersaiyangod"; null becomes an empty string.
     */
    private static String normalizeId(String value) {
        if (value == null) {
            return "";
        }
        return value.toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");
    }

    /**
     * Level L costs costs[L-1], so going from level 1 to level 3 sums costs[1] and costs[2].
     * Pricing fails when there are no costs, a level lies past the list, a cost is null or
     * negative, or the running total reaches half of Long.MAX_VALUE.
     */
    private static PriceResult resolvePrice(String race, String skillKey, int currentLevel, int requiredLevel) {
        if (requiredLevel <= currentLevel) {
            return new PriceResult(true, 0L);
        }
        List<Integer> costs = readFormSkillCosts(race, skillKey);
        if (costs.isEmpty()) {
            return new PriceResult(false, 0L);
        }

        long total = 0L;
        for (int level = currentLevel + 1; level <= requiredLevel; level++) {
            int index = level - 1;
            if (index < 0 || index >= costs.size()) {
                return new PriceResult(false, 0L);
            }
            Integer configuredCost = costs.get(index);
            if (configuredCost == null || configuredCost < 0) {
                return new PriceResult(false, 0L);
            }
            total += configuredCost;
            if (total < 0L || total >= (Long.MAX_VALUE / 2L)) {
                return new PriceResult(false, 0L);
            }
        }
        return new PriceResult(true, total);
    }

    /**
     * Calls a public getFormSkillTpCosts(String) method on the race config's runtime class by
     * reflection. Either a List or an array result is accepted, and only Number elements are kept,
     * truncated to int. A missing method or a failing invocation yields an empty list, so the form
     * is not purchasable.
     */
    private static List<Integer> readFormSkillCosts(String race, String skillKey) {
        List<Integer> result = new ArrayList<>();
        try {
            Object raceConfig = ConfigManager.getRaceCharacter(race);
            if (raceConfig == null) {
                return result;
            }
            Method method = raceConfig.getClass().getMethod("getFormSkillTpCosts", String.class);
            Object raw = method.invoke(raceConfig, skillKey);
            if (raw == null) {
                return result;
            }
            if (raw instanceof List<?> list) {
                for (Object item : list) {
                    if (item instanceof Number number) {
                        result.add(number.intValue());
                    }
                }
                return result;
            }
            if (raw.getClass().isArray()) {
                int length = Array.getLength(raw);
                for (int i = 0; i < length; i++) {
                    Object item = Array.get(raw, i);
                    if (item instanceof Number number) {
                        result.add(number.intValue());
                    }
                }
            }
        } catch (ReflectiveOperationException ignored) {
            return result;
        }
        return result;
    }

    /**
     * Checks run in this order, so a type containing both "super" and "god" ranks 0; anything
     * unmatched ranks last at 4.
     */
    private static int formTypeOrder(String formType) {
        String safe = safeLower(formType);
        if (safe.contains("super")) {
            return 0;
        }
        if (safe.contains("legendary")) {
            return 1;
        }
        if (safe.contains("god")) {
            return 2;
        }
        if (safe.contains("android")) {
            return 3;
        }
        return 4;
    }

    private static String safeLower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }

    /**
     * requiredLevel is the configured level before the Mutant reduction, and price stays 0 unless
     * the form is purchasable.
     */
    public record Entry(String groupName, String formType, String skillKey, String formName, int requiredLevel, int currentSkillLevel,
                        boolean unlocked, boolean purchasable, long price, String unavailableReason) {}

    /**
     * Carries whether the missing levels could be priced, and their total cost.
     */
    private record PriceResult(boolean available, long price) {}
}
