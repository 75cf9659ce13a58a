/*
 * Plays the ki charge loop sound on the players channel, anchored to one companion. Each tick it
 * moves the sound to the companion's current position, and it stops itself once the companion is
 * removed, dies or stops ki charging.
 */
package com.galrinor.client.sound;

import com.galrinor.entity.CompanionEntity;
import com.dragonminez.common.init.MainSounds;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

public final class CompanionKiChargeLoopSound extends AbstractTickableSoundInstance {
    private final CompanionEntity companion;

    public CompanionKiChargeLoopSound(CompanionEntity companion) {
        super(MainSounds.KI_CHARGE_LOOP.get(), SoundSource.PLAYERS, SoundInstance.m_235150_());
        this.companion = companion;
        // Loops with no delay at half volume and normal pitch, starting at the companion's
        // position so the sound begins in the right place.
        this.f_119578_ = true;
        this.f_119579_ = 0;
        this.f_119573_ = 0.5F;
        this.f_119574_ = 1.0F;
        this.f_119575_ = companion.m_20185_();
        this.f_119576_ = companion.m_20186_();
        this.f_119577_ = companion.m_20189_();
    }

    @Override
    public boolean m_7784_() {
        return true;
    }

    public void stopChargingSound() {
        m_119609_();
    }

    public void m_7788_() {
        // The stop check comes before the position update, so a finished sound is never moved
        // again.
        if (companion.m_213877_() || !companion.m_6084_() || !companion.isCompanionKiCharging()) {
            m_119609_();
            return;
        }

        this.f_119575_ = companion.m_20185_();
        this.f_119576_ = companion.m_20186_();
        this.f_119577_ = companion.m_20189_();
    }
}
