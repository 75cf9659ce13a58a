// Stand-in for DragonMineZ's WishManager (all wishes, by dragon, and granting one).
package com.dragonminez.common.wish;

import net.minecraft.server.level.ServerPlayer;

import java.util.List;
import java.util.Map;

public final class WishManager {
    private WishManager() {}

    public static Map<String, List<Wish>> getAllWishes() { return DragonWishRegistry.getServerWishes(); }

}
