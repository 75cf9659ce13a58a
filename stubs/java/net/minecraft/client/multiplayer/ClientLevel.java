// Stand-in for Minecraft's ClientLevel: a client view that sees the entities, blocks and time of a server level.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;

public class ClientLevel extends Level {
    private final Level serverLevel;

    public ClientLevel(Level serverLevel) {
        super(serverLevel.m_46472_(), true);
        this.serverLevel = serverLevel;
    }

    /**
     * Unlike Minecraft's, no client copies exist here, so a change on the server level shows at
     * once.
     */
    public Iterable<Entity> m_104735_() {
        return liveEntities();
    }

    @Override
    protected List<Entity> liveEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : this.serverLevel.m_142646_().m_142273_()) if (!entity.m_213877_()) out.add(entity);
        return out;
    }

    @Nullable
    @Override
    public Entity m_6815_(int id) {
        return this.serverLevel.m_6815_(id);
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return this.serverLevel.m_8055_(pos);
    }

    @Override
    public long m_46467_() {
        return this.serverLevel.m_46467_();
    }

    @Override
    public long m_46468_() {
        return this.serverLevel.m_46468_();
    }
}
