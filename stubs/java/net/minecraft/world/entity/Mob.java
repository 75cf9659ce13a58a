// Stand-in for Minecraft's Mob (goal selectors, navigation, look/move controls, target, persistence, drop chances).
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    protected LookControl f_21365_;
    protected MoveControl f_21342_;
    protected PathNavigation f_21344_;
    private final Sensing sensing;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private LivingEntity target;
    private boolean noAi, persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21365_ = new LookControl(this);
        this.f_21342_ = new MoveControl(this);
        this.f_21344_ = this.m_6037_(level);
        this.sensing = new Sensing(this);
        if (level != null && !level.f_46443_) this.m_8099_();
    }

    public static AttributeSupplier.Builder m_21552_() {
        return LivingEntity.m_21183_().m_22268_(Attributes.f_22277_, 16.0);
    }

    protected void m_8099_() { }
    protected PathNavigation m_6037_(Level level) { return new GroundPathNavigation(this, level); }

    public PathNavigation m_21573_() { return f_21344_; }
    public LookControl m_21563_() { return f_21365_; }
    public MoveControl m_21566_() { return f_21342_; }
    public Sensing m_21574_() { return sensing; }

    public LivingEntity m_5448_() { return target; }
    public void m_6710_(LivingEntity target) { this.target = target; }

    public void m_21557_(boolean noAi) { this.noAi = noAi; }
    public boolean m_21525_() { return noAi; }
    public void m_21530_() { this.persistenceRequired = true; }
    public boolean m_6785_(double distanceToClosestPlayer) { return true; }
    public void m_21409_(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    // A melee hit: the ATTACK_DAMAGE attribute as mob-attack damage.
    @Override
    public boolean m_7327_(Entity target) {
        // Minecraft also adds enchantment damage, knockback and Fire Aspect burning; here only the
        // attribute value is dealt.
        float damage = m_21051_(Attributes.f_22281_) != null ? (float) m_21133_(Attributes.f_22281_) : 0.0F;
        boolean hurt = target.m_6469_(m_269291_().m_269333_(this), damage);
        if (hurt) m_21335_(target);
        return hurt;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (!m_6084_()) return InteractionResult.PASS;
        return m_6071_(player, hand);
    }

    protected InteractionResult m_6071_(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    // Equipment drops: each slot's item falls with its drop chance (0.085 unless set).
    @Override
    protected void m_7472_(DamageSource source, Collection<ItemEntity> drops) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = m_6844_(slot);
            // Minecraft also requires a recent player hit unless the chance exceeds 1, skips Curse
            // of Vanishing items and damages the dropped copy at random.
            if (!stack.m_41619_() && m_217043_().m_188501_() < dropChances.getOrDefault(slot, 0.085F)) {
                drops.add(new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), stack.m_41777_()));
                m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }

    // Server AI step: target and goal selectors, navigation, move and look controls.
    @Override
    public void m_8107_() {
        // Sensing and the jump control are not ticked here, unlike Minecraft's server AI step.
        if (!m_21525_() && !m_21224_() && !m_9236_().f_46443_) {
            f_21346_.m_25373_();
            f_21345_.m_25373_();
            f_21344_.m_7638_();
            f_21342_.m_8126_();
            f_21365_.m_8128_();
        }
        super.m_8107_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (noAi) tag.m_128379_("NoAI", true);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
        // Equipment goes into one compound keyed by slot name and drop chances are not saved;
        // Minecraft uses ArmorItems and HandItems lists plus drop-chance lists.
        CompoundTag items = new CompoundTag();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = super.m_6844_(slot);
            if (!stack.m_41619_()) items.m_128365_(slot.name(), stack.m_41739_(new CompoundTag()));
        }
        tag.m_128365_("Equipment", items);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        noAi = tag.m_128471_("NoAI");
        persistenceRequired = tag.m_128471_("PersistenceRequired");
        CompoundTag items = tag.m_128469_("Equipment");
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (items.m_128441_(slot.name())) super.m_8061_(slot, ItemStack.m_41712_(items.m_128469_(slot.name())));
        }
    }
}
