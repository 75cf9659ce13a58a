// Stand-in for DragonMineZ's TournamentBracketScreen (shows a tournament bracket's slots).
package com.dragonminez.client.gui.tournament;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

import java.util.List;

public class TournamentBracketScreen extends Screen {
    private final List<String> seeds;

    public TournamentBracketScreen(List<String> seeds) {
        super(Component.m_237113_("Tournament"));
        this.seeds = List.copyOf(seeds);
    }

    public List<String> getSeeds() { return seeds; }

    /** The entity drawn as a slot's portrait; DragonMineZ's own fighters have none on this client. */
    private static LivingEntity portraitFor(String slot) {
        return null;
    }

    /** The name shown for a slot: the fighter id's path, or "You" for the player. */
    private MutableComponent slotName(String slot) {
        if (slot == null) return Component.m_237113_("?");
        if (slot.startsWith("player:")) return Component.m_237113_("You");
        return Component.m_237113_(slot.substring(slot.indexOf(':') + 1));
    }
}
