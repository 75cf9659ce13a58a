/*
 * Chooses the GeckoLib geometry, texture and animation files for a companion entity, and adjusts
 * its bones each frame. The geometry choice reads the companion's character data (race, gender,
 * body type, active form, resolved custom model), normalizes the form strings, and walks
 * race-specific branches down to a fixed resource location. Every texture and animation request
 * returns the same constants. Each animation frame, setCustomAnimations first calls the
 * superclass, then applies head look rotation, head scale reset, chest scaling and ritual arm
 * pose. It then pins the root bone and finally applies the seated pose, so the seated pose's root
 * and leg values win over the earlier steps.
 */
package com.galrinor.client.model;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.settlement.CompanionBedSitting;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.stats.character.Character;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * Geckolib model provider for Companion NPCs.
 *
 * Picks the geometry from the companion's race, gender, body type, active form
 * and resolved custom model.
 */ 
public class CompanionModel extends GeoModel<CompanionEntity> {

    /**
     * Geometry files under the galrinor namespace (human, majin, frost demon, oozaru) sit beside
     * bio-android files under the dragonminez namespace; getModelResource returns these instances
     * directly instead of building new locations.
     */
    private static final ResourceLocation HUMAN_MODEL = ResourceLocation.fromNamespaceAndPath(
            "galrinor", "geo/entity/races/human.geo.json");
    private static final ResourceLocation HUMAN_SLIM_MODEL = ResourceLocation.fromNamespaceAndPath(
            "galrinor", "geo/entity/races/human_slim.geo.json");
    private static final ResourceLocation MAJIN_MODEL = ResourceLocation.fromNamespaceAndPath(
            "galrinor", "geo/entity/races/majin.geo.json");
    private static final ResourceLocation MAJIN_SLIM_MODEL = ResourceLocation.fromNamespaceAndPath(
            "galrinor", "geo/entity/races/majin_slim.geo.json");
    private static final ResourceLocation FROST_DEMON_MODEL = ResourceLocation.fromNamespaceAndPath(
            "galrinor", "geo/entity/races/frostdemon.geo.json");
    private static final ResourceLocation BIO_ANDROID_MODEL = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "geo/entity/races/bioandroid.geo.json");
    private static final ResourceLocation BIO_ANDROID_SEMI_MODEL = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "geo/entity/races/bioandroid_semi.geo.json");
    private static final ResourceLocation BIO_ANDROID_PERFECT_MODEL = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "geo/entity/races/bioandroid_perfect.geo.json");
    private static final ResourceLocation BIO_ANDROID_ULTRA_MODEL = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "geo/entity/races/bioandroid_ultra.geo.json");
    private static final ResourceLocation BIO_ANDROID_XENO_MODEL = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "geo/entity/races/bioandroid_xeno.geo.json");
    private static final ResourceLocation BIO_ANDROID_XENO_FP_MODEL = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "geo/entity/races/bioandroid_xenofp.geo.json");
    private static final ResourceLocation OOZARU_MODEL = ResourceLocation.fromNamespaceAndPath(
            "galrinor", "geo/entity/races/oozaru.geo.json");
    /**
     * Returned for every companion, whatever its race or form.
     */
    private static final ResourceLocation NULL_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/entity/races/null.png");
    private static final ResourceLocation MOVEMENT_ANIMATION = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "animations/entity/races/movement.animation.json");
    private static final ResourceLocation COMBAT_ANIMATION = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "animations/entity/races/combat.animation.json");
    private static final ResourceLocation KI_ANIMATION = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "animations/entity/races/ki.animation.json");
    private static final ResourceLocation TRANSFORMATION_ANIMATION = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "animations/entity/races/transf.animation.json");
    private static final ResourceLocation SKP_ANIMATION = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "animations/entity/races/skp.animation.json");
    /**
     * Secondary animation files, in the order combat, ki, transformation, skp;
     * getAnimationResourceFallbacks hands out this shared static array itself rather than a copy.
     */
    private static final ResourceLocation[] ANIMATION_FALLBACKS = new ResourceLocation[]{
            COMBAT_ANIMATION,
            KI_ANIMATION,
            TRANSFORMATION_ANIMATION,
            SKP_ANIMATION
    };

    /**
     * Returns its argument unchanged, so every bio-android branch that calls it yields exactly the
     * constant it passes in.
     */
    private static ResourceLocation selectBioAndroidModel(ResourceLocation preferredModel) {
        return preferredModel;
    }

    private static ResourceLocation dmzRaceModel(String name) {
        // Builds a path in the dragonminez namespace, for example "glinddark" becomes
        // dragonminez:geo/entity/races/glinddark.geo.json.
        return ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/races/" + name + ".geo.json");
    }

    private static ResourceLocation resolveHumanSaiyanVariant(Character character, boolean isMale,
                                                              String standardModel, String slimModel, String femaleModel) {
        // Body type 0 always gives the standard model, whatever the gender. A non-zero body type
        // with a non-male gender gives the female model. A male with a non-zero body type gets the
        // slim model only when the race config exists and marks that body type slim. Example:
        // male, body type 2, no config found, gives the standard model.
        int bodyType = character.getBodyType();
        RaceCharacterConfig raceConfig = ConfigManager.getRaceCharacter(character.getRaceName());
        boolean slim = bodyType != 0 && raceConfig != null && raceConfig.isSlimBodyType(bodyType);
        if (bodyType != 0 && !isMale) {
            return dmzRaceModel(femaleModel);
        }
        return dmzRaceModel(slim ? slimModel : standardModel);
    }

    @Override
    public ResourceLocation getModelResource(CompanionEntity companion) {
        Character character = companion.getCompanionCharacter();
        // With no character data or no race name, the companion falls back to the plain human
        // geometry.
        if (character == null) return HUMAN_MODEL;

        String raceName = character.getRaceName();
        String gender = character.getGender();
        if (raceName == null) return HUMAN_MODEL;
        raceName = raceName.toLowerCase();
        // Any gender other than "male", including null, takes the non-male branches below.
        boolean isMale = "male".equalsIgnoreCase(gender);
        String activeForm = character.getActiveForm();
        // Strips case, underscores, hyphens and spaces so that "Golden_Oozaru" and "golden oozaru"
        // both become "goldenoozaru"; a null form becomes the empty string.
        String normalizedActiveForm = activeForm == null ? "" : activeForm
                .toLowerCase()
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");

        // Checked before the custom model is read, so a saiyan in either oozaru form gets the
        // oozaru geometry even when a custom model is set.
        if (raceName.equals("saiyan") && (normalizedActiveForm.equals("oozaru") || normalizedActiveForm.equals("goldenoozaru"))) {
            return OOZARU_MODEL;
        }

        // Normalized custom model key; takes precedence over the active form when set.
        String resolved = character.getResolvedCustomModel();
        String modelKey = resolved == null ? "" : resolved
                .toLowerCase(Locale.ROOT)
                .replace("_", "")
                .replace("-", "")
                .replace(" ", "");

        // Example: custom model "Default" with active form "SSJ4-GT" gives formKey "ssj4gt",
        // because "base" and "default" defer to the active form.
        String formKey = !modelKey.isEmpty() ? modelKey : normalizedActiveForm;
        if (formKey.equals("base") || formKey.equals("default")) {
            formKey = normalizedActiveForm;
        }

        // The dark and true-form checks use substring matches on formKey and run before the base
        // fallback; anything else gets the human frame for males and the slim majin frame
        // otherwise.
        if (raceName.equals("glind")) {
            if (formKey.contains("darkking") || formKey.contains("glinddark")) {
                return dmzRaceModel("glinddark");
            }
            if (formKey.contains("trueform") || formKey.contains("glindtrue")) {
                return dmzRaceModel("glindtrueform");
            }
            // Base Glind: humanoid frame
            return isMale ? HUMAN_MODEL : MAJIN_SLIM_MODEL;
        }

        if (raceName.equals("human") || raceName.equals("saiyan")) {
            // Example: "ssj4daima" contains "ssj4d" and picks the Daima set. A bare "ssj4" only
            // counts as GT when no Daima marker is present, and "ssj4gt" always counts as GT.
            boolean ssj4Daima = formKey.contains("ssj4d") || formKey.contains("daima") || formKey.contains("buffedg3");
            boolean ssj4Gt = formKey.contains("ssj4gt")
                    || (!ssj4Daima && (formKey.equals("ssj4") || formKey.contains("supersaiyan4")));

            if (ssj4Daima) {
                return resolveHumanSaiyanVariant(character, isMale, "hbuffedg3", "hbuffed_slimg3", "hbuffed_femg3");
            } else if (ssj4Gt) {
                return resolveHumanSaiyanVariant(character, isMale, "hbuffed", "hbuffed_slim", "hbuffed_fem");
            } else if (formKey.contains("buffed") || formKey.contains("namekianbuffed")) {
                return resolveHumanSaiyanVariant(character, isMale, "hbuffed", "hbuffed_slim", "hbuffed_fem");
            } else if (formKey.contains("4arms")) {
                return resolveHumanSaiyanVariant(character, isMale, "h4arms", "h4armsslim", "h4armsfem");
            }
            return isMale ? HUMAN_MODEL : MAJIN_SLIM_MODEL;
        }

        // Order matters: the janemba variants are checked first. Majin ultra picks hbuffed or
        // hbuffed_fem by gender alone, skipping the body-type and slim lookup used for humans.
        // Body type 2 switches a male from the majin frame to the human one.
        if (raceName.equals("majin")) {
            if (formKey.contains("janembasuper")) return dmzRaceModel("janemba_super");
            if (formKey.contains("janembaimperfect")) return dmzRaceModel("janemba_imperfect");
            if (formKey.contains("janembafat")) return dmzRaceModel("janemba_fat");
            if (formKey.contains("majinultra")) return dmzRaceModel(isMale ? "hbuffed" : "hbuffed_fem");
            if (formKey.contains("majinsuper") || formKey.contains("majinevil") || formKey.contains("majinkid")) {
                return isMale ? HUMAN_MODEL : MAJIN_SLIM_MODEL;
            }
            if (character.getBodyType() == 2) {
                return isMale ? HUMAN_MODEL : MAJIN_SLIM_MODEL;
            }
            return isMale ? MAJIN_MODEL : MAJIN_SLIM_MODEL;
        }

        if (raceName.equals("namekian")) {
            // Any namekian form containing "buffed" or "orange" uses the male buffed model
            // regardless of gender; every other namekian uses the human frame.
            if (formKey.contains("buffed") || formKey.contains("orange")) return dmzRaceModel("hbuffed");
            return HUMAN_MODEL;
        }

        if (raceName.equals("frostdemon")) {
            // Unlike the other races, the active form wins here and the custom model key is
            // consulted only when the form is empty, "base" or "default". Example: no form and
            // custom "Frost_Demon-FP" gives "frostdemonfp", which selects frostdemon_fp.
            String frostForm = normalizedActiveForm;
            if (frostForm.isEmpty() || frostForm.equals("base") || frostForm.equals("default")) {
                frostForm = modelKey;
            }
            if (frostForm.contains("metalcore")) return dmzRaceModel("frostdemon_metalcore");
            if (frostForm.contains("fifth")) return dmzRaceModel("frostdemon_fifth");
            if (frostForm.contains("second")) return dmzRaceModel("frostdemon_second");
            if (frostForm.contains("third")) return dmzRaceModel("frostdemon_third");
            if (frostForm.contains("fullpower") || frostForm.equals("frostdemonfp") || frostForm.equals("fp")) {
                return dmzRaceModel("frostdemon_fp");
            }
            return FROST_DEMON_MODEL;
        }

        if (raceName.equals("bioandroid")) {
            // Only the raw custom key is examined first, not formKey. "xenofp" is tested before
            // "xeno" and "semi" before "perfect", because each later key is a substring of the
            // earlier match. A custom key of "base" returns the base model without looking at the
            // form.
            if (modelKey.contains("xenofp") || modelKey.contains("xenofinalperfect")) {
                return selectBioAndroidModel(BIO_ANDROID_XENO_FP_MODEL);
            }
            if (modelKey.contains("xeno")) {
                return selectBioAndroidModel(BIO_ANDROID_XENO_MODEL);
            }
            if (modelKey.contains("ultra")) {
                return selectBioAndroidModel(BIO_ANDROID_ULTRA_MODEL);
            }
            if (modelKey.contains("semiperfect") || modelKey.contains("semi")) {
                return selectBioAndroidModel(BIO_ANDROID_SEMI_MODEL);
            }
            if (modelKey.contains("perfect")) {
                return selectBioAndroidModel(BIO_ANDROID_PERFECT_MODEL);
            }
            if (modelKey.contains("base")) {
                return BIO_ANDROID_MODEL;
            }
            // No custom model key matched: fall back to the active form.
            if (normalizedActiveForm.contains("xenofp")) {
                return selectBioAndroidModel(BIO_ANDROID_XENO_FP_MODEL);
            }
            if (normalizedActiveForm.contains("xeno")) {
                return selectBioAndroidModel(BIO_ANDROID_XENO_MODEL);
            }
            if (normalizedActiveForm.contains("ultra")) {
                return selectBioAndroidModel(BIO_ANDROID_ULTRA_MODEL);
            }
            if (normalizedActiveForm.contains("semiperfect")) {
                return selectBioAndroidModel(BIO_ANDROID_SEMI_MODEL);
            }
            // Any remaining non-empty, non-"base" active form falls to the perfect model, provided
            // hasActiveForm reports true.
            if (character.hasActiveForm() && !normalizedActiveForm.isEmpty() && !normalizedActiveForm.equals("base")) {
                return selectBioAndroidModel(BIO_ANDROID_PERFECT_MODEL);
            }
            return BIO_ANDROID_MODEL;
        }

        // Unrecognised race, fall back to the gender based default
        if (!isMale) return MAJIN_SLIM_MODEL;
        return HUMAN_MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(CompanionEntity companion) {
        return NULL_TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(CompanionEntity companion) {
        return MOVEMENT_ANIMATION;
    }

    @Override
    public ResourceLocation[] getAnimationResourceFallbacks(CompanionEntity companion) {
        return ANIMATION_FALLBACKS;
    }

    @Override
    public void setCustomAnimations(CompanionEntity companion, long instanceId, AnimationState<CompanionEntity> animationState) {
        super.setCustomAnimations(companion, instanceId, animationState);

        // Head rotation reads the waist and root rotations as they stand after the superclass
        // call, before the root bone is repositioned below.
        applyDMZHeadRotation(animationState);
        resetGrowthProportions();
        applyBoobScale(companion);
        applyRitualDonorPose(companion);

        CoreGeoBone root = getAnimationProcessor().getBone("root");
        if (root != null) {
            // Root height is always reset to zero. Horizontal offsets are kept only while flying
            // or fusion dancing, and only when the companion is neither furniture-sitting nor
            // flagged by m_20159_.
            root.setPosY(0.0f);
            if (companion.isFurnitureSitting() || companion.m_20159_()
                    || (!companion.isFlying() && !companion.isFusionDancing())) {
                root.setPosX(0.0f);
                root.setPosZ(0.0f);
            }
        }
        // Runs last, so its root height and leg angles override everything set above.
        applyVehiclePassengerPose(companion);
    }

    /**
     * Pins the root bone and bends the legs into a seated pose while the companion
     * sits on furniture or rides a supported passenger vehicle.
     */
    private void applyVehiclePassengerPose(CompanionEntity companion) {
        boolean furnitureSitting = companion.isFurnitureSitting();
        // The vehicle pose needs three things: m_20159_ is true, m_20202_ is non-null, and
        // CompanionBedSitting accepts that entity as a passenger vehicle.
        boolean vanillaVehiclePassenger = companion.m_20159_()
                && companion.m_20202_() != null
                && CompanionBedSitting.isSupportedPassengerVehicle(companion.m_20202_());
        if (!furnitureSitting && !vanillaVehiclePassenger) return;

        CoreGeoBone root = getAnimationProcessor().getBone("root");
        if (root != null) {
            root.setPosX(0.0f);
            // Furniture sitting takes precedence when both conditions hold, keeping the root at
            // height 0; vehicle riding lifts it to 3.0.
            root.setPosY(furnitureSitting ? 0.0f : 3.0f);
            root.setPosZ(0.0f);
            root.setRotX(0.0f);
            root.setRotZ(0.0f);
        }

        // Put both legs in the same compact seated bend
        CoreGeoBone rightLeg = getAnimationProcessor().getBone("right_leg");
        if (rightLeg != null) {
            // About 81 degrees of bend at the hip. The legs' Y values are equal and opposite, so
            // the pose stays symmetric.
            rightLeg.setRotX(1.42f);
            rightLeg.setRotY(0.08f);
            rightLeg.setRotZ(0.0f);
        }
        CoreGeoBone leftLeg = getAnimationProcessor().getBone("left_leg");
        if (leftLeg != null) {
            leftLeg.setRotX(1.42f);
            leftLeg.setRotY(-0.08f);
            leftLeg.setRotZ(0.0f);
        }
    }

    /**
     * Raises both arms forward while the companion's custom name marks it as a
     * ritual ki donor.
     */
    private void applyRitualDonorPose(CompanionEntity companion) {
        // The pose triggers only when m_7770_ returns a name whose text starts with the exact
        // prefix shown; any other name or null leaves the arms to the animation.
        if (companion.m_7770_() == null) return;
        if (!companion.m_7770_().getString().startsWith("DMZC Ritual Ki / ")) return;

        // Hold both arms forward in a ki-gathering pose
        CoreGeoBone rightArm = getAnimationProcessor().getBone("right_arm");
        if (rightArm != null) {
            // About 83 degrees forward, with mirrored Y offsets of 0.12 radians on the two arms.
            rightArm.setRotX(1.45f);
            rightArm.setRotY(-0.12f);
            rightArm.setRotZ(0.0f);
        }
        CoreGeoBone leftArm = getAnimationProcessor().getBone("left_arm");
        if (leftArm != null) {
            leftArm.setRotX(1.45f);
            leftArm.setRotY(0.12f);
            leftArm.setRotZ(0.0f);
        }
    }

    /**
     * Rotates the head bone to follow the entity's look direction,
     * using the `headPitch` and `netHeadYaw` data provided by Geckolib via EntityModelData.
     *
     * Subtracts the rotations of the waist and root bones so they do not stack
     * on top of the head rotation. Pitch is clamped to ±90°.
     */
    private void applyDMZHeadRotation(AnimationState<CompanionEntity> animationState) {
        CoreGeoBone head = getAnimationProcessor().getBone("head");
        if (head == null) return;


        // Without entity model data the head keeps whatever rotation the animation gave it.
        EntityModelData modelData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
        if (modelData == null) return;


        CoreGeoBone waist = getAnimationProcessor().getBone("waist");
        CoreGeoBone root = getAnimationProcessor().getBone("root");

        final float DEG_TO_RAD = (float) (Math.PI / 180.0);


        // Both angles arrive in degrees and bone rotations take radians; 30 degrees becomes about
        // 0.5236.
        float desiredPitch = modelData.headPitch() * DEG_TO_RAD;
        float desiredYaw = modelData.netHeadYaw() * DEG_TO_RAD;


        // A missing waist or root bone contributes zero. Example: pitch 30 degrees with waist rotX
        // 0.2 and root rotX 0 sets head rotX to about 0.3236. Yaw gets the same subtraction but no
        // range limit.
        float waistRotX = waist != null ? waist.getRotX() : 0f;
        float waistRotY = waist != null ? waist.getRotY() : 0f;
        float rootRotX = root != null ? root.getRotX() : 0f;
        float rootRotY = root != null ? root.getRotY() : 0f;


        head.setRotX(Mth.m_14036_(
                desiredPitch - waistRotX - rootRotX,
                -((float) Math.PI / 2f),
                ((float) Math.PI / 2f)
        ));
        head.setRotY(desiredYaw - waistRotY - rootRotY);
    }

    /**
     * Resets the head bone to its default scale.
     */
    private void applyGrowthProportions(CompanionEntity companion) {
        resetGrowthProportions();
    }

    public void resetGrowthProportions() {
        // Called every frame from setCustomAnimations; it does nothing when the geometry has no
        // head bone.
        CoreGeoBone head = getAnimationProcessor().getBone("head");
        if (head == null) return;
        head.setScaleX(1.0f);
        head.setScaleY(1.0f);
        head.setScaleZ(1.0f);
    }

    /**
     * Applies the character's boob scale to the "boobas" bone if the companion is female
     * or has body type 1; otherwise the bone keeps scale 1.
     */
    private void applyBoobScale(CompanionEntity companion) {
        CoreGeoBone boobas = getAnimationProcessor().getBone("boobas");
        if (boobas == null) return;

        Character character = companion.getCompanionCharacter();
        if (character == null) return;

        String gender = character.getGender();
        // Body type 1 counts as female even when the gender says male.
        boolean isFemale = "female".equalsIgnoreCase(gender) || character.getBodyType() == 1;
        // Non-female companions get 1.0, which makes all three factors below exactly 1.
        float boobScale = isFemale ? Mth.m_14036_(character.getBoobScale(), 0.75f, 1.25f) : 1.0f;

        // Each axis scales the deviation from 1 by its own weight. Example: boobScale 1.2 gives sx
        // 1.03, sy 1.06 and sz 1.28; boobScale 0.8 gives 0.97, 0.94 and 0.72.
        float sx = 1.0f + (boobScale - 1.0f) * 0.15f; // Less side-to-side
        float sy = 1.0f + (boobScale - 1.0f) * 0.3f;  // Less for up down
        float sz = 1.0f + (boobScale - 1.0f) * 1.4f;  // Most growth goes forward

        boobas.setScaleX(sx);
        boobas.setScaleY(sy);
        boobas.setScaleZ(sz);
    }
}
