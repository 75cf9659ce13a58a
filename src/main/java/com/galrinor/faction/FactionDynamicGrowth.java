/*
 * Grows the stats of faction-member companions and keeps the faction population record in step
 * with them, all driven by Forge events. A finished training calls completeTraining, which picks a
 * random stat and passes it to addGrowth. addGrowth adds fractional progress in the entity's
 * persistent data and applies whole points up to the stat cap. The living-tick handler runs once
 * every 200 ticks per companion: it restores saved stats once, then records the current activity
 * and growth. The level tick runs the three off-screen simulations every 1200 ticks, and deaths
 * record battle results and cross-faction rivalries.
 */
package com.galrinor.faction;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.settlement.SettlementFriendlyTraining;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FactionDynamicGrowth {
    /**
     * Stat keys to pick from, by training type; they must match the keys inside the companion
     * stats tag that addGrowth edits.
     */
    private static final String[] PHYSICAL = {"STR", "RES", "VIT", "SKP"};
    private static final String[] KI = {"PWR", "ENE"};

    private FactionDynamicGrowth() {}

    /**
     * Does nothing unless the companion has the member flag and a faction id and is not flagged as
     * a recurring projection. A type containing "Ki" or "Focus" (case-sensitive) draws from KI,
     * any other from PHYSICAL. The chosen stat gets 0.5 growth, so with multiplier 1 two
     * completions make one point. The activity is logged even when no point is gained, and a blank
     * type logs as "Completed training".
     */
    public static void completeTraining(CompanionEntity entity, ServerLevel level, String type) {
        CompoundTag tag = entity.getPersistentData();
        if (!tag.m_128471_("DMZFactionMember") || !tag.m_128403_("DMZFactionId")
            || tag.m_128471_("DMZFactionRecurringProjection")) return;
        String[] candidates = type.contains("Ki") || type.contains("Focus") ? KI : PHYSICAL;
        String stat = candidates[level.f_46441_.m_188503_(candidates.length)];
        addGrowth(entity, level, stat, 0.5D);
        FactionPopulation.get(level).recordMemberActivity(tag.m_128342_("DMZFactionId"),
            entity.m_20148_(), "Completed " + (type.isBlank() ? "training" : type),
            tag.m_128461_("DMZFactionName"), level.m_46467_());
    }

    /**
     * A missing or non-positive DMZFactionGrowthMultiplier counts as 1. Example: stored fraction
     * 0.5, base 0.5, multiplier 1.5 gives total 1.25, so 0.25 is stored and one point is
     * requested. The fraction is written before the cap check, so points the cap refuses are not
     * kept for later.
     */
    private static void addGrowth(CompanionEntity entity, ServerLevel level, String stat, double base) {
        CompoundTag tag = entity.getPersistentData();
        double multiplier = tag.m_128459_("DMZFactionGrowthMultiplier");
        if (multiplier <= 0.0D) multiplier = 1.0D;
        // Fractional growth carries over between calls until it adds up to a whole point
        String key = "DMZGrowthFraction_" + stat;
        double total = tag.m_128459_(key) + base * multiplier;
        int whole = (int) total;
        tag.m_128347_(key, total - whole);
        if (whole <= 0) return;
        int allowed = entity.getCompanionStats().getMaxAllowedIncreaseForStat(stat, whole);
        if (allowed <= 0) return;
        // The stat is raised by saving the stats to a tag, editing the value and loading it back.
        // After the sync, the new stats, battle power and completed-training count are stored in
        // the faction population.
        CompoundTag stats = entity.getCompanionStats().save();
        stats.m_128405_(stat, stats.m_128451_(stat) + allowed);
        entity.getCompanionStats().load(stats);
        entity.syncCompanionStats();
        FactionPopulation.get(level).saveGrowth(tag.m_128342_("DMZFactionId"), entity.m_20148_(),
            entity.getCompanionStats().save(), entity.getCompanionBattlePower(),
            tag.m_128451_("DMZFactionCompletedTraining"));
    }

    /**
     * Runs only server-side for faction members that are not projections. Each companion updates
     * on one tick in 200, so a crowd of companions is spread across ticks.
     */
    @SubscribeEvent
    public static void update(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity entity)
            || !(entity.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag tag = entity.getPersistentData();
        if (!tag.m_128471_("DMZFactionMember") || !tag.m_128403_("DMZFactionId")
            || tag.m_128471_("DMZFactionRecurringProjection")) return;
        // floorMod keeps negative hashes in 0..199; for a hash of -7 the slot is 193, so the
        // entity acts whenever its tick count modulo 200 equals 193.
        if (entity.f_19797_ % 200 != Math.floorMod(entity.m_20148_().hashCode(), 200)) return;
        UUID factionId = tag.m_128342_("DMZFactionId");
        FactionPopulation population = FactionPopulation.get(level);
        CompoundTag member = population.memberProfile(factionId, entity.m_20148_());
        // With no profile in the population, the method leaves before the loaded flag is set, so
        // the restore is tried again 200 ticks later.
        if (member == null) return;
        // One-time merge of saved stats into the live entity, applied only if some saved value is
        // higher. The merge takes each key's maximum, so live stats never drop: saved STR 12 /
        // live 10 and saved VIT 5 / live 8 load as STR 12, VIT 8. The flag is set even when the
        // profile holds no compound under Stats.
        if (!tag.m_128471_("DMZGrowthProfileLoaded")) {
            if (member.m_128425_("Stats", 10)) {
                CompoundTag saved = member.m_128469_("Stats");
                CompoundTag current = entity.getCompanionStats().save();
                boolean ahead = false;
                for (String key : new String[] {"STR", "SKP", "RES", "VIT", "PWR", "ENE"}) {
                    if (saved.m_128451_(key) > current.m_128451_(key)) ahead = true;
                }
                if (ahead) {
                    for (String key : new String[] {"STR", "SKP", "RES", "VIT", "PWR", "ENE"}) {
                        saved.m_128405_(key, Math.max(saved.m_128451_(key), current.m_128451_(key)));
                    }
                    entity.getCompanionStats().load(saved);
                    entity.syncCompanionStats();
                }
            }
            tag.m_128379_("DMZGrowthProfileLoaded", true);
        }
        // Default label: the stored activity, or else one derived from sparring and target state.
        // The checks below can still replace it.
        String activity = tag.m_128461_("DMZFactionActivity");
        if (activity.isBlank()) {
            activity = entity.isSparring() ? "Sparring"
                : entity.m_5448_() != null ? "Fighting" : "Resting";
        }
        // Training whose end time has passed shows as training, keeping a stored "Training with
        // ..." label. While the end time is still ahead, the stored label is used as is. Otherwise
        // sparring or a current target overrides the stored label.
        if (SettlementFriendlyTraining.isTraining(entity)
            && tag.m_128454_("DMZFactionTrainingUntil") <= level.m_46467_()) {
            activity = tag.m_128461_("DMZFactionActivity").startsWith("Training with ")
                ? tag.m_128461_("DMZFactionActivity") : "Training with companion";
        } else if (tag.m_128454_("DMZFactionTrainingUntil") > level.m_46467_()) {
            activity = tag.m_128461_("DMZFactionActivity");
        } else if (entity.isSparring()) {
            activity = "Sparring";
        } else if (entity.m_5448_() != null) {
            activity = "Fighting";
        }
        String place = tag.m_128461_("DMZFactionName");
        if (place.isBlank()) place = "Wilderness";
        population.recordMemberActivity(factionId, entity.m_20148_(), activity, place, level.m_46467_());
        member.m_128405_("MaxStatValue", entity.getCompanionStats().getConfiguredMaxValue());
        member.m_128405_("MaxTotalStats", entity.getCompanionStats().getConfiguredMaxTotalStats());
        population.saveGrowth(factionId, entity.m_20148_(), entity.getCompanionStats().save(),
            entity.getCompanionBattlePower(), tag.m_128451_("DMZFactionCompletedTraining"));
    }

    /**
     * Acts only in the END phase of a server level whose game time is a multiple of 1200 (0, 1200,
     * 2400, ...). It then runs the off-screen, visitor and rival-battle simulations in that order.
     */
    @SubscribeEvent
    public static void worldTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
            || level.m_46467_() % 1200L != 0L) return;
        FactionPopulation.get(level).simulateOffscreen(level);
        FactionPopulation.get(level).simulateVisitors(level);
        FactionPopulation.get(level).simulateRivalBattles(level);
    }

    /**
     * A projection victim stops all recording. A faction-member victim logs a loss, and a
     * non-projection faction-member killer logs a win. A kill inside one faction records both
     * results but no rivalry.
     */
    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        if (event.getEntity() instanceof CompanionEntity victim
            && victim.getPersistentData().m_128471_("DMZFactionRecurringProjection")) return;
        if (event.getEntity() instanceof CompanionEntity dead) {
            CompoundTag deadTag = dead.getPersistentData();
            if (deadTag.m_128471_("DMZFactionMember") && deadTag.m_128403_("DMZFactionId")) {
                FactionPopulation.get(level).recordBattle(deadTag.m_128342_("DMZFactionId"),
                    dead.m_20148_(), false, level.m_46467_());
            }
        }
        // The killer comes from the damage source; the rivalry and win branches need it to be a
        // companion.
        Entity source = event.getSource().m_7639_();
        if (source instanceof CompanionEntity killer && event.getEntity() instanceof CompanionEntity dead) {
            CompoundTag killerTag = killer.getPersistentData();
            CompoundTag deadTag = dead.getPersistentData();
            // Rivalry is recorded on both sides only when both companions are members with faction
            // ids and the ids differ; each side names the other companion.
            if (killerTag.m_128471_("DMZFactionMember") && deadTag.m_128471_("DMZFactionMember")
                && killerTag.m_128403_("DMZFactionId")
                && deadTag.m_128403_("DMZFactionId")
                && !killerTag.m_128342_("DMZFactionId")
                    .equals(deadTag.m_128342_("DMZFactionId"))) {
                FactionPopulation data = FactionPopulation.get(level);
                data.recordRivalry(killerTag.m_128342_("DMZFactionId"), killer.m_20148_(),
                    dead.m_20148_(), dead.getCompanionDisplayName(), level.m_46467_());
                data.recordRivalry(deadTag.m_128342_("DMZFactionId"), dead.m_20148_(),
                    killer.m_20148_(), killer.getCompanionDisplayName(), level.m_46467_());
            }
        }
        if (source instanceof CompanionEntity killer
            && !killer.getPersistentData().m_128471_("DMZFactionRecurringProjection")) {
            CompoundTag tag = killer.getPersistentData();
            if (tag.m_128471_("DMZFactionMember") && tag.m_128403_("DMZFactionId")) {
                FactionPopulation.get(level).recordBattle(tag.m_128342_("DMZFactionId"),
                    killer.m_20148_(), true, level.m_46467_());
            }
        }
    }
}
