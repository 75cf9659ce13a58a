// Stand-in for DragonMineZ's SyncWishesS2C (sends the wish lists to the client).
package com.dragonminez.common.network.S2C;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.wish.Wish;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SyncWishesS2C implements NetworkHandler.Message {
    private static Map<String, List<String>> clientWishes = new LinkedHashMap<>();
    private final Map<String, List<String>> wishNames = new LinkedHashMap<>();

    public SyncWishesS2C(Map<String, List<Wish>> wishes) {
        wishes.forEach((dragon, list) -> wishNames.put(dragon, list.stream().map(Wish::getName).toList()));
    }

    @Override
    public void handle() { clientWishes = new LinkedHashMap<>(wishNames); }

}
