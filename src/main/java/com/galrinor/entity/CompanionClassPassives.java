/*
 * Turns a companion's class passive from the race class config into damage, regen, crit and
 * cooldown multipliers. A passive counts only when the config for the companion's race and class
 * has it enabled and the class matches the key, ignoring case. The unversed and warrior passives
 * also keep per-companion state in CompanionPassiveRuntimeState, keyed by m_20148_. The hooks
 * onUnversedKiFired, onUnversedStrikeHit and onSuccessfulMeleeHit advance that state, the getters
 * read it through peek, and tick expires the state and clears it. The state is written through
 * get; peek results are null-checked before use.
 */
package com.galrinor.entity;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceStatsConfig;

import java.util.Map;

import net.minecraft.world.entity.LivingEntity;

public final class CompanionClassPassives {
    private static final String UNVERSED = "unversed";
    private static final String WARRIOR = "warrior";
    private static final String MARTIAL_ARTIST = "martialartist";
    private static final String BERSERKER = "berserker";
    private static final String SPIRITUALIST = "spiritualist";

    private CompanionClassPassives() {}

    /**
     * Returns null when the companion, its character, the race or the class is missing or blank,
     * or when the race has no config, so every caller falls back to neutral values.
     */
    public static RaceStatsConfig.ClassStats getClassStats(CompanionEntity companion) {
        if (companion == null || companion.getCompanionCharacter() == null) return null;
        String race = companion.getCompanionCharacter().getRace();
        String characterClass = companion.getCompanionClass();
        if (race == null || race.isBlank() || characterClass == null || characterClass.isBlank()) return null;
        RaceStatsConfig raceConfig = ConfigManager.getRaceStats(race);
        return raceConfig == null ? null : raceConfig.getClassStats(characterClass);
    }

    public static RaceStatsConfig.Passive getPassiveConfig(CompanionEntity companion) {
        RaceStatsConfig.ClassStats classStats = getClassStats(companion);
        return classStats == null ? null : classStats.getPassive();
    }

    public static boolean isPassiveEnabled(CompanionEntity companion) {
        RaceStatsConfig.Passive passive = getPassiveConfig(companion);
        return passive != null && passive.isEnabled();
    }

    /**
     * Requires the passive to be enabled, so a disabled passive makes every class check false and
     * every multiplier neutral.
     */
    public static boolean isClass(CompanionEntity companion, String classKey) {
        return companion != null && classKey != null && !classKey.isBlank()
                && isPassiveEnabled(companion) && classKey.equalsIgnoreCase(companion.getCompanionClass());
    }

    /**
     * Falls back to the default when the key is blank, the passive is absent or disabled, the map
     * is null, or the key is missing. For example, if no hpHigh entry is set, the lookup returns
     * 0.75.
     */
    public static double value(CompanionEntity companion, String key, double defaultValue) {
        if (key == null || key.isBlank()) return defaultValue;
        RaceStatsConfig.Passive passive = getPassiveConfig(companion);
        if (passive == null || !passive.isEnabled()) return defaultValue;
        Map<String, Double> values = passive.getValues();
        if (values == null) return defaultValue;
        Double configuredValue = values.get(key);
        return configuredValue == null ? defaultValue : configuredValue;
    }

    /**
     * While melee charges remain and the expiry tick has not been reached, the result is 1 plus
     * meleeDamageBonus, which is 1.15 by default. Otherwise the result is 1.
     */
    public static double getUnversedMeleeMultiplier(CompanionEntity companion) {
        if (!isClass(companion, UNVERSED)) return 1.0D;
        CompanionPassiveRuntimeState state = CompanionPassiveRuntimeState.peek(companion.m_20148_());
        if (state == null || state.unversedMeleeCharges <= 0
                || companion.m_9236_().m_46467_() >= state.unversedExpireTick) return 1.0D;
        return 1.0D + value(companion, "meleeDamageBonus", 0.15D);
    }

    public static double getUnversedKiMultiplier(CompanionEntity companion) {
        if (!isClass(companion, UNVERSED)) return 1.0D;
        CompanionPassiveRuntimeState state = CompanionPassiveRuntimeState.peek(companion.m_20148_());
        // Applies the bonus to the one ki attack that follows a completed melee window. The flag
        // that grants it is cleared by onUnversedKiFired.
        return state != null && state.unversedNextKi ? 1.0D + value(companion, "kiDamageBonus", 0.15D) : 1.0D;
    }

    /**
     * A ki shot does one of three things. If the bonus is pending, the shot consumes it and
     * nothing else happens. If a melee window is still open, the shot changes nothing and does not
     * extend the window. Otherwise the shot arms a new window.
     */
    public static void onUnversedKiFired(CompanionEntity companion) {
        if (!isClass(companion, UNVERSED) || companion.m_9236_().f_46443_) return;
        CompanionPassiveRuntimeState state = CompanionPassiveRuntimeState.get(companion.m_20148_());

        if (state.unversedNextKi) {
            state.unversedNextKi = false;
            return;
        }

        if (state.unversedMeleeCharges > 0 && companion.m_9236_().m_46467_() < state.unversedExpireTick) {
            return;
        }

        // With the defaults, this gives 3 charges expiring 160 ticks from now. Both values are
        // floored at 1 so that a zero or negative config still opens a window.
        state.unversedMeleeCharges = Math.max(1, (int) Math.round(value(companion, "meleeHits", 3.0D)));
        state.unversedMeleeHits = 0;
        state.unversedExpireTick = companion.m_9236_().m_46467_()
                + Math.max(1L, Math.round(value(companion, "durationTicks", 160.0D)));
    }

