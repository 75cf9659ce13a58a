/*
 * Server-to-client list of mission reward item stacks. encode packs every stack into a "Rewards"
 * list inside one compound tag, and decode rebuilds the stacks from it. The client then hands them
 * to the companion menu if that screen is open.
 */
package com.galrinor.network;

import com.galrinor.client.CompanionMenuScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public final class CompanionMissionRewardsS2C {
    private final List<ItemStack> stacks;

    public CompanionMissionRewardsS2C(List<ItemStack> stacks) {
        // A null list becomes empty, and the list is held as an unmodifiable copy.
        this.stacks = stacks == null ? List.of() : List.copyOf(stacks);
    }

    public static void encode(CompanionMissionRewardsS2C message, FriendlyByteBuf buffer) {
        ListTag list = new ListTag();
        // Each stack is saved into its own fresh compound.
        for (ItemStack stack : message.stacks) list.add(stack.m_41739_(new CompoundTag()));
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Rewards", list);
        buffer.m_130079_(tag);
    }

    public static CompanionMissionRewardsS2C decode(FriendlyByteBuf buffer) {
        // A null root tag yields an empty list, so the message decodes to no rewards.
        CompoundTag tag = buffer.m_130260_();
        List<ItemStack> stacks = new ArrayList<>();
        // 10 = compound tag type
        ListTag list = tag == null ? new ListTag() : tag.m_128437_("Rewards", 10);
        for (int i = 0; i < list.size(); i++) stacks.add(ItemStack.m_41712_(list.m_128728_(i)));
        return new CompanionMissionRewardsS2C(stacks);
    }

    public static void handle(CompanionMissionRewardsS2C message, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> apply(message));
        context.setPacketHandled(true);
    }

    @OnlyIn(Dist.CLIENT)
    private static void apply(CompanionMissionRewardsS2C message) {
        // When another screen is open, or none is, the rewards are not applied anywhere.
        if (Minecraft.m_91087_().f_91080_ instanceof CompanionMenuScreen screen) {
            screen.applyMissionRewards(message.stacks);
        }
    }
}
