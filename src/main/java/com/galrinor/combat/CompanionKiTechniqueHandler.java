/*
 * Decides whether a companion may use a catalog technique and, if so, carries it out and charges
 * for it. tryUseTechniqueDetailed runs a fixed chain of gates and returns the first failing
 * TechniqueUseResult. The gates cover companion state, catalog lookup, the learned check,
 * meditation, target validation, a shared ki gate, the per-technique cooldown and the resource
 * cost. KI entries go to executeKiTechnique, which picks a spawn method by the KiAttackData type;
 * most spawn methods finish their DragonMineZ entity through configureProjectile. Other entries go
 * to executeStrikeTechnique, which hits the target directly. Energy or stamina is consumed and
 * cooldowns are written only after a successful execution, and cooldown end times live in the
 * companion's persistent data.
 */
package com.galrinor.combat;

import com.galrinor.entity.CompanionClassPassives;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.entity.CompanionResources;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiAreaEntity;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiDiskEntity;
import com.dragonminez.common.init.entities.ki.KiExplosionEntity;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Unified executor for companion special techniques.
 *
 * Two paths:
 *   - KI techniques  — spawns a DragonMineZ ki projectile that travels and damages.
 *   - STRIKE abilities — executes an instant melee hit scaled from the companion's strike damage.
 *
 * Both paths share the same resource, cooldown, and target validation logic.
 */
public final class CompanionKiTechniqueHandler {

    /**
     * Persistent-data key prefix for per-technique cooldowns. The full key is this prefix plus the
     * trimmed, lowercased id, e.g. "GalriNorTechniqueCooldown_kamehameha". The value stored under
     * it is the time at which that cooldown ends.
     */
    private static final String COOLDOWN_PREFIX = "GalriNorTechniqueCooldown_";

    /**
     * Private constructor: the class only holds static methods and is never instantiated.
     */
    private CompanionKiTechniqueHandler() {
    }

    /**
     * Collapses the detailed result to true only for SUCCESS; every failure reason becomes false.
     */
    public static boolean tryUseTechnique(CompanionEntity companion, LivingEntity target, String techniqueId) {
        return tryUseTechniqueDetailed(companion, target, techniqueId) == TechniqueUseResult.SUCCESS;
    }

