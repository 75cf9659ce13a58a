/*
 * Shows a centered window offering up to two defeated fighters, a primary and a partner, for
 * recruitment as allies, and sends each choice to the server. The constructor fixes every shown
 * value, including cleaned race and class text. A negative id marks that fighter as already
 * resolved. Layout adds a RECRUIT and DECLINE pair for each unresolved fighter, or a single DONE
 * button when both are resolved, and rendering draws a card or a RESOLVED panel to match. All text
 * goes through dmzText so it shares one font.
 */
package com.galrinor.client;

import com.galrinor.network.CompanionNetwork;
import com.galrinor.network.EncounterRecruitChoiceC2S;
import com.dragonminez.client.util.TextUtil;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;

public class EncounterRecruitmentScreen extends Screen {
private static final int WINDOW_WIDTH = 390, WINDOW_HEIGHT = 226;
private static final int WINDOW_BACKGROUND = 0xEE071A12, PANEL_BACKGROUND = 0xCC0A2B1C, FRAME_LIGHT = 0xFF3C6651;
private static final int GOLD = 0xFFFBC51C, CYAN = 0xFF63FFFF, WHITE = 0xFFFFFFFF, MUTED = 0xFFB7C8BF;
private static final ResourceLocation DMZ_FONT = ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");
/**
 * A negative id means no choice remains for that fighter, and both layout and rendering branch on
 * the sign of these ids.
 */
private final int primaryId, partnerId, slotsUsed, maxSlots;
private final String primaryName, partnerName, primaryRace, primaryClass, partnerRace, partnerClass;
/**
 * Race and class strings are normalized once here through displayValue, so rendering never has to
 * handle null or raw enum-style text.
 */
public EncounterRecruitmentScreen(int pid, String pname, String prace, String pclass, int sid, String sname, String srace, String sclass, int used, int max) { super(dmzText("Encounter Recruitment")); primaryId=pid; primaryName=pname; primaryRace=displayValue(prace); primaryClass=displayValue(pclass); partnerId=sid; partnerName=sname; partnerRace=displayValue(srace); partnerClass=displayValue(sclass); slotsUsed=used; maxSlots=max; }
/**
 * Button positions are offsets from the window's top-left corner, which is found by centering the
 * window on the screen. The two pairs sit under the left and right cards. With both ids negative
 * only DONE appears, and it calls m_7379_. The RECRUIT buttons are added even when slotsUsed has
 * reached maxSlots.
 */
@Override protected void m_7856_() { int x=(this.f_96543_-WINDOW_WIDTH)/2, y=(this.f_96544_-WINDOW_HEIGHT)/2; if(primaryId>=0){ this.m_142416_(new EncounterButton(x+36,y+144,68,18,"RECRUIT",()->choose(primaryId,true))); this.m_142416_(new EncounterButton(x+106,y+144,68,18,"DECLINE",()->choose(primaryId,false)));} if(partnerId>=0){ this.m_142416_(new EncounterButton(x+216,y+144,68,18,"RECRUIT",()->choose(partnerId,true))); this.m_142416_(new EncounterButton(x+286,y+144,68,18,"DECLINE",()->choose(partnerId,false)));} if(primaryId<0&&partnerId<0) this.m_142416_(new EncounterButton(x+145,y+190,100,18,"DONE",this::m_7379_)); }
/**
 * This only sends the choice. The fields here are final, so this instance keeps showing the same
 * fighters after a click.
 */
private void choose(int id, boolean recruit) { CompanionNetwork.sendToServer(new EncounterRecruitChoiceC2S(id,recruit)); }
/**
 * Always returns false.
 */
@Override public boolean m_7043_() { return false; }
@Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    // For a screen 854 wide, x = (854 - 390) / 2 = 232, so the window spans 232 to 622.
    this.m_280273_(g); int x=(this.f_96543_-WINDOW_WIDTH)/2,y=(this.f_96544_-WINDOW_HEIGHT)/2; drawWindow(g,x,y);
    g.m_280653_(this.f_96547_,dmzText("ENCOUNTER RECRUITMENT"),this.f_96543_/2,y+14,CYAN); g.m_280653_(this.f_96547_,dmzText("Encountered Allies: "+slotsUsed+" / "+maxSlots),this.f_96543_/2,y+34,GOLD);
    // When both fighters are resolved, only a completion message is shown. Otherwise each side
    // gets a card or a RESOLVED panel, and the footer turns gold with a full-roster warning once
    // slotsUsed is at least maxSlots. super.m_88315_ runs last, so the buttons draw over the
    // window.
    if(primaryId<0&&partnerId<0){ g.m_280653_(this.f_96547_,dmzText("Recruitment complete."),this.f_96543_/2,y+91,WHITE); g.m_280653_(this.f_96547_,dmzText("Your Encounter rewards have already been awarded."),this.f_96543_/2,y+108,MUTED); }
    else { if(primaryId>=0) drawCard(g,x+26,y+53,158,primaryName,primaryRace,primaryClass); else drawResolved(g,x+26,y+53,158); if(partnerId>=0) drawCard(g,x+206,y+53,158,partnerName,partnerRace,partnerClass); else if(primaryId>=0) drawResolved(g,x+206,y+53,158); g.m_280653_(this.f_96547_,dmzText(slotsUsed>=maxSlots?"Ally roster full. Decline remaining fighters or remove an Ally later.":"Recruit a defeated fighter as an Encounter Ally, or decline them."),this.f_96543_/2,y+174,slotsUsed>=maxSlots?GOLD:MUTED); }
    super.m_88315_(g,mouseX,mouseY,partialTick);
}
/**
 * Four overlapping fills, inset 8, 4, 2 and 0 pixels horizontally with matching vertical insets,
 * step the corners to give a rounded outline. The frame strips stop short of the 8-pixel corners,
 * and the last fill is the divider under the title.
 */
