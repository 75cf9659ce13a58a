// Stand-in for Minecraft's LivingEntity (health, attributes, damage and death, effects, equipment, living tick).
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected boolean f_20890_;
    public int f_20919_;
    public int f_20916_;
    public float f_20883_;
    public float f_20885_;
    public boolean f_20911_;
    public int f_20913_;
    public InteractionHand f_20912_;
    private float lastHurt;
    private LivingEntity lastHurtByMob;
    private LivingEntity lastHurtMob;
    private BlockPos sleepingPos;

    @SuppressWarnings("unchecked")
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.m_22297_(type));
        this.health = m_21233_();
        this.f_20883_ = this.f_20885_ = this.m_146908_();
    }

    public static AttributeSupplier.Builder m_21183_() {
        // Only two attributes here; Minecraft's createLivingAttributes also adds armor, armor
        // toughness and knockback resistance, and Forge adds more.
        return new AttributeSupplier.Builder().m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22279_);
    }

    @Override
    protected void m_8097_() { }

    // attributes and health
    public AttributeInstance m_21051_(Attribute attribute) { return attributes.m_22146_(attribute); }
    public double m_21133_(Attribute attribute) { return attributes.m_22181_(attribute); }
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    public float m_21223_() { return health; }
    public void m_21153_(float health) { this.health = Math.max(0.0F, Math.min(m_21233_(), health)); }
    /**
     * No Forge LivingHealEvent is posted here; in Minecraft it can cancel or change the heal.
     */
    public void m_5634_(float amount) {
        float health = m_21223_();
        if (health > 0.0F) m_21153_(health + amount);
    }
    public boolean m_21224_() { return m_21223_() <= 0.0F; }
    // Absorption hearts: nothing in the stand-in world grants any.
    public float m_6103_() { return 0.0F; }
    @Override
    public boolean m_6084_() { return !m_213877_() && m_21223_() > 0.0F; }

    // rotation of head and body
    @Override
    public void m_5616_(float yHeadRot) { this.f_20885_ = yHeadRot; }
    @Override
    public void m_5618_(float yBodyRot) { this.f_20883_ = yBodyRot; }

    protected float m_6431_(Pose pose, EntityDimensions dimensions) { return dimensions.f_20378_ * 0.85F; }
    @Override
    public float m_20192_() { return m_6431_(m_20089_(), m_6972_(m_20089_())); }

    // damage and death
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || m_9236_().f_46443_ || m_21224_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (m_5803_()) m_5796_();
        boolean fresh = true;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            m_6475_(source, amount - lastHurt);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            m_6475_(source, amount);
            // No knockback, shield block, hurt sound or combat tracking follows here, unlike
            // Minecraft's hurt.
            f_20916_ = 10;
        }
        Entity attacker = source.m_7639_();
        if (attacker instanceof LivingEntity living) m_6703_(living);
        if (fresh) f_19864_ = true;
        if (m_21224_()) m_6667_(source);
        return fresh;
    }

    protected void m_6475_(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        // No armor, enchantment or absorption reduction is applied between the events here, unlike
        // Minecraft's actuallyHurt.
        if (MinecraftForge.EVENT_BUS.post(hurt) || hurt.getAmount() <= 0.0F) return;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, hurt.getAmount());
        if (MinecraftForge.EVENT_BUS.post(damage)) return;
        if (damage.getAmount() != 0.0F) m_21153_(m_21223_() - damage.getAmount());
    }

    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || f_20890_) return;
        f_20890_ = true;
        if (!m_9236_().f_46443_) m_6668_(source);
        m_20124_(Pose.DYING);
    }

    // The items dropped on death go through LivingDropsEvent; what is left in its list lands in the world.
    protected void m_6668_(DamageSource source) {
        List<ItemEntity> drops = new ArrayList<>();
        m_7472_(source, drops);
        // No loot table, equipment or experience drops here; Minecraft adds those to the list
        // before the event.
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops))) {
            for (ItemEntity drop : drops) m_9236_().m_7967_(drop);
        }
    }

    protected void m_7472_(DamageSource source, Collection<ItemEntity> drops) { }

    protected void m_6153_() {
        if (++f_20919_ >= 20 && !m_213877_()) m_142687_(RemovalReason.KILLED);
    }

    public LivingEntity m_21188_() { return lastHurtByMob; }
    public void m_6703_(LivingEntity attacker) {
        this.lastHurtByMob = attacker;
    }
    public void m_21335_(Entity target) { if (target instanceof LivingEntity living) lastHurtMob = living; }
    public boolean m_7327_(Entity target) {
        m_21335_(target);
        return false;
    }

    // Sight is not traced through blocks here: any entity of the same level within 128 blocks is seen.
    public boolean m_142582_(Entity other) {
        return other.m_9236_() == m_9236_() && other.m_20280_(this) < 128.0 * 128.0;
    }

    public void m_6674_(InteractionHand hand) { m_21011_(hand, false); }
    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        f_20911_ = true;
        f_20913_ = 0;
        f_20912_ = hand;
    }

    // effects
    public boolean m_7292_(MobEffectInstance effect) { return m_147207_(effect, null); }
    public boolean m_147207_(MobEffectInstance effect, Entity source) {
        MobEffectInstance old = activeEffects.get(effect.m_19544_());
        if (old == null) {
            // No canBeAffected check or Forge effect events here, unlike Minecraft's addEffect.
            activeEffects.put(effect.m_19544_(), effect);
            return true;
        }
        return old.m_19558_(effect);
    }
    public boolean m_21023_(MobEffect effect) { return activeEffects.containsKey(effect); }
    public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); }
    public boolean m_21195_(MobEffect effect) { return activeEffects.remove(effect) != null; }
    protected void m_21217_() {
        Iterator<MobEffectInstance> it = activeEffects.values().iterator();
        while (it.hasNext()) {
            if (!it.next().m_19552_(this, () -> { })) it.remove();
        }
    }

    // equipment
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }
    public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack); }
    public Iterable<ItemStack> m_6168_() {
        return List.of(m_6844_(EquipmentSlot.FEET), m_6844_(EquipmentSlot.LEGS), m_6844_(EquipmentSlot.CHEST), m_6844_(EquipmentSlot.HEAD));
    }
    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }

    // sleeping
    public boolean m_5803_() { return sleepingPos != null; }
    public void m_5802_(BlockPos pos) {
        if (m_20159_()) m_8127_();
        sleepingPos = pos;
        m_20124_(Pose.SLEEPING);
        m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.6875, pos.m_123343_() + 0.5);
        m_20256_(Vec3.f_82478_);
    }
    public void m_5796_() {
        sleepingPos = null;
        m_20124_(Pose.STANDING);
    }

    // ticking: Forge's LivingTickEvent first (cancel skips the tick), then effects, AI step and movement
    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        m_6075_();
        m_21217_();
        // A swing lasts a fixed 6 ticks here; Minecraft lengthens or shortens it with mining
        // fatigue and haste.
        if (f_20911_ && ++f_20913_ >= 6) { f_20911_ = false; f_20913_ = 0; }
        if (f_20916_ > 0) f_20916_--;
        if (m_21224_() && !m_213877_()) m_6153_();
        m_8107_();
    }

    public void m_8107_() {
        if (m_21224_() || m_5803_()) return;
        m_7023_(Vec3.f_82478_);
    }

    // Plain movement: gravity when nothing holds the entity, motion applied, air and ground drag.
    public void m_7023_(Vec3 travelVector) {
        Vec3 motion = m_20184_();
        // Gravity is added before the move here; Minecraft's travel subtracts it after moving, and
        // its ground friction follows the block underneath rather than a fixed 0.546.
        if (!m_20068_() && !m_20096_() && !f_19794_) motion = motion.m_82520_(0.0, -0.08, 0.0);
        if (motion.m_82556_() < 1.0E-7) return;
        m_20256_(motion);
        m_6478_(MoverType.SELF, motion);
        Vec3 after = m_20184_();
        double friction = m_20096_() ? 0.546 : 0.91;
        m_20334_(after.f_82479_ * friction, after.f_82480_ * 0.98, after.f_82481_ * friction);
    }

    // save / load
    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", m_21223_());
        tag.m_128376_("DeathTime", (short) f_20919_);
        // Here attributes are a compound of base values; Minecraft writes a list that also holds
        // modifiers, and saves effects too.
        CompoundTag bases = new CompoundTag();
        for (Attribute attribute : List.of(Attributes.f_22276_, Attributes.f_22277_, Attributes.f_22279_, Attributes.f_22281_)) {
            AttributeInstance instance = m_21051_(attribute);
            if (instance != null) bases.m_128347_(attribute.m_22087_(), instance.m_22115_());
        }
        tag.m_128365_("Attributes", bases);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Only this stub's compound form is read back, not Minecraft's attribute list.
        if (tag.m_128425_("Attributes", 10)) {
            CompoundTag bases = tag.m_128469_("Attributes");
            for (Attribute attribute : List.of(Attributes.f_22276_, Attributes.f_22277_, Attributes.f_22279_, Attributes.f_22281_)) {
                AttributeInstance instance = m_21051_(attribute);
                if (instance != null && bases.m_128441_(attribute.m_22087_())) instance.m_22100_(bases.m_128459_(attribute.m_22087_()));
            }
        }
        if (tag.m_128425_("Health", 99)) m_21153_(tag.m_128457_("Health"));
        f_20919_ = tag.m_128448_("DeathTime");
    }
}