    /**
     * Nothing is consumed or written until execution succeeds, so a failure at any gate leaves
     * resources, cooldowns and the shared ki gate untouched.
     */
    public static TechniqueUseResult tryUseTechniqueDetailed(CompanionEntity companion, LivingEntity target, String techniqueId) {
        // Rejects a null companion and the other companion states checked here before anything
        // else, so no later step needs to guard against a null companion.
        if (companion == null || companion.m_9236_().f_46443_ || !companion.m_6084_() || companion.isCompanionDead()) {
            return TechniqueUseResult.INVALID_COMPANION;
        }
        // The id is trimmed and lowercased with Locale.ROOT before lookup, so " Kamehameha " and
        // "kamehameha" reach the same catalog entry. A null id becomes a string instead of causing
        // an exception.
        CompanionTechniqueCatalog.Entry entry = CompanionTechniqueCatalog.findTechnique(normalizeTechniqueId(techniqueId));
        if (entry == null) {
            return TechniqueUseResult.UNKNOWN_TECHNIQUE;
        }
        // Uses the entry's own id rather than the caller's raw string, so the learned check
        // ignores spelling differences in case and whitespace.
        if (!companion.getCompanionStats().hasKiTechnique(entry.techniqueId())) {
            // An unlearned technique may still be used only when both persistent flags are true,
            // the companion is sparring, and the entry is a KI technique that needs a target.
            // Stamina strikes and targetless ki techniques must always be learned.
            boolean flightAllowsUnversedKi = companion.getPersistentData().m_128471_("DMZFlightSparActive")
                    && companion.getPersistentData().m_128471_("DMZVillageResident")
                    && companion.isSparring()
                    && entry.resourceType() == CompanionTechniqueCatalog.ResourceType.KI
                    && entry.requiresTarget();
            if (!flightAllowsUnversedKi) {
                return TechniqueUseResult.NOT_LEARNED;
            }
        }
        // Meditation blocks every technique. It is checked after the learned test, so an unlearned
        // technique reports NOT_LEARNED first.
        if (companion.isMeditating()) {
            return TechniqueUseResult.MEDITATING;
        }
        // Target checks apply only to entries that require a target; targetless entries skip them
        // and may receive a null target.
        if (entry.requiresTarget()) {
            TechniqueUseResult targetResult = validateTarget(companion, target, entry.maxRange());
            if (targetResult != TechniqueUseResult.SUCCESS) {
                return targetResult;
            }
        }
        // Shared ki gate: one persistent time value blocks every KI technique until it passes, on
        // top of each technique's own cooldown. Stamina strikes ignore this gate. Both gates
        // report ON_COOLDOWN, so callers cannot tell them apart.
        if (entry.resourceType() == CompanionTechniqueCatalog.ResourceType.KI
                && companion.m_9236_().m_46467_() < companion.getPersistentData().m_128454_("DMZCombatNextKiTechnique")) {
            return TechniqueUseResult.ON_COOLDOWN;
        }
        if (isOnCooldown(companion, entry.techniqueId())) {
            return TechniqueUseResult.ON_COOLDOWN;
        }

        CompanionResources resources = companion.getCompanionResources();
        float resourceCost = getTechniqueResourceCost(companion, entry.techniqueId());
        // A non-positive cost means the entry or the maximum pool could not be priced, or the cost
        // rounded down to zero (a raw 0.1 becomes 0.0). Either case is reported as a shortage of
        // the entry's resource rather than allowed as a free cast.
        if (resourceCost <= 0.0F) {
            return entry.resourceType() == CompanionTechniqueCatalog.ResourceType.KI
                    ? TechniqueUseResult.NOT_ENOUGH_KI : TechniqueUseResult.NOT_ENOUGH_STAMINA;
        }
        // The affordability check runs before execution, so no projectile is spawned and no strike
        // is made while the pool is short.
        if (entry.resourceType() == CompanionTechniqueCatalog.ResourceType.KI) {
            if (!resources.hasEnergy(resourceCost)) {
                return TechniqueUseResult.NOT_ENOUGH_KI;
            }
        } else if (!resources.hasStamina(resourceCost)) {
            return TechniqueUseResult.NOT_ENOUGH_STAMINA;
        }

        // Execution happens before charging, so an execution failure returns its own result
        // without spending anything.
        TechniqueUseResult executionResult;
        if (entry.resourceType() == CompanionTechniqueCatalog.ResourceType.KI) {
            executionResult = executeKiTechnique(companion, target, entry);
        } else {
            executionResult = executeStrikeTechnique(companion, target, entry);
        }
        if (executionResult != TechniqueUseResult.SUCCESS) {
            return executionResult;
        }

        // The resource is taken only here, after the technique has run. If the consume call
        // refuses, the result is a shortage and neither the cooldown nor the ki gate is set.
        boolean resourceConsumed = entry.resourceType() == CompanionTechniqueCatalog.ResourceType.KI
                ? resources.tryConsumeEnergy(resourceCost) : resources.tryConsumeStamina(resourceCost);
        if (!resourceConsumed) {
            return entry.resourceType() == CompanionTechniqueCatalog.ResourceType.KI
                    ? TechniqueUseResult.NOT_ENOUGH_KI : TechniqueUseResult.NOT_ENOUGH_STAMINA;
        }

        // Runs only after a successful consume, so the synced values already include the cost just
        // paid.
        companion.syncCompanionResources();
        // The per-technique cooldown ends at the current time plus cooldownTicks. A non-positive
        // cooldownTicks leaves the stored value alone (see setCooldown).
        setCooldown(companion, entry.techniqueId(), entry.cooldownTicks());
        if (entry.resourceType() == CompanionTechniqueCatalog.ResourceType.KI) {
            // Pushes the shared ki gate to the current time plus 65 and a varying part from the
            // call given 46. At time 1000 the gate lands at 1065 or later, so ki techniques cannot
            // fire back to back even when their own cooldowns are zero.
            companion.getPersistentData().m_128356_(
                    "DMZCombatNextKiTechnique",
                    companion.m_9236_().m_46467_() + 65L + companion.m_217043_().m_188503_(46));
        }
        return TechniqueUseResult.SUCCESS;
    }

    /**
     * The check order decides which reason is reported: an invalid target is found before a
     * dimension mismatch, and range is checked before line of sight.
     */
    private static TechniqueUseResult validateTarget(CompanionEntity companion, LivingEntity target, double maxRange) {
        // A null target, the listed entity-state checks and the companion itself all count as
        // INVALID_TARGET.
        if (target == null || !target.m_6084_() || target.m_213877_() || target == companion) {
            return TechniqueUseResult.INVALID_TARGET;
        }
        UUID ownerUUID = companion.getOwnerUUID();
        // The owner is a valid target only while the companion is sparring. When the companion has
        // no owner UUID, this check never blocks.
        if (ownerUUID != null && ownerUUID.equals(target.m_20148_()) && !companion.isSparring()) {
            return TechniqueUseResult.INVALID_TARGET;
        }
        // Compares the two world references; a different world gives DIFFERENT_DIMENSION before
        // any distance is measured.
        if (companion.m_9236_() != target.m_9236_()) {
            return TechniqueUseResult.DIFFERENT_DIMENSION;
        }
        // Compares squared values so no square root is needed. A maxRange of 20 allows a squared
        // distance up to 400, and exactly 400 still passes.
        if (companion.m_20280_(target) > maxRange * maxRange) {
            return TechniqueUseResult.OUT_OF_RANGE;
        }
        // Line of sight is tested last, only for targets already in range.
        if (!companion.m_21574_().m_148306_(target)) {
            return TechniqueUseResult.NO_LINE_OF_SIGHT;
        }
        return TechniqueUseResult.SUCCESS;
    }

