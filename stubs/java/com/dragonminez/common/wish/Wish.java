// Stand-in for DragonMineZ's Wish (one wish a dragon can grant).
package com.dragonminez.common.wish;

import net.minecraft.server.level.ServerPlayer;

public abstract class Wish {
    private final String name;
    private final String description;
    private boolean repeatable;

    protected Wish(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() { return name; }
    public void setRepeatable(boolean repeatable) { this.repeatable = repeatable; }

    /** Grants the wish to the player who made it. */
    public abstract void grant(ServerPlayer player);
}
