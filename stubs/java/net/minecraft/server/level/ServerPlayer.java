// Stand-in for Minecraft's ServerPlayer (the server side of a player; no network connection: the messages it is
// sent print to the console and are kept for reading).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public ServerGamePacketListenerImpl f_8906_;
    private final List<Component> messages = Collections.synchronizedList(new ArrayList<>());
    private int permissionLevel = 4;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(this);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    @Override
    public MinecraftServer m_20194_() { return f_8924_; }

    public void m_213846_(Component message) { m_240418_(message, false); }
    public void m_240418_(Component message, boolean overlay) {
        messages.add(message);
        System.out.println(message.getString());
    }
    @Override
    public void m_5661_(Component message, boolean actionBar) { m_240418_(message, actionBar); }

    /** The messages this player was sent, oldest first (what the game showed in chat or on the action bar). */
    public List<Component> getReceivedMessages() { return List.copyOf(messages); }

    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != m_9236_()) changeLevel(level);
        m_7678_(x, y, z, yRot, xRot);
    }

    @Override
    public boolean m_264318_(ServerLevel level, double x, double y, double z, java.util.Set<net.minecraft.world.entity.RelativeMovement> relative, float yRot, float xRot) {
        m_8999_(level, x, y, z, yRot, xRot);
        return true;
    }

    @Override
    public Entity m_5489_(ServerLevel level) {
        changeLevel(level);
        return this;
    }

    // The player itself moves to the other level (it is never copied).
    private void changeLevel(ServerLevel level) {
        m_284548_().m_143261_(this, RemovalReason.CHANGED_DIMENSION);
        setLevel(level);
        level.m_8845_(this);
    }

    public void setPermissionLevel(int level) { this.permissionLevel = level; }
    @Override
    public boolean m_20310_(int level) { return permissionLevel >= level; }
}
