/*
 * Keeps a client-side table of faction dispositions keyed by entity id, which the sync calls fill
 * and disposition reads when nameplates render. Each entry also stores the entity's UUID, so a
 * later lookup can tell whether the id now belongs to a different entity. The other entry points
 * pass menu data, event lists and mission data on to the faction screen or the mission HUD.
 */
package com.galrinor.client.faction;

import com.galrinor.client.hud.FactionMissionHud;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.Entity;

public final class FactionClientPacketHandler {
    /**
     * Pairs the disposition text with the UUID seen at sync time, so a reused id can be detected
     * on lookup.
     */
    private record State(UUID uuid, String value) {}

    private static final Map<Integer, State> DISPOSITIONS = new HashMap<>();

    /**
     * The UUID comes from the loaded level; if there is no level or no entity with that id, the
     * update is dropped, not kept for later.
     */
    public static void syncDisposition(int entityId, String value) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        Entity entity = level == null ? null : level.m_6815_(entityId);
        if (entity != null) {
            syncDisposition(entityId, entity.m_20148_(), value);
        }
    }

    public static void syncDisposition(int entityId, UUID uuid, String value) {
        DISPOSITIONS.put(entityId, new State(uuid, value));
    }

    public static String disposition(Entity entity) {
        State state = DISPOSITIONS.get(entity.m_19879_());
        if (state == null) {
            // Entities that were never synced read as "Neutral".
            return "Neutral";
        }
        // Entity ids get reused; a stale entry for another entity is dropped
        if (!state.uuid().equals(entity.m_20148_())) {
            DISPOSITIONS.remove(entity.m_19879_());
            return "Neutral";
        }
        return state.value();
    }

    private FactionClientPacketHandler() {}

    public static void openMenu(CompoundTag data) {
        Minecraft.m_91087_().m_91152_(new FactionMenuScreen(data));
    }

    public static void syncEvents(ListTag events, long tick) {
        // Event updates apply only while the faction menu is the open screen; otherwise they are
        // discarded.
        if (Minecraft.m_91087_().f_91080_ instanceof FactionMenuScreen screen) {
            screen.syncEvents(events, tick);
        }
    }

    public static void syncMission(CompoundTag mission) {
        FactionMissionHud.update(mission);
    }
}