    /**
     * Returns the cost only for KI entries and 0 for stamina or unknown ids. The id is looked up
     * as given, without the trimming and lowercasing that tryUseTechniqueDetailed applies.
     */
    public static float getTechniqueKiCost(CompanionEntity companion, String techniqueId) {
        CompanionTechniqueCatalog.Entry entry = CompanionTechniqueCatalog.findTechnique(techniqueId);
        if (entry == null || entry.resourceType() != CompanionTechniqueCatalog.ResourceType.KI) {
            return 0.0F;
        }
        return getTechniqueResourceCost(companion, techniqueId);
    }

    /**
     * Mirror of getTechniqueKiCost for STAMINA entries: ki and unknown ids give 0, and the id is
     * looked up as given.
     */
    public static float getTechniqueStaminaCost(CompanionEntity companion, String techniqueId) {
        CompanionTechniqueCatalog.Entry entry = CompanionTechniqueCatalog.findTechnique(techniqueId);
        if (entry == null || entry.resourceType() != CompanionTechniqueCatalog.ResourceType.STAMINA) {
            return 0.0F;
        }
        return getTechniqueResourceCost(companion, techniqueId);
    }

    /**
     * Derives the cost from the companion's maximum pool of the entry's resource type, not its
     * current amount, so the cost grows with pool size. A result of 0 signals that the technique
     * cannot be priced.
     */
    public static float getTechniqueResourceCost(CompanionEntity companion, String techniqueId) {
        if (companion == null) {
            return 0.0F;
        }
        CompanionTechniqueCatalog.Entry entry = CompanionTechniqueCatalog.findTechnique(techniqueId);
        if (entry == null) {
            return 0.0F;
        }
        CompanionResources resources = companion.getCompanionResources();
        float maximum = entry.resourceType() == CompanionTechniqueCatalog.ResourceType.KI
                ? resources.getMaxEnergy() : resources.getMaxStamina();
        // A NaN, infinite, zero or negative maximum yields 0 instead of a meaningless cost, which
        // tryUseTechniqueDetailed turns into a shortage result.
        if (!Float.isFinite(maximum) || maximum <= 0.0F) {
            return 0.0F;
        }
        return scaledResourceCost(maximum, entry.resourcePercent(), entry.minimumResourceCost());
    }

    /**
     * The key is built from the catalog entry's id, so it matches what setCooldown wrote. The
     * result is clamped at zero: a stored end of 1200 gives 50 at time 1150 and 0 at time 1300.
     * Unknown ids and a null companion give 0.
     */
    public static long getRemainingCooldownTicks(CompanionEntity companion, String techniqueId) {
        if (companion == null) {
            return 0L;
        }
        CompanionTechniqueCatalog.Entry entry = CompanionTechniqueCatalog.findTechnique(techniqueId);
        if (entry == null) {
            return 0L;
        }
        long currentTime = companion.m_9236_().m_46467_();
        long cooldownUntil = companion.getPersistentData().m_128454_(cooldownKey(entry.techniqueId()));
        return Math.max(0L, cooldownUntil - currentTime);
    }

    // ---------------------------------------------------------------- ki path

