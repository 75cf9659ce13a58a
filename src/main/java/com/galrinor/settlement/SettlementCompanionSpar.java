/*
 * Runs a scripted sparring bout between two companion entities on the server. A chat command or
 * one of three autonomous starters checks the pair, snapshots each fighter's state and registers
 * one shared Bout under both companions' UUIDs. The living-tick handler then drives each bout once
 * per tick through an approach, close exchanges, a circling chase with ki blasts and a brief
 * aerial finale, broadcasting a cosmetic health value per fighter to nearby players. A hurt
 * handler cancels hits between the two fighters. stop() picks the winner by remaining health,
 * grants rewards and restores saved state, while persistent return tags let a companion fly back
 * to its start point later.
 */
package com.galrinor.settlement;

import com.galrinor.combat.CompanionKiTechniqueHandler;
import com.galrinor.config.VillageCompanionConfig;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.entity.CompanionStatsData;
import com.galrinor.forms.CompanionFormCatalog;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.CompanionSparHealthS2C;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementCompanionSpar {
    private static final Logger LOG = LoggerFactory.getLogger(SettlementCompanionSpar.class);
    /**
     * Maps each fighter's UUID to its bout, so every bout sits under two keys and every removal
     * must drop both. The map is held only in memory; the persistent return tags written in
     * prepare() are what survive if it is lost.
     */
    private static final Map<UUID, Bout> ACTIVE = new HashMap<>();
    /**
     * Counted in engaged ticks only. The schedule in tick() and exchange() runs a ground exchange
     * for ticks 0-159, a chase for 160-559, an air finale for 560-614 and ground exchange again
     * until this value ends the bout as completed.
     */
    private static final int FIGHT_END = 900;
    private static final double TP = 7000.0D;
    /**
     * Length of one step in flyToward(), in blocks; every candidate direction there is a unit
     * vector scaled by this.
     */
    private static final double FLIGHT_SPEED = 0.82D;
    /**
     * Both are looked up by reflection on static fields of CompanionEntity; when either is null,
     * animate() falls back to the plain training punch.
     */
    private static final EntityDataAccessor<Integer> ANIM_TYPE = animationField("ATTACK_ANIMATION_TYPE");
    private static final EntityDataAccessor<Integer> ANIM_SEQUENCE =
            animationField("ATTACK_ANIMATION_SEQUENCE");

    /**
     * The field is static, so it is read with get(null). Any reflective or runtime failure is
     * logged and turned into null so that class initialisation still succeeds.
     */
    @SuppressWarnings("unchecked")
    private static EntityDataAccessor<Integer> animationField(String name) {
        try {
            return (EntityDataAccessor<Integer>) ObfuscationReflectionHelper.findField(CompanionEntity.class, name).get(null);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LOG.warn("Spar animation field unavailable: {}", name, exception);
            return null;
        }
    }

    /**
     * Snapshot of one companion taken when the bout is created: start position, follow, wander,
     * flight, ki charging, training mode and active form. restore() and the return helpers read it
     * back.
     */
    private static final class Fighter {
        final CompanionEntity entity;
        final Vec3 origin;
        final boolean follow, wander, flying, charging;
        final int trainingMode;
        final String formGroup, formName;
        /**
         * Cosmetic bout health. Hits lower it but never below 1; it only decides the winner and
         * feeds the client health packet.
         */
        double health = 100D;
        /**
         * Set by the first transformOnce() call even when no form is applied, and it gates the
         * form reset in restore().
         */
        boolean transformed;

        Fighter(CompanionEntity entity) {
            this.entity = entity;
            origin = entity.m_20182_();
            follow = entity.isFollowEnabled();
            wander = entity.isWandering();
            trainingMode = entity.getVillageTrainingMode();
            flying = entity.isFlying();
            charging = entity.isCompanionKiCharging();
            var character = entity.getCompanionCharacter();
            // Empty strings stand for "no form", which restore() handles by clearing the active
            // form.
            formGroup = character == null ? "" : character.getActiveFormGroup();
            formName = character == null ? "" : character.getActiveForm();
        }
    }

    /**
     * Shared state for one pairing. ticks counts engaged ticks and approachTicks counts ticks
     * before engagement. resolving forces a stop on the next driving tick, interrupted makes that
     * stop uncompleted, and rewarded keeps stop() from paying out twice. returning, blockedReturn
     * and the previousReturn positions are the counters and last positions read by the
     * return-flight helpers.
     */
    private static final class Bout {
        final Fighter fighterA, fighterB;
        final Vec3 midpoint, direction;
        final UUID owner;
        final long created;
        int ticks, approachTicks, returning, blockedReturn;
        boolean engaged, resolving, rewarded, autonomous, villageBout, interrupted;
        Vec3 previousReturnA, previousReturnB;

        Bout(CompanionEntity a, CompanionEntity b, ServerPlayer player) {
            // owner is the UUID of the starting player or observer; stop() sends the result
            // message to this UUID.
            fighterA = new Fighter(a); fighterB = new Fighter(b); owner = player.m_20148_();
            created = player.m_9236_().m_46467_();
            // Arena centre, halfway between the two start positions, used as the chase orbit
            // centre and the leash anchor.
            midpoint = a.m_20182_().m_82549_(b.m_20182_()).m_82490_(.5D);
            // The player's look vector is flattened onto the horizontal plane.
            Vec3 look = player.m_20154_(); Vec3 horizontal = new Vec3(look.f_82479_, 0, look.f_82481_);
            // A look almost straight up or down leaves a near-zero horizontal vector (squared
            // length under .01), so +X is used instead; for example a look of (0,1,0) yields
            // (1,0,0).
            direction = horizontal.m_82556_() < .01D ? new Vec3(1, 0, 0) : horizontal.m_82541_();
        }
    }

    private SettlementCompanionSpar() {}

    /**
     * A null companion returns false; otherwise the result is true only while its UUID is a key in
     * ACTIVE.
     */
    public static boolean isSparring(CompanionEntity companion) {
        return companion != null && ACTIVE.containsKey(companion.m_20148_());
    }

    /**
     * Registers "dmzc spar <first> <second>". first is a single string and needs quotes if it
     * contains spaces; second is greedy and takes the rest of the line.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("dmzc").then(Commands.m_82127_("spar")
                .then(Commands.m_82129_("first", StringArgumentType.string())
                        .then(Commands.m_82129_("second", StringArgumentType.greedyString())
                                .executes(c -> command(c.getSource().m_81375_(),
                                        StringArgumentType.getString(c, "first"),
                                        StringArgumentType.getString(c, "second")))))));
    }

    /**
     * Returns 1 and starts a bout on success. Every rejection messages the player and returns 0.
     */
    private static int command(net.minecraft.server.level.ServerPlayer player, String first, String second) {
        // The names are compared ignoring case, matching the ignoring-case lookup in find().
        if (first.equalsIgnoreCase(second)) { player.m_213846_(Component.m_237113_("Choose two different companions.")); return 0; }
        CompanionEntity a = find(player, first), b = find(player, second);
        if (a == null || b == null) {
            player.m_213846_(Component.m_237113_("Both companions must be yours, loaded, and within 48 blocks. Quote names containing spaces.")); return 0;
        }
        // Distance is compared in squared form, so 32D * 32D means 32 blocks.
        if (a == b || a.m_9236_() != b.m_9236_() || a.m_20280_(b) > 32D * 32D
                || !available(a) || !available(b)) {
            player.m_213846_(Component.m_237113_("Companions must be within 32 blocks, awake, healthy, and not already fighting or training.")); return 0;
        }
        // The same Bout object goes under both UUIDs before prepare() runs, so isSparring() is
        // already true for both fighters.
        Bout bout = new Bout(a, b, player); ACTIVE.put(a.m_20148_(), bout); ACTIVE.put(b.m_20148_(), bout);
        prepare(bout.fighterA, player.m_284548_()); prepare(bout.fighterB, player.m_284548_());
        player.m_213846_(Component.m_237113_("Spar started: " + a.getCompanionDisplayName() + " vs. " + b.getCompanionDisplayName() + "."));
        return 1;
    }

    /**
     * Same checks as command() but on entities passed in directly; the player must also be in the
     * first companion's level. It sends no chat and returns whether the bout started. The
     * autonomous flag makes stop() record the bout in relationship data.
     */
    public static boolean startAutonomous(ServerPlayer player, CompanionEntity first, CompanionEntity second) {
        if (player == null || first == null || second == null || first == second
                || player.m_284548_() != first.m_9236_() || first.m_9236_() != second.m_9236_()
                || first.m_20280_(second) > 32D * 32D || !owned(player, first) || !owned(player, second)
                || !available(first) || !available(second)) return false;
        Bout bout = new Bout(first, second, player); bout.autonomous = true;
        ACTIVE.put(first.m_20148_(), bout); ACTIVE.put(second.m_20148_(), bout);
        prepare(bout.fighterA, player.m_284548_()); prepare(bout.fighterB, player.m_284548_());
        return true;
    }

    /**
     * For unowned village residents: both must carry the resident flag, have no owner UUID and
     * share the same non-blank village id. The observer supplies only the level, the bout
     * direction and the UUID that receives the result message.
     */
    public static boolean startVillageAutonomous(ServerPlayer observer, CompanionEntity first,
                                                 CompanionEntity second) {
        if (observer == null || first == null || second == null || first == second
                || observer.m_284548_() != first.m_9236_() || first.m_9236_() != second.m_9236_()
                || first.m_20280_(second) > 32D * 32D || !available(first) || !available(second)
                || !first.getPersistentData().m_128471_("DMZVillageResident")
                || !second.getPersistentData().m_128471_("DMZVillageResident")
                || first.getOwnerUUID() != null || second.getOwnerUUID() != null) return false;
        // A missing string tag reads as blank here, which is rejected.
        String village = first.getPersistentData().m_128461_("DMZVillageId");
        if (village.isBlank() || !village.equals(second.getPersistentData().m_128461_("DMZVillageId"))) {
            return false;
        }
        Bout bout = new Bout(first, second, observer); bout.autonomous = true; bout.villageBout = true;
        ACTIVE.put(first.m_20148_(), bout); ACTIVE.put(second.m_20148_(), bout);
        prepare(bout.fighterA, observer.m_284548_()); prepare(bout.fighterB, observer.m_284548_());
        return true;
    }

    /**
     * Faction variant: a tighter 16-block range, both must carry the member flag and equal faction
     * UUIDs, and neither may have an owner. It is also marked villageBout, so interruptions take
     * the same path as village bouts.
     */
    public static boolean startFactionAutonomous(ServerPlayer observer, CompanionEntity first,
                                                 CompanionEntity second) {
        if (observer == null || first == null || second == null || first == second
                || observer.m_284548_() != first.m_9236_() || first.m_9236_() != second.m_9236_()
                || first.m_20280_(second) > 16D * 16D || !available(first) || !available(second)
                || !first.getPersistentData().m_128471_("DMZFactionMember")
                || !second.getPersistentData().m_128471_("DMZFactionMember")
                || !first.getPersistentData().m_128403_("DMZFactionId")
                || !second.getPersistentData().m_128403_("DMZFactionId")
                || first.getOwnerUUID() != null || second.getOwnerUUID() != null) return false;
        if (!first.getPersistentData().m_128342_("DMZFactionId").equals(second.getPersistentData()
                .m_128342_("DMZFactionId"))) return false;
        Bout bout = new Bout(first, second, observer); bout.autonomous = true; bout.villageBout = true;
        ACTIVE.put(first.m_20148_(), bout); ACTIVE.put(second.m_20148_(), bout);
        prepare(bout.fighterA, observer.m_284548_()); prepare(bout.fighterB, observer.m_284548_());
        return true;
    }

    /**
     * Searches a 48-block inflation of the player's bounding box for companions whose display name
     * matches ignoring case and which the player owns.
     */
    private static CompanionEntity find(ServerPlayer player, String name) {
        List<CompanionEntity> found = player.m_284548_().m_6443_(CompanionEntity.class,
                player.m_20191_().m_82400_(48D), entity -> name.equalsIgnoreCase(entity.getCompanionDisplayName())
                        && owned(player, entity));
        // Exactly one match is required; none or duplicates of the same name give null, and
        // command() reports failure.
        return found.size() == 1 ? found.get(0) : null;
    }

    private static boolean owned(ServerPlayer player, CompanionEntity companion) {
        // Direct ownership is checked first.
        if (player.m_20148_().equals(companion.getOwnerUUID())) return true;
        // A companion with no direct owner match still counts when the settlement resident record
        // lists this player as its owner.
        var resident = SettlementResidentData.get(player.f_8924_).getResident(companion.m_20148_());
        return resident != null && player.m_20148_().equals(resident.ownerId());
    }

    /**
     * Both fighters must pass this check. It also rejects companions already in a bout, whether by
     * the entity's own sparring flag or by this class's map, and companions in friendly training.
     */
    private static boolean available(CompanionEntity companion) {
        return !companion.isBabyGrowthStage() && companion.m_6084_() && !companion.isCompanionDead()
                && !companion.isKnockedOut() && !companion.m_5803_() && !companion.isMeditating()
                && !companion.isSparring() && companion.m_5448_() == null && !SettlementFriendlyTraining.isTraining(companion)
                && !isSparring(companion);
    }

    private static void follow(Fighter fighter, ServerLevel level, boolean enabled) {
        // Does nothing when follow already matches, which avoids needless owner lookups and
        // toggles.
        if (fighter.entity.isFollowEnabled() == enabled) return;
        // setFollowEnabled needs a player. When no online player matches the owner UUID, as for
        // unowned residents, the follow state is left as it is.
        net.minecraft.server.level.ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(fighter.entity.getOwnerUUID());
        if (owner != null) fighter.entity.setFollowEnabled(owner, enabled);
    }

    private static void prepare(Fighter fighter, ServerLevel level) {
        // Any resident social activity is cancelled first so it does not compete with the bout.
        SettlementResidentSocial.cancel(fighter.entity);
        CompoundTag saved = fighter.entity.getPersistentData();
        // These tags persist with the entity, so recoverInterruptedReturn() can still fly the
        // companion home if the in-memory bout is lost.
        saved.m_128379_("DMZSparReturnPending", true);
        saved.m_128347_("DMZSparReturnX", fighter.origin.f_82479_);
        saved.m_128347_("DMZSparReturnY", fighter.origin.f_82480_);
        saved.m_128347_("DMZSparReturnZ", fighter.origin.f_82481_);
        // Also the reference time for the 2400-tick give-up in recoverInterruptedReturn(),
        // measured from bout start rather than from the start of the return.
        saved.m_128356_("DMZSparReturnStart", level.m_46467_());
        // Follow and wander are switched off so they don't pull the fighter away; restore()
        // switches them back on from the snapshot.
        follow(fighter, level, false); fighter.entity.setWandering(false); fighter.entity.setVillageTrainingMode(1);
        fighter.entity.m_21573_().m_26573_(); fighter.entity.m_6710_(null);
    }

    /**
     * Training mode 3 goes with flight and mode 1 with ground fighting. Navigation is cleared on
     * every call so no stale path fights the scripted movement.
     */
    private static void mode(Fighter fighter, boolean flying) {
        fighter.entity.setEscortFlightState(flying);
        fighter.entity.setVillageTrainingMode(flying ? 3 : 1);
        fighter.entity.m_21573_().m_26573_();
    }

    private static void face(CompanionEntity entity, CompanionEntity target) {
        entity.m_21563_().m_24960_(target, 180F, 180F);
        double dx = target.m_20185_() - entity.m_20185_();
        double dz = target.m_20189_() - entity.m_20189_();
        // Converts a mathematical angle, 0 along +X, into entity yaw by subtracting 90 degrees. A
        // target due +Z gives atan2(1,0) = 90, so the yaw is 0. All three rotations are written so
        // body and head agree.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90D);
        entity.m_146922_(yaw); entity.m_5616_(yaw); entity.m_5618_(yaw);
    }

    private static void animate(CompanionEntity entity, int index) {
        if (ANIM_TYPE == null || ANIM_SEQUENCE == null) { entity.playVillageTrainingPunch(); return; }
        entity.m_20088_().m_135381_(ANIM_TYPE, index);
        // The sequence counter is bumped on every call so clients see a change even when the same
        // animation type repeats.
        entity.m_20088_().m_135381_(ANIM_SEQUENCE, entity.m_20088_().m_135370_(ANIM_SEQUENCE) + 1);
    }

    private static void impact(ServerLevel level, CompanionEntity attacker, CompanionEntity target, int serial) {
        // Effects are placed halfway between the two fighters and one block up.
        Vec3 point = attacker.m_20182_().m_82549_(target.m_20182_()).m_82490_(.5D).m_82520_(0, 1D, 0);
        level.m_8767_(MainParticles.PUNCH_PARTICLE.get(), point.f_82479_, point.f_82480_,
                point.f_82481_, 2, .16D, .15D, .16D, .025D);
        // Cycles through six punch sounds by serial; floorMod keeps the suffix in 1-6 even for a
        // negative serial.
        var sound = ForgeRegistries.SOUND_EVENTS.getValue(new ResourceLocation(
                "dragonminez", "punch" + (1 + Math.floorMod(serial, 6))));
        // A sound missing from the registry is skipped silently. The pitch varies between 0.95 and
        // 1.10.
        if (sound != null) level.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_, sound,
                SoundSource.PLAYERS, .7F, .95F + level.f_46441_.m_188501_() * .15F);
    }

    private static void transformOnce(Fighter fighter, ServerLevel level) {
        // A companion without a character never transforms.
        if (fighter.transformed || fighter.entity.getCompanionCharacter() == null) return;
        // The flag is set before the roll, so each fighter gets at most one attempt per bout.
        fighter.transformed = true;
        List<CompanionFormCatalog.Entry> forms = new ArrayList<>();
        for (var form : CompanionFormCatalog.getForms(fighter.entity)) {
            if (form.unlocked() && !isExcludedSparForm(form)) forms.add(form);
        }
        // Proceeds only when a draw of 0-99 is below 65, a 65% chance, and at least one allowed
        // form exists.
        if (forms.isEmpty() || level.f_46441_.m_188503_(100) >= 65) return;
        var form = forms.get(level.f_46441_.m_188503_(forms.size()));
        fighter.entity.getCompanionCharacter().setActiveForm(form.groupName(), form.formName());
        fighter.entity.syncCompanionCharacter(); fighter.entity.m_6210_();
        fighter.entity.refreshTransformationDerivedStats();
        fighter.entity.m_5496_(MainSounds.TRANSFORM_ON.get(), .85F, 1F);
        fighter.entity.m_5496_(MainSounds.AURA_START.get(), .7F, 1F);
    }

    private static boolean isExcludedSparForm(CompanionFormCatalog.Entry form) {
        // Both ids are normalised first, so "Great_Ape" becomes "greatape" and matches regardless
        // of spacing or case.
        String group = normalizeFormId(form.groupName());
        String name = normalizeFormId(form.formName());
        return group.contains("oozaru") || name.contains("oozaru")
                || group.contains("greatape") || name.contains("greatape")
                || isSuperSaiyanGodId(name)
                || (isSuperSaiyanGodId(group) && !name.contains("blue") && !name.contains("evolved"));
    }

    /**
     * Lower-cases with the root locale and keeps only a-z and 0-9; null becomes "".
     */
    private static String normalizeFormId(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    private static boolean isSuperSaiyanGodId(String value) {
        return value.equals("supersaiyangod") || value.equals("ssgod") || value.equals("ssg")
                || value.equals("supersaiyangodred") || value.equals("ssgodred");
    }

    /**
     * Only hits whose source entity is one of the bout's own fighters are cancelled; damage from
     * anything else still applies.
     */
    @SubscribeEvent
    public static void preventFriendlyDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof CompanionEntity victim) || !isSparring(victim)) return;
        Bout bout = ACTIVE.get(victim.m_20148_());
        if (bout == null) return;
        Entity source = event.getSource().m_7639_();
        if (source == bout.fighterA.entity || source == bout.fighterB.entity) event.setCanceled(true);
    }

    private static void tryKiTechnique(ServerLevel level, CompanionEntity attacker,
                                       CompanionEntity target) {
        if (attacker.m_20280_(target) > 36D * 36D) return;
        // The list is copied so the shuffle leaves the stats' own list untouched.
        List<String> ids = new ArrayList<>(attacker.getCompanionStats().getUnlockedKiTechniques());
        if (ids.isEmpty()) return;
        // The shuffle is seeded from the level's random source. At most one technique is used per
        // call: the first one the handler accepts.
        Collections.shuffle(ids, new Random(level.f_46441_.m_188505_()));
        for (String id : ids) {
            if (CompanionKiTechniqueHandler.tryUseTechnique(attacker, target, id)) return;
        }
    }

    @SubscribeEvent
    public static void tick(LivingEvent.LivingTickEvent event) {
        // Fires for every companion on every server tick; client-side ticks are ignored.
        if (!(event.getEntity() instanceof CompanionEntity entity)
                || !(entity.m_9236_() instanceof ServerLevel level)) return;
        // The autonomous spar scheduler runs before any bout handling, for every companion.
        SettlementAutonomousSpar.tick(entity, level);
        Bout mismatched = ACTIVE.get(entity.m_20148_());
        // The UUID maps to a bout whose fighters are other entity objects, for example a different
        // instance carrying the same UUID. Both keys are dropped and that bout is abandoned
        // without stop().
        if (mismatched != null && mismatched.fighterA.entity != entity && mismatched.fighterB.entity != entity) {
            ACTIVE.remove(mismatched.fighterA.entity.m_20148_());
            ACTIVE.remove(mismatched.fighterB.entity.m_20148_());
        }
        // Runs after the cleanup above, so an entity just unmapped there can begin its return on
        // this same tick.
        recoverInterruptedReturn(entity, level);
        // Only fighter A drives the bout, so it advances once per tick. Fighter B takes over only
        // when A has been removed or sits in another level.
        Bout bout = ACTIVE.get(entity.m_20148_());
        if (bout == null || (bout.fighterA.entity != entity && !bout.fighterA.entity.m_213877_()
                && bout.fighterA.entity.m_9236_() == level)) return;
        // Any removed, dead or knocked-out fighter, or the two being in different levels, ends or
        // interrupts the bout.
        if (bout.fighterA.entity.m_213877_() || bout.fighterB.entity.m_213877_() || !bout.fighterA.entity.m_6084_()
                || !bout.fighterB.entity.m_6084_() || bout.fighterA.entity.isKnockedOut()
                || bout.fighterB.entity.isKnockedOut() || bout.fighterA.entity.isCompanionDead()
                || bout.fighterB.entity.isCompanionDead()
                || bout.fighterA.entity.m_9236_() != bout.fighterB.entity.m_9236_()) {
            // A village or faction bout whose fighters are both still present, alive and in the
            // same level is only marked interrupted and resolving, with both targets cleared. The
            // resolving check below then stops it as uncompleted. Every other bout stops here as
            // uncompleted.
            if (bout.villageBout && !bout.fighterA.entity.m_213877_() && !bout.fighterB.entity.m_213877_()
                    && bout.fighterA.entity.m_6084_() && bout.fighterB.entity.m_6084_()
                    && bout.fighterA.entity.m_9236_() == bout.fighterB.entity.m_9236_()) {
                bout.interrupted = true; bout.resolving = true;
                bout.fighterA.entity.m_6710_(null); bout.fighterB.entity.m_6710_(null);
            } else {
                stop(bout, level, false); return;
            }
        }
        // interrupted makes completed false, so no reward is paid.
        if (bout.resolving) { stop(bout, level, !bout.interrupted); return; }
        if (!bout.engaged) {
            bout.approachTicks++;
            // 14.44 is 3.8 squared, so the fighters engage once they are within 3.8 blocks.
            if (bout.fighterA.entity.m_20280_(bout.fighterB.entity) <= 14.44D) {
                bout.engaged = true; bout.fighterA.entity.m_21573_().m_26573_();
                bout.fighterB.entity.m_21573_().m_26573_();
            } else {
                // After 400 approach ticks without engaging, the bout stops unrewarded.
                if (bout.approachTicks >= 400) { stop(bout, level, false); return; }
                // Paths toward each other are reissued every 10 ticks at speed 1.2 instead of
                // every tick.
                if (bout.approachTicks % 10 == 0) {
                    bout.fighterA.entity.m_21573_().m_5624_(bout.fighterB.entity, 1.2D);
                    bout.fighterB.entity.m_21573_().m_5624_(bout.fighterA.entity, 1.2D);
                }
                return;
            }
        }
        // ticks advances only after engagement, so the phase schedule starts at contact.
        bout.ticks++;
        // Health bars are refreshed on the first engaged tick and every 10 ticks after that.
        if (bout.ticks == 1 || bout.ticks % 10 == 0) {
            sendHealth(level, bout.fighterA, true); sendHealth(level, bout.fighterB, true);
        }
        if (bout.ticks == 38) { transformOnce(bout.fighterA, level); transformOnce(bout.fighterB, level); }
        // Runs before this tick's combat, so tick 900 itself has no exchange.
        if (bout.ticks >= FIGHT_END) { stop(bout, level, true); return; }

        // The chase covers ticks 160-559; every other tick goes to exchange(), which handles the
        // air finale itself.
        if (bout.ticks >= 160 && bout.ticks < 560) chase(bout, level); else exchange(bout, level);
        // Leash: a fighter more than 6 blocks from the midpoint (36 squared) is teleported 2
        // blocks beside it, A on +X and B on -X. moveSafely() may refuse the move.
        if (bout.fighterA.entity.m_20182_().m_82557_(bout.midpoint) > 36D) {
            moveSafely(level, bout.fighterA.entity, bout.midpoint.m_82520_(2, 0, 0));
        }
        if (bout.fighterB.entity.m_20182_().m_82557_(bout.midpoint) > 36D) {
            moveSafely(level, bout.fighterB.entity, bout.midpoint.m_82520_(-2, 0, 0));
        }
    }

    private static void exchange(Bout bout, ServerLevel level) {
        CompanionEntity a = bout.fighterA.entity, b = bout.fighterB.entity;
        // Ticks 560-614 put both fighters in flight.
        boolean airFinale = bout.ticks >= 560 && bout.ticks < 615;
        mode(bout.fighterA, airFinale); mode(bout.fighterB, airFinale);
        a.m_21573_().m_26573_(); b.m_21573_().m_26573_();
        if (a.isFollowEnabled()) follow(bout.fighterA, level, false);
        if (b.isFollowEnabled()) follow(bout.fighterB, level, false);
        face(a, b); face(b, a);
        if (airFinale) {
            // In the air, all velocity is zeroed so both fighters hover. On the ground only
            // horizontal velocity is cleared, which keeps vertical motion and lets them fall.
            a.m_20256_(Vec3.f_82478_); b.m_20256_(Vec3.f_82478_);
        } else {
            a.m_20334_(0, a.m_20184_().f_82480_, 0); b.m_20334_(0, b.m_20184_().f_82480_, 0);
        }
        // One strike every 5 ticks. serial = ticks / 5 and an even serial makes A the actor.
        if (bout.ticks % 5 == 0) {
            int serial = bout.ticks / 5; CompanionEntity actor = (serial & 1) == 0 ? a : b;
            CompanionEntity target = actor == a ? b : a;
            // Animation 1 unless serial is a multiple of 3, then 2 for even and 3 for odd. For
            // example tick 30 gives serial 6, actor A, type 2; tick 15 gives serial 3, actor B,
            // type 3.
            animate(actor, serial % 3 != 0 ? 1 : (serial % 2 == 0 ? 2 : 3));
            // The hit only lands within 5 blocks.
            if (actor.m_20280_(target) <= 5D * 5D) {
                impact(level, actor, target, serial);
                Fighter victim = target == a ? bout.fighterA : bout.fighterB;
                // Each hit removes 0.8 to 2.1 health, floored at 1.
                victim.health = Math.max(1D, victim.health - .8D - level.f_46441_.m_188500_() * 1.3D);
            }
        }
        // Both fighters attempt a ki technique every 85 ticks.
        if (bout.ticks % 85 == 0) { tryKiTechnique(level, a, b); tryKiTechnique(level, b, a); }
        // Every 31 ticks one fighter, alternating, is repositioned around its opponent.
        if (bout.ticks % 31 == 0) {
            var actor = (bout.ticks / 31 & 1) == 0 ? bout.fighterA : bout.fighterB;
            CompanionEntity target = actor == bout.fighterA ? b : a;
            // The new spot is 2.4 blocks from the target at angle ticks * 1.7 radians, so each
            // jump lands on a different side.
            Vec3 point = target.m_20182_().m_82520_(Math.cos(bout.ticks * 1.7D) * 2.4D, 0,
                    Math.sin(bout.ticks * 1.7D) * 2.4D);
            moveSafely(level, actor.entity, point);
        }
    }


    private static void chase(Bout bout, ServerLevel level) {
        CompanionEntity a = bout.fighterA.entity, b = bout.fighterB.entity;
        mode(bout.fighterA, false); mode(bout.fighterB, false);
        a.m_21573_().m_26573_(); b.m_21573_().m_26573_();
        // The two fighters sit at opposite ends of a 2.15-block radius around the midpoint, and
        // the angle advances .135 radians per tick.
        double angle = bout.ticks * .135D, radius = 2.15D;
        Vec3 center = bout.midpoint;
        Vec3 ap = new Vec3(center.f_82479_ + Math.cos(angle) * radius, center.f_82480_, center.f_82481_ + Math.sin(angle) * radius);
        Vec3 bp = new Vec3(center.f_82479_ - Math.cos(angle) * radius, center.f_82480_, center.f_82481_ - Math.sin(angle) * radius);
        // Positions are applied only every 9 ticks, so fighters jump along the orbit rather than
        // gliding.
        if (bout.ticks % 9 == 0) { moveSafely(level, a, ap); moveSafely(level, b, bp); }
        face(a, b); face(b, a);
        // A ki blast every 28 ticks, with the shooter alternating by ticks / 28.
        if (bout.ticks % 28 == 0) {
            CompanionEntity source = (bout.ticks / 28 & 1) == 0 ? a : b;
            CompanionEntity target = source == a ? b : a;
            fireHarmlessKiBlast(level, source, target);
        }
        // A melee strike every 15 ticks, with the actor alternating by ticks / 15. For example
        // tick 180 gives 12, so A strikes, and because 180 is a multiple of 3 it uses animation 2.
        if (bout.ticks % 15 == 0) {
            CompanionEntity actor = (bout.ticks / 15 & 1) == 0 ? a : b;
            CompanionEntity target = actor == a ? b : a;
            animate(actor, bout.ticks % 3 == 0 ? 2 : 1);
            if (actor.m_20280_(target) <= 5D * 5D) {
                impact(level, actor, target, bout.ticks / 15);
                Fighter victim = target == a ? bout.fighterA : bout.fighterB;
                victim.health = Math.max(1D, victim.health - .8D - level.f_46441_.m_188500_() * 1.3D);
            }
        }
    }


    private static void fireHarmlessKiBlast(ServerLevel level, CompanionEntity shooter,
                                            CompanionEntity target) {
        // The blast leaves from 70% of the shooter's height and aims at 55% of the target's
        // height.
        Vec3 start = shooter.m_20182_().m_82520_(0, shooter.m_20206_() * .7D, 0);
        Vec3 targetPoint = target.m_20182_().m_82520_(0, target.m_20206_() * .55D, 0);
        Vec3 direction = targetPoint.m_82546_(start);
        // Fighters at almost the same point give no usable direction, so no blast is fired.
        if (direction.m_82556_() < .001D) return;
        direction = direction.m_82541_();
        KiBlastEntity blast = new KiBlastEntity(level, shooter);
        blast.m_5602_(shooter);
        blast.setKiType(0);
        blast.setKiRenderType(0);
        blast.setSize(.42F);
        blast.setKiSpeed(1.5F);
        // Damage is set to zero and the blast homes on the target's entity id with a 65-tick life.
        blast.setKiDamage(0F);
        blast.setColors(0x4FA3FF, 0xD8F1FF, 0xFFFFFF);
        blast.setCastTime(0);
        blast.setMaxLife(65);
        blast.setTechniqueId("");
        blast.setArmorPenetration(0);
        blast.setHeal(false);
        blast.setHomingTarget(target.m_19879_());
        blast.setFiring(true);
        // Spawned 0.6 blocks ahead of the start point and launched at 1.5 along the aim direction,
        // matching the ki speed set above.
        Vec3 spawn = start.m_82549_(direction.m_82490_(.6D));
        blast.m_6034_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_);
        blast.m_20256_(direction.m_82490_(1.5D));
        blast.m_146922_(shooter.m_146908_());
        blast.m_146926_(shooter.m_146909_());
        blast.playInitialSound(MainSounds.KIBLAST_ATTACK.get());
        level.m_7967_(blast);
    }

    private static void sendHealth(ServerLevel level, Fighter fighter, boolean active) {
        CompanionSparHealthS2C packet = new CompanionSparHealthS2C(fighter.entity.m_19879_(),
                active, (float) fighter.health);
        // The packet carries the entity id, the active flag and the health as a float.
        for (net.minecraft.server.level.ServerPlayer player : level.m_6907_()) {
            // Sent only to players within 192 blocks (squared comparison). stop() sends active
            // false so clients drop the bar.
            if (player.m_20280_(fighter.entity) < 192D * 192D) CompanionNetwork.sendToPlayer(packet, player);
        }
    }

    private static boolean moveSafely(ServerLevel level, CompanionEntity entity, Vec3 point) {
        // Returns true only after actually moving the entity.
        BlockPos pos = BlockPos.m_274446_(point);
        // Refuses unloaded positions and heights less than 2 blocks above the minimum build height
        // or within 3 blocks of the maximum.
        if (!level.m_46805_(pos) || pos.m_123342_() < level.m_141937_() + 2
                || pos.m_123342_() >= level.m_151558_() - 3) return false;
        // The entity's current bounding box is shifted to the destination and checked for
        // collisions before any teleport.
        var bounds = entity.m_20191_().m_82383_(point.m_82546_(entity.m_20182_()));
        if (!level.m_45756_(entity, bounds)) return false;
        // After the teleport, velocity is zeroed and fall distance reset, so a jump down causes no
        // fall damage.
        entity.m_6021_(point.f_82479_, point.f_82480_, point.f_82481_);
        entity.m_20256_(Vec3.f_82478_);
        entity.m_183634_();
        return true;
    }

    private static void recoverInterruptedReturn(CompanionEntity entity, ServerLevel level) {
        CompoundTag data = entity.getPersistentData();
        // Acts only on companions flagged as returning that are not in a bout and are still alive.
        if (!data.m_128471_("DMZSparReturnPending") || ACTIVE.containsKey(entity.m_20148_())
                || !entity.m_6084_() || entity.isCompanionDead() || entity.m_213877_()) return;
        // Staggered: each companion acts on one tick in five, picked by its UUID hash, which
        // spreads the work across ticks.
        if (entity.f_19797_ % 5 != Math.floorMod(entity.m_20148_().hashCode(), 5)) return;
        Vec3 home = new Vec3(data.m_128459_("DMZSparReturnX"), data.m_128459_("DMZSparReturnY"),
                data.m_128459_("DMZSparReturnZ"));
        // Within 3 blocks of home the companion lands and both return tags are cleared.
        if (entity.m_20182_().m_82557_(home) <= 3D * 3D) {
            entity.setEscortFlightState(false); entity.setVillageTrainingMode(0);
            entity.m_21573_().m_26573_(); data.m_128473_("DMZSparReturnPending");
            data.m_128473_("DMZSparReturnBlocked");
            return;
        }
        // Otherwise it flies one step toward home in mode 3.
        entity.m_6710_(null); entity.m_21573_().m_26573_();
        entity.setEscortFlightState(true); entity.setVillageTrainingMode(3);
        // The blocked counter resets on any successful step and otherwise grows by one.
        if (flyToward(level, entity, home)) data.m_128405_("DMZSparReturnBlocked", 0);
        else data.m_128405_("DMZSparReturnBlocked", data.m_128451_("DMZSparReturnBlocked") + 1);
        long started = data.m_128454_("DMZSparReturnStart");
        // Teleports home after 80 blocked attempts (400 ticks given the stagger), a missing start
        // time, a start time in the future, or 2400 ticks since the bout began.
        if (data.m_128451_("DMZSparReturnBlocked") >= 80 || started == 0L
                || level.m_46467_() < started || level.m_46467_() - started >= 2400L) {
            // Nothing happens while the home chunk is unloaded; the next staggered tick tries
            // again.
            BlockPos pos = BlockPos.m_274446_(home);
            if (!level.m_46805_(pos)) return;
            boolean moved = moveSafely(level, entity, home);
            // If home is blocked, each spot from 1 to 9 blocks above it is tried. The tags are
            // cleared only once a move succeeds.
            for (int y = 1; !moved && y < 10; y++) moved = moveSafely(level, entity, home.m_82520_(0, y, 0));
            if (moved) {
                entity.setEscortFlightState(false); entity.setVillageTrainingMode(0);
                data.m_128473_("DMZSparReturnPending"); data.m_128473_("DMZSparReturnBlocked");
            }
        }
    }


    private static void returnVillage(Bout bout, ServerLevel level) {
        // returning counts calls, so the 1,000 cap below is a cap on calls.
        bout.returning++;
        boolean a = flightBack(bout.fighterA, level), b = flightBack(bout.fighterB, level);
        // Ends when both fighters are home or after 1,000 calls. Any fighter not yet home is
        // teleported before stop(), which pays no reward if the bout was interrupted.
        if ((a && b) || bout.returning >= 1_000) {
            if (!a) returnSafely(bout.fighterA, level);
            if (!b) returnSafely(bout.fighterB, level);
            stop(bout, level, !bout.interrupted);
        }
    }

    private static boolean flightBack(Fighter fighter, ServerLevel level) {
        CompanionEntity entity = fighter.entity;
        // A removed or dead fighter counts as home so it cannot hold the bout open.
        if (entity.m_213877_() || !entity.m_6084_() || entity.isCompanionDead()) return true;
        // Already within 3 blocks of the origin counts as home without moving.
        if (entity.m_20182_().m_82557_(fighter.origin) <= 3D * 3D) return true;
        mode(fighter, true); flyToward(level, entity, fighter.origin);
        return entity.m_20182_().m_82557_(fighter.origin) <= 3D * 3D;
    }

    private static boolean flyToward(ServerLevel level, CompanionEntity entity, Vec3 target) {
        Vec3 delta = target.m_82546_(entity.m_20182_());
        if (delta.m_82556_() <= 3D * 3D) return true;
        // Cruise height is at least 12 blocks above the target and never below the current height,
        // capped 6 blocks under the build limit.
        double cruiseY = Math.min(level.m_151558_() - 6D,
                Math.max(entity.m_20186_(), target.f_82480_ + 12D));
        // While more than 10 blocks away horizontally (100 squared), it steers toward a point
        // above the target, climbing first and descending once close. For example, at y 64 with
        // the target at y 70 and 30 blocks away, the waypoint is at the target's x and z with y
        // 82.
        Vec3 waypoint = delta.m_165925_() > 100D
                ? new Vec3(target.f_82479_, cruiseY, target.f_82481_) : target;
        Vec3 desired = waypoint.m_82546_(entity.m_20182_());
        // Standing on the waypoint leaves no direction, so it reports no step.
        if (desired.m_82556_() < .00001D) return false;
        Vec3 forward = desired.m_82541_();
        // side is forward turned 90 degrees in the horizontal plane.
        Vec3 side = new Vec3(-forward.f_82481_, 0D, forward.f_82479_);
        // Candidate headings in priority order: straight, tilted up, veering to either side,
        // straight up, then sideways both ways.
        Vec3[] badges = {forward, forward.m_82520_(0D, .75D, 0D).m_82541_(),
                forward.m_82549_(side.m_82490_(.8D)).m_82541_(),
                forward.m_82546_(side.m_82490_(.8D)).m_82541_(),
                new Vec3(0D, 1D, 0D), side, side.m_82490_(-1D)};
        // The first heading moveSafely() accepts is taken, so true means a step was made, not that
        // the target was reached.
        for (Vec3 shot : badges) {
            Vec3 next = entity.m_20182_().m_82549_(shot.m_82490_(FLIGHT_SPEED));
            if (moveSafely(level, entity, next)) return true;
        }
        return false;
    }


    private static void returnFlight(Bout bout, ServerLevel level) {
        bout.returning++;
        boolean a = travelHome(bout.fighterA, level), b = travelHome(bout.fighterB, level);
        Vec3 aPos = bout.fighterA.entity.m_20182_(), bPos = bout.fighterB.entity.m_20182_();
        // A call counts as stalled when both fighters moved less than about 0.03 blocks since the
        // previous call.
        if (bout.previousReturnA != null && bout.previousReturnB != null
                && aPos.m_82557_(bout.previousReturnA) < .001D && bPos.m_82557_(bout.previousReturnB) < .001D) {
            bout.blockedReturn++;
        } else {
            bout.blockedReturn = 0;
        }
        bout.previousReturnA = aPos; bout.previousReturnB = bPos;
        // Ends when both fighters are home, after 1,000 calls or after more than 60 consecutive
        // stalled calls. The stop is always completed here.
        if ((a && b) || bout.returning >= 1_000 || bout.blockedReturn > 60) {
            if (!a) returnSafely(bout.fighterA, level);
            if (!b) returnSafely(bout.fighterB, level);
            stop(bout, level, true);
        }
    }

    private static void returnSafely(Fighter fighter, ServerLevel level) {
        if (moveSafely(level, fighter.entity, fighter.origin)) return;
        // When the origin itself is blocked, the origin's chunk is requested by its chunk
        // coordinates (block >> 4) before retrying.
        BlockPos chunk = BlockPos.m_274446_(fighter.origin);
        level.m_6325_(chunk.m_123341_() >> 4, chunk.m_123343_() >> 4);
        // If the chunk still isn't loaded it gives up silently, and the fighter stays where it is.
        if (!level.m_46805_(chunk)) return;
        // Tries each spot from 1 to 8 blocks above the origin and stops at the first that fits.
        for (int y = 1; y <= 8; y++) {
            if (moveSafely(level, fighter.entity, fighter.origin.m_82520_(0, y, 0))) return;
        }
    }

    private static boolean travelHome(Fighter fighter, ServerLevel level) {
        CompanionEntity entity = fighter.entity;
        // Within 3 blocks it snaps onto the origin and switches back to ground mode.
        if (entity.m_20182_().m_82557_(fighter.origin) <= 3D * 3D) {
            returnSafely(fighter, level); mode(fighter, false); return true;
        }
        mode(fighter, true); flyToward(level, entity, fighter.origin);
        return entity.m_20182_().m_82557_(fighter.origin) <= 3D * 3D;
    }

    private static void restore(Fighter fighter, ServerLevel level) {
        CompanionEntity entity = fighter.entity;
        if (entity.m_213877_() || !entity.m_6084_()) return;
        entity.setEscortFlightState(fighter.flying); entity.setVillageTrainingMode(fighter.trainingMode);
        // When the fighter is charging ki now but was not before, and the saved mode is not 2, the
        // mode is set to 1 and then back to the saved value.
        if (!fighter.charging && fighter.trainingMode != 2 && entity.isCompanionKiCharging()) {
            entity.setVillageTrainingMode(1); entity.setVillageTrainingMode(fighter.trainingMode);
        }
        // Forms are reset only for fighters that reached transformOnce(). A blank saved form means
        // there was none, so the active form is cleared.
        if (entity.getCompanionCharacter() != null && fighter.transformed) {
            if (fighter.formGroup != null && !fighter.formGroup.isBlank()
                    && fighter.formName != null && !fighter.formName.isBlank()) {
                entity.getCompanionCharacter().setActiveForm(fighter.formGroup, fighter.formName);
            } else {
                entity.getCompanionCharacter().clearActiveForm();
            }
            entity.syncCompanionCharacter(); entity.m_6210_();
            entity.refreshTransformationDerivedStats();
        }
        entity.m_21573_().m_26573_();
        // Wander and follow are only turned back on, never off, and follow still needs the owner
        // to be online.
        if (fighter.wander) entity.setWandering(true);
        if (fighter.follow) follow(fighter, level, true);
    }

    private static void reward(Fighter fighter, int base, boolean winner) {
        if (fighter.entity.m_213877_() || !fighter.entity.m_6084_()) return;
        CompanionStatsData stats = fighter.entity.getCompanionStats();
        // Training points come from the win or lose config value.
        stats.addTrainingPoints(winner ? VillageCompanionConfig.SPAR_WIN_TP.get() : VillageCompanionConfig.SPAR_LOSE_TP.get());
        if (fighter.entity.m_9236_() instanceof ServerLevel level) {
            // Each rewarded fighter also advances its family needs by 18.
            SettlementFamilyNeeds.get(level.m_7654_()).progress(level.m_7654_(), fighter.entity, 18);
        }
        String[] pool = {"STR", "SKP", "RES"};
        // The UUID hash picks which stat is tried first, so different companions favour different
        // stats.
        int offset = Math.floorMod(fighter.entity.m_20148_().hashCode(), 3);
        // For each of base points, the three stats are tried in rotated order until one grant
        // returns more than 0; if all three return 0 that point is lost. For example offset 1 with
        // base 2 tries SKP first for the first point and RES first for the second.
        for (int i = 0; i < base; i++) {
            for (int j = 0; j < 3; j++) {
                if (stats.grantFriendlyTrainingStat(pool[(offset + i + j) % 3]) > 0) break;
            }
        }
        fighter.entity.syncCompanionStats();
    }

    private static void stop(Bout bout, ServerLevel level, boolean completed) {
        // Clients are told to hide both health bars before anything else.
        sendHealth(level, bout.fighterA, false); sendHealth(level, bout.fighterB, false);
        // Both keys are removed first, so isSparring() is false during the rest of the stop and
        // restore() can re-enable follow.
        ACTIVE.remove(bout.fighterA.entity.m_20148_()); ACTIVE.remove(bout.fighterB.entity.m_20148_());
        if (completed && !bout.rewarded) {
            bout.rewarded = true;
            // Higher health wins, and an exact tie is settled by a random boolean.
            boolean firstWins = bout.fighterA.health > bout.fighterB.health
                    || (bout.fighterA.health == bout.fighterB.health && level.f_46441_.m_188499_());
            reward(bout.fighterA, firstWins ? VillageCompanionConfig.SPAR_WIN_STATS.get() : VillageCompanionConfig.SPAR_LOSE_STATS.get(), firstWins);
            reward(bout.fighterB, firstWins ? VillageCompanionConfig.SPAR_LOSE_STATS.get() : VillageCompanionConfig.SPAR_WIN_STATS.get(), !firstWins);
            // Only autonomous bouts record a completed spar in relationship data.
            if (bout.autonomous) {
                SettlementRelationshipData.get(level.m_7654_()).sparCompleted(level.m_7654_(),
                        bout.fighterA.entity, bout.fighterB.entity, level.m_46467_());
            }
            // The result message goes to the starting player or observer only while that player is
            // online.
            ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(bout.owner);
            if (owner != null) {
                CompanionEntity winner = firstWins ? bout.fighterA.entity : bout.fighterB.entity;
                owner.m_213846_(Component.m_237113_("Spar finished: " + winner.getCompanionDisplayName() + " wins!"));
            }
        }
        // A fighter more than 8 blocks from its origin is teleported back first. If that fails,
        // its return tag stays set and recoverInterruptedReturn() flies it home later.
        if (bout.fighterA.entity.m_20182_().m_82557_(bout.fighterA.origin) > 8D * 8D) returnSafely(bout.fighterA, level);
        if (bout.fighterB.entity.m_20182_().m_82557_(bout.fighterB.origin) > 8D * 8D) returnSafely(bout.fighterB, level);
        restore(bout.fighterA, level); restore(bout.fighterB, level);
        // The return tag is cleared only for fighters that actually ended within 8 blocks of their
        // origin.
        if (bout.fighterA.entity.m_20182_().m_82557_(bout.fighterA.origin) <= 8D * 8D) {
            bout.fighterA.entity.getPersistentData().m_128473_("DMZSparReturnPending");
        }
        if (bout.fighterB.entity.m_20182_().m_82557_(bout.fighterB.origin) <= 8D * 8D) {
            bout.fighterB.entity.getPersistentData().m_128473_("DMZSparReturnPending");
        }
    }
}
