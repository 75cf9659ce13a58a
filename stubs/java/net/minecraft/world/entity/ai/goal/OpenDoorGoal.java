// Stand-in for Minecraft's OpenDoorGoal (the door a mob walks through is kept open while it passes).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

public class OpenDoorGoal extends DoorInteractGoal {
    private final boolean closeDoor;
    private int forgetTime;

    public OpenDoorGoal(Mob mob, boolean closeDoor) {
        super(mob);
        this.closeDoor = closeDoor;
    }

    @Override
    public boolean m_8045_() { return closeDoor && forgetTime > 0; }

    @Override
    public void m_8056_() {
        super.m_8056_();
        forgetTime = 20;
    }

    @Override
    public void m_8037_() { forgetTime--; }
}