    private static TechniqueUseResult executeKiTechnique(CompanionEntity companion, LivingEntity target, CompanionTechniqueCatalog.Entry entry) {
        // Ki parameters come from the DragonMineZ predefined registry under the catalog id. A
        // catalog entry with no registry entry reports UNKNOWN_TECHNIQUE even though the catalog
        // lookup passed.
        KiAttackData data = PredefinedTechniques.REGISTRY.get(entry.techniqueId());
        if (data == null) {
            return TechniqueUseResult.UNKNOWN_TECHNIQUE;
        }
        // Turns the companion before spawning, so spawn methods that read its facing aim at the
        // target.
        if (target != null) {
            faceTarget(companion, target);
        }

        // The floor of 4 applies before the class passive multiplier, so a multiplier below 1 can
        // bring the final damage under 4. Ki damage 10, multiplier 1.5 and passive 1.2 give 15,
        // then 18.
        float damage = calculateKiTechniqueDamage(companion, entry.damageMultiplier());
        damage *= (float) CompanionClassPassives.getUnversedKiMultiplier(companion);
        // A value of -1 means no homing target; it is passed to every spawn method that accepts a
        // homing id.
        int homingTarget = target == null ? -1 : target.m_19879_();
        // Lifetime comes from the catalog entry's type label, not from the KiAttackData type that
        // picks the spawn method below.
        int life = resolveProjectileLife(entry);
        // Switch over every ki type. SHIELD has no spawner and always ends as EXECUTION_FAILED,
        // and a new ki type needs its own case here.
        boolean fired = switch (data.getKiType()) {
            case SMALL_BALL -> spawnSmallBall(companion, target, data, damage, life);
            case MEDIUM_BALL -> spawnMediumBall(companion, data, damage, homingTarget, life);
            case GIANT_BALL  -> spawnGiantBall(companion, data, damage, homingTarget, life);
            case WAVE        -> spawnWave(companion, data, damage, homingTarget, life);
            case LASER       -> spawnLaser(companion, data, damage, homingTarget, life);
            case BEAM        -> spawnBeam(companion, data, damage, homingTarget, life);
            case DISK        -> spawnDisk(companion, data, damage, homingTarget, life);
            case EXPLOSION   -> spawnExplosion(companion, data, damage, life);
            case BARRAGE     -> spawnBarrage(companion, data, damage, homingTarget, life);
            case AREA        -> spawnArea(companion, data, damage, life);
            case SHIELD      -> false;
        };
        // The passive hook runs only when something was actually added to the world.
        if (fired) {
            CompanionClassPassives.onUnversedKiFired(companion);
        }
        return fired ? TechniqueUseResult.SUCCESS : TechniqueUseResult.EXECUTION_FAILED;
    }

    /**
     * Unlike the other spawners, builds the blast field by field instead of through a setup method
     * and configureProjectile. It also computes its own velocity from the target object and never
     * calls fireHability.
     */
    private static boolean spawnSmallBall(CompanionEntity companion, LivingEntity target, KiAttackData data, float damage, int life) {
        KiBlastEntity blast = new KiBlastEntity(companion.m_9236_(), companion);
        blast.m_5602_(companion);
        blast.setKiType(data.getKiType().ordinal());
        blast.setKiRenderType(0);
        blast.setSize(data.getSize());
        blast.setKiSpeed(data.getSpeed());
        blast.setKiDamage(damage);
        blast.setColors(data.getColorInterior(), data.getColorExterior(), data.getColorOutline());
        blast.setCastTime(0);
        blast.setMaxLife(life);
        blast.setTechniqueId(data.getId());
        blast.setArmorPenetration(data.getArmorPenetration());
        blast.setHeal(false);
        blast.setHomingTarget(target == null ? -1 : target.m_19879_());
        blast.setFiring(true);
        blast.setBlockDestructionEnabled(false);

        // Aims from the companion's m_146892_ point to the target's, or along m_20154_ when there
        // is no target.
        Vec3 direction = target != null
                ? target.m_146892_().m_82546_(companion.m_146892_())
                : companion.m_20154_();
        // A direction at or below the 1.0E-6 threshold is treated as having no usable aim, so
        // nothing is spawned and the shot counts as not fired.
        if (direction.m_82556_() <= 1.0E-6) {
            return false;
        }
        direction = direction.m_82541_();
        // The spawn point is 0.5 along the aim from the companion's m_146892_ point, then lowered
        // by 0.2 on y. The velocity is the aim scaled by the data speed.
        Vec3 spawn = companion.m_146892_().m_82549_(direction.m_82490_(0.5));
        blast.m_6034_(spawn.f_82479_, spawn.f_82480_ - 0.2, spawn.f_82481_);
        blast.m_20256_(direction.m_82490_(data.getSpeed()));
        blast.m_146922_(companion.m_146908_());
        blast.m_146926_(companion.m_146909_());
        blast.playInitialSound(MainSounds.KIBLAST_ATTACK.get());
        return companion.m_9236_().m_7967_(blast);
    }

