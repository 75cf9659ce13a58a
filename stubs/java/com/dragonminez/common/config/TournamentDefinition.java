// Stand-in for DragonMineZ's TournamentDefinition (a tournament and the fighters it can seed).
package com.dragonminez.common.config;

import java.util.ArrayList;
import java.util.List;

public class TournamentDefinition {
    private String id;
    private String name;
    private int bracketSize = 8;
    private List<Fighter> fighters = new ArrayList<>();

    public String getId() { return id; }
    public String getName() { return name; }
    public int getBracketSize() { return bracketSize; }
    public List<Fighter> getFighters() { return fighters; }

    /** The fighter whose entity id is the slot, or null. */
    public Fighter getFighter(String slot) {
        for (Fighter f : fighters) if (f.getEntityId() != null && f.getEntityId().equals(slot)) return f;
        return null;
    }

    public static class Fighter {
        private String entityId;
        private String name;

        public Fighter() {}

        public String getEntityId() { return entityId; }
        public void setEntityId(String entityId) { this.entityId = entityId; }
        public String getName() { return name == null ? entityId : name; }
    }
}
