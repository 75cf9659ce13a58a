/*
 * Runs settlement defense encounters on the Forge event bus, keeping all encounter state in each
 * entity's persistent data under the keys declared below. spawn creates up to four invader
 * companions scaled to the battle power of the settlement's guards, places them high on a ring
 * around the center and registers their ids with SettlementMissionRewards. onServerTick advances
 * the mission for each online player whom SettlementFoundation places in a settlement, now and
 * then starts a spawn, flies arriving invaders in through tickFlightArrival and finishArrival, and
 * every fifth tick points landed invaders at the nearest guard or resident. The hurt and death
 * handlers scale damage between invaders and residents and report kills back to the mission.
 */
package com.galrinor.settlement;

import com.galrinor.combat.CompanionKiTechniqueHandler;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SettlementDefenseEvents {
    /**
     * Marks a companion as an invader; isInvader, the tick loop and both hurt handlers all test
     * this flag.
     */
    private static final String INVADER = "DMZSettlementInvader";
    private static final String OWNER = "DMZDefenseOwner", SETTLEMENT="DMZDefenseSettlement";
    /**
     * KI_NEXT holds the game time before which an invader may not try another ki technique.
     */
    private static final String KI_NEXT = "DMZDefenseNextKi", NEXT_ACTION="DMZDefenseNextAction", NEXT_STRIKE="DMZDefenseNextStrike", LAST_EVENT="DMZDefenseLastEvent";
    /**
     * Pool from which spawn gives each invader five distinct techniques, and the order
     * attemptInvaderTechnique walks from a random offset.
     */
    private static final String[] TECHNIQUES={"masenko","kamehameha","galick_gun","death_beam","kienzan","burning_attack","sokidan"};
    private static final String ARRIVING="DMZDefenseArriving",ARRIVAL_START="DMZDefenseArrivalStart",GOAL_X="DMZDefenseGoalX",GOAL_Z="DMZDefenseGoalZ";
    /**
     * Server tick counter shared by every player and settlement, kept only in memory; it drives
     * the 1200-tick event check and the 5-tick targeting rhythm.
     */
    private static int ticks;
    private SettlementDefenseEvents(){}

    /**
     * Returns false without spawning when the player is outside a settlement, a defense is already
     * recorded, live invaders of that settlement are already near, or no invader could be added to
     * the level.
     */
    public static boolean spawn(ServerPlayer player) {
        java.util.UUID settlement=SettlementFoundation.visitorSettlementId(player); BlockPos center=SettlementFoundation.visitorSettlementCenter(player);
        if(settlement==null||center==null){player.m_213846_(Component.m_237113_("Stand inside your settlement to start a defense encounter.")); return false;}
        ServerLevel level=player.m_284548_(); if(SettlementMissionRewards.get(player.f_8924_).activeDefense(settlement)){player.m_213846_(Component.m_237113_("A settlement defense mission is already in progress.")); return false;}
        // Looks 160 blocks around the center for living invaders tagged with this settlement, so
        // two encounters never overlap for one settlement.
        if(!level.m_6443_(CompanionEntity.class,new AABB(center).m_82400_(160),c->isInvader(c)&&c.getPersistentData().m_128403_(SETTLEMENT)&&settlement.equals(c.getPersistentData().m_128342_(SETTLEMENT))).isEmpty()){player.m_213846_(Component.m_237113_("A settlement defense encounter is already active.")); return false;}
        // The attempt count is 2 plus a random 0 to 2, so two to four invaders are tried.
        List<CompanionEntity> guards=guards(level,settlement,center); int count=2+level.f_46441_.m_188503_(3); int spawned=0; java.util.List<java.util.UUID> spawnedIds=new ArrayList<>();
        // Only guards with positive power count; with no such guard the average falls back to
        // 35000.
        double average=guards.stream().mapToDouble(c->c.getBattlePower()).filter(v->v>0).average().orElse(35_000.0);
        for(int i=0;i<count;i++){
            CompanionEntity invader=ModEntities.COMPANION.get().m_20615_(level); if(invader==null)continue;
            com.dragonminez.common.stats.character.Character character=SettlementVisitorEvents.createCharacter(level.f_46441_); invader.setCompanionCharacterData(character.save());
            invader.m_6593_(Component.m_237113_(SettlementEncounterNames.randomName(character, level.f_46441_))); invader.m_20340_(true); invader.setOwnerUUID(null); invader.m_21530_(); invader.setStaying(false); invader.m_21557_(false);
            // Each invader gets between 75% and 120% of the average, never below 1500; with an
            // average of 40000 that is 30000 to 48000.
            double targetPower=Math.max(1500,average*(0.75+level.f_46441_.m_188500_()*0.45)); invader.scaleEncounterAllyToBattlePower(targetPower); SettlementVisitorEvents.equipTraveler(invader,level.f_46441_);
            // The invader expires 7200 ticks after spawning, and its first technique cannot come
            // sooner than 200 to 299 ticks.
            CompoundTag tag=invader.getPersistentData(); tag.m_128379_(INVADER,true); tag.m_128362_(OWNER,player.m_20148_()); tag.m_128362_(SETTLEMENT,settlement); tag.m_128356_("DMZDefenseExpiry",level.m_46467_()+7200L); tag.m_128356_(KI_NEXT,level.m_46467_()+200+level.f_46441_.m_188503_(100));
            java.util.ArrayList<String> pool=new java.util.ArrayList<>(List.of(TECHNIQUES));
            // Removing each pick from the copied pool makes the five techniques distinct, leaving
            // two of the seven unused.
            for(int t=0;t<5;t++)invader.getCompanionStats().unlockKiTechnique(pool.remove(level.f_46441_.m_188503_(pool.size()))); invader.getCompanionStats().boostEncounterResistance(0.10D); invader.syncCompanionStats(); invader.getCompanionResources().fillEnergy(); invader.syncCompanionResources();
            // Invaders start high up on a ring around the settlement and fly in toward a goal near the center
            double angle=Math.PI*2*i/count+level.f_46441_.m_188500_()*0.35;
            // The start radius is 105 to 136 blocks from the center, drawn separately for x and z.
            int x=center.m_123341_()+(int)(Math.cos(angle)*(105+level.f_46441_.m_188503_(32)));
            int z=center.m_123343_()+(int)(Math.sin(angle)*(105+level.f_46441_.m_188503_(32)));
            // Start height is at least 40 above the center and at least 24 above the surface at
            // the start column.
            int y=Math.max(center.m_123342_()+40,level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,x,z)+24); invader.m_7678_(x+0.5,y,z+0.5,0,0);
            // The goal lies on the same angle only 12 to 20 blocks from the center, so each
            // invader lands on its own side.
            tag.m_128379_(ARRIVING,true); tag.m_128356_(ARRIVAL_START,level.m_46467_()); tag.m_128347_(GOAL_X,center.m_123341_()+0.5+Math.cos(angle)*(12+level.f_46441_.m_188503_(9))); tag.m_128347_(GOAL_Z,center.m_123343_()+0.5+Math.sin(angle)*(12+level.f_46441_.m_188503_(9)));
            invader.m_21557_(true); invader.setEscortFlightState(true); invader.setFastFlightAnimation(false); invader.setSettlementDefenseArrivalAura(true);
            // Only entities the level actually accepted are counted and handed to beginDefense.
            if(level.m_7967_(invader)){spawned++;spawnedIds.add(invader.m_20148_());}
        }
        if(spawned==0)return false; SettlementMissionRewards.get(player.f_8924_).beginDefense(settlement,player.m_20148_(),level,center,spawnedIds);
        player.m_213846_(Component.m_237113_("Settlement under attack! "+spawned+" invaders are approaching!")); return true;
    }

    /**
     * Requires the invader flag and a living, not dead, not knocked-out body, so felled invaders
     * stop counting as threats.
     */
    public static boolean isInvader(CompanionEntity entity){ return entity.getPersistentData().m_128471_(INVADER)&&entity.m_6084_()&&!entity.isCompanionDead()&&!entity.isKnockedOut(); }
    /**
     * Guards are companions within 110 blocks whose resident record names this settlement and the
     * job "guard", compared case-insensitively.
     */
    private static List<CompanionEntity> guards(ServerLevel level,java.util.UUID settlement,BlockPos center){ var residents=SettlementResidentData.get(level.m_7654_()); return level.m_6443_(CompanionEntity.class,new AABB(center).m_82400_(110),c->{var r=residents.getResident(c.m_20148_());return r!=null&&settlement.equals(r.settlementId())&&"guard".equalsIgnoreCase(r.job())&&c.m_6084_()&&!c.isCompanionDead()&&!c.isKnockedOut();}); }
    /**
     * Starting best at 64 squared limits the result to invaders within 64 blocks in straight-line
     * distance; it returns null when none qualify.
     */
    public static CompanionEntity findThreat(ServerLevel level,CompanionEntity guard,java.util.UUID settlement){ CompanionEntity nearest=null; double best=64*64; for(CompanionEntity c:level.m_6443_(CompanionEntity.class,guard.m_20191_().m_82400_(64),c->isInvader(c)&&c.getPersistentData().m_128403_(SETTLEMENT)&&settlement.equals(c.getPersistentData().m_128342_(SETTLEMENT)))){ double d=guard.m_20280_(c); if(d<best){best=d;nearest=c;} } return nearest; }
    /**
     * Rescuing guards are left alone; a guard that knows none of the three beam techniques is
     * taught masenko so it has a ranged attack.
     */
    public static void engageGuard(CompanionEntity guard,CompanionEntity invader,ServerLevel level){ if(guard.getPersistentData().m_128471_("DMZSettlementRescuing"))return; guard.startSettlementDefenseCombat(invader); if(!guard.getCompanionStats().hasKiTechnique("masenko")&&!guard.getCompanionStats().hasKiTechnique("kamehameha")&&!guard.getCompanionStats().hasKiTechnique("galick_gun")){guard.getCompanionStats().unlockKiTechnique("masenko");guard.syncCompanionStats();} }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event){
        // Acting only in the END phase makes the counter advance once per server tick.
        if(event.phase!=TickEvent.Phase.END||event.getServer()==null)return; ticks++;
        // Every 1200 ticks the player's stored event time is checked: the first check only records
        // it, and once 72000 ticks have passed, or the clock has gone backwards, it resets and a
        // spawn is tried with 30% chance.
        for(ServerPlayer owner:event.getServer().m_6846_().m_11314_()){ServerLevel level=owner.m_284548_();java.util.UUID settlement=SettlementFoundation.visitorSettlementId(owner);BlockPos center=SettlementFoundation.visitorSettlementCenter(owner);if(settlement==null||center==null)continue;SettlementMissionRewards.get(owner.f_8924_).tickDefense(owner,settlement,level);if(ticks%1200==0){var p=owner.getPersistentData().m_128469_("PlayerPersisted");long now=level.m_46467_();if(!p.m_128441_(LAST_EVENT))p.m_128356_(LAST_EVENT,now);else if(now-p.m_128454_(LAST_EVENT)>=72000L||now<p.m_128454_(LAST_EVENT)){p.m_128356_(LAST_EVENT,now);if(level.f_46441_.m_188501_()<0.30F)spawn(owner);}owner.getPersistentData().m_128365_("PlayerPersisted",p);}
            List<CompanionEntity> defenders=guards(level,settlement,center);
            // Filters on the raw flag rather than isInvader, so expired or downed invaders within
            // 210 blocks are still reached for removal.
            for(CompanionEntity enemy:level.m_6443_(CompanionEntity.class,new AABB(center).m_82400_(210),c->c.getPersistentData().m_128471_(INVADER)&&c.getPersistentData().m_128403_(SETTLEMENT)&&settlement.equals(c.getPersistentData().m_128342_(SETTLEMENT)))){
                // Past its expiry an invader leaves combat, drops its aura and is removed from the
                // world.
                if(level.m_46467_()>enemy.getPersistentData().m_128454_("DMZDefenseExpiry")){enemy.stopSettlementDefenseCombat();enemy.setSettlementDefenseArrivalAura(false);enemy.m_146870_();continue;}
                if(!enemy.m_6084_()||enemy.isCompanionDead()||enemy.isKnockedOut())continue;
                // Arriving invaders only fly each tick and do not pick targets until finishArrival
                // clears the flag.
                if(enemy.getPersistentData().m_128471_(ARRIVING)){tickFlightArrival(enemy,level,center);continue;}
                // Targeting and technique use run only every fifth tick.
                if(ticks%5!=0)continue;
                // Prefer guards; fall back to any resident of this settlement nearby
                CompanionEntity target=closest(enemy,defenders);if(target==null){java.util.List<CompanionEntity> residents=level.m_6443_(CompanionEntity.class,enemy.m_20191_().m_82400_(90),c->{var r=SettlementResidentData.get(level.m_7654_()).getResident(c.m_20148_());return r!=null&&settlement.equals(r.settlementId())&&c.m_6084_()&&!c.isKnockedOut()&&!c.isCompanionDead();});target=closest(enemy,residents);}if(target!=null){enemy.startSettlementDefenseCombat(target);attemptInvaderTechnique(enemy,target,level);}else if(enemy.getPersistentData().m_128471_("DMZDefenseCombat"))enemy.stopSettlementDefenseCombat();
            }
        }
    }
    /**
     * Techniques are tried only after the cooldown and within 44 blocks (1936 is 44 squared); the
     * loop starts at a random index and uses the first known technique that fires, and if none
     * fires the next try is 60 ticks later.
     */
    private static void attemptInvaderTechnique(CompanionEntity invader,CompanionEntity target,ServerLevel level){var data=invader.getPersistentData();if(level.m_46467_()<data.m_128454_(KI_NEXT)||level.m_46467_()<data.m_128454_(KI_NEXT)||invader.m_20280_(target)>1936)return;int offset=level.f_46441_.m_188503_(TECHNIQUES.length);for(int i=0;i<TECHNIQUES.length;i++){String id=TECHNIQUES[(offset+i)%TECHNIQUES.length];if(invader.getCompanionStats().hasKiTechnique(id)&&CompanionKiTechniqueHandler.tryUseTechnique(invader,target,id)){data.m_128356_(KI_NEXT,level.m_46467_()+200+level.f_46441_.m_188503_(60));data.m_128356_(KI_NEXT,level.m_46467_()+200);data.m_128356_("DMZDefenseNextSpecial",level.m_46467_()+340);return;}}data.m_128356_(KI_NEXT,level.m_46467_()+60);}
    // Flies the invader toward its goal above ground, then descends and lands; times out after 420 ticks
    private static void tickFlightArrival(CompanionEntity invader,ServerLevel level,BlockPos center){
        // Reapplies the flight and aura flags each tick so they hold for the whole approach.
        var data=invader.getPersistentData();invader.setSettlementDefenseArrivalAura(true);invader.setEscortFlightState(true);invader.setFastFlightAnimation(false);
        // After 420 ticks in flight the invader is placed at its landing spot directly.
        if(level.m_46467_()-data.m_128454_(ARRIVAL_START)>420){finishArrival(invader,level,center);return;}
        double gx=data.m_128459_(GOAL_X);double gz=data.m_128459_(GOAL_Z);int ground=level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,(int)Math.floor(gx),(int)Math.floor(gz));
        // Cruise height is 14 above the ground at the goal, or 16 above the center if that is
        // higher.
        Vec3 destination=new Vec3(gx,Math.max((double)ground+14,center.m_123342_()+16),gz);Vec3 toward=destination.m_82546_(invader.m_20182_());
        // While more than 10 blocks away horizontally (squared distance over 100) the invader
        // moves 1.55 blocks per tick toward the cruise point and turns to face its motion.
        if(toward.m_165925_()>100){Vec3 motion=toward.m_82541_().m_82490_(1.55);invader.m_20256_(motion);invader.m_6034_(invader.m_20185_()+motion.f_82479_,invader.m_20186_()+motion.f_82480_,invader.m_20189_()+motion.f_82481_);invader.m_146922_((float)Math.toDegrees(Math.atan2(-motion.f_82479_,motion.f_82481_)));invader.f_19864_=true;return;}
        // Below cruise it descends at 0.68 blocks per tick until within about 1.7 blocks of the
        // landing point (squared distance 3).
        Vec3 landing=new Vec3(gx,ground+1,gz);Vec3 down=landing.m_82546_(invader.m_20182_());if(down.m_82556_()>3){Vec3 motion=down.m_82541_().m_82490_(0.68);invader.m_20256_(motion);invader.m_6034_(invader.m_20185_()+motion.f_82479_,invader.m_20186_()+motion.f_82480_,invader.m_20189_()+motion.f_82481_);invader.f_19864_=true;return;}
        finishArrival(invader,level,center);
    }
    /**
     * Snaps to the surface at the goal, stops motion and clears both arrival keys, after which the
     * tick loop treats the invader as landed.
     */
    private static void finishArrival(CompanionEntity invader,ServerLevel level,BlockPos center){var data=invader.getPersistentData();double gx=data.m_128459_(GOAL_X);double gz=data.m_128459_(GOAL_Z);int y=level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,(int)Math.floor(gx),(int)Math.floor(gz));invader.m_6034_(gx,y+1,gz);invader.m_20256_(Vec3.f_82478_);invader.setEscortFlightState(false);invader.setSettlementDefenseArrivalAura(false);invader.m_21557_(false);data.m_128473_(ARRIVING);data.m_128473_(ARRIVAL_START);}
    /**
     * Skips downed or dead choices and returns null for an empty list.
     */
    private static CompanionEntity closest(CompanionEntity fighter,List<CompanionEntity> choices){CompanionEntity best=null;double distance=Double.MAX_VALUE;for(CompanionEntity c:choices){double d=fighter.m_20280_(c);if(d<distance&&c.m_6084_()&&!c.isKnockedOut()&&!c.isCompanionDead()){distance=d;best=c;}}return best;}

    /**
     * Reports any flagged invader's death to the mission, whoever caused it.
     */
    @SubscribeEvent public static void onInvaderDeath(LivingDeathEvent event){if(!(event.getEntity() instanceof CompanionEntity invader)||!(invader.m_9236_() instanceof ServerLevel level))return;var data=invader.getPersistentData();if(data.m_128471_(INVADER)&&data.m_128403_(SETTLEMENT))SettlementMissionRewards.get(level.m_7654_()).neutralized(level,invader.m_20148_(),data.m_128342_(SETTLEMENT));}
    /**
     * Hits on a live invader from any settlement resident, not only its target settlement, are cut
     * to 30%.
     */
    @SubscribeEvent public static void onInvaderHurt(LivingHurtEvent event){if(!(event.getEntity() instanceof CompanionEntity invader)||!isInvader(invader))return;if(event.getSource().m_7639_() instanceof CompanionEntity attacker&&invader.m_9236_() instanceof ServerLevel level&&SettlementResidentData.get(level.m_7654_()).isResident(attacker.m_20148_()))event.setAmount(event.getAmount()*0.30F);}
    // Residents of the same settlement never hurt each other; other non-player attackers draw nearby guards
    @SubscribeEvent public static void onResidentHurt(LivingHurtEvent event){if(!(event.getEntity() instanceof CompanionEntity resident)||!(resident.m_9236_() instanceof ServerLevel level)||!(event.getSource().m_7639_() instanceof LivingEntity source)||source instanceof Player)return;var record=SettlementResidentData.get(level.m_7654_()).getResident(resident.m_20148_());if(record==null)return;if(source instanceof CompanionEntity invader&&isInvader(invader))event.setAmount(event.getAmount()*0.30F);if(source instanceof CompanionEntity hostile){var attacker=SettlementResidentData.get(level.m_7654_()).getResident(hostile.m_20148_());if(attacker!=null&&record.settlementId().equals(attacker.settlementId())){event.setCanceled(true);resident.m_6710_(null);hostile.m_6710_(null);resident.stopSettlementDefenseCombat();hostile.stopSettlementDefenseCombat();return;}}for(CompanionEntity guard:guards(level,record.settlementId(),resident.m_20183_()))if(guard.m_20280_(resident)<=4096.0&&guard!=source&&!guard.getPersistentData().m_128471_("DMZSettlementRescuing"))guard.startSettlementDefenseCombat(source);}
}
