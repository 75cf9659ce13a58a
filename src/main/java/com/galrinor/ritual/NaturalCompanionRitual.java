/*
 * Runs a server-side ritual in which five of a player's nearby Saiyan companions are gathered onto
 * a ring and channel energy into the player, who is then raised and switched into the configured
 * god form. start checks the player and the companions, snapshots each companion as a Donor and
 * stores a Session in ACTIVE under the player's UUID. At the end of each server tick, tick moves
 * every Session through gather, channel, lift and glow phases counted by its tick field, then
 * calls complete. Failed checks, logout and dimension change go to cancel; both complete and
 * cancel go through restore, which drops the Session and writes every Donor's snapshot back.
 */
package com.galrinor.ritual;

import com.galrinor.entity.CompanionEntity;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.util.GodRitualHelper;
import com.dragonminez.server.events.players.GodRitualService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Registered on the Forge event bus so the static tick, logout and changeDimension handlers
 * receive events; all state is static.
 */
@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NaturalCompanionRitual {

    /**
     * Entries are added only by start and removed only by restore, so a player has at most one
     * Session at a time.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();

    /**
     * Snapshot of one companion taken before start alters it, plus the ring slot it is moved to;
     * restore writes the snapshot back.
     */
    private static final class Donor {

        final CompanionEntity entity;
        final String group;
        final String form;
        final Component name;
        final boolean visible;
        final boolean follow;
        final boolean stay;
        final boolean wander;
        /**
         * Position at snapshot time; tick interpolates from here to slot during the gather phase.
         */
        final Vec3 start;
        /**
         * Point on the ring around the player's start position, at the player's height.
         */
        final Vec3 slot;

        Donor(CompanionEntity entity, Vec3 slot) {
            this.entity = entity;
            Character c = entity.getCompanionCharacter();
            this.group = c.getActiveFormGroup();
            this.form = c.getActiveForm();
            this.name = entity.m_7770_();
            this.visible = entity.m_20151_();
            this.follow = entity.isFollowEnabled();
            this.stay = entity.isStaying();
            this.wander = entity.isWandering();
            this.start = entity.m_20182_();
            this.slot = slot;
        }

        /**
         * Returns early when m_213877_ is true; otherwise puts back the saved name, visibility,
         * form and movement modes.
         */
        void restore(ServerPlayer owner) {
            if (entity.m_213877_()) return;
            entity.m_6593_(name);
            entity.m_20340_(visible);
            Character c = entity.getCompanionCharacter();
            // A null or blank group or form counts as no form, so both are cleared with empty
            // strings rather than set as a half-valid pair.
            if (group != null && !group.isBlank() && form != null && !form.isBlank()) {
                c.setActiveForm(group, form);
            } else {
                c.setActiveForm("", "");
            }
            entity.syncCompanionCharacter();
            entity.m_6210_();
            entity.m_21573_().m_26573_();
            entity.setWandering(wander);
            // Without an owner, as when cancel runs with a null player, the follow flag is not
            // rewritten.
            if (owner != null) entity.setFollowEnabled(owner, follow);
            entity.setStaying(stay);
        }
    }

    /**
     * Holds the fixed context captured at start (owner, dimension key, centre, donors) and the
     * progress fields that tick updates.
     */
    private static final class Session {

        final UUID owner;
        /**
         * Stored as the dimension key's string; tick compares it every tick and cancels on a
         * mismatch.
         */
        final String dimension;
        /**
         * During lift and glow the player is held at this X and Z.
         */
        final Vec3 center;
        final List<Donor> donors;

        /**
         * Incremented once per server tick; every phase boundary is derived from it.
         */
        int tick;
        /**
         * Set once the player's charging state has been saved; stopCharge reverts only while it is
         * set and then clears it, so the revert happens once although the channel end, complete
         * and cancel all call stopCharge.
         */
        boolean captured;
        boolean wasCharging;
        boolean hadChargeEffect;
        double riseFrom;
        double riseTo;

        Session(ServerPlayer owner, List<Donor> donors) {
            this.owner = owner.m_20148_();
            this.dimension = owner.m_9236_().m_46472_().m_135782_().toString();
            this.center = owner.m_20182_();
            this.donors = donors;
        }
    }

    /**
     * Every failed check messages the player and returns before anything is changed.
     */
    public static void start(ServerPlayer player) {
        if (ACTIVE.containsKey(player.m_20148_())) {
            tell(player, "A Saiyan God Ritual is already underway.");
            return;
        }
        StatsData stats = stats(player);
        GeneralServerConfig.GodRitualConfig config = GodRitualHelper.config();
        if (stats == null || config == null || !config.getEnabled() || GodRitualHelper.formData() == null) {
            tell(player, "Saiyan God Ritual is unavailable.");
            return;
        }
        if (!GodRitualHelper.isSaiyan(stats) || stats.getStatus().isFused()
                || stats.getStatus().isKnockedDown() || GodRitualService.isParticipant(player)
                || GodRitualHelper.isActiveForm(stats)) {
            tell(player, "You must be an eligible Saiyan to start the ritual.");
            return;
        }

        // Candidates must pass the m_6084_ check, be owned by this player, lack both
        // persistent-data flags, have relationship 90 or more and a Saiyan character; the 144.0
        // limit is 12 squared, matching the 12 blocks in the failure message.
        List<CompanionEntity> nearby = player.m_284548_().m_6443_(CompanionEntity.class,
                new AABB(player.m_20183_()).m_82400_(12.0),
                candidate -> candidate.m_6084_()
                        && player.m_20148_().equals(candidate.getOwnerUUID())
                        && !candidate.getPersistentData().m_128471_("EncounterAlly")
                        && !candidate.getPersistentData().m_128471_("dmzcTemporaryRitualDonor")
                        && candidate.getRelationship() >= 90
                        && candidate.getCompanionCharacter() != null
                        && "saiyan".equalsIgnoreCase(candidate.getCompanionCharacter().getRaceName())
                        && candidate.m_20280_(player) <= 144.0);
        // Nearest first, so the five closest companions are the ones taken.
        nearby.sort(Comparator.comparingDouble(candidate -> candidate.m_20280_(player)));
        Set<UUID> uuids = new HashSet<>();
        List<CompanionEntity> chosen = new ArrayList<>();
        for (CompanionEntity entity : nearby) {
            // The UUID set skips repeats of the same entity, and the loop stops at five.
            if (uuids.add(entity.m_20148_())) chosen.add(entity);
            if (chosen.size() == 5) break;
        }
        if (chosen.size() != 5) {
            tell(player, "You need five summoned Saiyan companions within 12 blocks, each with 90+ relationship.");
            return;
        }

        // Spread the donors evenly on a ring around the player
        List<Donor> donors = new ArrayList<>();
        // angle = 2π·i/5 spaces slots 72 degrees apart; with radius 3, donor 0 sits at (+3, 0, 0)
        // from the player and donor 1 at about (+0.93, 0, +2.85).
        double radius = config.getRingRadius();
        for (int i = 0; i < chosen.size(); i++) {
            double angle = Math.PI * 2D * i / 5D;
            Vec3 slot = player.m_20182_().m_82520_(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
            donors.add(new Donor(chosen.get(i), slot));
        }

        Session session = new Session(player, donors);
        // Stored before any companion is changed so that cancel in the catch block finds the
        // Session and restore removes it.
        ACTIVE.put(player.m_20148_(), session);
        // Every Donor was built before this loop, so on an exception cancel reverts all five from
        // their snapshots, including ones not yet changed.
        try {
            for (Donor donor : donors) {
                donor.entity.m_21573_().m_26573_();
                donor.entity.m_6593_(Component.m_237113_("DMZC Ritual Ki / " + donor.entity.getCompanionDisplayName()));
                donor.entity.m_20340_(false);
                donor.entity.getCompanionCharacter().setActiveForm("ssgrades", "supersaiyan");
                donor.entity.syncCompanionCharacter();
                donor.entity.m_6210_();
            }
            // Action charge starts at 0; the channel phase raises it toward 100.
            stats.getResources().setActionCharge(0);
            sync(player);
            tell(player, "Your five Saiyans have begun the God Ritual.");
        } catch (RuntimeException error) {
            cancel(session, player);
            tell(player, "Unable to start the ritual.");
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase and skips all work when no ritual is active.
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        GeneralServerConfig.GodRitualConfig config = GodRitualHelper.config();
        if (server == null || config == null) return;
        // Iterates a copy because complete and cancel remove entries from ACTIVE inside the loop,
        // which would otherwise throw ConcurrentModificationException.
        for (Session session : new ArrayList<>(ACTIVE.values())) {
            ServerPlayer player = server.m_6846_().m_11259_(session.owner);
            // Cancels when the owner is offline, fails m_6084_, has left the Session's dimension,
            // or any donor fails its checks; cancel accepts a null player.
            if (player == null || !player.m_6084_() || !player.m_9236_().m_46472_().m_135782_().toString().equals(session.dimension)
                    || session.donors.stream().anyMatch(d -> d.entity.m_213877_() || !d.entity.m_6084_())) {
                cancel(session, player); continue;
            }
            StatsData stats = stats(player);
            if (stats == null || GodRitualService.isParticipant(player)) { cancel(session, player); continue; }
            session.tick++;
            // Gather is fixed at 20 ticks and the others are clamped to at least 1. With channel
            // 100, lift 40 and glow 20: ticks 1–20 gather, 21–120 channel, 121–160 lift, 161–180
            // hold, and complete runs at tick 180.
            int gather = 20, channel = Math.max(1, config.getChannelTicks());
            int lift = Math.max(1, config.getLiftTicks()), glow = Math.max(1, config.getGlowInTicks());

            // Donors are repositioned on every tick of the ritual; after tick 20 p stays 1, which
            // pins them to their slots.
            for (Donor donor : session.donors) {
                double p = Math.min(1.0D, session.tick / (double) gather);
                // Smoothstep easing toward the ring slot
                p = p * p * (3.0D - 2.0D * p);
                Vec3 target = donor.start.m_165921_(donor.slot, p);
                CompanionEntity entity = donor.entity;
                entity.m_21573_().m_26573_();
                entity.m_20256_(Vec3.f_82478_);
                // The angle from the target point to the player, in degrees and shifted by 90,
                // becomes the donor's yaw so it faces the player.
                float yaw = (float)(Mth.m_14136_(player.m_20189_() - target.f_82481_, player.m_20185_() - target.f_82479_) * 180.0D / Math.PI) - 90F;
                entity.m_7678_(target.f_82479_, target.f_82480_, target.f_82481_, yaw, 0F);
                entity.m_5618_(yaw); entity.m_5616_(yaw);
            }

            if (session.tick > gather && session.tick <= gather + channel) {
                // The player's own charging flag and effect are saved only on the first channel
                // tick, before the ritual overrides them.
                if (!session.captured) {
                    session.captured = true;
                    session.wasCharging = stats.getStatus().isChargingKi();
                    session.hadChargeEffect = player.m_21023_(MainEffects.KICHARGE.get());
                }
                stats.getStatus().setChargingKi(true);
                // Added only when absent, so an existing effect is kept, and stopCharge removes it
                // only when hadChargeEffect was false.
                if (!player.m_21023_(MainEffects.KICHARGE.get())) player.m_7292_(new MobEffectInstance(MainEffects.KICHARGE.get(), -1, 0, false, false, false));

                // Every second tick, seven particles per donor are placed along the line from 1.5
                // above the donor to 1.25 above the player.
                if (session.tick % 2 == 0) {
                    Vec3 npcHand = player.m_20182_().m_82520_(0D, 1.25D, 0D);
                    for (Donor donor : session.donors) {
                        Vec3 startPos = donor.entity.m_20182_().m_82520_(0D, 1.5D, 0D);
                        Vec3 travel = npcHand.m_82546_(startPos);
                        for (int i = 0; i < 7; i++) {
                            // Points are 1/7 apart and shifted by the tick phase; at tick 22 (tick
                            // % 7 = 1), i = 0 gives about 0.020 and i = 6 about 0.878, always
                            // within [0, 1).
                            double offset = ((session.tick % 7) / 7D + i) / 7D;
                            Vec3 pos = startPos.m_82549_(travel.m_82490_(offset));
                            player.m_284548_().m_8767_(ParticleTypes.f_123810_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 1, 0.025D, 0.025D, 0.025D, 0D);
                        }
                    }
                }

                player.m_20256_(Vec3.f_82478_);
                player.m_183634_();
                // Updated every 20 ticks and on the last channel tick; with channel 100, tick 40
                // gives 20·100/100 = 20 and tick 120 gives 100, using integer division capped at
                // 100.
                if (session.tick % 20 == 0 || session.tick == gather + channel) {
                    stats.getResources().setActionCharge(Math.min(100, (session.tick - gather) * 100 / channel));
                    sync(player);
                }
            } else if (session.tick == gather + channel + 1) {
                stopCharge(session, player, stats);
                session.riseFrom = player.m_20186_();
                session.riseTo = session.riseFrom + config.getLiftHeight();
                player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), MainSounds.KI_EXPLOSION_CHARGE.get(), SoundSource.PLAYERS, 1.0F, 1.2F);
            }

            if (session.tick > gather + channel && session.tick <= gather + channel + lift + glow) {
                // With channel 100 and lift 40, tick 140 gives 20/40 = 0.5, eased to 1 − 0.5³ =
                // 0.875 of the height; after the lift p stays 1, holding the player at the top
                // through glow.
                double p = Math.min(1.0D, (session.tick - gather - channel) / (double) lift);
                // Cubic ease-out for the lift
                p = 1.0D - Math.pow(1.0D - p, 3.0D);
                player.f_8906_.m_9774_(session.center.f_82479_, Mth.m_14139_(p, session.riseFrom, session.riseTo), session.center.f_82481_, player.m_146908_(), player.m_146909_());
                player.m_20256_(Vec3.f_82478_); player.m_183634_();
                // Glow start is recorded once, from the level's game time, on the tick the lift
                // finishes.
                if (session.tick == gather + channel + lift) { stats.getStatus().setGodRitualGlowStart(player.m_9236_().m_46467_()); sync(player); }
            }

            // complete removes the Session via restore, so this is its last tick.
            if (session.tick >= gather + channel + lift + glow) complete(session, player, stats);
        }
    }

    private static void complete(Session session, ServerPlayer player, StatsData stats) {
        GeneralServerConfig.GodRitualConfig config = GodRitualHelper.config(); FormConfig.FormData form = GodRitualHelper.formData();
        // Config and form data are read again and may now be null; the ritual is then cancelled
        // instead of applied.
        if (config == null || form == null) { cancel(session, player); return; }
        // Charging is reverted and donors restored first; this also removes the Session from
        // ACTIVE.
        stopCharge(session, player, stats); restore(session, player);
        Character c = stats.getCharacter();
        // Records the form as used before, only if the group does not already contain it.
        if (!c.getFormsUsedBefore().getFormGroup(config.getGroupName()).contains(form.getName())) c.getFormsUsedBefore().putForm(config.getGroupName(), form.getName());
        // Multiplier resources are snapshotted before the form is cleared and set, then passed to
        // restoreMultiplierGains after the switch.
        float[] resources = stats.snapshotMultiplierResources();
        c.setActiveForm("", ""); c.setActiveForm(config.getGroupName(), form.getName());
        stats.restoreMultiplierGains(player, resources);
        stats.getStatus().setGodRitualTicks(config.getDurationTicks()); stats.getResources().setActionCharge(0);
        if (!player.m_21023_(MainEffects.TRANSFORMED.get())) player.m_7292_(new MobEffectInstance(MainEffects.TRANSFORMED.get(), -1, 0, false, false, true));
        // The f_19591_ effect is added for 160 ticks only when the "fly" skill is not active.
        player.m_6210_(); player.m_183634_(); if (!stats.getSkills().isSkillActive("fly")) player.m_7292_(new MobEffectInstance(MobEffects.f_19591_, 160, 0, false, false, false));
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), MainSounds.FUSION.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), MainSounds.TRANSFORM_ON.get(), SoundSource.PLAYERS, 1.0F, 0.9F);
        sync(player); player.m_240418_(Component.m_237115_("message.dragonminez.godritual.transformed"), true);
    }

    /**
     * With a player, charging is reverted and action charge and glow start are zeroed; donors are
     * restored and the Session removed in every case.
     */
    private static void cancel(Session session, ServerPlayer player) {
        if (player != null) {
            StatsData stats = stats(player);
            if (stats != null) {
                stopCharge(session, player, stats); stats.getResources().setActionCharge(0); stats.getStatus().setGodRitualGlowStart(0L); sync(player);
            }
        }
        restore(session, player);
        if (player != null) tell(player, "Saiyan God Ritual interrupted.");
    }

    /**
     * Does nothing unless captured is set, so it is harmless before the channel phase starts.
     */
    private static void stopCharge(Session session, ServerPlayer player, StatsData stats) {
        if (!session.captured) return;
        stats.getStatus().setChargingKi(session.wasCharging);
        if (!session.hadChargeEffect) player.m_21195_(MainEffects.KICHARGE.get());
        session.captured = false; sync(player);
    }

    private static void restore(Session session, ServerPlayer player) {
        ACTIVE.remove(session.owner);
        for (Donor donor : session.donors) donor.restore(player);
    }

    private static void tell(ServerPlayer player, String text) { player.m_5661_(Component.m_237113_(text), false); }
    /**
     * Returns null when the player has no stats capability; callers treat that as failure.
     */
    private static StatsData stats(ServerPlayer player) { return StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null); }
    private static void sync(ServerPlayer player) { NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player); }
    private NaturalCompanionRitual() {}

    /**
     * A non-ServerPlayer entity passes null, so only the donors are restored.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { Session s = ACTIVE.get(event.getEntity().m_20148_()); if (s != null) cancel(s, event.getEntity() instanceof ServerPlayer sp ? sp : null); }
    /**
     * Cancels at once on a dimension change rather than waiting for tick's dimension check.
     */
    @SubscribeEvent public static void changeDimension(PlayerEvent.PlayerChangedDimensionEvent event) { Session s = ACTIVE.get(event.getEntity().m_20148_()); if (s != null) cancel(s, event.getEntity() instanceof ServerPlayer sp ? sp : null); }

    private static final String POSE_PREFIX = "DMZC Ritual Ki / ";

}
