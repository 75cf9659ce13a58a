// Stand-in for Minecraft's Entity (base of every entity: id, position, motion, box, data, save/load, tick).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid;
    private double x, y, z;
    public double f_19790_, f_19791_, f_19792_;
    private float yRot, xRot;
    public float f_19859_, f_19860_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb;
    private EntityDimensions dimensions;
    private Pose pose = Pose.STANDING;
    protected final SynchedEntityData f_19804_;
    protected final RandomSource f_19796_ = RandomSource.m_216327_();
    public int f_19797_;
    public float f_19789_;
    public boolean f_19794_;
    public boolean f_19864_;
    public boolean f_19812_;
    public int f_19802_;
    private boolean onGround, noGravity, invisible, silent, invulnerable, glowing, shiftKeyDown, swimming;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private Component customName;
    private boolean customNameVisible;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = UUID.randomUUID();
        this.dimensions = type.m_20680_();
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
        this.m_6034_(0.0, 0.0, 0.0);
    }

    protected abstract void m_8097_();
    protected abstract void m_7378_(CompoundTag tag);
    protected abstract void m_7380_(CompoundTag tag);

    public EntityType<?> m_6095_() { return type; }
    public SynchedEntityData m_20088_() { return f_19804_; }
    public Level m_9236_() { return level; }
    protected void setLevel(Level level) { this.level = level; }
    public MinecraftServer m_20194_() { return level.m_7654_(); }
    public int m_19879_() { return id; }
    public UUID m_20148_() { return uuid; }
    public void m_20084_(UUID uuid) { this.uuid = uuid; }
    public RandomSource m_217043_() { return f_19796_; }

    // position and rotation
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public double m_20188_() { return y + m_20192_(); }
    public float m_20192_() { return dimensions.f_20378_ * 0.85F; }
    public Vec3 m_20182_() { return new Vec3(x, y, z); }
    public BlockPos m_20183_() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public ChunkPos m_146902_() { return new ChunkPos(m_20183_()); }
    public Vec3 m_146892_() { return new Vec3(x, m_20188_(), z); }
    public Vec3 m_20154_() { return m_20252_(xRot, yRot); }
    protected Vec3 m_20252_(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        double cosPitch = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * cosPitch, -Math.sin(pitch), Math.cos(yaw) * cosPitch);
    }
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public void m_146922_(float yRot) { this.yRot = yRot; }
    public void m_146926_(float xRot) { this.xRot = xRot; }
    public void m_5616_(float yHeadRot) { }
    public void m_5618_(float yBodyRot) { }

    public void m_6034_(double x, double y, double z) {
        this.x = x; this.y = y; this.z = z;
        this.bb = dimensions.m_20393_(x, y, z);
    }
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        this.f_19790_ = x; this.f_19791_ = y; this.f_19792_ = z;
        this.m_146922_(yRot); this.m_146926_(xRot);
        this.f_19859_ = yRot; this.f_19860_ = xRot;
        this.m_6034_(x, y, z);
    }
    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }

    public boolean m_264318_(ServerLevel target, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (target == level) {
            m_7678_(x, y, z, yRot, xRot);
            return true;
        }
        Entity moved = m_5489_(target);
        if (moved == null) return false;
        moved.m_7678_(x, y, z, yRot, xRot);
        return true;
    }

    // Moves this entity to another level: a copy is made there from the saved data, this one is removed.
    public Entity m_5489_(ServerLevel target) {
        if (removalReason != null) return null;
        // Here the copy keeps this entity's coordinates; Minecraft's changeDimension also searches
        // for a portal exit and runs Forge's teleporter.
        Entity copy = type.m_20615_(target);
        if (copy == null) return null;
        CompoundTag data = new CompoundTag();
        this.m_20240_(data);
        copy.m_20258_(data);
        this.m_142467_(RemovalReason.CHANGED_DIMENSION);
        target.m_7967_(copy);
        return copy;
    }

    public void m_7618_(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? m_146892_() : m_20182_();
        double dx = target.f_82479_ - from.f_82479_, dy = target.f_82480_ - from.f_82480_, dz = target.f_82481_ - from.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        m_146926_((float) -Math.toDegrees(Math.atan2(dy, horizontal)));
        // The yaw is not wrapped here: a target at dx = -1, dz = -1 gives atan2 = -135, so yaw
        // -225, where Minecraft's lookAt wraps it to 135.
        m_146922_((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        m_5616_(m_146908_());
        f_19860_ = m_146909_();
        f_19859_ = m_146908_();
    }

    public double m_20280_(Entity other) { return m_20275_(other.x, other.y, other.z); }
    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public double m_20238_(Vec3 pos) { return m_20275_(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }

    // motion
    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 motion) { this.deltaMovement = motion; }
    public void m_20334_(double x, double y, double z) { this.deltaMovement = new Vec3(x, y, z); }
    public void m_5997_(double x, double y, double z) {
        this.deltaMovement = deltaMovement.m_82520_(x, y, z);
        this.f_19812_ = true;
    }
    // Moves by the given amount; falling stops on top of the first solid block met (no other collisions).
    public void m_6478_(MoverType type, Vec3 movement) {
        // The mover type is not read, and any non-air block in the column under the centre stops
        // the fall; Minecraft's move collides the whole box with block shapes.
        double newY = y + movement.f_82480_;
        boolean landed = false;
        if (!f_19794_ && movement.f_82480_ <= 0.0) {
            int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
            for (int by = (int) Math.floor(y - 1.0E-7); by >= (int) Math.floor(newY) - 1; by--) {
                if (by + 1 > y + 1.0E-7 || level.m_8055_(new BlockPos(bx, by, bz)).m_60795_()) continue;
                if (newY <= by + 1) {
                    newY = by + 1;
                    landed = true;
                }
                break;
            }
        }
        if (movement.f_82480_ < 0.0 && !landed) f_19789_ -= (float) movement.f_82480_;
        m_6034_(x + movement.f_82479_, newY, z + movement.f_82481_);
        if (landed) {
            deltaMovement = new Vec3(deltaMovement.f_82479_, 0.0, deltaMovement.f_82481_);
            // Landing only clears the fall distance here; Minecraft first passes it to the block's
            // fallOn, which deals fall damage.
            if (!onGround) m_183634_();
        }
        onGround = landed;
    }

    // box and size
    public AABB m_20191_() { return bb; }
    public float m_20206_() { return dimensions.f_20378_; }
    public EntityDimensions m_6972_(Pose pose) { return type.m_20680_(); }
    public void m_6210_() {
        this.dimensions = m_6972_(pose);
        this.bb = dimensions.m_20393_(x, y, z);
    }
    public Pose m_20089_() { return pose; }
    public void m_20124_(Pose pose) { this.pose = pose; }

    // flags
    public boolean m_20068_() { return noGravity; }
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }
    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }
    public void m_183634_() { this.f_19789_ = 0.0F; }
    public boolean m_20072_() { return false; }
    public void m_20282_(boolean swimming) { this.swimming = swimming; }
    public boolean m_20145_() { return invisible; }
    public void m_6842_(boolean invisible) { this.invisible = invisible; }
    public void m_20225_(boolean silent) { this.silent = silent; }
    public boolean m_20147_() { return invulnerable; }
    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean m_142038_() { return glowing; }
    public void m_146915_(boolean glowing) { this.glowing = glowing; }
    public boolean m_6144_() { return shiftKeyDown; }
    public void m_20260_(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }
    public boolean m_5833_() { return false; }
    public void m_6858_(boolean sprinting) { }
    public boolean m_20310_(int permissionLevel) { return false; }
    public InteractionResult m_6096_(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    // life
    public boolean m_6084_() { return removalReason == null; }
    public boolean m_213877_() { return removalReason != null; }
    public RemovalReason m_146911_() { return removalReason; }
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    public void m_142687_(RemovalReason reason) { m_142467_(reason); }
    /**
     * Here the entity leaves its vehicle for every reason and the level is not told; Minecraft
     * dismounts only when killed or discarded and notifies the level.
     */
    protected void m_142467_(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        m_20153_();
        for (Entity passenger : List.copyOf(passengers)) passenger.m_8127_();
    }
    /**
     * Returns true for any entity that can take the damage; Minecraft's base Entity.hurt marks the
     * entity hurt and returns false.
     */
    public boolean m_6469_(DamageSource source, float amount) { return !m_6673_(source); }
    /**
     * The source is ignored here; in Minecraft, sources that bypass invulnerability and creative
     * players still hit an invulnerable entity.
     */
    public boolean m_6673_(DamageSource source) { return removalReason != null || invulnerable; }
    public DamageSources m_269291_() { return level.m_269111_(); }
    public void m_7822_(byte id) { }
    // Drops the stack as an item entity where this entity stands.
    public ItemEntity m_19983_(ItemStack stack) {
        // No empty-stack or client-side check here; Minecraft's spawnAtLocation returns null in
        // either case and sets a pickup delay.
        ItemEntity item = new ItemEntity(level, m_20185_(), m_20186_(), m_20189_(), stack);
        level.m_7967_(item);
        return item;
    }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
    public Component m_7770_() { return customName; }
    public boolean m_8077_() { return customName != null; }
    public void m_6593_(Component name) { this.customName = name; }
    public boolean m_20151_() { return customNameVisible; }
    public void m_20340_(boolean visible) { this.customNameVisible = visible; }
    public Component m_7755_() { return customName != null ? customName : type.m_20676_(); }
    /**
     * Plain name here; Minecraft adds team formatting, a hover event and the UUID as insertion
     * text.
     */
    public Component m_5446_() { return m_7755_(); }

    public void m_5496_(SoundEvent sound, float volume, float pitch) { }

    public CommandSourceStack m_20203_() {
        // the source carries the entity's own permission level (a player's op level)
        int permission = 0;
        while (permission < 4 && m_20310_(permission + 1)) permission++;
        return new CommandSourceStack(this, m_20182_(), level instanceof ServerLevel serverLevel ? serverLevel : null, permission,
                m_7755_().getString(), m_5446_(), m_20194_());
    }

    // riding
    public boolean m_20159_() { return vehicle != null; }
    public Entity m_20202_() { return vehicle; }
    public List<Entity> m_20197_() { return List.copyOf(passengers); }
    /**
     * The force flag is ignored and no loop check is made, so an entity can ride its own
     * passenger; Minecraft refuses that.
     */
    public boolean m_7998_(Entity vehicle, boolean force) {
        if (vehicle == this || vehicle == this.vehicle) return false;
        if (this.vehicle != null) m_8127_();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        m_6034_(vehicle.x, vehicle.y + vehicle.m_20206_() * 0.75, vehicle.z);
        return true;
    }
    public void m_8127_() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }
    public void m_20153_() { m_8127_(); }

    // ticking: plain physics, the entity moves by its motion and falls when it has gravity
    public void m_8119_() {
        m_6075_();
        // Minecraft's Entity.tick only runs baseTick; moving by motion is added in this stub.
        if (m_20184_().m_82556_() > 1.0E-7) m_6478_(MoverType.SELF, m_20184_());
    }
    public void m_6075_() {
        f_19790_ = x; f_19791_ = y; f_19792_ = z;
        f_19859_ = yRot; f_19860_ = xRot;
        if (vehicle != null) {
            if (vehicle.m_213877_()) m_8127_();
            else m_6034_(vehicle.x, vehicle.y + vehicle.m_20206_() * 0.75, vehicle.z);
        }
        f_19797_++;
        if (f_19802_ > 0) f_19802_--;
    }

    // save / load
    public boolean m_20223_(CompoundTag tag) {
        // Any removed entity is refused here; Minecraft still saves one whose removal reason
        // allows saving, such as unloading to a chunk.
        if (removalReason != null || vehicle != null) return false;
        String id = m_20078_();
        if (id == null) return false;
        tag.m_128359_("id", id);
        m_20240_(tag);
        return true;
    }
    protected final String m_20078_() {
        Object key = net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(type);
        return key == null ? null : key.toString();
    }
    public CompoundTag m_20240_(CompoundTag tag) {
        tag.m_128365_("Pos", doubles(x, y, z));
        tag.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.m_128566_(yRot));
        rotation.add(FloatTag.m_128566_(xRot));
        tag.m_128365_("Rotation", rotation);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", uuid);
        if (customName != null) tag.m_128359_("CustomName", Component.Serializer.m_130703_(customName));
        if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (glowing) tag.m_128379_("Glowing", true);
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.m_129297_(t));
            tag.m_128365_("Tags", list);
        }
        m_7380_(tag);
        return tag;
    }
    private static ListTag doubles(double... values) {
        ListTag list = new ListTag();
        for (double value : values) list.add(DoubleTag.m_128500_(value));
        return list;
    }
    public void m_20258_(CompoundTag tag) {
        ListTag pos = tag.m_128437_("Pos", 6);
        ListTag motion = tag.m_128437_("Motion", 6);
        ListTag rotation = tag.m_128437_("Rotation", 5);
        // Motion is taken as stored; Minecraft zeroes any component above 10 in size and rejects
        // non-finite positions.
        if (motion.size() == 3) m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        if (pos.size() == 3) {
            x = pos.m_128772_(0); y = pos.m_128772_(1); z = pos.m_128772_(2);
            f_19790_ = x; f_19791_ = y; f_19792_ = z;
        }
        if (rotation.size() == 2) {
            yRot = rotation.m_128775_(0); xRot = rotation.m_128775_(1);
            f_19859_ = yRot; f_19860_ = xRot;
            m_5616_(yRot); m_5618_(yRot);
        }
        f_19789_ = tag.m_128457_("FallDistance");
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        customName = tag.m_128425_("CustomName", 8) ? Component.Serializer.m_130701_(tag.m_128461_("CustomName")) : null;
        customNameVisible = tag.m_128471_("CustomNameVisible");
        silent = tag.m_128471_("Silent");
        noGravity = tag.m_128471_("NoGravity");
        glowing = tag.m_128471_("Glowing");
        if (tag.m_128425_("ForgeData", 10)) persistentData = tag.m_128469_("ForgeData").m_6426_();
        if (tag.m_128425_("Tags", 9)) {
            tags.clear();
            ListTag list = tag.m_128437_("Tags", 8);
            for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        }
        m_6034_(x, y, z);
        m_7378_(tag);
    }
}
