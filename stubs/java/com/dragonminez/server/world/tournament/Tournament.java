// Stand-in for DragonMineZ's Tournament (a player's tournament run: bracket, bouts and opponents).
package com.dragonminez.server.world.tournament;

import com.dragonminez.common.config.TournamentDefinition;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Tournament {
    private Tournament() {}

    public static class Manager {
        private static final Map<UUID, Run> RUNS = new ConcurrentHashMap<>();

        public static Run runOf(ServerPlayer player) { return player == null ? null : RUNS.get(player.m_20148_()); }

        public static boolean isFighting(ServerPlayer player) {
            Run run = runOf(player);
            return run != null && !run.isFinished() && run.getPhase() == Run.Phase.BOUT;
        }

        /** Enters the player in a tournament held in the player's dimension; the bracket is seeded from the definition. */
        public static Run start(ServerPlayer player, TournamentDefinition definition) {
            Bracket bracket = new Bracket();
            bracket.seeds.add(Bracket.PLAYER_PREFIX + player.m_20148_());
            for (TournamentDefinition.Fighter f : definition.getFighters()) {
                if (bracket.seeds.size() >= definition.getBracketSize()) break;
                bracket.seeds.add(f.getEntityId());
            }
            Run run = new Run(definition, bracket, player.m_9236_().m_46472_());
            RUNS.put(player.m_20148_(), run);
            return run;
        }

        public static void leave(ServerPlayer player) { RUNS.remove(player.m_20148_()); }

        /** The definition's fighter for a bracket slot. */
        static TournamentDefinition.Fighter fighterFor(TournamentDefinition definition, Bracket bracket, String slot) {
            return definition == null || !bracket.getSeeds().contains(slot) ? null : definition.getFighter(slot);
        }

        /** Spawns the fighter's entity type at the spawn point, a little apart per index, targeting the challenger. */
        static Mob spawnOpponent(ServerLevel level, TournamentDefinition.Fighter fighter, String entityId, BlockPos spawn,
                                 int index, int tierId, ServerPlayer challenger) {
            ResourceLocation id = ResourceLocation.m_135820_(entityId);
            EntityType<?> type = id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
            Entity entity = type == null ? null : type.m_20615_(level);
            if (!(entity instanceof Mob mob)) return null;
            mob.m_6034_(spawn.m_123341_() + 0.5 + index, spawn.m_123342_(), spawn.m_123343_() + 0.5);
            mob.getPersistentData().m_128359_("dmz_tournament_match", challenger.m_20148_().toString());
            mob.getPersistentData().m_128405_("dmz_tournament_tier", tierId);
            mob.m_6710_(challenger);
            level.m_7967_(mob);
            return mob;
        }

        static void despawnOpponent(ServerLevel level, UUID opponentUuid) {
            if (opponentUuid == null) return;
            Entity entity = level.m_8791_(opponentUuid);
            if (entity != null) entity.m_146870_();
        }
    }

    public static class Run {
        public enum Phase { WAITING, BOUT, FINISHED }

        private final TournamentDefinition definition;
        private final Bracket bracket;
        private final ResourceKey<Level> dimension;
        private Phase phase = Phase.WAITING;
        private int round;
        private UUID opponent;

        Run(TournamentDefinition definition, Bracket bracket, ResourceKey<Level> dimension) {
            this.definition = definition;
            this.bracket = bracket;
            this.dimension = dimension;
        }

        public boolean isFinished() { return phase == Phase.FINISHED; }
        public Bracket getBracket() { return bracket; }
        public String getTournamentId() { return definition.getId(); }
        public Phase getPhase() { return phase; }
        public ResourceKey<Level> getDimension() { return dimension; }
    }

    public static class Bracket {
        static final String PLAYER_PREFIX = "player:";
        private final List<String> seeds = new ArrayList<>();

        public List<String> getSeeds() { return List.copyOf(seeds); }

        public static boolean isPlayerSlot(String slot) { return slot != null && slot.startsWith(PLAYER_PREFIX); }

        /** Replaces a seed by another; false when the old seed is not in the bracket or the new one already is. */
        public boolean replaceSeed(String oldSeed, String newSeed) {
            int i = seeds.indexOf(oldSeed);
            if (i < 0 || seeds.contains(newSeed)) return false;
            seeds.set(i, newSeed);
            return true;
        }
    }
}
