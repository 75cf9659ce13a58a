package com.galrinor.faction;

import com.galrinor.entity.CompanionEntity;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FactionRecurringContinuity {
    /**
     * These are the slots that are both captured and restored, so snapshot and restore use the
     * same key names.
     */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND
    };

    private FactionRecurringContinuity() {
    }

    /**
     * Looks up the member's own UUID in every server level, and counts it only when that entity is
     * a companion without the projection flag.
     */
    public static boolean originalIsLoaded(ServerLevel serverLevel, UUID original) {
        for (ServerLevel level : serverLevel.m_7654_().m_129785_()) {
            Entity entity = level.m_8791_(original);
            if (entity instanceof CompanionEntity && !entity.getPersistentData().m_128471_("DMZFactionRecurringProjection")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when either the real member is loaded or some projection in any level names it
     * as DMZFactionOriginalMember; the second check walks every entity in every level.
     */
    public static boolean isPresent(ServerLevel serverLevel, UUID original) {
        if (originalIsLoaded(serverLevel, original)) {
            return true;
        }
        for (ServerLevel level : serverLevel.m_7654_().m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof CompanionEntity proxy
                        && proxy.getPersistentData().m_128471_("DMZFactionRecurringProjection")
                        && proxy.getPersistentData().m_128403_("DMZFactionOriginalMember")
                        && original.equals(proxy.getPersistentData().m_128342_("DMZFactionOriginalMember"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs in this order: gear, saved stats, combat loadouts, Ki techniques, a stat sync, then the
     * transformation choice. The ServerLevel cast needs the companion to belong to a server level.
     */
    public static void restore(CompanionEntity companion, CompoundTag profile, ServerPlayer player) {
        CompoundTag equipment = profile.m_128469_("RecurringEquipment");
        for (EquipmentSlot slot : SLOTS) {
            String key = slot.m_20751_();
            // Only slots stored as compound tags are filled, and slots missing from the snapshot
            // keep whatever the companion already holds.
            if (equipment.m_128425_(key, 10)) {
                companion.m_8061_(slot, ItemStack.m_41712_(equipment.m_128469_(key)));
            }
        }
        if (profile.m_128425_("Stats", 10)) {
            // The stats load from a copy of the profile tag, so the companion does not share the
            // profile's tag.
            companion.getCompanionStats().load(profile.m_128469_("Stats").m_6426_());
            companion.syncCompanionStats();
        }
        FactionCombatLoadouts.ensure(companion, (ServerLevel) companion.m_9236_());
        // If the profile has no saved techniques, the companion's own DMZFactionKiTechniques list
        // is used instead, and that list is then written back unchanged.
        ListTag knownTechniques = profile.m_128437_("RecurringTechniques", 8);
        if (knownTechniques.isEmpty()) {
            knownTechniques = companion.getPersistentData().m_128437_("DMZFactionKiTechniques", 8);
        }
        for (int i = 0; i < knownTechniques.size(); i++) {
            companion.getCompanionStats().unlockKiTechnique(knownTechniques.m_128778_(i));
        }
        companion.getPersistentData().m_128365_("DMZFactionKiTechniques", knownTechniques.m_6426_());
        // The loadout flag is true only when at least one technique was applied; an empty list
        // leaves it false.
        companion.getPersistentData().m_128379_("DMZFactionKiLoadoutAssigned", !knownTechniques.isEmpty());
        companion.syncCompanionStats();
        configureTransformation(companion, player);
    }

    /**
     * Returns without writing anything when the companion's race has no forms, when the player has
     * no stats capability, or when none of the player's forms qualify.
     */
    private static void configureTransformation(CompanionEntity companion, ServerPlayer player) {
        String race = companion.getCompanionCharacter().getRaceName();
        Map<String, FormConfig> races = ConfigManager.getAllFormsForRace(race);
        if (races == null || races.isEmpty()) {
            return;
        }
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            // Highest unlock level among the player's own unlocked forms caps the companion's form.
            int cap = -1;
            Map<String, FormConfig> playerRace = ConfigManager.getAllFormsForRace(data.getCharacter().getRaceName());
            if (playerRace != null) {
                for (Map.Entry<String, FormConfig> group : playerRace.entrySet()) {
                    FormConfig config = group.getValue();
                    // A form group counts toward the cap only when it has a form type and the
                    // player's matching skill level is above zero.
                    if (config == null || config.getFormType() == null) {
                        continue;
                    }
                    String skill = TransformationsHelper.getSkillNameForType(config.getFormType());
                    if (data.getSkills().getSkillLevel(skill) <= 0) {
                        continue;
                    }
                    for (FormConfig.FormData form : TransformationsHelper.getUnlockedForms(
                            data, data.getCharacter().getRaceName(), group.getKey())) {
                        if (form == null || excluded(group.getKey(), form.getName())) {
                            continue;
                        }
                        cap = Math.max(cap, form.getUnlockOnSkillLevel());
                    }
                }
            }
            // With cap still at -1, the player has no qualifying unlocked form, so the companion
            // gets no transformation.
            if (cap < 0) {
                return;
            }
            String selectedGroup = "";
            String selectedForm = "";
            int selectedLevel = -1;
            for (Map.Entry<String, FormConfig> group : races.entrySet()) {
                FormConfig config = group.getValue();
                if (config == null || config.getForms() == null) {
                    continue;
                }
                for (FormConfig.FormData form : config.getForms().values()) {
                    if (form == null || excluded(group.getKey(), form.getName())) {
                        continue;
                    }
                    // A negative unlock level counts as 0. Example: a cap of 25 with companion
                    // forms at 0, 20 and 30 selects the form at 20.
                    int requiredLevel = Math.max(0, form.getUnlockOnSkillLevel());
                    // The strict greater-than keeps the first form seen at a given level, so map
                    // iteration order breaks ties.
                    if (requiredLevel <= cap && requiredLevel > selectedLevel) {
                        selectedGroup = group.getKey();
                        selectedForm = form.getName();
                        selectedLevel = requiredLevel;
                    }
                }
            }
            // These tags set up a one-shot transformation for an encounter fight tied to this
            // player; TransformUsed starts false.
            if (!selectedGroup.isBlank()) {
                CompoundTag encounter = companion.getPersistentData();
                encounter.m_128359_("DMZEncounterTransformGroup", selectedGroup);
                encounter.m_128359_("DMZEncounterTransformForm", selectedForm);
                encounter.m_128379_("DMZEncounterTransformUsed", false);
                encounter.m_128379_("DMZEncounterFightActive", true);
                encounter.m_128362_("DMZEncounterOwner", player.m_20148_());
            }
        });
    }

    /**
     * The identity string is built before the null check, so a null form gives the text "null"
     * rather than an exception, and the method still returns true. Example: group "Saiyan" with
     * form "Oozaru" becomes "saiyan oozaru" and is excluded.
     */
    private static boolean excluded(String group, String form) {
        String identity = (group + " " + form).toLowerCase(Locale.ROOT);
        return form == null || form.isBlank()
                || identity.contains("oozaru")
                || identity.contains("greatape")
                || identity.contains("great_ape");
    }

    @SubscribeEvent
    public static void snapshot(LivingEvent.LivingTickEvent event) {
        // The handler works only on server-side companions whose tick count is a multiple of 200.
        if (!(event.getEntity() instanceof CompanionEntity companion)
                || !(companion.m_9236_() instanceof ServerLevel serverLevel)
                || companion.f_19797_ % 200 != 0) {
            return;
        }
        CompoundTag data = companion.getPersistentData();
        // Only real members with a faction id are captured; projections are skipped so they never
        // overwrite the original's profile.
        if (!data.m_128471_("DMZFactionMember") || data.m_128471_("DMZFactionRecurringProjection")
                || !data.m_128403_("DMZFactionId")) {
            return;
        }
        FactionPopulation population = FactionPopulation.get(serverLevel);
        // If the population has no profile for this faction and entity id, nothing is saved.
        CompoundTag profile = population.memberProfile(data.m_128342_("DMZFactionId"), companion.m_20148_());
        if (profile == null) {
            return;
        }
        CompoundTag equipment = new CompoundTag();
        // Empty slots are left out, so after a slot is emptied that slot drops out of the next
        // snapshot entirely.
        for (EquipmentSlot slot : SLOTS) {
            if (!companion.m_6844_(slot).m_41619_()) {
                equipment.m_128365_(slot.m_20751_(), companion.m_6844_(slot).m_41739_(new CompoundTag()));
            }
        }
        profile.m_128365_("RecurringEquipment", equipment);
        profile.m_128365_("RecurringTechniques", data.m_128437_("DMZFactionKiTechniques", 8).m_6426_());
        profile.m_128365_("Stats", companion.getCompanionStats().save());
        profile.m_128347_("BattlePower", companion.getCompanionBattlePower());
        // Signals the population that a profile changed after the in-place edits above.
        population.m_77762_();
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        FactionPopulation population = FactionPopulation.get(serverLevel);
        if (event.getEntity() instanceof CompanionEntity companion) {
            CompoundTag data = companion.getPersistentData();
            // The loss is recorded only for a projection, and DMZRecurringBattleRecorded stops a
            // second death event for the same entity from counting twice.
            if (data.m_128471_("DMZFactionRecurringProjection") && data.m_128403_("DMZFactionId")
                    && data.m_128403_("DMZFactionOriginalMember") && !data.m_128471_("DMZRecurringBattleRecorded")) {
                data.m_128379_("DMZRecurringBattleRecorded", true);
                UUID faction = data.m_128342_("DMZFactionId");
                UUID original = data.m_128342_("DMZFactionOriginalMember");
                population.recordBattle(faction, original, false, serverLevel.m_46467_());
                population.recordMemberActivity(faction, original, "Defeated during recurring encounter",
                        data.m_128461_("DMZFactionName"), serverLevel.m_46467_());
                // A personal encounter is also logged when the projection records which player it
                // was sent to.
                if (data.m_128403_("DMZFactionRecurringPlayer")) {
                    population.recordPersonalEncounter(faction, original, data.m_128342_("DMZFactionRecurringPlayer"),
                            "Defeated during a recurring encounter", serverLevel.m_46467_());
                }
            }
        }
        // This is checked separately from the victim branch above, so a projection killing another
        // projection records both a win and a loss.
        if (event.getSource().m_7639_() instanceof CompanionEntity victor) {
            CompoundTag data = victor.getPersistentData();
            if (data.m_128471_("DMZFactionRecurringProjection")
                    && data.m_128403_("DMZFactionOriginalMember") && data.m_128403_("DMZFactionId")) {
                population.recordBattle(data.m_128342_("DMZFactionId"),
                        data.m_128342_("DMZFactionOriginalMember"), true, serverLevel.m_46467_());
            }
        }
    }
}
