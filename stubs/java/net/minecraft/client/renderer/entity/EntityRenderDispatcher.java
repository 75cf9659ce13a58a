// Stand-in for Minecraft's EntityRenderDispatcher (keeps the camera orientation; renders nothing).
package net.minecraft.client.renderer.entity;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    private final Quaternionf cameraOrientation = new Quaternionf();

    public Quaternionf m_253208_() {
        return this.cameraOrientation;
    }
}
