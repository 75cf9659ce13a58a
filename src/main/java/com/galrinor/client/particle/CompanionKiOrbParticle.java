/*
 * A textured particle that keeps the velocity it was spawned with, lives LIFETIME (20) ticks and
 * recomputes one fraction each tick from how far it is through that life. Provider builds one per
 * spawn from the shared sprite set.
 */
package com.galrinor.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

/**
 * Glowing ki orb shown at the faction training core; drifts with its spawn motion and fades out.
 */
public class CompanionKiOrbParticle extends TextureSheetParticle {
    private static final int LIFETIME = 20;

    protected CompanionKiOrbParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd, SpriteSet sprites) {
        super(level, x, y, z);
        this.f_107215_ = xd;
        this.f_107216_ = yd;
        this.f_107217_ = zd;
        this.f_107225_ = LIFETIME;
        this.f_107226_ = 0.0F;
        this.f_107219_ = false;
        // Scales whatever value the base constructor gave f_107663_ by 1.5.
        this.f_107663_ *= 1.5F;
        this.m_108335_(sprites);
    }

    @Override
    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107431_;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Falls linearly from 1 toward 0 as f_107224_ counts up to LIFETIME; at 5 it is 1 - 5/20 =
        // 0.75. It is computed after super.m_5989_ has run.
        this.f_107230_ = 1.0F - (float) this.f_107224_ / (float) this.f_107225_;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xd, double yd, double zd) {
            return new CompanionKiOrbParticle(level, x, y, z, xd, yd, zd, this.sprites);
        }
    }
}
