// Stand-in for Minecraft's EntityRenderer (plain: draws nothing; runs the name-tag hook).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    protected float f_114477_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.entityRenderDispatcher;
    }

    public abstract ResourceLocation m_5478_(T entity);

    /** Draws nothing itself; posts Forge's RenderNameTagEvent and draws the name tag of a named entity. */
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        RenderNameTagEvent event = new RenderNameTagEvent(entity, entity.m_5446_(), poseStack, bufferSource, packedLight, partialTick);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() != Event.Result.DENY && (event.getResult() == Event.Result.ALLOW || entity.m_8077_()))
            m_7649_(entity, event.getContent(), poseStack, bufferSource, packedLight);
    }

    /**
     * Empty here; Minecraft draws the name text above the entity, facing the camera.
     */
    protected void m_7649_(T entity, Component displayName, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
    }
}
