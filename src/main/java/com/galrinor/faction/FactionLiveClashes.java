/*
 * Runs short battles between two faction settlements near a player. The player tick handler either
 * rolls a random start once a per-player cooldown has passed, or a command forces one. start pairs
 * settlements, picks open ground 62 to 91 blocks away, spawns up to two companions per side from
 * living faction profiles, and records a Clash in ACTIVE keyed by player UUID. Later updates drive
 * combat and speech once the player comes within 48 blocks. finish ends the clash on a wipe-out,
 * timeout, level change or distance, removing the spawned companions and clearing the HUD marker.
 */
package com.galrinor.faction;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.WorldMarkerS2C;
import com.galrinor.registry.ModEntities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FactionLiveClashes {
    /**
     * Ticks a clash may run before it times out; also stamped as the expiry on each spawned member
     * and on its profile.
     */
    private static final long DURATION = 3000L;
    /**
     * Ticks added to now when a clash starts, stored per player as DMZNextFactionLiveClash; the
     * tick handler rolls no new clash before then.
     */
    private static final long COOLDOWN = 24000L;
    /**
     * At most one clash per player, keyed by player UUID; held only in memory, and entries leave
     * only through finish.
     */
    private static final Map<UUID, Clash> ACTIVE = new HashMap<>();
    private FactionLiveClashes() {}
    /**
     * Immutable, so the tick handler replaces the map entry with a copy that has started set to
     * true. teamA and teamB hold entity UUIDs, which may stop resolving once those entities are
     * gone.
     */
    private record Clash(ServerLevel level, UUID player, UUID factionA, UUID factionB, String nameA, String nameB, BlockPos location, List<UUID> teamA, List<UUID> teamB, long created, boolean started) {}
    /**
     * Returns 1 only when a clash was created; any exception, including one from resolving the
     * source to a player, becomes a failure message and 0.
     */
    public static int force(CommandSourceStack source) { try { ServerPlayer player=source.m_81375_(); return start(player, true) ? 1 : 0; } catch(Exception exception) { source.m_81352_(Component.m_237113_("Unable to start a faction clash.")); return 0; } }
    /**
     * Forced starts report each failure to the player and accept any pair of settlements; unforced
     * starts fail silently and need a rivalry. Returns true only after both teams are spawned and
     * the clash is recorded.
     */
    private static boolean start(ServerPlayer player, boolean forced) {
        ServerLevel level=player.m_284548_(); long now=level.m_46467_();
        if(ACTIVE.containsKey(player.m_20148_())) { if(forced) player.m_213846_(Component.m_237113_("Your current faction clash is still active.")); return false; }
        FactionPopulation population=FactionPopulation.get(level); List<CompoundTag> sites=population.allSettlements(); List<CompoundTag[]> pairs=new ArrayList<>();
        // Builds each unordered pair once, since j starts after i. Both sites need an Id and at
        // least one eligible profile; unless forced, one side's Rival must equal the other's Name,
        // ignoring case, in either direction.
        for(int i=0;i<sites.size();i++){CompoundTag first=sites.get(i);if(!first.m_128403_("Id"))continue;for(int j=i+1;j<sites.size();j++){CompoundTag second=sites.get(j);if(!second.m_128403_("Id")||!hasEligible(level,first)||!hasEligible(level,second))continue;if(forced||first.m_128461_("Rival").equalsIgnoreCase(second.m_128461_("Name"))||second.m_128461_("Rival").equalsIgnoreCase(first.m_128461_("Name")))pairs.add(new CompoundTag[]{first,second});}}
        if(pairs.isEmpty()){if(forced)player.m_213846_(Component.m_237113_("At least two factions with available living members are required."));return false;}
        // Shuffling with a seed drawn from the level random makes the pair tried first vary
        // between starts.
        Collections.shuffle(pairs,new Random(level.f_46441_.m_188505_())); CompoundTag[] selected=null; BlockPos location=null; List<UUID> teamA=new ArrayList<>(), teamB=new ArrayList<>();
        // Makes up to 16 location tries per pair, placing the teams 10 blocks apart along x around
        // the chosen point. If either side spawns nobody, both partial teams are removed and the
        // lists cleared so a failed try leaves no clash entities; the first try with two non-empty
        // teams wins.
        for(CompoundTag[] pair:pairs){for(int attempt=0;attempt<16;attempt++){BlockPos candidate=chooseLocation(level,player.m_20183_());if(candidate==null)continue;teamA=spawnTeam(player,population,pair[0],candidate.m_7918_(-5,0,0),2);teamB=spawnTeam(player,population,pair[1],candidate.m_7918_(5,0,0),2);if(teamA.isEmpty()||teamB.isEmpty()){for(UUID id:teamA)discard(level,id);for(UUID id:teamB)discard(level,id);teamA.clear();teamB.clear();continue;}selected=pair;location=candidate;break;}if(selected!=null)break;}
        if(selected==null){if(forced)player.m_213846_(Component.m_237113_("Could not place two distinct faction teams in loaded terrain. Try a more open wilderness area."));return false;}
        // The cooldown is written only here, on success, so a failed random start can retry at the
        // next 40-tick check.
        UUID aId=selected[0].m_128342_("Id"),bId=selected[1].m_128342_("Id"); ACTIVE.put(player.m_20148_(),new Clash(level,player.m_20148_(),aId,bId,selected[0].m_128461_("Name"),selected[1].m_128461_("Name"),location,teamA,teamB,now,false)); player.getPersistentData().m_128356_("DMZNextFactionLiveClash",now+COOLDOWN);
        player.m_213846_(Component.m_237113_("Nearby faction clash: " + selected[0].m_128461_("Name") + " vs " + selected[1].m_128461_("Name") + "! Follow your directional HUD to " + location.m_123344_() + "."));
        // The marker sits on the block centre (x and z plus 0.5) and is cleared when the player
        // reaches the clash or it finishes.
        CompanionNetwork.sendToPlayer(WorldMarkerS2C.show("factionclash",level.m_46472_().m_135782_().toString(),location.m_123341_()+0.5D,location.m_123342_(),location.m_123343_()+0.5D),player);
        // The event is logged under faction A only.
        population.logEvent(aId,"battle","Faction battle forming near "+location.m_123344_()+": "+selected[0].m_128461_("Name")+" vs "+selected[1].m_128461_("Name")+".",now); return true;
    }
    /**
     * A profile is eligible when it has an Id, is not marked Deceased, and
     * FactionRecurringContinuity does not report that member as present; the first such profile
     * ends the scan. spawnTeam applies the same three tests.
     */
    private static boolean hasEligible(ServerLevel level,CompoundTag site){ListTag profiles=site.m_128437_("Profiles",10);for(int i=0;i<profiles.size();i++){CompoundTag profile=profiles.m_128728_(i);if(profile.m_128403_("Id")&&!profile.m_128471_("Deceased")&&!FactionRecurringContinuity.isPresent(level,profile.m_128342_("Id")))return true;}return false;}
    /**
     * Makes up to 32 random tries at 62 to 91 blocks from origin (62 plus nextInt(30)). It skips
     * columns failing the first level check, ground failing safe, and points within 100 blocks of
     * any settlement Center (squared distance under 10000). Returns null when every try fails.
     */
    private static BlockPos chooseLocation(ServerLevel level,BlockPos origin){for(int i=0;i<32;i++){double angle=level.f_46441_.m_188500_()*Math.PI*2.0D;int radius=62+level.f_46441_.m_188503_(30);int x=origin.m_123341_()+(int)(Math.cos(angle)*radius);int z=origin.m_123343_()+(int)(Math.sin(angle)*radius);BlockPos column=new BlockPos(x,origin.m_123342_(),z);if(!level.m_46805_(column))continue;int y=level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,x,z);BlockPos ground=new BlockPos(x,y,z);if(!safe(level,ground))continue;boolean nearSettlement=false;for(CompoundTag site:FactionPopulation.get(level).allSettlements())if(site.m_128425_("Center",4)&&BlockPos.m_122022_(site.m_128454_("Center")).m_123331_(ground)<10000.0D){nearSettlement=true;break;}if(!nearSettlement)return ground;}return null;}
    /**
     * Passes only when every check holds, covering the spot itself, the block beneath it and the
     * block above it.
     */
    private static boolean safe(ServerLevel level,BlockPos pos){return level.m_46805_(pos)&&level.m_6857_().m_61937_(pos)&&level.m_6425_(pos.m_7495_()).m_76178_()&&level.m_8055_(pos.m_7495_()).m_60804_(level,pos.m_7495_())&&level.m_8055_(pos).m_60812_(level,pos).m_83281_()&&level.m_8055_(pos.m_7494_()).m_60812_(level,pos.m_7494_()).m_83281_();}
    /**
     * Each index shifts the search centre by 3 blocks on both x and z, so index 1 starts at base
     * plus (3, 0, 3). Rings 0 to 8 cover at most a 17 by 17 area, or 289 columns.
     */
    private static BlockPos findTeamLanding(ServerLevel level, BlockPos base, int index) {
        // Search outward in square rings for a safe spot close to the base height.
        int maxVerticalDrop = 7;
        int cx = base.m_123341_() + index * 3, cz = base.m_123343_() + index * 3;
        for(int ring = 0; ring <= 8; ring++) for(int x = cx-ring; x <= cx+ring; x++) for(int z = cz-ring; z <= cz+ring; z++) {
            // For rings above 0, only the perimeter is tested: ring 2 spans a 5 by 5 square but
            // tests just its 16 edge columns, because the inner ones were tested in earlier rings.
            if(ring > 0 && Math.max(Math.abs(x-cx), Math.abs(z-cz)) != ring) continue;
            BlockPos column = new BlockPos(x, base.m_123342_(), z);
            if(!level.m_46805_(column)) continue;
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            if(Math.abs(y - base.m_123342_()) > maxVerticalDrop) continue;
            BlockPos landing = new BlockPos(x, y, z);
            // The first safe column in ring order wins, so nearer rings are preferred; null is
            // returned when none qualifies.
            if(safe(level, landing)) return landing;
        }
        return null;
    }
    /**
     * Starts at a random profile and wraps with modulo, stopping after desired spawns or one pass
     * over the list. Each candidate uses spawned.size() as landing index, so the second member
     * searches 3 blocks further along x and z; it is skipped if an earlier spawn stands within 2
     * blocks (squared distance under 4). Stats load from a copy when present, otherwise
     * BattlePower scales the companion. On a successful add, the profile gets
     * DMZRecurringProjectionUntil, the population is marked and the UUID is collected; a failed
     * add skips the member.
     */
    private static List<UUID> spawnTeam(ServerPlayer player,FactionPopulation population,CompoundTag site,BlockPos base,int desired){ServerLevel level=player.m_284548_();List<UUID>spawned=new ArrayList<>();ListTag profiles=site.m_128437_("Profiles",10);int offset=profiles.isEmpty()?0:level.f_46441_.m_188503_(profiles.size());for(int i=0;i<profiles.size()&&spawned.size()<desired;i++){CompoundTag profile=profiles.m_128728_((i+offset)%profiles.size());if(!profile.m_128403_("Id")||profile.m_128471_("Deceased"))continue;UUID original=profile.m_128342_("Id");if(FactionRecurringContinuity.isPresent(level,original))continue;BlockPos landing=findTeamLanding(level,base,spawned.size());if(landing==null)continue;boolean occupied=false;for(UUID id:spawned){if(level.m_8791_(id) instanceof CompanionEntity other&&other.m_20183_().m_123331_(landing)<4.0D){occupied=true;break;}}if(occupied)continue;CompanionEntity npc=ModEntities.COMPANION.get().m_20615_(level);if(npc==null)continue;if(profile.m_128425_("Appearance",10))npc.setCompanionCharacterData(profile.m_128469_("Appearance"));if(!profile.m_128461_("Class").isBlank())npc.setCompanionClass(profile.m_128461_("Class"));if(profile.m_128425_("Stats",10)){npc.getCompanionStats().load(profile.m_128469_("Stats").m_6426_());npc.syncCompanionStats();}else if(profile.m_128459_("BattlePower")>0.0D)npc.scaleEncounterAllyToBattlePower(profile.m_128459_("BattlePower"));CompoundTag flags=npc.getPersistentData();flags.m_128379_("DMZFactionMember",true);flags.m_128379_("DMZFactionRecurringProjection",true);flags.m_128362_("DMZFactionOriginalMember",original);flags.m_128362_("DMZFactionId",site.m_128342_("Id"));flags.m_128359_("DMZFactionName",site.m_128461_("Name"));flags.m_128359_("DMZFactionStanding",site.m_128461_("Standing"));flags.m_128359_("DMZFactionAlignment",site.m_128461_("Alignment"));flags.m_128359_("DMZFactionRank",profile.m_128461_("Rank"));flags.m_128359_("DMZFactionRawName",profile.m_128461_("Name"));flags.m_128359_("DMZPersonality",profile.m_128461_("Personality"));flags.m_128359_("DMZFactionActivity","Faction clash");flags.m_128379_("DMZLiveFactionClash",true);flags.m_128356_("DMZFactionRecurringExpiry",level.m_46467_()+DURATION);flags.m_128362_("DMZFactionRecurringPlayer",player.m_20148_());FactionPopulation.applyFactionName(npc,site.m_128461_("Name"),profile.m_128461_("Name"),profile.m_128461_("Rank"),FactionPopulation.factionColor(site.m_128342_("Id")));npc.setOwnerUUID(null);npc.m_21557_(false);npc.m_7678_(landing.m_123341_()+0.5D,landing.m_123342_(),landing.m_123343_()+0.5D,level.f_46441_.m_188501_()*360.0F,0.0F);FactionRecurringContinuity.restore(npc,profile,player);String disposition=population.savedDisposition(site.m_128342_("Id"),original);flags.m_128359_("DMZFactionDisposition",disposition);if(!level.m_7967_(npc))continue;profile.m_128356_("DMZRecurringProjectionUntil",level.m_46467_()+DURATION);population.m_77762_();spawned.add(npc.m_20148_());}return spawned;}
    /**
     * Removes only companions still flagged DMZLiveFactionClash, so a UUID resolving to anything
     * else is left alone.
     */
    private static void discard(ServerLevel level,UUID id){if(level.m_8791_(id) instanceof CompanionEntity npc&&npc.getPersistentData().m_128471_("DMZLiveFactionClash"))npc.m_146870_();}
    /**
     * Returns null for an unresolved, dead or knocked-out companion, so those drop out of the team
     * lists.
     */
    private static CompanionEntity living(ServerLevel level,UUID id){return level.m_8791_(id) instanceof CompanionEntity npc&&npc.m_6084_()&&!npc.isKnockedOut()?npc:null;}
    /**
     * Runs on the END phase of each server player's tick.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event){
        if(event.phase!=TickEvent.Phase.END||!(event.player instanceof ServerPlayer player))return;
        ServerLevel level=player.m_284548_();
        long now=level.m_46467_();
        Clash current=ACTIVE.get(player.m_20148_());
        if(current==null){
            // Adding the UUID hash spreads players so each is checked once every 40 ticks at its
            // own offset; floorMod keeps this right for negative hashes. A missing cooldown key
            // reads as 0, so a player without one is eligible at once.
            if(Math.floorMod(now+player.m_20148_().hashCode(),40L)!=0L||player.m_5833_()||player.m_7500_()||now<player.getPersistentData().m_128454_("DMZNextFactionLiveClash"))return;
            // A 1 in 300 roll per check gives, on average, one attempt every 12000 ticks (40 ×
            // 300) after the cooldown.
            if(level.f_46441_.m_188503_(300)==0)start(player,false);
            return;
        }
        // Active clashes update every 5 ticks.
        if(now%5L!=0L)return;
        if(current.level!=level){finish(player,current,"Encounter abandoned");return;}
        // Team lists are rebuilt at each update, dropping anyone living rejects.
        List<CompanionEntity> teamA=current.teamA.stream().map(id->living(level,id)).filter(n->n!=null).toList();
        List<CompanionEntity> teamB=current.teamB.stream().map(id->living(level,id)).filter(n->n!=null).toList();
        // The surviving side wins: if only team A is wiped the outcome is nameB, and if both are
        // wiped it is No victor. A timeout after 3000 ticks with both sides alive gives the
        // no-victor message.
        if(teamA.isEmpty()||teamB.isEmpty()||now-current.created>DURATION){finish(player,current,teamA.isEmpty()&&teamB.isEmpty()?"No victor":teamA.isEmpty()?current.nameB:teamB.isEmpty()?current.nameA:"Battle ended without a victor");return;}
        // Beyond 240 blocks (squared distance over 57600) the clash is abandoned.
        if(player.m_20183_().m_123331_(current.location)>240D*240D){finish(player,current,"Encounter abandoned");return;}
        // started latches: after the player once comes within 48 blocks it stays true, because the
        // stored copy is replaced below.
        boolean started=current.started||player.m_20183_().m_123331_(current.location)<48D*48D;
        // Keeps the current target if it is a living member of team B, otherwise picks one at
        // random. Combat restarts only when combat mode is off or aimed elsewhere. teamB is
        // non-empty here because the empty case returned above.
        if(started)for(CompanionEntity npc:teamA){CompanionEntity opponent=npc.m_5448_() instanceof CompanionEntity target&&teamB.contains(target)&&target.m_6084_()?target:teamB.get(level.f_46441_.m_188503_(teamB.size()));if(!npc.isCombatModeEnabled()||npc.getCombatModeAssignedTarget()!=opponent)npc.startEncounterCombat(opponent);}
        // Mirrors the team A loop with the sides swapped.
        if(started)for(CompanionEntity npc:teamB){CompanionEntity opponent=npc.m_5448_() instanceof CompanionEntity target&&teamA.contains(target)&&target.m_6084_()?target:teamA.get(level.f_46441_.m_188503_(teamA.size()));if(!npc.isCombatModeEnabled()||npc.getCombatModeAssignedTarget()!=opponent)npc.startEncounterCombat(opponent);}
        // Speech is attempted every 20 ticks, and clashSpeech spaces each member's lines further
        // apart.
        if(started&&now%20L==0L){FactionPopulation population=FactionPopulation.get(level);for(CompanionEntity npc:teamA)clashSpeech(level,population,npc,now);for(CompanionEntity npc:teamB)clashSpeech(level,population,npc,now);}
        // Runs once, on the first update that finds the player in range.
        if(started&&!current.started){ACTIVE.put(player.m_20148_(),new Clash(level,current.player,current.factionA,current.factionB,current.nameA,current.nameB,current.location,current.teamA,current.teamB,current.created,true));CompanionNetwork.sendToPlayer(WorldMarkerS2C.clear("factionclash"),player);player.m_213846_(Component.m_237113_("Faction clash reached: "+current.nameA+" vs "+current.nameB+". The directional beam has been cleared."));}
    }
    /**
     * Refreshes disposition from the population on every call. The first call only schedules next
     * at 20 to 84 ticks ahead (20 plus nextInt(65)) and says nothing. Once now reaches next, it
     * reschedules 180 to 320 ticks ahead and speaks; calls come only at 20-tick marks, so real
     * gaps round up to those. Disposition picks the base lines, and a shy, proud or aggressive
     * personality replaces them. If the pick matches the last line, one more pick is drawn from
     * indices 1 to length minus 1.
     */
    private static void clashSpeech(ServerLevel level,FactionPopulation population,CompanionEntity npc,long now){CompoundTag flags=npc.getPersistentData();if(!flags.m_128471_("DMZLiveFactionClash")||npc.isKnockedOut()||!flags.m_128403_("DMZFactionId")||!flags.m_128403_("DMZFactionOriginalMember"))return;String disposition=population.savedDisposition(flags.m_128342_("DMZFactionId"),flags.m_128342_("DMZFactionOriginalMember"));flags.m_128359_("DMZFactionDisposition",disposition);long next=flags.m_128454_("DMZClashNextSpeech");if(next==0L){flags.m_128356_("DMZClashNextSpeech",now+20L+level.f_46441_.m_188503_(65));return;}if(now<next)return;flags.m_128356_("DMZClashNextSpeech",now+180L+level.f_46441_.m_188503_(141));String personality=flags.m_128461_("DMZPersonality").toLowerCase(Locale.ROOT);String[]choices;switch(disposition.toLowerCase(Locale.ROOT)){case"ally","allied"->choices=new String[]{"We've got each other's backs!","Together! Push them back!","Stay close, allies!"};case"friendly"->choices=new String[]{"Let's finish this without losing anyone!","Watch each other's backs!","Keep your guard up!"};case"wary"->choices=new String[]{"Don't make me regret this!","I'm watching every move!","Something isn't right here!"};case"hostile"->choices=new String[]{"You picked the wrong fight!","I'll crush your defenses!","You're going down!"};default->choices=new String[]{"Focus on the battle!","Here they come!","Hold the line!"};}if(personality.contains("shy")||personality.contains("timid"))choices=switch(disposition.toLowerCase(Locale.ROOT)){case"hostile"->new String[]{"Just stay back!","I won't back down!"};case"wary"->new String[]{"This doesn't feel safe...","Don't come closer!"};default->new String[]{"I can do this...","Please be careful!"};};else if(personality.contains("proud")||personality.contains("confident")||personality.contains("prideful"))choices=switch(disposition.toLowerCase(Locale.ROOT)){case"ally","allied"->new String[]{"Stand with me and we win!","My allies won't fall!"};case"hostile"->new String[]{"You're no match for me!","Witness my power!"};default->new String[]{"Watch how it's done!","I won't lose this fight!"};};else if(personality.contains("aggress")||personality.contains("hothead"))choices=switch(disposition.toLowerCase(Locale.ROOT)){case"ally","allied"->new String[]{"Get in there! I've got you!","We take them together!"};case"hostile"->new String[]{"Come on! Fight me!","I'll knock you flat!"};default->new String[]{"Let's go!","You're not getting away!"};};String line=choices[level.f_46441_.m_188503_(choices.length)];if(line.equals(flags.m_128461_("DMZClashLastSpeech"))&&choices.length>1)line=choices[(level.f_46441_.m_188503_(choices.length-1)+1)%choices.length];flags.m_128359_("DMZClashLastSpeech",line);npc.setVillageSpeech(line,75L);}
    /**
     * Removes the map entry first so later ticks can roll a new clash. It then clears the marker,
     * logs under faction A, reports to the player and removes every flagged member of both teams,
     * alive or not.
     */
    private static void finish(ServerPlayer player,Clash clash,String outcome){ACTIVE.remove(player.m_20148_());CompanionNetwork.sendToPlayer(WorldMarkerS2C.clear("factionclash"),player);FactionPopulation population=FactionPopulation.get(clash.level);population.logEvent(clash.factionA,"battle","Faction battle near "+clash.location.m_123344_()+" concluded: "+outcome+".",clash.level.m_46467_());player.m_213846_(Component.m_237113_("Faction clash concluded: "+outcome+"."));for(UUID id:clash.teamA)discard(clash.level,id);for(UUID id:clash.teamB)discard(clash.level,id);}
}
