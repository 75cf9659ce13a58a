/*
 * Every 40 game ticks, at the end of a server level tick, each online player in the level may be
 * greeted by owned settlement-resident companions standing near them. A companion must be within
 * 10 blocks and idle, its cooldown must have expired, and it must win a random roll before it
 * turns toward the owner and speaks one line to nearby players. The next allowed time and the last
 * line spoken are stored in the companion's persistent data, which spaces greetings out and avoids
 * an immediate repeat. idle() rules out busy, working and socializing companions, and greetings()
 * chooses the line set by rain first and then by personality.
 */
package com.galrinor.settlement;

import com.galrinor.chat.CompanionSpeechFormatter;
import com.galrinor.entity.CompanionEntity;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Light social comments initiated by settlement companions toward nearby owners. */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementPlayerGreetingEvents {
    /**
     * Game time before which this companion will not greet again; a missing key reads as 0, so a
     * companion may greet on its first eligible pass.
     */
    private static final String NEXT = "DMZSettlementPlayerGreetingNext";
    /**
     * The line spoken last, kept so the same line is not picked twice in a row.
     */
    private static final String LAST = "DMZSettlementPlayerGreetingLast";

    private SettlementPlayerGreetingEvents() {}

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Cheap exits first: only the end phase, only server levels with players, and only every
        // 40th tick.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)
                || level.m_6907_().isEmpty() || level.m_46467_() % 40L != 0L) {
            return;
        }
        long now = level.m_46467_();
        for (ServerPlayer player : level.m_6907_()) {
            // Candidates are in the player's bounding box grown 15 blocks each way, are settlement
            // residents and are owned by this player.
            for (CompanionEntity companion : level.m_6443_(CompanionEntity.class,
                    player.m_20191_().m_82400_(15.0),
                    candidate -> SettlementCompanionManager.isResident(
                            level.m_7654_(), candidate.m_20148_())
                            && candidate.getOwnerUUID() != null
                            && candidate.getOwnerUUID().equals(player.m_20148_()))) {
                CompoundTag data = companion.getPersistentData();
                // The squared distance over 100 cuts the box down to a 10-block radius; the
                // 1-in-16 roll is drawn only once the earlier checks pass, so an eligible
                // companion tries about once every 640 ticks on average.
                if (companion.m_20280_(player) > 100.0 || !idle(companion, level)
                        || now < data.m_128454_(NEXT)
                        || level.f_46441_.m_188503_(16) != 0) continue;
                // The cooldown is set before speaking, to 2400–4799 ticks after now.
                data.m_128356_(NEXT, now + 2400L + level.f_46441_.m_188503_(2400));
                String[] lines = greetings(companion, level);
                int index = level.f_46441_.m_188503_(lines.length);
                String previous = data.m_128461_(LAST);
                // A repeat steps to the next line with wraparound, e.g. index 2 of 3 lines becomes
                // 0; single-line sets are left alone.
                if (lines[index].equals(previous) && lines.length > 1) index = (index + 1) % lines.length;
                String words = lines[index];
                data.m_128359_(LAST, words);
                // Turns its head toward the owner with 30-degree turn limits, then speaks to
                // players within 16 blocks.
                companion.m_21563_().m_24960_(player, 30.0f, 30.0f);
                CompanionSpeechFormatter.speakNearby(companion, words, 16.0);
            }
        }
    }

    /**
     * Returns false for any combat, charging, staying, task-travel or settlement order state, for
     * non-residents and for guards.
     */
    private static boolean idle(CompanionEntity companion, ServerLevel level) {
        CompoundTag data = companion.getPersistentData();
        if (!companion.m_6084_() || companion.m_5803_() || companion.isStaying()
                || companion.isMeditating() || companion.isSparring() || companion.isKnockedOut()
                || companion.isCompanionDead() || companion.m_5448_() != null
                || companion.isSoloCharging() || companion.isJointCharging()
                || companion.isSharedCharging() || data.m_128471_("DMZSettlementFollow")
                || data.m_128471_("DMZSettlementGoHome") || data.m_128471_("DMZSettlementGoWork")
                || SettlementGateNavigation.busy(companion)
                || data.m_128471_("DMZRancherGateTravel")
                || data.m_128471_("DMZFarmerGateTravel")) return false;
        SettlementResidentData.Resident resident =
                SettlementResidentData.get(level.m_7654_()).getResident(companion.m_20148_());
        if (resident == null || "guard".equalsIgnoreCase(resident.job())) return false;
        // The busy-until time is the latest of the five job timestamps, and the companion counts
        // as working until game time reaches it.
        long workUntil = Math.max(data.m_128454_("DMZRancherWorkingUntil"),
                Math.max(data.m_128454_("DMZFishermanWorkingUntil"),
                        Math.max(data.m_128454_("DMZCookWorkingUntil"),
                                Math.max(data.m_128454_("DMZFarmerWorkingUntil"),
                                        data.m_128454_("DMZLumberjackWorkingUntil")))));
        // Any stored social partner key, whatever its value, also blocks greetings.
        return level.m_46467_() >= workUntil && !data.m_128403_("DMZSettlementSocialPartner");
    }

    private static String[] greetings(CompanionEntity companion, ServerLevel level) {
        String personality = companion.getPersistentData().m_128461_("DMZPersonality")
                .toLowerCase(Locale.ROOT);
        // Rain overrides personality, so every companion uses the weather lines while it rains.
        if (level.m_46471_()) return new String[]{
                "Hey! Getting out of this rain?",
                "Nice weather we're having, huh?",
                "Hope the rain clears up soon."};
        // Personality is matched lowercased; a missing or unknown value falls to the four default
        // lines.
        return switch (personality) {
            case "shy" -> new String[]{"Oh, hey. It's good to see you.",
                    "Hi... how's your day going?", "Didn't expect to see you here. Hi!"};
            case "prideful", "confident" -> new String[]{"There you are. Been keeping busy?",
                    "Good timing. I was just taking a break.", "You should see the progress I've made today."};
            case "hotheaded", "aggressive" -> new String[]{"Hey! Up for some training later?",
                    "There you are! What's happening?", "Finally, someone to talk to!"};
            case "calm" -> new String[]{"Good to see you. Everything alright?",
                    "It's been a peaceful day so far.", "Hello. How have you been?"};
            case "playful" -> new String[]{"Hey! Fancy running into you!", "Oh, look who showed up!",
                    "Hi! Anything fun going on?"};
            default -> new String[]{"Hey, good to see you!", "How's everything going?",
                    "Nice to see a familiar face.", "Hi there! How's your day been?"};
        };
    }
}
