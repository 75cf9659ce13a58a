/*
 * Chooses where a companion should unload what it carries and performs the unload. Carried items
 * arrive as a ListTag of stack tags and are split by isFood into a food group, routed to "cellar"
 * workplaces, and a material group, routed to "warehouse" workplaces. find searches both groups
 * and picks the nearer container. deposit then offers only the stacks of the chosen group to that
 * container and returns everything else as the new carried list.
 */
package com.galrinor.settlement;

import com.galrinor.entity.CompanionEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class SettlementStorageRouting {
    /**
     * food records which group pos was chosen for, so it selects the same split when passed to
     * deposit.
     */
    public record Destination(BlockPos pos, boolean food) {}

    private SettlementStorageRouting() {}

    public static boolean isFood(ItemStack stack) {
        if (stack.m_41619_()) return false;
        Item item = stack.m_41720_();
        // These two items are rejected before m_41614_ is consulted, so they always count as
        // material. Otherwise a stack is food if m_41614_ holds or its item is in the fixed list.
        if (item == Items.f_42583_ || item == Items.f_42591_) return false;
        return stack.m_41614_()
                || item == Items.f_42405_ || item == Items.f_42521_ || item == Items.f_42404_
                || item == Items.f_42733_ || item == Items.f_42578_ || item == Items.f_42577_
                || item == Items.f_41939_ || item == Items.f_42501_ || item == Items.f_42455_
                || item == Items.f_41910_ || item == Items.f_42533_ || item == Items.f_42046_
                || item == Items.f_42028_ || item == Items.f_41952_ || item == Items.f_41953_;
    }

    public static Destination find(CompanionEntity companion, ServerLevel level, UUID ownerId, ListTag carrying) {
        Destination food = findGroup(companion, level, ownerId, carrying, true);
        Destination material = findGroup(companion, level, ownerId, carrying, false);
        // Either group may have no destination. When both are null, find returns null.
        if (food == null) return material;
        if (material == null) return food;
        // On equal m_123331_ values the food destination wins because of <=.
        return companion.m_20183_().m_123331_(food.pos()) <= companion.m_20183_().m_123331_(material.pos())
                ? food : material;
    }

    private static Destination findGroup(CompanionEntity companion, ServerLevel level, UUID ownerId,
                                         ListTag carrying, boolean food) {
        // Skips scanning every workplace block when nothing of this group is carried.
        if (!containsGroup(carrying, food)) return null;
        BlockPos best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        String type = food ? "cellar" : "warehouse";
        for (BlockPos[] bounds : SettlementFoundation.workplaceBoundsAll(level.m_7654_(), ownerId, type)) {
            for (BlockPos cursor : BlockPos.m_121940_(bounds[0], bounds[1])) {
                BlockPos pos = cursor.m_7949_();
                if (!level.m_46805_(pos)) continue;
                Container container = SettlementStorageAccess.container(level, pos);
                // A block qualifies only if it yields a container with room for at least one
                // carried stack of this group.
                if (container == null || !hasSpace(container, carrying, food)) continue;
                double distance = companion.m_20183_().m_123331_(pos);
                // The strict comparison keeps the first position found when distances tie.
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = pos;
                }
            }
        }
        return best == null ? null : new Destination(best, food);
    }

    public static boolean containsGroup(ListTag carrying, boolean food) {
        for (int i = 0; i < carrying.size(); i++) {
            ItemStack stack = ItemStack.m_41712_(carrying.m_128728_(i));
            if (!stack.m_41619_() && isFood(stack) == food) return true;
        }
        return false;
    }

    private static boolean hasSpace(Container container, ListTag carrying, boolean food) {
        for (int i = 0; i < carrying.size(); i++) {
            ItemStack carried = ItemStack.m_41712_(carrying.m_128728_(i));
            if (carried.m_41619_() || isFood(carried) != food) continue;
            for (int slot = 0; slot < container.m_6643_(); slot++) {
                ItemStack existing = container.m_8020_(slot);
                // A slot has room if it is empty, or if it holds the same item per m_150942_ with
                // a count below the smaller of the container limit and the stack's own maximum.
                // For example, with a limit of 64, a maximum of 16 and 16 present, the slot counts
                // as full. Room for any part of one stack is enough.
                if (existing.m_41619_()
                        || ItemStack.m_150942_(existing, carried)
                        && existing.m_41613_() < Math.min(container.m_6893_(), existing.m_41741_())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static ListTag deposit(Container container, ListTag carrying, boolean food) {
        ListTag toDeposit = new ListTag();
        ListTag toKeep = new ListTag();
        for (int i = 0; i < carrying.size(); i++) {
            CompoundTag entry = carrying.m_128728_(i);
            ItemStack stack = ItemStack.m_41712_(entry);
            // Empty stacks are dropped and appear in neither list.
            if (stack.m_41619_()) continue;
            if (isFood(stack) == food) toDeposit.add(entry.m_6426_());
            else toKeep.add(entry.m_6426_());
        }
        // Stacks that did not fit are appended after the other group's items, so the returned list
        // is everything the companion still carries.
        ListTag leftovers = SettlementStorageAccess.deposit(container, toDeposit);
        for (int i = 0; i < leftovers.size(); i++) toKeep.add(leftovers.m_128728_(i).m_6426_());
        return toKeep;
    }
}
