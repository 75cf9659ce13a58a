/*
 * Drives companions' unprompted chatter and idle behaviour from the server level tick. Every 20
 * game ticks, for each player in the level, it gathers non-resident companions within 22 blocks
 * that have an owner or the village-resident flag. Each of these then runs up to three independent
 * routines: a personal line to its nearby owner, an occasional try at sitting to rest or dine, and
 * a three-line scene with another idle companion. All timers and scene state are kept in the
 * companions' persistent NBT as absolute game times, so progress carries over between scans. The
 * predicates idle and idleForPlayer decide who may take part, and clear ends a scene for both
 * speakers.
 */
package com.galrinor.events;

import com.galrinor.chat.CompanionLifeDialogue;
import com.galrinor.chat.CompanionSpeechFormatter;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.settlement.CompanionBedSitting;
import com.galrinor.settlement.SettlementCompanionManager;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)

public final class CompanionAmbientConversationEvents {
    /**
     * PARTNER holds the other speaker's UUID on the initiating companion only, RESERVED marks the
     * chosen partner until an expiry time, NEXT and STEP pace the scene, and COOLDOWN blocks a new
     * scene until a given time.
     */
    private static final String PARTNER = "DMZAmbientConversationPartner";
    private static final String RESERVED = "DMZAmbientConversationReserved";
    private static final String NEXT = "DMZAmbientConversationNext";
    private static final String STEP = "DMZAmbientConversationStep";
    private static final String COOLDOWN = "DMZAmbientConversationCooldown";

    private CompanionAmbientConversationEvents() {}

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;
        long now = level.m_46467_();
        // Scans run once every 20 ticks, so any timer below can fire up to 19 ticks after it is
        // due.
        boolean activeScan = now % 20L == 0L;
        if (!activeScan || level.m_6907_().isEmpty()) return;

