package com.galrinor.tournament;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionTrackerData;
import com.dragonminez.common.config.TournamentDefinition;
import com.dragonminez.server.world.tournament.Tournament;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Bridge between GalriNor and DragonMineZ tournament bracket fighting.
 *
 * This hook is responsible for:
 * - Checking if a bracket slot is a companion entry
 * - Finding companions near the player
 * - Marking companions as tournament entries
 * - Integrating with DragonMineZ's bracket system
 */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompanionTournamentBracketHook {

    private static final String SLOT_PREFIX = "galrinor:contestant_";
    private static final String TOURNAMENT_TAG = "DMZC_TournamentEntry";
    private static final double DISTANCE_SQUARED = 20.0 * 20.0;

    private CompanionTournamentBracketHook() {
    }

    /**
     * Check if a bracket slot is a companion entry.
     *
     * @param slotStr The bracket slot string from DragonMineZ
     * @return true if this is a companion slot (galrinor:contestant_<uuid>)
     */
    public static boolean isCompanionSlot(String slotStr) {
        return slotStr != null && slotStr.startsWith(SLOT_PREFIX);
    }

    /**
     * Extract the companion UUID from a tournament slot string.
     *
     * @param slotStr The bracket slot string
     * @return UUID if valid, null otherwise
     */
    public static UUID companionOf(String slotStr) {
        if (!isCompanionSlot(slotStr)) {
            return null;
        }
        try {
            String uuidPart = slotStr.substring(SLOT_PREFIX.length());
            return UUID.fromString(uuidPart);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Convert a companion slot string to a tournament fighter object.
     *
     * @param slotStr The bracket slot string
     * @return Fighter object or null if invalid
     */
    public static TournamentDefinition.Fighter fighterFor(String slotStr) {
        UUID companionUUID = companionOf(slotStr);
        if (companionUUID == null) {
            return null;
        }

        // The fighter's entity id is the slot string itself
        TournamentDefinition.Fighter fighter = new TournamentDefinition.Fighter();
        fighter.setEntityId(slotStr);
        return fighter;
    }

    /**
     * Find the companion for a tournament slot.
     *
     * Looks up the living CompanionEntity in the level, provided the companion
     * is in the roster of some online player.
     *
     * @param level The server level
     * @param slotStr The tournament slot
     * @param owner The player who nominated the companion
     * @return The CompanionEntity if found, null otherwise
     */
    public static CompanionEntity findCompanion(ServerLevel level, String slotStr, ServerPlayer owner) {
        UUID companionUUID = companionOf(slotStr);
        if (companionUUID == null || owner == null || owner.m_20194_() == null) {
            return null;
        }

        CompanionTrackerData tracker = CompanionTrackerData.get(owner.m_20194_());
        boolean ownsCompanion = owner.m_20194_().m_6846_().m_11314_().stream()
                .anyMatch(player -> tracker.getCompanions(player.m_20148_()).stream()
                        .anyMatch(record -> record.companionUUID().equals(companionUUID)));
        if (!ownsCompanion) {
            return null;
        }

        Entity entity = level.m_8791_(companionUUID);
        if (entity instanceof CompanionEntity comp && comp.m_6084_()) {
            return comp;
        }

        return null;
    }

    /**
     * Prepare a companion entity as a tournament opponent for a player.
     *
     * Marks the companion as a tournament entry and positions it near the ring.
     *
     * @param comp The companion entity
     * @param ringCenter The arena center position
     * @param offsetX X offset from center
     * @param target The player they're fighting
     */
    public static void prepareOpponent(CompanionEntity comp, BlockPos ringCenter, int offsetX, ServerPlayer target) {
        // Position the companion near the ring
        comp.m_6021_(
                ringCenter.m_123341_() + 0.5 + offsetX,
                ringCenter.m_123342_(),
                ringCenter.m_123343_() + 0.5
        );

        // Mark them as a tournament entry via persistent NBT
        comp.getPersistentData().m_128359_("dmz_tournament_match", target.m_20148_().toString());
        comp.getPersistentData().m_128379_(TOURNAMENT_TAG, true);
        comp.m_6710_(target);
    }

    /**
     * Check if an entity is a companion in an active tournament.
     */
    public static boolean isTournamentCompanion(Entity entity) {
        return entity instanceof CompanionEntity && entity.getPersistentData().m_128471_(TOURNAMENT_TAG);
    }

    /**
     * Event handler for player tick to integrate companion tournament entries.
     *
     * Substitutes the player's nearby living companions into bracket seeds
     * that belong to neither a player nor a companion.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        // Check once per second
        if (player.f_19797_ % 20 != 0 || player.m_20194_() == null) return;

        Tournament.Run run = Tournament.Manager.runOf(player);
        if (run == null || run.isFinished() || run.getBracket() == null) {
            return;
        }

        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // Seeds already in the bracket
        Tournament.Bracket bracket = run.getBracket();
        Set<String> currentSlots = new HashSet<>(bracket.getSeeds());

        // Search for the player's companions within range
        CompanionTrackerData tracker = CompanionTrackerData.get(player.m_20194_());
        for (CompanionTrackerData.CompanionRecord record : tracker.getCompanions(player.m_20148_())) {
            Entity entity = level.m_8791_(record.companionUUID());
            if (!(entity instanceof CompanionEntity)) continue;

            CompanionEntity companion = (CompanionEntity) entity;
            if (!companion.m_6084_()) continue;
            if (companion.m_20280_(player) > DISTANCE_SQUARED) continue;

            String slotStr = SLOT_PREFIX + record.companionUUID().toString();
            if (currentSlots.contains(slotStr)) continue; // Already in bracket

            // Replace a seed that is neither a player nor a companion
            for (String seed : bracket.getSeeds()) {
                if (!Tournament.Bracket.isPlayerSlot(seed) && !isCompanionSlot(seed)) {
                    if (bracket.replaceSeed(seed, slotStr)) {
                        currentSlots.add(slotStr);
                        break;
                    }
                }
            }
        }
    }
}