private void drawWindow(GuiGraphics g,int x,int y){ int r=x+WINDOW_WIDTH,b=y+WINDOW_HEIGHT,c=8; g.m_280509_(x+c,y,r-c,b,WINDOW_BACKGROUND); g.m_280509_(x+4,y+2,r-4,b-2,WINDOW_BACKGROUND); g.m_280509_(x+2,y+4,r-2,b-4,WINDOW_BACKGROUND); g.m_280509_(x,y+c,r,b-c,WINDOW_BACKGROUND); g.m_280509_(x+c,y,r-c,y+2,FRAME_LIGHT); g.m_280509_(x+c,b-2,r-c,b,FRAME_LIGHT); g.m_280509_(x,y+c,x+2,b-c,FRAME_LIGHT); g.m_280509_(r-2,y+c,r,b-c,FRAME_LIGHT); g.m_280509_(x+12,y+29,r-12,y+30,FRAME_LIGHT);}
/**
 * Cards are 76 pixels tall, with a 1-pixel frame drawn over the filled background.
 */
private void drawCard(GuiGraphics g,int x,int y,int w,String name,String race,String clazz){ g.m_280509_(x,y,x+w,y+76,PANEL_BACKGROUND); g.m_280509_(x,y,x+w,y+1,FRAME_LIGHT); g.m_280509_(x,y+75,x+w,y+76,FRAME_LIGHT); g.m_280509_(x,y,x+1,y+76,FRAME_LIGHT); g.m_280509_(x+w-1,y,x+w,y+76,FRAME_LIGHT); g.m_280653_(this.f_96547_,dmzText(name),x+w/2,y+12,WHITE); drawCenteredLabelValue(g,x+w/2,y+35,"Race: ",race); drawCenteredLabelValue(g,x+w/2,y+53,"Class: ",clazz); }
/**
 * Both parts are measured so the pair is centered as one line. With a label 30 wide and a value 40
 * wide, startX = centerX - 35 and the value starts at startX + 30.
 */
