/*
 * Adds an operator-only /dmzc ritual command that stages a Saiyan God Ritual for the calling
 * player. It spawns five temporary Saiyan companion donors on a ring around the player. A
 * server-tick handler then moves each active ritual through gather, channel, lift and glow phases
 * and finally switches the player into the configured god form. Rituals live in a static map keyed
 * by player UUID: start adds an entry, and finish or cancel remove it together with the donors.
 * Cancellation restores the ki-charge and aura flags that were captured when channeling began.
 */
package com.galrinor.command;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.registry.ModEntities;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.hair.HairManager;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.GodRitualHelper;
import com.dragonminez.server.events.players.GodRitualService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DMZCRitualCommand {
    /**
     * Persistent-data key that marks an entity as a temporary ritual donor; configureDonor writes
     * it as true.
     */
    private static final String TAG = "dmzcTemporaryRitualDonor";
    /**
     * Pool of random donor display names; the chosen name is followed by the donor's 1-based
     * index.
     */
    private static final String[] NAMES = {"Akira","Boru","Cera","Daro","Eira","Koro","Lira","Naro","Raku","Sora"};
    /**
     * Active rituals keyed by player UUID; start refuses a player who is already present, so each
     * player has at most one ritual.
     */
    private static final Map<UUID, Ritual> ACTIVE = new HashMap<>();

    /**
     * Per-player ritual state. The arrays run parallel to donors: index i holds donor i's spawn
     * point, ring slot and facing yaw. ticks counts processed server ticks and selects the current
     * phase in tick.
     */
    private static final class Ritual {
        final UUID playerId;
        final Vec3 center;
        final List<CompanionEntity> donors;
        final Vec3[] startPositions;
        final Vec3[] slots;
        final float[] angles;
        /**
         * Dimension id captured at start; tick cancels the ritual as soon as the player's current
         * dimension string differs.
         */
        final String dimension;
        int ticks;
        /**
         * Set on the first tick after channeling to the player's Y and Y plus the configured lift
         * height; the lift and glow phases read them.
         */
        double liftStart;
        double liftEnd;
        /**
         * True from the first channel tick until restoreAura runs; it stops the flags being
         * captured twice or restored when never captured.
         */
        boolean auraCaptured;
        boolean previousChargingKi;
        boolean previousAuraActive;
        Ritual(ServerPlayer player, List<CompanionEntity> donors, Vec3[] starts, Vec3[] slots, float[] angles) {
            this.playerId = player.m_20148_();
            // Ring centre is the player's position when the command runs; the player is pinned
            // back here during channel, lift and glow.
            this.center = player.m_20182_();
            this.donors = donors;
            this.startPositions = starts;
            this.slots = slots;
            this.angles = angles;
            this.dimension = player.m_9236_().m_46472_().m_135782_().toString();
        }
    }

    private DMZCRitualCommand() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        var dispatcher = event.getDispatcher();
        dispatcher.register(Commands
                .m_82127_("dmzc").then(Commands.m_82127_("ritual")
                .requires(source -> source.m_6761_(2))
                .executes(context -> start(context.getSource()))));
    }

    /**
     * Runs the checks in order and returns 0 with an error message on any refusal, or 1 once all
     * five donors exist and the ritual is registered. Any failure while spawning removes the
     * donors already spawned, so a partial ring never stays behind.
     */
    private static int start(CommandSourceStack source) {
        ServerPlayer player;
        // Fetching the player throws when the command source is not a player, for example the
        // server console.
        try { player = source.m_81375_(); } catch (Exception exception) {
            source.m_81352_(Component.m_237113_("Only a player can perform this ritual."));
            return 0;
        }
        StatsData data = stats(player);
        GeneralServerConfig.GodRitualConfig config = GodRitualHelper.config();
        if (data == null || config == null || GodRitualHelper.formData() == null || !config.getEnabled()) {
            source.m_81352_(Component.m_237113_("The Saiyan God Ritual is unavailable."));
            return 0;
        }
        if (!GodRitualHelper.isSaiyan(data)) {
            source.m_81352_(Component.m_237113_("Only Saiyan players can receive this ritual."));
            return 0;
        }
        // Refuses while the other ritual service holds the player, while this class already tracks
        // them, or while the god form is already active.
        if (GodRitualService.isParticipant(player) || ACTIVE.containsKey(player.m_20148_()) || GodRitualHelper.isActiveForm(data)) {
            source.m_81352_(Component.m_237113_("You are already in a ritual or its transformation."));
            return 0;
        }
        if (data.getStatus().isFused() || data.getStatus().isKnockedDown()) {
            source.m_81352_(Component.m_237113_("You cannot perform a ritual in your current state."));
            return 0;
        }
        // The success message below says "Five", so it must change together with this count.
        int count = 5;
        ServerLevel level = player.m_284548_();
        List<CompanionEntity> donors = new ArrayList<>();
        Vec3[] starts = new Vec3[count], slots = new Vec3[count];
        float[] angles = new float[count];
        double radius = config.getRingRadius();
        // Donors walk in from just outside the ring to evenly spaced slots around the player.
        for (int i = 0; i < count; i++) {
            // Donors are spaced evenly; with five of them, i = 1 sits at 2π/5, which is 72
            // degrees.
            double angle = Math.PI * 2.0 * i / count;
            Vec3 slot = player.m_20182_().m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            // The spawn point lies on the same ray 1.3 blocks further out; with radius 3 the slot
            // is 3 blocks away and the start is 4.3.
            Vec3 start = player.m_20182_().m_82520_(
                    Math.cos(angle) * (radius + 1.3), 0, Math.sin(angle) * (radius + 1.3));
            // The player's own bounding box, shifted by slot minus player position (and likewise
            // for start), must fit without collision at both points; the player's size stands in
            // for the donor's.
            if (!level.m_45756_(player, player.m_20191_().m_82383_(slot.m_82546_(player.m_20182_())))
                    || !level.m_45756_(player, player.m_20191_().m_82383_(start.m_82546_(player.m_20182_())))) {
                removeDonors(donors);
                source.m_81352_(Component.m_237113_("Clear the area around your character before starting the ritual."));
                return 0;
            }
            CompanionEntity donor = ModEntities.COMPANION.get().m_20615_(level);
            if (donor == null) {
                removeDonors(donors);
                source.m_81352_(Component.m_237113_("Unable to create a ritual donor."));
                return 0;
            }
            // Configured before placement and spawning, so the donor enters the world already
            // dressed and named.
            configureDonor(donor, player, i);
            donor.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, player.m_146908_(), 0);
            if (!level.m_7967_(donor)) {
                removeDonors(donors);
                source.m_81352_(Component.m_237113_("Unable to spawn a ritual donor."));
                return 0;
            }
            donors.add(donor);
            starts[i]=start;
            slots[i]=slot;
            // Yaw that makes the donor face the player.
            angles[i]=(float)(Mth.m_14136_(player.m_20189_()-slot.f_82481_,player.m_20185_()-slot.f_82479_)*180/Math.PI)-90f;
        }
        // Registered only after all five donors spawned successfully, so tick never sees a short
        // donor list.
        ACTIVE.put(player.m_20148_(), new Ritual(player, donors, starts, slots, angles));
        // Action charge starts at 0; the channel phase fills it toward 100.
        data.getResources().setActionCharge(0);
        sync(player);
        source.m_288197_(() -> Component.m_237113_("Five Saiyans have assembled for the God Ritual."), false);
        return 1;
    }

    /**
     * Builds a Saiyan character for the donor. Race defaults apply only when the race config
     * exists. Body type, gender, tail and hair preset are random, while hair colour and the super
     * saiyan form are fixed. A random armor set is equipped, then the donor is named and flagged
     * with the owner's UUID.
     */
    private static void configureDonor(CompanionEntity donor, ServerPlayer player, int index) {
        RandomSource random = player.m_217043_();
        com.dragonminez.common.stats.character.Character character = new com.dragonminez.common.stats.character.Character();
        character.setRace("saiyan");
        RaceCharacterConfig defaults = ConfigManager.getRaceCharacter("saiyan");
        if (defaults != null) {
            character.setBodyColor(defaults.getDefaultBodyColor());
            character.setBodyColor2(defaults.getDefaultBodyColor2());
            character.setBodyColor3(defaults.getDefaultBodyColor3());
            // The bound of 2 yields 0 or 1, so the body type is 1 or 2.
            character.setBodyType(1 + random.m_188503_(2));
            character.setEye1Color(defaults.getDefaultEye1Color());
            character.setEye2Color(defaults.getDefaultEye2Color());
            character.setEyesType(defaults.getDefaultEyesType());
            character.setNoseType(defaults.getDefaultNoseType());
            character.setMouthType(defaults.getDefaultMouthType());
        }
        character.setGender(random.m_188499_() ? "male" : "female");
        character.setHasSaiyanTail(random.m_188499_());
        // Hair is set only when presets exist, because a random bound of zero would throw.
        if (HairManager.canUseHair(character) && HairManager.getPresetCount() > 0) {
            character.setHairId(random.m_188503_(HairManager.getPresetCount()));
            character.setActiveHeadBone("hair");
            character.setRenderHairBase(true);
        }
        character.setHairColor("#F9DA53");
        character.setActiveForm("ssgrades","supersaiyan");
        donor.setCompanionCharacterData(character.save().m_6426_());

        // A random index from 0 to 4 picks one of five armor sets; each set must supply a
        // chestplate, leggings and boots, or the lookups below fail.
        Map<ArmorItem.Type, RegistryObject<Item>> armor = switch (random.m_188503_(5)) {
            case 0 -> MainItems.BARDOCK_DBZ_ARMOR;
            case 1 -> MainItems.BARDOCK_SUPER_ARMOR;
            case 2 -> MainItems.RADITZ_ARMOR;
            case 3 -> MainItems.VEGETA_SAIYAN_ARMOR;
            default -> MainItems.VEGETA_Z_ARMOR;
        };
        donor.m_8061_(EquipmentSlot.CHEST, new ItemStack(armor.get(ArmorItem.Type.CHESTPLATE).get()));
        donor.m_8061_(EquipmentSlot.LEGS,  new ItemStack(armor.get(ArmorItem.Type.LEGGINGS).get()));
        donor.m_8061_(EquipmentSlot.FEET,  new ItemStack(armor.get(ArmorItem.Type.BOOTS).get()));
        // The "DMZC Ritual / " prefix is matched by tick when it swaps to the Ki prefix during
        // channeling, so both places must change together.
        donor.m_6593_(Component.m_237113_("DMZC Ritual / "+NAMES[random.m_188503_(NAMES.length)]+" "+(index+1)));
        donor.m_20340_(false);
        donor.setOwnerUUID(null);
        donor.setStaying(true);
        donor.getPersistentData().m_128379_(TAG, true);
        // Stores the owner's UUID alongside the donor flag in persistent data.
        donor.getPersistentData().m_128362_("dmzcRitualOwner", player.m_20148_());
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END||ACTIVE.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        GeneralServerConfig.GodRitualConfig config = GodRitualHelper.config();
        if (server==null||config==null) return;
        for (Ritual ritual : new ArrayList<>(ACTIVE.values())) {
            ServerPlayer player = server.m_6846_().m_11259_(ritual.playerId);
            // Cancels when the player is offline or not alive, has left the ritual's dimension, or
            // any donor is dead or removed.
            if (player==null||!player.m_6084_()||!player.m_9236_().m_46472_().m_135782_().toString().equals(ritual.dimension)
                    ||ritual.donors.stream().anyMatch(donorEntity->!donorEntity.m_6084_()||donorEntity.m_213877_())) { cancel(ritual,player); continue; }
            StatsData data = stats(player);
            if (data==null||!GodRitualHelper.isSaiyan(data)||GodRitualService.isParticipant(player)) { cancel(ritual,player); continue; }
            // Incremented before the phase tests, so the first processed tick is 1.
            ritual.ticks++;
            // Phases in order: gather, channel, lift, glow.
            int gather=20,channel=config.getChannelTicks(),lift=config.getLiftTicks(),glow=config.getGlowInTicks();
            for (int i=0;i<ritual.donors.size();i++){
                CompanionEntity donor=ritual.donors.get(i);
                // Smoothstep easing: at tick 5, t = 0.25 gives 0.15625, and at tick 10, t = 0.5
                // gives 0.5. After gather, donors are pinned to their slots.
                double t=Math.min(1,(double)ritual.ticks/gather);
                double smooth=t*t*(3-2*t);
                Vec3 p=ritual.ticks<=gather?ritual.startPositions[i].m_165921_(ritual.slots[i],smooth):ritual.slots[i];
                // Position and facing are rewritten every tick from the ritual state instead of
                // being left to the entity.
                donor.m_21573_().m_26573_();
                donor.m_20256_(Vec3.f_82478_);
                donor.m_7678_(p.f_82479_,p.f_82480_,p.f_82481_,ritual.angles[i],0);
                donor.m_5616_(ritual.angles[i]);
                donor.m_5618_(ritual.angles[i]);
            }
            // The window is inclusive: ticks gather+1 through gather+channel.
            boolean channeling=ritual.ticks>gather&&ritual.ticks<=gather+channel;
            for (CompanionEntity donor:ritual.donors){
                donor.getPersistentData().m_128379_("dmzcRitualChanneling",channeling);
                // Swaps the name prefix to match the phase. A null name becomes "Saiyan", which
                // matches neither prefix, so it is left unchanged.
                String name=donor.m_7770_()==null?"Saiyan":donor.m_7770_().getString();
                if (channeling&&name.startsWith("DMZC Ritual / ")) {
                    donor.m_6593_(Component.m_237113_(
                            name.replaceFirst("DMZC Ritual / ", "DMZC Ritual Ki / ")));
                } else if (!channeling&&name.startsWith("DMZC Ritual Ki / ")) {
                    donor.m_6593_(Component.m_237113_(
                            name.replaceFirst("DMZC Ritual Ki / ","DMZC Ritual / ")));
                }
            }
            if (channeling) {
                // Captures the player's original ki-charging and aura flags once, on the first
                // channel tick.
                if(!ritual.auraCaptured){
                    ritual.previousChargingKi=data.getStatus().isChargingKi();
                    ritual.previousAuraActive=data.getStatus().isAuraActive();
                    ritual.auraCaptured=true;
                }
                data.getStatus().setChargingKi(true);
                // Applies an unlimited-duration (-1), hidden KICHARGE effect; it is removed
                // afterwards only if the player was not charging before.
                if(!player.m_21023_(MainEffects.KICHARGE.get()))player.m_7292_(new MobEffectInstance(MainEffects.KICHARGE.get(),-1,0,false,false,false));
                // Syncs on the first channel tick and on every fifth tick.
                if(ritual.ticks==gather+1||ritual.ticks%5==0)sync(player);
                if(ritual.ticks%2==0){
                    // Channel progress from 0 to 1. With channel 100 at tick 70, charge is 0.5,
                    // giving 3 + 3 = 6 particles and an x spread of 0.575.
                    double charge=(double)(ritual.ticks-gather)/Math.max(1,channel);
                    Vec3 target=player.m_20182_().m_82520_(0,1.25,0);
                    for(CompanionEntity donor:ritual.donors){
                        Vec3 origin=donor.m_20182_().m_82520_(0,1.5,0);
                        Vec3 direction=target.m_82546_(origin);
                        for(int particle=0;particle<7;particle++){
                            // Seven points along each beam, shifted by ticks % 7, so they advance
                            // along the line; at phase 0 the fractions are 0, 1/7, …, 6/7.
                            double fraction=(particle+(ritual.ticks%7)/7.0)/7.0;
                            Vec3 position=origin.m_82549_(direction.m_82490_(fraction));
                            player.m_284548_().m_8767_(ParticleTypes.f_123810_,position.f_82479_,position.f_82480_,position.f_82481_,1,.025,.025,.025,0);
                        }
                    }
                    player.m_284548_().m_8767_(ParticleTypes.f_123809_,target.f_82479_,target.f_82480_,target.f_82481_,3+(int)(charge*7),.4+charge*.35,.5+charge*.4,.4+charge*.35,.07);
                }
                // A squared distance above 0.36 means more than 0.6 blocks from the centre, which
                // teleports the player back.
                if(player.m_20182_().m_82557_(ritual.center)>0.36)player.f_8906_.m_9774_(ritual.center.f_82479_,ritual.center.f_82480_,ritual.center.f_82481_,player.m_146908_(),player.m_146909_());
                player.m_20256_(Vec3.f_82478_);player.f_19864_=true;player.m_183634_();
                // Percent of channel done, capped at 100. With channel 100 at tick 70, round(50.0)
                // gives 50. It updates every 20 ticks and on the final channel tick.
                if(ritual.ticks%20==0||ritual.ticks==gather+channel)data.getResources().setActionCharge(Math.min(100,(int)Math.round(100.0*(ritual.ticks-gather)/channel)));
                if(ritual.ticks%20==0||ritual.ticks==gather+channel)sync(player);
            } else if(ritual.ticks==gather+channel+1) {
                restoreAura(ritual,data);
                // A player who was already charging before the ritual keeps the effect.
                if(!ritual.previousChargingKi)player.m_21195_(MainEffects.KICHARGE.get());
                sync(player);
                ritual.liftStart=player.m_20186_();ritual.liftEnd=ritual.liftStart+config.getLiftHeight();
                player.m_9236_().m_6263_(null,player.m_20185_(),player.m_20186_(),player.m_20189_(),MainSounds.KI_EXPLOSION_CHARGE.get(),SoundSource.PLAYERS,1f,1.2f);
            }
            if(ritual.ticks>gather+channel&&ritual.ticks<=gather+channel+lift){
                // Ease-out cubic: halfway through the lift, t = 0.5 gives 0.875, so most of the
                // height is gained early. A lift of 0 makes this range empty, so no division by
                // zero happens.
                double t=Math.min(1.0,(double)(ritual.ticks-gather-channel)/lift);
                double eased=1.0-Math.pow(1.0-t,3.0);
                player.f_8906_.m_9774_(ritual.center.f_82479_,Mth.m_14139_(eased,ritual.liftStart,ritual.liftEnd),ritual.center.f_82481_,player.m_146908_(),player.m_146909_());
                player.m_20256_(Vec3.f_82478_);
                player.m_183634_();
            }
            // Stamps the world game time as the glow start on the last lift tick.
            if(ritual.ticks==gather+channel+lift){
                data.getStatus().setGodRitualGlowStart(player.m_9236_().m_46467_());
                sync(player);
            }
            // Holds the player at the top of the lift for the glow phase.
            if(ritual.ticks>gather+channel+lift&&ritual.ticks<=gather+channel+lift+glow){
                player.f_8906_.m_9774_(ritual.center.f_82479_,ritual.liftEnd,ritual.center.f_82481_,player.m_146908_(),player.m_146909_());
                player.m_20256_(Vec3.f_82478_);
                player.m_183634_();
            }
            // Uses >=, so with a glow of 0 finish runs on the last lift tick; it removes the
            // entry, so it fires only once.
            if(ritual.ticks>=gather+channel+lift+glow)finish(ritual,player,data);
        }
    }

    /**
     * Re-reads the config and form and cancels if either is missing. Otherwise it clears the
     * ritual effects and donors, records the form as used, switches to it, sets the god ritual
     * duration and plays the sounds.
     */
    private static void finish(Ritual ritual, ServerPlayer player, StatsData data) {
        var cfg=GodRitualHelper.config();
        FormConfig.FormData form=GodRitualHelper.formData();
        if(cfg==null||form==null){cancel(ritual,player);return;}
        if(!ritual.previousChargingKi)player.m_21195_(MainEffects.KICHARGE.get());
        restoreAura(ritual,data);
        removeDonors(ritual.donors);
        ACTIVE.remove(ritual.playerId);
        com.dragonminez.common.stats.character.Character character=data.getCharacter();
        if(!character.getFormsUsedBefore().getFormGroup(cfg.getGroupName()).contains(form.getName()))
            character.getFormsUsedBefore().putForm(cfg.getGroupName(),form.getName());
        // Multiplier resources are snapshotted before the form switch and passed back after it,
        // bracketing the change.
        float[] resources=data.snapshotMultiplierResources();
        character.clearPreviousFormRecord();
        character.setActiveForm(cfg.getGroupName(),form.getName());
        data.restoreMultiplierGains(player,resources);
        data.getStatus().setGodRitualTicks(cfg.getDurationTicks());
        data.getResources().setActionCharge(0);
        if(!player.m_21023_(MainEffects.TRANSFORMED.get()))
            player.m_7292_(new MobEffectInstance(MainEffects.TRANSFORMED.get(),-1,0,false,false,true));
        player.m_6210_();
        player.m_183634_();
        // Without an active fly skill, the player gets a 160-tick (8-second) hidden vanilla effect
        // after the lift.
        if(!data.getSkills().isSkillActive("fly"))player.m_7292_(new MobEffectInstance(MobEffects.f_19591_,160,0,false,false,false));
        player.m_9236_().m_6263_(null,player.m_20185_(),player.m_20186_(),player.m_20189_(),MainSounds.FUSION.get(),SoundSource.PLAYERS,1f,1f);
        player.m_9236_().m_6263_(null,player.m_20185_(),player.m_20186_(),player.m_20189_(),MainSounds.TRANSFORM_ON.get(),SoundSource.PLAYERS,1f,0.9f);
        sync(player);
        player.m_240418_(Component.m_237115_("message.dragonminez.godritual.transformed"),true);
    }

    /**
     * Removes the donors and the map entry first, so cleanup happens even when the player is null
     * (logout). Player state is restored only if stats are present.
     */
    private static void cancel(Ritual ritual, ServerPlayer player) {
        removeDonors(ritual.donors);
        ACTIVE.remove(ritual.playerId);
        if(player!=null){
            StatsData data=stats(player);
            if(data!=null){
                if(!ritual.previousChargingKi)player.m_21195_(MainEffects.KICHARGE.get());
                restoreAura(ritual,data);
                data.getResources().setActionCharge(0);
                // Resets the glow start to 0 so that no glow carries over.
                data.getStatus().setGodRitualGlowStart(0L);
                sync(player);
            }
            player.m_213846_(Component.m_237113_("Saiyan God Ritual interrupted."));
        }
    }

    /**
     * Does nothing unless the flags were captured, and clears the capture flag, so a repeat call
     * from the post-channel tick, finish or cancel changes nothing.
     */
    private static void restoreAura(Ritual ritual, StatsData data) {
        if(!ritual.auraCaptured)return;
        data.getStatus().setChargingKi(ritual.previousChargingKi);
        data.getStatus().setAuraActive(ritual.previousAuraActive);
        ritual.auraCaptured=false;
    }

    private static void removeDonors(List<CompanionEntity> donors){
        // Skips donors that are already removed, so a repeated cleanup is harmless.
        for(CompanionEntity donor:donors)if(!donor.m_213877_())donor.m_146870_();
    }

    /**
     * Returns null when the player lacks the stats capability; callers treat null as unavailable.
     */
    private static StatsData stats(ServerPlayer player){return StatsProvider.get(StatsCapability.INSTANCE,player).orElse(null);}
    /**
     * Sends the player's stats to the player and to every client tracking them.
     */
    private static void sync(ServerPlayer player){NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player),player);}

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event){
        Ritual ritual=ACTIVE.get(event.getEntity().m_20148_());
        if(ritual!=null)cancel(ritual,event.getEntity() instanceof ServerPlayer serverPlayer?serverPlayer:null);
    }

    @SubscribeEvent
    public static void changeDimension(PlayerEvent.PlayerChangedDimensionEvent event){
        Ritual ritual=ACTIVE.get(event.getEntity().m_20148_());
        if(ritual!=null)cancel(ritual,event.getEntity() instanceof ServerPlayer serverPlayer?serverPlayer:null);
    }
}
