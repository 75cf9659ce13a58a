/*
 * Handles the Companions Menu tab's roster requests on the server thread. Each request carries an
 * Action and, where needed, a slot number. The handler looks up the player's record for that slot
 * in CompanionTrackerData and passes the work to CompanionRosterManager. It then reports the
 * outcome in chat and ends by sending a fresh roster snapshot through sendSnapshot. Selecting or
 * summoning a companion can also send an OpenCompanionMenuS2C built from the loaded entity, and
 * that packet always goes after the snapshot.
 */
package com.galrinor.network;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.world.CompanionFamilyData;
import com.galrinor.world.CompanionRosterManager;
import com.galrinor.world.CompanionTrackerData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server action requests for the Companions Menu tab.
 */
public class CompanionRosterActionC2S {

    /**
     * decode reads back the same enum type that encode writes, so client and server must share
     * this exact declaration.
     */
    public enum Action {
        REQUEST_SYNC,
        SELECT_SLOT,
        PURCHASE_SECOND_SLOT,
        PURCHASE_NEXT_SLOT,
        DISMISS_SLOT,
        SUMMON_SLOT,
        OPEN_ROSTER_MENU,
        DELETE_SLOT
    }

    private final Action action;
    /**
     * Slot numbers start at 1; the value -1 marks an action that targets no slot.
     */
    private final int slot;

    /**
     * Used for actions that take no slot, such as REQUEST_SYNC. DELETE_SLOT treats the resulting
     * -1 as invalid.
     */
    public CompanionRosterActionC2S(Action action) {
        this(action, -1);
    }

    public CompanionRosterActionC2S(Action action, int slot) {
        this.action = action;
        this.slot = slot;
    }

    /**
     * Writes the action first and then the slot. decode must read them back in this same order.
     */
    public static void encode(CompanionRosterActionC2S msg, FriendlyByteBuf buf) {
        buf.m_130068_(msg.action);
        buf.m_130130_(msg.slot);
    }

    public static CompanionRosterActionC2S decode(FriendlyByteBuf buf) {
        return new CompanionRosterActionC2S(buf.m_130066_(Action.class), buf.m_130242_());
    }

