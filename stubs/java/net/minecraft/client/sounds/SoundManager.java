// Stand-in for Minecraft's SoundManager (plain: keeps the sounds it was asked to play; no audio).
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

public class SoundManager {
    /**
     * Sounds only pile up here; Minecraft plays them and lets them go when they end.
     */
    private final List<SoundInstance> playing = new ArrayList<>();

    public void m_120367_(SoundInstance sound) {
        if (sound instanceof TickableSoundInstance tickable && tickable.m_7801_()) return;
        this.playing.add(sound);
    }
}
