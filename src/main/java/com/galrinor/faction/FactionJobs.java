/*
 * Runs faction jobs as saved world data: each faction settlement has a rotating board of offers,
 * and each player holds at most one active job plus a store of earned rewards. Players take offers
 * with accept, and Forge event handlers then move the job along: right-clicking faction members
 * starts or hands in a stage, the player tick counts patrol time, spawns contacts and steers
 * escorts, and attacker knockouts or deaths count toward a defense. Finishing through report, or
 * failing through fail or abandon, clears any spawned helpers, marks the offer as used for that
 * board generation and changes faction standing. Every change calls setDirty and, where the client
 * shows it, sync pushes a mission summary through FactionMenuNetwork.
 */
package com.galrinor.faction;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.registry.ModEntities;
import com.galrinor.settlement.SettlementEncounterNames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FactionJobs extends SavedData {
    private static final String KEY="dmz_faction_jobs";
    /**
     * Job type is the index into TITLES, and REP uses the same index for the reputation gained on
     * completion, so both arrays must stay the same length and in the same order.
     */
    private static final String[] TITLES={"Supply Run","Territory Patrol","Escort Warrior","Settlement Defense","Rival Reconnaissance"};
    /**
     * ROTATION is 72000 ticks, which is one hour of real time at 20 ticks per second, between
     * board refreshes.
     */
    private static final int[] REP={2,3,4,5,4}; private static final long ROTATION=72000L;
    private static final UUID EMPTY=new UUID(0L,0L);
    /**
     * playerData is keyed by player UUID and holds Job, Rewards and Used_ entries. boards is keyed
     * by settlement Id and holds Offers, RefreshAt and Generation. Both are saved under the
     * Players and Boards lists.
     */
    private final Map<UUID,CompoundTag> playerData=new HashMap<>(), boards=new HashMap<>();
    /**
     * Always loads from the overworld's data storage, so every dimension shares one instance under
     * KEY.
     */
    public static FactionJobs get(ServerLevel level){return level.m_7654_().m_129783_().m_8895_().m_164861_(FactionJobs::load,FactionJobs::new,KEY);}
    public static FactionJobs load(CompoundTag tag){FactionJobs j=new FactionJobs();
        // Reads list entries as compound tags and skips any record without a Player UUID. Each
        // Data tag is copied so the map does not share tags with the loaded NBT.
        ListTag ps=tag.m_128437_("Players",10); for(int i=0;i<ps.size();i++){CompoundTag r=ps.m_128728_(i); if(r.m_128403_("Player")) j.playerData.put(r.m_128342_("Player"),r.m_128469_("Data").m_6426_());}
        ListTag bs=tag.m_128437_("Boards",10); for(int i=0;i<bs.size();i++){CompoundTag r=bs.m_128728_(i); if(r.m_128403_("Faction")) j.boards.put(r.m_128342_("Faction"),r.m_128469_("Board").m_6426_());} return j;}
    /**
     * Writes copies of every player and board tag, so later changes to the live maps cannot alter
     * a tag that is already queued for saving.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag){ListTag ps=new ListTag(); playerData.forEach((id,c)->{CompoundTag r=new CompoundTag(); r.m_128362_("Player",id); r.m_128365_("Data",c.m_6426_()); ps.add(r);}); tag.m_128365_("Players",ps);
        ListTag bs=new ListTag(); boards.forEach((id,c)->{CompoundTag r=new CompoundTag(); r.m_128362_("Faction",id); r.m_128365_("Board",c.m_6426_()); bs.add(r);}); tag.m_128365_("Boards",bs); return tag;}
    /**
     * Creates an empty record the first time a player is seen. Callers that only read, such as
     * hasActiveMission, avoid this so they do not add map entries.
     */
    private CompoundTag data(ServerPlayer p){return playerData.computeIfAbsent(p.m_20148_(),id->new CompoundTag());}
    /**
     * Uses overworld game time, so RefreshAt, Started and WorldTime all compare against one clock
     * whichever dimension the player is in.
     */
    private static long now(ServerLevel l){return l.m_7654_().m_129783_().m_46467_();}
    private CompoundTag board(ServerLevel level, UUID faction){CompoundTag board=boards.computeIfAbsent(faction,id->new CompoundTag());
        // A missing RefreshAt reads as 0, so the first request builds a board. Indices 0 to 4 are
        // shuffled and the first 2, 3 or 4 are taken as distinct offers (2 plus nextInt(3)).
        // Bumping Generation makes a fresh Used_ key, so offers used on the old board become open
        // again.
        if(board.m_128454_("RefreshAt")<=now(level)){List<Integer> values=new ArrayList<>(); for(int i=0;i<TITLES.length;i++)values.add(i); Collections.shuffle(values,new Random(level.f_46441_.m_188505_())); int count=2+level.f_46441_.m_188503_(3); int[] offers=new int[count]; for(int i=0;i<count;i++)offers[i]=values.get(i); board.m_128385_("Offers",offers); board.m_128356_("RefreshAt",now(level)+ROTATION); board.m_128356_("Generation",board.m_128454_("Generation")+1); m_77762_();}
        return board;}
    /**
     * Joins faction and generation, for example "<uuid>/3", so each player's used offers are
     * tracked per settlement and per refresh.
     */
    private static String attemptKey(UUID faction, long generation){return faction+"/"+generation;}
    private int[] used(ServerPlayer p, UUID faction, CompoundTag board){return data(p).m_128465_("Used_"+attemptKey(faction,board.m_128454_("Generation")));}
    /**
     * An offer is allowed only when it is on the current board and is not in this player's used
     * list for that generation. An empty Offers array never allows anything.
     */
    private boolean allowed(ServerPlayer p, UUID faction, int type, CompoundTag b){boolean f=false; for(int v:b.m_128465_("Offers"))if(v==type)f=true; for(int v:used(p,faction,b))if(v==type)f=false; return f;}
    /**
     * Duplicates are ignored, so an offer that fails or completes twice in one generation is
     * stored once.
     */
    private void markUsed(ServerPlayer p, UUID faction, int type, long generation){CompoundTag d=data(p); String k="Used_"+attemptKey(faction,generation); int[] old=d.m_128465_(k); for(int v:old)if(v==type)return; int[] n=Arrays.copyOf(old,old.length+1); n[old.length]=type; d.m_128385_(k,n); m_77762_();}
    /**
     * Returns a copy, so callers cannot change the stored job.
     */
    public CompoundTag active(ServerPlayer p){return data(p).m_128469_("Job").m_6426_();}

    public boolean hasActiveMission(UUID playerId, UUID factionId){
        // getOrDefault reads a throwaway tag for unknown players instead of creating a record. A
        // job exists only if it has a Faction UUID.
        CompoundTag job=playerData.getOrDefault(playerId,new CompoundTag()).m_128469_("Job");
        if(!job.m_128403_("Faction"))return false;
        // A null factionId asks whether the player has any job at all. Otherwise it matches either
        // the issuing faction or a reconnaissance target faction.
        if(factionId==null)return true;
        if(factionId.equals(job.m_128342_("Faction")))return true;
        return job.m_128403_("TargetFaction") && factionId.equals(job.m_128342_("TargetFaction"));
    }
    /**
     * The job is included only when it belongs to the requested faction. The rewards list is
     * always included so the reward screen can open from any settlement.
     */
    public CompoundTag view(ServerPlayer p, UUID faction){CompoundTag out=new CompoundTag(); CompoundTag d=data(p); CompoundTag job=d.m_128469_("Job"); if(job.m_128403_("Faction")&&job.m_128342_("Faction").equals(faction))out.m_128365_("Job",job.m_6426_()); out.m_128365_("Rewards",d.m_128437_("Rewards",10).m_6426_()); out.m_128356_("WorldTime",now(p.m_284548_())); return out;}
    /**
     * Calling board here may refresh an expired board as a side effect. Each entry is a copy keyed
     * by the settlement UUID string, with this player's Used array added to it.
     */
    public CompoundTag boardView(ServerPlayer p){CompoundTag out=new CompoundTag(); out.m_128356_("WorldTime",now(p.m_284548_())); for(CompoundTag s:FactionPopulation.get(p.m_284548_()).allSettlements()){if(!s.m_128403_("Id"))continue;UUID id=s.m_128342_("Id");CompoundTag b=board(p.m_284548_(),id).m_6426_();b.m_128385_("Used",used(p,id,b));out.m_128365_(id.toString(),b);}return out;}
    /**
     * Checks run in order: type range, settlement registered, no current job, offer allowed. The
     * first failure sends a message and nothing is stored.
     */
    public void accept(ServerPlayer p, UUID faction, int type){if(type<0||type>=TITLES.length)return; ServerLevel sl=p.m_284548_(); CompoundTag s=FactionPopulation.get(sl).findSettlementRecord(faction); if(s==null){msg(p,"That faction is not registered.");return;}
        CompoundTag d=data(p); if(d.m_128469_("Job").m_128403_("Faction")){msg(p,"Finish or abandon your current faction job first.");return;} CompoundTag board=board(sl,faction); if(!allowed(p,faction,type,board)){msg(p,"That job is unavailable until a board refresh.");return;}
        // Generation is copied from the board so that fail or report later marks the offer used
        // against the board it came from, even if the board has refreshed since.
        CompoundTag j=new CompoundTag(); j.m_128362_("Faction",faction); j.m_128359_("FactionName",s.m_128461_("Name")); j.m_128405_("Type",type); j.m_128356_("Generation",board.m_128454_("Generation"));
        j.m_128356_("Center",s.m_128454_("Center")); j.m_128356_("Started",now(sl)); j.m_128405_("Progress",0); j.m_128359_("Stage","Travel to the issuing faction");
        if(type==0){j.m_128405_("Needed",16);j.m_128359_("Stage","Bring 16 iron ingots to a faction member");}
        if(type==1)j.m_128359_("Stage","Right-click a faction member to begin patrol");
        // Only profiles that have an Id and are not Deceased can be escorted. The destination
        // tries up to 16 random angles at 820 to 1060 blocks from the center (820 plus
        // nextInt(241)). For example, an angle of 0 at a distance of 900 gives x = center x + 900
        // and the same z. A spot is accepted when its biome has none of the three checked tags and
        // the block below holds no fluid. If no spot passes, the first candidate is used.
        if(type==2){ListTag profiles=s.m_128437_("Profiles",10); List<CompoundTag> living=new ArrayList<>(); for(int i=0;i<profiles.size();i++){CompoundTag pr=profiles.m_128728_(i); if(pr.m_128403_("Id")&&!pr.m_128471_("Deceased"))living.add(pr);} if(living.isEmpty()){msg(p,"No living warrior is available to escort.");return;} CompoundTag ep=living.get(sl.f_46441_.m_188503_(living.size())); j.m_128365_("EscortProfile",ep.m_6426_()); j.m_128359_("Stage","Meet the assigned warrior at the issuing settlement"); BlockPos c=BlockPos.m_122022_(s.m_128454_("Center")); BlockPos best=null; for(int tries=0;tries<16;tries++){double an=sl.f_46441_.m_188500_()*Math.PI*2; int dist=820+sl.f_46441_.m_188503_(241); int x=c.m_123341_()+(int)Math.round(Math.cos(an)*dist), z=c.m_123343_()+(int)Math.round(Math.sin(an)*dist); int y=sl.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,x,z); BlockPos pos=new BlockPos(x,y,z); if(best==null)best=pos; if(!sl.m_204166_(pos).m_203656_(BiomeTags.f_207603_)&&!sl.m_204166_(pos).m_203656_(BiomeTags.f_207605_)&&!sl.m_204166_(pos).m_203656_(BiomeTags.f_207604_)&&sl.m_6425_(pos.m_7495_()).m_76178_()){best=pos;break;}} j.m_128356_("EscortDestination",best.m_121878_());}
        if(type==3)j.m_128359_("Stage","Right-click a faction member to begin defense");
        // A rival must be another settlement with an Id and at least three profiles. Deceased
        // profiles are not filtered out here.
        if(type==4){List<CompoundTag> rivals=new ArrayList<>(); for(CompoundTag r:FactionPopulation.get(sl).allSettlements()) if(r.m_128403_("Id")&&!r.m_128342_("Id").equals(faction)&&r.m_128437_("Profiles",10).size()>=3)rivals.add(r); if(rivals.isEmpty()){msg(p,"No other faction settlement has three eligible residents.");return;}
            // Prefers the settlement whose name matches this settlement's Rival string, ignoring
            // case. If several match, the last one wins. Otherwise a random rival is chosen.
            CompoundTag target=null; for(CompoundTag r:rivals) if(r.m_128461_("Name").equalsIgnoreCase(s.m_128461_("Rival"))) target=r; if(target==null)target=rivals.get(sl.f_46441_.m_188503_(rivals.size()));
            j.m_128362_("TargetFaction",target.m_128342_("Id")); j.m_128356_("TargetCenter",target.m_128454_("Center")); j.m_128359_("TargetName",target.m_128461_("Name")); j.m_128359_("Stage","Speak with 3 different members of "+target.m_128461_("Name"));}
        // An escort job accepted within 96 blocks of the center (squared distance below 9216) gets
        // its escort attached or spawned at once. Otherwise the player tick does it once the
        // player arrives.
        d.m_128365_("Job",j); m_77762_(); if(type==2&&p.m_20183_().m_123331_(BlockPos.m_122022_(j.m_128454_("Center")))<96.0*96.0)ensureEscort(p,j); sync(p); msg(p,"Accepted "+TITLES[type]+". Follow FACTION MISSION tracking and the beacon.");}
    /**
     * Abandoning goes through fail, so it costs the same reputation and also uses up the offer
     * until the board generation changes.
     */
    public void abandon(ServerPlayer p){fail(p,"Mission abandoned. Offer unavailable until board refresh.");}

    /**
     * Searches every server level in a 128-block box around the player's position and discards
     * only temporary contacts whose owner is this player. Contacts outside that box are not
     * removed.
     */
    private void clearTemporaryMembers(ServerPlayer p){for(var level:p.f_8924_.m_129785_()){var items=level.m_6443_(CompanionEntity.class,new AABB(p.m_20183_()).m_82400_(128),npc->npc.getPersistentData().m_128471_("DMZFactionMissionTemporary")&&npc.getPersistentData().m_128403_("DMZFactionMissionOwner")&&npc.getPersistentData().m_128342_("DMZFactionMissionOwner").equals(p.m_20148_()));
        for(var c:items)c.m_146870_();}}

    /**
     * The profile is chosen by index modulo the profile count, so consecutive indexes cycle
     * through residents. With no profiles, the contact gets blank data and is named "Faction
     * Contact Envoy". The persistent tags mark it as a member of the faction so interact and
     * ensureContacts treat it like a resident. Returns null if the entity cannot be created or
     * added.
     */
    private static CompanionEntity createTemporaryContact(ServerPlayer p, CompoundTag s, CompoundTag j, int index){ServerLevel level=p.m_284548_(); BlockPos center=BlockPos.m_122022_(s.m_128454_("Center")); CompanionEntity c=ModEntities.COMPANION.get().m_20615_(level); if(c==null)return null; ListTag profiles=s.m_128437_("Profiles",10); CompoundTag pr=profiles.isEmpty()?new CompoundTag():profiles.m_128728_(index%profiles.size()); if(pr.m_128425_("Appearance",10))c.setCompanionCharacterData(pr.m_128469_("Appearance").m_6426_()); String cls=pr.m_128461_("Class"); if(!cls.isBlank())c.setCompanionClass(cls); c.setOwnerUUID(null); c.m_21557_(false); c.m_21530_(); String base=pr.m_128461_("Name"); if(base.isBlank())base="Faction Contact"; base+=" Envoy"; FactionPopulation.applyFactionName(c,s.m_128461_("Name"),base,"Average Warrior",FactionPopulation.factionColor(s.m_128342_("Id"))); CompoundTag tag=c.getPersistentData(); tag.m_128379_("DMZFactionMember",true); tag.m_128379_("DMZFactionMissionTemporary",true); tag.m_128362_("DMZFactionId",s.m_128342_("Id")); tag.m_128362_("DMZFactionMissionOwner",p.m_20148_()); tag.m_128356_("DMZFactionHome",center.m_121878_()); tag.m_128359_("DMZFactionName",s.m_128461_("Name")); tag.m_128359_("DMZFactionRawName",base); BlockPos safe=safeStart(level,center); c.m_7678_(safe.m_123341_()+.5,safe.m_123342_(),safe.m_123343_()+.5,level.f_46441_.m_188501_()*360,0); return level.m_7967_(c)?c:null;}

    /**
     * Only acts in the overworld and within 96 blocks of the relevant center, which is the target
     * faction for reconnaissance. A resident counts when it is alive, matches the faction, is
     * within 52 blocks of the center and is within 9 blocks of it vertically. Reconnaissance needs
     * 3 such residents, the other types need 1. For example, with 1 present and 3 required, it
     * spawns contacts at profile indexes 1 and 2. Spawned contacts then count as present, which
     * stops repeat spawns.
     */
    private void ensureContacts(ServerPlayer p, CompoundTag j){if(!p.m_9236_().m_46472_().equals(Level.f_46428_))return; int type=j.m_128451_("Type"); UUID factionId=type==4&&j.m_128403_("TargetFaction")?j.m_128342_("TargetFaction"):j.m_128342_("Faction"); CompoundTag s=FactionPopulation.get(p.m_284548_()).findSettlementRecord(factionId); if(s==null)return; BlockPos center=BlockPos.m_122022_(s.m_128454_("Center")); if(p.m_20183_().m_123331_(center)>96.0*96.0)return; int required=type==4?3:1; List<CompanionEntity> present=p.m_284548_().m_6443_(CompanionEntity.class,new AABB(center).m_82400_(64),npc->npc.m_6084_()&&!npc.isCompanionDead()&&npc.getPersistentData().m_128471_("DMZFactionMember")&&npc.getPersistentData().m_128403_("DMZFactionId")&&npc.getPersistentData().m_128342_("DMZFactionId").equals(factionId)&&npc.m_20183_().m_123331_(center)<52.0*52.0&&Math.abs(npc.m_20186_()-center.m_123342_())<9); for(int i=0;i+present.size()<required&&i<3;i++){CompanionEntity c=createTemporaryContact(p,s,j,present.size()+i); if(c==null)break;}}

    private void cleanupEscort(ServerPlayer p, CompoundTag j){if(j.m_128451_("Type")!=2||!j.m_128403_("Escort"))return; for(var level:p.f_8924_.m_129785_()){var e=level.m_8791_(j.m_128342_("Escort")); if(e instanceof CompanionEntity c){c.setEscortFlightState(false); c.m_20256_(Vec3.f_82478_); c.getPersistentData().m_128473_("DMZFactionEscortOwner"); if(c.getPersistentData().m_128471_("DMZFactionMissionEscort"))c.m_146870_(); else{BlockPos center=BlockPos.m_122022_(j.m_128454_("Center")); c.m_21573_().m_26519_(center.m_123341_()+.5,center.m_123342_(),center.m_123343_()+.5,1);} return;}}}

    /**
     * Does nothing without an active job. The offer is marked used before the job is removed, so
     * it cannot be retaken until the board refreshes. The reputation lost by type is 2, 3, 4, 5
     * and 3, which matches REP except for reconnaissance, where REP gives 4.
     */
    private void fail(ServerPlayer p, String reason){CompoundTag d=data(p); CompoundTag j=d.m_128469_("Job"); if(!j.m_128403_("Faction"))return; UUID faction=j.m_128342_("Faction"); int type=j.m_128451_("Type"); cleanupEscort(p,j); clearTemporaryMembers(p); markUsed(p,faction,type,j.m_128454_("Generation")); d.m_128473_("Job"); m_77762_(); sync(p); int loss=switch(type){case 0->2;case 1,4->3;case 2->4;case 3->5;default->2;}; FactionReputation.adjust(p,faction,-loss); msg(p,reason);}

    /**
     * Spawns three named attackers 20 to 31 blocks toward +x and +z from the center. Each one
     * targets a random resident of the faction within 64 blocks, and that resident fights back
     * only if it has no target yet. With no residents nearby, an attacker targets the player. Only
     * attackers that were added are recorded in AttackerIds. If fewer than three were added, the
     * attempt fails at once.
     */
    private void spawnAttackers(ServerPlayer p, CompoundTag j){ServerLevel level=p.m_284548_(); BlockPos center=BlockPos.m_122022_(j.m_128454_("Center")); ListTag ids=new ListTag(); String attacking=FactionSitePlan.randomFactionName(new Random(level.f_46441_.m_188505_())); j.m_128359_("AttackingFaction",attacking); for(int i=0;i<3;i++){CompanionEntity c=ModEntities.COMPANION.get().m_20615_(level); if(c==null)continue; com.dragonminez.common.stats.character.Character data=FactionPopulation.createMissionCharacter(level); c.setCompanionCharacterData(data.save()); c.setCompanionClass("Warrior"); c.setOwnerUUID(null); c.m_21530_(); String name=SettlementEncounterNames.randomName(data,level.f_46441_); c.m_6593_(Component.m_237113_("["+attacking+"] "+name)); c.m_20340_(true); CompoundTag t=c.getPersistentData(); t.m_128379_("DMZFactionMissionAttacker",true); t.m_128359_("DMZFactionMissionAttackingFaction",attacking); t.m_128362_("DMZFactionMissionOwner",p.m_20148_()); t.m_128362_("DMZFactionMission",j.m_128342_("Faction")); t.m_128379_("DMZFactionNoRescue",true); int x=center.m_123341_()+20+level.f_46441_.m_188503_(12),z=center.m_123343_()+20+level.f_46441_.m_188503_(12),y=level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,x,z); c.m_7678_(x+.5,y,z+.5,level.f_46441_.m_188501_()*360,0); if(level.m_7967_(c)){var defenders=level.m_6443_(CompanionEntity.class,new AABB(center).m_82400_(64),npc->npc!=c&&npc.m_6084_()&&npc.getPersistentData().m_128471_("DMZFactionMember")&&npc.getPersistentData().m_128403_("DMZFactionId")&&npc.getPersistentData().m_128342_("DMZFactionId").equals(j.m_128342_("Faction"))); if(!defenders.isEmpty()){CompanionEntity target=defenders.get(level.f_46441_.m_188503_(defenders.size())); c.m_6710_(target); if(target.m_5448_()==null)target.m_6710_(c);} else c.m_6710_(p); ids.add(StringTag.m_129297_(c.m_20148_().toString()));}} j.m_128365_("AttackerIds",ids); if(ids.size()!=3){fail(p,"Defense encounter could not start all three attackers. Mission attempt ended.");return;} msg(p,"Defense started: defeat the three faction attackers.");}

    /**
     * Checks knocked-out companions every fifth tick. A mission attacker is counted and then
     * discarded, so it cannot recover and fight on.
     */
    @SubscribeEvent public static void attackerKnockout(LivingEvent.LivingTickEvent event){if(!(event.getEntity() instanceof CompanionEntity c)||!(c.m_9236_() instanceof ServerLevel level)||c.f_19797_%5!=0||!c.isKnockedOut())return; if(c.getPersistentData().m_128471_("DMZFactionMissionAttacker")){recordDefeat(level,c);c.m_146870_();}}
    /**
     * Every companion death is passed on, and recordDefeat itself ignores entities that are not
     * mission attackers.
     */
    @SubscribeEvent public static void attackerDeath(LivingDeathEvent event){if(!(event.getEntity() instanceof CompanionEntity c)||!(c.m_9236_() instanceof ServerLevel level))return; recordDefeat(level,c);}
    /**
     * Counts a defeat only when the owner is online, the owner's job is a started defense for the
     * same faction, and this entity's UUID is in AttackerIds. The DMZFactionDefeatCounted flag
     * stops a knockout and then a death of the same attacker from counting twice. Kills are capped
     * at 3, and the third kill marks the job Ready.
     */
    private static void recordDefeat(ServerLevel level, CompanionEntity c){CompoundTag t=c.getPersistentData(); if(!t.m_128471_("DMZFactionMissionAttacker")||!t.m_128403_("DMZFactionMissionOwner")||!t.m_128403_("DMZFactionMission"))return; ServerPlayer p=level.m_7654_().m_6846_().m_11259_(t.m_128342_("DMZFactionMissionOwner")); if(p==null)return; FactionJobs jobs=get(level); CompoundTag j=jobs.data(p).m_128469_("Job"); if(!j.m_128403_("Faction")||j.m_128451_("Type")!=3||!j.m_128471_("DefenseStarted")||!j.m_128342_("Faction").equals(t.m_128342_("DMZFactionMission")))return; ListTag ids=j.m_128437_("AttackerIds",8); boolean member=false; for(int i=0;i<ids.size();i++)if(ids.m_128778_(i).equals(c.m_20148_().toString()))member=true; if(!member||t.m_128471_("DMZFactionDefeatCounted"))return; t.m_128379_("DMZFactionDefeatCounted",true); int kills=Math.min(3,j.m_128451_("Kills")+1); j.m_128405_("Kills",kills); if(kills>=3){j.m_128379_("Ready",true);j.m_128405_("Progress",1);j.m_128359_("Stage","Defense complete. Report to issuing faction");}else j.m_128359_("Stage","Defeat attackers: "+kills+" / 3"); jobs.m_77762_(); jobs.sync(p); msg(p,"Attackers defeated: "+kills+" / 3");}

    /**
     * The player must be in the overworld and within 64 blocks of the issuing center to report.
     */
    public void report(ServerPlayer p, UUID faction){CompoundTag d=data(p); CompoundTag j=d.m_128469_("Job"); if(!j.m_128403_("Faction")||!j.m_128342_("Faction").equals(faction)){msg(p,"No active mission for that faction.");return;} ServerLevel level=p.m_284548_(); BlockPos c=BlockPos.m_122022_(j.m_128454_("Center")); if(!level.m_46472_().equals(Level.f_46428_)||p.m_20183_().m_123331_(c)>64.0*64.0){msg(p,"Return to the issuing faction settlement to report.");return;}
        // Supply runs skip the Ready check because the item count below is their completion test.
        // At 54 stored rewards the report is refused before anything is consumed.
        int type=j.m_128451_("Type"); if(type!=0&&!j.m_128471_("Ready")){msg(p,"Finish the current objective first: "+j.m_128461_("Stage"));return;} ListTag rewards=d.m_128437_("Rewards",10); if(rewards.size()>=54){msg(p,"Faction Rewards Storage is full.");return;}
        // Counts iron ingots in the main inventory first and takes none until the full amount is
        // present. For example, stacks of 10 and 9 leave need at -3, which passes.
        if(type==0){int need=j.m_128451_("Needed"); for(ItemStack st:p.m_150109_().f_35974_)if(st.m_150930_(Items.f_42416_))need-=st.m_41613_(); if(need>0){msg(p,"Bring 16 iron ingots to this settlement.");return;}}
        // The settlement is checked before any ingots are removed, so a missing settlement does
        // not consume them.
        CompoundTag s=FactionPopulation.get(level).findSettlementRecord(faction); if(s==null){msg(p,"Issuing settlement is no longer registered.");return;}
        // Takes from stacks in inventory order until 16 have been removed. In the example above,
        // 10 come from the first stack and 6 from the second.
        if(type==0){int need=j.m_128451_("Needed"); for(ItemStack st:p.m_150109_().f_35974_){if(st.m_150930_(Items.f_42416_)){int take=Math.min(need,st.m_41613_()); st.m_41774_(take); need-=take; if(need==0)break;}}}
        // The reward is stored rather than given straight away, for claim to deliver. The
        // settlement's Relationship rises by REP and is capped at 100. FactionPopulation is marked
        // dirty separately because the settlement record lives in that data.
        ItemStack rewardStack=reward(p.m_284548_(),type); CompoundTag stored=new CompoundTag(); stored.m_128359_("Job",TITLES[type]); stored.m_128359_("Faction",s.m_128461_("Name")); stored.m_128365_("Item",rewardStack.m_41739_(new CompoundTag())); rewards.add(stored); d.m_128365_("Rewards",rewards); s.m_128405_("Relationship",Math.min(100,s.m_128451_("Relationship")+REP[type])); FactionPopulation.get(level).m_77762_(); FactionPopulation.get(level).logEvent(faction,"good",p.m_36316_().getName()+" completed "+TITLES[type],now(level)); cleanupEscort(p,j); clearTemporaryMembers(p); markUsed(p,faction,type,j.m_128454_("Generation")); d.m_128473_("Job"); m_77762_(); sync(p); msg(p,"Mission complete. +"+REP[type]+" Reputation. Claim your item from Rewards.");}
    /**
     * Escort, defense and reconnaissance jobs have a 45 in 100 chance (nextInt(100) below 45) of
     * an enchanted book. The enchantment is picked from those in the dragonminez namespace that
     * pass the filter, at a level of at least 1. If none qualify, the fixed reward below is used.
     */
    private static ItemStack reward(ServerLevel level,int type){if(type>=2&&level.f_46441_.m_188503_(100)<45){List<Enchantment> good=new ArrayList<>(); for(Enchantment e:ForgeRegistries.ENCHANTMENTS.getValues()){ResourceLocation id=ForgeRegistries.ENCHANTMENTS.getKey(e); if(id!=null&&"dragonminez".equals(id.m_135827_())&&!e.m_6589_())good.add(e);} if(!good.isEmpty()){Enchantment e=good.get(level.f_46441_.m_188503_(good.size())); ItemStack book=new ItemStack(Items.f_42690_); EnchantedBookItem.m_41153_(book,new EnchantmentInstance(e,Math.max(1,e.m_6586_()))); return book;}}
        // Fixed rewards by type: 2, 6 iron ingots, 2, 4 and 5 items.
        return switch(type){case 0->new ItemStack(Items.f_42616_,2);case 1->new ItemStack(Items.f_42416_,6);case 2->new ItemStack(Items.f_42415_,2);case 3->new ItemStack(Items.f_42415_,4);default->new ItemStack(Items.f_42616_,5);};}
    /**
     * Out-of-range indexes and rewards that decode to an empty stack are ignored.
     */
    public void claim(ServerPlayer p,int index){CompoundTag d=data(p); ListTag rewards=d.m_128437_("Rewards",10); if(index<0||index>=rewards.size())return; ItemStack stack=ItemStack.m_41712_(rewards.m_128728_(index).m_128469_("Item")); if(stack.m_41619_())return;
        // Estimates free room before adding. Each empty slot counts a full stack, and each
        // matching stack counts its remaining space, limited by the container's maximum.
        int room=0; for(ItemStack slot:p.m_150109_().f_35974_) if(slot.m_41619_())room+=stack.m_41741_(); else if(ItemStack.m_150942_(slot,stack))room+=Math.max(0,Math.min(slot.m_41741_(),p.m_150109_().m_6893_())-slot.m_41613_()); if(room<stack.m_41613_()){msg(p,"Make inventory space before claiming rewards.");return;}
        // The entry is removed only when the add succeeded and the whole stack was taken, so a
        // partial transfer leaves the reward stored.
        if(p.m_150109_().m_36054_(stack)&&stack.m_41619_()){rewards.remove(index);d.m_128365_("Rewards",rewards);m_77762_();}else msg(p,"Couldn't transfer that reward. Try again with more inventory space.");}
    /**
     * Claims from the last index down, so removing an entry never shifts the indexes still to be
     * visited.
     */
    public void claimAll(ServerPlayer p){CompoundTag d=data(p);ListTag rewards=d.m_128437_("Rewards",10);for(int i=rewards.size()-1;i>=0;i--)claim(p,i);}
    private static void msg(ServerPlayer p,String s){p.m_213846_(Component.m_237113_(s));}
    private void sync(ServerPlayer p){FactionMenuNetwork.syncMission(p,missionState(p));}
    /**
     * Sends an empty tag when there is no job. The tracked destination is the issuing center,
     * except during an active escort (the escort destination) and an unfinished reconnaissance
     * (the target settlement). Dimension is always reported as the overworld.
     */
    private CompoundTag missionState(ServerPlayer p){CompoundTag j=data(p).m_128469_("Job"); CompoundTag out=new CompoundTag(); if(!j.m_128403_("Faction"))return out; int type=j.m_128451_("Type"); BlockPos target=BlockPos.m_122022_(j.m_128454_("Center")); if(type==2&&j.m_128471_("EscortStarted")&&!j.m_128471_("Ready"))target=BlockPos.m_122022_(j.m_128454_("EscortDestination")); if(type==4&&!j.m_128471_("Ready"))target=BlockPos.m_122022_(j.m_128454_("TargetCenter")); out.m_128379_("Active",true); out.m_128405_("Type",type); out.m_128359_("Name",TITLES[type]+" - "+j.m_128461_("FactionName")); out.m_128359_("Stage",j.m_128461_("Stage")); out.m_128356_("Destination",target.m_121878_()); out.m_128359_("Dimension",Level.f_46428_.m_135782_().toString()); out.m_128405_("Seconds",j.m_128451_("Seconds")); out.m_128379_("StartedPatrol",j.m_128471_("StartedPatrol")); out.m_128379_("Ready",j.m_128471_("Ready")); return out;}
    // Looks for a dry, open spot on rings around the center, falling back to the surface at the center.
    private static BlockPos safeStart(ServerLevel level, BlockPos center){for(int radius=12;radius<=26;radius+=3)for(int i=0;i<8;i++){double a=i*Math.PI/4; int x=center.m_123341_()+(int)Math.round(Math.cos(a)*radius), z=center.m_123343_()+(int)Math.round(Math.sin(a)*radius); int y=level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,x,z); BlockPos p=new BlockPos(x,y,z); if(y<=center.m_123342_()+4&&y>=center.m_123342_()-5&&level.m_6425_(p.m_7495_()).m_76178_()&&level.m_8055_(p).m_60795_()&&level.m_8055_(p.m_7494_()).m_60795_())return p;} int y=level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,center.m_123341_(),center.m_123343_()); return new BlockPos(center.m_123341_(),y,center.m_123343_());}
    /**
     * Does nothing unless this is an escort job that is not yet started or finished and the player
     * is in the overworld within 96 blocks of the center.
     */
    private void ensureEscort(ServerPlayer p, CompoundTag j){if(j.m_128451_("Type")!=2||j.m_128471_("Ready")||j.m_128471_("EscortStarted"))return; ServerLevel level=p.m_284548_(); BlockPos c=BlockPos.m_122022_(j.m_128454_("Center")); if(!level.m_46472_().equals(Level.f_46428_)||p.m_20183_().m_123331_(c)>96.0*96.0)return;
        // Keeps the current escort while it is alive and not companion-dead.
        if(j.m_128403_("Escort")){Entity e=level.m_8791_(j.m_128342_("Escort")); if(e instanceof CompanionEntity ec&&ec.m_6084_()&&!ec.isCompanionDead())return;}
        if(!j.m_128425_("EscortProfile",10))return;
        // Prefers the real resident named by the profile if it is alive, within 72 blocks of the
        // center and not sparring. Its navigation is stopped so it waits for the player.
        CompoundTag pr=j.m_128469_("EscortProfile"); UUID recruited=pr.m_128342_("Id"); Entity existing=level.m_8791_(recruited); if(existing instanceof CompanionEntity rec&&rec.m_6084_()&&!rec.isCompanionDead()&&rec.m_20183_().m_123331_(c)<72.0*72.0&&!rec.isSparring()){j.m_128362_("Escort",rec.m_20148_());rec.getPersistentData().m_128362_("DMZFactionEscortOwner",p.m_20148_());rec.m_21573_().m_26573_();m_77762_();return;}
        var existingTemp=level.m_6443_(CompanionEntity.class,new AABB(c).m_82400_(48),npc->npc.getPersistentData().m_128471_("DMZFactionMissionEscort")&&npc.getPersistentData().m_128403_("DMZFactionEscortOwner")&&npc.getPersistentData().m_128342_("DMZFactionEscortOwner").equals(p.m_20148_())); if(!existingTemp.isEmpty()){j.m_128362_("Escort",existingTemp.get(0).m_20148_());m_77762_();return;}
        CompanionEntity e=ModEntities.COMPANION.get().m_20615_(level); if(e==null)return; if(pr.m_128425_("Appearance",10))e.setCompanionCharacterData(pr.m_128469_("Appearance").m_6426_()); if(!pr.m_128461_("Class").isBlank())e.setCompanionClass(pr.m_128461_("Class")); e.setOwnerUUID(null); e.m_21530_(); e.m_21557_(false); String name=pr.m_128461_("Name"); if(name.isBlank())name="Escort Warrior"; FactionPopulation.applyFactionName(e,j.m_128461_("FactionName"),name,pr.m_128461_("Rank"),FactionPopulation.factionColor(j.m_128342_("Faction"))); CompoundTag t=e.getPersistentData(); t.m_128379_("DMZFactionMember",true); t.m_128379_("DMZFactionMissionEscort",true); t.m_128362_("DMZFactionId",j.m_128342_("Faction")); t.m_128362_("DMZFactionEscortOwner",p.m_20148_()); t.m_128356_("DMZFactionHome",c.m_121878_()); t.m_128359_("DMZFactionName",j.m_128461_("FactionName")); t.m_128359_("DMZFactionRawName",name); BlockPos safe=safeStart(level,c); e.m_7678_(safe.m_123341_()+.5,safe.m_123342_(),safe.m_123343_()+.5,level.f_46441_.m_188501_()*360,0); if(level.m_7967_(e)){j.m_128362_("Escort",e.m_20148_());j.m_128379_("EscortRepresentative",true);m_77762_();msg(p,"Your assigned escort warrior is waiting at the faction settlement.");}}
    // Teleports a far-behind escort next to the player; otherwise flies it toward the player, lifting it over obstacles.
    private static void moveEscort(ServerPlayer p, CompanionEntity e){double dist=p.m_20280_(e); if(dist>34.0*34.0){BlockPos safe=p.m_20183_().m_7918_(2,0,2); if(p.m_284548_().m_45756_(e,e.m_20191_().m_82386_(safe.m_123341_()+.5-e.m_20185_(),safe.m_123342_()+1-e.m_20186_(),safe.m_123343_()+.5-e.m_20189_())))e.m_6021_(safe.m_123341_()+.5,safe.m_123342_()+1,safe.m_123343_()+.5);return;}
     // Beyond 4 blocks (squared 16) the escort flies. Closer than that it lands and stops
     // navigating.
     if(dist>4.0*4.0){
         e.setEscortFlightState(true); e.m_21573_().m_26573_();
         // Aims one block above the player's position. Speed is playerSpeed times 1.55 plus 0.85,
         // limited to 1.4 through 12. For example, a player moving 2 blocks per tick gives 3.95,
         // and a still player gives 0.85, raised to 1.4. If that move would collide, it tries the
         // same move lifted by 2 blocks, and failing that it only climbs 0.35.
         Vec3 to=p.m_20182_().m_82520_(0,1,0).m_82546_(e.m_20182_()); if(to.m_82556_()>1.0E-6){double catchUp=p.m_20184_().m_82553_(); double speed=Math.min(12.0,Math.max(1.4,catchUp*1.55+0.85)); Vec3 velocity=to.m_82541_().m_82490_(speed); e.m_20182_().m_82549_(velocity); if(!p.m_284548_().m_45756_(e,e.m_20191_().m_82383_(velocity))){Vec3 lift=velocity.m_82520_(0,2,0); if(p.m_284548_().m_45756_(e,e.m_20191_().m_82383_(lift)))velocity=lift; else velocity=new Vec3(0,0.35,0);} e.m_20256_(velocity); e.f_19864_=true;}
     }
     else{e.setEscortFlightState(false); e.m_21573_().m_26573_();}}

    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e){if(e.getEntity() instanceof ServerPlayer p)get(p.m_284548_()).sync(p);}
    /**
     * Runs at the end phase of each server player tick. Jobs are looked up each tick because the
     * handler is static.
     */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e){if(e.phase!=TickEvent.Phase.END||!(e.player instanceof ServerPlayer p))return; FactionJobs jobs=get(p.m_284548_()); CompoundTag j=jobs.data(p).m_128469_("Job"); if(!j.m_128403_("Faction"))return; if(p.f_19797_%20==0)jobs.sync(p);
        int type=j.m_128451_("Type"); BlockPos.m_122022_(j.m_128454_("Center"));
        // Escort steering runs every tick for smooth flight. Delivery needs the player within 40
        // blocks and the escort within 48 blocks of the destination. The escort is then released
        // at once, and the player returns alone to report.
        if(type==2&&j.m_128471_("EscortStarted")&&!j.m_128471_("Ready")&&j.m_128403_("Escort")){Entity er=p.m_284548_().m_8791_(j.m_128342_("Escort")); if(er instanceof CompanionEntity ec&&ec.m_6084_()&&!ec.isCompanionDead()){moveEscort(p,ec); BlockPos destination=BlockPos.m_122022_(j.m_128454_("EscortDestination")); if(p.m_20183_().m_123331_(destination)<40.0*40.0&&ec.m_20183_().m_123331_(destination)<48.0*48.0){j.m_128379_("Ready",true);j.m_128405_("Progress",1);j.m_128359_("Stage","Escort delivered. Return to the issuing faction");jobs.cleanupEscort(p,j);jobs.m_77762_();jobs.sync(p);msg(p,"Escort arrived safely. Return to the faction to report.");}}}
        // The checks below run once per 20 ticks. This is why each patrol pass adds one second.
        if(p.f_19797_%20!=0)return;
        // Keeps trying to attach or spawn an escort until the player starts it by right-clicking.
        if(type==2&&!j.m_128471_("EscortStarted"))jobs.ensureEscort(p,j);
        // Escort jobs are left out because the escort itself is the contact.
        if(type==0||type==1||type==3||type==4)jobs.ensureContacts(p,j);
        // Leaving the overworld, losing the settlement record, or leaving its boundary plus a
        // 64-block margin fails the patrol at once. 300 passes of one second each make five
        // minutes.
        if(type==1&&j.m_128471_("StartedPatrol")&&!j.m_128471_("Ready")){CompoundTag s=FactionPopulation.get(p.m_284548_()).findSettlementRecord(j.m_128342_("Faction")); boolean valid=p.m_9236_().m_46472_().equals(Level.f_46428_)&&s!=null&&FactionPopulation.withinMissionBoundary(s,p.m_20183_(),64); if(!valid){jobs.fail(p,"Territory Patrol failed: you left the settlement boundary.");return;} int sec=j.m_128451_("Seconds")+1; j.m_128405_("Seconds",sec); if(sec>=300){j.m_128405_("Progress",1);j.m_128379_("Ready",true);j.m_128359_("Stage","Patrol completed. Report to a faction member");}else j.m_128359_("Stage","Guard duty: "+sec+" / 300 seconds"); jobs.m_77762_();}}
    /**
     * Runs at the highest priority and even when another handler has cancelled the event, so
     * mission clicks still count. Only main-hand clicks on tagged faction members are handled.
     */
    @SubscribeEvent(priority=EventPriority.HIGHEST,receiveCanceled=true) public static void interact(PlayerInteractEvent.EntityInteract e){if(e.getHand()!=InteractionHand.MAIN_HAND||!(e.getEntity() instanceof ServerPlayer p)||!(e.getTarget() instanceof CompanionEntity c)||!c.getPersistentData().m_128471_("DMZFactionMember")||!c.getPersistentData().m_128403_("DMZFactionId"))return;
        // The player must have a job and be within 8 blocks of the member.
        FactionJobs jobs=get(p.m_284548_()); CompoundTag j=jobs.data(p).m_128469_("Job"); if(!j.m_128403_("Faction")||p.m_20280_(c)>8.0*8.0)return;
        // A reconnaissance click counts only for members of the target faction within 96 blocks of
        // the target center. Each UUID is counted once, up to 3, and the third marks the job
        // Ready. The handler returns here even when nothing was added.
        UUID faction=c.getPersistentData().m_128342_("DMZFactionId"); int type=j.m_128451_("Type"); if(type==4&&j.m_128403_("TargetFaction")&&faction.equals(j.m_128342_("TargetFaction"))&&c.m_20183_().m_123331_(BlockPos.m_122022_(j.m_128454_("TargetCenter")))<96.0*96.0){String id=c.m_20148_().toString(); ListTag contacts=j.m_128437_("Contacts",8); boolean known=false; for(int i=0;i<contacts.size();i++)if(contacts.m_128778_(i).equals(id))known=true; if(!known&&contacts.size()<3){contacts.add(StringTag.m_129297_(id));j.m_128365_("Contacts",contacts);j.m_128405_("Progress",contacts.size());if(contacts.size()>=3){j.m_128379_("Ready",true);j.m_128359_("Stage","Return to issuing faction and report");}jobs.m_77762_();jobs.sync(p);msg(p,"Reconnaissance contacts: "+contacts.size()+" / 3");}return;}
        // Every other stage needs a member of the issuing faction within 80 blocks of the center.
        if(!faction.equals(j.m_128342_("Faction")))return; BlockPos center=BlockPos.m_122022_(j.m_128454_("Center"));
        if(c.m_20183_().m_123331_(center)>80.0*80.0)return;
        // Supply runs report on any click, and report does the ingot check itself.
        if(type==0){jobs.report(p,faction);return;}
        if(j.m_128471_("Ready")){jobs.report(p,faction);return;}
        if(type==1&&!j.m_128471_("StartedPatrol")){j.m_128379_("StartedPatrol",true);j.m_128359_("Stage","Guard settlement for five minutes");jobs.m_77762_();jobs.sync(p);msg(p,"Territory Patrol started. Stay inside the settlement footprint + 64 blocks.");}
        // The escort starts only when the player clicks the assigned escort, not just any member.
        if(type==2&&!j.m_128471_("EscortStarted")&&j.m_128403_("Escort")&&c.m_20148_().equals(j.m_128342_("Escort"))){j.m_128379_("EscortStarted",true);j.m_128359_("Stage","Escort the warrior to the marked destination");jobs.m_77762_();jobs.sync(p);msg(p,"Escort started. The warrior will match fast flight and recover if separated.");}
        // DefenseStarted is set before the attackers spawn, because recordDefeat ignores defeats
        // until it is set.
        if(type==3&&!j.m_128471_("DefenseStarted")){j.m_128379_("DefenseStarted",true);j.m_128359_("Stage","Defeat 3 faction attackers: 0 / 3");jobs.spawnAttackers(p,j);jobs.m_77762_();jobs.sync(p);}}
}
