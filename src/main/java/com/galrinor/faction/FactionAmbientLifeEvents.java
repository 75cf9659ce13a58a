/*
 * Runs idle behaviour on the server for companions tagged as faction members, spreading periodic
 * work across ticks by an offset taken from each entity's UUID hash. Every 100 ticks it copies the
 * faction's standing and alignment from FactionPopulation into the persistent tag, and every 60
 * ticks it hands off to FactionTrainingEvents. Every 20 ticks it picks one activity in priority
 * order: an encounter, a busy state, returning home, resting at night, an ongoing conversation, a
 * new conversation, observing, then wandering. Each choice is recorded as the DMZFactionActivity
 * string.
 */
package com.galrinor.faction;

import com.galrinor.entity.CompanionEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FactionAmbientLifeEvents {
    private FactionAmbientLifeEvents() {}

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity npc) || !(npc.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag tag = npc.getPersistentData();
        if (!tag.m_128471_("DMZFactionMember") || !tag.m_128403_("DMZFactionId")) {
            return;
        }
        // Math.floorMod keeps the offset in 0..99 even for a negative hash code, so a hash of -7
        // gives 93 and this branch runs when f_19797_ % 100 equals 93.
        if (npc.f_19797_ % 100 == Math.floorMod(npc.m_20148_().hashCode(), 100)) {
            var site = FactionPopulation.get(level);
            CompoundTag record = site.standing(tag.m_128342_("DMZFactionId"));
            // An empty record leaves the previously stored standing and alignment in place.
            if (!record.m_128456_()) {
                tag.m_128359_("DMZFactionStanding", record.m_128461_("Standing"));
                tag.m_128359_("DMZFactionAlignment", record.m_128461_("Alignment"));
            }
        }
        if (npc.f_19797_ % 60 == Math.floorMod(npc.m_20148_().hashCode(), 60)) {
            FactionTrainingEvents.tick(npc, level);
        }
        // Everything below runs once per 20 ticks for each companion.
        if (npc.f_19797_ % 20 != Math.floorMod(npc.m_20148_().hashCode(), 20)) {
            return;
        }
        // While either encounter deadline is later than the current game time, the companion stays
        // put. The path is stopped only on the 100-tick beat, and a pending return home is
        // relabelled as a visit.
        if (tag.m_128454_("DMZPhysicalEncounterUntil") > level.m_46467_()
                || tag.m_128454_("DMZRememberedEncounterUntil") > level.m_46467_()) {
            if (!npc.m_21573_().m_26571_() && npc.f_19797_ % 100 == Math.floorMod(npc.m_20148_().hashCode(), 100)) {
                npc.m_21573_().m_26573_();
            }
            if (tag.m_128461_("DMZFactionActivity").equals("Returning Home")) {
                tag.m_128359_("DMZFactionActivity", "Visiting");
            }
            return;
        }
        if (tag.m_128471_("DMZSparReturnPending")
                || npc.m_5448_() != null
                || npc.m_20159_()
                || npc.m_21525_()
                || npc.isSparring()
                || FactionTrainingEvents.busy(npc, level)) {
            return;
        }
        BlockPos home = BlockPos.m_122022_(tag.m_128454_("DMZFactionHome"));
        double homeDistance = npc.m_20275_(home.m_123341_() + 0.5, npc.m_20186_(), home.m_123343_() + 0.5);
        // Reduces the time to a single 24000-tick day, with 13001..22999 counted as night; 37000
        // reduces to 13000, which is not yet night.
        long timeOfDay = level.m_46468_() % 24000L;
        boolean settlementNight = timeOfDay > 13000L && timeOfDay < 23000L;
        // Squared distances are measured on the horizontal plane only, since the companion's own
        // height is used. Beyond 44 blocks at any time, or 8 blocks at night, the companion heads
        // home at speed 1.05.
        if (homeDistance > 44.0 * 44.0 || (settlementNight && homeDistance > 8.0 * 8.0)) {
            npc.m_21573_().m_26519_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5, 1.05);
            tag.m_128359_("DMZFactionActivity", "Returning Home");
            return;
        }
        if (settlementNight) {
            if (npc.m_21573_().m_26571_()) {
                tag.m_128359_("DMZFactionActivity", "Resting");
            }
            return;
        }
        long now = level.m_46467_();
        // A conversation lasts 120 ticks. During it the companion only turns toward a partner that
        // can still be found and is within 10 blocks.
        if (tag.m_128454_("DMZFactionSocialUntil") > now) {
            if (tag.m_128403_("DMZFactionSocialPartner")) {
                Entity partner = level.m_8791_(tag.m_128342_("DMZFactionSocialPartner"));
                if (partner != null && npc.m_20280_(partner) < 10.0 * 10.0) {
                    npc.m_21563_().m_148051_(partner);
                }
            }
            return;
        }
        if (!npc.m_21573_().m_26571_()) {
            return;
        }
        UUID faction = tag.m_128342_("DMZFactionId");
        String personality = tag.m_128461_("DMZPersonality");
        List<CompanionEntity> nearbyFaction = level.m_6443_(CompanionEntity.class,
                npc.m_20191_().m_82400_(10.0),
                other -> other != npc && other.m_6084_()
                        && other.getPersistentData().m_128471_("DMZFactionMember")
                        && other.getPersistentData().m_128403_("DMZFactionId")
                        && faction.equals(other.getPersistentData().m_128342_("DMZFactionId")));
        // Chance out of 100 per check of starting a conversation: 40 for Friendly or Playful, 9
        // for Shy and 22 for any other personality.
        int conversationOdds = personality.equalsIgnoreCase("Friendly")
                || personality.equalsIgnoreCase("Playful") ? 40
                : personality.equalsIgnoreCase("Shy") ? 9 : 22;
        if (!nearbyFaction.isEmpty()
                && level.m_46467_() >= tag.m_128454_("DMZFactionNextSocial")
                && level.f_46441_.m_188503_(100) < conversationOdds) {
            CompanionEntity partner = nearbyFaction.get(level.f_46441_.m_188503_(nearbyFaction.size()));
            npc.m_21563_().m_148051_(partner);
            tag.m_128362_("DMZFactionSocialPartner", partner.m_20148_());
            tag.m_128356_("DMZFactionSocialUntil", level.m_46467_() + 120L);
            // The next conversation can start no sooner than 1200 to 1599 ticks from now.
            tag.m_128356_("DMZFactionNextSocial",
                    level.m_46467_() + 1200L + level.f_46441_.m_188503_(400));
            tag.m_128359_("DMZFactionActivity", "Socializing with " + partner.getCompanionDisplayName());
            FactionSocialData.get(level).recordConversation(npc, partner, level.m_46467_());
            FactionConversationEvents.begin(npc, partner, level);
            return;
        }
        // One idle check in five only records observing and does not move the companion.
        if (level.f_46441_.m_188503_(5) == 0) {
            tag.m_128359_("DMZFactionActivity", "Observing");
            return;
        }
        Vec3 target = DefaultRandomPos.m_148403_(npc, 15, 6);
        // A missing random target, or one more than 42 blocks from the centre of home, falls back
        // to that centre. This keeps wanderers inside the 44-block recall radius.
        if (target == null
                || target.m_82557_(Vec3.m_82512_(home)) > 42.0 * 42.0) {
            target = Vec3.m_82512_(home);
        }
        npc.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, 0.9);
        tag.m_128359_("DMZFactionActivity", homeDistance > 25.0 * 25.0 ? "Patrolling" : "Wandering");
    }
}