    private static boolean spawnMediumBall(CompanionEntity companion, KiAttackData data, float damage, int homingTarget, int life) {
        KiBlastEntity blast = new KiBlastEntity(companion.m_9236_(), companion);
        // Known ids select dedicated setup methods, and any other id uses the generic blast setup.
        // configureProjectile runs afterwards in every branch, so its damage, homing, life and
        // flags replace whatever the setup set.
        if ("soul_punisher".equals(data.getId())) {
            blast.setupSoulPunisherPlayer(companion, damage, data.getSpeed(), data.getColorInterior(), data.getColorOutline(), data.getSize());
        } else if ("fake_moon".equals(data.getId())) {
            blast.setupFakeMoonPlayer(companion, data.getSpeed(), data.getColorInterior(), data.getColorOutline(), data.getSize());
        } else if ("sokidan".equals(data.getId())) {
            // Fixed color constants replace the data colors for this id, and the following
            // setColors call sets all three colors explicitly.
            blast.setupSokidanPlayer(companion, damage, data.getSpeed(), 0xF7F723, 0xF7B736, data.getSize());
            blast.setColors(0xFCFC5D, 0xF7F723, 0xF7B736);
        } else {
            blast.setupKiBlastPlayer(companion, damage, data.getSpeed(), data.getColorInterior(), data.getColorExterior(), data.getSize());
        }
        configureProjectile(blast, data, damage, homingTarget, life);
        boolean spawned = companion.m_9236_().m_7967_(blast);
        // fireHability is called only after the entity was added; a failed add returns false and
        // skips it.
        if (spawned) {
            blast.fireHability(life);
        }
        return spawned;
    }

    private static boolean spawnGiantBall(CompanionEntity companion, KiAttackData data, float damage, int homingTarget, int life) {
        KiBlastEntity blast = new KiBlastEntity(companion.m_9236_(), companion);
        // Follows the same setup, configure and fire order as spawnMediumBall. The three named ids
        // use setups that take a fixed 1.0F instead of the data size and colors.
        if ("spiritbomb".equals(data.getId())) {
            blast.setupKiGenkiPlayer(companion, damage, data.getSpeed(), 1.0F);
        } else if ("supernova".equals(data.getId())) {
            blast.setupKiNovaPlayer(companion, damage, data.getSpeed(), 1.0F);
        } else if ("supernova_cooler".equals(data.getId())) {
            blast.setupKiNovaCoolerPlayer(companion, damage, data.getSpeed(), 1.0F);
        } else {
            blast.setupKiLargeBlastPlayer(companion, damage, data.getSpeed(), data.getColorInterior(), data.getColorExterior(), data.getSize());
            // The generic large-blast setup takes no outline color, so the outline is applied
            // separately.
            blast.setColorOutline(data.getColorOutline());
        }
        configureProjectile(blast, data, damage, homingTarget, life);
        boolean spawned = companion.m_9236_().m_7967_(blast);
        if (spawned) {
            blast.fireHability(life);
        }
        return spawned;
    }

    private static boolean spawnWave(CompanionEntity companion, KiAttackData data, float damage, int homingTarget, int life) {
        KiWaveEntity wave = new KiWaveEntity(companion.m_9236_(), companion);
        // Four named ids get dedicated wave setups. Any other id gets the generic wave setup, and
        // its outline color is then applied separately.
        if ("kamehameha".equals(data.getId())) {
            wave.setupKiHamePlayer(companion, damage, data.getSpeed(), data.getSize());
        } else if ("galick_gun".equals(data.getId())) {
            wave.setupKiGalickGunPlayer(companion, damage, data.getSpeed(), data.getSize());
        } else if ("final_flash".equals(data.getId())) {
            wave.setupFinalFlashPlayer(companion, damage, data.getSpeed(), data.getSize());
        } else if ("masenko".equals(data.getId())) {
            wave.setupKiMasenkoPlayer(companion, damage, data.getSpeed(), data.getSize());
        } else {
            wave.setupKiWavePlayer(companion, damage, data.getSpeed(), data.getColorInterior(), data.getColorExterior(), data.getSize());
            wave.setColorOutline(data.getColorOutline());
        }
        configureProjectile(wave, data, damage, homingTarget, life);
        boolean spawned = companion.m_9236_().m_7967_(wave);
        if (spawned) {
            wave.fireHability(life);
        }
        return spawned;
    }

    private static boolean spawnLaser(CompanionEntity companion, KiAttackData data, float damage, int homingTarget, int life) {
        KiLaserEntity laser = new KiLaserEntity(companion.m_9236_(), companion);
        // Both branches use the same laser setup; only the colors differ, with fixed constants for
        // death_beam.
        if ("death_beam".equals(data.getId())) {
            laser.setupKiLaserPlayer(companion, damage, data.getSpeed(), 0xFF59FF, 0xD859FF, data.getSize());
            laser.setColorOutline(0x9238F2);
        } else {
            laser.setupKiLaserPlayer(companion, damage, data.getSpeed(), data.getColorInterior(), data.getColorExterior(), data.getSize());
            laser.setColorOutline(data.getColorOutline());
        }
        configureProjectile(laser, data, damage, homingTarget, life);
        boolean spawned = companion.m_9236_().m_7967_(laser);
        if (spawned) {
            laser.fireHability(life);
        }
        return spawned;
    }

