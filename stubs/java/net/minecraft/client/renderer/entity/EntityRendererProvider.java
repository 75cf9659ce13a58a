// Stand-in for Minecraft's EntityRendererProvider (factory of an entity type's renderer).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174009_(Context context);

    /**
     * Carries only the dispatcher and font of Minecraft's many context parts.
     */
    class Context {
        final EntityRenderDispatcher entityRenderDispatcher;
        final Font font;

        public Context(EntityRenderDispatcher entityRenderDispatcher, Font font) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.font = font;
        }
    }
}
