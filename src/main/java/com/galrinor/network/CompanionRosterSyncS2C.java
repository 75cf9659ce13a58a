/*
 * Carries the roster snapshot that CompanionRosterActionC2S.sendSnapshot builds, from the server
 * to the client. Besides the entries it holds the unlocked slot count, the optional selected
 * companion, the player's training points and a tab-reopen flag. encode and decode write and read
 * these fields in the same fixed order. On the client, an open CompanionMenuScreen is updated in
 * place. If none is open, a new screen is opened only when the reopen flag is set.
 */
package com.galrinor.network;

import com.galrinor.client.CompanionMenuScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server-to-client snapshot for the Companions Menu tab.
 */
public class CompanionRosterSyncS2C {

    /**
     * remoteSummary is sent as a tag alongside the flat fields.
     */
    public record RosterEntry(int slot,
                              UUID companionUUID,
                              String displayName,
                              String race,
                              String companionClass,
                              boolean dismissed,
                              boolean familyCompanion,
                              CompoundTag remoteSummary) {
        /**
         * Supplies an empty summary tag for callers that have none.
         */
        public RosterEntry(int slot, UUID companionUUID, String displayName, String race,
                           String companionClass, boolean dismissed, boolean familyCompanion) {
            this(slot, companionUUID, displayName, race, companionClass,
                    dismissed, familyCompanion, new CompoundTag());
        }
    }

    private final List<RosterEntry> entries;
    private final int unlockedSlots;
    private final UUID selectedCompanionUUID;
    private final float playerTrainingPoints;
    private final boolean reopenCompanionsTab;

    public CompanionRosterSyncS2C(List<RosterEntry> entries, int unlockedSlots, UUID selectedCompanionUUID,
                                   float playerTrainingPoints, boolean reopenCompanionsTab) {
        // A null list becomes empty. List.copyOf stores an unmodifiable copy, so later changes to
        // the caller's list don't reach the packet.
        this.entries = entries == null ? List.of() : List.copyOf(entries);
        this.unlockedSlots = unlockedSlots;
        this.selectedCompanionUUID = selectedCompanionUUID;
        this.playerTrainingPoints = playerTrainingPoints;
        this.reopenCompanionsTab = reopenCompanionsTab;
    }

    /**
     * The header fields come first, then the entry count, then each entry. decode depends on this
     * exact order.
     */
    public static void encode(CompanionRosterSyncS2C msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.unlockedSlots);
        writeOptionalUUID(buf, msg.selectedCompanionUUID);
        buf.writeFloat(msg.playerTrainingPoints);
        buf.writeBoolean(msg.reopenCompanionsTab);
        buf.m_130130_(msg.entries.size());
        for (RosterEntry entry : msg.entries) {
            buf.m_130130_(entry.slot());
            buf.m_130077_(entry.companionUUID());
            // Each string is capped at 64 on both sides. Nulls are written as "".
            buf.m_130072_(safe(entry.displayName()), 64);
            buf.m_130072_(safe(entry.race()), 64);
            buf.m_130072_(safe(entry.companionClass()), 64);
            buf.writeBoolean(entry.dismissed());
            buf.writeBoolean(entry.familyCompanion());
            buf.m_130079_(entry.remoteSummary());
        }
    }

    public static CompanionRosterSyncS2C decode(FriendlyByteBuf buf) {
        int unlockedSlots = buf.m_130242_();
        UUID selected = readOptionalUUID(buf);
        float tp = buf.readFloat();
        boolean reopen = buf.readBoolean();
        // Clamps the entry count to the range 0 to 512. A negative count reads no entries, and a
        // count of 1000 decodes only 512.
        int size = Math.max(0, Math.min(512, buf.m_130242_()));
        List<RosterEntry> entries = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            // Java evaluates constructor arguments from left to right, so the reads happen in the
            // order encode wrote the fields.
            entries.add(new RosterEntry(buf.m_130242_(), buf.m_130259_(), buf.m_130136_(64),
                    buf.m_130136_(64), buf.m_130136_(64), buf.readBoolean(), buf.readBoolean(), buf.m_130260_()));
        }
        return new CompanionRosterSyncS2C(entries, unlockedSlots, selected, tp, reopen);
    }

    public static void handle(CompanionRosterSyncS2C msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // handleClient exists only on the client, and it runs on the queued client thread.
        context.enqueueWork(() -> handleClient(msg));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void handleClient(CompanionRosterSyncS2C msg) {
        Minecraft mc = Minecraft.m_91087_();
        // Sets this first, so the menu also opens on the Companions tab when it is opened later.
        if (msg.reopenCompanionsTab) {
            // Make the menu open on the Companions tab.
            CompanionMenuScreen.openCompanionsTabOnNextOpen();
        }
        // If the menu is already showing, the snapshot updates it and no new screen is created.
        if (mc.f_91080_ instanceof CompanionMenuScreen screen) {
            screen.applyRosterSnapshot(msg.entries, msg.unlockedSlots, msg.selectedCompanionUUID, msg.playerTrainingPoints);
            return;
        }
        // Without the reopen flag, a snapshot that arrives while the menu is closed is ignored.
        if (msg.reopenCompanionsTab) {
            CompanionMenuScreen screen = new CompanionMenuScreen(null, false, false, false, false, false);
            mc.m_91152_(screen);
            screen.applyRosterSnapshot(msg.entries, msg.unlockedSlots, msg.selectedCompanionUUID, msg.playerTrainingPoints);
        }
    }

    /**
     * Writes a presence flag, then the UUID only if it is present. readOptionalUUID below mirrors
     * this.
     */
    private static void writeOptionalUUID(FriendlyByteBuf buf, UUID uuid) {
        buf.writeBoolean(uuid != null);
        if (uuid != null) buf.m_130077_(uuid);
    }

    private static UUID readOptionalUUID(FriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.m_130259_() : null;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
