/*
 * Forge event handlers that keep companions from damaging blocks or each other and draw them into
 * their owner's fights. Ki projectiles owned by a companion have block destruction switched off
 * when they join the level. Explosions traced to a companion keep their entity effects but lose
 * their list of affected blocks. When a player attacks, nearby combat-ready companions they own
 * are pointed at the victim, and the target is recorded in persistent data for 200 ticks. Hurt
 * events between two companions living in the same settlement are cancelled, and their targeting
 * of each other is dropped.
 */
package com.galrinor.combat;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.settlement.SettlementResidentData;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompanionWorldProtection {
    private CompanionWorldProtection() {
    }

    /**
     * True for a companion itself or for a projectile whose owner is a companion; a null entity
     * fails both instanceof checks and returns false, so sourceless explosions pass through.
     */
    private static boolean fromCompanion(Entity entity) {
        if (entity instanceof CompanionEntity) {
            return true;
        }
        return entity instanceof Projectile projectile && projectile.m_19749_() instanceof CompanionEntity;
    }

    @SubscribeEvent
    public static void disableCompanionProjectileGrief(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof AbstractKiProjectile projectile
                && projectile.m_19749_() instanceof CompanionEntity) {
            projectile.setBlockDestructionEnabled(false);
        }
    }

    @SubscribeEvent
    public static void preventCompanionExplosionGrief(ExplosionEvent.Detonate event) {
        // Both sources are checked, so a blast counts whether a companion caused it directly or is
        // credited through another entity.
        Entity source = event.getExplosion().m_253049_();
        Entity indirect = event.getExplosion().m_252906_();
        if (fromCompanion(source) || fromCompanion(indirect)) {
            event.getAffectedBlocks().clear();
        }
    }

    @SubscribeEvent
    public static void assistOwnerAttack(LivingAttackEvent event) {
        // Only attacks whose causing entity is a server player trigger assistance.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer owner)) {
            return;
        }
        if (!(owner.m_9236_() instanceof ServerLevel) || event.getEntity() == owner || !event.getEntity().m_6084_()) {
            return;
        }
        // Hitting one of your own companions does not turn the others against it.
        if (event.getEntity() instanceof CompanionEntity companionVictim && companionVictim.isOwnedBy(owner)) {
            return;
        }

        // Helpers are searched within 48 blocks around the owner's bounding box and must be owned
        // by the attacker, combat-enabled, not dead and not knocked out.
        List<CompanionEntity> helpers = owner.m_9236_().m_6443_(CompanionEntity.class,
                owner.m_20191_().m_82400_(48.0),
                companion -> companion.isOwnedBy(owner)
                        && companion.isBasicCombatEnabled()
                        && !companion.isCompanionDead()
                        && !companion.isKnockedOut());
        for (CompanionEntity companion : helpers) {
            if (companion == event.getEntity()) {
                continue;
            }
            // Storing the victim's UUID and an expiry lets the assist outlast this event; for
            // example, an attack at game time 1000 keeps the assist until 1200.
            companion.getPersistentData().m_128362_("DMZCOwnerAssistTarget", event.getEntity().m_20148_());
            companion.getPersistentData().m_128356_("DMZCOwnerAssistUntil", owner.m_9236_().m_46467_() + 200L);
            companion.m_6710_(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void preventSettlementFriendlyFire(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity victim) || !(victim.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // The responsible entity is tried first; if it is not a companion, the owner of a direct
        // projectile is used instead, so ranged companion hits are covered too.
        Entity source = event.getSource().m_7639_();
        if (!(source instanceof CompanionEntity)) {
            Entity direct = event.getSource().m_7640_();
            if (direct instanceof Projectile projectile) {
                source = projectile.m_19749_();
            }
        }
        if (!(source instanceof CompanionEntity attacker)) {
            return;
        }

        SettlementResidentData residents = SettlementResidentData.get(level.m_7654_());
        var victimRecord = residents.getResident(victim.m_20148_());
        var attackerRecord = residents.getResident(attacker.m_20148_());
        // Both companions must be registered residents of the same settlement; companions without
        // a resident record can still hurt each other.
        if (victimRecord == null || attackerRecord == null
                || !victimRecord.settlementId().equals(attackerRecord.settlementId())) {
            return;
        }

        // Cancelling removes the damage entirely, and a target is cleared only when it points at
        // the other companion, so any unrelated target stays in place.
        event.setCanceled(true);
        if (victim.m_5448_() == attacker) {
            victim.m_6710_(null);
        }
        if (attacker.m_5448_() == victim) {
            attacker.m_6710_(null);
        }
        victim.stopSettlementDefenseCombat();
        attacker.stopSettlementDefenseCombat();
    }
}
