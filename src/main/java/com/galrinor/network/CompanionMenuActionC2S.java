/*
 * Client-to-server request from the companion menu, carrying an action, an optional technique id,
 * an optional target entity id and the companion's UUID. On the server, handle resolves the
 * sender's loaded companion and switches on the action. Each case delegates to the companion
 * entity, the spar managers or the technique handler, and refusals are reported to the player as
 * chat messages.
 */
package com.galrinor.network;

import com.galrinor.combat.CompanionKiTechniqueHandler;
import com.galrinor.combat.CompanionTechniqueCatalog;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.entity.CompanionStatsData;
import com.galrinor.world.CompanionFlightSpar;
import com.galrinor.world.CompanionRosterManager;
import com.galrinor.world.CompanionSparManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkEvent;

public class CompanionMenuActionC2S {
    /**
     * Client and server must share this constant list, because encode writes the action and decode
     * reads it back by the Action class.
     */
    public enum Action {
        START_FLIGHT_SPAR,
        START_SPAR,
        TOGGLE_WANDER,
        GO_HOME,
        PURCHASE_TECHNIQUE,
        USE_TECHNIQUE,
        START_MEDITATION,
        TOGGLE_FARMING,
        START_MINING_TRIP,
        START_HOME_STORAGE_SELECTION,
        CLEAR_HOME_STORAGE
    }

    private final Action action;
    private final String techniqueId;
    private final int targetEntityId;
    private final UUID companionUUID;

    public CompanionMenuActionC2S(Action action, UUID companionUUID) {
        // Actions without a technique or target send an empty id and a target of -1.
        this(action, "", -1, companionUUID);
    }

    public CompanionMenuActionC2S(Action action, String techniqueId, UUID companionUUID) {
        this(action, techniqueId, -1, companionUUID);
    }

    public CompanionMenuActionC2S(Action action, String techniqueId, int targetEntityId, UUID companionUUID) {
        this.action = action;
        // A null technique id becomes empty, so encode always has a string to write.
        this.techniqueId = techniqueId == null ? "" : techniqueId;
        this.targetEntityId = targetEntityId;
        this.companionUUID = companionUUID;
    }

    public static void encode(CompanionMenuActionC2S message, FriendlyByteBuf buffer) {
        buffer.m_130068_(message.action);
        // The 64-character limit must match the limit decode reads with.
        buffer.m_130072_(message.techniqueId, 64);
        buffer.m_130130_(message.targetEntityId);
        // A presence flag comes before the UUID so that a null companion can be sent; decode reads
        // the flag before deciding whether to read a UUID.
        buffer.writeBoolean(message.companionUUID != null);
        if (message.companionUUID != null) buffer.m_130077_(message.companionUUID);
    }

    public static CompanionMenuActionC2S decode(FriendlyByteBuf buffer) {
        Action action = buffer.m_130066_(Action.class);
        String techniqueId = buffer.m_130136_(64);
        int targetEntityId = buffer.m_130242_();
        return new CompanionMenuActionC2S(action, techniqueId, targetEntityId, buffer.readBoolean() ? buffer.m_130259_() : null);
    }

    public static void handle(CompanionMenuActionC2S message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // Every action is dropped silently when no loaded companion is found for this player
            // and UUID.
            CompanionEntity companion = CompanionRosterManager.resolveLoadedCompanion(player, message.companionUUID);
            if (companion == null) return;
            switch (message.action) {
                case START_FLIGHT_SPAR -> CompanionFlightSpar.start(player, companion);
                case START_SPAR -> CompanionSparManager.startSpar(player, companion);
                case TOGGLE_WANDER -> {
                    // Turning wander on gives a homeless companion its current spot as home and
                    // cancels staying; turning it off only clears the flag.
                    boolean wander = !companion.isWandering();
                    if (wander && !companion.hasHome()) companion.setHomeToCurrentPosition();
                    if (wander) companion.setStaying(false);
                    companion.setWandering(wander);
                }
                case GO_HOME -> {
                    if (companion.hasHome()) companion.returnHomeForCommand(player);
                    else player.m_5661_(Component.m_237113_(companion.getCompanionDisplayName() + " has no home set yet."), false);
                }
                case PURCHASE_TECHNIQUE -> purchaseTechnique(player, companion, message.techniqueId);
                case USE_TECHNIQUE -> {
                    // An id of -1, or one that is not a living entity, yields a null target, and
                    // the technique handler decides what that means.
                    LivingEntity target = player.m_284548_().m_6815_(message.targetEntityId) instanceof LivingEntity living ? living : null;
                    CompanionKiTechniqueHandler.TechniqueUseResult result =
                            CompanionKiTechniqueHandler.tryUseTechniqueDetailed(companion, target, message.techniqueId);
                    if (result != CompanionKiTechniqueHandler.TechniqueUseResult.SUCCESS) {
                        // The result's enum name is lowercased, with underscores turned into
                        // spaces, for the chat line.
                        player.m_5661_(Component.m_237113_("Technique failed: " + result.name().toLowerCase().replace('_', ' ') + "."), false);
                    }
                }
                case START_MEDITATION -> companion.startMeditation(player);
                case TOGGLE_FARMING -> {
                    // Farming can only be switched on while both combat flags are off; switching
                    // it off is always allowed.
                    if (!companion.isFarming() && (companion.isBasicCombatEnabled() || companion.isCombatModeEnabled())) {
                        player.m_5661_(Component.m_237113_("Turn off combat mode before farming."), false);
                    } else {
                        companion.setFarming(!companion.isFarming());
                    }
                }
                case START_MINING_TRIP -> companion.startMiningTrip(player);
                case START_HOME_STORAGE_SELECTION -> companion.beginHomeStorageSelection(player);
                case CLEAR_HOME_STORAGE -> companion.clearHomeStorage();
            }
        });
        context.setPacketHandled(true);
    }

    private static void purchaseTechnique(ServerPlayer player, CompanionEntity companion, String techniqueId) {
        CompanionTechniqueCatalog.Entry entry = CompanionTechniqueCatalog.findTechnique(techniqueId);
        CompanionStatsData stats = companion.getCompanionStats();
        // An unknown id or an already learned technique ends here, with no message and no TP
        // spent.
        if (entry == null || stats.hasKiTechnique(entry.techniqueId())) return;
        double availableTp = stats.getTrainingPoints();
        // The small tolerance lets a balance a hair under the price count as enough: 49.99995 TP
        // against a price of 50 gives 50.00005, which passes.
        if (availableTp + 0.0001 < entry.price()) {
            player.m_5661_(Component.m_237113_("Not enough Companion TP. Required: " + entry.price() + " TP."), false);
            return;
        }
        stats.setTrainingPoints(availableTp - entry.price());
        stats.unlockKiTechnique(entry.techniqueId());
        // Sync runs after both the TP deduction and the unlock, so the client receives both
        // changes together.
        companion.syncCompanionStats();
        player.m_5661_(Component.m_237113_(companion.getCompanionDisplayName() + " learned " + entry.displayName()
                + " for " + entry.price() + " TP."), false);
    }
}
