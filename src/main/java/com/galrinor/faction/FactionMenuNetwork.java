/*
 * Defines one Forge SimpleChannel that the faction menu uses in both directions. The server sends
 * menu data, mission updates, world events and NPC dispositions either to one player or to
 * everyone tracking an entity. The client sends string actions tagged with a UUID. Each payload is
 * a record with static encode, decode and handle methods, and every handler queues its work onto
 * the main thread and marks the packet handled straight away. Client-bound handlers forward to
 * FactionClientPacketHandler on the client dist only. Request dispatches actions to
 * FactionPopulation and FactionJobs, and most actions end by rebuilding and resending the whole
 * menu through open.
 */
package com.galrinor.faction;

import com.galrinor.client.faction.FactionClientPacketHandler;
import com.galrinor.entity.CompanionEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** Network channel and payloads for the faction menu. */
public final class FactionMenuNetwork {
    private static final String VERSION = "1";
    /**
     * Both the client and the server check accept only the version string "1", so any other
     * reported version is rejected.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        ResourceLocation.fromNamespaceAndPath("galrinor", "faction_menu"),
        () -> "1", value -> "1".equals(value), value -> "1".equals(value));

    private FactionMenuNetwork() {}

    public static void register() {
        // Discriminators 0 to 5 identify each message on the wire, so both sides must register the
        // same classes under the same numbers.
        CHANNEL.registerMessage(0, Open.class, Open::encode, Open::decode, Open::handle);
        CHANNEL.registerMessage(1, Request.class, Request::encode, Request::decode, Request::handle);
        CHANNEL.registerMessage(2, MissionSync.class, MissionSync::encode, MissionSync::decode, MissionSync::handle);
        CHANNEL.registerMessage(3, EventsSync.class, EventsSync::encode, EventsSync::decode, EventsSync::handle);
        CHANNEL.registerMessage(4, DispositionSync.class, DispositionSync::encode, DispositionSync::decode, DispositionSync::handle);
        CHANNEL.registerMessage(5, DispositionSnapshot.class, DispositionSnapshot::encode, DispositionSnapshot::decode, DispositionSnapshot::handle);
    }

    public static void syncDisposition(CompanionEntity npc, String disposition) {
        // Calls on the client side return without sending; on the server, the update goes to every
        // player tracking the NPC.
        if (npc.m_9236_().m_5776_()) return;
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> npc), new DispositionSync(npc.m_19879_(), disposition));
    }

    private record DispositionSync(int entityId, String disposition) {
        /**
         * The entity id is written as a var-int, and the disposition string is capped at 24
         * characters on both write and read.
         */
        private static void encode(DispositionSync m, FriendlyByteBuf b) { b.m_130130_(m.entityId); b.m_130072_(m.disposition, 24); }
        private static DispositionSync decode(FriendlyByteBuf b) { return new DispositionSync(b.m_130242_(), b.m_130136_(24)); }
        private static void handle(DispositionSync m, Supplier<NetworkEvent.Context> c) {
            // DistExecutor keeps the client-only handler from being called on a dedicated server;
            // the work itself runs later on the main thread.
            NetworkEvent.Context q = c.get(); q.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> FactionClientPacketHandler.syncDisposition(m.entityId, m.disposition))); q.setPacketHandled(true);
        }
    }

    /**
     * Recomputes each companion's disposition from FactionPopulation instead of trusting the
     * stored tag, writes it back into the entity's persistent data, and sends every qualifying
     * entry to this player in one packet. Companions lacking the member flag or the faction UUID
     * are dropped, and if none remain, nothing is sent.
     */
    public static void syncDispositionSnapshot(ServerPlayer player, List<CompanionEntity> companions) {
        if (companions.isEmpty()) return; List<DispositionEntry> entries = new ArrayList<>();
        for (CompanionEntity npc : companions) { CompoundTag d = npc.getPersistentData(); if (!d.m_128471_("DMZFactionMember") || !d.m_128403_("DMZFactionId")) continue;
            // The cast requires the companion to be in a ServerLevel.
            String value = FactionPopulation.get((ServerLevel) npc.m_9236_()).savedDisposition(d.m_128342_("DMZFactionId"), npc.m_20148_());
            d.m_128359_("DMZFactionDisposition", value); entries.add(new DispositionEntry(npc.m_19879_(), npc.m_20148_(), value)); }
        if (!entries.isEmpty()) CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new DispositionSnapshot(entries));
    }

    private record DispositionEntry(int entityId, UUID uuid, String value) {}
    private record DispositionSnapshot(List<DispositionEntry> entries) {
        private static void encode(DispositionSnapshot m, FriendlyByteBuf b) { b.m_130130_(m.entries.size());
            // Wire layout: a var-int count, then for each entry a var-int entity id, a UUID and a
            // string of at most 24 characters.
            for (DispositionEntry e : m.entries) { b.m_130130_(e.entityId()); b.m_130077_(e.uuid()); b.m_130072_(e.value(), 24); } }
        /**
         * Counts outside 0 to 4096 are rejected before the list is allocated; the 128-entry
         * batches sent by FactionMemberDispositionEvents stay well under this limit.
         */
        private static DispositionSnapshot decode(FriendlyByteBuf b) { int n=b.m_130242_(); if(n<0||n>4096) throw new IllegalArgumentException("Invalid faction disposition snapshot size");
            List<DispositionEntry> entries=new ArrayList<>(n); for(int i=0;i<n;i++) entries.add(new DispositionEntry(b.m_130242_(), b.m_130259_(), b.m_130136_(24))); return new DispositionSnapshot(entries); }
        private static void handle(DispositionSnapshot m, Supplier<NetworkEvent.Context> c) {
            NetworkEvent.Context q=c.get(); q.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                // Entries are applied in order, and each passes both the network id and the UUID
                // to the client handler.
                for (DispositionEntry e : m.entries) FactionClientPacketHandler.syncDisposition(e.entityId(), e.uuid(), e.value()); })); q.setPacketHandled(true); }
    }
    public static void open(ServerPlayer player) {
        // Builds the full menu tag on the server and sends it to this player alone.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Open(menuData(player)));
    }

    /**
     * Starts from the population overview for the player's level and adds to it: live state for
     * each profile, a flattened Wanted list, the current game tick, and the job board, reward and
     * active-job views from FactionJobs. List type 10 selects compound entries, and a missing list
     * reads as empty, so the loops then do nothing.
     */
    private static CompoundTag menuData(ServerPlayer player) {
        CompoundTag data = FactionPopulation.get(player.m_284548_()).overview(player.m_284548_());
        ListTag factions = data.m_128437_("Factions", 10);
        for (int fi = 0; fi < factions.size(); fi++) {
            CompoundTag faction = factions.m_128728_(fi);
            ListTag profiles = faction.m_128437_("Profiles", 10);
            for (int mi = 0; mi < profiles.size(); mi++) {
                CompoundTag profile = profiles.m_128728_(mi);
                if (!profile.m_128403_("Id")) continue;
                Entity found = null;
                // Every server level is searched by UUID, so a member in another dimension still
                // counts as loaded; the first match ends the search.
                for (ServerLevel world : player.f_8924_.m_129785_()) {
                    found = world.m_8791_(profile.m_128342_("Id"));
                    if (found != null) break;
                }
                // A found entity that is not a CompanionEntity is reported the same way as an
                // unloaded one.
                if (found instanceof CompanionEntity npc) {
                    profile.m_128359_("Activity", npc.getPersistentData().m_128461_("DMZFactionActivity"));
                    profile.m_128359_("ActivityStatus", "Currently loaded");
                    // Location is the block position as short coordinate text.
                    profile.m_128359_("Location", npc.m_20183_().m_123344_());
                } else profile.m_128359_("ActivityStatus", "Last recorded / unloaded");
            }
        }
        // This second pass runs after the first, so each copied wanted entry already carries the
        // live Activity, ActivityStatus and Location fields.
        ListTag wanted = new ListTag();
        for (int fi = 0; fi < factions.size(); fi++) {
            CompoundTag faction = factions.m_128728_(fi);
            ListTag profiles = faction.m_128437_("Profiles", 10);
            for (int mi = 0; mi < profiles.size(); mi++) {
                CompoundTag profile = profiles.m_128728_(mi);
                if (profile.m_128471_("Wanted") && profile.m_128403_("Id")) {
                    // Copying keeps the added FactionName and MyEncounters fields out of the
                    // faction's own profile tag.
                    CompoundTag entry = profile.m_6426_();
                    entry.m_128359_("FactionName", faction.m_128461_("Name"));
                    // PersonalEncounters is keyed by player UUID string, and only this player's
                    // list is copied; a missing key yields an empty list.
                    entry.m_128365_("MyEncounters", profile.m_128469_("PersonalEncounters").m_128437_(player.m_20148_().toString(), 10).m_6426_());
                    wanted.add(entry);
                }
            }
        }
        data.m_128365_("Wanted", wanted);
        // Records the server's game tick at the moment the menu was built.
        data.m_128356_("WorldTick", player.m_284548_().m_46467_());
        data.m_128365_("JobState", FactionJobs.get(player.m_284548_()).boardView(player));
        // The reward ledger travels with every menu refresh.
        CompoundTag rewardState = FactionJobs.get(player.m_284548_()).view(player, new java.util.UUID(0L, 0L));
        // Only the Rewards list from that view is kept, and it is copied into the menu tag.
        data.m_128365_("RewardState", rewardState.m_128437_("Rewards", 10).m_6426_());
        data.m_128365_("ActiveJob", FactionJobs.get(player.m_284548_()).active(player));
        return data;
    }

    /**
     * Called on the client: sends an action string and a UUID to the server.
     */
    public static void request(String action, UUID faction) { CHANNEL.sendToServer(new Request(action, faction)); }
    public static void syncMission(ServerPlayer player, CompoundTag mission) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new MissionSync(mission));
    }

    /** World-event list sent in response to an "events" request. */
    private record EventsSync(ListTag events, long tick) {
        private static void encode(EventsSync message, FriendlyByteBuf buffer) {
            // Events and tick are wrapped in one compound so the payload is written as a single
            // NBT tag.
            CompoundTag encoded = new CompoundTag(); encoded.m_128365_("Events", message.events);
            encoded.m_128356_("Tick", message.tick); buffer.m_130079_(encoded);
        }
        private static EventsSync decode(FriendlyByteBuf buffer) {
            CompoundTag encoded = buffer.m_130260_();
            // Only compound events are read back; a missing Events list decodes as empty and a
            // missing Tick as 0.
            return new EventsSync(encoded.m_128437_("Events", 10), encoded.m_128454_("Tick"));
        }
        private static void handle(EventsSync message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FactionClientPacketHandler.syncEvents(message.events, message.tick)));
            ctx.setPacketHandled(true);
        }
    }

    private record MissionSync(CompoundTag mission) {
        private static void encode(MissionSync message, FriendlyByteBuf buffer) { buffer.m_130079_(message.mission); }
        private static MissionSync decode(FriendlyByteBuf buffer) { return new MissionSync(buffer.m_130260_()); }
        private static void handle(MissionSync message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FactionClientPacketHandler.syncMission(message.mission)));
            ctx.setPacketHandled(true);
        }
    }

    private record Open(CompoundTag data) {
        private static void encode(Open msg, FriendlyByteBuf buf) { buf.m_130079_(msg.data); }
        private static Open decode(FriendlyByteBuf buf) { return new Open(buf.m_130260_()); }
        private static void handle(Open msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FactionClientPacketHandler.openMenu(msg.data)));
            ctx.setPacketHandled(true);
        }
    }

    private record Request(String action, UUID id) {
        /**
         * Action strings are capped at 48 characters, and the UUID is always written, even for
         * actions that ignore it.
         */
        private static void encode(Request msg, FriendlyByteBuf buf) { buf.m_130072_(msg.action, 48); buf.m_130077_(msg.id); }
        private static Request decode(FriendlyByteBuf buf) { return new Request(buf.m_130136_(48), buf.m_130259_()); }
        private static void handle(Request msg, Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context ctx = supplier.get();
            // Dispatching runs on the main server thread, and an action that matches no branch
            // does nothing and sends no reply.
            ctx.enqueueWork(() -> {
                ServerPlayer player = ctx.getSender();
                // A request with no sending player is dropped.
                if (player == null) return;
                ServerLevel level = player.m_284548_();
                FactionPopulation data = FactionPopulation.get(level);
                // The "events" action replies with a fresh copy of the overview's WorldEvents list
                // plus the current tick, without reopening the menu.
                if (msg.action.equals("events")) {
                    CompoundTag fresh = data.overview(level);
                    CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new EventsSync(
                        fresh.m_128437_("WorldEvents", 10).m_6426_(), level.m_46467_()));
                } else if (msg.action.equals("open")) open(player);
                else if (msg.action.startsWith("jobAccept:")) {
                    // "jobAccept:N" reads N from the text after its 10-character prefix, so
                    // "jobAccept:3" passes 3 together with the request UUID. A non-numeric N skips
                    // the accept, but the menu is still resent.
                    try { FactionJobs.get(level).accept(player,
                        msg.id, Integer.parseInt(msg.action.substring(10))); } catch (NumberFormatException ignored) {}
                    open(player);
                } else if (msg.action.equals("jobAbandon")) { FactionJobs.get(level).abandon(player); open(player); }
                else if (msg.action.equals("jobReport")) { FactionJobs.get(level).report(player, msg.id); open(player); }
                else if (msg.action.equals("rewardAll")) { FactionJobs.get(level).claimAll(player); open(player); }
                else if (msg.action.startsWith("reward:")) {
                    // "reward:N" works the same way after its 7-character prefix, so "reward:12"
                    // passes 12 to claim.
                    try { FactionJobs.get(level).claim(player, Integer.parseInt(msg.action.substring(7))); }
                    catch (NumberFormatException ignored) {}
                    open(player);
                } else if (msg.action.equals("refresh")) open(player);
                else if (msg.action.equals("teleport")) {
                    // Teleport needs permission level 2. Without it the player gets a message and
                    // the handler returns, so the menu is not resent; it is not resent after a
                    // teleport either.
                    if (!player.m_20310_(2)) { player.m_213846_(Component.m_237113_("Faction teleport requires operator permission.")); return; }
                    // The request UUID is passed to findSettlement; a null result means no
                    // settlement is registered in this level.
                    BlockPos pos = data.findSettlement(msg.id);
                    if (pos == null) player.m_213846_(Component.m_237113_("That faction settlement is not registered here."));
                    else { int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.m_123341_(), pos.m_123343_());
                        // The player lands in the middle of the block column (+0.5 on x and z),
                        // one block above the height-map value, and keeps their current facing;
                        // e.g. x=10, z=-4 with height 70 gives 10.5, 71, -3.5.
                        player.m_8999_(level, pos.m_123341_() + 0.5D, y + 1, pos.m_123343_() + 0.5D, player.m_146908_(), player.m_146909_()); }
                } else if (msg.action.equals("allyInvite")) {
                    // The boolean result only selects which message the player receives; the menu
                    // is resent either way.
                    boolean ok = data.sendAllyInvite(msg.id, level.m_46467_());
                    player.m_213846_(Component.m_237113_(ok ? "Alliance formed." : "This faction does not trust you enough yet."));
                    open(player);
                }
            });
            // The packet is marked handled immediately; the queued work runs afterwards.
            ctx.setPacketHandled(true);
        }
    }
}