    private static boolean spawnBeam(CompanionEntity companion, KiAttackData data, float damage, int homingTarget, int life) {
        KiLaserEntity beam = new KiLaserEntity(companion.m_9236_(), companion);
        // Beam types also use KiLaserEntity. makkanko has its own setup; every other beam uses the
        // generic beam setup plus the data outline color.
        if ("makkanko".equals(data.getId())) {
            beam.setupKiMakkankosanpoPlayer(companion, damage, data.getSpeed(), data.getSize());
        } else {
            beam.setupKiBeamPlayer(companion, damage, data.getSpeed(), data.getColorInterior(), data.getColorExterior(), data.getSize());
            beam.setColorOutline(data.getColorOutline());
        }
        configureProjectile(beam, data, damage, homingTarget, life);
        boolean spawned = companion.m_9236_().m_7967_(beam);
        if (spawned) {
            beam.fireHability(life);
        }
        return spawned;
    }

    private static boolean spawnDisk(CompanionEntity companion, KiAttackData data, float damage, int homingTarget, int life) {
        // The double variant spawns two disks offset 0.8 to either side, with the right one 1.5
        // times faster: a data speed of 2 gives 3 for the right disk and 2 for the left. The
        // technique counts as fired if either disk was added.
        if ("kienzan_doble".equals(data.getId())) {
            KiDiskEntity right = createDisk(companion, data, damage, homingTarget, life, 0.8F, data.getSpeed() * 1.5F);
            KiDiskEntity left = createDisk(companion, data, damage, homingTarget, life, -0.8F, data.getSpeed());
            boolean rightSpawned = companion.m_9236_().m_7967_(right);
            boolean leftSpawned = companion.m_9236_().m_7967_(left);
            if (rightSpawned) {
                right.fireHability(life);
            }
            if (leftSpawned) {
                left.fireHability(life);
            }
            return rightSpawned || leftSpawned;
        }

        // A single disk has zero offset, so createDisk leaves its cast offsets unset.
        KiDiskEntity disk = createDisk(companion, data, damage, homingTarget, life, 0.0F, data.getSpeed());
        if ("kienzan".equals(data.getId())) {
            // kienzan overrides the interior and outline colors while keeping the data exterior
            // color.
            disk.setColors(0xFFFB7D, data.getColorExterior(), 0xFFFFFF);
        }
        boolean spawned = companion.m_9236_().m_7967_(disk);
        if (spawned) {
            disk.fireHability(life);
        }
        return spawned;
    }

    /**
     * Builds the disk but does not add it; the caller adds it and calls fireHability. Cast offsets
     * are set only for a nonzero horizontal offset, with fixed values 0.7 and 0.2 for the other
     * two.
     */
    private static KiDiskEntity createDisk(CompanionEntity companion, KiAttackData data, float damage, int homingTarget, int life, float horizontalOffset, float speed) {
        KiDiskEntity disk = new KiDiskEntity(companion.m_9236_(), companion);
        disk.setupKiDiskPlayer(companion, damage, speed, data.getColorInterior(), data.getSize());
        disk.setColors(data.getColorInterior(), data.getColorExterior(), data.getColorOutline());
        if (horizontalOffset != 0.0F) {
            disk.setCastOffsets(horizontalOffset, 0.7F, 0.2F);
        }
        configureProjectile(disk, data, damage, homingTarget, life);
        return disk;
    }

    private static boolean spawnExplosion(CompanionEntity companion, KiAttackData data, float damage, int life) {
        KiExplosionEntity explosion = new KiExplosionEntity(companion.m_9236_(), companion);
        if ("final_explosion".equals(data.getId())) {
            explosion.setupExplosionPlayer(companion, damage, data.getSize(), 0xFFFA99, 0xFCF56A);
            explosion.setColorOutline(0xFFFFFC);
        } else {
            explosion.setupExplosionPlayer(companion, damage, data.getSize(), data.getColorInterior(), data.getColorExterior());
            explosion.setColorOutline(data.getColorOutline());
        }
        // Explosions never home: -1 is passed whatever target the technique had.
        configureProjectile(explosion, data, damage, -1, life);
        boolean spawned = companion.m_9236_().m_7967_(explosion);
        if (spawned) {
            explosion.fireHability(life);
        }
        return spawned;
    }

    private static boolean spawnBarrage(CompanionEntity companion, KiAttackData data, float damage, int homingTarget, int life) {
        KiBlastEntity barrage = new KiBlastEntity(companion.m_9236_(), companion);
        // The volley setup gets a fixed 40 alongside the data values, and the three colors are
        // then set from the data.
        barrage.setupKiVolleyPlayer(companion, damage, data.getSpeed(), data.getColorInterior(), 40, data.getSize());
        barrage.setColors(data.getColorInterior(), data.getColorExterior(), data.getColorOutline());
        configureProjectile(barrage, data, damage, homingTarget, life);
        boolean spawned = companion.m_9236_().m_7967_(barrage);
        if (spawned) {
            barrage.fireHability(life);
        }
        return spawned;
    }

