/*
 * A client-side family menu. It lays out a partner panel, a family summary and two scrollable
 * offspring cards. Below them sit the selected child's details with care buttons, a needs panel
 * and an optional Spend Time popup. All data comes from the CompoundTag given to open, and clicks
 * are sent as text commands through PersonalFamilyNetwork.action. The render and click handlers
 * each call layout() and then recompute the same geometry on their own, so any position changed in
 * one must be changed in the other.
 */
package com.galrinor.client.family;

import com.galrinor.client.dialogue.NpcPortrait;
import com.galrinor.entity.CompanionEntity;
import com.galrinor.family.PersonalFamilyNetwork;
import com.galrinor.registry.ModEntities;
import com.dragonminez.client.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class PersonalFamilyScreen extends Screen {
    /**
     * Texture atlas for frames, headers and buttons. The blit calls sample it as a 256x256 sheet,
     * taking 5px corners and 1px stretchable edges.
     */
    private static final ResourceLocation MENU = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menubig.png");
    private static final ResourceLocation DMZ_FONT = ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");
    private static final int GOLD = 0xFFFBC51C, WHITE = 0xFFF1FFF8, MUTED = 0xFFBDD4C6, CYAN = 0xFF47E7E5, PINK = 0xFFFF73C6, GREEN = 0xFF60E67B;
    /**
     * Static, so it is shared by every instance of this screen. A companion found in the world
     * once can still be drawn after it moves out of the search box or the screen is rebuilt.
     */
    private static final Map<UUID, CompanionEntity> LAST_SEEN = new HashMap<>();
    /**
     * Portrait entities built from AppearanceSnapshot data, keyed by child or partner id. It
     * belongs to the instance, so each screen created by open starts with an empty cache.
     */
    private final Map<UUID, CompanionEntity> PORTRAIT_PREVIEWS = new HashMap<>();
    private final CompoundTag info;
    private final List<CompoundTag> children = new ArrayList<>();
    /**
     * When the data has no Partner entry this is an empty tag. Callers test for "Id" to tell "no
     * partner" apart from a real one.
     */
    private CompoundTag partner;
    /**
     * The index of the selected child in children, and the index of the leftmost of the two
     * visible offspring cards. x, y, w and h are the frame bounds written by layout().
     */
    private int selection = 0, scroll = 0, x, y, w, h;
    private boolean confirmingRemove = false;
    private boolean spendTimeChoice = false;

    /**
     * Reads the Partner compound and the Children list, taking compound entries only (tag type
     * 10), in list order.
     */
    private PersonalFamilyScreen(CompoundTag data) {
        super(Component.m_237113_("My Family"));
        info = data.m_6426_(); partner = info.m_128469_("Partner");
        ListTag list = info.m_128437_("Children", 10);
        for (int i = 0; i < list.size(); i++) children.add(list.m_128728_(i).m_6426_());
    }
    /**
     * When the current screen is already one of these and has children, the replacement keeps its
     * scroll, popup flag and selection. The selection is clamped to the new child count: an old
     * selection of 4 with 3 new children becomes min(4, 2) = 2. A SpendTimeChild id in the data
     * overrides both branches.
     */
    public static void open(CompoundTag data) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof PersonalFamilyScreen old && !old.children.isEmpty()) {
            PersonalFamilyScreen next = new PersonalFamilyScreen(data);
            next.selection = Math.min(old.selection, Math.max(0, next.children.size() - 1));
            next.scroll = old.scroll; next.spendTimeChoice = old.spendTimeChoice;
            if (data.m_128403_("SpendTimeChild")) next.selectSpendTimeChild(data.m_128342_("SpendTimeChild"));
            mc.m_91152_(next);
        } else {
            PersonalFamilyScreen next = new PersonalFamilyScreen(data);
            if (data.m_128403_("SpendTimeChild")) next.selectSpendTimeChild(data.m_128342_("SpendTimeChild"));
            mc.m_91152_(next);
        }
    }
    /**
     * Selects the matching child, opens the popup and scrolls so the child shows in a card. Index
     * 0 gives scroll 0, index 3 gives scroll 2, putting the child in the right-hand card. An
     * unknown id leaves the state unchanged.
     */
    private void selectSpendTimeChild(UUID childId) {
        for (int i = 0; i < children.size(); i++) if (children.get(i).m_128403_("Id") && children.get(i).m_128342_("Id").equals(childId)) {
            selection = i; scroll = Math.max(0,i-1); spendTimeChoice = true; return;
        }
    }
    /**
     * Caps the frame at 1000x575 with a 10px margin and centers it. An 800x500 window gives w=780,
     * h=480, x=10, y=10.
     */
    private void layout() { w = Math.min(f_96543_ - 20, 1000); h = Math.min(f_96544_ - 20, 575); x = (f_96543_ - w) / 2; y = (f_96544_ - h) / 2; }
    private void border(GuiGraphics g, int left, int top, int width, int height) {
        // Below 12px there is no room for two 5px corners plus an edge, so nothing is drawn.
        if (width < 12 || height < 12)
            return;
        g.m_280411_(MENU, left, top, 5, 5, 142, 22, 5, 5, 256, 256);
        g.m_280411_(MENU, left + width - 5, top, 5, 5, 244, 22, 5, 5, 256, 256);
        g.m_280411_(MENU, left, top + height - 5, 5, 5, 142, 38, 5, 5, 256, 256);
        g.m_280411_(MENU, left + width - 5, top + height - 5, 5, 5, 244, 38, 5, 5, 256, 256);
        g.m_280411_(MENU, left + 5, top, width - 10, 5, 151, 22, 1, 5, 256, 256);
        g.m_280411_(MENU, left + 5, top + height - 5, width - 10, 5, 151, 38, 1, 5, 256, 256);
        g.m_280411_(MENU, left, top + 5, 5, height - 10, 142, 32, 5, 1, 256, 256);
        g.m_280411_(MENU, left + width - 5, top + 5, 5, height - 10, 244, 32, 5, 1, 256, 256);
    }
    private void panel(GuiGraphics g, int left, int top, int width, int height) {
        // Two overlapping fills, one inset horizontally and one vertically, leave 4px notches so
        // the background matches the rounded border corners.
        g.m_280509_(left + 4, top, left + width - 4, top + height, 0xFF05281A);
        g.m_280509_(left, top + 4, left + width, top + height - 4, 0xFF05281A);
        if (width > 16 && height > 16)
            g.m_280024_(left + 8, top + 8, left + width - 8, top + height - 8, 0xFF07371F,
                    0xFF002817);
        border(g, left, top, width, height);
    }
    private void header(GuiGraphics g, String title, int left, int top, int width) {
        if (width <= 44)
            return;
        g.m_280411_(MENU, left, top, 22, 23, 142, 22, 22, 21, 256, 256);
        int end = left + width - 22;
        // Tiles the middle of the header in 21px steps and trims the last tile to the space left.
        // With width 100 the tiles are 21, 21 and 14 px wide, followed by the 22px right cap.
        for (int p = left + 22; p < end; p += 21) {
            int len = Math.min(21, end - p);
            g.m_280411_(MENU, p, top, len, 23, 164, 22, len, 21, 256, 256);
        }
        g.m_280411_(MENU, end, top, 22, 23, 227, 22, 22, 21, 256, 256);
        draw(g, title.toUpperCase(Locale.ROOT), left + width / 2, top + 7, GOLD, true, true, width - 24);
    }
    private void draw(GuiGraphics g, String label, int atX, int atY, int c, boolean center, boolean bold, int width) {
        Component text = Component.m_237113_(label).m_6881_().m_130938_(style -> style.m_131150_(DMZ_FONT).m_131136_(bold));
        // Shrinks text to fit width but never enlarges it, with a floor of 0.53. Width 100 for
        // 150px of text gives 0.667, while 400px of text clamps to 0.53. A width of zero or less
        // means no shrinking.
        float scale = Math.min(1f, width <= 0 ? 1f : Math.max(0.53f, width / (float) Math.max(1, f_96547_.m_92852_(text))));
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(atX, atY, 0);
        g.m_280168_().m_85841_(scale, scale, 1);
        // The centering offset uses the unscaled text width, and the pose scale is applied after
        // the translate. Half the text therefore still falls on each side of atX.
        TextUtil.drawStringWithBorder(g, this.f_96547_, text, center ? -f_96547_.m_92852_(text) / 2 : 0, 0, c, 0);
        g.m_280168_().m_85849_();
    }
    private void button(GuiGraphics g, String text, int left, int top, int width, int height, int mx, int my, boolean active) {
        boolean hot = inside(mx, my, left, top, width, height);
        // The active state wins over hover for both fill and label color, so a selected card looks
        // the same whether or not the mouse is over it.
        g.m_280509_(left + 3, top + 3, left + width - 3, top + height - 3, active ? 0xFF195740 : hot ? 0xFF124731 : 0xFF063321);
        border(g, left, top, width, height);
        draw(g, text, left + width / 2, top + (height - 9) / 2, active || hot ? GOLD : WHITE, true, false, width - 12);
    }
    private boolean inside(double px, double py, int bx, int by, int bw, int bh) { return px >= bx && py >= by && px < bx+bw && py < by+bh; }
    /**
     * Clamps selection into range, so a stale index from an earlier data set still maps to a real
     * child. Returns null only when there are no children.
     */
    private CompoundTag selected() { return children.isEmpty() ? null : children.get(Mth.m_14045_(selection,0,children.size()-1)); }
    private void portrait(GuiGraphics g, CompoundTag entry, int px, int py, int size) {
        panel(g,px,py,size,size);
        // The frame is always drawn, so an empty box appears for a missing entry, a missing id or
        // when there is no player.
        if (entry == null || !entry.m_128403_("Id") || f_96541_ == null || f_96541_.f_91074_ == null)
            return;
        UUID id = entry.m_128342_("Id");
        CompanionEntity portraitEntity = null;
        // First looks for the live companion within 256 blocks of the player's bounding box, then
        // the static cache, then a snapshot preview. A live match refreshes LAST_SEEN.
        for (CompanionEntity e : f_96541_.f_91074_.m_9236_().m_6443_(CompanionEntity.class,
                f_96541_.f_91074_.m_20191_().m_82400_(256.0), v -> v.m_20148_().equals(id))) {
            portraitEntity = e; LAST_SEEN.put(id, e); break;
        }
        if (portraitEntity == null) portraitEntity = LAST_SEEN.get(id);
        if (portraitEntity == null && entry.m_128425_("AppearanceSnapshot", 10)) {
            portraitEntity = PORTRAIT_PREVIEWS.get(id);
            if (portraitEntity == null) {
                // A failure while building the preview is swallowed. The slot then shows only its
                // frame, and the attempt is repeated on the next frame because nothing was cached.
                try {
                    CompanionEntity preview = ModEntities.COMPANION.get().m_20615_(f_96541_.f_91074_.m_9236_());
                    if (preview != null) {
                        preview.m_20258_(entry.m_128469_("AppearanceSnapshot").m_6426_());
                        PORTRAIT_PREVIEWS.put(id, preview); portraitEntity = preview;
                    }
                } catch (Exception ignored) {}
            }
        }
        if (portraitEntity != null) {
            try { NpcPortrait.render(g,portraitEntity,px+5,py+5,px+size-5,py+size-5,px+size/2f,py+size*.65f,size*.69f); }
            catch (Exception ignored) {}
        }
    }
    private void field(GuiGraphics g,String key,String value,int bx,int by,int keyW,int valW,int color){ draw(g,key+":",bx,by,WHITE,false,false,keyW); draw(g,value == null || value.isBlank() ? "Unknown" : value,bx+keyW+3,by,color,false,true,valW); }
    /**
     * Turns underscores into spaces and lowercases everything except the first letter, so
     * "FIRE_MAGE" becomes "Fire mage". Null or blank input becomes "Unknown".
     */
    private static String pretty(String value) {
        if (value == null || value.isBlank())
            return "Unknown";
        String v = value.replace('_', ' ').toLowerCase(Locale.ROOT);
        return Character.toUpperCase(v.charAt(0)) + v.substring(1);
    }
    private void roundBar(GuiGraphics g, int bx, int by, int bw, int bh, int percent, int color) {
        if (bw < 16 || bh < 6)
            return;
        int dark = 0xFF012317;
        g.m_280509_(bx + 3, by, bx + bw - 3, by + bh, dark);
        g.m_280509_(bx + 1, by + 2, bx + bw - 1, by + bh - 2, dark);
        g.m_280509_(bx, by + 4, bx + bw, by + bh - 4, 0xFF8CADA7);
        g.m_280509_(bx + 2, by + 2, bx + bw - 2, by + bh - 2, dark);
        // The fill spans the inner width (bw - 8) scaled by the clamped percent. With bw=100, 50%
        // fills 46px, and 150% clamps to 100%, filling 92px.
        int full = Math.max(0, (bw - 8) * Mth.m_14045_(percent, 0, 100) / 100);
        if (full > 0) {
            g.m_280509_(bx + 4, by + 4, bx + 4 + full, by + bh - 4, color);
            if (full > 3)
                g.m_280509_(bx + 5, by + 3, bx + 4 + full, by + 5, 0x55FFFFFF);
        }
    }
    /**
     * The label column takes at most 65px or a third of the width, and 46px is kept on the right
     * for the percent text. Width 200 gives a label of 65 and a bar of 89. Unknown keys fall back
     * to a gold fill.
     */
    private void meter(GuiGraphics g,String key,int value,int x,int top,int width){ draw(g,key,x,top,WHITE,false,false,64); int bx=x+Math.min(65,width/3); int bw=Math.max(24,width-Math.min(65,width/3)-46); int fill=switch(key){case "Rest"->0xFF46CFEF;case "Attention"->0xFF58D980;case "Training"->0xFFFFA12B;default->GOLD;}; roundBar(g,bx,top+1,bw,11,value,fill); draw(g,value+"%",bx+bw+5,top,MUTED,false,false,36); }
    /**
     * Draws the top row. With w=780 and h=480: usable=754, half=372, topH=max(91, 134)=134 and the
     * partner face is 93px. The text width tw can go negative; draw then skips shrinking. The
     * removal button shows "Confirm Removal" once the first click has armed it.
     */
    @Override public void m_88315_(GuiGraphics g,int mx,int my,float pt){ m_280273_(g); layout(); panel(g,x,y,w,h); header(g,"My Family",x+10,y+8,w-20);
        // Partner section
        int gap=10,inner=x+13,usable=w-26,top=y+37,topH=Math.max(91,h*28/100),half=(usable-gap)/2; panel(g,inner,top,half,topH); header(g,"Partner",inner+4,top+3,half-8); int face=Math.min(topH-39,Math.max(30,half/4)); portrait(g,partner,inner+10,top+31,face); int tx=inner+face+20,tw=half-face-166; if(partner.m_128403_("Id")){field(g,"Name",partner.m_128461_("Name"),tx,top+32,55,tw,GOLD);field(g,"Race",pretty(partner.m_128461_("Race")),tx,top+48,55,tw,GOLD);field(g,"Class",pretty(partner.m_128461_("Class")),tx,top+64,55,tw,PINK);field(g,"Personality",pretty(partner.m_128461_("Personality")),tx,top+80,75,Math.max(40,tw-20),CYAN);field(g,"Relationship","Partner",tx,top+96,75,tw,PINK);} else draw(g,"No partner",tx,top+48,MUTED,false,false,half-face-36); int actionW=Math.min(124,half/3); int actionX=inner+half-actionW-9; button(g,confirmingRemove ? "Confirm Removal" : "Remove Partner",actionX,top+topH-31,actionW,20,mx,my,false);
        // Family overview
        int rx=inner+half+gap; panel(g,rx,top,half,topH); header(g,"Family Overview",rx+4,top+3,half-8); field(g,"Player",info.m_128461_("Player"),rx+16,top+34,90,half-125,WHITE); field(g,"Partner",partner.m_128403_("Id")?partner.m_128461_("Name"):"None",rx+16,top+55,90,half-125,PINK); field(g,"Offspring",String.valueOf(children.size()),rx+16,top+76,90,half-125,GOLD); field(g,"Care Needs","Below",rx+16,top+97,90,half-125,CYAN);
        // Offspring
        top+=topH+gap; int bottom=Math.max(94,h*29/100); panel(g,inner,top,usable,bottom); header(g,"My Offspring",inner+4,top+3,usable-8); int cy=top+30, cardGap=8, cardW=(usable-22)/2, cardH=bottom-36; for(int j=0;j<2;j++){int idx=scroll+j; if(idx>=children.size())break; CompoundTag c=children.get(idx); int cx=inner+8+j*(cardW+cardGap); button(g,"",cx,cy,cardW,cardH,mx,my,idx==selection); int ps=Math.max(24,Math.min(cardH-10,cardW/4)); portrait(g,c,cx+5,cy+5,ps); int rxx=cx+ps+12,rww=cardW-ps-145; field(g,"Name",c.m_128461_("Name"),rxx,cy+9,46,rww,GOLD); field(g,"Race",pretty(c.m_128461_("Race")),rxx,cy+27,46,rww,GOLD); field(g,"Class",pretty(c.m_128461_("Class")),rxx,cy+45,46,rww,PINK); field(g,"Stage",pretty(c.m_128461_("Stage")),rxx,cy+63,46,rww,PINK); field(g,"Home",c.m_128461_("Home"),rxx,cy+81,46,rww,CYAN);
                // Shows at most two cards, starting at scroll. With usable=754 each card is 366
                // wide, with 91px action buttons. The lower button's label follows the Dismissed
                // flag. Care buttons and needs meters appear only while Needs.NeedsActive is set;
                // otherwise a completion note is shown. The Status color is green for "Alive",
                // pink for "Dead" and muted for anything else.
                int action=Math.min(100,cardW/4), arx=cx+cardW-action-10; button(g,"View Details",arx,cy+10,action,22,mx,my,false); button(g,c.m_128471_("Dismissed") ? "Summon" : "Dismiss",arx,cy+38,action,22,mx,my,false); } if(children.isEmpty()) draw(g,"No personal offspring yet",inner+16,top+55,MUTED,false,false,usable-32); top+=bottom+gap; int bh=y+h-top-10, leftW=usable*64/100, rightW=usable-leftW-gap; panel(g,inner,top,leftW,bh); header(g,"Child Details",inner+4,top+3,leftW-8); CompoundTag c=selected(); if(c!=null){int ps=Math.max(22,Math.min(bh-45,leftW/5)); portrait(g,c,inner+11,top+31,ps); int rxx=inner+ps+18,childActionW=leftW*28/100,childActionX=inner+leftW-childActionW-10,actionLeft=rxx,actionWidth=Math.max(35,childActionX-actionLeft-63),step=Math.max(13,Math.min(18,(bh-51)/5)); field(g,"Name",c.m_128461_("Name"),rxx,top+33,53,actionWidth,GOLD); field(g,"Race",pretty(c.m_128461_("Race")),rxx,top+33+step,53,actionWidth,GOLD); field(g,"Class",pretty(c.m_128461_("Class")),rxx,top+33+step*2,53,actionWidth,PINK); field(g,"Personality",pretty(c.m_128461_("Personality")),rxx,top+33+step*3,79,Math.max(24,actionWidth-26),GOLD); String lifeStatus=c.m_128461_("Status"); field(g,"Status",lifeStatus.isBlank()?"Unknown":lifeStatus,rxx,top+33+step*4,53,actionWidth,"Alive".equals(lifeStatus) ? GREEN : "Dead".equals(lifeStatus) ? PINK : MUTED); boolean canCare=c.m_128469_("Needs").m_128471_("NeedsActive"); if(canCare){button(g,"Feed Child",childActionX,top+35,childActionW,23,mx,my,false); button(g,"Spend Time",childActionX,top+64,childActionW,23,mx,my,false); button(g,"Rest",childActionX,top+93,childActionW,23,mx,my,false);} else draw(g,"Care complete",childActionX,top+55,MUTED,false,false,childActionW-8);} else draw(g,"Select your child above",inner+12,top+43,MUTED,false,false,leftW-24);
        // The needs panel takes the width left of usable after the 64% details panel and the gap.
        // With usable=754 that is 262px.
        rx=inner+leftW+gap; panel(g,rx,top,rightW,bh); header(g,"Needs",rx+4,top+3,rightW-8); if(c!=null){CompoundTag needs=c.m_128469_("Needs"); if(needs.m_128471_("NeedsActive")){
                // Four meters share the space below the header, each spaced 19 to 27 px apart
                // depending on panel height.
                int needY=top+38,spacing=Math.max(19,Math.min(27,(bh-58)/3));
                meter(g,"Hunger",needs.m_128451_("Hunger"),rx+14,needY,rightW-28);
                meter(g,"Rest",needs.m_128451_("Rest"),rx+14,needY+spacing,rightW-28);
                meter(g,"Attention",needs.m_128451_("Attention"),rx+14,needY+spacing*2,rightW-28);
                meter(g,"Training",needs.m_128451_("Training"),rx+14,needY+spacing*3,rightW-28);
            } else draw(g,"Adult - care needs complete",rx+15,top+45,MUTED,false,false,rightW-30);} if(spendTimeChoice && c != null){int pw=Math.min(340,w-32),ph=105,px=x+(w-pw)/2,py=y+(h-ph)/2;panel(g,px,py,pw,ph);header(g,"Spend Time",px+5,py+4,pw-10);int button=(pw-40)/3;button(g,"Comfort",px+10,py+42,button,24,mx,my,false);button(g,"Hide & Seek",px+20+button,py+42,button,24,mx,my,false);button(g,"Ki Catch",px+30+button*2,py+42,button,24,mx,my,false);button(g,"Cancel",px+pw/2-47,py+74,94,21,mx,my,false);} super.m_88315_(g,mx,my,pt); }
    /**
     * Only the left button (0) is handled. While the popup is open, any left click closes it and
     * is consumed. Comfort keeps this screen, while Hide & Seek and Ki Catch close it after
     * sending. Partner removal takes two clicks, the first only arming confirmingRemove. On a
     * card, the lower button sends the toggle command. Every other point on the card, including
     * the View Details button, only changes the selection. The middle care button opens the popup
     * instead of sending a command.
     */
    @Override public boolean m_6375_(double mx,double my,int b){ if(b==0){layout(); if(spendTimeChoice){int pw=Math.min(340,w-32),ph=105,px=x+(w-pw)/2,py=y+(h-ph)/2,button=(pw-40)/3;CompoundTag c=selected();spendTimeChoice=false;if(c==null||!c.m_128403_("Id"))return true;if(inside(mx,my,px+10,py+42,button,24))PersonalFamilyNetwork.action("care comfort "+c.m_128342_("Id"));else if(inside(mx,my,px+20+button,py+42,button,24)){PersonalFamilyNetwork.action("hide start "+c.m_128342_("Id"));f_96541_.m_91152_(null);}else if(inside(mx,my,px+30+button*2,py+42,button,24)){PersonalFamilyNetwork.action("ki start "+c.m_128342_("Id"));f_96541_.m_91152_(null);}return true;} int inner=x+13,usable=w-26,half=(usable-10)/2,top=y+37,topH=Math.max(91,h*28/100); int actionW=Math.min(124,half/3); if(inside(mx,my,inner+half-actionW-9,top+topH-31,actionW,20)&&partner.m_128403_("Id")){ if(!confirmingRemove){confirmingRemove=true;return true;} PersonalFamilyNetwork.action("partner clear"); return true;} top+=topH+10; int bottom=Math.max(94,h*29/100), cardW=(usable-22)/2; for(int j=0;j<2;j++) if(scroll+j<children.size()){int cx=inner+8+j*(cardW+8),action=Math.min(100,cardW/4),arx=cx+cardW-action-10; CompoundTag c=children.get(scroll+j); if(inside(mx,my,arx,top+30+38,action,22)&&c.m_128403_("Id")){PersonalFamilyNetwork.action("offspring toggle "+c.m_128342_("Id")); return true;} if(inside(mx,my,cx,top+30,cardW,bottom-36)){selection=scroll+j; return true;}} CompoundTag c=selected(); if(c!=null&&c.m_128469_("Needs").m_128471_("NeedsActive")){int detailTop=top+bottom+10,leftW=usable*64/100,detailW=leftW*54/100,actionLeft=inner+leftW-leftW*28/100-10,actionWidth=leftW*28/100,top2=detailTop; String[] k={"feed","comfort","rest"}; int[] yy={top2+35,top2+64,top2+93}; for(int j=0;j<3;j++) if(inside(mx,my,actionLeft,yy[j],actionWidth,23)){if(j==1){spendTimeChoice=true;return true;}PersonalFamilyNetwork.action("care "+k[j]+" "+c.m_128342_("Id")); return true;} }} return super.m_6375_(mx,my,b); }
    /**
     * Scrolling up (positive amount) moves the cards back one step, and scrolling down moves them
     * forward. The range is 0 to size - 2, so five children allow scroll positions 0 to 3 and the
     * last card can sit in the second slot.
     */
    @Override public boolean m_6050_(double mx,double my,double amount){scroll=Mth.m_14045_(scroll-(int)Math.signum(amount),0,Math.max(0,children.size()-2));return true;}
    @Override public boolean m_7043_(){return false;}
}
