/*
 * Lets the client tournament bracket screen show companion contestants. It intercepts portraitFor
 * and slotName whenever the slot string has the companion prefix. A shared lookup parses the UUID
 * after the prefix and scans the loaded entities for a matching CompanionEntity.
 */
package com.galrinor.mixin;

import com.galrinor.entity.CompanionEntity;
import com.dragonminez.client.gui.tournament.TournamentBracketScreen;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TournamentBracketScreen.class, remap = false)
public abstract class DMZCTournamentBracketScreenMixin {
    /**
     * Every character after this prefix must parse as a UUID. Slots without it are left to the
     * screen's own methods.
     */
    private static final String SLOT_PREFIX = "galrinor:contestant_";

    /**
     * Returns null if the slot is null or unprefixed, if the suffix is not a valid UUID, if
     * f_91073_ is null, or if no loaded companion matches. Each call scans every loaded entity.
     */
    private static CompanionEntity dmzc$companion(String slot) {
        if (slot == null || !slot.startsWith(SLOT_PREFIX)) {
            return null;
        }
        UUID id;
        try {
            id = UUID.fromString(slot.substring(SLOT_PREFIX.length()));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return null;
        }
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (entity instanceof CompanionEntity companion && id.equals(companion.m_20148_())) {
                return companion;
            }
        }
        return null;
    }

    @Inject(method = "portraitFor", at = @At("HEAD"), cancellable = true)
    private static void dmzc$portrait(String slot, CallbackInfoReturnable<LivingEntity> cir) {
        if (slot != null && slot.startsWith(SLOT_PREFIX)) {
            // The original method is cancelled even when the lookup fails, so a prefixed slot with
            // no loaded companion gets a null portrait.
            cir.setReturnValue(dmzc$companion(slot));
        }
    }

    @Inject(method = "slotName", at = @At("HEAD"), cancellable = true)
    private void dmzc$name(String slot, CallbackInfoReturnable<MutableComponent> cir) {
        if (slot != null && slot.startsWith(SLOT_PREFIX)) {
            CompanionEntity companion = dmzc$companion(slot);
            // When the lookup returns null, the literal "Companion" is shown.
            cir.setReturnValue(Component.m_237113_(companion != null ? companion.m_5446_().getString() : "Companion"));
        }
    }
}
