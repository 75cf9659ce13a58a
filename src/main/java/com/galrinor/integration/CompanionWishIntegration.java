/*
 * Adds companion-revival command wishes to the server-side dragon wish registry from the
 * DragonMinez library, and keeps them present. installWishes copies the registry map, puts a
 * revive wish on both the Shenron and Porunga lists, adds settlement, village and faction wishes
 * to Shenron's list, and writes the whole map back. It runs when the server starts, when a player
 * logs in, and whenever the 100-tick check finds a wish missing; after the login and tick runs,
 * players receive a SyncWishesS2C built from WishManager.getAllWishes(). The revive wish is built
 * by reflection against whatever CommandWish constructors exist, and the outcome is kept in the
 * shared lastCreateFailure string for logs and reports.
 */
package com.galrinor.integration;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.SyncWishesS2C;
import com.dragonminez.common.wish.DragonWishRegistry;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.WishManager;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "galrinor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CompanionWishIntegration {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keys into the per-dragon wish map.
     */
    private static final String SHENRON = "shenron";
    private static final String PORUNGA = "porunga";
    /**
     * replaceOrAppendReviveWish treats an entry with either this name or WISH_NAME_KEY as the
     * revive wish to replace, while hasReviveWish matches only WISH_NAME.
     */
    private static final String WISH_NAME = "Revive a Personal Companion";
    private static final String WISH_NAME_KEY = "wish.galrinor.revive_companion.name";
    private static final String WISH_DESCRIPTION = "Choose one deceased Personal Companion to resurrect.";
        // Faction Companion wish
        private static final String FACTION_WISH = "Revive a Faction Companion";
        private static final String FACTION_DESCRIPTION = "Choose one deceased Faction Companion to return from King Kai's Planet.";
    // Village Companion wish
        private static final String VILLAGE_WISH = "Revive a Village Companion";
        private static final String VILLAGE_DESCRIPTION = "Choose one deceased Village Companion to resurrect.";
    /**
     * Every reflective construction path and every overwritten command field gets this string,
     * with %player% kept literally.
     */
    private static final String REVIVE_COMMAND = "execute as %player% run dmzc wish personal";

        // Settlement Companion wish
        private static final String SETTLEMENT_WISH = "Revive a Settlement Companion";
    /**
     * Used only to remove an earlier settlement wish before a fresh one is added.
     */
    private static final String SETTLEMENT_WISH_KEY = "wish.galrinor.revive_settlement.name";
        private static final String SETTLEMENT_DESC = "Choose one deceased Settlement Companion to return from King Kai's Planet.";

    /**
     * Holds "none" after a successful reflective creation, otherwise a description of the failure;
     * it is overwritten on each attempt.
     */
    private static String lastCreateFailure = "none";
    /**
     * Counts END-phase server ticks since the last registry check.
     */
    private static int registryCheckTicks = 0;

    private CompanionWishIntegration() {}

    /**
     * Lowest priority means higher-priority listeners of this event run first, so the merge starts
     * from the map they leave behind.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServerStarted(ServerStartedEvent event) {
        installWishes();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // The install and sync are queued with execute on the object that m_20194_() returns, not
        // run inside the login event; if that is null, nothing is installed or sent.
        if (event.getEntity() instanceof ServerPlayer player) {
            if (player.m_20194_() != null) {
                player.m_20194_().execute(() -> forceInstallAndSync(player));
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Counting only the END phase makes the counter advance once per tick, not twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // The counter runs 1 to 99 and returns each time; at 100 it resets and the check runs, so
        // at 20 ticks per second this is every 5 seconds.
        if (++registryCheckTicks < 100) {
            return;
        }
        registryCheckTicks = 0;

        Map<String, List<Wish>> current = DragonWishRegistry.getServerWishes();
        // Porunga is checked only for the revive wish; Shenron must have all four. If any is
        // missing, everything is reinstalled.
        if (hasReviveWish(current.getOrDefault(SHENRON, List.of()))
                && hasReviveWish(current.getOrDefault(PORUNGA, List.of()))
                        && hasSettlementWish(current.getOrDefault(SHENRON, List.of()))
                        && hasVillageWish(current.getOrDefault(SHENRON, List.of()))
                        && current.getOrDefault(SHENRON, List.of()).stream().anyMatch(w -> w != null && FACTION_WISH.equals(w.getName()))) {
            return;
        }

        installWishes();
        // Each player in the list from m_6846_().m_11314_() is sent the full wish set, not only
        // the changed entries.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            NetworkHandler.sendToPlayer(new SyncWishesS2C(WishManager.getAllWishes()), player);
        }
    }

    /**
     * Installs, syncs this one player, then returns a line such as "Wish registry: Shenron=6
     * (revive=true), Porunga=4 (revive=true), createFailure=none". Porunga is processed last, so
     * createFailure shows the result of its creation attempt.
     */
    public static String forceInstallAndSync(ServerPlayer player) {
        InstallResult result = installWishes();
        NetworkHandler.sendToPlayer(new SyncWishesS2C(WishManager.getAllWishes()), player);
        String report = "Wish registry: Shenron=" + result.shenronCount
                + " (revive=" + result.shenronHasRevive
                + "), Porunga=" + result.porungaCount
                + " (revive=" + result.porungaHasRevive
                + "), createFailure=" + lastCreateFailure;
        LOGGER.info("DMZ Companions {}", report);
        return report;
    }

    private static InstallResult installWishes() {
        // Changes go into this copy and reach the registry only at setServerWishes; the linked map
        // keeps the dragons in their original order.
        Map<String, List<Wish>> merged = new LinkedHashMap<>(DragonWishRegistry.getServerWishes());
        replaceOrAppendReviveWish(merged, SHENRON);
        replaceOrAppendReviveWish(merged, PORUNGA);

        // Register the Settlement Companion wish on the Shenron wish list.
        List<Wish> shenronSettlement = new ArrayList<>(merged.getOrDefault(SHENRON, List.of()));
        // Removing by name before adding means repeated installs never stack copies. Shenron [A,B]
        // becomes [A,B,Revive,Settlement,Village,Faction]. A second run replaces Revive in place,
        // moves the other three to the tail, and gives the same order.
        shenronSettlement.removeIf(w -> w != null
                && (SETTLEMENT_WISH.equals(w.getName())
                || SETTLEMENT_WISH_KEY.equals(w.getName())));
        // Unlike the revive wish, this wish calls the (name, description, String[]) constructor
        // directly.
        com.dragonminez.common.wish.wishes.CommandWish settlementWish =
                new com.dragonminez.common.wish.wishes.CommandWish(
                        SETTLEMENT_WISH,
                        SETTLEMENT_DESC,
                        new String[]{"execute as %player% run dmzc settlement revivewish"});
        settlementWish.setRepeatable(true);
        shenronSettlement.add(settlementWish);

        // Register the Village Companion wish on Shenron.
        shenronSettlement.removeIf(w -> w != null && VILLAGE_WISH.equals(w.getName()));
        com.dragonminez.common.wish.wishes.CommandWish villageWish =
                new com.dragonminez.common.wish.wishes.CommandWish(
                        VILLAGE_WISH,
                        VILLAGE_DESCRIPTION,
                        new String[]{"execute as %player% run dmzc wish village"});
        villageWish.setRepeatable(true);
        shenronSettlement.add(villageWish);

                // Register the Faction Companion wish on Shenron.
                shenronSettlement.removeIf(w -> w != null && FACTION_WISH.equals(w.getName()));
                com.dragonminez.common.wish.wishes.CommandWish factionWish =
                                new com.dragonminez.common.wish.wishes.CommandWish(
                                                FACTION_WISH,
                                                FACTION_DESCRIPTION,
                                                new String[]{"execute as %player% run dmzc wish faction"});
                factionWish.setRepeatable(true);
                shenronSettlement.add(factionWish);

        // List.copyOf gives an unmodifiable list and requires that no entry be null.
        merged.put(SHENRON, List.copyOf(shenronSettlement));

        DragonWishRegistry.setServerWishes(merged);

        // Sizes and flags are read from the merged map just written, not read back from the
        // registry.
        List<Wish> shenron = merged.getOrDefault(SHENRON, List.of());
        List<Wish> porunga = merged.getOrDefault(PORUNGA, List.of());
        boolean shenronHas = hasReviveWish(shenron);
        boolean porungaHas = hasReviveWish(porunga);

        LOGGER.info("DMZ Companions wish install result: Shenron {} wishes (revive={}), Porunga {} wishes (revive={}).",
                shenron.size(), shenronHas, porunga.size(), porungaHas);

        return new InstallResult(shenron.size(), shenronHas, porunga.size(), porungaHas);
    }

    /**
     * A new instance is created for each dragon, so the reflective probe runs twice per install.
     */
    private static void replaceOrAppendReviveWish(Map<String, List<Wish>> wishesByDragon, String dragonId) {
        List<Wish> wishes = new ArrayList<>(wishesByDragon.getOrDefault(dragonId, List.of()));

        Wish freshWish = createCommandWish();
        // If creation fails, the list is stored back without changes, so any earlier revive wish
        // stays in place.
        if (freshWish == null) {
            LOGGER.error("DMZ Companions could not create the Companion resurrection wish for {}. {}", dragonId, lastCreateFailure);
            wishesByDragon.put(dragonId, List.copyOf(wishes));
            return;
        }

        // Only the first matching entry is replaced; later entries with the same name are kept.
        int existingIndex = -1;
        for (int i = 0; i < wishes.size(); i++) {
            Wish existingWish = wishes.get(i);
            if (existingWish == null) {
                continue;
            }
            if (WISH_NAME.equals(existingWish.getName()) || WISH_NAME_KEY.equals(existingWish.getName())) {
                existingIndex = i;
                break;
            }
        }

        if (existingIndex >= 0) {
            wishes.set(existingIndex, freshWish);
        } else {
            wishes.add(freshWish);
        }
        wishesByDragon.put(dragonId, List.copyOf(wishes));
    }

    /**
     * Each of these scans skips null entries and matches the exact name only.
     */
    private static boolean hasVillageWish(List<Wish> wishes) {
        for (Wish wish : wishes) {
            if (wish != null && VILLAGE_WISH.equals(wish.getName())) return true;
        }
        return false;
    }

    private static boolean hasSettlementWish(List<Wish> wishes) {
        for (Wish wish : wishes) {
            if (wish != null && SETTLEMENT_WISH.equals(wish.getName())) return true;
        }
        return false;
    }

    private static boolean hasReviveWish(List<Wish> wishes) {
        for (Wish existingWish : wishes) {
            if (existingWish != null && WISH_NAME.equals(existingWish.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries every declared constructor whose parameters buildConstructorArguments can fill, and
     * the first that yields a Wish wins. Next it tries the no-arg constructor and sets fields by
     * name. If both fail, it records every constructor signature and returns null.
     */
    private static Wish createCommandWish() {
        try {
            Class<?> commandWishClass = Class.forName("com.dragonminez.common.wish.wishes.CommandWish");
            for (Constructor<?> constructor : commandWishClass.getDeclaredConstructors()) {
                Object[] args = buildConstructorArguments(constructor.getParameterTypes());
                // Null means a parameter type could not be filled, so that constructor is skipped
                // without being invoked.
                if (args == null) {
                    continue;
                }
                try {
                    constructor.setAccessible(true);
                    Object created = constructor.newInstance(args);
                    // A result that is not a Wish falls through to the next constructor.
                    if (created instanceof Wish wish) {
                        forceCommandPayload(created);
                        lastCreateFailure = "none";
                        return wish;
                    }
                } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
                }
            }

            try {
                Constructor<?> noArg = commandWishClass.getDeclaredConstructor();
                noArg.setAccessible(true);
                Object created = noArg.newInstance();
                setFieldIfPresent(created, "name", WISH_NAME);
                setFieldIfPresent(created, "description", WISH_DESCRIPTION);
                forceCommandPayload(created);
                // The fallback counts only if getName() reports WISH_NAME, which confirms the name
                // field was really set.
                if (created instanceof Wish wish && WISH_NAME.equals(wish.getName())) {
                    lastCreateFailure = "none";
                    return wish;
                }
            } catch (ReflectiveOperationException ignored) {
            }

            // Signatures are joined with " | " so the failure message lists every shape found.
            StringBuilder shapes = new StringBuilder();
            for (Constructor<?> constructor : commandWishClass.getDeclaredConstructors()) {
                if (!shapes.isEmpty()) {
                    shapes.append(" | ");
                }
                shapes.append(constructor.toGenericString());
            }

            lastCreateFailure = "No supported CommandWish constructor. Found: " + shapes;
            return null;
        } catch (ReflectiveOperationException exception) {
            // Reached mainly when Class.forName cannot find the class, because construction errors
            // are caught inside the loop.
            lastCreateFailure = exception.getClass().getSimpleName() + ": " + exception.getMessage();
            return null;
        }
    }

    /**
     * Maps each parameter type to a value. (String,String,String[]) gives [WISH_NAME,
     * WISH_DESCRIPTION, {REVIVE_COMMAND}], and (String,String,boolean) gives [WISH_NAME,
     * WISH_DESCRIPTION, false]. Any other type rejects the constructor, as do fewer than three
     * parameters.
     */
    private static Object[] buildConstructorArguments(Class<?>[] types) {
        if (types.length < 3) {
            return null;
        }

        Object[] args = new Object[types.length];
        int stringIndex = 0;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            if (type == String.class) {
                // String parameters are filled in order: name, description, then the command.
                args[i] = switch (stringIndex++) {
                    case 0 -> WISH_NAME;
                    case 1 -> WISH_DESCRIPTION;
                    default -> REVIVE_COMMAND;
                };
            } else if (type == String[].class) {
                args[i] = new String[]{REVIVE_COMMAND};
            } else if (List.class.isAssignableFrom(type)) {
                args[i] = List.of(REVIVE_COMMAND);
            } else if (type == boolean.class || type == Boolean.class) {
                args[i] = false;
            } else if (type == int.class || type == Integer.class) {
                args[i] = 0;
            } else {
                return null;
            }
        }
        // At least two String slots are needed, for the name and the description. (String,
        // String[], int) has only one, so it returns null.
        return stringIndex >= 2 ? args : null;
    }

    /**
     * Walks from the runtime class up to Object and sets "command" or "commands" on every class
     * that declares them. A class lacking a field, or whose field has another type, is silently
     * passed over.
     */
    private static void forceCommandPayload(Object target) {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField("command");
                field.setAccessible(true);
                if (field.getType() == String.class) {
                    field.set(target, REVIVE_COMMAND);
                }
            } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            }

            try {
                Field field = type.getDeclaredField("commands");
                field.setAccessible(true);
                if (field.getType() == String[].class) {
                    field.set(target, new String[]{REVIVE_COMMAND});
                } else if (List.class.isAssignableFrom(field.getType())) {
                    field.set(target, List.of(REVIVE_COMMAND));
                }
            } catch (ReflectiveOperationException | IllegalArgumentException ignored) {
            }

            type = type.getSuperclass();
        }
    }

    /**
     * Sets the first field with this name found from the runtime class upward, then stops; a
     * failed set moves on to the superclass.
     */
    private static void setFieldIfPresent(Object target, String fieldName, Object value) {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                field.set(target, value);
                return;
            } catch (ReflectiveOperationException ignored) {
            }
            type = type.getSuperclass();
        }
    }

    /**
     * Carries only what the install log line and the report need.
     */
    private record InstallResult(int shenronCount, boolean shenronHasRevive, int porungaCount, boolean porungaHasRevive) {
    }
}
