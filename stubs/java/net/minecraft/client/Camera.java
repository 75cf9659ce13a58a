// Stand-in for Minecraft's Camera (position and angles; plain, stays at the origin).
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 m_90583_() {
        return this.position;
    }

    public float m_90589_() {
        return this.xRot;
    }

    public float m_90590_() {
        return this.yRot;
    }

    public Quaternionf m_253121_() {
        return this.rotation;
    }
}
