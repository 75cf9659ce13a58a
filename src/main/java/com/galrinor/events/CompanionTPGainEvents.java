/*
 * Routes training points (TP) to companions from four paths: a copy of each positive DragonMineZ
 * TP gain of the owner, a periodic passive grant, hits the companion deals, and kills it makes.
 * The passive, hit and kill paths need an online owner with a created character. They scale the
 * base amount through the owner's own TP boosts for that source, and hits and kills first pass the
 * dynamic-growth combat multiplier. Every path ends in awardCompanionTP. Kills by a companion, or
 * by its owner near companions, also raise relationship under a per-companion cooldown kept in
 * persistent data.
 */
package com.galrinor.events;

import com.galrinor.entity.CompanionEntity;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.config.TpSource;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor")
public final class CompanionTPGainEvents {

    private CompanionTPGainEvents() {
    }

    // ── Player TP award: mirror DragonMineZ ──────────────────────────────────────
    // Push tpGain to every companion owned by this player

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerTpGain(DMZEvent.TPGainEvent event) {
        // Only server players are handled, and the server found through them is what the scan
        // below needs.
        if (!(event.getPlayer() instanceof ServerPlayer serverPlayer)) return;

        int gained = event.getTpGain();
        // Zero or negative gains are not mirrored to companions.
        if (gained <= 0) return;

        MinecraftServer server = serverPlayer.m_20194_();
        if (server == null) return;

        // Every entity in every loaded level is scanned, so owned companions in other dimensions
        // receive the gain too. The amount is passed unchanged, with no boosts or multiplier
        // applied again.
        for (ServerLevel level : server.m_129785_()) {
            for (Entity e : level.m_8583_()) {
                if (e instanceof CompanionEntity companion
                        && companion.isOwnedBy(serverPlayer)
                        && !companion.isEncounterNpc()
                        && !companion.isCompanionDead()) {
                    awardCompanionTP(companion, gained);
                }
            }
        }
    }

    // ── Passive tick: award fixed passive TP every 100 ticks ───────────────────

