/*
 * Lets owned companions invite same-owner companions to spar and lets the invitee answer. Each
 * tick call either resolves the caller's pending invitation once its reply time arrives, or starts
 * a new one. A new invitation needs a 200-tick boundary, an expired cooldown, a config interval
 * roll and a personality-weighted chance, and then goes to a random eligible partner within 12
 * blocks with a reply due 60 ticks later. Acceptance odds come from bond, growth stage and
 * personality keywords. An accepted invite starts a spar through SettlementCompanionSpar when the
 * owner is online. Both maps are static, keyed by companion UUID and not saved.
 */
package com.galrinor.settlement;

import com.galrinor.chat.CompanionSpeechFormatter;
import com.galrinor.config.VillageCompanionConfig;
import com.galrinor.entity.CompanionEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class SettlementAutonomousSpar {
	/**
	 * Keyed by the inviter, so each companion has at most one outstanding invitation, and it is
	 * resolved during the inviter's own tick.
	 */
	private static final Map<UUID, Invitation> INVITATIONS = new HashMap<>();
	/**
	 * Game time before which a companion may neither invite nor be chosen as a partner.
	 */
	private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();

	private SettlementAutonomousSpar() {
	}

	public static void tick(CompanionEntity speaker, ServerLevel level) {
		if (!(boolean) VillageCompanionConfig.AUTO_SPARRING.get() || speaker.f_19797_ % 20 != 0) return;
		long now = level.m_46467_();
		Invitation invitation = INVITATIONS.get(speaker.m_20148_());
		// A pending invitation is answered by the invitee once its reply time has come.
		if (invitation != null) {
			// Until the reply is due, the inviter makes no new invitation.
			if (now < invitation.replyAt()) return;
			INVITATIONS.remove(speaker.m_20148_());
			CompanionEntity partner = null;
			for (CompanionEntity nearby : level.m_45976_(CompanionEntity.class,
					speaker.m_20191_().m_82400_(18.0))) {
				if (nearby.m_20148_().equals(invitation.invitee())) {
					partner = nearby;
					break;
				}
			}
			// An invitee outside the 18-block box drops the invitation silently, and no cooldown
			// is applied.
			if (partner == null) return;
			// Cooldowns are set before the eligibility checks, so declined or failed invitations
			// still cost both companions a cooldown, converted from seconds to ticks.
			COOLDOWNS.put(speaker.m_20148_(), now + VillageCompanionConfig.SPAR_COOLDOWN_SECONDS.get() * 20L);
			COOLDOWNS.put(partner.m_20148_(), now + VillageCompanionConfig.SPAR_COOLDOWN_SECONDS.get() * 20L);
			if (!eligible(speaker, level) || !eligible(partner, level)
					|| speaker.m_20280_(partner) > 256.0) return;
			int bond = SettlementRelationshipData.get(level.m_7654_())
					.bond(speaker.m_20148_(), partner.m_20148_());
			String personality = personality(partner);
			// For example, bond 40 gives 45, teen growth drops it to 40 and "competitive" raises
			// it to 65. After clamping to between 5 and 90, a roll below 65 out of 100 accepts.
			int probability = 35 + bond / 4;
			if (partner.isChildGrowthStage()) probability -= 20;
			if (partner.isTeenGrowthStage()) probability -= 5;
			if (personality.contains("competitive") || personality.contains("pride")
					|| personality.contains("aggressive") || personality.contains("hothead")) probability += 25;
			if (personality.contains("shy") || personality.contains("lazy") || personality.contains("peace")) probability -= 30;
			if (level.f_46441_.m_188503_(100) >= Math.min(90, Math.max(5, probability))) {
				say(partner, personality.contains("shy") ? "Maybe another time..."
						: personality.contains("lazy") ? "I'd rather take a break." : "Not right now, thanks.");
				return;
			}
			say(partner, personality.contains("competitive") || personality.contains("pride")
					? "You're on! Don't hold back!" : "Sure, let's spar!");
			// If the inviter's owner is offline, the acceptance line is spoken but no spar starts.
			ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(speaker.getOwnerUUID());
			if (owner != null) SettlementCompanionSpar.startAutonomous(owner, speaker, partner);
			return;
		}
		if (speaker.f_19797_ % 200 != 0 || !eligible(speaker, level)
				|| now < COOLDOWNS.getOrDefault(speaker.m_20148_(), 0L)
				|| level.f_46441_.m_188503_(VillageCompanionConfig.SPAR_ATTEMPT_INTERVAL.get()) != 0) return;
		String personality = personality(speaker);
		// Sets a percent chance: 2 for shy, lazy or peaceful wins over 13 for competitive types,
		// and 5 otherwise. Children get 13/4=3, and teens get 13*3/4=9 with a floor of 2.
		int chance = 5;
		if (personality.contains("competitive") || personality.contains("aggressive")
				|| personality.contains("hothead") || personality.contains("pride")) chance = 13;
		if (personality.contains("shy") || personality.contains("lazy") || personality.contains("peace")) chance = 2;
		if (speaker.isChildGrowthStage()) chance = Math.max(1, chance / 4);
		else if (speaker.isTeenGrowthStage()) chance = Math.max(2, chance * 3 / 4);
		if (level.f_46441_.m_188503_(100) >= chance) return;
		List<CompanionEntity> candidates = level.m_6443_(CompanionEntity.class,
				speaker.m_20191_().m_82400_(12.0), other -> other != speaker
				&& eligible(other, level) && speaker.getOwnerUUID().equals(other.getOwnerUUID())
				&& !INVITATIONS.containsKey(other.m_20148_())
				&& now >= COOLDOWNS.getOrDefault(other.m_20148_(), 0L) && other.m_20280_(speaker) <= 144.0);
		if (candidates.isEmpty()) return;
		CompanionEntity partner = candidates.get(level.f_46441_.m_188503_(candidates.size()));
		COOLDOWNS.put(speaker.m_20148_(), now + VillageCompanionConfig.SPAR_COOLDOWN_SECONDS.get() * 20L);
		INVITATIONS.put(speaker.m_20148_(), new Invitation(partner.m_20148_(), now + 60L));
		say(speaker, personality.contains("shy") ? "Um... would you like to spar?"
				: personality.contains("competitive") || personality.contains("pride")
				? "Want to see who's stronger?" : "Want to spar for a bit?");
	}

	private static void say(CompanionEntity speaker, String line) {
		CompanionSpeechFormatter.speakNearby(speaker, line, 24.0);
	}

	/**
	 * Lowercased so that keyword checks match regardless of case.
	 */
	private static String personality(CompanionEntity entity) {
		return entity.getPersistentData().m_128461_("DMZPersonality").toLowerCase(Locale.ROOT);
	}

	/**
	 * Excludes babies, unowned companions, village residents, anyone downed, busy or holding a
	 * target, anyone flagged for settlement tasks, and residents whose job is guard.
	 */
	private static boolean eligible(CompanionEntity entity, ServerLevel level) {
		return !entity.isBabyGrowthStage() && entity.getOwnerUUID() != null
				&& !entity.getPersistentData().m_128471_("DMZVillageResident")
				&& entity.m_6084_() && !entity.isCompanionDead() && !entity.isKnockedOut()
				&& !entity.m_5803_() && !entity.isMeditating() && !entity.isSparring()
				&& entity.m_5448_() == null && !SettlementFriendlyTraining.isTraining(entity)
				&& !SettlementCompanionSpar.isSparring(entity)
				&& !entity.getPersistentData().m_128403_("DMZSettlementSocialPartner")
				&& !SettlementGateNavigation.busy(entity)
				&& !entity.getPersistentData().m_128471_("DMZSettlementGoHome")
				&& !entity.getPersistentData().m_128471_("DMZSettlementGoWork")
				&& !entity.getPersistentData().m_128471_("DMZSettlementFollow")
				&& !entity.getPersistentData().m_128471_("DMZSettlementRescuing")
				&& (SettlementResidentData.get(level.m_7654_()).getResident(entity.m_20148_()) == null
				|| !"guard".equalsIgnoreCase(SettlementResidentData.get(level.m_7654_())
				.getResident(entity.m_20148_()).job()));
	}

	private record Invitation(UUID invitee, long replyAt) {
	}
}
