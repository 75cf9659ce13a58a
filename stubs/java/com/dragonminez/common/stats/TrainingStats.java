// Stand-in for DragonMineZ's training stats (TP gained per second of meditation).
package com.dragonminez.common.stats;

public class TrainingStats {
    private final StatsData owner;

    TrainingStats(StatsData owner) { this.owner = owner; }

    /** TP per meditation second: 10 plus 5 per level of the meditation skill. */
    public int getCurrentMeditation() {
        return 10 + 5 * owner.getSkills().getSkillLevel("meditation");
    }
}
