// Stand-in for Forge's ServerLifecycleHooks: the running server, as the MinecraftServer stand-in keeps it.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    public static MinecraftServer getCurrentServer() {
        return MinecraftServer.getCurrent();
    }
}
