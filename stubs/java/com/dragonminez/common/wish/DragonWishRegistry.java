// Stand-in for DragonMineZ's DragonWishRegistry (the wishes each dragon offers on this server).
package com.dragonminez.common.wish;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DragonWishRegistry {
    private static Map<String, List<Wish>> serverWishes = new LinkedHashMap<>();

    static {
        serverWishes.put("shenron", List.of());
        serverWishes.put("porunga", List.of());
    }

    private DragonWishRegistry() {}

    public static Map<String, List<Wish>> getServerWishes() { return serverWishes; }

    public static void setServerWishes(Map<String, List<Wish>> wishes) {
        serverWishes = new LinkedHashMap<>(wishes);
    }
}
