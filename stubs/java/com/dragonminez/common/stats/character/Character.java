// Stand-in for DragonMineZ's Character (race, class, appearance, hair and forms of a player or companion).
package com.dragonminez.common.stats.character;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairStyleSlot;
import com.dragonminez.common.stats.extras.FormMasteries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.entity.LivingEntity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Character {
    private String race = "human";
    private String characterClass = "warrior";
    private String gender = "male";
    private boolean hasSaiyanTail;
    private String bodyColor = "#F2C8A0", bodyColor2 = "#F2C8A0", bodyColor3 = "#F2C8A0";
    private int bodyType, eyesType, noseType, mouthType, tattooType, hairId;
    private String eye1Color = "#101010", eye2Color = "#101010", hairColor = "#101010", auraColor = "#FFFFFF";
    private boolean aura3D;
    private String aura3DType = "smooth";
    private String activeHeadBone = "head";
    private boolean renderHairBase = true;
    private boolean armored = true;
    private float boobScale = 1.0F;
    private final EnumMap<HairStyleSlot, CustomHair> hairStyles = new EnumMap<>(HairStyleSlot.class);
    private String activeFormGroup = "", activeForm = "", activeStackFormGroup = "", activeStackForm = "";
    private String selectedFormGroup = "", selectedForm = "", selectedStackFormGroup = "", selectedStackForm = "";
    private String previousFormGroup = "", previousForm = "";
    private final FormMasteries formMasteries = new FormMasteries();
    private final FormMasteries stackFormMasteries = new FormMasteries();
    private final FormsUsedBefore formsUsedBefore = new FormsUsedBefore();

    public Character() {
        for (HairStyleSlot slot : HairStyleSlot.values()) hairStyles.put(slot, new CustomHair());
    }

    // race / class
    public String getRace() { return race; }
    public String getRaceName() { return race; }
    public void setRace(String race) { this.race = race == null ? "" : race.toLowerCase(Locale.ROOT); }
    public String getCharacterClass() { return characterClass; }
    public void setCharacterClass(String characterClass) { this.characterClass = characterClass == null ? "" : characterClass; }
    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }
    public boolean canHaveGender() {
        RaceCharacterConfig cfg = ConfigManager.getRaceCharacter(race);
        return cfg != null && cfg.getHasGender();
    }
    public boolean isHasSaiyanTail() { return hasSaiyanTail; }
    public void setHasSaiyanTail(boolean hasSaiyanTail) { this.hasSaiyanTail = hasSaiyanTail; }

    // look
    public String getBodyColor() { return bodyColor; }
    public void setBodyColor(String c) { bodyColor = c; }
    public String getBodyColor2() { return bodyColor2; }
    public void setBodyColor2(String c) { bodyColor2 = c; }
    public String getBodyColor3() { return bodyColor3; }
    public void setBodyColor3(String c) { bodyColor3 = c; }
    public int getBodyType() { return bodyType; }
    public void setBodyType(int bodyType) { this.bodyType = bodyType; }
    public int getEyesType() { return eyesType; }
    public void setEyesType(int eyesType) { this.eyesType = eyesType; }
    public String getEye1Color() { return eye1Color; }
    public void setEye1Color(String c) { eye1Color = c; }
    public String getEye2Color() { return eye2Color; }
    public void setEye2Color(String c) { eye2Color = c; }
    public void setNoseType(int noseType) { this.noseType = noseType; }
    public void setMouthType(int mouthType) { this.mouthType = mouthType; }
    public void setTattooType(int tattooType) { this.tattooType = tattooType; }
    public String getAuraColor() { return auraColor; }
    public void setAuraColor(String auraColor) { this.auraColor = auraColor; }
    public boolean isAura3D() { return aura3D; }
    public void setAura3D(boolean aura3D) { this.aura3D = aura3D; }
    public String getAura3DType() { return aura3DType; }
    public void setAura3DType(String aura3DType) { this.aura3DType = aura3DType; }
    public float getBoobScale() { return boobScale; }
    public boolean getArmored() { return armored; }

    public float[] getRgbAuraColor() { return hexToRgb(auraColor); }

    /** Aura colour of the active form (or stack form) when it names one, else the character's own. */
    public float[] getActiveRgbAuraColor() {
        FormConfig.FormData data = getActiveFormData();
        if (data != null && data.getAuraColor() != null) return hexToRgb(data.getAuraColor());
        data = getActiveStackFormData();
        if (data != null && data.getAuraColor() != null) return hexToRgb(data.getAuraColor());
        return getRgbAuraColor();
    }

    static float[] hexToRgb(String hex) {
        int rgb = 0xFFFFFF;
        if (hex != null && !hex.isBlank()) {
            try {
                rgb = Integer.parseInt(hex.trim().replace("#", ""), 16);
            } catch (NumberFormatException ignored) {
            }
        }
        return new float[]{((rgb >> 16) & 0xFF) / 255F, ((rgb >> 8) & 0xFF) / 255F, (rgb & 0xFF) / 255F};
    }

    /** The active form's custom model when it has one, else the race id. */
    public String getRenderLogicKey() {
        if (isOozaruCached()) return "oozaru";
        String custom = getResolvedCustomModel();
        return custom == null || custom.isEmpty() ? race : custom;
    }

    public String getResolvedCustomModel() {
        FormConfig.FormData data = getActiveFormData();
        if (data != null && data.getCustomModel() != null) return data.getCustomModel();
        data = getActiveStackFormData();
        return data != null && data.getCustomModel() != null ? data.getCustomModel() : "";
    }

    public Float[] getResolvedModelScaling() {
        FormConfig.FormData data = getActiveFormData();
        if (data != null && data.getModelScaling() != null) return data.getModelScaling().clone();
        data = getActiveStackFormData();
        if (data != null && data.getModelScaling() != null) return data.getModelScaling().clone();
        return new Float[]{1.0F, 1.0F, 1.0F};
    }

    public boolean isOozaruCached() {
        String form = activeForm == null ? "" : activeForm.toLowerCase(Locale.ROOT).replace("_", "");
        return form.equals("oozaru") || form.equals("goldenoozaru");
    }

    // hair
    public int getHairId() { return hairId; }
    public void setHairId(int hairId) { this.hairId = hairId; }
    public String getHairColor() { return hairColor; }
    public void setHairColor(String hairColor) { this.hairColor = hairColor; }
    public void setActiveHeadBone(String bone) { this.activeHeadBone = bone; }
    public boolean isRenderHairBase() { return renderHairBase; }
    public void setRenderHairBase(boolean renderHairBase) { this.renderHairBase = renderHairBase; }
    public CustomHair getHairBase() { return hairStyles.get(HairStyleSlot.BASE); }
    public CustomHair getHairStyle(HairStyleSlot slot) { return hairStyles.get(slot); }
    public void setHairStyle(HairStyleSlot slot, CustomHair hair) { hairStyles.put(slot, hair == null ? new CustomHair() : hair); }

    // forms
    public boolean hasActiveForm() { return !activeFormGroup.isEmpty() && !activeForm.isEmpty(); }
    public String getActiveForm() { return activeForm; }
    public String getActiveFormGroup() { return activeFormGroup; }

    public FormConfig.FormData getActiveFormData() {
        if (!hasActiveForm()) return null;
        FormConfig cfg = ConfigManager.getFormGroup(race, activeFormGroup);
        return cfg == null ? null : cfg.getForm(activeForm);
    }

    public void setActiveForm(String group, String form) {
        if (hasActiveForm()) {
            previousFormGroup = activeFormGroup;
            previousForm = activeForm;
        }
        activeFormGroup = group == null ? "" : group;
        activeForm = form == null ? "" : form;
        if (hasActiveForm()) formsUsedBefore.putForm(activeFormGroup, activeForm);
    }

    public void clearActiveForm() { setActiveForm("", ""); }

    /** Leaves the form; health above the entity's (now lower) maximum is cut back to it. */
    public void clearActiveForm(LivingEntity entity) {
        clearActiveForm();
        if (entity != null && entity.m_21223_() > entity.m_21233_()) entity.m_21153_(entity.m_21233_());
    }

    public boolean hasActiveStackForm() { return !activeStackFormGroup.isEmpty() && !activeStackForm.isEmpty(); }

    public FormConfig.FormData getActiveStackFormData() {
        if (!hasActiveStackForm()) return null;
        FormConfig cfg = ConfigManager.getStackFormGroup(activeStackFormGroup);
        return cfg == null ? null : cfg.getForm(activeStackForm);
    }

    public void setActiveStackForm(String group, String form) {
        activeStackFormGroup = group == null ? "" : group;
        activeStackForm = form == null ? "" : form;
    }

    public void clearActiveStackForm() { setActiveStackForm("", ""); }

    public void setSelectedForm(String s) { selectedForm = s == null ? "" : s; }
    public void setSelectedFormGroup(String s) { selectedFormGroup = s == null ? "" : s; }
    public void setSelectedStackForm(String s) { selectedStackForm = s == null ? "" : s; }
    public void setSelectedStackFormGroup(String s) { selectedStackFormGroup = s == null ? "" : s; }

    public FormMasteries getFormMasteries() { return formMasteries; }
    public FormMasteries getStackFormMasteries() { return stackFormMasteries; }

    /** Adds mastery to a form, capped at the form's configured maximum. */
    public void gainMastery(String group, String form, double amount) {
        FormConfig cfg = ConfigManager.getFormGroup(race, group);
        FormConfig.FormData data = cfg == null ? null : cfg.getForm(form);
        double max = data != null && data.getMaxMastery() != null ? data.getMaxMastery() : 100.0;
        FormMasteries target = ConfigManager.getStackFormGroup(group) != null
                && !ConfigManager.getAllFormsForRace(race).containsKey(group) ? stackFormMasteries : formMasteries;
        target.setMastery(group, form, target.getMastery(group, form) + amount, max);
    }

    public FormsUsedBefore getFormsUsedBefore() { return formsUsedBefore; }
    public void clearPreviousFormRecord() { previousFormGroup = ""; previousForm = ""; }

    /** Which forms of each group the character has used before. */
    public static class FormsUsedBefore {
        private final Map<String, Set<String>> groups = new LinkedHashMap<>();

        public Set<String> getFormGroup(String group) {
            return groups.computeIfAbsent(group == null ? "" : group, g -> new LinkedHashSet<>());
        }

        public void putForm(String group, String form) { getFormGroup(group).add(form); }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            groups.forEach((group, forms) -> {
                ListTag list = new ListTag();
                for (String f : forms) list.add(StringTag.m_129297_(f));
                tag.m_128365_(group, list);
            });
            return tag;
        }

        void load(CompoundTag tag) {
            groups.clear();
            for (String group : tag.m_128431_()) {
                ListTag list = tag.m_128437_(group, 8);
                for (int i = 0; i < list.size(); i++) putForm(group, list.m_128778_(i));
            }
        }
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Race", race);
        t.m_128359_("Class", characterClass);
        t.m_128359_("Gender", gender == null ? "" : gender);
        t.m_128379_("SaiyanTail", hasSaiyanTail);
        t.m_128359_("BodyColor", str(bodyColor));
        t.m_128359_("BodyColor2", str(bodyColor2));
        t.m_128359_("BodyColor3", str(bodyColor3));
        t.m_128405_("BodyType", bodyType);
        t.m_128405_("EyesType", eyesType);
        t.m_128405_("NoseType", noseType);
        t.m_128405_("MouthType", mouthType);
        t.m_128405_("TattooType", tattooType);
        t.m_128405_("HairId", hairId);
        t.m_128359_("Eye1Color", str(eye1Color));
        t.m_128359_("Eye2Color", str(eye2Color));
        t.m_128359_("HairColor", str(hairColor));
        t.m_128359_("AuraColor", str(auraColor));
        t.m_128379_("Aura3D", aura3D);
        t.m_128359_("Aura3DType", str(aura3DType));
        t.m_128359_("HeadBone", str(activeHeadBone));
        t.m_128379_("RenderHairBase", renderHairBase);
        t.m_128379_("Armored", armored);
        t.m_128350_("BoobScale", boobScale);
        CompoundTag hair = new CompoundTag();
        hairStyles.forEach((slot, h) -> hair.m_128365_(slot.name(), h.save()));
        t.m_128365_("Hair", hair);
        t.m_128359_("ActiveFormGroup", activeFormGroup);
        t.m_128359_("ActiveForm", activeForm);
        t.m_128359_("ActiveStackFormGroup", activeStackFormGroup);
        t.m_128359_("ActiveStackForm", activeStackForm);
        t.m_128359_("SelectedFormGroup", selectedFormGroup);
        t.m_128359_("SelectedForm", selectedForm);
        t.m_128359_("SelectedStackFormGroup", selectedStackFormGroup);
        t.m_128359_("SelectedStackForm", selectedStackForm);
        t.m_128359_("PreviousFormGroup", previousFormGroup);
        t.m_128359_("PreviousForm", previousForm);
        t.m_128365_("FormMasteries", formMasteries.save());
        t.m_128365_("StackFormMasteries", stackFormMasteries.save());
        t.m_128365_("FormsUsedBefore", formsUsedBefore.save());
        return t;
    }

    public void load(CompoundTag t) {
        if (t == null) return;
        race = t.m_128461_("Race");
        characterClass = t.m_128461_("Class");
        gender = t.m_128461_("Gender");
        hasSaiyanTail = t.m_128471_("SaiyanTail");
        bodyColor = t.m_128461_("BodyColor");
        bodyColor2 = t.m_128461_("BodyColor2");
        bodyColor3 = t.m_128461_("BodyColor3");
        bodyType = t.m_128451_("BodyType");
        eyesType = t.m_128451_("EyesType");
        noseType = t.m_128451_("NoseType");
        mouthType = t.m_128451_("MouthType");
        tattooType = t.m_128451_("TattooType");
        hairId = t.m_128451_("HairId");
        eye1Color = t.m_128461_("Eye1Color");
        eye2Color = t.m_128461_("Eye2Color");
        hairColor = t.m_128461_("HairColor");
        auraColor = t.m_128461_("AuraColor");
        aura3D = t.m_128471_("Aura3D");
        aura3DType = t.m_128461_("Aura3DType");
        activeHeadBone = t.m_128461_("HeadBone");
        renderHairBase = !t.m_128441_("RenderHairBase") || t.m_128471_("RenderHairBase");
        armored = !t.m_128441_("Armored") || t.m_128471_("Armored");
        boobScale = t.m_128441_("BoobScale") ? t.m_128457_("BoobScale") : 1.0F;
        CompoundTag hair = t.m_128469_("Hair");
        for (HairStyleSlot slot : HairStyleSlot.values()) {
            CustomHair h = new CustomHair();
            if (hair.m_128441_(slot.name())) h.load(hair.m_128469_(slot.name()));
            hairStyles.put(slot, h);
        }
        activeFormGroup = t.m_128461_("ActiveFormGroup");
        activeForm = t.m_128461_("ActiveForm");
        activeStackFormGroup = t.m_128461_("ActiveStackFormGroup");
        activeStackForm = t.m_128461_("ActiveStackForm");
        selectedFormGroup = t.m_128461_("SelectedFormGroup");
        selectedForm = t.m_128461_("SelectedForm");
        selectedStackFormGroup = t.m_128461_("SelectedStackFormGroup");
        selectedStackForm = t.m_128461_("SelectedStackForm");
        previousFormGroup = t.m_128461_("PreviousFormGroup");
        previousForm = t.m_128461_("PreviousForm");
        formMasteries.load(t.m_128469_("FormMasteries"));
        stackFormMasteries.load(t.m_128469_("StackFormMasteries"));
        formsUsedBefore.load(t.m_128469_("FormsUsedBefore"));
    }

    private static String str(String s) { return s == null ? "" : s; }
}