    private static boolean spawnArea(CompanionEntity companion, KiAttackData data, float damage, int life) {
        KiAreaEntity area = new KiAreaEntity(companion.m_9236_(), companion);
        // The size argument is the data size times 1.5, so size 4 gives 6. As with explosions, -1
        // is passed and the area never homes.
        area.setupAreaPlayer(companion, damage, data.getSize() * 1.5F, data.getColorInterior(), data.getColorExterior(), data.getColorOutline());
        configureProjectile(area, data, damage, -1, life);
        boolean spawned = companion.m_9236_().m_7967_(area);
        if (spawned) {
            area.fireHability(life);
        }
        return spawned;
    }

    /**
     * Shared final settings, applied after each type-specific setup. Damage, homing, life,
     * technique id and armor penetration set here replace the setup's values. Healing and block
     * destruction are always switched off, and the projectile is marked as firing.
     */
    private static void configureProjectile(AbstractKiProjectile projectile, KiAttackData data, float damage, int homingTarget, int life) {
        projectile.m_5602_(projectile.m_19749_());
        projectile.setKiType(data.getKiType().ordinal());
        projectile.setTechniqueId(data.getId());
        projectile.setArmorPenetration(data.getArmorPenetration());
        projectile.setHeal(false);
        projectile.setHomingTarget(homingTarget);
        projectile.setKiDamage(damage);
        projectile.setMaxLife(life);
        projectile.setFiring(true);
        projectile.setBlockDestructionEnabled(false);
    }

    // ---------------------------------------------------------------- strike path

    private static TechniqueUseResult executeStrikeTechnique(CompanionEntity companion, LivingEntity target, CompanionTechniqueCatalog.Entry entry) {
        // Strikes always need a target, even when the entry does not require one, because the hit
        // is applied to it directly.
        if (target == null) {
            return TechniqueUseResult.INVALID_TARGET;
        }

        faceTarget(companion, target);

        // Squared distance; beyond 3 blocks the companion closes in next to the target.
        double dist = companion.m_20280_(target);
        if (dist > 9.0) {
            Vec3 toTarget = target.m_20182_().m_82546_(companion.m_20182_());
            if (toTarget.m_82556_() > 1.0E-6) {
                toTarget = toTarget.m_82541_();
                // Moves the companion to 1.75 from the target on the companion's own side. A
                // companion at x=0 and a target at x=10, with the same y and z, puts the companion
                // at x=8.25.
                Vec3 behind = target.m_20182_().m_82546_(toTarget.m_82490_(1.75D));
                companion.m_21573_().m_26573_();
                companion.m_6034_(behind.f_82479_, behind.f_82480_, behind.f_82481_);
            }
        }

        // The swing runs before damage, so it happens even if the hit is refused.
        companion.m_6674_(InteractionHand.MAIN_HAND);

        double baseStrikeDamage = companion.getCompanionStats().getStrikeDamage(companion.getCompanionCharacter());
        // Damage has a floor of 4: strike damage 3 with multiplier 1.2 gives 3.6, which is raised
        // to 4. Unlike the ki path, no class passive multiplier applies here.
        float damage = (float) Math.max(4.0D, baseStrikeDamage * entry.damageMultiplier());

        target.f_19802_ = 0;
        boolean hit = target.m_6469_(companion.m_269291_().m_269333_(companion), damage);
        // A refused hit returns EXECUTION_FAILED, so no resource is charged and no cooldown is
        // set, although the companion may already have moved and swung.
        if (!hit) {
            return TechniqueUseResult.EXECUTION_FAILED;
        }

        CompanionClassPassives.onUnversedStrikeHit(companion);

        Vec3 knock = target.m_20182_().m_82546_(companion.m_20182_());
        if (knock.m_82556_() > 1.0E-6) {
            knock = knock.m_82541_();
            // Knockback grows with the damage multiplier. A multiplier of 2 gives horizontal
            // strength 1.05 and vertical 0.21; a multiplier of 1 gives 0.85 and 0.18. The
            // horizontal push follows the direction from companion to target.
            double strength = 0.65D + entry.damageMultiplier() * 0.20D;
            target.m_5997_(knock.f_82479_ * strength, 0.15D + entry.damageMultiplier() * 0.03D, knock.f_82481_ * strength);
            target.f_19864_ = true;
        }

        companion.m_5496_(MainSounds.GOLPE1.get(), 1.0F, 1.0F);

        return TechniqueUseResult.SUCCESS;
    }

