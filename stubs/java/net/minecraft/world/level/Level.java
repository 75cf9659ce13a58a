// Stand-in for Minecraft's Level (one dimension: blocks, block entities, entities, time, weather).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import org.jetbrains.annotations.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    static final int MIN_Y = -64, MAX_Y = 320, SEA_LEVEL = 63;

    public final RandomSource f_46441_ = RandomSource.m_216327_();
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, Integer> columnTop = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final WorldBorder border = new WorldBorder();
    private final RegistryAccess registryAccess = new RegistryAccess();
    private DamageSources damageSources;
    protected long gameTime, dayTime;
    protected boolean raining, thundering;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.f_46443_ = isClientSide;
    }

    public boolean m_5776_() { return f_46443_; }
    public ResourceKey<Level> m_46472_() { return dimension; }
    public RegistryAccess m_9598_() { return registryAccess; }
    @Nullable public MinecraftServer m_7654_() { return null; }
    public DamageSources m_269111_() { return damageSources != null ? damageSources : (damageSources = new DamageSources()); }
    public RandomSource m_213780_() { return f_46441_; }

    // ---- time and weather ----
    public long m_46467_() { return gameTime; }
    public long m_46468_() { return dayTime; }
    /**
     * Night is a fixed day-time window here; for example, dayTime 37000 gives 13000 and counts as
     * night. Minecraft instead uses sky darkening, so rain and fixed-time dimensions change the
     * answer.
     */
    public boolean m_46462_() { long t = dayTime % 24000L; return t >= 13000L && t < 23000L; }
    public boolean m_46471_() { return raining; }

    // ---- blocks ----
    static long key(BlockPos pos) { return BlockPos.m_121882_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()); }
    static long column(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }

    private static BlockState terrain(int y) {
        if (y < MIN_Y || y > SEA_LEVEL) return Blocks.f_50016_.m_49966_();
        return y == SEA_LEVEL ? Blocks.f_50440_.m_49966_() : Blocks.f_50493_.m_49966_();
    }

    public BlockState m_8055_(BlockPos pos) {
        BlockState state = blocks.get(key(pos));
        return state != null ? state : terrain(pos.m_123342_());
    }

    public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    /**
     * Flags are ignored: no neighbour updates, onPlace/onRemove calls or lighting happen here,
     * unlike Minecraft.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        int y = pos.m_123342_();
        if (y < MIN_Y || y >= MAX_Y) return false;
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        blocks.put(key(pos), state);
        columnTop.merge(column(pos.m_123341_(), pos.m_123343_()), y, Math::max);
        if (old.m_60734_() != state.m_60734_()) blockEntities.remove(key(pos));
        if (state.m_60734_() instanceof EntityBlock entityBlock && !blockEntities.containsKey(key(pos))) {
            BlockEntity blockEntity = entityBlock.m_142194_(pos.m_7949_(), state);
            if (blockEntity != null) {
                blockEntity.m_142339_(this);
                blockEntities.put(key(pos), blockEntity);
            }
        }
        return true;
    }

    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }
    /**
     * Always sets air; Minecraft replaces the block with its fluid's block, so a waterlogged block
     * leaves water behind.
     */
    public boolean m_7471_(BlockPos pos, boolean isMoving) { return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3); }

    @Nullable public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(key(pos)); }

    /**
     * Every type but WORLD_SURFACE counts solid or fluid blocks, so unlike Minecraft, OCEAN_FLOOR
     * and MOTION_BLOCKING_NO_LEAVES give the same height as MOTION_BLOCKING.
     */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        int top = Math.max(SEA_LEVEL, columnTop.getOrDefault(column(x, z), MIN_Y));
        for (int y = Math.min(top, MAX_Y - 1); y >= MIN_Y; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            if (type == Heightmap.Types.WORLD_SURFACE ? !m_8055_(pos).m_60795_()
                    : solid(pos) || !m_6425_(pos).m_76178_()) return y + 1;
        }
        return MIN_Y;
    }

    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    /**
     * Any non-air block above blocks the sky here; Minecraft checks sky light, which passes
     * through glass and similar blocks.
     */
    public boolean m_45527_(BlockPos pos) { return m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_()) <= pos.m_123342_(); }
    public int m_151558_() { return MAX_Y; }
    public int m_141937_() { return MIN_Y; }
    public int m_5736_() { return SEA_LEVEL; }
    public BlockPos m_220360_() { return new BlockPos(0, SEA_LEVEL + 1, 0); }
    public WorldBorder m_6857_() { return border; }
    public boolean m_46805_(BlockPos pos) { return pos.m_123342_() >= MIN_Y && pos.m_123342_() < MAX_Y; }
    public boolean m_7232_(int chunkX, int chunkZ) { return true; }
    public LevelChunk m_6325_(int chunkX, int chunkZ) { return chunks.computeIfAbsent(column(chunkX, chunkZ), k -> new LevelChunk(this, chunkX, chunkZ)); }
    public Holder<Biome> m_204166_(BlockPos pos) { return Biome.PLAINS; }
    public void m_46796_(int type, BlockPos pos, int data) { }
    public void m_6263_(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { }

    /** A block collides when it is not air and its collision shape is not empty. */
    private boolean solid(BlockPos pos) {
        BlockState state = m_8055_(pos);
        return !state.m_60795_() && !state.m_60812_(this, pos).m_83281_();
    }

    /**
     * Treats every colliding block as filling its whole cell and ignores entities and the world
     * border, unlike Minecraft, which tests exact shapes.
     */
    public boolean m_45756_(@Nullable Entity entity, AABB box) {
        int x0 = (int) Math.floor(box.f_82288_), y0 = (int) Math.floor(box.f_82289_), z0 = (int) Math.floor(box.f_82290_);
        int x1 = (int) Math.ceil(box.f_82291_) - 1, y1 = (int) Math.ceil(box.f_82292_) - 1, z1 = (int) Math.ceil(box.f_82293_) - 1;
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            if (solid(new BlockPos(x, y, z))) return false;
        }
        return true;
    }

    /** Walks the segment in small steps and reports the first colliding block. */
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45702_(), to = context.m_45693_();
        Vec3 delta = to.m_82546_(from);
        int steps = Math.max(1, (int) Math.ceil(delta.m_82553_() * 16));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.m_82549_(delta.m_82490_((double) i / steps));
            BlockPos pos = BlockPos.m_274446_(at);
            if (pos.equals(last)) continue;
            last = pos;
            if (solid(pos)) return new BlockHitResult(at, facing(delta, true), pos, false);
        }
        return BlockHitResult.m_82426_(to, facing(delta, false), BlockPos.m_274446_(to));
    }

    private static Direction facing(Vec3 d, boolean against) {
        double ax = Math.abs(d.f_82479_), ay = Math.abs(d.f_82480_), az = Math.abs(d.f_82481_);
        boolean pos = (ax >= ay && ax >= az ? d.f_82479_ : ay >= az ? d.f_82480_ : d.f_82481_) > 0 != against;
        if (ax >= ay && ax >= az) return pos ? Direction.EAST : Direction.WEST;
        if (ay >= az) return pos ? Direction.UP : Direction.DOWN;
        return pos ? Direction.SOUTH : Direction.NORTH;
    }

    // ---- entities ----
    public boolean m_7967_(Entity entity) {
        purgeRemoved();
        if (entity == null || entity.m_213877_() || entities.containsKey(entity.m_19879_()) || byUuid(entity.m_20148_()) != null) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this))) return false;
        entities.put(entity.m_19879_(), entity);
        return true;
    }

    /** An entity belongs here while it is not removed and its level is this one. */
    protected boolean present(Entity e) { return !e.m_213877_() && e.m_9236_() == this; }

    /** Takes out entities that were removed (discarded, killed) or moved to another level, and tells the Forge bus they left. */
    protected void purgeRemoved() {
        List<Entity> gone = null;
        for (Entity e : entities.values()) if (!present(e)) (gone == null ? gone = new ArrayList<>() : gone).add(e);
        if (gone == null) return;
        for (Entity e : gone) {
            entities.remove(e.m_19879_());
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this));
        }
    }

    protected List<Entity> liveEntities() {
        purgeRemoved();
        return new ArrayList<>(entities.values());
    }

    @Nullable public Entity m_6815_(int id) {
        Entity e = entities.get(id);
        return e == null || !present(e) ? null : e;
    }

    @Nullable protected Entity byUuid(UUID id) {
        for (Entity e : entities.values()) if (present(e) && e.m_20148_().equals(id)) return e;
        return null;
    }

    public LevelEntityGetter<Entity> m_142646_() { return this::liveEntities; }

    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    @Nullable public Player m_46003_(UUID id) { return byUuid(id) instanceof Player p ? p : null; }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (type.isInstance(e) && e.m_20191_().m_82381_(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> !e.m_5833_()); }

    public void m_7605_(Entity entity, byte event) { entity.m_7822_(event); }

}
