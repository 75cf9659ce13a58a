// Stand-in for DragonMineZ's KiBlastEntity (ball-shaped ki attacks: blasts, volleys, giant balls).
package com.dragonminez.common.init.entities.ki;

import com.dragonminez.common.init.MainEntities;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class KiBlastEntity extends AbstractKiProjectile {
    private int volleyCount;

    public KiBlastEntity(EntityType<? extends KiBlastEntity> type, Level level) { super(type, level); }

    public KiBlastEntity(Level level, LivingEntity owner) { super(MainEntities.KI_BLAST.get(), level, owner); }

    public void setupKiSmall(LivingEntity owner, float damage, float speed, int interior, int exterior) {
        setupCommon(owner, damage, speed, interior, exterior, 0.4F);
        setFiring(true);
    }

    public void setupKiBlastPlayer(LivingEntity owner, float damage, float speed, int interior, int exterior, float size) {
        setupCommon(owner, damage, speed, interior, exterior, size);
    }

    public void setupKiLargeBlastPlayer(LivingEntity owner, float damage, float speed, int interior, int exterior, float size) {
        setupCommon(owner, damage, speed, interior, exterior, size * 2.0F);
    }

    public void setupSoulPunisherPlayer(LivingEntity owner, float damage, float speed, int interior, int outline, float size) {
        setupCommon(owner, damage, speed, interior, interior, size);
        setColorOutline(outline);
    }

    public void setupFakeMoonPlayer(LivingEntity owner, float speed, int interior, int outline, float size) {
        setupCommon(owner, 0.0F, speed, interior, interior, size);
        setColorOutline(outline);
    }

    public void setupSokidanPlayer(LivingEntity owner, float damage, float speed, int interior, int exterior, float size) {
        setupCommon(owner, damage, speed, interior, exterior, size);
    }

    public void setupKiGenkiPlayer(LivingEntity owner, float damage, float speed, float scale) {
        setupCommon(owner, damage, speed, 0xCFF6FF, 0x5FB8FF, 4.0F * scale);
    }

    public void setupKiNovaPlayer(LivingEntity owner, float damage, float speed, float scale) {
        setupCommon(owner, damage, speed, 0xFFE3A0, 0xFF7A1A, 4.0F * scale);
    }

    public void setupKiNovaCoolerPlayer(LivingEntity owner, float damage, float speed, float scale) {
        setupCommon(owner, damage, speed, 0xFF9C9C, 0xE03030, 4.0F * scale);
    }

    public void setupKiVolleyPlayer(LivingEntity owner, float damage, float speed, int interior, int count, float size) {
        setupCommon(owner, damage, speed, interior, interior, size);
        this.volleyCount = count;
    }

}
