// Stand-in for Forge's NetworkHooks.openScreen: creates the menu on the server player (its containerMenu) and, in
// single-player, the client's menu and its screen.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class NetworkHooks {
    private static int nextContainerId;

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier) {
        openScreen(player, containerSupplier, buf -> { });
    }

    /** Opens the menu on the server player; the single-player client then makes its own menu from the extra data and
     *  shows the screen registered for the menu's type. */
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
        nextContainerId = nextContainerId % 100 + 1;
        AbstractContainerMenu menu = containerSupplier.m_7208_(nextContainerId, player.m_150109_(), player);
        if (menu == null) return;
        FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(data);
        player.f_36096_ = menu;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return;
        AbstractContainerMenu clientMenu = menu.m_6772_().create(nextContainerId, minecraft.f_91074_.m_150109_(), data);
        Screen screen = MenuScreens.create(menu.m_6772_(), clientMenu, minecraft.f_91074_.m_150109_(), containerSupplier.m_5446_());
        if (screen != null) minecraft.m_91152_(screen);
    }
}
