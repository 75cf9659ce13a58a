/*
 * Shows a ki-catch round with three lines: a countdown, the catches so far against the total, and
 * which arrow key to press, all pushed in through update. While a round runs and a prompt is
 * shown, arrow key presses become indices 0 to 3 and are sent to PersonalFamilyNetwork.kiInput.
 * The ARROWS labels use the same index order, so the two must stay aligned.
 */
package com.galrinor.client.family;

import com.galrinor.client.hud.TrackerHudFont;
import com.galrinor.client.hud.TrackerHudFrame;
import com.galrinor.family.PersonalFamilyNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class PersonalKiCatchHud {
    private static final ResourceLocation MENU = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menubig.png");
    private static final ResourceLocation FONT = ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");
    private static final String[] ARROWS = {"UP", "DOWN", "LEFT", "RIGHT"};
    /**
     * seconds below zero means no round. arrow below zero means no prompt yet, which shows GET
     * READY and makes key presses ignored.
     */
    private static int seconds=-1, arrow=-1, catches, total;
    private PersonalKiCatchHud(){}
    public static void update(int s,int p,int c,int t){seconds=s;arrow=p;catches=c;total=t;}
    /**
     * Only the initial press is forwarded, not repeats or releases, and unmapped keys give -1 and
     * are dropped. The timer prints seconds after a fixed 00: prefix, so 7 seconds with 3 of 10
     * caught reads 00:07  3/10.
     */
    @SubscribeEvent public static void key(InputEvent.Key event){if(seconds<0||arrow<0||event.getAction()!=GLFW.GLFW_PRESS)return; int pressed=switch(event.getKey()){case GLFW.GLFW_KEY_UP->0;case GLFW.GLFW_KEY_DOWN->1;case GLFW.GLFW_KEY_LEFT->2;case GLFW.GLFW_KEY_RIGHT->3;default->-1;}; if(pressed>=0)PersonalFamilyNetwork.kiInput(pressed);}    public static void render(ForgeGui gui, GuiGraphics g, float partial, int sw, int sh){Minecraft m=Minecraft.m_91087_(); if(seconds<0||m.f_91074_==null||m.f_91066_.f_92062_)return; int w=184,x=(sw-w)/2,y=20; TrackerHudFrame.draw(g,x,y,w,72); TrackerHudFont.center(g,m,"KI CATCH",sw/2,y+11,0xFFFBC51C); TrackerHudFont.center(g,m,"00:"+String.format("%02d",seconds)+"  "+catches+"/"+total,sw/2,y+35,0xFFF1FFF8); TrackerHudFont.center(g,m,arrow>=0?"PRESS "+ARROWS[arrow]:"GET READY",sw/2,y+53,0xFFFBC51C);}
}
