/*
 * Shares TP quest rewards with every companion on the claiming player's roster. When a claimed
 * reward is a TPSReward, its amount is scaled by a multiplier found reflectively on the player's
 * quest data. Each roster companion then gets the amount at once if it is loaded; otherwise the
 * amount is queued in the player's persistent data, keyed by companion UUID. On each server player
 * tick, a single legacy pending amount is first moved onto the selected companion's queue entry,
 * and then queued amounts are paid to companions that are now loaded.
 */
package com.galrinor.events;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionRosterManager;
import com.galrinor.world.CompanionTrackerData;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.quest.rewards.TPSReward;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompanionQuestTPRewardEvents {
    /**
     * Compound in the player's persistent data that maps companion UUID strings to pending int TP
     * amounts.
     */
    private static final String PENDING_QUEST_TP_BY_COMPANION_TAG = "galrinor_pending_quest_tp_by_companion";
    /**
     * Older single int pending amount with no companion attached; migrateLegacyPendingReward moves
     * it onto the selected companion.
     */
    private static final String LEGACY_PENDING_QUEST_TP_TAG = "galrinor_pending_quest_tp";

    private CompanionQuestTPRewardEvents() {
    }

    /**
     * Runs last and is skipped for claims already cancelled, so the companion share is only added
     * when the claim itself goes through.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = false)
    public static void onQuestRewardClaim(DMZEvent.QuestRewardClaimEvent event) {
        ServerPlayer player = event.getPlayer();
        if (player == null || event.getQuest() == null) {
            return;
        }
        int rewardIndex = event.getRewardIndex();
        // The index is checked against the reward list so that a bad index from the event cannot
        // throw out of get.
        if (rewardIndex < 0 || rewardIndex >= event.getQuest().getRewards().size()) {
            return;
        }

        QuestReward reward = event.getQuest().getRewards().get(rewardIndex);
        if (!(reward instanceof TPSReward tpReward)) {
            return;
        }

        // Every companion receives the full scaled amount; it is not split across the roster.
        // Nothing happens if the player has no stats capability.
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(statsData -> {
            double rewardMultiplier = resolveQuestRewardMultiplier(statsData.getPlayerQuestData(), reward);
            int companionTp = resolveScaledTpAmount(tpReward, rewardMultiplier);
            if (companionTp <= 0) {
                return;
            }
            awardQuestTpToRoster(player, companionTp);
        });
    }

    private static void awardQuestTpToRoster(ServerPlayer player, int amount) {
        if (player == null || amount <= 0) {
            return;
        }

        List<CompanionTrackerData.CompanionRecord> roster = CompanionRosterManager.getRoster(player);
        if (roster.isEmpty()) {
            return;
        }

        // Null records and records without a UUID are skipped; a loaded companion is paid now, and
        // any other is queued so its TP waits until it is next loaded.
        for (CompanionTrackerData.CompanionRecord record : roster) {
            if (record == null || record.companionUUID() == null) {
                continue;
            }
            UUID companionUUID = record.companionUUID();
            CompanionEntity loadedCompanion = CompanionRosterManager.findLoadedOwnedCompanion(player, companionUUID);
            if (loadedCompanion != null) {
                awardCompanionTP(loadedCompanion, amount);
            } else {
                queuePendingQuestTP(player, companionUUID, amount);
            }
        }
    }

    /**
     * Tries rewardMultiplierFor(reward) first, then the difficulty's questRewardMultiplier(); a
     * result is accepted only if it is a finite positive number, and every miss or reflective
     * failure ends at 1.0. For example, a result of 0 or NaN from the first method falls through
     * to the difficulty lookup.
     */
    private static double resolveQuestRewardMultiplier(Object playerQuestData, QuestReward reward) {
        if (playerQuestData == null) {
            return 1.0D;
        }
        try {
            java.lang.reflect.Method rewardMultiplierFor = playerQuestData.getClass().getMethod("rewardMultiplierFor", QuestReward.class);
            Object result = rewardMultiplierFor.invoke(playerQuestData, reward);
            if (result instanceof Number number) {
                double value = number.doubleValue();
                if (Double.isFinite(value) && value > 0.0D) {
                    return value;
                }
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }

        try {
            java.lang.reflect.Method getDifficulty = playerQuestData.getClass().getMethod("getDifficulty");
            Object difficulty = getDifficulty.invoke(playerQuestData);
            // A getDifficulty method that returns null stops the search at 1.0 without trying
            // anything else.
            if (difficulty == null) {
                return 1.0D;
            }
            java.lang.reflect.Method questRewardMultiplier = difficulty.getClass().getMethod("questRewardMultiplier");
            Object result = questRewardMultiplier.invoke(difficulty);
            if (!(result instanceof Number number)) {
                return 1.0D;
            }
            double value = number.doubleValue();
            return Double.isFinite(value) && value > 0.0D ? value : 1.0D;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return 1.0D;
        }
    }

    /**
     * Prefers the reward's own scaledAmount(multiplier). Otherwise it reads a base amount from the
     * first listed getter that returns a Number, then from the listed fields, and multiplies it.
     * For example, a base of 15 with a multiplier of 1.5 gives 22.5, which rounds to 23.
     */
    private static int resolveScaledTpAmount(TPSReward tpReward, double rewardMultiplier) {
        if (tpReward == null) {
            return 0;
        }
        // Guards again so that a direct call with NaN, infinity or a non-positive value scales by
        // 1.0.
        double multiplier = Double.isFinite(rewardMultiplier) && rewardMultiplier > 0.0D ? rewardMultiplier : 1.0D;
        try {
            java.lang.reflect.Method scaledAmount = tpReward.getClass().getMethod("scaledAmount", double.class);
            Object result = scaledAmount.invoke(tpReward, multiplier);
            if (result instanceof Number number) {
                // A non-Number result from scaledAmount falls through to the manual path below
                // instead of returning.
                return clampPositiveInt(number.longValue());
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }

        Number baseAmount = readNumericMethod(tpReward, "getAmount", "amount", "getTp", "getTP", "getTrainingPoints");
        if (baseAmount == null) {
            baseAmount = readNumericField(tpReward, "amount", "tp", "trainingPoints");
        }
        if (baseAmount == null) {
            return 0;
        }

        double scaled = baseAmount.doubleValue() * multiplier;
        if (!Double.isFinite(scaled) || scaled <= 0.0D) {
            return 0;
        }
        return clampPositiveInt(Math.round(scaled));
    }

    /**
     * Calls each public no-argument method name in order and returns the first Number result; a
     * missing method, a thrown invocation or a non-number result moves on to the next name.
     */
    private static Number readNumericMethod(Object instance, String... methodNames) {
        if (instance == null || methodNames == null) {
            return null;
        }
        for (String methodName : methodNames) {
            try {
                java.lang.reflect.Method method = instance.getClass().getMethod(methodName);
                Object result = method.invoke(instance);
                if (result instanceof Number number) {
                    return number;
                }
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        return null;
    }

    /**
     * Searches for each name from the runtime class up through its superclasses, non-public fields
     * included. The first declared field found ends the search for that name, even if its value is
     * not a Number.
     */
    private static Number readNumericField(Object instance, String... fieldNames) {
        if (instance == null || fieldNames == null) {
            return null;
        }
        for (String fieldName : fieldNames) {
            Class<?> current = instance.getClass();
            while (current != null) {
                try {
                    java.lang.reflect.Field field = current.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    Object result = field.get(instance);
                    if (result instanceof Number number) {
                        return number;
                    }
                    break;
                } catch (ReflectiveOperationException | LinkageError ignored) {
                    current = current.getSuperclass();
                }
            }
        }
        return null;
    }

    /**
     * Maps non-positive values to 0 and caps at Integer.MAX_VALUE so a large long never wraps
     * negative when narrowed.
     */
    private static int clampPositiveInt(long value) {
        if (value <= 0L) {
            return 0;
        }
        if (value >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) value;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }

        // Migration runs before the pending tag is read, so a legacy amount moved this tick can be
        // paid in the same pass if the selected companion is loaded.
        migrateLegacyPendingReward(player);

        CompoundTag persistentData = player.getPersistentData();
        if (!persistentData.m_128441_(PENDING_QUEST_TP_BY_COMPANION_TAG)) {
            return;
        }

        CompoundTag pendingTag = persistentData.m_128469_(PENDING_QUEST_TP_BY_COMPANION_TAG);
        // An empty compound is removed here so later ticks stop at the presence check above.
        if (pendingTag.m_128456_()) {
            persistentData.m_128473_(PENDING_QUEST_TP_BY_COMPANION_TAG);
            return;
        }

        // Keys are copied into their own list because entries are removed from pendingTag inside
        // the loop.
        List<String> pendingUUIDKeys = new ArrayList<>(pendingTag.m_128431_());
        boolean changed = false;
        for (String uuidString : pendingUUIDKeys) {
            UUID companionUUID;
            try {
                companionUUID = UUID.fromString(uuidString);
            } catch (IllegalArgumentException exception) {
                pendingTag.m_128473_(uuidString);
                changed = true;
                continue;
            }

            int pendingAmount = pendingTag.m_128451_(uuidString);
            // A stored amount that is zero or negative has nothing to pay and is dropped.
            if (pendingAmount <= 0) {
                pendingTag.m_128473_(uuidString);
                changed = true;
                continue;
            }

            CompanionEntity companion = CompanionRosterManager.findLoadedOwnedCompanion(player, companionUUID);
            if (companion == null) {
                // A companion that is not loaded keeps its entry and is retried on a later tick.
                continue;
            }

            awardCompanionTP(companion, pendingAmount);
            pendingTag.m_128473_(uuidString);
            changed = true;
        }

        // The tag is written back only when an entry was paid or dropped, and an emptied compound
        // is removed rather than stored empty.
        if (!changed) {
            return;
        }

        if (pendingTag.m_128456_()) {
            persistentData.m_128473_(PENDING_QUEST_TP_BY_COMPANION_TAG);
        } else {
            persistentData.m_128365_(PENDING_QUEST_TP_BY_COMPANION_TAG, pendingTag);
        }
    }

    private static void migrateLegacyPendingReward(ServerPlayer player) {
        CompoundTag persistentData = player.getPersistentData();
        int legacyPending = persistentData.m_128451_(LEGACY_PENDING_QUEST_TP_TAG);
        if (legacyPending <= 0) {
            return;
        }

        // The legacy amount stays in place until a selected companion with a UUID exists, so it is
        // not lost while none is chosen.
        CompanionTrackerData.CompanionRecord selectedRecord = CompanionRosterManager.getSelectedRecord(player);
        if (selectedRecord == null || selectedRecord.companionUUID() == null) {
            return;
        }

        persistentData.m_128473_(LEGACY_PENDING_QUEST_TP_TAG);
        queuePendingQuestTP(player, selectedRecord.companionUUID(), legacyPending);
    }

    private static void queuePendingQuestTP(ServerPlayer player, UUID companionUUID, int amount) {
        if (player == null || companionUUID == null || amount <= 0) {
            return;
        }

        CompoundTag persistentData = player.getPersistentData();
        CompoundTag pendingTag = persistentData.m_128469_(PENDING_QUEST_TP_BY_COMPANION_TAG);
        String uuidKey = companionUUID.toString();
        // Adds to any existing entry for the same companion using long arithmetic and saturates at
        // Integer.MAX_VALUE. For example, 2147483000 pending plus 1000 stores Integer.MAX_VALUE
        // instead of a negative sum.
        int current = Math.max(0, pendingTag.m_128451_(uuidKey));
        long total = (long) current + amount;
        pendingTag.m_128405_(uuidKey, total >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total);
        persistentData.m_128365_(PENDING_QUEST_TP_BY_COMPANION_TAG, pendingTag);
    }

    private static void awardCompanionTP(CompanionEntity companion, int amount) {
        if (companion == null || amount <= 0) {
            return;
        }
        // Both the immediate path and the queued payout come through here, so every grant is
        // followed by syncCompanionStats.
        companion.getCompanionStats().addTrainingPoints(amount);
        companion.syncCompanionStats();
    }
}
