// Stand-in for Minecraft's ParticleType (particles are not drawn here).
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    /**
     * The flag is ignored here; Minecraft keeps it and reports it back.
     */
    protected ParticleType(boolean overrideLimiter) { }
}
