/*
 * Lets two companions of the same faction start a spar with each other on their own. On a
 * companion's tick on a server level, a chain of early returns filters by faction membership, a
 * per-companion tick slot, a range of the day value, cooldown and state keys in persistent data,
 * and a roll weighted by personality. A qualifying partner found within 12.0 of the companion is
 * picked at random, and both get a new spar cooldown. A player within 48 blocks is then needed as
 * observer for SettlementCompanionSpar.startFactionAutonomous, and last-spar times, speech and a
 * faction log entry are written only when that call succeeds.
 */
package com.galrinor.faction;

import com.galrinor.chat.CompanionSpeechFormatter;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.settlement.SettlementCompanionSpar;

import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FactionAutonomousSpar {

    private FactionAutonomousSpar() {}

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity npc) || !(npc.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag tag = npc.getPersistentData();
        if (!tag.m_128471_("DMZFactionMember") || !tag.m_128403_("DMZFactionId")) return;
        // Spreads the checks over time: a companion passes only when f_19797_ modulo 200 equals
        // its m_20148_ hash reduced with floorMod, so companions with different hashes fall on
        // different slots. floorMod keeps a negative hash in 0 to 199, where a plain remainder
        // would go negative and could never match.
        if (npc.f_19797_ % 200 != Math.floorMod(npc.m_20148_().hashCode(), 200)) return;

        long now = level.m_46467_();
        long day = level.m_46468_() % 24000L;
        // day is the level value modulo 24000; for example 12000, 18000 and 23500 return here,
        // while 11999 and 23501 go on.
        if (day >= 12000L && day <= 23500L) return;
        if (tag.m_128454_("DMZFactionSocialUntil") > now) return;
        if (tag.m_128471_("DMZSparReturnPending")) return;
        if (tag.m_128454_("DMZFactionSparCooldown") > now) return;
        if (tag.m_128454_("DMZFactionTrainingUntil") > now) return;
        if (!npc.m_6084_() || npc.isSparring() || npc.isKnockedOut() || npc.m_5448_() != null) return;

        String personality = tag.m_128461_("DMZPersonality").toLowerCase(Locale.ROOT);
        // chance is a percentage: 4 for pride or hothead, 1 for shy, 2 otherwise, and pride or
        // hothead wins when shy also appears. The roll out of 100 must land below chance to
        // continue.
        int chance = personality.contains("pride") || personality.contains("hothead") ? 4
                : personality.contains("shy") ? 1 : 2;
        if (level.f_46441_.m_188503_(100) >= chance) return;

        // A last-spar value of 0 skips this rule; otherwise a new spar must wait until 24000 after
        // the previous one.
        if (now < tag.m_128454_("DMZFactionLastSpar") + 24000L && tag.m_128454_("DMZFactionLastSpar") > 0L) return;

        java.util.UUID faction = tag.m_128342_("DMZFactionId");
        // Partners must pass the same state, cooldown and training checks as this companion and
        // carry the same faction id; the first condition keeps npc from picking itself.
        List<CompanionEntity> partners = level.m_6443_(CompanionEntity.class, npc.m_20191_().m_82400_(12.0),
                p -> p != npc && p.m_6084_() && !p.isSparring() && !p.isKnockedOut() && p.m_5448_() == null
                        && p.getPersistentData().m_128471_("DMZFactionMember")
                        && p.getPersistentData().m_128403_("DMZFactionId")
                        && faction.equals(p.getPersistentData().m_128342_("DMZFactionId"))
                        && p.getPersistentData().m_128454_("DMZFactionSparCooldown") <= now
                        && p.getPersistentData().m_128454_("DMZFactionSocialUntil") <= now
                        && !p.getPersistentData().m_128471_("DMZSparReturnPending")
                        && p.getPersistentData().m_128454_("DMZFactionTrainingUntil") <= now);
        if (partners.isEmpty()) return;

        CompanionEntity partner = partners.get(level.f_46441_.m_188503_(partners.size()));
        // Both cooldowns are set before an observer is looked for, so a missing observer or a
        // failed start still costs each companion 24000 plus a random part below 18000.
        tag.m_128356_("DMZFactionSparCooldown", now + 24000L + level.f_46441_.m_188503_(18000));
        partner.getPersistentData().m_128356_("DMZFactionSparCooldown", now + 24000L + level.f_46441_.m_188503_(18000));

        // Starting a settlement spar needs a player within 48 blocks to act as observer.
        ServerPlayer observer = null;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20280_(npc) < 48.0 * 48.0) {
                observer = player;
                break;
            }
        }
        if (observer == null) {
            return;
        }
        // DMZFactionLastSpar, which the wait check above reads, is stored only when the start
        // returns true.
        if (SettlementCompanionSpar.startFactionAutonomous(observer, npc, partner)) {
            tag.m_128356_("DMZFactionLastSpar", now);
            partner.getPersistentData().m_128356_("DMZFactionLastSpar", now);
            CompanionSpeechFormatter.speakNearby(npc, "Want to spar? Let's see what you've got!", 32.0);
            CompanionSpeechFormatter.speakNearby(partner, "You're on!", 32.0);
            FactionPopulation.get(level).logEvent(tag.m_128342_("DMZFactionId"), "good",
                    tag.m_128461_("DMZFactionRawName") + " began sparring with "
                            + partner.getPersistentData().m_128461_("DMZFactionRawName") + ".", now);
        }
    }
}
