// Stand-in for Minecraft's ParticleTypes (the vanilla particle types the mod spawns).
package net.minecraft.core.particles;

/**
 * Unlike Minecraft's, these types are never added to a particle registry.
 */
public class ParticleTypes {
    public static final SimpleParticleType f_123747_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123759_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123769_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123789_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123796_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123809_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123810_ = new SimpleParticleType(false);
    public static final SimpleParticleType f_123816_ = new SimpleParticleType(false);
}
