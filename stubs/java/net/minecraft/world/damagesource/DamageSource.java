// Stand-in for Minecraft's DamageSource (kind of damage with the causing and the direct entity).
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(ResourceKey<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(ResourceKey<DamageType> type) { this(type, null, null); }

    public boolean m_276093_(ResourceKey<DamageType> key) { return type == key; }
    public Entity m_7639_() { return causingEntity; }
    public Entity m_7640_() { return directEntity; }
    /**
     * Gives the path of the type key, whereas the game returns the damage type's own message id,
     * and the two can differ.
     */
    public String m_19385_() { return type.m_135782_().m_135815_(); }

    @Override
    public String toString() { return "DamageSource (" + m_19385_() + ")"; }
}
