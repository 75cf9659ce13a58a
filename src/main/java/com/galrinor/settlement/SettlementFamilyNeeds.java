/*
 * Tracks childhood needs (Hunger, Rest, Attention) and a Training counter for each child UUID in
 * one server-wide saved-data map, saved as a "Children" list whose tags each carry their own "Id".
 * Reads go through snapshot, which creates a record on first use with full needs, lowers the needs
 * by elapsed game time for any stage but ADULT, and returns a copy flagged NeedsActive. care
 * checks the player's link to the child or its parents, takes a fresh snapshot, may spend one food
 * item, then raises one need. Training rises only through progress, which meditation ticks call
 * every 200 ticks.
 */
package com.galrinor.settlement;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.entity.CompanionStatsData;
import com.galrinor.world.CompanionFamilyData;
import com.galrinor.world.CompanionTrackerData;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the static tick handler below on the Forge event bus; the instance data is reached
 * only through get.
 */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementFamilyNeeds extends SavedData {
    private static final String DATA_NAME = "galrinor_family_needs";
    /**
     * Each tag is the live record for one child, and every method edits it in place, so save and
     * snapshot hand out copies instead.
     */
    private final Map<UUID, CompoundTag> values = new HashMap<>();

    /**
     * Returns one shared instance stored under DATA_NAME, built by load from saved data or by the
     * no-argument constructor when nothing is saved yet.
     */
    public static SettlementFamilyNeeds get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(SettlementFamilyNeeds::load, SettlementFamilyNeeds::new, DATA_NAME);
    }

    private static SettlementFamilyNeeds load(CompoundTag tag) {
        SettlementFamilyNeeds data = new SettlementFamilyNeeds();
        ListTag children = tag.m_128437_("Children", 10);
        for (int i = 0; i < children.size(); i++) {
            CompoundTag value = children.m_128728_(i);
            // Entries without an "Id" are skipped, and a later entry with the same Id replaces an
            // earlier one.
            if (value.m_128403_("Id")) data.values.put(value.m_128342_("Id"), value.m_6426_());
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag children = new ListTag();
        values.values().forEach(value -> children.add(value.m_6426_()));
        tag.m_128365_("Children", children);
        return tag;
    }

    /**
     * Example: a child last stamped at Time 0, read at 7300 with stage CHILD, gives 7300 / 2400 =
     * 3 intervals, so Hunger goes from 100 to 97 and Time becomes 7300, and the 100 leftover ticks
     * are not carried over; as a TEEN the same gap gives only 1 interval.
     */
    public CompoundTag snapshot(UUID childId, String stage, long gameTime) {
        CompoundTag value = values.computeIfAbsent(childId, id -> {
            CompoundTag result = new CompoundTag();
            result.m_128362_("Id", id);
            result.m_128405_("Hunger", 100);
            result.m_128405_("Rest", 100);
            result.m_128405_("Attention", 100);
            result.m_128405_("Training", 0);
            result.m_128356_("Time", gameTime);
            m_77762_();
            return result;
        });
        // A null stage also counts as active, because equalsIgnoreCase returns false for null.
        boolean active = !"ADULT".equalsIgnoreCase(stage);
        if (active) {
            // Needs drop by one point per elapsed interval; teens decay at half the rate.
            long elapsed = Math.max(0L, gameTime - value.m_128454_("Time"));
            long intervalTicks = "TEEN".equalsIgnoreCase(stage) ? 4800L : 2400L;
            // Capping at 100 intervals is enough to empty any need, and Math.max below keeps each
            // need at or above 0.
            long needIntervals = Math.min(100L, elapsed / intervalTicks);
            if (needIntervals > 0L) {
                for (String key : new String[] {"Hunger", "Rest", "Attention"}) {
                    value.m_128405_(key, Math.max(0, value.m_128451_(key) - (int) needIntervals));
                }
                value.m_128356_("Time", gameTime);
                m_77762_();
            }
        } else if (value.m_128454_("Time") != gameTime) {
            value.m_128356_("Time", gameTime);
            m_77762_();
        }
        CompoundTag result = value.m_6426_();
        result.m_128379_("NeedsActive", active);
        result.m_128405_("Training", value.m_128451_("Training"));
        return result;
    }

    /**
     * The amount may be negative; Attention stays within 0 to 100, and no decay is applied before
     * the change.
     */
    public void hideAndSeekReward(UUID childId, int amount, long gameTime) {
        CompoundTag value = values.computeIfAbsent(childId, id -> {
            CompoundTag result = new CompoundTag();
            result.m_128362_("Id", id);
            result.m_128405_("Hunger", 100);
            result.m_128405_("Rest", 100);
            result.m_128405_("Attention", 100);
            result.m_128405_("Training", 0);
            result.m_128356_("Time", gameTime);
            return result;
        });
        value.m_128405_("Attention", Math.min(100, Math.max(0, value.m_128451_("Attention") + amount)));
        m_77762_();
    }

    /**
     * Only offspring records past BABY and before ADULT gain training. Example: Training 90 plus
     * 25 gives 115, so one stat grant is made and 15 points stay stored.
     */
    public void progress(MinecraftServer server, CompanionEntity child, int amount) {
        if (child == null || amount <= 0) return;
        CompanionFamilyData.OffspringRecord record = CompanionFamilyData.get(server).getOffspring(child.m_20148_());
        if (record == null || record.growthStage() == CompanionFamilyData.GrowthStage.ADULT) return;
        if (record.growthStage() == CompanionFamilyData.GrowthStage.BABY) return;
        CompoundTag state = values.computeIfAbsent(child.m_20148_(), id -> {
            CompoundTag value = new CompoundTag();
            value.m_128362_("Id", id);
            value.m_128405_("Hunger", 100);
            value.m_128405_("Rest", 100);
            value.m_128405_("Attention", 100);
            value.m_128405_("Training", 0);
            value.m_128356_("Time", child.m_9236_().m_46467_());
            return value;
        });
        int training = state.m_128451_("Training") + amount;
        while (training >= 100) {
            training -= 100;
            CompanionStatsData stats = child.getCompanionStats();
            String[] ids = {"STR", "SKP", "RES"};
            // Start at a pseudo-random stat and fall through to the next one until a grant succeeds.
            int start = Math.floorMod(child.m_20148_().hashCode() + (int) child.m_9236_().m_46467_(), ids.length);
            for (int i = 0; i < ids.length; i++) {
                if (stats.grantFriendlyTrainingStat(ids[(start + i) % ids.length]) > 0) break;
            }
            child.syncCompanionStats();
        }
        state.m_128405_("Training", Math.max(0, training));
        m_77762_();
    }

    @SubscribeEvent
    public static void onMeditationTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity child) || !(child.m_9236_() instanceof ServerLevel level)) return;
        // Runs only on game times divisible by 200, so a meditating child earns 2 points per 200
        // ticks and reaches 100 after 10000 ticks.
        if (level.m_46467_() % 200L != 0L || !child.isMeditating()) return;
        get(level.m_7654_()).progress(level.m_7654_(), child, 2);
    }

    public String care(ServerPlayer player, UUID childId, String action) {
        CompanionFamilyData family = CompanionFamilyData.get(player.f_8924_);
        CompanionFamilyData.OffspringRecord record = family.getOffspring(childId);
        if (record == null || record.growthStage() == CompanionFamilyData.GrowthStage.ADULT) {
            return "This companion no longer needs childhood care.";
        }
        // Access is granted if the player is a parent, owns a parent as a resident or tracked
        // companion, or owns the child as a resident; every parent is checked and there is no
        // early exit.
        boolean authorized = false;
        for (UUID parent : family.getParents(childId)) {
            if (parent.equals(player.m_20148_())) authorized = true;
            var resident = SettlementResidentData.get(player.f_8924_).getResident(parent);
            if (resident != null && resident.ownerId().equals(player.m_20148_())) authorized = true;
            if (CompanionTrackerData.get(player.f_8924_).ownsCompanion(player.m_20148_(), parent)) authorized = true;
        }
        var child = SettlementResidentData.get(player.f_8924_).getResident(childId);
        if (child != null && child.ownerId().equals(player.m_20148_())) authorized = true;
        if (!authorized) return "You cannot care for this companion.";
        // The snapshot runs first so the record exists and decay is applied before recovery, and
        // recovery is added to the decayed value.
        CompoundTag state = snapshot(childId, record.growthStage().name(), player.m_9236_().m_46467_());
        String key;
        int recover;
        switch (action) {
            case "feed" -> {
                key = "Hunger";
                recover = 35;
            }
            case "rest" -> {
                key = "Rest";
                recover = 30;
            }
            case "comfort" -> {
                key = "Attention";
                recover = 35;
            }
            default -> {
                return "Unknown care action.";
            }
        }
        if (action.equals("feed")) {
            boolean consumed = false;
            // Uses the first non-empty edible stack in inventory order; if none is found, the
            // method returns before Hunger changes.
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (!stack.m_41619_() && stack.m_41614_()) {
                    stack.m_41774_(1);
                    consumed = true;
                    break;
                }
            }
            if (!consumed) return "You need an edible food item to feed this child.";
            player.m_150109_().m_6596_();
        }
        CompoundTag stored = values.get(childId);
        if (stored == null) return "Child needs are unavailable.";
        // Example: decayed Hunger 80 plus 35 is capped at 100.
        stored.m_128405_(key, Math.min(100, state.m_128451_(key) + recover));
        m_77762_();
        return action.equals("feed") ? "Child fed." : action.equals("rest") ? "Child rested." : "Child comforted.";
    }
}
