/*
 * Draws a centred hide-and-seek countdown panel whenever setRemaining has stored a non-negative
 * time. It draws nothing while the value is negative, while there is no player, or while
 * m_91066_.f_92062_ is set.
 */
package com.galrinor.client.family;

import com.galrinor.client.hud.TrackerHudFont;
import com.galrinor.client.hud.TrackerHudFrame;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.ForgeGui;

public final class PersonalHideSeekHud {
    private static final ResourceLocation MENU = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/gui/menu/menubig.png");
    private static final ResourceLocation FONT = ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");
    /**
     * A negative value means there is no round, and -1 keeps the panel hidden until the first
     * call.
     */
    private static int seconds=-1;
    private PersonalHideSeekHud(){}
    public static void setRemaining(int value){seconds=value;}
    /**
     * The time shows as minutes and seconds, so 125 renders as 02:05. The 184-wide frame is
     * centred by (sw-w)/2.
     */
    public static void render(ForgeGui gui, GuiGraphics g, float partial, int sw, int sh){Minecraft m=Minecraft.m_91087_(); if(seconds<0||m.f_91074_==null||m.f_91066_.f_92062_)return; int w=184,x=(sw-w)/2,y=20; TrackerHudFrame.draw(g,x,y,w,69); TrackerHudFont.center(g,m,"HIDE AND SEEK",sw/2,y+11,0xFFFBC51C); TrackerHudFont.center(g,m,String.format("%02d:%02d",seconds/60,seconds%60),sw/2,y+39,0xFFF1FFF8);}
}
