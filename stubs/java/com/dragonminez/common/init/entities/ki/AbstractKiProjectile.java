// Stand-in for DragonMineZ's AbstractKiProjectile (a ki attack in flight: its look, damage, life and homing).
package com.dragonminez.common.init.entities.ki;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractKiProjectile extends Projectile {
    protected int kiType, kiRenderType, castTime, maxLife = 100, armorPenetration, homingTarget = -1, life;
    protected float size = 1.0F, kiSpeed = 1.0F, kiDamage;
    protected int colorInterior = 0xFFFFFF, colorExterior = 0xFFFFFF, colorOutline = 0xFFFFFF;
    protected float castOffsetX, castOffsetY, castOffsetZ;
    protected String techniqueId = "";
    protected boolean heal, firing, blockDestructionEnabled = true;
    protected SoundEvent initialSound;

    protected AbstractKiProjectile(EntityType<? extends AbstractKiProjectile> type, Level level) {
        super(type, level);
    }

    protected AbstractKiProjectile(EntityType<? extends AbstractKiProjectile> type, Level level, LivingEntity owner) {
        this(type, level);
        m_5602_(owner);
        if (owner != null) m_6034_(owner.m_20185_(), owner.m_20188_() - 0.1, owner.m_20189_());
    }

    /** Common part of the technique setups: owner, damage, speed, colours and size. */
    protected void setupCommon(LivingEntity owner, float damage, float speed, int interior, int exterior, float size) {
        m_5602_(owner);
        this.kiDamage = damage;
        this.kiSpeed = speed;
        this.colorInterior = interior;
        this.colorExterior = exterior;
        this.size = size;
        if (owner != null) {
            m_6034_(owner.m_20185_(), owner.m_20188_() - 0.1, owner.m_20189_());
            m_20256_(owner.m_20154_().m_82490_(speed));
        }
    }

    public void setKiType(int kiType) { this.kiType = kiType; }
    public int getKiType() { return kiType; }
    public void setKiRenderType(int kiRenderType) { this.kiRenderType = kiRenderType; }
    public void setSize(float size) { this.size = size; }
    public float getSize() { return size; }
    public void setKiSpeed(float kiSpeed) { this.kiSpeed = kiSpeed; }
    public void setKiDamage(float kiDamage) { this.kiDamage = kiDamage; }
    public float getKiDamage() { return kiDamage; }
    public void setColors(int interior, int exterior, int outline) {
        colorInterior = interior;
        colorExterior = exterior;
        colorOutline = outline;
    }
    public void setColorOutline(int color) { colorOutline = color; }
    public int getColorInterior() { return colorInterior; }
    public int getColorExterior() { return colorExterior; }
    public int getColorOutline() { return colorOutline; }
    public void setCastTime(int castTime) { this.castTime = castTime; }
    public void setCastOffsets(float x, float y, float z) { castOffsetX = x; castOffsetY = y; castOffsetZ = z; }
    public void setMaxLife(int maxLife) { this.maxLife = maxLife; }
    public void setTechniqueId(String techniqueId) { this.techniqueId = techniqueId == null ? "" : techniqueId; }
    public void setArmorPenetration(int armorPenetration) { this.armorPenetration = armorPenetration; }
    public int getArmorPenetration() { return armorPenetration; }
    public void setHeal(boolean heal) { this.heal = heal; }
    public void setHomingTarget(int entityId) { this.homingTarget = entityId; }
    public void setFiring(boolean firing) { this.firing = firing; }
    public void setBlockDestructionEnabled(boolean enabled) { this.blockDestructionEnabled = enabled; }

    /** Releases the technique: it flies from now on and lives for the given ticks. */
    public void fireHability(int life) {
        if (life > 0) this.maxLife = life;
        this.castTime = 0;
        this.firing = true;
    }

    /** Sound is not played by the stand-in; the sound asked for is kept. */
    public void playInitialSound(SoundEvent sound) { this.initialSound = sound; }

    @Override
    public void m_8119_() {
        if (castTime > 0) {
            castTime--;
            return;
        }
        if (!firing) return;
        if (homingTarget >= 0) {
            Entity target = m_9236_().m_6815_(homingTarget);
            if (target != null && target.m_6084_()) {
                Vec3 to = target.m_146892_().m_82546_(m_20182_());
                if (to.m_82556_() > 1.0E-6) m_20256_(to.m_82541_().m_82490_(Math.max(kiSpeed, m_20184_().m_82553_())));
            }
        }
        super.m_8119_();
        if (++life >= maxLife) m_146870_();
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        kiType = tag.m_128451_("KiType");
        kiRenderType = tag.m_128451_("KiRenderType");
        size = tag.m_128457_("Size");
        kiSpeed = tag.m_128457_("Speed");
        kiDamage = tag.m_128457_("Damage");
        colorInterior = tag.m_128451_("ColorInterior");
        colorExterior = tag.m_128451_("ColorExterior");
        colorOutline = tag.m_128451_("ColorOutline");
        castTime = tag.m_128451_("CastTime");
        maxLife = tag.m_128451_("MaxLife");
        life = tag.m_128451_("Life");
        techniqueId = tag.m_128461_("TechniqueId");
        armorPenetration = tag.m_128451_("ArmorPenetration");
        heal = tag.m_128471_("Heal");
        homingTarget = tag.m_128451_("HomingTarget");
        firing = tag.m_128471_("Firing");
        blockDestructionEnabled = tag.m_128471_("BlockDestruction");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("KiType", kiType);
        tag.m_128405_("KiRenderType", kiRenderType);
        tag.m_128350_("Size", size);
        tag.m_128350_("Speed", kiSpeed);
        tag.m_128350_("Damage", kiDamage);
        tag.m_128405_("ColorInterior", colorInterior);
        tag.m_128405_("ColorExterior", colorExterior);
        tag.m_128405_("ColorOutline", colorOutline);
        tag.m_128405_("CastTime", castTime);
        tag.m_128405_("MaxLife", maxLife);
        tag.m_128405_("Life", life);
        tag.m_128359_("TechniqueId", techniqueId);
        tag.m_128405_("ArmorPenetration", armorPenetration);
        tag.m_128379_("Heal", heal);
        tag.m_128405_("HomingTarget", homingTarget);
        tag.m_128379_("Firing", firing);
        tag.m_128379_("BlockDestruction", blockDestructionEnabled);
    }
}