private void drawCenteredLabelValue(GuiGraphics g,int centerX,int y,String label,String value){MutableComponent labelText=dmzText(label);MutableComponent valueText=dmzText(value);int labelWidth=this.f_96547_.m_92852_(labelText);int valueWidth=this.f_96547_.m_92852_(valueText);int startX=centerX-(labelWidth+valueWidth)/2;g.m_280614_(this.f_96547_,labelText,startX,y,GOLD,false);g.m_280614_(this.f_96547_,valueText,startX+labelWidth,y,CYAN,false);} 
/**
 * The panel is the same size as a card, so a resolved side keeps the layout of the other side.
 */
private void drawResolved(GuiGraphics g,int x,int y,int w){ g.m_280509_(x,y,x+w,y+76,PANEL_BACKGROUND); g.m_280653_(this.f_96547_,dmzText("RESOLVED"),x+w/2,y+31,MUTED);}
/**
 * Null or blank becomes "Unknown". Otherwise underscores and hyphens become spaces, three known
 * joined words are split, and every word is capitalized, so "FROST_DEMON" and "frostdemon" both
 * show as "Frost Demon".
 */
private static String displayValue(String s){ if(s==null||s.isBlank()) return "Unknown"; String clean=s.replace('_',' ').replace('-',' ').trim().toLowerCase(Locale.ROOT); if("frostdemon".equals(clean)) clean="frost demon"; if("bioandroid".equals(clean)) clean="bio android"; if("martialartist".equals(clean)) clean="martial artist"; StringBuilder out=new StringBuilder(); boolean cap=true; for(char ch:clean.toCharArray()){ if(Character.isWhitespace(ch)){ out.append(ch); cap=true; } else { out.append(cap?Character.toUpperCase(ch):ch); cap=false; } } return out.toString(); }
/**
 * Wraps plain text in a style that uses the "smooth" font of the dragonminez namespace.
 */
private static MutableComponent dmzText(String text) { return Component.m_237113_(text).m_130938_(style -> style.m_131150_(DMZ_FONT)); }
/**
 * The button draws its own background, with gold edges marking hover. Its label is scaled to 0.62
 * and centered from the scaled size: for a 68-wide button and text 40 wide, the scaled width is
 * 24.8 and the text starts 21.6 pixels in. The pose is pushed and popped so the scale does not
 * carry into later drawing.
 */
private class EncounterButton extends AbstractButton { private final String label; private final Runnable action; EncounterButton(int x,int y,int w,int h,String label,Runnable action){super(x,y,w,h,Component.m_237119_());this.label=label;this.action=action;}@Override public void m_5691_(){action.run();}@Override protected void m_87963_(GuiGraphics g,int mx,int my,float pt){boolean hover=this.m_198029_();int x=this.m_252754_(),y=this.m_252907_(),normal=0xDD0A2B1C,hoverColor=0xEE123D2A,gray=0xFF315B49;g.m_280509_(x,y,x+this.f_93618_,y+this.f_93619_,hover?hoverColor:normal);g.m_280509_(x,y,x+this.f_93618_,y+1,hover?GOLD:gray);g.m_280509_(x,y+this.f_93619_-1,x+this.f_93618_,y+this.f_93619_,hover?GOLD:gray);if(hover){g.m_280509_(x,y,x+2,y+this.f_93619_,GOLD);g.m_280509_(x+this.f_93618_-2,y,x+this.f_93618_,y+this.f_93619_,GOLD);}MutableComponent text=dmzText(label);float scale=0.62f,tw=EncounterRecruitmentScreen.this.f_96547_.m_92852_(text)*scale,th=EncounterRecruitmentScreen.this.f_96547_.f_92710_*scale;g.m_280168_().m_85836_();g.m_280168_().m_252880_(x+(this.f_93618_-tw)/2,y+(this.f_93619_-th)/2,0);g.m_280168_().m_85841_(scale,scale,1);TextUtil.drawStringWithBorder(g,EncounterRecruitmentScreen.this.f_96547_,text,0,0,hover?GOLD:0xFFD7FEF5,0);g.m_280168_().m_85849_();}@Override protected void m_168797_(NarrationElementOutput n){this.m_168802_(n);}}
}
