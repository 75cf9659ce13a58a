// Stand-in for Minecraft's PlayerList (the server's online players).
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.jetbrains.annotations.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** The players present in the server's levels, level by level. */
    public List<ServerPlayer> m_11314_() {
        List<ServerPlayer> out = new ArrayList<>();
        // A new list is built on each call in this stub, whereas the game returns its own list of
        // joined players.
        for (ServerLevel level : server.m_129785_()) out.addAll(level.m_6907_());
        return out;
    }

    @Nullable public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : m_11314_()) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    public void m_240416_(Component message, boolean overlay) {
        for (ServerPlayer p : m_11314_()) p.m_240418_(message, overlay);
    }
}