    /**
     * Ends an open melee window at once and grants the next-ki bonus without waiting for the
     * remaining charges.
     */
    public static void onUnversedStrikeHit(CompanionEntity companion) {
        if (!isClass(companion, UNVERSED)) return;
        CompanionPassiveRuntimeState state = CompanionPassiveRuntimeState.peek(companion.m_20148_());
        if (state == null || state.unversedMeleeCharges <= 0
                || companion.m_9236_().m_46467_() >= state.unversedExpireTick) return;

        state.unversedMeleeCharges = 0;
        state.unversedMeleeHits = 0;
        state.unversedNextKi = true;
    }

    /**
     * Reached only through onSuccessfulMeleeHit after the unversed class check. With 3 charges,
     * the third hit sets the next-ki flag and resets the hit count.
     */
    private static void onUnversedMeleeHit(CompanionEntity companion) {
        CompanionPassiveRuntimeState state = CompanionPassiveRuntimeState.peek(companion.m_20148_());
        if (state == null || state.unversedMeleeCharges <= 0
                || companion.m_9236_().m_46467_() >= state.unversedExpireTick) return;

        state.unversedMeleeCharges--;
        state.unversedMeleeHits++;
        if (state.unversedMeleeCharges == 0) {
            state.unversedNextKi = true;
            state.unversedMeleeHits = 0;
        }
    }

    /**
     * Scales linearly from no bonus at or above hpHigh to the full maxBonus at or below hpLow.
     * With the defaults, a target at half health gives a progress of (0.75 - 0.5) / 0.5 = 0.5, so
     * the result is 1.125.
     */
    public static double getMartialArtistStrikeDamageMultiplier(CompanionEntity companion, LivingEntity target) {
        if (!isClass(companion, MARTIAL_ARTIST) || target == null || target.m_21233_() <= 0.0F) return 1.0D;
        double healthRatio = target.m_21223_() / target.m_21233_();
        double hpHigh = value(companion, "hpHigh", 0.75D);
        double hpLow = value(companion, "hpLow", 0.25D);
        double maxBonus = value(companion, "maxBonus", 0.25D);

        if (healthRatio >= hpHigh) return 1.0D;
        if (healthRatio <= hpLow) return 1.0D + maxBonus;
        double range = hpHigh - hpLow;
        // Guards against dividing by zero or by a negative number when the config sets hpHigh at
        // or below hpLow.
        if (range <= 0.0D) return 1.0D + maxBonus;
        double progress = (hpHigh - healthRatio) / range;
        return 1.0D + maxBonus * progress;
    }

    public static double getBerserkerHealthRegenMultiplier(CompanionEntity companion) {
        if (!isClass(companion, BERSERKER) || companion.m_21233_() <= 0.0F) return 1.0D;
        double healthRatio = companion.m_21223_() / companion.m_21233_();
        // The thresholds of 0.33 and 0.66 are fixed in code. Only the bonuses come from config, so
        // the defaults give 1.75 below a third of health and 1.25 below two thirds.
        if (healthRatio < 0.33D) return 1.0D + value(companion, "healthRegenLow", 0.75D);
        if (healthRatio < 0.66D) return 1.0D + value(companion, "healthRegenMid", 0.25D);
        return 1.0D;
    }

    public static double getBerserkerCriticalChance(CompanionEntity companion) {
        if (!isClass(companion, BERSERKER) || companion.m_21233_() <= 0.0F) return 0.0D;
        double healthRatio = companion.m_21223_() / companion.m_21233_();
        // Uses the same health bands as the regen multiplier, with a default chance of 0.25 in the
        // low band and 0.10 in the middle band.
        if (healthRatio < 0.33D) return value(companion, "critChanceLow", 0.25D);
        if (healthRatio < 0.66D) return value(companion, "critChanceMid", 0.10D);
        return 0.0D;
    }

    public static double getSpiritualistKiCooldownMultiplier(CompanionEntity companion, boolean secondary) {
        if (!isClass(companion, SPIRITUALIST)) return 1.0D;
        // The defaults give a multiplier of 0.8 for the primary cooldown and 0.85 for the
        // secondary. A reduction above 1 is floored at a multiplier of 0.
        double reduction = value(companion, secondary ? "cdSecondary" : "cdPrimary", secondary ? 0.15D : 0.20D);
        return Math.max(0.0D, 1.0D - reduction);
    }

    public static double getSpiritualistDamageDebuffDurationMultiplier(CompanionEntity companion) {
        if (!isClass(companion, SPIRITUALIST)) return 1.0D;
        double bonus = value(companion, "durationBonus", 0.25D);
        return Math.max(0.0D, 1.0D + bonus);
    }

