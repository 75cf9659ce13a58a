/*
 * Runs a ten-wave Red Ribbon assault for one player. All mission state lives in one compound tag
 * in that player's persistent data: begin creates it, tick reads it, spawns and steers soldiers,
 * counts defeats and advances waves, and finish removes it. The event handlers share that tag. One
 * handler counts soldier deaths, one keeps kills from dropping loot, one scales player hits on
 * soldiers, and one turns a lethal hit on the player into a failed mission. A death is counted
 * once through the DMZRRDefeatCounted flag on the dead entity, which both the tick scan and the
 * death handler set before counting.
 */
package com.galrinor.world.encounter;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.RedRibbonAssaultSyncS2C;
import com.galrinor.network.WorldMarkerS2C;
import com.galrinor.supplydrop.TPEmeraldEvents;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.redribbon.RedRibbonEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RedRibbonAssaultManager {
    /**
     * Key of the mission compound in the player's persistent data; removing it is what ends the
     * mission.
     */
    private static final String ROOT = "DMZRedRibbonAssault";
    /**
     * Marker flag put on every spawned soldier so the death, drop and damage handlers can
     * recognise assault units.
     */
    private static final String UNIT = "DMZRedRibbonAssaultUnit";
    /**
     * Owner UUID stored on each soldier so its death can be credited to the right player's
     * mission.
     */
    private static final String OWNER = "DMZRedRibbonAssaultOwner";
    /**
     * Soldiers per wave, indexed by wave minus one: wave 1 needs 5 defeats and wave 10 needs 50.
     */
    private static final int[] COUNTS = {5, 10, 15, 20, 25, 30, 35, 40, 45, 50};
    /**
     * Cap on soldiers alive at once; a wave's remaining count is spawned in batches under this
     * cap.
     */
    private static final int MAX_ACTIVE = 8;

    private RedRibbonAssaultManager() {
    }

    /**
     * Reads the compound under ROOT. tick edits the result and then calls save, so changes are
     * written back under the same key.
     */
    private static CompoundTag state(ServerPlayer player) {
        return player.getPersistentData().m_128469_(ROOT);
    }

    private static void save(ServerPlayer player, CompoundTag data) {
        player.getPersistentData().m_128365_(ROOT, data);
    }

    /**
     * A player is in a mission only while the stored compound has Active set; finish removes the
     * whole compound.
     */
    public static boolean isActive(ServerPlayer player) {
        return state(player).m_128471_("Active");
    }

    /**
     * Refuses to start if the player passes the first check, already has an assault, or has
     * another encounter running.
     */
    public static void begin(ServerPlayer player) {
        if (player.m_5833_() || isActive(player)) return;
        if (CompanionEncounterManager.hasActiveEncounter(player)) {
            player.m_5661_(Component.m_237113_("Finish your Encounter or Escort first."), false);
            return;
        }
        ServerLevel level = player.m_284548_();
        BlockPos destination = null;
        // Tries up to 32 random points on a ring 180 to 280 blocks from the player, at the height
        // the heightmap gives for each column.
        for (int i = 0; i < 32; i++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2;
            int distance = 180 + player.m_217043_().m_188503_(101);
            int x = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * distance);
            int z = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * distance);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos p = new BlockPos(x, y, z);
            // Tests the candidate block, the one above it and the one below it; the first
            // candidate that passes all three checks becomes the battlefield.
            if (level.m_8055_(p).m_60795_() && level.m_8055_(p.m_7494_()).m_60795_()
                    && level.m_8055_(p.m_7495_()).m_60819_().m_76178_()) {
                destination = p;
                break;
            }
        }
        if (destination == null) {
            player.m_5661_(Component.m_237113_("No safe Red Ribbon Assault location found."), false);
            return;
        }
        // Builds a fresh state: wave 1 with zero counts and an empty soldier list. The start
        // position is stored as the return point used when the mission fails.
        CompoundTag data = new CompoundTag();
        data.m_128379_("Active", true);
        data.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        data.m_128405_("X", destination.m_123341_());
        data.m_128405_("Y", destination.m_123342_());
        data.m_128405_("Z", destination.m_123343_());
        data.m_128347_("ReturnX", player.m_20185_());
        data.m_128347_("ReturnY", player.m_20186_());
        data.m_128347_("ReturnZ", player.m_20189_());
        data.m_128405_("Wave", 1);
        data.m_128405_("Defeated", 0);
        data.m_128405_("Spawned", 0);
        // NextSpawn of 0 means nothing yet; tick replaces it on arrival.
        data.m_128356_("NextSpawn", 0);
        data.m_128365_("Soldiers", new ListTag());
        save(player, data);
        player.m_5661_(Component.m_237113_("Red Ribbon Assault started. Travel to the marked battlefield."), false);
        CompanionNetwork.sendToPlayer(WorldMarkerS2C.show("redribbon", level.m_46472_().m_135782_().toString(),
                destination.m_123341_() + 0.5, destination.m_123342_(), destination.m_123343_() + 0.5), player);
        sync(player, data, "TRAVEL TO BATTLEFIELD");
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs the mission once per tick, at the end of the tick and only for server players.
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) tick(player);
    }

    public static void tick(ServerPlayer player) {
        if (!isActive(player)) return;
        CompoundTag data = state(player);
        // The stored Dimension string must match the player's current dimension; any change fails
        // the mission at once.
        if (!player.m_284548_().m_46472_().m_135782_().toString().equals(data.m_128461_("Dimension"))) {
            finish(player, false, "Mission failed: you left the battlefield dimension.");
            return;
        }
        BlockPos center = new BlockPos(data.m_128451_("X"), data.m_128451_("Y"), data.m_128451_("Z"));
        // The distance here is compared with squared radii such as 22*22, so the thresholds are 22
        // and 120 blocks from the battlefield centre.
        double distance = player.m_20275_(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5);
        // Until arrival, the tick only refreshes the HUD. This also means the 120-block leash
        // below only applies after arrival.
        if (!data.m_128471_("Arrived")) {
            if (distance > 22 * 22) {
                sync(player, data, "TRAVEL TO BATTLEFIELD");
                return;
            }
            data.m_128379_("Arrived", true);
            CompanionNetwork.sendToPlayer(WorldMarkerS2C.clear("redribbon"), player);
            // The first soldiers appear 40 ticks after arrival.
            data.m_128356_("NextSpawn", player.m_284548_().m_46467_() + 40);
            player.m_5661_(Component.m_237113_("Wave 1 begins!"), false);
        }
        if (distance > 120 * 120) {
            finish(player, false, "Mission failed: you left the battle area.");
            return;
        }

        ServerLevel level = player.m_284548_();
        int wave = data.m_128451_("Wave");
        // Guards the COUNTS lookup; a wave outside 1 to 10 stops the tick without saving.
        if (wave < 1 || wave > COUNTS.length) return;
        int target = COUNTS[wave - 1];
        ListTag recorded = data.m_128437_("Soldiers", 8);
        ListTag remaining = new ListTag();
        int defeated = data.m_128451_("Defeated");
        List<RedRibbonEntity> living = new ArrayList<>();
        int lost = 0;
        // Sorts each recorded soldier id. Live soldiers stay in the list. Dead ones are counted as
        // defeats unless already flagged. Bad ids, unloaded entities, or entities of another type
        // count as lost.
        for (int i = 0; i < recorded.size(); i++) {
            String id = recorded.m_128778_(i);
            Entity found;
            try {
                found = level.m_8791_(UUID.fromString(id));
            } catch (IllegalArgumentException ignored) {
                lost++;
                continue;
            }
            if (found instanceof RedRibbonEntity soldier && soldier.m_6084_()) {
                remaining.add(StringTag.m_129297_(id));
                living.add(soldier);
            } else if (found != null && !found.m_6084_()) {
                // The flag keeps a death from being counted here and in onAssaultUnitDeath
                if (!found.getPersistentData().m_128471_("DMZRRDefeatCounted")) {
                    found.getPersistentData().m_128379_("DMZRRDefeatCounted", true);
                    defeated++;
                }
            } else {
                lost++;
            }
        }
        data.m_128365_("Soldiers", remaining);
        // Defeats are capped at the wave target, so extra counting cannot push progress past the
        // goal.
        data.m_128405_("Defeated", Math.min(defeated, target));
        // Lost soldiers are taken off Spawned so they get replaced: with Spawned 10 and 2 lost,
        // Spawned becomes 8 and two more will be spawned for the wave.
        int spawned = Math.max(0, data.m_128451_("Spawned") - lost);
        data.m_128405_("Spawned", spawned);

        long now = level.m_46467_();
        // Spawns only while the wave still owes soldiers, fewer than MAX_ACTIVE are alive, and the
        // spawn cooldown has passed.
        if (spawned < target && living.size() < MAX_ACTIVE && now >= data.m_128454_("NextSpawn")) {
            // The batch is the smallest of free slots, soldiers still owed, and a per-wave batch
            // cap. Example: wave 7 with 3 alive and 20 of 35 spawned gives min(min(5, 15), 7) = 5.
            int spawnCount = Math.min(Math.min(MAX_ACTIVE - living.size(), target - spawned),
                    wave <= 5 ? 5 : Math.min(MAX_ACTIVE, wave));
            for (int i = 0; i < spawnCount; i++) {
                RedRibbonEntity soldier = spawnSoldier(player, center, wave);
                if (soldier != null) {
                    remaining.add(StringTag.m_129297_(soldier.m_20148_().toString()));
                    living.add(soldier);
                    // Only successful spawns raise Spawned; a failed spawn is retried after the
                    // next cooldown.
                    spawned++;
                }
            }
            data.m_128405_("Spawned", spawned);
            // Batches are at least 100 ticks apart.
            data.m_128356_("NextSpawn", now + 100);
        }

        int ranged = 0;
        // Every live soldier is retargeted on each tick so it keeps engaging the player.
        for (RedRibbonEntity soldier : living) {
            soldier.m_6710_(player);
            // 49, 16 and 361 are the squares of 7, 4 and 19, matching the squared radii above. Far
            // soldiers path toward the player, a little faster each wave: wave 10 gives speed
            // 1.10, and the boost is capped at 0.15.
            if (soldier.m_20280_(player) > 49) {
                soldier.m_21573_().m_5624_(player, 1.0 + Math.min(0.15, wave * 0.01));
            } else if (soldier.m_217043_().m_188503_(4) == 0) {
                Vec3 side = player.m_20182_().m_82546_(soldier.m_20182_());
                double sign = soldier.m_217043_().m_188499_() ? 1.0 : -1.0;
                soldier.m_21573_().m_26519_(soldier.m_20185_() + side.f_82481_ * sign * 0.65,
                        soldier.m_20186_(),
                        soldier.m_20189_() - side.f_82479_ * sign * 0.65, 1.05);
            }
            // At most two soldiers fire per tick, and only between 4 and 19 blocks. The chance
            // rises with the wave: 1 in 13 at wave 1, 1 in 8 at wave 10, and never better than 1
            // in 5.
            if (ranged < 2 && soldier.m_20280_(player) > 16
                    && soldier.m_20280_(player) < 361
                    && soldier.m_217043_().m_188503_(Math.max(5, 13 - wave / 2)) == 0) {
                fireSmallKi(soldier, player, level);
                ranged++;
            }
        }

        // A wave is cleared once every soldier has been spawned and defeated and none are left
        // alive.
        if (data.m_128451_("Spawned") >= target && data.m_128451_("Defeated") >= target && living.isEmpty()) {
            // Waves 5 and 10 add a commander stage. The boss is spawned once, and the wave
            // completes only after it is gone, dead, knocked out or flagged as defeated. If
            // spawning returns null, it is retried on the next tick.
            if (wave == 5 || wave == 10) {
                if (!data.m_128471_("BossStarted")) {
                    CompanionEntity boss = CompanionEncounterManager.spawnRedRibbonAssaultBoss(player, center, wave);
                    if (boss != null) {
                        data.m_128362_("Boss", boss.m_20148_());
                        data.m_128379_("BossStarted", true);
                        player.m_5661_(Component.m_237113_(boss.m_7770_().getString() + " incoming!"), false);
                    }
                } else {
                    Entity boss = data.m_128403_("Boss")
                            ? level.m_8791_(data.m_128342_("Boss")) : null;
                    if (boss == null || !boss.m_6084_()
                            || (boss instanceof CompanionEntity fighter && (fighter.isKnockedOut()
                            || fighter.getPersistentData().m_128471_("DMZEncounterDefeated")))) {
                        if (boss != null) {
                            // Any boss entity still present is discarded before the rewards are
                            // paid.
                            boss.m_146870_();
                        }
                        completeWave(player, data, wave);
                    }
                }
            } else {
                completeWave(player, data, wave);
            }
        }

        // completeWave may have called finish, which removes the mission compound. Saving now
        // would write the old state back and revive the mission.
        if (!isActive(player)) return;
        save(player, data);
        // The HUD stage label switches once a boss stage has begun.
        sync(player, data, data.m_128471_("BossStarted") ? "DEFEAT THE COMMANDER" : "DEFEAT RED RIBBON FORCES");
    }

    private static RedRibbonEntity spawnSoldier(ServerPlayer player, BlockPos center, int wave) {
        ServerLevel level = player.m_284548_();
        // Unit type roll: a quarter each for the two robot types and half for the regular soldier.
        RedRibbonEntity unit = switch (player.m_217043_().m_188503_(4)) {
            case 0 -> MainEntities.RED_RIBBON_ROBOT1.get().m_20615_(level);
            case 1 -> MainEntities.RED_RIBBON_ROBOT2.get().m_20615_(level);
            default -> MainEntities.RED_RIBBON_SOLDIER.get().m_20615_(level);
        };
        if (unit == null) return null;
        boolean positionFound = false;
        // Up to 12 spots around the centre. The x and z offsets each draw their own radius from 18
        // to 30, so spots fall in a rough ring rather than a true circle. A spot needs the
        // heightmap block and the one above it to pass the check.
        for (int attempt = 0; attempt < 12; attempt++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2;
            int x = center.m_123341_() + Mth.m_14107_(Math.cos(angle)
                    * (18 + player.m_217043_().m_188503_(13)));
            int z = center.m_123343_() + Mth.m_14107_(Math.sin(angle)
                    * (18 + player.m_217043_().m_188503_(13)));
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos p = new BlockPos(x, y, z);
            if (level.m_8055_(p).m_60795_() && level.m_8055_(p.m_7494_()).m_60795_()) {
                unit.m_7678_(x + 0.5, y, z + 0.5, player.m_146908_(), 0);
                positionFound = true;
                break;
            }
        }
        if (!positionFound) return null;
        // The UNIT and OWNER tags are added before the entity joins the level, so the death, drop
        // and damage handlers can recognise it.
        unit.getPersistentData().m_128379_(UNIT, true);
        unit.getPersistentData().m_128362_(OWNER, player.m_20148_());
        unit.m_21530_();
        unit.m_6710_(player);
        if (unit.m_21051_(Attributes.f_22276_) != null) {
            // Health grows 2.5 per wave up to +28: wave 4 gets 42 and wave 10 gets 57.
            double targetHealth = 32.0 + Math.min(28.0, wave * 2.5);
            unit.m_21051_(Attributes.f_22276_).m_22100_(targetHealth);
            unit.m_21153_((float) targetHealth);
        }
        if (unit.m_21051_(Attributes.f_22281_) != null) {
            // Damage follows the player's melee stat, or 12 if the player has none. At wave 5 with
            // melee 100 that is 100 × 0.25 = 25. The result is clamped between 2 and 5000.
            double playerMelee = StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(StatsData::getMeleeDamage).orElse(12.0);
            double moderateDamage = Math.max(2.0, Math.min(5000.0,
                    playerMelee * (0.22 + wave * 0.006)));
            unit.m_21051_(Attributes.f_22281_).m_22100_(moderateDamage);
        }
        // Returns null if adding the unit to the level returns false, so tick counts it as not
        // spawned.
        if (!level.m_7967_(unit)) return null;
        return unit;
    }

    private static void fireSmallKi(RedRibbonEntity soldier, ServerPlayer player, ServerLevel level) {
        // Fires a small green ki blast from the soldier toward the player. Block destruction is
        // off, so the battlefield is not damaged.
        KiBlastEntity blast = new KiBlastEntity(level, soldier);
        blast.setupKiSmall(soldier, 1.25F, 1.0F, 0x5CFF65, 0xC0FF8A);
        blast.setBlockDestructionEnabled(false);
        blast.m_6034_(soldier.m_20185_(), soldier.m_20188_() - 0.15, soldier.m_20189_());
        Vec3 diff = player.m_146892_().m_82546_(blast.m_20182_());
        blast.m_6686_(diff.f_82479_, diff.f_82480_, diff.f_82481_, 1.1F, 2.0F);
        level.m_7967_(blast);
    }

    private static void completeWave(ServerPlayer player, CompoundTag data, int wave) {
        // LastRewarded stops a wave from paying twice if completion is reached again.
        if (data.m_128451_("LastRewarded") >= wave) return;
        data.m_128405_("LastRewarded", wave);
        // Reward table. Waves 1 to 4 give a stack of 5 to 10. Waves 5 and 10 give emeralds worth
        // 10000 and 30000, and wave 10 adds two random rewards. Waves 6 to 9 give one random
        // reward.
        if (wave == 5 || wave == 10) {
            CompanionEncounterManager.depositMissionReward(player,
                    TPEmeraldEvents.createEmerald(wave == 5 ? 10000 : 30000));
            if (wave == 10) {
                grantRandomReward(player, data);
                grantRandomReward(player, data);
            }
        } else if (wave <= 4) {
            CompanionEncounterManager.depositMissionReward(player,
                    new ItemStack(Items.f_42416_, 5 + player.m_217043_().m_188503_(6)));
        } else {
            grantRandomReward(player, data);
        }
        player.m_5661_(Component.m_237113_("Wave " + wave + " cleared! Rewards added to Missions."), false);
        // Wave 10 ends the mission as a victory. Any other wave resets the counters, the boss
        // fields and the soldier list for the next wave, which starts 80 ticks later.
        if (wave == 10) {
            finish(player, true, "Red Ribbon Assault completed!");
        } else {
            data.m_128405_("Wave", wave + 1);
            data.m_128405_("Defeated", 0);
            data.m_128405_("Spawned", 0);
            data.m_128379_("BossStarted", false);
            data.m_128405_("SenzuAwarded", 0);
            data.m_128473_("Boss");
            data.m_128365_("Soldiers", new ListTag());
            data.m_128356_("NextSpawn", player.m_284548_().m_46467_() + 80);
        }
    }

    /**
     * Picks one of four rewards. Senzu beans are limited to three per wave, because completeWave
     * resets SenzuAwarded.
     */
    private static void grantRandomReward(ServerPlayer player, CompoundTag data) {
        int roll = player.m_217043_().m_188503_(4);
        // Once three beans have gone out, a senzu roll is redrawn among the other three rewards,
        // so a zero-size bean stack is never chosen.
        if (roll == 3 && data.m_128451_("SenzuAwarded") >= 3) roll = player.m_217043_().m_188503_(3);
        // Bean count is 1 to 3, cut down to the remaining allowance: with 2 already given, only 1
        // more.
        int beans = Math.min(3 - data.m_128451_("SenzuAwarded"), 1 + player.m_217043_().m_188503_(3));
        ItemStack reward = switch (roll) {
            case 0 -> new ItemStack((ItemLike) MainItems.GREEN_CAPSULE.get(), 5 + player.m_217043_().m_188503_(6));
            case 1 -> new ItemStack(Items.f_42415_, 5 + player.m_217043_().m_188503_(6));
            case 2 -> new ItemStack(Items.f_42419_, 5 + player.m_217043_().m_188503_(6));
            default -> new ItemStack((ItemLike) MainItems.SENZU_BEAN.get(), beans);
        };
        if (roll == 3) data.m_128405_("SenzuAwarded", data.m_128451_("SenzuAwarded") + beans);
        CompanionEncounterManager.depositMissionReward(player, reward);
    }

    @SubscribeEvent
    public static void onAssaultUnitDeath(LivingDeathEvent event) {
        LivingEntity unit = event.getEntity();
        if (!unit.getPersistentData().m_128471_(UNIT)
                || !unit.getPersistentData().m_128403_(OWNER)) return;
        if (!(unit.m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(unit.getPersistentData().m_128342_(OWNER));
        if (owner == null || !isActive(owner)) return;
        CompoundTag data = state(owner);
        // Shares the DMZRRDefeatCounted flag with the tick scan, so a death is counted once
        // whichever path sees it first.
        if (unit.getPersistentData().m_128471_("DMZRRDefeatCounted")) return;
        unit.getPersistentData().m_128379_("DMZRRDefeatCounted", true);
        ListTag list = data.m_128437_("Soldiers", 8);
        ListTag next = new ListTag();
        for (int i = 0; i < list.size(); i++) {
            if (!list.m_128778_(i).equals(unit.m_20148_().toString())) next.add(StringTag.m_129297_(list.m_128778_(i)));
        }
        data.m_128365_("Soldiers", next);
        // Increments Defeated, capped at the current wave's target, and saves at once because this
        // runs outside tick.
        data.m_128405_("Defeated", Math.min(COUNTS[data.m_128451_("Wave") - 1],
                data.m_128451_("Defeated") + 1));
        save(owner, data);
    }

    @SubscribeEvent
    public static void suppressAssaultDrops(LivingDropsEvent event) {
        if (event.getEntity().getPersistentData().m_128471_(UNIT)
                || event.getEntity().getPersistentData().m_128471_("DMZRedRibbonAssaultBoss")) {
            event.setCanceled(true);
        }
    }

    private static void sync(ServerPlayer player, CompoundTag data, String stage) {
        if (!data.m_128471_("Active")) return;
        int wave = data.m_128451_("Wave");
        // The wave index is clamped to the table. During a boss stage the total shown is one more
        // than the soldier count, to include the commander.
        int total = COUNTS[Math.max(0, Math.min(COUNTS.length - 1, wave - 1))];
        if (data.m_128471_("BossStarted")) total++;
        CompanionNetwork.sendToPlayer(new RedRibbonAssaultSyncS2C(true, wave, data.m_128451_("Defeated"),
                total, stage, data.m_128451_("X"), data.m_128451_("Y"), data.m_128451_("Z")), player);
    }

    /**
     * Does nothing unless a mission is active. Otherwise it removes tracked soldiers and the boss,
     * clears the mission state, and sends an inactive sync plus a marker clear to the client.
     */
    public static void finish(ServerPlayer player, boolean victory, String message) {
        CompoundTag data = state(player);
        if (!data.m_128471_("Active")) return;
        // Soldiers are looked up in the battlefield's level, since the player may already be in
        // another dimension.
        ServerLevel level = battlefieldLevel(player, data);
        ListTag soldiers = data.m_128437_("Soldiers", 8);
        for (int i = 0; i < soldiers.size(); i++) {
            try {
                Entity found = level.m_8791_(UUID.fromString(soldiers.m_128778_(i)));
                if (found != null) found.m_146870_();
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (data.m_128403_("Boss")) {
            Entity boss = level.m_8791_(data.m_128342_("Boss"));
            if (boss != null) boss.m_146870_();
        }
        player.getPersistentData().m_128473_(ROOT);
        CompanionNetwork.sendToPlayer(new RedRibbonAssaultSyncS2C(false, 0, 0, 0, "", 0, 0, 0), player);
        CompanionNetwork.sendToPlayer(WorldMarkerS2C.clear("redribbon"), player);
        player.m_5661_(Component.m_237113_(message), false);
        // On failure, health is set to 40% of max (at least 2) and the player is sent back to the
        // point where the mission began.
        if (!victory) {
            player.m_21153_(Math.max(2.0f, player.m_21233_() * 0.40f));
            player.m_8999_(level, data.m_128459_("ReturnX"), data.m_128459_("ReturnY"), data.m_128459_("ReturnZ"),
                    player.m_146908_(), player.m_146909_());
        }
    }

    /**
     * Finds the server level whose dimension id matches the stored one, or falls back to the
     * player's current level.
     */
    private static ServerLevel battlefieldLevel(ServerPlayer player, CompoundTag data) {
        String dimension = data.m_128461_("Dimension");
        for (ServerLevel candidate : player.m_284548_().m_7654_().m_129785_()) {
            if (candidate.m_46472_().m_135782_().toString().equals(dimension)) return candidate;
        }
        return player.m_284548_();
    }

    @SubscribeEvent
    public static void onPlayerDamage(LivingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isActive(player)) return;
        // A hit that would take all remaining health is cancelled, and the mission fails instead
        // of the player dying.
        if (event.getAmount() >= player.m_21223_()) {
            event.setAmount(0);
            finish(player, false, "Red Ribbon Assault failed. You were defeated, but survived.");
        }
    }

    @SubscribeEvent
    public static void onSoldierDamage(LivingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Only hits on assault soldiers whose source entity is a server player are adjusted.
        if (!victim.getPersistentData().m_128471_(UNIT)
                || !(event.getSource().m_7639_() instanceof ServerPlayer)) return;
        float health = victim.m_21233_();
        // Clamps each player hit to 24% to 38% of the soldier's max health. A 50-health soldier
        // takes between 12 and 19 per hit, so it always dies in 3 to 5 hits.
        event.setAmount(Math.min(Math.max(event.getAmount(), health * 0.24f), health * 0.38f));
    }
}
