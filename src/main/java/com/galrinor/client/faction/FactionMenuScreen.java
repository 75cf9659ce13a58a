/*
 * Shows faction data from one compound tag across seven tabs: world events, faction details, jobs,
 * wanted companions, rewards, statistics and member portfolios. The constructor fills the fields
 * from that tag, and syncEvents later replaces the world event list while the screen stays open.
 * All drawing uses a fixed 670 by 380 layout space. m_7856_ computes a scale and origin for it,
 * render draws under that transform, and the click and scroll handlers map the mouse back into the
 * same space before hit-testing. Jobs, rewards, teleport and ally invites are sent as string
 * commands through FactionMenuNetwork.request, usually with the faction Id, while selection,
 * scrolling and HUD tracking change only local state.
 */
package com.galrinor.client.faction;

import com.galrinor.client.hud.VillageTrackingHud;
import com.galrinor.faction.FactionMenuNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public final class FactionMenuScreen extends Screen {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("dragonminez",
            "textures/gui/menu/menubig.png");
    private static final ResourceLocation FONT = ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");
    /**
     * Colour constants are packed ARGB ints passed straight to the fill and text calls.
     */
    private static final int GOLD = -277220;
    private static final int WHITE = -854029;
    private static final int GREEN = -11212387;
    private static final int RED = -955280;
    private static final int CYAN = -10164512;
    private static final int BLUE = -7354625;
    private static final int PURPLE = -2913281;
    /**
     * Tab i spans TAB_START+i*TAB_STEP to that plus TAB_WIDTH. Render and the click handler both
     * compute tabs this way, which keeps the drawn tabs and their hit boxes aligned. W and H are
     * the layout size that m_7856_ fits into the window.
     */
    private static final int W = 670, TAB_WIDTH = 88, TAB_STEP = 94, TAB_START = 9, H = 380;
    /**
     * A tab's index in this array is the number render and the click handler switch on, so
     * reordering it changes which view each label opens.
     */
    private static final String[] TABS = {"Overview","Factions","Jobs","Wanted","Rewards","Statistics","Portfolios"};
    private final List<CompoundTag> factions = new ArrayList<>();
    private final CompoundTag activeJob; private final ListTag rewards, wanted;
    /**
     * These index the wanted list. The profile panel clamps the selection when it draws, so an
     * out-of-range value shows the nearest entry.
     */
    private int wantedSelected, wantedScroll;
    private static final ResourceLocation ZENI_ICON = ResourceLocation.fromNamespaceAndPath("galrinor",
            "textures/gui/zeni_coin.png");
    /**
     * Holds a job type, which is an index into JOB_TITLES, not a row position. It starts at 0, so
     * the details panel shows the first job type before any click.
     */
    private int selectedJob;
    private final CompoundTag jobState;
    /**
     * -1 means no slot is picked, and Claim Selected sends nothing until a slot is clicked.
     */
    private int selectedReward = -1;
    /**
     * selected indexes factions, and the scroll values are the first visible row of their lists.
     * Picking another faction resets the member and activity ones.
     */
    private int selected, scroll, memberScroll, activityScroll, recentScroll;
    private final ListTag worldEvents;
    private long worldTick;
    /**
     * worldSelected indexes the filtered list from filteredEvents, not worldEvents, so it is reset
     * whenever the filter changes. eventRefresh counts ticks between automatic event requests.
     */
    private int worldFilter, worldScroll, worldSelected = -1, eventRefresh;
    /**
     * Index 0 shows every event. Every other entry is compared case-insensitively with an event's
     * Category.
     */
    private static final String[] EVENT_FILTERS = {"All Events","Battles","Spars","Rivalries","Missions","Deaths","Rescues","Visits"};
    /**
     * -1 means no member is highlighted. The portfolio view clamps it, so that view still shows
     * the first profile.
     */
    private int selectedMember = -1;
    /**
     * The screen opens on tab 1, the Factions tab. scale, originX and originY are set in m_7856_
     * and reused by render, click and scroll handling.
     */
    private int tab = 1; private float scale; private int originX, originY;

    /**
     * Reads each section of the data tag into fields once. The faction list is rebuilt entry by
     * entry, so selected, scroll and every tab view index this screen's own list.
     */
    public FactionMenuScreen(CompoundTag data) {
        super(Component.m_237113_("Factions"));
        activeJob = data.m_128469_("ActiveJob").m_6426_();
        jobState = data.m_128469_("JobState").m_6426_();
        rewards = data.m_128437_("RewardState", 10).m_6426_();
        wanted = data.m_128437_("Wanted", 10).m_6426_();
        worldEvents = data.m_128437_("WorldEvents", 10).m_6426_();
        worldTick = data.m_128454_("WorldTick");
        ListTag l = data.m_128437_("Factions", 10);
        for (int i = 0; i < l.size(); i++) factions.add(l.m_128728_(i).m_6426_());
    }

    /**
     * Replaces the events with a new batch and the tick it belongs to, then re-clamps scroll and
     * selection against the new filtered count, because a shorter batch could leave them past the
     * end. Example: with 6 filtered events, scroll is held at most 2 because four rows are
     * visible, and a worldSelected of 7 becomes -1.
     */
    public void syncEvents(ListTag events, long tick) {
        worldEvents.clear();
        for (int i = 0; i < events.size(); i++) worldEvents.add(events.m_128728_(i).m_6426_());
        worldTick = tick;
        int count = filteredEvents().size();
        worldScroll = Mth.m_14045_(worldScroll, 0, Math.max(0, count - 4));
        if (worldSelected >= count) worldSelected = -1;
    }

    /**
     * While the World Events tab is open, each tick advances a counter. At 100 the counter resets
     * and a fresh event list is requested, but only when a player exists. A click on that tab sets
     * the counter to 100, so the first request goes out on the next tick.
     */
    @Override public void m_86600_() {
        super.m_86600_();
        if (tab == 0 && ++eventRefresh >= 100) {
            eventRefresh = 0;
            if (f_96541_ != null && f_96541_.f_91074_ != null) FactionMenuNetwork.request("events", new UUID(0L, 0L));
        }
    }

    /**
     * Walks worldEvents from last to first, so the last stored entry lands at index 0 of the
     * result. Any event whose text contains "spar", in any case, is given the Spars category
     * before the filter test, so it shows under Spars whatever category it arrived with.
     */
    private List<CompoundTag> filteredEvents() {
        List<CompoundTag> result = new ArrayList<>();
        for (int i = worldEvents.size() - 1; i >= 0; i--) {
            CompoundTag e = worldEvents.m_128728_(i).m_6426_();
            if (e.m_128461_("Text").toLowerCase(Locale.ROOT).contains("spar")) e.m_128359_("Category", "Spars");
            if (worldFilter == 0 || EVENT_FILTERS[worldFilter].equalsIgnoreCase(e.m_128461_("Category"))) result.add(e);
        }
        return result;
    }

    /**
     * The checks run in order, so violent words win over everything else. Example: category Spars
     * with text "killed in a spar" gives RED, because "killed" is tested before the spar rule. A
     * category matching none of the checks gets the last fallback colour.
     */
    private int eventTone(String category, String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.contains("attacked") || lower.contains("killed") || lower.contains("ambush") || lower.contains("fight") || category.equalsIgnoreCase("Deaths")) return RED;
        if (category.equalsIgnoreCase("Spars") || lower.contains("spar")) return GOLD;
        if (category.equalsIgnoreCase("Visits") || category.equalsIgnoreCase("Rescues")) return GREEN;
        if (category.equalsIgnoreCase("Rivalries")) return -4944916;
        if (category.equalsIgnoreCase("Missions")) return -8337941;
        return -5784143;
    }

    /**
     * Draws three columns: the filter buttons, a list of at most four filtered events starting at
     * worldScroll, and a detail panel for worldSelected.
     */
    private void drawWorldEvents(GuiGraphics g, int mx, int my) {
        panel(g,9,77,160,294); header(g,"Event Filters",9,77,160);
        for (int i=0;i<EVENT_FILTERS.length;i++) button(g,EVENT_FILTERS[i],17,105+i*31,144,27,mx,my,worldFilter==i);

        panel(g,175,77,315,294); header(g,"World Events",175,77,315);
        List<CompoundTag> events = filteredEvents();
        if (events.isEmpty()) label(g,"No recorded world events yet.",189,121,WHITE);
        // Clips drawing to the list area until the matching call after the loop, so the text of
        // partly visible rows cannot spill out of the panel.
        g.m_280588_(185,105,480,358);
        for (int i=worldScroll;i<Math.min(events.size(), worldScroll+4);i++) {
            // Rows are 62 px apart from y 108. The click handler uses the same spacing to map a
            // click to a row.
            CompoundTag e=events.get(i); int y=108+(i-worldScroll)*62;
            if (i==worldSelected) g.m_280509_(184,y-2,480,y+57,-14657728);
            String first=value(e, "FactionName","Faction"), category=e.m_128461_("Category"), text=value(e,"Text","Event");
            int color=eventTone(category,text);
            g.m_280509_(188,y+6,195,y+13,color); label(g,f_96547_.m_92834_(first,200),204,y+2,GOLD);
            // Age is the tick difference between worldTick and the event's Time, clamped at zero.
            // Below 1200 ticks it shows seconds at 20 ticks each: 900 gives "45s ago" and 3000
            // gives "2m ago".
            long age=Math.max(0L, worldTick - e.m_128454_("Time"));
            label(g,age<1200L?age/20L+"s ago":age/1200L+"m ago",423,y+2,WHITE);
            drawEventPreview(g,text,204,y+16,265);
        }
        g.m_280618_();

        panel(g,496,77,165,294); header(g,"Selected Event",496,77,165);
        // The bounds check is needed because the filtered list can shrink after a sync or a filter
        // change.
        if (worldSelected>=0 && worldSelected<events.size()) {
            CompoundTag e=events.get(worldSelected);
            label(g,"Faction",510,113,GOLD); label(g,f_96547_.m_92834_(value(e,"FactionName","Unknown"),133),510,128,WHITE);
            label(g,"Type",510,152,GOLD); label(g,value(e,"Category","Other"),510,167,WHITE);
            label(g,"Event",510,192,GOLD);
            String text=value(e, "Text", "Event");
            // The text wraps to 117 px; at most eight lines are drawn, and a gold ellipsis marks
            // any beyond.
            List<String> lines=wrapEventText(text,117);
            g.m_280588_(509,205,652,315);
            for (int i=0;i<Math.min(8,lines.size());i++) label(g,lines.get(i),510,207+i*13,WHITE);
            if (lines.size()>8) label(g,"...",630,309,GOLD);
            g.m_280618_();
        } else label(g,"Select an event",509,115,WHITE);
        button(g,"Refresh",504,335,148,24,mx,my,false);
    }

    /**
     * Greedy word wrap measured by rendered width. Carriage returns are removed and the text is
     * split on newlines, with -1 keeping trailing empty lines; blank source lines become empty
     * output lines. A word that does not fit starts a new line. A word wider than width on its own
     * is broken character by character. Null or empty text gives an empty list.
     */
    private List<String> wrapEventText(String text,int width) {
        List<String> lines=new ArrayList<>();
        if (text==null || text.isEmpty()) return lines;
        String[] sourceLines=text.replace("\r","").split("\n",-1);
        for (String source:sourceLines) {
            if (source.isBlank()) { lines.add(""); continue; }
            StringBuilder line=new StringBuilder();
            for (String word:source.trim().split("\\s+")) {
                String candidate=line.length()==0 ? word : line + " " + word;
                // Measures through text() so the width uses FONT, the same style label draws with.
                if (f_96547_.m_92852_(text(candidate))<=width) {
                    line.setLength(0);
                    line.append(candidate);
                } else {
                    if (line.length()>0) { lines.add(line.toString()); line.setLength(0); }
                    for (int i=0;i<word.length();i++) {
                        String breakCandidate=line.toString()+word.charAt(i);
                        // The non-empty test means a line always takes at least one character, so
                        // a single character wider than width still lands on a line instead of
                        // making an empty one.
                        if (line.length()>0 && f_96547_.m_92852_(text(breakCandidate))>width) { lines.add(line.toString()); line.setLength(0); }
                        line.append(word.charAt(i));
                    }
                }
            }
            if (line.length()>0) lines.add(line.toString());
        }
        return lines;
    }

    /**
     * Shows at most three wrapped lines. When more exist, the third is cut one character at a time
     * until it plus "..." fits width.
     */
    private void drawEventPreview(GuiGraphics g,String text,int x,int y,int width) {
        List<String> lines=wrapEventText(text,width); int visible=Math.min(3,lines.size());
        for (int i=0;i<visible;i++) { String line=lines.get(i); if (i==2 && lines.size()>visible) { while(!line.isEmpty() && f_96547_.m_92852_(text(line+"..."))>width) line=line.substring(0,line.length()-1); line+="..."; } label(g,line,x,y+i*13,WHITE); }
    }

    /**
     * Fits the layout into the window with a 5 px margin, never above scale 1 or below 0.30.
     * Example: a 400 by 300 window gives min(390/670, 290/380), about 0.582. Then originX =
     * (400-390)/2 = 5 and originY = (300-221)/2 = 39.
     */
    @Override protected void m_7856_() {
        scale = Math.max(0.30F, Math.min(1F, Math.min((f_96543_ - 10F) / W, (f_96544_ - 10F) / H)));
        originX = (f_96543_ - Math.round(W*scale)) / 2; originY = (f_96544_ - Math.round(H*scale)) / 2;
    }
    /**
     * Every label, centred text and width measurement goes through this styling, so the measured
     * widths match what is drawn.
     */
    private Component text(String value){ return Component.m_237113_(value).m_130938_(s -> s.m_131150_(FONT)); }
    /**
     * Draws left-aligned text without a shadow.
     */
    private void label(GuiGraphics g, String value, int x, int y, int color){ g.m_280614_(f_96547_, text(value), x, y, color, false); }
    private void center(GuiGraphics g, String value, int ax, int y, int color){ g.m_280653_(f_96547_, text(value), ax, y, color); }

    /**
     * Nine-slice frame from the 256 by 256 TEXTURE sheet. The 5 px corners are copied as they are,
     * and the edges are stretched from 1 px strips. Frames under 12 px in either direction are
     * skipped, where the corners would meet or overlap.
     */
    private void border(GuiGraphics g,int x,int y,int w,int h){
        if(w<12||h<12)return; int c=5;
        g.m_280411_(TEXTURE,x,y,c,c,142,22,c,c,256,256); g.m_280411_(TEXTURE,x+w-c,y,c,c,244,22,c,c,256,256);
        g.m_280411_(TEXTURE,x,y+h-c,c,c,142,38,c,c,256,256); g.m_280411_(TEXTURE,x+w-c,y+h-c,c,c,244,38,c,c,256,256);
        g.m_280411_(TEXTURE,x+c,y,w-2*c,c,151,22,1,c,256,256); g.m_280411_(TEXTURE,x+c,y+h-c,w-2*c,c,151,38,1,c,256,256);
        g.m_280411_(TEXTURE,x,y+c,c,h-2*c,142,32,c,1,256,256); g.m_280411_(TEXTURE,x+w-c,y+c,c,h-2*c,244,32,c,1,256,256);
    }
    /**
     * Every boxed area in the screen is a gradient fill with this frame over it.
     */
    private void panel(GuiGraphics g,int x,int y,int w,int h){ g.m_280024_(x,y,x+w,y+h,-16304353,-16766953); border(g,x,y,w,h); }
    /**
     * The title bar has 22 px caps at both ends and 21 px tiles between them, with the last tile
     * cut to the space left. Example: w=160 leaves 116 px, which is five full tiles and one 11 px
     * tile. The title is upper-cased and centred 8 px down.
     */
    private void header(GuiGraphics g,String value,int x,int y,int w){
        int cap=22,start=x+cap,end=x+w-cap;
        g.m_280411_(TEXTURE,x,y,cap,23,142,22,cap,21,256,256);
        for(int cursor=start;cursor<end;cursor+=21){int c=Math.min(21,end-cursor);g.m_280411_(TEXTURE,cursor,y,c,23,164,22,c,21,256,256);}
        g.m_280411_(TEXTURE,end,y,cap,23,227,22,cap,21,256,256);
        center(g,value.toUpperCase(Locale.ROOT),x+w/2,y+8,GOLD);
    }
    /**
     * mx and my are already in layout coordinates. The active fill takes precedence over the hover
     * fill, and the label turns gold in either state. It only draws; clicks are matched in m_6375_
     * against the same rectangles.
     */
    private void button(GuiGraphics g,String value,int x,int y,int w,int h,int mx,int my,boolean active){
        boolean hover=mx>=x&&mx<x+w&&my>=y&&my<y+h;
        g.m_280509_(x+4,y+4,x+w-4,y+h-4,active?-15116736:hover?-15580369:-16370911);
        border(g,x,y,w,h); center(g,value,x+w/2,y+(h-8)/2,active||hover?GOLD:WHITE);
    }
    /**
     * Treats blank strings as missing, so empty or whitespace-only fields show the fallback.
     */
    private static String value(CompoundTag t,String key,String fallback){ String r=t.m_128461_(key); return r.isBlank()?fallback:r; }
    /**
     * Clamps selected into range so a stale index still yields a faction. The result is null only
     * when there are no factions.
     */
    private CompoundTag current(){ return factions.isEmpty()?null:factions.get(Mth.m_14045_(selected,0,factions.size()-1)); }
    /**
     * Friendly is green, hostile or aggressive is red, and anything else is gold.
     */
    private static int statusColor(String value){ return value.equalsIgnoreCase("friendly")?GREEN:value.equalsIgnoreCase("hostile")||value.equalsIgnoreCase("aggressive")?RED:GOLD; }
    private static int rankColor(String value){ return value.equalsIgnoreCase("leader")?GOLD:value.equalsIgnoreCase("high class warrior")?PURPLE:value.equalsIgnoreCase("average warrior")?CYAN:BLUE; }
    /**
     * Turns underscores into spaces, skips empty words, and capitalises each word with the rest
     * lower-cased. Example: "HIGH_CLASS warrior" becomes "High Class Warrior". Null or blank input
     * gives "Unknown".
     */
    private static String pretty(String value){ if(value==null||value.isBlank()) return "Unknown"; StringBuilder out=new StringBuilder(); for(String part:value.replace('_',' ').split(" ")) if(!part.isBlank()){ if(!out.isEmpty()) out.append(' '); out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1).toLowerCase(Locale.ROOT)); } return out.toString(); }
    /**
     * Puts the key in white and the value 88 px to the right, trimmed to 154 px.
     */
    private void row(GuiGraphics g,int x,int y,String key,String data,int color){label(g,key,x,y,WHITE);label(g,f_96547_.m_92834_(data,154),x+88,y,color);}
    /**
     * Draws up to seven rows, 36 px apart from y 106, starting at scroll. The selected row gets a
     * fill and frame, and the standing under the name is coloured by statusColor.
     */
    private void drawList(GuiGraphics g){panel(g,9,77,160,294);header(g,"Known Factions",9,77,160);for(int i=scroll;i<Math.min(factions.size(),scroll+7);i++){CompoundTag f=factions.get(i);int y=106+(i-scroll)*36;boolean a=i==selected;g.m_280509_(19,y,159,y+32,a?-15183043:-16371423);if(a)border(g,17,y-2,144,36);label(g,f_96547_.m_92834_(value(f,"Name","Faction"),135),24,y+5,WHITE);String s=value(f,"Standing","Neutral");label(g,s,24,y+18,statusColor(s));} if(factions.isEmpty())center(g,"No factions discovered",89,114,WHITE);}


    /**
     * The accent is one of five colours chosen by the hash of the faction name. floorMod keeps the
     * index in 0..4 even when the hash is negative, and the same name always gets the same accent.
     */
    private void factionEmblem(GuiGraphics g,CompoundTag f,int x,int y){
        int seed=value(f,"Name","Faction").hashCode();
        int accent=new int[]{-1988285,-10304299,-2917716,-6827661,-3380388}[Math.floorMod(seed,5)];
        g.m_280509_(x-1,y-1,x+36,y+57,-4735793);
        g.m_280509_(x+1,y+1,x+34,y+55,-16176100);
        g.m_280509_(x+7,y+6,x+10,y+48,accent); g.m_280509_(x+26,y+6,x+29,y+48,accent);
        g.m_280509_(x+11,y+14,x+25,y+40,-16176100); g.m_280509_(x+14,y+18,x+22,y+36,accent);
        g.m_280509_(x+16,y+12,x+20,y+44,accent); g.m_280509_(x+13,y+22,x+23,y+26,accent);
    }

    /**
     * The fill is value percent of the inner width, clamped. Example: w=190 and value 75 gives an
     * inner width of 186 and a fill of 139. Values over 100 fill the whole bar, and negative
     * values leave it empty.
     */
    private void progressBar(GuiGraphics g,int x,int y,int w,int value,int color){
        g.m_280509_(x,y,x+w,y+10,-12433062); g.m_280509_(x+2,y+2,x+w-2,y+8,-14802640);
        int fill=Math.max(0,Math.min(w-4,(w-4)*value/100)); g.m_280509_(x+2,y+2,x+2+fill,y+8,color);
        border(g,x-2,y-2,w+4,14);
    }
    private void drawInformation(GuiGraphics g,CompoundTag f,int mx,int my){
        panel(g,175,77,315,197); header(g,"Faction Information",175,77,315);
        if(f==null){center(g,"Generate or discover a faction settlement",333,155,WHITE);return;}
        factionEmblem(g,f,447,104);
        row(g,188,108,"Name",value(f,"Name","Faction"),GOLD);
        String standing=value(f,"Standing","Neutral");
        row(g,188,122,"Status",standing,statusColor(standing));
        // Counts profiles. With none, it falls back to the Members list, read as string entries
        // (type 8).
        int total=f.m_128437_("Profiles",10).size(); if(total<=0) total=f.m_128437_("Members",8).size();
        String alignment=value(f,"Alignment","Neutral");
        row(g,188,136,"Alignment",alignment,alignmentColor(alignment));
        row(g,188,150,"Members",total+" / 10",WHITE);
        row(g,188,164,"Race Mix",pretty(value(f,"Population","Mixed")),WHITE);
        String rival=value(f,"Rival","None"); row(g,188,178,"Rival Faction",rival,rival.equalsIgnoreCase("None")?RED:GOLD);
        row(g,188,192,"Settlement","Registered",GREEN);
        int rep=f.m_128451_("Relationship"); label(g,"Reputation",188,211,WHITE); label(g,rep+" / 100",394,211,rep>90?GREEN:GOLD);
        progressBar(g,188,224,190,rep,rep>90?GREEN:-941725);
        // Allied overrides the bands. Otherwise above 90 is Trusted, above 60 Friendly and above
        // 30 Neutral; anything lower is Distant. So 61 gives Friendly and 30 gives Distant.
        String state=f.m_128471_("Allied")?"Allied":rep>90?"Trusted":rep>60?"Friendly":rep>30?"Neutral":"Distant";
        label(g,state,389,225,f.m_128471_("Allied")?GREEN:WHITE);
        // Only the label changes here. The click handler sends an invite only when the same test
        // passes: Relationship above 90 and not Allied.
        button(g,f.m_128471_("Allied")?"Allied":rep>90?"Send Ally Invite":"Ally Invite Locked",188,243,177,20,mx,my,false);
    }
    /**
     * "good" has its own colour, "bad" and "evil" share one, and anything else is gold.
     */
    private static int alignmentColor(String value){ return switch(value.toLowerCase(Locale.ROOT)){case "good"->-11280479;case "bad","evil"->-38288;default->GOLD;}; }
    /**
     * Draws up to five 42 px member cards from memberScroll, each with a face, the name, race and
     * class, and rank and personality. A missing Rank defaults to Leader for the first profile and
     * Average Warrior for the others, and leaders get a [Leader] prefix.
     */
    private void drawMembers(GuiGraphics g,CompoundTag f){panel(g,496,77,165,244);header(g,"Members",496,77,165);if(f==null)return;ListTag m=f.m_128437_("Profiles",10);if(m.isEmpty()){label(g,"Member profiles unavailable",509,117,WHITE);return;}for(int i=memberScroll;i<Math.min(m.size(),memberScroll+5);i++){CompoundTag t=m.m_128728_(i);int y=104+(i-memberScroll)*42;boolean a=i==selectedMember;g.m_280509_(506,y,650,y+38,a?-15514319:-16370398);border(g,505,y,148,39);face(g,511,y+9,t);String r=value(t,"Rank",i==0?"Leader":"Average Warrior");String name=r.equalsIgnoreCase("Leader")?"[Leader] "+value(t,"Name","Member"):value(t,"Name","Member");label(g,f_96547_.m_92834_(name,104),535,y+5,rankColor(r));label(g,f_96547_.m_92834_(pretty(value(t,"Race","Unknown"))+" | "+pretty(value(t,"Class","Warrior")),104),535,y+17,WHITE);label(g,f_96547_.m_92834_(r+" | "+value(t,"Personality","Calm"),104),535,y+27,rankColor(r));}}
    /**
     * Draws a 16 by 20 portrait from the member's Appearance tag. Each colour key is tried in
     * camelCase first, then PascalCase. Race sets the default skin colour, which a valid #RRGGBB
     * bodyColor replaces. The second body colour defaults to the skin darkened to 82 percent and
     * is used for race features.
     */
    private void face(GuiGraphics g,int x,int y,CompoundTag t){
        CompoundTag a=t.m_128469_("Appearance"); String race=value(t,"Race","Human");
        String bodyS=value(a,"bodyColor",value(a,"BodyColor","")), bodyS2=value(a,"bodyColor2",value(a,"BodyColor2",bodyS));
        String eyeLs=value(a,"eye1Color",value(a,"Eye1Color","#111111")), eyeRs=value(a,"eye2Color",value(a,"Eye2Color",eyeLs));
        // Uses HairId when that key is present; otherwise it reads hairId.
        String hairS=value(a,"hairColor",value(a,"HairColor","#191919")); int hairId=a.m_128441_("HairId")?a.m_128451_("HairId"):a.m_128451_("hairId");
        int skin=race.equalsIgnoreCase("namekian")?-12085665:race.equalsIgnoreCase("majin")?-3568197:race.toLowerCase(Locale.ROOT).contains("frost")?-2961441:-3895447;
        if(bodyS.startsWith("#")&&bodyS.length()==7)try{skin=0xFF000000|Integer.parseInt(bodyS.substring(1),16);}catch(NumberFormatException ignored){}
        int accent=parseColor(bodyS2,darker(skin,.82F)), eyeL=parseColor(eyeLs,-15658735), eyeR=parseColor(eyeRs,eyeL);
        // For namekian and frost races the hair colour defaults to the accent; others default to a
        // near-black colour.
        int hair=parseColor(hairS,race.equalsIgnoreCase("namekian")||race.toLowerCase(Locale.ROOT).contains("frost")?accent:-15066598);
        g.m_280509_(x,y,x+16,y+20,-15319510); g.m_280509_(x+2,y+5,x+14,y+17,skin); drawHair(g,x+2,y+2,hairId,hair,race);
        if(race.equalsIgnoreCase("namekian")){g.m_280509_(x+1,y+7,x+3,y+12,accent);g.m_280509_(x+13,y+7,x+15,y+12,accent);}
        else if(race.equalsIgnoreCase("majin")){g.m_280509_(x+7,y+0,x+9,y+5,accent);g.m_280509_(x+6,y+1,x+10,y+3,accent);}        else if(race.toLowerCase(Locale.ROOT).contains("frost")){g.m_280509_(x+4,y+3,x+12,y+5,accent);g.m_280509_(x+2,y+7,x+4,y+12,accent);g.m_280509_(x+12,y+7,x+14,y+12,accent);} g.m_280509_(x+4,y+10,x+6,y+12,eyeL);g.m_280509_(x+10,y+10,x+12,y+12,eyeR);g.m_280509_(x+6,y+14,x+10,y+15,darker(skin,.65F));
    }
    /**
     * Draws no hair for namekian, majin or any race containing "frost". Otherwise one of four
     * styles is chosen by floorMod(id, 4): id 7 gives style 3, and id -1 also gives 3.
     */
    private void drawHair(GuiGraphics g,int x,int y,int id,int hair,String race){if(race.equalsIgnoreCase("namekian")||race.equalsIgnoreCase("majin")||race.toLowerCase(Locale.ROOT).contains("frost"))return;int style=Math.floorMod(id,4);if(style==0){g.m_280509_(x,y+2,x+12,y+6,hair);g.m_280509_(x+2,y,x+10,y+3,hair);}else if(style==1){g.m_280509_(x+1,y+2,x+11,y+6,hair);g.m_280509_(x+3,y,x+6,y+3,hair);g.m_280509_(x+7,y,x+10,y+3,hair);}else if(style==2){g.m_280509_(x,y+2,x+12,y+6,hair);g.m_280509_(x+2,y+1,x+4,y+3,hair);g.m_280509_(x+5,y,x+7,y+2,hair);g.m_280509_(x+8,y+1,x+10,y+3,hair);}else{g.m_280509_(x+1,y+3,x+11,y+6,hair);g.m_280509_(x+5,y,x+7,y+3,hair);g.m_280509_(x+2,y+1,x+4,y+3,hair);g.m_280509_(x+8,y+1,x+10,y+3,hair);}}
    /**
     * Multiplies each channel by factor, truncating, and sets full alpha whatever the input alpha
     * was. Example: 0xFF808080 at 0.5 gives 0xFF404040.
     */
    private int darker(int color,float factor){int r=(int)(((color>>16)&255)*factor),g=(int)(((color>>8)&255)*factor),b=(int)((color&255)*factor);return(255<<24)|(r<<16)|(g<<8)|b;}
    /**
     * Accepts only "#" followed by six hex digits and returns an opaque colour, so "#FF8800" gives
     * 0xFFFF8800. Any other shape, or digits that fail to parse, gives the fallback.
     */
    private int parseColor(String text,int fallback){if(!text.startsWith("#")||text.length()!=7)return fallback;try{return 0xFF000000|Integer.parseInt(text.substring(1),16);}catch(NumberFormatException ignored){return fallback;}}
    /**
     * Shows four Events entries, last stored first, offset by recentScroll. Example: with 10
     * events and recentScroll 2, it shows indices 7, 6, 5 and 4. The dot is red for "danger",
     * green for "good" and gold otherwise.
     */
    private void drawActivity(GuiGraphics g,CompoundTag f){panel(g,175,280,315,91);header(g,"Recent Activity",175,280,315);if(f==null)return;ListTag e=f.m_128437_("Events",10);for(int i=0;i<Math.min(4,Math.max(0,e.size()-recentScroll));i++){CompoundTag t=e.m_128728_(e.size()-1-recentScroll-i);int y=308+i*14;int dot=t.m_128461_("Kind").equals("danger")?RED:t.m_128461_("Kind").equals("good")?GREEN:GOLD;g.m_280509_(185,y+3,190,y+8,dot);label(g,f_96547_.m_92834_(value(t,"Text","Activity"),278),197,y+1,WHITE);}if(e.isEmpty())label(g,"No recorded activity yet.",195,310,WHITE);}

    /**
     * These four arrays are parallel and indexed by job type. drawJobs clamps types to 0..4, so
     * each needs five entries in the same order.
     */
    private static final String[] JOB_TITLES={"Supply Run","Territory Patrol","Escort Warrior","Settlement Defense","Rival Reconnaissance"};
    private static final String[] JOB_TEXT={"Deliver 16 iron ingots to your faction.","Stand guard at the faction settlement for 5 minutes.","Escort an assigned faction warrior 700+ blocks.","Defeat three mission attackers at the faction settlement.","Contact three unique members of another faction."};
    private static final int[] JOB_REP={2,3,4,5,4}; private static final String[] JOB_DIFFICULTY={"Easy","Easy","Medium","Hard","Medium"};
    /**
     * The left column lists the offers from the board stored in jobState under the faction Id
     * string. The right column shows details for selectedJob and the progress of the active job.
     */
    private void drawJobs(GuiGraphics g,CompoundTag f,int mx,int my){
        panel(g,175,77,165,294); header(g,"Available Jobs",175,77,165);
        if(f==null||!f.m_128403_("Id")){label(g,"Select a faction",190,110,WHITE);return;}
        CompoundTag board=jobState.m_128469_(f.m_128342_("Id").toString());
        int[] offers=board.m_128465_("Offers"), used=board.m_128465_("Used");
        // Rows are placed by position in Offers, so an out-of-range type is skipped and leaves a
        // gap. A type also found in Used is greyed and marked Attempted. The highlight compares
        // job type, not row.
        for(int i=0;i<offers.length;i++){int offer=offers[i];if(offer<0||offer>=JOB_TITLES.length)continue;int y=108+i*42;boolean attempted=false;for(int value:used)if(value==offer)attempted=true;g.m_280509_(183,y,332,y+38,selectedJob==offer?-14591166:-15975639);label(g,f_96547_.m_92834_(JOB_TITLES[offer],138),189,y+6,attempted?-7563379:selectedJob==offer?GOLD:WHITE);label(g,attempted?"Attempted":JOB_DIFFICULTY[offer]+"  +"+JOB_REP[offer]+" REP",189,y+22,attempted?-7563379:GREEN);}
        // Shows the ticks from WorldTime to RefreshAt as minutes and seconds, at 1200 and 20 ticks
        // each. Example: 2500 gives "Refresh: 2m 5s".
        long wait=Math.max(0L,board.m_128454_("RefreshAt")-jobState.m_128454_("WorldTime"));label(g,"Refresh: "+(wait/1200)+"m "+(wait%1200/20)+"s",188,331,GOLD);
        panel(g,346,77,315,294);header(g,"Job Details",346,77,315);int type=Math.max(0,Math.min(4,selectedJob));
        label(g,JOB_TITLES[type],359,110,GOLD);label(g,"Difficulty: "+JOB_DIFFICULTY[type],359,129,WHITE);label(g,"Faction Reputation: +"+JOB_REP[type],359,146,GREEN);label(g,"Objective:",359,166,GOLD);label(g,f_96547_.m_92834_(JOB_TEXT[type],285),359,182,WHITE);label(g,"Items awarded to Rewards storage",359,206,GREEN);
        // A job is active when ActiveJob has a Faction key. The progress target is 3 for types 3
        // and 4 and 1 for the others, so type 3 with progress 2 reads "Progress: 2 / 3".
        if(activeJob.m_128403_("Faction")){int a=activeJob.m_128451_("Progress"),t=Math.max(0,Math.min(4,activeJob.m_128451_("Type")));label(g,"Active: "+JOB_TITLES[t],359,241,GOLD);String objective=activeJob.m_128461_("Stage");label(g,f_96547_.m_92834_(objective.isBlank()?"Proceed to objective":objective,282),359,257,WHITE);label(g,"Progress: "+a+" / "+(t==4||t==3?3:1),359,274,WHITE);}else label(g,"No job accepted",359,252,WHITE);
        // A type is available when it is offered and not in Used.
        boolean available=false;for(int offer:offers)if(offer==type)available=true;
        for(int offer:used)if(offer==type)available=false;
        // Shows Report while a job is active and Accept or Unavailable otherwise; Abandon appears
        // only with an active job. The rectangles match the click handler.
        if(activeJob.m_128403_("Faction"))button(g,"Report Job",358,319,120,22,mx,my,false);else button(g,available?"Accept Job":"Unavailable",358,319,120,22,mx,my,false);if(activeJob.m_128403_("Faction"))button(g,"Abandon",503,319,141,22,mx,my,false);}

    /**
     * Draws 24 slots, eight per row at a 54 px step, while the header counts rewards against 54.
     * Each entry's Item tag is decoded to a stack; empty stacks are not drawn, and the selected
     * slot gets a gold bar.
     */
    private void drawRewards(GuiGraphics g,int mx,int my){
        panel(g,175,77,486,294); header(g,"Faction Rewards",175,77,486);
        label(g,"Unclaimed mission rewards: "+rewards.size()+" / 54",190,106,GOLD);
        for(int i=0;i<24;i++){int x=190+i%8*54,y=129+i/8*54;g.m_280509_(x,y,x+46,y+46,-15583452);border(g,x,y,46,46);if(i<rewards.size()){CompoundTag entry=rewards.m_128728_(i);ItemStack stack=ItemStack.m_41712_(entry.m_128469_("Item"));if(!stack.m_41619_())g.m_280480_(stack,x+15,y+14);if(i==selectedReward)g.m_280509_(x+3,y+3,x+43,y+5,GOLD);}}
        if(selectedReward>=0&&selectedReward<rewards.size()){CompoundTag entry=rewards.m_128728_(selectedReward);label(g,"From "+f_96547_.m_92834_(entry.m_128461_("Faction"),110)+": "+entry.m_128461_("Job"),191,299,WHITE);}
        button(g,"Claim Selected",348,321,143,23,mx,my,false); button(g,"Claim All",501,321,140,23,mx,my,false);
    }

    /**
     * The track label checks the HUD key "faction:"+Id, which must match the key the click handler
     * toggles.
     */
    private void drawActions(GuiGraphics g, CompoundTag f, int mx, int my) {
        panel(g, 496, 327, 165, 44);
        button(g, "Instant Transmission", 501, 330, 155, 19, mx, my, false);
        String label = f != null && f.m_128403_("Id")
                && VillageTrackingHud.isTracking("faction:"+f.m_128342_("Id"))
                ? "Untrack" : "Track Faction";
        button(g, label, 501, 349, 155, 19, mx, my, false);
    }

    /**
     * Reads primary when that key exists and falls back to the other key otherwise. Example: a
     * member with no Wins but BattleWins 4 counts 4.
     */
    private static int number(CompoundTag tag, String primary, String fallback) {
        return tag.m_128441_(primary) ? tag.m_128451_(primary) : tag.m_128451_(fallback);
    }

    /**
     * Draws a card 49 px tall. The title and the amount are both trimmed to w-22 px.
     */
    private void metric(GuiGraphics g, String title, String amount, int x, int y, int w, int color) {
        g.m_280509_(x + 4, y + 4, x + w - 4, y + 44, -15712211);
        border(g, x, y, w, 49);
        label(g, f_96547_.m_92834_(title, w - 22), x + 11, y + 10, WHITE);
        label(g, f_96547_.m_92834_(amount, w - 22), x + 11, y + 26, color);
    }

    /**
     * Adds up wins, losses, spars and training over every profile and averages BattlePower per
     * member.
     */
    private void drawStatistics(GuiGraphics g, CompoundTag f) {
        panel(g, 175, 77, 486, 294);
        header(g, "Faction Statistics", 175, 77, 486);
        if (f == null) { center(g, "Select a faction", 419, 153, WHITE); return; }
        ListTag profiles = f.m_128437_("Profiles", 10);
        int members = profiles.size(), wins = 0, losses = 0, spars = 0, training = 0;
        double battle = 0.0D;
        // Summary is a simple client-side roll-up of current member profiles.
        for (int i = 0; i < members; i++) {
            CompoundTag member = profiles.m_128728_(i);
            battle += member.m_128459_("BattlePower");
            wins += number(member, "Wins", "BattleWins");
            losses += number(member, "Losses", "BattleLosses");
            spars += number(member, "Spars", "SparSessions");
            training += number(member, "TrainingSessions", "Trainings");
        }
        label(g, f_96547_.m_92834_(value(f, "Name", "Faction"), 435), 191, 111, GOLD);
        metric(g, "Members", members + " / 10", 187, 131, 145, GREEN);
        // The zero-member guard shows 0 instead of dividing. "%,.0f" rounds and groups digits, so
        // 12345.6 shows as "12,346".
        metric(g, "Avg. Battle Power", String.format(Locale.ROOT, "%,.0f", members == 0 ? 0.0D : battle / members), 339, 131, 306, GOLD);
        metric(g, "Victories", Integer.toString(wins), 187, 190, 145, GREEN);
        metric(g, "Defeats", Integer.toString(losses), 339, 190, 145, RED);
        metric(g, "Spar Sessions", Integer.toString(spars), 491, 190, 154, CYAN);
        metric(g, "Training Sessions", Integer.toString(training), 187, 249, 145, GOLD);
        metric(g, "Known Rivals", value(f, "Rival", "None"), 339, 249, 306, PURPLE);
        label(g, "Counts reflect saved records; untracked events show zero.", 190, 351, WHITE);
    }

    /**
     * The left list shows nine 23 px rows from memberScroll. The detail panel shows selectedMember
     * clamped into range, so -1 shows the first profile.
     */
    private void drawPortfolios(GuiGraphics g, CompoundTag f, int mx, int my) {
        panel(g, 175, 77, 486, 294);
        header(g, "Member Portfolios", 175, 77, 486);
        if (f == null) { center(g, "Select a faction", 419, 147, WHITE); return; }
        ListTag profiles = f.m_128437_("Profiles", 10);
        panel(g, 187, 106, 150, 253);
        header(g, "Members", 187, 106, 150);
        for (int i = memberScroll; i < Math.min(memberScroll + 9, profiles.size()); i++) {
            CompoundTag member = profiles.m_128728_(i);
            int y = 137 + (i - memberScroll) * 23;
            g.m_280509_(194, y, 329, y + 21, i == selectedMember ? -14196665 : -15844823);
            label(g, f_96547_.m_92834_(value(member, "Name", "Member"), 112), 201, y + 6, i == selectedMember ? GOLD : WHITE);
        }
        if (profiles.isEmpty()) { label(g, "No saved members", 201, 144, WHITE); return; }
        CompoundTag member = profiles.m_128728_(Mth.m_14045_(selectedMember, 0, profiles.size() - 1));
        panel(g, 343, 106, 304, 253);
        face(g, 354, 135, member);
        label(g, f_96547_.m_92834_(value(member, "Name", "Member"), 258), 381, 132, GOLD);
        String factionStanding = value(factions.get(selected), "Standing", "Neutral");
        String alignment = value(factions.get(selected), "Alignment", "Neutral");
        // A Neutral faction standing is replaced by one derived from alignment (Good gives
        // Friendly, Bad gives Hostile). Enemy shows as Hostile, and any other standing is shown as
        // it is.
        String standing = factionStanding.equalsIgnoreCase("Neutral")
                ? (alignment.equalsIgnoreCase("Good") ? "Friendly" : alignment.equalsIgnoreCase("Bad") ? "Hostile" : "Neutral")
                : factionStanding.equalsIgnoreCase("Enemy") ? "Hostile" : factionStanding;
        label(g, f_96547_.m_92834_(pretty(value(member, "Race", "Unknown")) + " | " + pretty(value(member, "Class", "Unknown")) + " | " + standing, 258), 381, 147, CYAN);
        label(g, "Rank: " + value(member, "Rank", "Unknown"), 354, 167, rankColor(value(member, "Rank", "")));
        label(g, "Personality: " + value(member, "Personality", "Unknown"), 354, 182, WHITE);
        label(g, "Battle Power: " + String.format(Locale.ROOT, "%,.0f", member.m_128459_("BattlePower")), 354, 198, GOLD);
        g.m_280509_(354, 216, 635, 217, -7889775);
        label(g, "Character Activity", 354, 224, GOLD);
        String activity = value(member, "Activity", "No recorded activity");
        String whereabouts = value(member, "Whereabouts", "Home settlement");
        label(g, f_96547_.m_92834_("Doing: " + activity, 278), 354, 240, CYAN);
        label(g, f_96547_.m_92834_("Where: " + whereabouts, 278), 354, 254, WHITE);
        // Shows two ActivityHistory entries starting at activityScroll, which the scroll wheel
        // moves.
        ListTag recent = member.m_128437_("ActivityHistory", 10);
        for (int i = 0; i < 2 && i + activityScroll < recent.size(); i++) {
            CompoundTag event = recent.m_128728_(i + activityScroll);
            label(g, f_96547_.m_92834_("- " + event.m_128461_("Text"), 278), 354, 269 + i * 12, WHITE);
        }
        g.m_280509_(354, 300, 635, 301, -7889775);
        label(g, "Battle Record", 354, 311, GOLD);
        label(g, "Wins: " + number(member, "Wins", "BattleWins") + "   Losses: " + number(member, "Losses", "BattleLosses"), 354, 327, WHITE);
        label(g, "Spars: " + number(member, "Spars", "SparSessions"), 354, 340, CYAN);
        panel(g, 501, 305, 140, 48);
        header(g, "Rival", 501, 305, 140);
        label(g, f_96547_.m_92834_(value(member, "RivalName", "None"), 126), 510, 336, PURPLE);
    }

    /**
     * Lists up to six 41 px rows from wantedScroll with grouped bounties, then the full profile of
     * wantedSelected, clamped into range.
     */
    private void drawWanted(GuiGraphics g, int mx, int my) {
        panel(g,9,77,216,294); header(g,"Wanted List",9,77,216);
        panel(g,231,77,430,294); header(g,"Target Profile",231,77,430);
        if(wanted.isEmpty()){center(g,"No recorded wanted companions",335,171,WHITE);center(g,"Wanted status is earned by repeated offenses.",445,193,GOLD);return;}
        for(int i=wantedScroll;i<Math.min(wanted.size(),wantedScroll+6);i++){CompoundTag p=wanted.m_128728_(i);int y=106+(i-wantedScroll)*41;g.m_280509_(18,y,214,y+38,i==wantedSelected?-14395072:-16172761);label(g,f_96547_.m_92834_(value(p,"Name","Unknown"),100),24,y+5,i==wantedSelected?GOLD:WHITE);label(g,pretty(value(p,"Race","Unknown")),24,y+19,CYAN);String bounty=String.format(Locale.ROOT,"%,d",p.m_128451_("Bounty"));label(g,bounty,137,y+7,GOLD);g.m_280411_(ZENI_ICON,188,y+4,13,13,0,0,16,16,16,16);}
        CompoundTag p=wanted.m_128728_(Mth.m_14045_(wantedSelected,0,wanted.size()-1));
        label(g,"NAME",245,110,WHITE); label(g,value(p,"Name","Unknown"),329,110,GOLD);
        label(g,"FACTION",245,125,WHITE); label(g,value(p,"FactionName","Unknown"),329,125,GOLD);
        label(g,"RACE / CLASS",245,140,WHITE); label(g,pretty(value(p,"Race","Unknown"))+" / "+value(p,"Class","Unknown"),329,140,CYAN);
        label(g,"RANK",245,155,WHITE); label(g,value(p,"Rank","Warrior"),329,155,GOLD);
        label(g,"VICTORIES",245,170,WHITE); label(g,""+p.m_128451_("Wins"),329,170,GREEN);
        label(g,"DEFEATS",407,170,WHITE); label(g,""+p.m_128451_("Losses"),486,170,RED);
        label(g,"OFFENSES",245,186,WHITE); label(g,""+p.m_128451_("Offenses"),329,186,RED);
        label(g,"BOUNTY",408,186,WHITE); label(g,String.format(Locale.ROOT,"%,d",p.m_128451_("Bounty")),476,186,GOLD);
        g.m_280411_(ZENI_ICON,610,183,14,14,0,0,16,16,16,16);
        header(g,"Reasons Wanted",238,208,198); header(g,"Personal Encounters",444,208,208);
        // Only the first five offense and encounter entries are shown.
        ListTag o=p.m_128437_("OffenseHistory",10); for(int i=0;i<Math.min(5,o.size());i++)label(g,f_96547_.m_92834_(o.m_128728_(i).m_128461_("Text"),180),246,236+i*17,RED);
        ListTag my2=p.m_128437_("MyEncounters",10); if(my2.isEmpty())label(g,"No encounters recorded",451,236,WHITE); for(int i=0;i<Math.min(5,my2.size());i++)label(g,f_96547_.m_92834_(my2.m_128728_(i).m_128461_("Text"),182),451,236+i*17,WHITE);
        label(g,"Last known: "+f_96547_.m_92834_(value(p,"Whereabouts","Unknown"),280),245,351,GOLD);
    }

    /**
     * Maps the mouse into layout coordinates by undoing the translation and scale. Example: mouseX
     * 200 with originX 5 and scale 0.582 gives mx 335. The pose is pushed, translated and scaled
     * so every draw call uses layout numbers. It is popped before super runs, so super draws in
     * screen space.
     */
    @Override public void m_88315_(GuiGraphics g,int mouseX,int mouseY,float partial){
        m_280273_(g); int mx=(int)((mouseX-originX)/scale),my=(int)((mouseY-originY)/scale);
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(originX,originY,0); g.m_280168_().m_85841_(scale,scale,1);
        panel(g,0,0,W,H); header(g,"Factions Menu",9,9,652);
        for(int i=0;i<TABS.length;i++) button(g,TABS[i],TAB_START+i*TAB_STEP,39,TAB_WIDTH,31,mx,my,tab==i);
        // Every tab except World Events and Wanted shares the faction list, since those two fill
        // the left column themselves.
        CompoundTag f=current(); if(tab!=3&&tab!=0)drawList(g);
        // Tab 3 falls through to the final else and draws the Wanted view.
        if(tab==0)drawWorldEvents(g,mx,my);else if(tab==1){drawInformation(g,f,mx,my);drawMembers(g,f);drawActivity(g,f);}else if(tab==2)drawJobs(g,f,mx,my);else if(tab==4)drawRewards(g,mx,my);else if(tab==5)drawStatistics(g,f);else if(tab==6)drawPortfolios(g,f,mx,my);else drawWanted(g,mx,my);
        if(tab==1)drawActions(g,f,mx,my);
        g.m_280168_().m_85849_(); super.m_88315_(g,mouseX,mouseY,partial);
    }
    /**
     * Only the left button is handled here. Tabs are tested first, and switching resets the
     * activity scrolls; entering tab 0 sets the counter to 100 so the next tick fetches events.
     * Each hit returns true, so later rectangles belonging to other views are never reached.
     */
    @Override public boolean m_6375_(double x,double y,int button){if(button!=0)return super.m_6375_(x,y,button);int mx=(int)((x-originX)/scale),my=(int)((y-originY)/scale);for(int i=0;i<TABS.length;i++)if(mx>=TAB_START+i*TAB_STEP&&mx<TAB_START+i*TAB_STEP+TAB_WIDTH&&my>=39&&my<70){tab=i;activityScroll=0;recentScroll=0;if(tab==0)eventRefresh=100;return true;}
        // The filter buttons are 31 px apart from y 105. Scroll and selection reset because they
        // index the filtered list.
        if(tab==0){if(mx>=17&&mx<161&&my>=105&&my<357){int i=(my-105)/31;if(i>=0&&i<EVENT_FILTERS.length){worldFilter=i;worldScroll=0;worldSelected=-1;return true;}}
            // Java integer division truncates toward zero, so clicks in the 3 px above the first
            // row still map to row 0.
            if(mx>=185&&mx<480&&my>=105&&my<358){int i=worldScroll+((my-108)/62);if(i>=0&&i<filteredEvents().size()){worldSelected=i;return true;}}
            if(mx>=504&&mx<652&&my>=335&&my<359){eventRefresh=0;FactionMenuNetwork.request("events",new UUID(0L,0L));return true;}
        }
        if(tab==3&&mx>=18&&mx<214&&my>=106&&my<352){int i=wantedScroll+((my-106)/41);if(i>=0&&i<wanted.size()){wantedSelected=i;return true;}}
        // Picking a faction selects its first member and resets every member and activity scroll.
        if(tab!=3&&tab!=0&&mx>=17&&mx<161&&my>=105&&my<361){int i=scroll+((my-106)/36);if(i>=0&&i<factions.size()){selected=i;memberScroll=0;selectedMember=0;activityScroll=0;recentScroll=0;return true;}}
        CompoundTag f=current(); if(tab==6&&f!=null&&mx>=194&&mx<330&&my>=137&&my<344){int i=memberScroll+((my-137)/23);if(i>=0&&i<f.m_128437_("Profiles",10).size()){selectedMember=i;activityScroll=0;return true;}}
        if(tab==2&&f!=null&&f.m_128403_("Id")){
            // A row maps to offers[i], and selectedJob becomes that job type. A click anywhere in
            // the list area is consumed, even on an empty row.
            if(mx>=184&&mx<335&&my>=108&&my<276){CompoundTag jobBoard=jobState.m_128469_(f.m_128342_("Id").toString());int[] jobOffers=jobBoard.m_128465_("Offers");int i=(my-108)/42;if(i>=0&&i<jobOffers.length)selectedJob=jobOffers[i];return true;}
            // One button sends "jobReport" while a job is active, and otherwise "jobAccept:" with
            // the type appended, for example "jobAccept:2".
            if(mx>=358&&mx<478&&my>=319&&my<341){FactionMenuNetwork.request(activeJob.m_128403_("Faction")?"jobReport":"jobAccept:" + selectedJob,f.m_128342_("Id"));return true;}
            if(mx>=503&&mx<644&&my>=319&&my<341&&activeJob.m_128403_("Faction")){FactionMenuNetwork.request("jobAbandon",f.m_128342_("Id"));return true;}
        }
        // The slot index is column plus row times 8. A click at mx 300, my 200 gives 110/54 = 2
        // and 71/54 = 1, so 2 + 8 = 10.
        if(tab==4&&f!=null&&f.m_128403_("Id")){if(mx>=190&&mx<630&&my>=129&&my<295){int index=((mx-190)/54)+((my-129)/54)*8;if(index<rewards.size()){selectedReward=index;return true;}}
            if(mx>=501&&mx<641&&my>=321&&my<344){FactionMenuNetwork.request("rewardAll",f.m_128342_("Id"));return true;}
            // Sends "reward:" with the selected index, and only once a slot has been picked.
            if(mx>=348&&mx<491&&my>=321&&my<344&&selectedReward>=0){FactionMenuNetwork.request("reward:"+selectedReward,f.m_128342_("Id"));return true;}}
        if(f!=null&&tab==1){
            if(mx>=501&&mx<656&&my>=330&&my<349&&f.m_128403_("Id")){FactionMenuNetwork.request("teleport",f.m_128342_("Id"));return true;}
            // Decodes the packed Center long into a block position and toggles HUD tracking with
            // the faction name and current dimension id. This happens only when a level exists.
            if(mx>=501&&mx<656&&my>=349&&my<368&&f.m_128403_("Id")){BlockPos center=BlockPos.m_122022_(f.m_128454_("Center"));if(f_96541_!=null&&f_96541_.f_91073_!=null)VillageTrackingHud.toggle("faction:"+f.m_128342_("Id"),f.m_128461_("Name"),f_96541_.f_91073_.m_46472_().m_135782_().toString(),center.m_123341_(),center.m_123342_(),center.m_123343_());return true;}
            // Uses the same above-90, not-Allied test as the button label.
            if(mx>=188&&mx<365&&my>=246&&my<266&&f.m_128403_("Id")&&f.m_128451_("Relationship")>90&&!f.m_128471_("Allied")){FactionMenuNetwork.request("allyInvite",f.m_128342_("Id"));return true;}
            // Member card rows are 42 px apart from y 104, and only rows within the five visible
            // cards select.
            ListTag m=f.m_128437_("Profiles",10); if(mx>=505&&mx<653&&my>=104&&my<314&&!m.isEmpty()){int i=memberScroll+((my-104)/42);if(i>=0&&i<Math.min(m.size(),memberScroll+5)){selectedMember=i;return true;}}}        return super.m_6375_(x,y,button);}
    /**
     * Each wheel event moves one step by the sign of amount; a positive amount lowers the index.
     * Regions are tested in order and the first match wins: events, portfolio activity, recent
     * activity, wanted list, faction list, then member lists. The upper bounds are size minus 4,
     * 2, 4 (with size capped at 20), 6, 5 and 5.
     */
    @Override public boolean m_6050_(double x,double y,double amount){int mx=(int)((x-originX)/scale),my=(int)((y-originY)/scale);CompoundTag f=current();if(tab==0&&mx>=175&&mx<490&&my>=105&&my<360){worldScroll=Mth.m_14045_(worldScroll-(int)Math.signum(amount),0,Math.max(0,filteredEvents().size()-4));return true;}if(tab==6&&mx>=343&&mx<647&&my>=222&&my<300&&f!=null){ListTag m=f.m_128437_("Profiles",10);if(!m.isEmpty()){int i=Mth.m_14045_(selectedMember,0,m.size()-1);int lines=m.m_128728_(i).m_128437_("ActivityHistory",10).size();activityScroll=Mth.m_14045_(activityScroll-(int)Math.signum(amount),0,Math.max(0,lines-2));}return true;}if(tab==1&&mx>=175&&mx<490&&my>=280&&my<371&&f!=null){recentScroll=Mth.m_14045_(recentScroll-(int)Math.signum(amount),0,Math.max(0,Math.min(20,f.m_128437_("Events",10).size())-4));return true;}if(tab==3&&mx>=9&&mx<225){wantedScroll=Mth.m_14045_(wantedScroll-(int)Math.signum(amount),0,Math.max(0,wanted.size()-6));return true;}if(mx>=9&&mx<170){scroll=Mth.m_14045_(scroll-(int)Math.signum(amount),0,Math.max(0,factions.size()-5));return true;}if((mx>=496||(tab==6&&mx>=187&&mx<337))&&f!=null){memberScroll=Mth.m_14045_(memberScroll-(int)Math.signum(amount),0,Math.max(0,f.m_128437_("Profiles",10).size()-5));return true;}return super.m_6050_(x,y,amount);}
}