    @SubscribeEvent
    public static void onCompanionTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity companion)) return;
        // Client-side copies of the companion are skipped, so stats change only on the server.
        if (companion.m_9236_().f_46443_) return;
        // Award every 5 seconds (100 ticks)
        if (companion.f_19797_ % 100 != 0) return;

        // An offline owner pauses passive gain, because the boosts are read from the owner's
        // stats.
        ServerPlayer owner = getOnlineOwner(companion);
        if (owner == null) return;

        StatsData ownerStats = StatsProvider.get(StatsCapability.INSTANCE, owner).orElse(null);
        if (ownerStats == null || !ownerStats.getStatus().isHasCreatedCharacter()) return;

        // This is a flat grant per 100 ticks; a value of 5 with no boosts gives 12 grants a
        // minute, or 60 TP.
        int passiveTP = ConfigManager.getServerConfig().getGameplay().getPassiveTpGain();
        if (passiveTP <= 0) return;

        // Only the owner's passive boosts apply here; unlike hits and kills, the dynamic-growth
        // multiplier is not used.
        int finalTP = ownerStats.applyTpBoosts(TpSource.PASSIVE, passiveTP);
        awardCompanionTP(companion, finalTP);
    }

    // ── Hit TP award ─────────────────────────────────────────────────────────────
    // Award TP to attacker if attacker is a companion

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onCompanionHit(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        // Damage below one point earns nothing.
        if (event.getAmount() < 1.0F) return;

        // Only damage credited to a companion counts, and the award then depends on that
        // companion's owner.
        Entity directAttacker = event.getSource().m_7639_();
        if (!(directAttacker instanceof CompanionEntity companion)) return;

        ServerPlayer owner = getOnlineOwner(companion);
        if (owner == null) return;

        StatsData ownerStats = StatsProvider.get(StatsCapability.INSTANCE, owner).orElse(null);
        if (ownerStats == null || !ownerStats.getStatus().isHasCreatedCharacter()) return;

        int baseTP = ConfigManager.getServerConfig().getGameplay().getTpPerHit();
        if (baseTP <= 0) return;

        // The multiplier can turn a positive base into 0 when it is zero or negative, so the
        // amount is checked again.
        baseTP = applyDynamicGrowthCombatTpMultiplier(baseTP);
        if (baseTP <= 0) return;

        int finalTP = ownerStats.applyTpBoosts(TpSource.HIT, baseTP);
        awardCompanionTP(companion, finalTP);
    }

    // ── Kill TP award ─────────────────────────────────────────────────────────────
    // Award TP when companion kills something

    @SubscribeEvent
    public static void onCompanionKill(LivingDeathEvent event) {
        // Kills are handled only on the server side.
        if (event.getEntity().m_9236_().f_46443_) return;

        Entity directAttacker = event.getSource().m_7639_();
        if (!(directAttacker instanceof CompanionEntity companion)) return;

        ServerPlayer owner = getOnlineOwner(companion);
        if (owner == null) return;

        // Relationship is awarded before the character check, so it still grows for an owner who
        // has not created a character.
        awardCombatRelationship(companion, owner);

        StatsData ownerStats = StatsProvider.get(StatsCapability.INSTANCE, owner).orElse(null);
        if (ownerStats == null || !ownerStats.getStatus().isHasCreatedCharacter()) return;

        double healthRatio = ConfigManager.getServerConfig().getGameplay().getTpHealthRatio();
        // Kill TP is tpPerHit + round(maxHealth × tpHealthRatio); with tpPerHit 2, a 20-health
        // victim and ratio 0.5, that gives 2 + 10 = 12 before the multiplier and boosts.
        int healthTP = (int)Math.round(event.getEntity().m_21233_() * healthRatio);
        int baseTP = ConfigManager.getServerConfig().getGameplay().getTpPerHit() + healthTP;
        // The sum can be zero or below only when the config values are, and then nothing is
        // awarded.
        if (baseTP <= 0) return;

        baseTP = applyDynamicGrowthCombatTpMultiplier(baseTP);
        if (baseTP <= 0) return;

        int finalTP = ownerStats.applyTpBoosts(TpSource.KILL, baseTP);
        awardCompanionTP(companion, finalTP);
    }

    /**
     * When a player kills something, every living, non-encounter companion they own within 48
     * blocks gains relationship but no TP. This handler and onCompanionKill both respond to the
     * same death event and share the cooldown.
     */
    @SubscribeEvent
    public static void onOwnerKill(LivingDeathEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;

        Entity directAttacker = event.getSource().m_7639_();
        if (!(directAttacker instanceof ServerPlayer attacker)) return;

        MinecraftServer server = attacker.m_20194_();
        if (server == null) return;

        // Only the attacker's current level is scanned, and squared distance is compared with 48 ×
        // 48 = 2304.
        for (Entity entity : attacker.m_284548_().m_8583_()) {
            if (!(entity instanceof CompanionEntity companion)
                    || !companion.isOwnedBy(attacker)
                    || companion.isEncounterNpc()
                    || companion.isCompanionDead()
                    || companion.m_20280_(attacker) > 48.0D * 48.0D) {
                continue;
            }
            awardCombatRelationship(companion, attacker);
        }
    }

    /**
     * Gives +1 relationship at most once per 1200 game ticks (20 × 60) per companion. A missing
     * key reads as 0, so the first combat always passes.
     */
    private static void awardCombatRelationship(CompanionEntity companion, ServerPlayer owner) {
        long gameTime = owner.m_284548_().m_46467_();
        long readyAt = companion.getPersistentData().m_128454_("GalriNorNextCombatRelationship");
        if (gameTime < readyAt) return;

        // A kill at game time 5000 stores 6200, which blocks further gains until then.
        companion.getPersistentData().m_128356_("GalriNorNextCombatRelationship", gameTime + 20L * 60L);
        companion.addRelationship(1);
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────

    private static ServerPlayer getOnlineOwner(CompanionEntity companion) {
        // Returns null when no owner is recorded, the companion has no server, or the owner is not
        // in the player list; every caller then awards nothing.
        UUID ownerUUID = companion.getOwnerUUID();
        if (ownerUUID == null) return null;
        MinecraftServer server = companion.m_20194_();
        if (server == null) return null;
        return server.m_6846_().m_11259_(ownerUUID);
    }

    private static int applyDynamicGrowthCombatTpMultiplier(int baseTP) {
        if (baseTP <= 0) return baseTP;
        GeneralServerConfig.DynamicGrowthConfig config = ConfigManager.getServerConfig().getDynamicGrowth();
        if (config == null || !config.isEnabled()) return baseTP;

        double multiplier = config.getNaturalCombatTpMultiplier();
        // An exact 1.0 returns the base as is, zero or below cancels the award, and otherwise the
        // result is rounded with a floor of 1. For example, 3 × 0.1 = 0.3 rounds to 0 and is
        // raised to 1, while 10 × 1.5 = 15.
        if (multiplier == 1.0D) return baseTP;
        if (multiplier <= 0.0D) return 0;
        return Math.max(1, (int)Math.round((double) baseTP * multiplier));
    }

    /**
     * This is the single sink for every award: non-positive amounts are ignored, and each addition
     * is followed by syncCompanionStats.
     */
    private static void awardCompanionTP(CompanionEntity companion, int amount) {
        if (amount <= 0) return;
        companion.getCompanionStats().addTrainingPoints(amount);
        companion.syncCompanionStats();
    }
}