    /**
     * The work is queued to run on the server thread, and the packet is marked handled as soon as
     * it is queued, before that work runs.
     */
    public static void handle(CompanionRosterActionC2S msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // With no sender or no server, nothing happens and no snapshot is sent.
            if (player == null || player.m_20194_() == null) return;
            // Runs before every action, as sendSnapshot also does, so every lookup below follows
            // it.
            CompanionRosterManager.registerLoadedCompanions(player);

            switch (msg.action) {
                case REQUEST_SYNC -> sendSnapshot(player, false);
                case OPEN_ROSTER_MENU -> sendSnapshot(player, true);
                // Both purchase actions take the same path: each buys the next slot after the
                // current count.
                case PURCHASE_SECOND_SLOT, PURCHASE_NEXT_SLOT -> {
                    CompanionTrackerData tracker = CompanionTrackerData.get(player.m_20194_());
                    // The count, slot number and cost are read before purchaseNextSlot runs, so
                    // the message names the slot being bought. For example, with 2 unlocked slots
                    // the message reports slot 3 at getNextSlotCost(2).
                    int previousSlots = tracker.getUnlockedSlots(player.m_20148_());
                    int nextSlot = previousSlots + 1;
                    float cost = CompanionRosterManager.getNextSlotCost(previousSlots);
                    CompanionRosterManager.SlotUnlockResult result = CompanionRosterManager.purchaseNextSlot(player);
                    // Only these four results produce a message. The snapshot below is sent
                    // whatever the result.
                    switch (result) {
                        // The Locale.US "%,.0f" format groups thousands and drops decimals, so
                        // 12500.4 shows as "12,500".
                        case UNLOCKED -> player.m_5661_(Component.m_237113_("Companion Slot " + nextSlot + " unlocked for " + String.format(Locale.US, "%,.0f", cost) + " TP."), false);
                        case ALREADY_UNLOCKED -> player.m_5661_(Component.m_237113_("All five created Companion slots are unlocked."), false);
                        case NOT_ENOUGH_TP -> player.m_5661_(Component.m_237113_("You need " + String.format(Locale.US, "%,.0f", cost) + " player TP to unlock Companion Slot " + nextSlot + "."), false);
                        case NO_PLAYER_DATA -> player.m_5661_(Component.m_237113_("Your Dragon Mine Z player data could not be read."), false);
                    }
                    sendSnapshot(player, false);
                }
                case DELETE_SLOT -> {
                    CompanionTrackerData tracker = CompanionTrackerData.get(player.m_20194_());
                    // Rejects slot numbers below 1, including the default -1, with no chat
                    // message.
                    if (msg.slot < 1) {
                        sendSnapshot(player, false);
                        // This return leaves the whole queued task, not just the switch case.
                        return;
                    }
                    CompanionTrackerData.CompanionRecord record =
                            tracker.getCompanionBySlot(player.m_20148_(), msg.slot);
                    if (record == null) {
                        sendSnapshot(player, false);
                        return;
                    }

                    UUID id = record.companionUUID();
                    // Searches every server level for the entity and discards it only if this
                    // player owns it. The search stops at the first match. If the entity isn't
                    // found, only the stored record is removed.
                    for (ServerLevel level : player.m_20194_().m_129785_()) {
                        Entity entity = level.m_8791_(id);
                        if (entity instanceof CompanionEntity companion
                                && player.m_20148_().equals(companion.getOwnerUUID())) {
                            companion.m_146870_();
                            break;
                        }
                    }

                    // The family-data cleanup and the chat message happen only when the tracker
                    // reports that it removed the record. The snapshot is sent either way.
                    if (tracker.removeCompanion(player.m_20148_(), id)) {
                        CompanionFamilyData.get(player.f_8924_).removeOffspring(id);
                        player.m_213846_(Component.m_237113_("Deleted companion: " + safeDisplayName(record)));
                    }
                    sendSnapshot(player, false);
                }
                case DISMISS_SLOT -> {
                    CompanionTrackerData tracker = CompanionTrackerData.get(player.m_20194_());
                    // There is no separate slot range check here; any slot that yields no record
                    // gets the message below.
                    CompanionTrackerData.CompanionRecord record = tracker.getCompanionBySlot(player.m_20148_(), msg.slot);
                    if (record == null) {
                        player.m_5661_(Component.m_237113_("There is no Companion in slot " + msg.slot + "."), false);
                        sendSnapshot(player, false);
                        return;
                    }
                    CompanionRosterManager.DismissResult result =
                            CompanionRosterManager.dismissCompanion(player, record.companionUUID());
                    switch (result) {
                        case DISMISSED -> player.m_5661_(Component.m_237113_(safeDisplayName(record) + " was dismissed."), false);
                        case ALREADY_DISMISSED -> player.m_5661_(Component.m_237113_(safeDisplayName(record) + " is already dismissed."), false);
                        case DEAD -> player.m_5661_(Component.m_237113_("A dead Companion cannot be dismissed."), false);
                        case BUSY -> player.m_5661_(Component.m_237113_("That Companion is busy with an activity and cannot be dismissed yet."), false);
                        case NOT_LOADED -> player.m_5661_(Component.m_237113_("That Companion is not currently loaded. Call them first, then dismiss them."), false);
                        // Covers every DismissResult not listed above.
                        default -> player.m_5661_(Component.m_237113_("That Companion could not be dismissed."), false);
                    }
                    sendSnapshot(player, false);
                }
                case SUMMON_SLOT -> {
                    CompanionTrackerData tracker = CompanionTrackerData.get(player.m_20194_());
                    CompanionTrackerData.CompanionRecord record = tracker.getCompanionBySlot(player.m_20148_(), msg.slot);
                    if (record == null) {
                        player.m_5661_(Component.m_237113_("There is no Companion in slot " + msg.slot + "."), false);
                        sendSnapshot(player, false);
                        return;
                    }
                    CompanionRosterManager.SummonResult result =
                            CompanionRosterManager.summonDismissedCompanion(player, record.companionUUID());
                    switch (result) {
                        case SUMMONED -> player.m_5661_(Component.m_237113_(safeDisplayName(record) + " was summoned."), false);
                        case ALREADY_ACTIVE -> player.m_5661_(Component.m_237113_(safeDisplayName(record) + " is already active."), false);
                        case NOT_DISMISSED -> player.m_5661_(Component.m_237113_(safeDisplayName(record) + " is not dismissed."), false);
                        default -> player.m_5661_(Component.m_237113_("That Companion could not be restored."), false);
                    }
                    // The snapshot, with the tab-reopen flag, is sent before any menu packet,
                    // whatever the result.
                    sendSnapshot(player, true);
                    // The companion menu opens only when the companion ended up active and a
                    // loaded entity owned by the player is found.
                    if (result == CompanionRosterManager.SummonResult.SUMMONED
                            || result == CompanionRosterManager.SummonResult.ALREADY_ACTIVE) {
                        CompanionEntity selected = CompanionRosterManager.findLoadedOwnedCompanion(player, record.companionUUID());
                        if (selected != null) {
                            // Builds the menu packet from the entity's live state: its identity,
                            // personality, saved character, stats and resources, and behaviour
                            // flags. SELECT_SLOT sends the same packet.
                            CompanionNetwork.sendToPlayer(new OpenCompanionMenuS2C(
                                    selected.m_20148_(), selected.m_19879_(), selected.getCompanionDisplayName(),
                                    selected.getPersistentData().m_128461_("DMZPersonality"),
                                    selected.getCompanionCharacter().save(), selected.getCompanionStats().save(),
                                    selected.getCompanionResources().save(), selected.isFollowEnabled(),
                                    selected.isStaying(), selected.isWandering(),
                                    selected.isBasicCombatEnabled(), selected.isCombatModeEnabled()), player);
                        }
                    }
                }
                case SELECT_SLOT -> {
                    CompanionTrackerData tracker = CompanionTrackerData.get(player.m_20194_());
                    CompanionTrackerData.CompanionRecord record = tracker.getCompanionBySlot(player.m_20148_(), msg.slot);
                    // The record is needed for the display name, and selectSlot must also succeed.
                    // If either fails, control falls through to the "no Companion" message even
                    // when the slot does hold a record.
                    if (record != null && CompanionRosterManager.selectSlot(player, msg.slot)) {
                        player.m_5661_(Component.m_237113_(safeDisplayName(record) + " is now your selected Companion."), false);
                        sendSnapshot(player, true);
                        CompanionEntity selected = CompanionRosterManager.findSelectedLoadedCompanion(player);
                        if (selected != null) {
                            // Character and stats are synced before the menu packet is sent.
                            selected.syncCompanionCharacter();
                            selected.syncCompanionStats();
                            CompanionNetwork.sendToPlayer(new OpenCompanionMenuS2C(
                                    selected.m_20148_(), selected.m_19879_(), selected.getCompanionDisplayName(),
                                    selected.getPersistentData().m_128461_("DMZPersonality"),
                                    selected.getCompanionCharacter().save(), selected.getCompanionStats().save(),
                                    selected.getCompanionResources().save(), selected.isFollowEnabled(),
                                    selected.isStaying(), selected.isWandering(),
                                    selected.isBasicCombatEnabled(), selected.isCombatModeEnabled()), player);
                        }
                        // Skips the failure message and snapshot below.
                        return;
                    }
                    player.m_5661_(Component.m_237113_("There is no Companion in slot " + msg.slot + "."), false);
                    sendSnapshot(player, false);
                }
            }
        });
        context.setPacketHandled(true);
    }

    /**
     * Builds one RosterEntry per tracked record in the order the tracker returns them. Each
     * entry's slot comes from getSlotOfCompanion, not from the list index. When
     * reopenCompanionsTab is true, the client is asked to show the Companions tab.
     */
    public static void sendSnapshot(ServerPlayer player, boolean reopenCompanionsTab) {
        if (player == null || player.m_20194_() == null) return;
        CompanionRosterManager.registerLoadedCompanions(player);
        CompanionTrackerData tracker = CompanionTrackerData.get(player.m_20194_());
        List<CompanionRosterSyncS2C.RosterEntry> entries = new ArrayList<>();
        List<CompanionTrackerData.CompanionRecord> roster = tracker.getCompanions(player.m_20148_());
        for (int i = 0; i < roster.size(); i++) {
            CompanionTrackerData.CompanionRecord record = roster.get(i);
            entries.add(new CompanionRosterSyncS2C.RosterEntry(
                    tracker.getSlotOfCompanion(player.m_20148_(), record.companionUUID()),
                    record.companionUUID(), safeDisplayName(record), safe(record.race()), safe(record.companionClass()),
                    tracker.isDismissed(player.m_20148_(), record.companionUUID()),
                    tracker.isFamilyCompanion(player.m_20148_(), record.companionUUID()),
                    tracker.getRemoteSummary(player.m_20148_(), record.companionUUID())));
        }
        // Can be null when no companion is selected; CompanionRosterSyncS2C encodes it as an
        // optional value.
        UUID selectedUUID = tracker.getSelectedCompanionUUID(player.m_20148_());
        CompanionNetwork.sendToPlayer(new CompanionRosterSyncS2C(
                entries,
                tracker.getUnlockedSlots(player.m_20148_()),
                selectedUUID,
                CompanionRosterManager.getPlayerTrainingPoints(player),
                reopenCompanionsTab), player);
    }

    /**
     * Returns "Companion" for a null record or a null or blank name, so a name of "  " shows as
     * "Companion".
     */
    private static String safeDisplayName(CompanionTrackerData.CompanionRecord record) {
        return record == null || record.displayName() == null || record.displayName().isBlank()
                ? "Companion"
                : record.displayName();
    }

    /**
     * Turns null into an empty string and leaves any other value unchanged.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