    // ---------------------------------------------------------------- helpers

    private static float calculateKiTechniqueDamage(CompanionEntity companion, float multiplier) {
        // Uses the companion's ki damage stat for its character, with a floor of 4: ki damage 2.5
        // and multiplier 1.5 give 3.75, which is raised to 4.
        double kiDamage = companion.getCompanionStats().getKiDamage(companion.getCompanionCharacter());
        return (float) Math.max(4.0D, kiDamage * multiplier);
    }

    /**
     * Lifetime is keyed on the exact catalog type label, so labels must match these strings
     * exactly, case included. A null entry gives 80, any unlisted label gives 100, and "Disk"
     * gives 120.
     */
    private static int resolveProjectileLife(CompanionTechniqueCatalog.Entry entry) {
        if (entry == null) {
            return 80;
        }
        return switch (entry.typeLabel()) {
            case "Giant Ball" -> 140;
            case "Disk" -> 120;
            case "Barrage" -> 100;
            case "Explosion" -> 60;
            case "Area" -> 40;
            default -> 100;
        };
    }

    private static void faceTarget(CompanionEntity companion, LivingEntity target) {
        if (companion == null || target == null) {
            return;
        }
        // Offsets from companion to target drive both angles. Yaw is written through three setters
        // and pitch through one, so every facing field agrees.
        double dx = target.m_20185_() - companion.m_20185_();
        double dz = target.m_20189_() - companion.m_20189_();
        double dy = target.m_20188_() - companion.m_20188_();
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);
        // The m_14136_ angle is converted from radians to degrees by the 180/PI factor and shifted
        // by 90. Pitch uses the horizontal distance and is negated.
        float yaw = (float) (Mth.m_14136_(dz, dx) * (180.0D / Math.PI) - 90.0D);
        float pitch = (float) -(Mth.m_14136_(dy, horizontalDistance) * (180.0D / Math.PI));
        companion.m_146922_(yaw);
        companion.m_5616_(yaw);
        companion.m_5618_(yaw);
        companion.m_146926_(pitch);
    }

    /**
     * The cost is the percent of the maximum, raised to the minimum, capped at the maximum, then
     * rounded to a quarter. Maximum 200, percent 0.07 and minimum 10 give 14; maximum 123, percent
     * 0.03 and minimum 2 give 3.69, rounded to 3.75; maximum 8 with minimum 10 is capped to 8.
     */
    private static float scaledResourceCost(float maximum, float percent, float minimumCost) {
        float rawCost = Math.max(minimumCost, maximum * percent);
        rawCost = Math.min(maximum, rawCost);
        return roundToQuarter(rawCost);
    }

    private static boolean isOnCooldown(CompanionEntity companion, String techniqueId) {
        return getRemainingCooldownTicks(companion, techniqueId) > 0L;
    }

    /**
     * Stores the end time, not the length. A cooldownTicks of zero or less writes nothing, so any
     * earlier stored end time stays in effect.
     */
    private static void setCooldown(CompanionEntity companion, String techniqueId, long cooldownTicks) {
        if (cooldownTicks <= 0L) {
            return;
        }
        long cooldownUntil = companion.m_9236_().m_46467_() + cooldownTicks;
        companion.getPersistentData().m_128356_(cooldownKey(techniqueId), cooldownUntil);
    }

    /**
     * Normalizing here keeps the key identical for ids that differ only in case or surrounding
     * whitespace.
     */
    private static String cooldownKey(String techniqueId) {
        return COOLDOWN_PREFIX + normalizeTechniqueId(techniqueId);
    }

    private static String normalizeTechniqueId(String techniqueId) {
        return techniqueId == null ? "" : techniqueId.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Rounds the quadrupled value: 3.69 becomes 14.76, rounds to 15 and gives 3.75. Values below
     * 0.125 round to 0.
     */
    private static float roundToQuarter(float value) {
        return Math.round(value * 4.0F) / 4.0F;
    }

    /**
     * Outcome of tryUseTechniqueDetailed, which returns the first gate that failed in its checking
     * order. Only SUCCESS means the technique ran and was paid for.
     */
    public enum TechniqueUseResult {
        SUCCESS,
        INVALID_COMPANION,
        INVALID_TARGET,
        UNKNOWN_TECHNIQUE,
        NOT_LEARNED,
        MEDITATING,
        DIFFERENT_DIMENSION,
        OUT_OF_RANGE,
        NO_LINE_OF_SIGHT,
        ON_COOLDOWN,
        NOT_ENOUGH_KI,
        NOT_ENOUGH_STAMINA,
        EXECUTION_FAILED
    }
}
