// Stand-in for DragonMineZ's WishManager (all wishes, by dragon, and granting one).
package com.dragonminez.common.wish;

import net.minecraft.server.level.ServerPlayer;

import java.util.List;
import java.util.Map;

public final class WishManager {
    private WishManager() {}

    public static Map<String, List<Wish>> getAllWishes() { return DragonWishRegistry.getServerWishes(); }

    /** Grants the named wish of a dragon to the player; false when the dragon has no such wish. */
    public static boolean grantWish(ServerPlayer player, String dragon, String wishName) {
        for (Wish wish : getAllWishes().getOrDefault(dragon, List.of())) {
            if (wish != null && wish.getName().equals(wishName)) {
                wish.grant(player);
                return true;
            }
        }
        return false;
    }
}
