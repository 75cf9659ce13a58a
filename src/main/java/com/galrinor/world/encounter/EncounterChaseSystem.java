/*
 * Runs a timed flee-and-return chase for an encounter NPC and keeps the world loaded around it.
 * Each call to tick reads the chase state from the NPC's persistent tag: a blank phase waits for a
 * cooldown and then picks a distant point, "outbound" flies there, and "return" flies back toward
 * the owner. Ending a chase through stop, cancel or server shutdown hands back every chunk ticket
 * recorded in the shared TICKETS map, keyed by NPC UUID. The client gets a position marker while
 * the chase runs and a cleared marker when it ends.
 */
package com.galrinor.world.encounter;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.EncounterChaseMarkerS2C;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.world.ForgeChunkManager;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EncounterChaseSystem {
    /**
     * Keys in the NPC's persistent tag: the phase string, the tick the next chase may begin, the
     * target X and Z, and the start tick.
     */
    private static final String PHASE="DMZEncounterChasePhase", NEXT="DMZEncounterChaseNext", X="DMZEncounterChaseX", Z="DMZEncounterChaseZ", START="DMZEncounterChaseStart";
    private static final Map<java.util.UUID,List<Ticket>> TICKETS=new HashMap<>();
    /**
     * Record equality over level and chunk coordinates lets List.contains match tickets when
     * deciding which ones to keep or release.
     */
    private record Ticket(ServerLevel level,int chunkX,int chunkZ){}
    private EncounterChaseSystem(){}

    public static boolean tick(CompanionEntity npc, ServerLevel level){
        CompoundTag data=npc.getPersistentData(); String phase=data.m_128461_(PHASE);
        boolean eligible=npc.isEncounterNpc()&&data.m_128471_("DMZEncounterFightActive")&&!data.m_128471_("DMZEncounterDefeated")&&!data.m_128471_("DMZEncounterFlee")&&!npc.isCompanionDead()&&!npc.isKnockedOut()&&!data.m_128471_("DMZSettlementInvader")&&!data.m_128471_("DMZEncounterArriving")&&data.m_128403_("DMZEncounterOwner");
        ServerPlayer player=data.m_128403_("DMZEncounterOwner")?level.m_7654_().m_6846_().m_11259_(data.m_128342_("DMZEncounterOwner")):null;
        // A running chase that loses eligibility, its owner or its level is ended without a fight;
        // stop accepts a null player.
        if(!eligible||player==null||player.m_9236_()!=level||!npc.m_6084_()) { if(!phase.isBlank()) stop(npc,player,false); return false; }
        long now=level.m_46467_();
        if(phase.isBlank()){
            // NEXT is written only once, as now plus 400 plus a random amount below 250, so the
            // first chase cannot start on the first tick.
            if(!data.m_128441_(NEXT)) data.m_128356_(NEXT,now+400L+level.f_46441_.m_188503_(250));
            // NEXT stays in place here, so these three checks are simply tried again on later
            // calls.
            if(now<data.m_128454_(NEXT)||npc.m_20280_(player)>48D*48D||npc.m_21223_()<npc.m_21233_()*0.25F) return false;
            data.m_128356_(START,now);
            // The flee direction is flattened to the horizontal plane before it is normalised. If
            // the NPC stands almost on the player's column, it falls back to npc.m_20154_().
            Vec3 away=npc.m_20182_().m_82546_(player.m_20182_()); away=new Vec3(away.f_82479_,0,away.f_82481_); if(away.m_82556_()<0.01) away=npc.m_20154_(); away=new Vec3(away.f_82479_,0,away.f_82481_).m_82541_();
            // The target lies 500 plus a random amount below 501 blocks away along that direction.
            double distance=500+level.f_46441_.m_188503_(501); data.m_128347_(X,npc.m_20185_()+away.f_82479_*distance); data.m_128347_(Z,npc.m_20189_()+away.f_82481_*distance); data.m_128359_(PHASE,"outbound");
            npc.stopEncounterCombat(); npc.m_21557_(true); npc.setEscortFlightState(true); npc.setFastFlightAnimation(true); npc.setEncounterChaseAura(true);
            player.m_213846_(Component.m_237113_(npc.getCompanionDisplayName()+" is breaking away! Follow the chase tracker.")); phase="outbound";
        }
        // Whatever the phase, a chase that has run more than 2400 past START ends and turns into a
        // fight.
        if(now-data.m_128454_(START)>2400L){ stop(npc,player,true); return false; }
    Vec3 goal;
    // 324 is 18 squared; the goal height tracks the higher of the NPC and the player plus 24.
    if(phase.equals("outbound")&&new Vec3(data.m_128459_(X),Math.max(npc.m_20186_(),player.m_20186_()+24),data.m_128459_(Z)).m_82557_(npc.m_20182_())<324D){ data.m_128359_(PHASE,"return"); phase="return"; }
    // The return goal sits 7 above the player, and 784 is 28 squared.
    if(phase.equals("return")){ goal=player.m_20182_().m_82520_(0,7,0); if(npc.m_20182_().m_82557_(goal)<784D){ stop(npc,player,true); return false; } }
    else goal=new Vec3(data.m_128459_(X),Math.max(player.m_20186_()+24,npc.m_20186_()),data.m_128459_(Z));
        Vec3 direction=goal.m_82546_(npc.m_20182_()); if(direction.m_82556_()>0.01){
            // Speed ramps from 0.41 by 0.0036 each tick and caps at 1.14 after about 203 ticks; at
            // elapsed 100 it is 0.77.
            double elapsed=Math.max(0,now-data.m_128454_(START)); double cruise=Math.min(1.14,0.41+elapsed*0.0036); Vec3 motion=direction.m_82541_().m_82490_(cruise);
            // Position is moved by the motion directly each tick, not left to the entity's own
            // physics.
            npc.setEscortFlightState(true); npc.setFastFlightAnimation(true); npc.m_20256_(motion); npc.m_6034_(npc.m_20185_()+motion.f_82479_,npc.m_20186_()+motion.f_82480_,npc.m_20189_()+motion.f_82481_);
            npc.m_146922_((float)Math.toDegrees(Math.atan2(-motion.f_82479_,motion.f_82481_))); npc.f_19864_=true;
            // Every tenth tick refreshes the loaded chunks and sends the marker with the dimension
            // id.
            if(npc.f_19797_%10==0){ keepFlightChunk(level,npc,motion); CompanionNetwork.sendToPlayer(new EncounterChaseMarkerS2C(true,npc.getCompanionDisplayName(),level.m_46472_().m_135782_().toString(),npc.m_20185_(),npc.m_20186_(),npc.m_20189_()),player);}
        }
        // True only while a chase is steering the NPC this tick.
        return true;
    }

    // Force-loads the chunk the NPC is in and the one just ahead of it, releasing tickets no longer needed.
    private static void keepFlightChunk(ServerLevel level,CompanionEntity npc,Vec3 direction){ UUID id=npc.m_20148_(); List<Ticket> current=TICKETS.getOrDefault(id,List.of()); List<Ticket> desired=new ArrayList<>();
        // Ahead is 10 motion steps forward, floored and shifted by 4; x 100.5 with motion 1.14
        // gives 111, so chunk 6.
        int currentX=npc.m_146902_().f_45578_,currentZ=npc.m_146902_().f_45579_,aheadX=(int)Math.floor(npc.m_20185_()+direction.f_82479_*10)>>4,aheadZ=(int)Math.floor(npc.m_20189_()+direction.f_82481_*10)>>4;
    // When the ahead chunk equals the current one, it is kept only once. A ticket is recorded only
    // if it was already held or forceChunk succeeds.
    for(int i=0;i<2;i++){ int cx=i==0?currentX:aheadX,cz=i==0?currentZ:aheadZ; Ticket next=new Ticket(level,cx,cz); if(desired.contains(next))continue; if(current.contains(next)||ForgeChunkManager.forceChunk(level,"galrinor",id,cx,cz,true,false)){desired.add(next);level.m_6325_(cx,cz);} }
    // Only tickets dropped from the desired set are released, so chunks already held stay loaded
    // without a gap.
    for(Ticket old:current)if(!desired.contains(old))release(id,old); TICKETS.put(id,desired); }
    private static void release(UUID id,Ticket ticket){ ForgeChunkManager.forceChunk(ticket.level(),"galrinor",id,ticket.chunkX(),ticket.chunkZ(),false,false); }
    /**
     * Clearing the phase and setting NEXT 2200 plus up to 1199 ahead sets a cooldown before
     * another chase.
     */
    private static void stop(CompanionEntity npc,ServerPlayer player,boolean fight){ CompoundTag data=npc.getPersistentData(); data.m_128473_(PHASE);data.m_128473_(X);data.m_128473_(Z);data.m_128473_(START); data.m_128356_(NEXT,npc.m_9236_().m_46467_()+2200L+npc.m_217043_().m_188503_(1200));
        List<Ticket> old=TICKETS.remove(npc.m_20148_()); if(old!=null)for(Ticket ticket:old)release(npc.m_20148_(),ticket);
        // A fight ending starts combat only for a live player, then queues a three-shot volley 8
        // ahead.
        npc.setEncounterChaseAura(false); npc.setEscortFlightState(false); npc.m_21557_(false); npc.m_20256_(Vec3.f_82478_); if(player!=null){ CompanionNetwork.sendToPlayer(new EncounterChaseMarkerS2C(false,"","",0,0,0),player); if(fight&&player.m_6084_()){npc.startEncounterCombat(player); data.m_128405_("DMZEncounterChaseVolley",3); data.m_128356_("DMZEncounterChaseNextShot",npc.m_9236_().m_46467_()+8L);}}
    }
    /**
     * Without an active phase, only leftover tickets are released and the NPC's flags are left
     * untouched.
     */
    public static void cancel(CompanionEntity npc,ServerPlayer owner){ if(npc==null)return; CompoundTag data=npc.getPersistentData(); if(!data.m_128461_(PHASE).isBlank()) stop(npc,owner,false); else { List<Ticket> old=TICKETS.remove(npc.m_20148_()); if(old!=null)for(Ticket ticket:old)release(npc.m_20148_(),ticket); } }
    /**
     * Tickets are not saved, so every remaining one is released before the server stops.
     */
    @SubscribeEvent public static void stopServer(ServerStoppingEvent event){ for(Map.Entry<UUID,List<Ticket>> entry:TICKETS.entrySet())for(Ticket ticket:entry.getValue())release(entry.getKey(),ticket); TICKETS.clear(); }
}