    /**
     * A class string matches only one key, so at most one of the unversed and warrior paths does
     * any work on a given hit.
     */
    public static void onSuccessfulMeleeHit(CompanionEntity companion) {
        if (isClass(companion, UNVERSED)) onUnversedMeleeHit(companion);

        if (!isClass(companion, WARRIOR)) return;
        CompanionPassiveRuntimeState state = CompanionPassiveRuntimeState.get(companion.m_20148_());
        long gameTime = companion.m_9236_().m_46467_();
        int comboHits = Math.max(1, (int) Math.round(value(companion, "comboHits", 3.0D)));
        int maxStacks = Math.max(1, (int) Math.round(value(companion, "maxStacks", 5.0D)));
        long stackDurationTicks = Math.max(1L, Math.round(value(companion, "stackDurationTicks", 100.0D)));
        long comboResetTicks = Math.max(1L, Math.round(value(companion, "comboResetTicks", 60.0D)));

        // Stale combo progress and stacks are reset before counting, so a hit that comes after a
        // window has lapsed starts a new combo. The comparison is strict, so a hit landing exactly
        // on the expiry tick still counts.
        if (state.warriorComboProgress > 0 && gameTime > state.warriorComboExpireTick) {
            state.warriorComboProgress = 0;
        }
        if (state.warriorStacks > 0 && gameTime > state.warriorStacksExpireTick) {
            state.warriorStacks = 0;
        }

        // Each hit extends the combo window by comboResetTicks. With the defaults, hits at ticks
        // 0, 20 and 40 complete one combo and give one stack that lasts until tick 140.
        state.warriorComboProgress++;
        state.warriorComboExpireTick = gameTime + comboResetTicks;
        if (state.warriorComboProgress >= comboHits) {
            state.warriorComboProgress = 0;
            if (state.warriorStacks < maxStacks) {
                state.warriorStacks++;
            }
            // The stack timer is refreshed even when the stacks are already at the cap, so
            // continued combos keep the maximum alive.
            state.warriorStacksExpireTick = gameTime + stackDurationTicks;
        }
    }

    public static void tick(CompanionEntity companion) {
        // Returns early for a null companion, when the f_46443_ flag of m_9236_ is set, or when no
        // state exists, so tick never creates state.
        if (companion == null || companion.m_9236_().f_46443_) return;
        CompanionPassiveRuntimeState state = CompanionPassiveRuntimeState.peek(companion.m_20148_());
        if (state == null) return;

        // For unversed, only the expired melee charges are dropped. The state is kept, because a
        // pending next-ki bonus must survive until the next ki shot.
        if (isClass(companion, UNVERSED)) {
            if (state.unversedMeleeCharges > 0
                    && companion.m_9236_().m_46467_() >= state.unversedExpireTick) {
                state.unversedMeleeCharges = 0;
                state.unversedMeleeHits = 0;
            }
            return;
        }

        // A companion that is neither unversed nor an active warrior, for example because its
        // class changed or its passive was turned off, loses all leftover state.
        if (!isClass(companion, WARRIOR)) {
            CompanionPassiveRuntimeState.clear(companion.m_20148_());
            return;
        }

        long gameTime = companion.m_9236_().m_46467_();
        if (state.warriorComboProgress > 0 && gameTime > state.warriorComboExpireTick) {
            state.warriorComboProgress = 0;
        }
        if (state.warriorStacks > 0 && gameTime > state.warriorStacksExpireTick) {
            state.warriorStacks = 0;
        }
        // Clearing the warrior state once it is fully empty makes later peek calls return null, so
        // the getters report 0 stacks.
        if (state.warriorStacks <= 0 && state.warriorComboProgress <= 0) {
            CompanionPassiveRuntimeState.clear(companion.m_20148_());
        }
    }

    public static int getWarriorStacks(CompanionEntity companion) {
        if (!isClass(companion, WARRIOR)) return 0;
        CompanionPassiveRuntimeState state = CompanionPassiveRuntimeState.peek(companion.m_20148_());
        return state == null ? 0 : Math.max(0, state.warriorStacks);
    }

    public static double getWarriorStaminaRegenMultiplier(CompanionEntity companion) {
        int stacks = getWarriorStacks(companion);
        if (stacks <= 0) return 1.0D;
        double perStack = value(companion, "stmRegenPerStack", 0.10D);
        // With the default of 0.10 per stack, 5 stacks give a multiplier of 1.5.
        return 1.0D + stacks * perStack;
    }

    public static double getWarriorArmorPenetration(CompanionEntity companion) {
        int stacks = getWarriorStacks(companion);
        if (stacks <= 0) return 0.0D;
        // maxStacks is read again from config, so lowering it below the stacks a companion already
        // holds still counts as being at the cap.
        int maxStacks = Math.max(1, (int) Math.round(value(companion, "maxStacks", 5.0D)));
        if (stacks < maxStacks) return 0.0D;
        return value(companion, "armorPenAtMax", 0.10D);
    }
}
