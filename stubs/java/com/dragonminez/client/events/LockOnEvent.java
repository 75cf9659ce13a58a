// Stand-in for DragonMineZ's LockOnEvent (the local player's lock-on target).
package com.dragonminez.client.events;

import net.minecraft.world.entity.LivingEntity;

public final class LockOnEvent {
    private static LivingEntity lockedTarget;

    private LockOnEvent() {}

    public static LivingEntity getLockedTarget() {
        if (lockedTarget != null && !lockedTarget.m_6084_()) lockedTarget = null;
        return lockedTarget;
    }

}
