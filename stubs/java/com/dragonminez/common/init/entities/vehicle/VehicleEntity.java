// Stand-in for DragonMineZ's VehicleEntity (a drivable vehicle with numbered seats; seat 0 is the driver's).
package com.dragonminez.common.init.entities.vehicle;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class VehicleEntity extends Entity {
    private final Properties properties;

    public VehicleEntity(EntityType<? extends VehicleEntity> type, Level level, Properties properties) {
        super(type, level);
        this.properties = properties;
    }

    /** The vehicle model's data (GalriNor reads it by reflection). */
    public Properties getProperties() { return properties; }

    /** The seat a passenger sits in, in boarding order (0 = driver), or -1 when not aboard. */
    public int getSeatIndex(Entity passenger) { return m_20197_().indexOf(passenger); }

    @Override
    protected void m_8097_() { }

    @Override
    protected void m_7378_(CompoundTag tag) { }

    @Override
    protected void m_7380_(CompoundTag tag) { }

    /** How many seats the vehicle model has. */
    public record Properties(int seatCount) { }
}
