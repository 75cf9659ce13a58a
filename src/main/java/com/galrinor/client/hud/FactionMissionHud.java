/*
 * Holds the faction mission state, sent as an NBT tag, and mirrors it in two places. update sets
 * or clears a world marker named factionmission on SupplyDropBeaconRenderer. render draws a panel
 * with the mission name, the stage and the way to the destination. Logout passes an empty tag
 * through update, so both the marker and the panel go away.
 */
package com.galrinor.client.hud;

import com.galrinor.client.renderer.SupplyDropBeaconRenderer;
import com.dragonminez.client.util.TextUtil;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class FactionMissionHud {
    private static final ResourceLocation FONT = ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");
    private static final ResourceLocation HEADER = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menubig.png");
    /**
     * Starts empty, so no Active flag is set and render draws nothing before the first update.
     */
    private static CompoundTag mission = new CompoundTag();
    private FactionMissionHud(){}
    /**
     * The marker needs both the Active flag and a Destination entry. The long under Destination
     * becomes a block position, offset by .5 on X and Z to aim at the block's centre. Otherwise
     * the marker is switched off with blank values.
     */
    public static void update(CompoundTag tag){mission=tag==null?new CompoundTag():tag.m_6426_();boolean active=mission.m_128471_("Active")&&mission.m_128441_("Destination");if(active){BlockPos pos=BlockPos.m_122022_(mission.m_128454_("Destination"));SupplyDropBeaconRenderer.setMarker("factionmission",true,mission.m_128461_("Dimension"),pos.m_123341_()+.5,pos.m_123342_(),pos.m_123343_()+.5);}else SupplyDropBeaconRenderer.setMarker("factionmission",false,"",0.0,0.0,0.0);}
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event){update(new CompoundTag());}
    /**
     * Direction uses a 1-block dead zone on each axis. For a Type 1 mission that has StartedPatrol
     * but not Ready, a countdown of 300 minus Seconds is appended, never below 0, so Seconds 120
     * adds 180s.
     */
    @SubscribeEvent public static void render(RenderGuiOverlayEvent.Post event){if(!event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())||!mission.m_128471_("Active"))return;Minecraft m=Minecraft.m_91087_();if(m.f_91074_==null||m.f_91073_==null||m.f_91080_!=null||m.f_91066_.f_92062_)return;GuiGraphics g=event.getGuiGraphics();int cx=m.m_91268_().m_85445_()/2,x=cx-126,y=18;TrackerHudFrame.draw(g,x,y+12,252,74);g.m_280163_(HEADER,cx-53,y,142.0F,22.0F,107,21,256,256);Component t=Component.m_237113_("FACTION MISSION").m_130938_(s->s.m_131150_(FONT).m_131136_(true));TextUtil.drawStringWithBorder(g,m.f_91062_,t,cx-m.f_91062_.m_92852_(t)/2,y+7,0xFFFBC51C,0xFF000000);String name=mission.m_128461_("Name"),stage=mission.m_128461_("Stage");TrackerHudFont.center(g,m,fit(m,name,232),cx,y+29,0xFFD7FEF5);TrackerHudFont.center(g,m,fit(m,stage,232),cx,y+42,0xFFE4CB85);String line;if(!m.f_91073_.m_46472_().m_135782_().toString().equals(mission.m_128461_("Dimension")))line="OTHER DIMENSION";else{BlockPos pos=BlockPos.m_122022_(mission.m_128454_("Destination"));double dx=pos.m_123341_()+.5-m.f_91074_.m_20185_(),dz=pos.m_123343_()+.5-m.f_91074_.m_20189_(),dist=Math.sqrt(dx*dx+dz*dz);String dir=(dz<-1?"N":dz>1?"S":"")+(dx<-1?"W":dx>1?"E":"");line=(dir.isBlank()?"HERE":dir)+String.format(Locale.ROOT,"  %,d BLOCKS",Math.round(dist));}if(mission.m_128451_("Type")==1&&mission.m_128471_("StartedPatrol")&&!mission.m_128471_("Ready"))line+="  "+Math.max(0,300-mission.m_128451_("Seconds"))+"s";TrackerHudFont.center(g,m,fit(m,line,230),cx,y+58,0xFFD7FEF5);}
    /**
     * Text wider than w is clipped to w minus 10 pixels and given ..., so the ellipsis has room
     * within about w.
     */
    private static String fit(Minecraft m,String s,int w){return m.f_91062_.m_92895_(s)>w?m.f_91062_.m_92834_(s,w-10)+"...":s;}
}
