/*
 * Creates village residents and keeps them up to date, driven by the server tick. Every 160th tick
 * it refreshes each recorded village's attack state. Then, for each online player, it reconciles
 * tagged resident companions within 64 blocks: home, wandering, body type, armor, base power and
 * growth. If a village structure near the player has no record yet, it spawns a roster and stores
 * it. Every eighth pass it may start timed attacks and notify players who discovered the village.
 * The static counters carry timing between ticks, and VillageResidentData holds the persistent
 * village records and discoveries.
 */
package com.galrinor.events;

import com.galrinor.config.VillageCompanionConfig;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.registry.ModEntities;
import com.galrinor.world.VillageResidentData;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.RaceStatsConfig;
import com.dragonminez.common.hair.HairManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VillageResidentEvents {

    /**
     * Persistent-data keys on each resident: a boolean flag that initializeLoadedResidents filters
     * on, and the string id of the village the resident belongs to.
     */
    private static final String RESIDENT = "DMZVillageResident";
    private static final String VILLAGE = "DMZVillageId";
    /**
     * RACES and WEIGHTS are parallel by index, and rollRace subtracts the weights in turn from a
     * roll of 0..99. The two arrays must have the same length, and the weights must total 100 for
     * every roll to land on a race.
     */
    private static final String[] RACES = {"human","namekian","majin","frostdemon","bioandroid","glind","saiyan"};
    // Pesos de raza para residentes de pueblos (suman 100).
    private static final int[] WEIGHTS = {22,18,17,17,15,8,3};

    /**
     * One personality is drawn uniformly per resident and written both to the entity's persistent
     * data and to its member record.
     */
    private static final String[] PERSONALITIES = {"Friendly", "Shy", "Prideful", "Hotheaded", "Calm", "Playful"};

    /**
     * randomName picks from these pools by race, and any unmatched race uses the human pool. Draws
     * are independent, so two residents of one village can share a name.
     */
    private static final String[] HUMAN_NAMES = {
            "Kairo", "Lena", "Tavi", "Juno", "Ren", "Nila", "Arin", "Daro", "Vela", "Mira",
            "Kenji", "Haru", "Akira", "Rina", "Yumi", "Tatsu", "Sora", "Mika", "Junpei", "Hiro",
            "Nori", "Emi", "Kaito", "Aiko", "Daru", "Joas", "Bunta", "Kob", "Trough", "Pop",
            "June", "Nana", "Sunda", "Lizzie", "Pants", "Cala", "Renso", "Mako", "Talia", "Kiana",
            "Jora", "Venn", "Tori", "Kenta"
    };

    private static final String[] SAIYAN_NAMES = {
            "Kale", "Brocol", "Radis", "Parsnip", "Turna", "Cabba", "Rutab", "Karela", "Beeta", "Charda",
            "Leeka", "Celeri", "Okra", "Toma", "Rukko", "Cabar", "Parsa", "Zukini", "Bokara", "Taton",
            "Rota", "Nappael", "Celra", "Rutaba", "Kress", "Peppra", "Okara", "Daikon", "Mato", "Kayle",
            "Matoto", "Quash", "Gherk", "Leeck", "Parseri", "Seri", "Sallot", "Sabi", "Robi", "Karotta",
            "Tarba", "Cresson", "Raddo", "Pekka", "Vekko", "Gineka", "Brusso", "Cauli"
    };

    private static final String[] NAMEKIAN_NAMES = {
            "Nailo", "Denden", "Picora", "Tambur", "Nerudo", "Saonel", "Slugo", "Kata", "Pikon", "Cymbal",
            "Kargo", "Zuron", "Piron", "Doremu", "Karino", "Murei", "Pokan", "Naruki", "Rukon", "Tazeno",
            "Gelmu", "Noro", "Pikkaru", "Doron", "Kuramu", "Toguro", "Kon", "Paella", "Pikkan", "Pika",
            "Stropo", "Korrin", "Tamber", "Namu", "Soren", "Kuru", "Dairo", "Melko", "Zanin", "Pallo",
            "Motari", "Kuron", "Daran", "Rello"
    };

    private static final String[] MAJIN_NAMES = {"Buu", "Fuu", "Suu", "Duu", "Guu", "Yuu", "Zuu", "Ruu", "Tuu", "Muu"};

    private static final String[] FROST_NAMES = {
            "Kold", "Frost", "Chill", "Glacia", "Sleet", "Flurry", "Hail", "Brizzar", "Blizz", "Cryo",
            "Rime", "Icicle", "Glacius", "Frizon", "Kryo", "Hailor", "Frosten", "Glazia", "Blizzar",
            "Coldra", "Vryce", "Nival", "Icero", "Shiver", "Boreal", "Cryon", "Nippy", "Freze", "Arctic",
            "Kool", "Chilly", "Poola", "Celsius", "Gelid", "Friza", "Frozone", "Kreez", "Cryzar",
            "Snowl", "Iskara", "Glacel", "Frisson", "Vortex", "Nivor", "Rimek", "Koldra"
    };

    private static final String[] BIOANDROID_NAMES = {
            "Cellor", "Vexis", "Zygon", "Nexel", "Cytor", "Nucleo", "Virox", "Morpho", "Cellix", "Bio-7",
            "Vexel", "Genome", "Synex", "Xenocell", "Karyon", "Bio-12", "Genor", "Cytex", "Nexis",
            "Evolon", "Bio-21", "Helix", "Cellon", "Xenor", "Karyx", "Cytane", "Biomor", "Helion",
            "Zellix", "Biotrix", "Nucleon", "Genex", "Syntor", "Cellvex", "Mytosis", "Ceryx", "Morphix",
            "Genevo", "Zycell", "Cytron", "Helixa", "Nextron"
    };

    private static final String[] GLIND_NAMES = {
            "Shin", "Kiru", "Zamas", "Ruma", "Soru", "Miro", "Kaisu", "Neru", "Eryon", "Vaelis",
            "Orien", "Seryn", "Lumiel", "Kaelis", "Auren", "Zayel", "Yorin", "Elion", "Miriel", "Thalen",
            "Saelis", "Veyron", "Aelith", "Kaishen", "Zoriel", "Esrin", "Maviel", "Raikon", "Seren",
            "Vairo", "Aluren", "Nirel", "Vorin", "Kelion", "Yavren", "Zirel", "Mahen", "Aris", "Elorin",
            "Zarin", "Eriel", "Lorin", "Aevon"
    };

    /**
     * randomSkin uses HUMAN_SKIN for both human and saiyan residents, while the eye and hair
     * palettes are shared by every race through pick.
     */
    private static final String[] HUMAN_SKIN = {"#F6D0B1", "#E7B58F", "#D99B73", "#C7835D", "#B06C49", "#925238", "#713C2D", "#512B24"};
    private static final String[] EYE_COLORS = {"#171717", "#3C2415", "#704214", "#315A82", "#3D784B", "#7564A8", "#9B3434"};
    private static final String[] HAIR_COLORS = {"#17120F", "#2C211B", "#56351F", "#7A4A28", "#B87932", "#D7C06A", "#EAEAEA", "#7B274D", "#3D4C8F", "#6B3A8E"};

    /**
     * Passed to startVillageAttack as the attack length; 180,000 ms is three minutes of wall-clock
     * time, because all timing here uses System.currentTimeMillis rather than game ticks.
     */
    private static final long ATTACK_DURATION_MS = 180_000L;      // 3 minutos
    /**
     * ticks counts server ticks toward the next 160-tick pass, and eventTicks counts passes toward
     * the next event roll; neither is saved, so both restart at zero when the class is loaded.
     */
    private static int ticks;
    private static int eventTicks;

    private VillageResidentEvents() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Skipping the START phase makes the counter advance once per server tick rather than
        // twice.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        // Crear/asegurar una vez cada 8s.
        if (++ticks < 160) return;
        // The pass runs when ticks reaches 160, which is every 160th tick, about 8 seconds at 20
        // ticks per second.
        ticks = 0;
        VillageResidentData data = VillageResidentData.get(event.getServer());
        // One wall-clock timestamp is shared by the attack checks below and by
        // triggerVillageEvents, so the whole pass uses the same time.
        long now = System.currentTimeMillis();

        for (String villageId : data.villageIds()) {
            // When village events are turned off, any attack still active is ended with the reason
            // "Cancelled" instead of being left to run out.
            if (!VillageCompanionConfig.VILLAGE_EVENTS.get()) {
                if (data.isVillageUnderAttack(villageId, now))
                    data.resolveVillageAttack(villageId, "Cancelled");
                continue;
            }
            // Mantiene el estado de ataque al día.
            data.isVillageUnderAttack(villageId, now);
        }

        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            ServerLevel level = player.m_284548_();
            // Residents are reconciled before the village lookup, so ones near the player are kept
            // current even when no village start is found in the sampled area.
            initializeLoadedResidents(level, player.m_20183_());
            StructureStart village = findVillage(level, player.m_20183_());
            if (village == null) continue;
            BlockPos anchor = village.m_73601_().m_162394_();
            // The id joins the dimension key with the structure start's chunk coordinates, for
            // example "minecraft:overworld:12:-5". A player anywhere in the village therefore
            // yields the same id as long as the same start is found.
            String id = level.m_46472_().m_135782_() + ":" + village.m_163625_().f_45578_ + ":" + village.m_163625_().f_45579_;
            // A roster is created only the first time an id is seen and only while resident spawns
            // are enabled. discover still runs when createVillage stored nothing, because no
            // resident could be spawned.
            if (!data.contains(id) && VillageCompanionConfig.RESIDENT_SPAWNS.get())
                createVillage(level, data, id, anchor);
            data.discover(player.m_20148_(), id);
        }

        // Event rolls happen on every eighth pass: 8 × 160 = 1280 ticks, about 64 seconds at 20
        // ticks per second.
        if (++eventTicks >= 8) {
            eventTicks = 0;
            if (VillageCompanionConfig.VILLAGE_EVENTS.get()) triggerVillageEvents(event.getServer(), data, now);
        }
    }

    /** Probabilidad baja: inicia un ataque aleatorio y avisa a quienes descubrieron el pueblo. */
    private static void triggerVillageEvents(MinecraftServer server, VillageResidentData data, long now) {
        // The overworld's random source drives attack rolls for villages in every dimension.
        RandomSource random = server.m_129783_().f_46441_;
        for (String villageId : data.villageIds()) {
            // A village already under attack gets no new roll, so at most one attack runs per
            // village at a time.
            if (data.isVillageUnderAttack(villageId, now)) continue;
            // Each idle village has an 8% chance per roll, about one attack per 12 rolls, or
            // roughly every 13 minutes on average.
            if (random.m_188503_(100) < 8) {
                String type = "Village Defense";
                // Players are notified only if startVillageAttack accepted the attack, and each
                // player sees the village name that getVillageName returns for them.
                if (data.startVillageAttack(villageId, type, now, ATTACK_DURATION_MS)) {
                    for (ServerPlayer player : server.m_6846_().m_11314_()) {
                        if (data.isDiscovered(player.m_20148_(), villageId)) {
                            String name = data.getVillageName(player.m_20148_(), villageId);
                            player.m_5661_(Component.m_237113_(name + " is under attack!"), false);
                        }
                    }
                }
            }
        }
    }

    private static void initializeLoadedResidents(ServerLevel level, BlockPos center) {
        // The player's block box is inflated by 64 on every side, so the scan covers a cube 129
        // blocks across.
        AABB range = new AABB(center).m_82400_(64.0);
        // Only companions carrying the RESIDENT flag set in createVillage are touched, so owned
        // companions are left alone.
        for (CompanionEntity companion : level.m_6443_(CompanionEntity.class, range,
                entity -> entity.getPersistentData().m_128471_(RESIDENT))) {
            if (!companion.hasHome()) companion.setHomeToCurrentPosition();
            // A resident flagged as rescuing keeps its current mode, so this pass does not push it
            // back into wandering.
            if (!companion.isWandering() && !companion.getPersistentData().m_128471_("DMZVillageRescuing"))
                companion.setWandering(true);
            var character = companion.getCompanionCharacter();
            // A human or saiyan with body type 0 gets type 1 or 2, the same range randomCharacter
            // uses. The change is saved back through character.save() so it persists.
            if (character != null && isPlayerSkinRace(character.getRace()) && character.getBodyType() == 0) {
                character.setBodyType(1 + level.f_46441_.m_188503_(2));
                companion.setCompanionCharacterData(character.save());
            }
            // Only empty slots are filled, so armor already on the resident stays, and later
            // passes add nothing once all three slots are worn.
            equipVillageArmor(companion, level.f_46441_);
            initializeVillageStrength(companion);
            updateVillageGrowth(companion, level);
            companion.limitVillageDefensiveStats(
                    VillageCompanionConfig.MAX_DEFENSE_OFFENSE_RATIO.get());
        }
    }

    /**
     * Rolls a persistent base battle power once, raises the resident toward it, and records
     * whether it got close enough. With a minimum of 100 and a maximum of 300, the bound is 300 −
     * 100 + 1 = 201, giving a base of 100..300. If the maximum is below the minimum, the bound
     * becomes 1 and the base equals the minimum. Rescaling happens only when current power is
     * under 98% of the base. The flag is then set to whether the result reached 90% of the base,
     * and it is recomputed on every pass.
     */
    private static void initializeVillageStrength(CompanionEntity companion) {
        // Dead residents keep whatever flag they had, which also keeps updateVillageGrowth from
        // running for them.
        if (companion.isCompanionDead()) return;
        CompoundTag data = companion.getPersistentData();
        double current = Math.max(1D,
                companion.getCompanionStats().getBattlePowerExact(companion.getCompanionCharacter()));
        if (!data.m_128441_("DMZVillageBaseBP")) {
            data.m_128347_("DMZVillageBaseBP", VillageCompanionConfig.BASE_MIN_BP.get() +
                    companion.m_217043_().m_188503_(Math.max(1,
                            Math.max(VillageCompanionConfig.BASE_MIN_BP.get(), VillageCompanionConfig.BASE_MAX_BP.get())
                                    - VillageCompanionConfig.BASE_MIN_BP.get() + 1)));
        }
        double target = data.m_128459_("DMZVillageBaseBP");
        if (current < target * 0.98)
            companion.scaleEncounterAllyToBattlePower(target);
        double actual = Math.max(1D,
                companion.getCompanionStats().getBattlePowerExact(companion.getCompanionCharacter()));
        data.m_128379_("DMZVillageStrengthInitialized", actual >= target * 0.9);
    }

    /**
     * Grows a resident's battle power toward a ceiling set by the strongest nearby player, or
     * scales it down if it is above that ceiling. The timestamp is written before any early
     * return, so time spent dead, knocked out, sparring or targeting something adds nothing to the
     * next delta. The first call only sets the timestamp, because lastUpdate is still 0 and growth
     * is skipped.
     */
    private static void updateVillageGrowth(CompanionEntity companion, ServerLevel level) {
        CompoundTag data = companion.getPersistentData();
        long now = System.currentTimeMillis();
        long lastUpdate = data.m_128454_("DMZVillageGrowthUpdatedAt");
        data.m_128356_("DMZVillageGrowthUpdatedAt", now);
        // Solo crece fuera de combate y sparring; ese tiempo no se cuenta.
        if (companion.isCompanionDead() || companion.isKnockedOut()
                || !data.m_128471_("DMZVillageStrengthInitialized")
                || companion.isSparring() || companion.m_5448_() != null) return;
        // Covers residents that reached growth without a rolled base, using their present battle
        // power with a floor of 1.
        if (!data.m_128441_("DMZVillageBaseBP"))
            data.m_128347_("DMZVillageBaseBP", Math.max(1D, companion.getCompanionBattlePower()));
        double baseBP = Math.max(1D, data.m_128459_("DMZVillageBaseBP"));
        // With player scaling off, residents stay at their base, and no active time accumulates.
        if (!VillageCompanionConfig.PLAYER_SCALING.get()) return;

        // Usa el jugador más fuerte a 128 bloques o menos del aldeano.
        double strongestNearbyPlayer = 0D;
        for (ServerPlayer player : level.m_6907_()) {
            // 16384 is 128 squared, compared against the squared distance so no square root is
            // needed.
            if (player.m_20280_(companion) > 16384D) continue;
            // A one-element array lets the lambda write the result, since a local captured by a
            // lambda must be effectively final.
            double[] power = {0D};
            StatsProvider.get(StatsCapability.INSTANCE, player)
                    .ifPresent(stats -> power[0] = stats.getBattlePowerExact());
            // NaN or infinite battle power values are ignored so they cannot become the ceiling.
            if (Double.isFinite(power[0]))
                strongestNearbyPlayer = Math.max(strongestNearbyPlayer, power[0]);
        }
        // With no player nearby, or only players at zero power, the resident is neither grown nor
        // scaled down.
        if (strongestNearbyPlayer <= 0D) return;
        // The ceiling never drops below the base. With a base of 500, a strongest player at 2000
        // and a ratio of 0.5, the ceiling is 1000.
        double ceiling = Math.max(baseBP,
                strongestNearbyPlayer * VillageCompanionConfig.PLAYER_BP_CAP_RATIO.get());

        // Reajusta residentes que superan el límite.
        double current = companion.getCompanionBattlePower();
        // A 1% margin avoids rescaling for tiny overshoots. The health fraction is kept, so a
        // resident at 30/60 whose maximum becomes 40 is set to 20, and health never goes below 1.
        if (current > ceiling * 1.01) {
            float healthFraction = companion.m_21233_() > 0 ? companion.m_21223_() / companion.m_21233_() : 1.0F;
            companion.scaleEncounterAllyToBattlePower(ceiling);
            companion.m_21153_(Math.max(1F, companion.m_21233_() * Math.min(1F, healthFraction)));
            return;
        }

        // No growth is credited on the first call, or if the clock moved backwards since the last
        // update.
        if (lastUpdate == 0L || lastUpdate > now) return;
        // Each pass credits at most one minute, so a long gap while the resident was unloaded or
        // far from players counts as 60 s. The total is capped at 360,000,000 ms, which is 100
        // hours.
        long activeMs = Math.min(60000L, now - lastUpdate);
        activeMs = Math.min(360_000_000L,
                data.m_128454_("DMZVillageGrowthActiveMs") + activeMs);
        data.m_128356_("DMZVillageGrowthActiveMs", activeMs);

        // Crecimiento lineal según las horas activas, limitado al techo.
        double activeHours = activeMs / 3_600_000D;
        // With a rate of 1.0, growth is 2.5% of the gap per active hour, reaching the ceiling
        // after 40 hours. With a base of 500, a ceiling of 1000 and 10 hours, the fraction is 0.25
        // and the target is 625.
        double growthFraction = Math.min(1D,
                0.025D * activeHours * VillageCompanionConfig.PLAYER_SCALING_RATE.get());
        double target = baseBP + Math.max(0D, ceiling - baseBP) * growthFraction;
        // Growth is applied only when the target beats current power by more than 0.2%, and it is
        // clamped to the ceiling while keeping the health fraction.
        if (target > current * 1.002) {
            float healthFraction = companion.m_21233_() > 0 ? companion.m_21223_() / companion.m_21233_() : 1.0F;
            companion.scaleEncounterAllyToBattlePower(Math.min(ceiling, target));
            companion.m_21153_(Math.max(1F, companion.m_21233_() * Math.min(1F, healthFraction)));
        }
    }

    /**
     * Samples a 7×7 grid at the player's height, offset −48..48 in steps of 16 blocks. Samples in
     * unloaded chunks are skipped, with chunk coordinates taken by shifting right 4. The first
     * valid village structure start found at a sample is returned, or null if none is found.
     */
    private static StructureStart findVillage(ServerLevel level, BlockPos center) {
        for (int dx = -48; dx <= 48; dx += 16) {
            for (int dz = -48; dz <= 48; dz += 16) {
                BlockPos sample = center.m_7918_(dx, 0, dz);
                if (!level.m_7232_(sample.m_123341_() >> 4, sample.m_123343_() >> 4)) continue;
                StructureStart start = level.m_215010_().m_220491_(sample, StructureTags.f_215889_);
                if (start != null && start.m_73603_()) return start;
            }
        }
        return null;
    }

    /**
     * A village is focused with a 12% chance, and then every resident has the one rolled race. The
     * count is MIN + nextInt(MAX − MIN + 1), so 3 and 6 give 3..6 residents. Mixed villages reroll
     * up to 20 times to avoid repeating a race, then fall back to firstUnused. Once all seven
     * races are used, that fallback returns "human", so the eighth resident and later ones are all
     * human. The record is stored only if at least one resident actually spawned.
     */
    private static void createVillage(ServerLevel level, VillageResidentData data, String id, BlockPos anchor) {
        RandomSource random = level.f_46441_;
        boolean focused = random.m_188503_(100) < 12;
        String focusRace = focused ? rollRace(random) : "";
        int count = VillageCompanionConfig.MIN_RESIDENTS.get() +
                random.m_188503_(Math.max(1, VillageCompanionConfig.MAX_RESIDENTS.get() - VillageCompanionConfig.MIN_RESIDENTS.get() + 1));
        List<String> races = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            if (!focused) {
                int tries = 0;
                String race;
                do { race = rollRace(random); } while (races.contains(race) && ++tries < 20);
                if (races.contains(race)) race = firstUnused(races);
                races.add(race);
            } else {
                races.add(focusRace);
            }
        }

        // The village record starts with a generic name and with no attack or history. The anchor
        // is the structure's bounding-box center.
        CompoundTag record = new CompoundTag();
        record.m_128359_("Name", "Village");
        record.m_128359_("VillageType", focused ? focusRace : "mixed");
        record.m_128359_("Dimension", level.m_46472_().m_135782_().toString());
        record.m_128405_("X", anchor.m_123341_());
        record.m_128405_("Y", anchor.m_123342_());
        record.m_128405_("Z", anchor.m_123343_());
        record.m_128379_("Focused", focused);
        record.m_128359_("FocusRace", focusRace);
        record.m_128379_("UnderAttack", false);
        record.m_128359_("AttackType", "");
        record.m_128356_("AttackEndsAt", 0L);
        record.m_128365_("History", new ListTag());

        ListTag members = new ListTag();
        for (String race : races) {
            CompanionEntity entity = ModEntities.COMPANION.get().m_20615_(level);
            if (entity == null) continue;

            com.dragonminez.common.stats.character.Character character = randomCharacter(race, random);
            entity.setCompanionCharacterData(character.save());
            entity.setOwnerUUID(null);
            // No owner is set, and the entity is marked persistence-required so it is not
            // despawned like an ordinary mob.
            entity.m_21530_();
            // Se crean libres; su base es el lugar donde aparecieron en el pueblo.
            entity.setStaying(false);
            String name = randomName(race, random);
            entity.m_6593_(Component.m_237113_(name));
            entity.m_20340_(true);
            String personality = PERSONALITIES[random.m_188503_(PERSONALITIES.length)];
            // The flags are set before spawning so that later initializeLoadedResidents passes
            // find this resident.
            entity.getPersistentData().m_128379_(RESIDENT, true);
            entity.getPersistentData().m_128359_(VILLAGE, id);
            entity.getPersistentData().m_128359_("DMZPersonality", personality);

            BlockPos at = findGround(level, anchor, random);
            // A resident with no ground spot in 30 tries is dropped, and the village ends up with
            // fewer members than rolled.
            if (at == null) continue;
            // The position is centered on the block with a random yaw, and home is set only after
            // the move, so it marks the spawn spot.
            entity.m_7678_(at.m_123341_() + .5, at.m_123342_(), at.m_123343_() + .5, random.m_188501_() * 360F, 0F);
            entity.setHomeToCurrentPosition();
            entity.setWandering(true);
            equipVillageArmor(entity, random);
            // Techniques and the member entry are added only for entities the level accepted, so a
            // rejected spawn leaves no record.
            if (!level.m_7967_(entity)) continue;
            assignVillageCombatTechniques(entity, random);

            CompoundTag member = new CompoundTag();
            member.m_128362_("Uuid", entity.m_20148_());
            member.m_128359_("Name", name);
            member.m_128359_("Race", race);
            member.m_128359_("Class", safeClassName(character.getCharacterClass()));
            member.m_128359_("Personality", personality);
            members.add(member);
        }

        // When no resident spawned, nothing is stored, so the same id is tried again on a later
        // pass while a player is nearby.
        if (members.isEmpty()) return;
        record.m_128365_("Residents", members);
        data.putVillage(id, record);
    }

    /**
     * Fills only the empty chest, legs and feet slots. For each one it collects armor registered
     * under the "dragonminez" namespace that fits the slot, picks one at random, and falls back to
     * fallbackArmor if there is none. A drop chance of 0 means this gear never drops from the
     * resident.
     */
    private static void equipVillageArmor(CompanionEntity companion, RandomSource random) {
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            if (!companion.m_6844_(slot).m_41619_()) continue;
            List<Item> candidates = new ArrayList<>();
            for (Item item : ForgeRegistries.ITEMS.getValues()) {
                if (item instanceof ArmorItem armor && armor.m_40402_() == slot) {
                    ResourceLocation key = ForgeRegistries.ITEMS.getKey(item);
                    if (key != null && "dragonminez".equals(key.m_135827_()))
                        candidates.add(item);
                }
            }
            Item selected = candidates.isEmpty() ? fallbackArmor(slot)
                    : candidates.get(random.m_188503_(candidates.size()));
            companion.m_8061_(slot, new ItemStack(selected));
            companion.m_21409_(slot, 0F);
        }
    }

    /**
     * Gives a fixed vanilla piece for each of the three slots equipVillageArmor passes. The
     * default branch returns the empty item and is not reached from there.
     */
    private static Item fallbackArmor(EquipmentSlot slot) {
        return switch (slot) {
            case CHEST -> Items.f_42408_;
            case LEGS -> Items.f_42462_;
            case FEET -> Items.f_42463_;
            default -> Items.f_41852_;
        };
    }

    private static String randomName(String race, RandomSource random) {
        String[] pool = switch (race) {
            case "saiyan" -> SAIYAN_NAMES;
            case "namekian" -> NAMEKIAN_NAMES;
            case "majin" -> MAJIN_NAMES;
            case "frostdemon" -> FROST_NAMES;
            case "bioandroid" -> BIOANDROID_NAMES;
            case "glind" -> GLIND_NAMES;
            default -> HUMAN_NAMES;
        };
        return pool[random.m_188503_(pool.length)];
    }

    /**
     * Each channel is 48 + nextInt(208), which is 48..255, so no channel is darker than 0x30. An
     * example result is "#30FF7A".
     */
    private static String randomColor(RandomSource random) {
        return String.format("#%02X%02X%02X", 48 + random.m_188503_(208), 48 + random.m_188503_(208), 48 + random.m_188503_(208));
    }

    /**
     * Human and saiyan share the HUMAN_SKIN palette, and the other listed races have fixed
     * palettes. An unlisted race gets the fallback, which is the config's default color.
     */
    private static String randomSkin(String race, RandomSource random, String fallback) {
        if ("human".equals(race) || "saiyan".equals(race)) return HUMAN_SKIN[random.m_188503_(HUMAN_SKIN.length)];
        String[] palette = switch (race) {
            case "namekian" -> new String[]{"#64AF41", "#3D913B", "#7AC455", "#2E7834", "#9ABA64"};
            case "majin" -> new String[]{"#F49CCD", "#E77BB5", "#CA6AC7", "#8B73DE", "#7AC8D7", "#F1A4A4"};
            case "frostdemon" -> new String[]{"#D2E5EE", "#B6C8E8", "#DCC9E9", "#C8D7DC", "#BBAFCF"};
            case "bioandroid" -> new String[]{"#7BAB57", "#4E8E57", "#A9B879", "#78985E", "#589A8C"};
            case "glind" -> new String[]{"#C9AFD2", "#A7C2DF", "#D3C3A0", "#B9D4B7", "#DDADC2"};
            default -> new String[]{fallback};
        };
        return palette[random.m_188503_(palette.length)];
    }

    private static String pick(String[] pool, RandomSource random) {
        return pool[random.m_188503_(pool.length)];
    }

    /**
     * The roll is reduced by each weight until it goes negative. For example, 45 → 23 → 5 → −12
     * selects "majin". The final "human" is reached only if the weights total less than 100.
     */
    private static String rollRace(RandomSource random) {
        int n = random.m_188503_(100);
        for (int i = 0; i < RACES.length; i++) {
            n -= WEIGHTS[i];
            if (n < 0) return RACES[i];
        }
        return "human";
    }

    /**
     * Returns the first race, in RACES order, not yet chosen, or "human" once all seven are taken.
     */
    private static String firstUnused(List<String> selected) {
        for (String race : RACES) if (!selected.contains(race)) return race;
        return "human";
    }

    /**
     * Makes 30 attempts at x and z within ±19 of the anchor (nextInt(39) − 19), skipping unloaded
     * chunks. It uses the heightmap top that ignores leaves, and requires that point to be within
     * 28 blocks vertically of the anchor. The spot and the block above it must both be air, which
     * gives a two-block-tall space, and null is returned if every attempt fails.
     */
    private static BlockPos findGround(ServerLevel level, BlockPos anchor, RandomSource random) {
        for (int attempt = 0; attempt < 30; attempt++) {
            int x = anchor.m_123341_() + random.m_188503_(39) - 19;
            int z = anchor.m_123343_() + random.m_188503_(39) - 19;
            if (!level.m_7232_(x >> 4, z >> 4)) continue;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            if (Math.abs(y - anchor.m_123342_()) <= 28 && level.m_8055_(pos).m_60795_()
                    && level.m_8055_(pos.m_7494_()).m_60795_()) return pos;
        }
        return null;
    }

    /**
     * The check ignores case, unlike the exact matches in randomSkin and randomCharacter.
     */
    private static boolean isPlayerSkinRace(String race) {
        return "human".equalsIgnoreCase(race) || "saiyan".equalsIgnoreCase(race);
    }
    /**
     * Draws 2 or 3 distinct beam techniques from the first pool, removing each pick so none
     * repeats. It then adds exactly one of five close-combat techniques and syncs the stats
     * afterward.
     */
    private static void assignVillageCombatTechniques(CompanionEntity resident, RandomSource random) {
        List<String> pool = new ArrayList<>(List.of("masenko", "kamehameha", "galick_gun",
                "death_beam", "kienzan", "makkanko", "burning_attack", "big_bang", "sokidan"));
        int count = 2 + random.m_188503_(2);
        for (int i = 0; i < count && !pool.isEmpty(); i++)
            resident.getCompanionStats().unlockKiTechnique(pool.remove(random.m_188503_(pool.size())));
        resident.getCompanionStats().unlockKiTechnique(List.of("meteor", "wolf_fang",
                "kaioken_attack", "deadly_dance", "super_god_fist").get(random.m_188503_(5)));
        resident.syncCompanionStats();
    }

    /**
     * Builds a random appearance and class for a race. If the race has no character config, only
     * race, gender, tail and class are set. Human and saiyan residents use one skin color for all
     * three body colors, while other races roll each color separately. Hair uses a random preset
     * when the hair manager allows it, limited to the first 3 for majin. Otherwise a random head
     * bone from the config is chosen, with the same majin limit.
     */
    private static com.dragonminez.common.stats.character.Character randomCharacter(String race, RandomSource random) {
        com.dragonminez.common.stats.character.Character character = new com.dragonminez.common.stats.character.Character();
        character.setRace(race);
        RaceCharacterConfig config = ConfigManager.getRaceCharacter(race);
        if (config != null) {
            String skin = randomSkin(race, random, config.getDefaultBodyColor());
            character.setBodyColor(skin);
            character.setBodyColor2(isPlayerSkinRace(race) ? skin :
                    randomSkin(race, random, config.getDefaultBodyColor2()));
            character.setBodyColor3(isPlayerSkinRace(race) ? skin :
                    randomSkin(race, random, config.getDefaultBodyColor3()));
            character.setHairColor(pick(HAIR_COLORS, random));
            String eyeColor = pick(EYE_COLORS, random);
            character.setEye1Color(eyeColor);
            character.setEye2Color(eyeColor);
            character.setAuraColor(randomColor(random));

            // Human and saiyan get body type 1 or 2, while other races take the config default.
            character.setBodyType(isPlayerSkinRace(race) ? 1 + random.m_188503_(2)
                    : config.getDefaultBodyType().intValue());
            character.setHairId(config.getDefaultHairType());
            character.setEyesType(random.m_188503_(3));
            character.setNoseType(random.m_188503_(3));
            character.setMouthType(random.m_188503_(3));
            character.setTattooType(random.m_188503_(3));
            if (HairManager.canUseHair(character) && HairManager.getPresetCount() > 0) {
                int available = HairManager.getPresetCount();
                character.setHairId(random.m_188503_("majin".equals(race) ? Math.min(3, available) : available));
                character.setActiveHeadBone("hair");
                character.setRenderHairBase(true);
            } else if (config.getHeadBones() != null && config.getHeadBones().length > 0) {
                int options = "majin".equals(race) ? Math.min(3, config.getHeadBones().length)
                    : config.getHeadBones().length;
                character.setActiveHeadBone(config.getHeadBones()[random.m_188503_(options)]);
            }
        }
        if (character.canHaveGender())
            character.setGender(random.m_188499_() ? "male" : "female");
        // Only saiyans can get a tail, with a 50% chance.
        character.setHasSaiyanTail("saiyan".equals(race) && random.m_188499_());

        RaceStatsConfig stats = ConfigManager.getRaceStats(race);
        // A class is drawn uniformly from the race's configured classes. If there are none, the
        // class stays unset, and safeClassName later reports it as "Warrior".
        if (stats != null && stats.getAllClasses() != null && !stats.getAllClasses().isEmpty()) {
            List<String> classes = new ArrayList<>(stats.getAllClasses());
            character.setCharacterClass(classes.get(random.m_188503_(classes.size())));
        }
        return character;
    }

    /**
     * Turns a class id into a display name. For example, "super_warrior" becomes "super warrior"
     * and then "Super Warrior". A null or blank value, or one with no letters left after
     * splitting, yields "Warrior".
     */
    private static String safeClassName(String raw) {
        if (raw == null || raw.isBlank()) return "Warrior";
        String normalized = raw.replace('_', ' ').trim().toLowerCase(Locale.ROOT);
        String[] pieces = normalized.split("\\s+");
        StringBuilder builder = new StringBuilder();
        for (String piece : pieces) {
            if (piece.isBlank()) continue;
            if (!builder.isEmpty()) builder.append(' ');
            builder.append(Character.toUpperCase(piece.charAt(0))).append(piece.substring(1));
        }
        return builder.isEmpty() ? "Warrior" : builder.toString();
    }

}
