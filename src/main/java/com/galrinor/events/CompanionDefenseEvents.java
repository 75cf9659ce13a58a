/*
 * Replaces the damage a CompanionEntity takes with an amount computed from its companion stats and
 * the combat config. The hurt handler stores the incoming amount and the companion's m_6103_()
 * value in its persistent data under two tags. The damage handler reads both back and removes
 * them. It then runs the raw amount through flat mitigation, a defense-curve reduction and an
 * optional adaptive reduction, subtracts the drop in m_6103_() since the hurt step, and sets the
 * result as the event amount. Excluded sources and non-finite or non-positive amounts clear the
 * raw tag, so the damage step leaves their amount alone.
 */
package com.galrinor.events;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.entity.CompanionStatsData;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "galrinor",
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class CompanionDefenseEvents {

    /**
     * Carries the pre-armor amount from the hurt event to the damage event of the same hit. When
     * it is absent, onCompanionDamage leaves the amount unchanged.
     */
    private static final String RAW_DAMAGE_TAG = "galrinor_raw_damage";
    /**
     * Holds the companion's m_6103_() at hurt time, which is compared with its value at damage
     * time to find how much was absorbed in between.
     */
    private static final String ABSORPTION_TAG = "galrinor_absorption_before";

    private CompanionDefenseEvents() {}

    /**
     * LivingHurtEvent fires before armor and absorption are applied, so the amount stored here is
     * the raw hit. LOWEST priority means it reflects changes made by other listeners.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCompanionHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity companion)) return;
        if (companion.m_9236_().f_46443_) return;

        if (isExcludedSource(event.getSource())) {
            // Clearing the tag matters here, because a value left from an earlier hit would
            // otherwise be picked up by onCompanionDamage and replace this hit's amount.
            companion.getPersistentData().m_128473_(RAW_DAMAGE_TAG);
            return;
        }

        float rawDamage = event.getAmount();

        if (!Float.isFinite(rawDamage) || rawDamage <= 0.0F) {
            companion.getPersistentData().m_128473_(RAW_DAMAGE_TAG);
            return;
        }

        companion.getPersistentData().m_128347_(RAW_DAMAGE_TAG, rawDamage);
        companion.getPersistentData().m_128347_(ABSORPTION_TAG, companion.m_6103_());
    }

    /**
     * The vanilla-reduced amount of the same hit is discarded and rebuilt from the stored raw
     * amount.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCompanionDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity companion)) return;
        if (companion.m_9236_().f_46443_) return;
        
        if (!companion.getPersistentData().m_128441_(RAW_DAMAGE_TAG)) return;

        double rawDamage =
                companion.getPersistentData().m_128459_(RAW_DAMAGE_TAG);

        // Both entries are removed before the validity check, so a bad stored value never carries
        // over to the next hit.
        companion.getPersistentData().m_128473_(RAW_DAMAGE_TAG);

        // For example, 6 stored at hurt time and 2 now gives 4 absorbed. A rise gives 0, never a
        // negative value.
        double absorbedDamage = Math.max(0.0D,
                companion.getPersistentData().m_128459_(ABSORPTION_TAG) - companion.m_6103_());

        companion.getPersistentData().m_128473_(ABSORPTION_TAG);

        if (!Double.isFinite(rawDamage) || rawDamage <= 0.0D) return;

        double postMitigationDamage =
                calculatePostMitigationDamage(companion, rawDamage);

        // Absorption is subtracted after mitigation, so it is not reduced a second time.
        float finalDamage = (float) Math.max(0.0D, postMitigationDamage - absorbedDamage);

        if (!Float.isFinite(finalDamage) || finalDamage < 0.0F) {
            finalDamage = 0.0F;
        }
        event.setAmount(finalDamage);
    }

    /**
     * Example with defense 10, incoming 20, absorb fraction 0.5, maxValue 100 without the level
     * option, DEF scaling 1, reduction scale 0.5 and a cap above 0.17. Flat mitigation is min(10,
     * 10) = 10, leaving 10. kFactor is max(12, 50) = 50, so reduction is 10/60 ≈ 0.167 and about
     * 8.33 remains before any adaptive step.
     */
    private static double calculatePostMitigationDamage(
            CompanionEntity companion,
            double incomingDamage
    ) {
        CompanionStatsData stats =
                companion.getCompanionStats();

        double baseDefense =
                stats.getDefense(companion.getCompanionCharacter());

        if (!Double.isFinite(baseDefense) || baseDefense < 0) {
            baseDefense = 0;
        }

        double rawFlatMitigation = baseDefense;

        double flatAbsorbCap =
                incomingDamage
                        * ConfigManager.getCombatConfig()
                        .getFlatMitigationMaxAbsorbFraction();

        double flatMitigation =
                Math.min(rawFlatMitigation, flatAbsorbCap);

        double postFlatDamage =
                Math.max(0.0D, incomingDamage - flatMitigation);

        int maxValue = stats.getConfiguredMaxValue();

        // With the level option, maxValue is multiplied by 6/2, so 100 becomes 300.
        double expectedMaxStats =
                stats.isMaxLevelValueInsteadOfStats()
                        ? maxValue * 6.0D / 2.0D
                        : maxValue;

        double expectedMaxDef =
                expectedMaxStats
                        * stats.getStatScaling(
                        companion.getCompanionCharacter(),
                        "DEF"
                );

        // kFactor is the defense at which the curve gives 50% reduction. The floor of 12 keeps the
        // denominator positive even when the expected maximum is zero.
        double kFactor =
                Math.max(
                        12.0D,
                        expectedMaxDef
                                * ConfigManager.getCombatConfig()
                                .getDefenseReductionScale()
                );

        double baseReduction;

        if (baseDefense >= 0.0D) {
            baseReduction = baseDefense / (kFactor + baseDefense);
        } else {
            baseReduction = baseDefense / (kFactor - baseDefense);
        }

        baseReduction =
                Math.min(
                        baseReduction,
                        ConfigManager.getCombatConfig()
                                .getBaseDamageReductionCap()
                                .doubleValue()
                );

        double remainingDamage =
                postFlatDamage * (1.0D - baseReduction);

        if (ConfigManager.getCombatConfig().getEnableAdaptativeDefenseMitigation()
                && rawFlatMitigation > 0.0D
                && incomingDamage > 0.0D) {
            // The ratio compares the raw hit with flat defense, so 20 damage against 10 defense
            // gives 2.
            double ratio = incomingDamage / rawFlatMitigation;
            remainingDamage *= 1.0D - calculateAdaptiveDefenseMitigation(ratio);
        }

        if (!Double.isFinite(remainingDamage)) {
            // A non-finite result falls back to the unmitigated incoming damage.
            return incomingDamage;
        }

        return Math.max(0.0D, remainingDamage);
    }

    /**
     * Mitigation is linear in ratio: it equals parityValue at parityRatio and falls to 0 at
     * zeroRatio. It is then floored at 0 and capped. Example: parity 1, value 0.3 and zero 4 give
     * slope 0.1, so ratio 2 yields 0.2 and ratio 0.5 yields 0.35 before the cap.
     */
    private static double calculateAdaptiveDefenseMitigation(double ratio) {
        if (!Double.isFinite(ratio) || ratio <= 0.0D) {
            return 0.0D;
        }

        CombatConfig combatConfig =
                ConfigManager.getCombatConfig();

        double parityRatio =
                combatConfig.getAdaptativeMitigationParityRatio();

        double parityValue =
                combatConfig.getAdaptativeMitigationParityValue();

        double zeroRatio =
                combatConfig.getAdaptativeMitigationZeroRatio();

        double cap =
                combatConfig.getAdaptativeDefenseMitigationCap();

        double denominator = zeroRatio - parityRatio;

        // Equal parity and zero ratios would divide by zero, so adaptive mitigation is skipped.
        if (Math.abs(denominator) < 0.0000001D) {
            return 0.0D;
        }

        double slope = parityValue / denominator;

        double mitigation =
                parityValue + slope * (parityRatio - ratio);

        if (!Double.isFinite(mitigation) || mitigation <= 0.0D) {
            return 0.0D;
        }

        return Math.min(mitigation, cap);
    }

    /**
     * A match on any of these twelve types skips the custom calculation and keeps the event's own
     * amount.
     */
    private static boolean isExcludedSource(DamageSource source) {
        return source.m_276093_(DamageTypes.f_268671_)
                || source.m_276093_(DamageTypes.f_268724_)
                || source.m_276093_(DamageTypes.f_286973_)
                || source.m_276093_(DamageTypes.f_268441_)
                || source.m_276093_(DamageTypes.f_268493_)
                || source.m_276093_(DamageTypes.f_268641_)
                || source.m_276093_(DamageTypes.f_268722_)
                || source.m_276093_(DamageTypes.f_268482_)
                || source.m_276093_(DamageTypes.f_268526_)
                || source.m_276093_(DamageTypes.f_268650_)
                || source.m_276093_(DamageTypes.f_268515_)
                || source.m_276093_(DamageTypes.f_268530_);
    }
}