        for (ServerPlayer player : level.m_6907_()) {
            // The search box is the player's bounds grown by 22 blocks; settlement residents are
            // excluded, and a companion needs either an owner or the DMZVillageResident flag.
            List<CompanionEntity> companions = level.m_6443_(
                    CompanionEntity.class,
                    player.m_20191_().m_82400_(22.0D),
                    candidate -> !SettlementCompanionManager.isResident(level.m_7654_(), candidate.m_20148_())
                            && (candidate.getOwnerUUID() != null || candidate.getPersistentData().m_128471_("DMZVillageResident"))
            );

            for (CompanionEntity companion : companions) {
                // The owner greeting needs the owner within 12 blocks (squared distance 144), the
                // companion following or wandering, and DMZPersonalSocialNext reached; a missing
                // key reads as 0, so the first eligible scan speaks.
                if (player.m_20148_().equals(companion.getOwnerUUID())
                        && companion.m_20280_(player) <= 12.0D * 12.0D
                        && (companion.isFollowEnabled() || companion.isWandering())
                        && idleForPlayer(companion)
                        && now >= companion.getPersistentData().m_128454_("DMZPersonalSocialNext")) {
                    String personality = companion.getPersistentData().m_128461_("DMZPersonality")
                            .toLowerCase(java.util.Locale.ROOT);
                    // Personality sets the base gap: a friendly companion speaking at game time
                    // 10000 gets its next line at 11200 plus 0 to 399 ticks, and an unknown or
                    // empty personality uses 1250.
                    int baseInterval;
                    switch (personality) {
                        case "friendly", "playful" -> baseInterval = 1200;
                        case "calm", "shy" -> baseInterval = 1400;
                        case "hotheaded", "prideful" -> baseInterval = 1300;

                        default -> baseInterval = 1250;
                    }

                    int interval = baseInterval;

                    companion.getPersistentData().m_128356_(
                            "DMZPersonalSocialNext",
                            now + interval + level.f_46441_.m_188503_(400)
                    );

                    String spoken = CompanionLifeDialogue.spontaneous(player, companion);
                    CompanionSpeechFormatter.speakNearby(companion, spoken, 16.0D);
                    CompanionSpeechEvents.rememberNearbyConversation(player, companion);
                }

                if (player.m_20148_().equals(companion.getOwnerUUID())
                        && companion.isWandering()
                        && idle(companion)
                        && !companion.isFurnitureSitting()
                        && now >= companion.getPersistentData().m_128454_("DMZWanderSitNext")) {

                    // The sit timer moves 4800 to 9599 ticks ahead whether or not the one-in-three
                    // roll below succeeds, so a failed roll still waits the full delay.
                    companion.getPersistentData().m_128356_(
                            "DMZWanderSitNext",
                            now + 4800L + level.f_46441_.m_188503_(4800)
                    );

                    if (level.f_46441_.m_188503_(3) == 0) {

                        // A coin flip picks dining or rest, and the matching line is spoken only
                        // when trySitNearby returns true.
                        boolean dining = level.f_46441_.m_188499_();

                        if (CompanionBedSitting.trySitNearby(companion, dining)) {

                            CompanionSpeechFormatter.speakNearby(
                                    companion,
                                    CompanionLifeDialogue.line(companion, dining ? "dining" : "rest"),
                                    16.0D
                            );
                        }
                    }
                }

                CompoundTag tag = companion.getPersistentData();
                // An expired reservation is dropped, so this companion can again be picked as a
                // partner or start a scene.
                if (tag.m_128441_(RESERVED) && now >= tag.m_128454_(RESERVED)) {
                    tag.m_128473_(RESERVED);
                }

                if (tag.m_128403_(PARTNER)) {
                    CompanionEntity partner = null;
                    UUID id = tag.m_128342_(PARTNER);
                    // The partner is looked up only among companions found near this player, so a
                    // partner that leaves the 22-block box ends the scene.
                    for (CompanionEntity candidate : companions) {
                        if (candidate.m_20148_().equals(id)) {
                            partner = candidate;
                            break;
                        }
                    }

                    // A missing or busy speaker ends the scene for both companions and starts
                    // their cooldowns.
                    if (partner == null || !idle(companion) || !idle(partner)) {
                        clear(companion, partner, now);
                        continue;
                    }

                    // Both speakers face each other on every scan while the scene lasts, including
                    // the scans between lines.
                    companion.m_21563_().m_24960_(partner, 30.0F, 30.0F);
                    partner.m_21563_().m_24960_(companion, 30.0F, 30.0F);

                    if (now < tag.m_128454_(NEXT)) {
                        continue;
                    }

                    // Steps 0 and 2 are spoken by the initiator and step 1 by the partner, all
                    // from the same stored scene index; after step 2 the step becomes 3, and the
                    // next due scan clears both.
                    int step = tag.m_128451_(STEP);

                    if (step == 0) {

                        CompanionSpeechFormatter.speakNearby(
                                companion,
                                CompanionLifeDialogue.scene(
                                        companion,
                                        tag.m_128451_("DMZAmbientScene"),
                                        0
                                ),
                                24.0D
                        );

                    } else if (step == 1) {

                        String reply = CompanionLifeDialogue.scene(
                                partner,
                                tag.m_128451_("DMZAmbientScene"),
                                1
                        );

                        CompanionSpeechFormatter.speakNearby(partner, reply, 24.0D);

                    } else if (step == 2) {

                        CompanionSpeechFormatter.speakNearby(
                                companion,
                                CompanionLifeDialogue.scene(
                                        companion,
                                        tag.m_128451_("DMZAmbientScene"),
                                        2
                                ),
                                24.0D
                        );

                    } else {
                        clear(companion, partner, now);
                        continue;
                    }
                    tag.m_128405_(STEP, step + 1);
                    // Lines are at least 60 ticks apart, which is three scans.
                    tag.m_128356_(NEXT, now + 60L);
                    continue;
                }

                // A new scene can start only on every fifth scan (game time divisible by 100), and
                // then only on a 1-in-18 roll, while this companion is idle, past its cooldown and
                // not reserved.
                if (now % 100L != 0L
                        || !idle(companion)
                        || now <= tag.m_128454_(COOLDOWN)
                        || tag.m_128441_(RESERVED)
                        || level.f_46441_.m_188503_(18) != 0) {
                    continue;
                }

                // The partner must be within 8 blocks (squared distance 64), idle, past its
                // cooldown, and neither leading nor reserved for another scene; the first match in
                // list order is taken.
                for (CompanionEntity partner : companions) {
                    if (partner == companion
                            || companion.m_20280_(partner) > 64.0D
                            || !idle(partner)
                            || partner.getPersistentData().m_128403_(PARTNER)
                            || partner.getPersistentData().m_128441_(RESERVED)
                            || now <= partner.getPersistentData().m_128454_(COOLDOWN)) {
                        continue;
                    }

                    tag.m_128362_(PARTNER, partner.m_20148_());
                    tag.m_128405_(STEP, 0);
                    tag.m_128405_(
                            "DMZAmbientScene",
                            level.f_46441_.m_188503_(CompanionLifeDialogue.sceneCount())
                    );
                    // Setting NEXT to now makes the first line play on the next scan, at +20
                    // ticks, with the clear at about +200; the 300-tick reservation covers this,
                    // and the partner's own tag gets no PARTNER entry.
                    tag.m_128356_(NEXT, now);
                    partner.getPersistentData().m_128356_(RESERVED, now + 300L);
                    break;
                }
            }
        }
    }

    /**
     * Looser than idle: it does not check staying, following, village training or active
     * navigation, because it gates only the owner greeting, which may happen while the companion
     * follows.
     */
    private static boolean idleForPlayer(CompanionEntity companion) {
        return !companion.isCompanionDead()
                && !companion.isKnockedOut()
                && !companion.m_5803_()
                && !companion.isMeditating()
                && !companion.isSparring()
                && !companion.isMiningTripActive()
                && companion.m_5448_() == null
                && !companion.isSoloCharging()
                && !companion.isJointCharging()
                && !companion.isSharedCharging();
    }

    /**
     * Required of both scene speakers: not dead, knocked out or asleep, not staying or following,
     * not training, charging or targeting anything, and finished with its current path, so a
     * companion that starts walking breaks off the scene.
     */
    private static boolean idle(CompanionEntity companion) {
        return !companion.isCompanionDead()
                && !companion.isKnockedOut()
                && !companion.m_5803_()
                && !companion.isStaying()
                && !companion.isMeditating()
                && !companion.isSparring()
                && !companion.isFollowEnabled()
                && companion.getVillageTrainingMode() == 0
                && !companion.isSoloCharging()
                && !companion.isJointCharging()
                && !companion.isSharedCharging()
                && companion.m_5448_() == null
                && companion.m_21573_().m_26571_();
    }

    /**
     * Removes the scene keys from the initiator and gives it a cooldown of 700 to 1099 ticks; when
     * known, the partner loses its reservation and gets its own separately rolled cooldown.
     */
    private static void clear(
            CompanionEntity first,
            CompanionEntity second,
            long now
    ) {
        CompoundTag tag = first.getPersistentData();
        tag.m_128473_(PARTNER);
        tag.m_128473_(STEP);
        tag.m_128473_(NEXT);
        tag.m_128473_("DMZAmbientScene");
        tag.m_128356_(
                COOLDOWN,
                now + 700L + first.m_217043_().m_188503_(400)
        );

        if (second != null) {
            second.getPersistentData().m_128473_(RESERVED);
            second.getPersistentData().m_128356_(
                    COOLDOWN,
                    now + 700L + second.m_217043_().m_188503_(400)
            );
        }
    }
}
