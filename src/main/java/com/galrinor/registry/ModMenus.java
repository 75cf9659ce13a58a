/*
 * Registers the companion inventory menu type under "galrinor" and attaches that register to the
 * mod event bus through register.
 */
package com.galrinor.registry;

import com.galrinor.menu.CompanionInventoryMenu;

import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModMenus {

    public static final DeferredRegister<MenuType<?>> MENU_TYPES = DeferredRegister.create(ForgeRegistries.MENU_TYPES, "galrinor");

    /**
     * IForgeMenuType.create makes a client-side factory, so CompanionInventoryMenu.fromNetwork
     * builds the menu from the window id, the player inventory and the extra buffer the server
     * sends when it opens the screen.
     */
    public static final RegistryObject<MenuType<CompanionInventoryMenu>> COMPANION_INVENTORY = MENU_TYPES.register("companion_inventory",
            () -> IForgeMenuType.create(CompanionInventoryMenu::fromNetwork));

    private ModMenus() {
    }

    /**
     * Call once with the mod event bus during construction so the menu type exists before any
     * screen opens.
     */
    public static void register(IEventBus modEventBus) {
        MENU_TYPES.register(modEventBus);
    }
}
