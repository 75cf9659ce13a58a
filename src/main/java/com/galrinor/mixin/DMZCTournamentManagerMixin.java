/*
 * Routes companion contestants through the server tournament manager. Three injections run at the
 * head of fighterFor, spawnOpponent and despawnOpponent, and they take over only when the slot or
 * entity belongs to a companion. The checks and setup are left to CompanionTournamentBracketHook.
 * Instead of spawning a new mob, an existing companion is found and prepared as the opponent. On
 * despawn it stays in the world with its tournament tags removed. For any other slot the
 * injections return early and the original methods run.
 */
package com.galrinor.mixin;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.tournament.CompanionTournamentBracketHook;
import com.dragonminez.common.config.TournamentDefinition;
import com.dragonminez.server.world.tournament.Tournament;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Tournament.Manager.class, remap = false)
public abstract class DMZCTournamentManagerMixin {
    /**
     * For a companion slot, the hook's Fighter replaces the original definition lookup.
     */
    @Inject(method = "fighterFor", at = @At("HEAD"), cancellable = true)
    private static void dmzc$fighterFor(TournamentDefinition definition, Tournament.Bracket bracket,
                                         String slot, CallbackInfoReturnable<TournamentDefinition.Fighter> cir) {
        if (CompanionTournamentBracketHook.isCompanionSlot(slot)) {
            cir.setReturnValue(CompanionTournamentBracketHook.fighterFor(slot));
        }
    }

    /**
     * entityId goes through the same slot-prefix test as fighterFor, so companion slots never
     * reach the original spawn.
     */
    @Inject(method = "spawnOpponent", at = @At("HEAD"), cancellable = true)
    private static void dmzc$spawnOpponent(ServerLevel level, TournamentDefinition.Fighter fighter,
                                            String entityId, BlockPos spawn, int index, int tierId,
                                            ServerPlayer challenger, CallbackInfoReturnable<Mob> cir) {
        if (!CompanionTournamentBracketHook.isCompanionSlot(entityId)) {
            return;
        }
        CompanionEntity companion = CompanionTournamentBracketHook.findCompanion(level, entityId, challenger);
        // A companion slot whose companion can't be found still cancels the original, with a null
        // result.
        if (companion == null) {
            cir.setReturnValue(null);
            return;
        }
        // The opponent returned is the existing companion after preparation, placed with the same
        // spawn, index and challenger the original would have received.
        CompanionTournamentBracketHook.prepareOpponent(companion, spawn, index, challenger);
        cir.setReturnValue(companion);
    }

    @Inject(method = "despawnOpponent", at = @At("HEAD"), cancellable = true)
    private static void dmzc$preserveCompanion(ServerLevel level, UUID opponentUuid, CallbackInfo ci) {
        // With a null id there is nothing to look up, so the original despawn runs.
        if (opponentUuid == null) {
            return;
        }
        Entity entity = level.m_8791_(opponentUuid);
        if (!CompanionTournamentBracketHook.isTournamentCompanion(entity)) {
            return;
        }
        // Both match tags are removed, and companions get m_6710_(null), before the original
        // despawnOpponent is skipped for this entity.
        entity.getPersistentData().m_128473_("dmz_tournament_match");
        entity.getPersistentData().m_128473_("DMZC_TournamentEntry");
        if (entity instanceof CompanionEntity companion) {
            companion.m_6710_(null);
        }
        ci.cancel();
    }
}
