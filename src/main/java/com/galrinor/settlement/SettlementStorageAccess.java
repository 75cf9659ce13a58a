/*
 * Finds settlement storage blocks, reads and changes their item contents, and checks whether a
 * companion can reach them. Double chests are handled as one unit: container joins both halves,
 * and parts lists both positions for canInteract and approach to use. findWith searches a box of
 * positions for a container that holds enough of an item. amount, withdraw and deposit work on any
 * Container, and deposit takes and returns items as stack tags.
 */
package com.galrinor.settlement;

import com.galrinor.entity.CompanionEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class SettlementStorageAccess {
    private SettlementStorageAccess() {}

    /**
     * Returns null when the block entity at pos is not a Container. Otherwise it returns that
     * container, joined with its matching double-chest half when one exists so that slots cover
     * both halves.
     */
    public static Container container(ServerLevel level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        if (!(blockEntity instanceof Container first)) return null;
        BlockState state = level.m_8055_(pos);
        // Non-chest containers and single chests need no partner search.
        if (!(state.m_60734_() instanceof ChestBlock) || state.m_61143_(ChestBlock.f_51479_) == ChestType.SINGLE) {
            return first;
        }
        // Look for the other half of a double chest facing the same way
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            // Only the side the chest reports as connected is checked, so at most one neighbour is
            // examined.
            if (direction != ChestBlock.m_51584_(state)) continue;
            BlockPos otherPos = pos.m_121945_(direction);
            // An unloaded neighbour is skipped, which leaves only this half.
            if (!level.m_46805_(otherPos)) continue;
            BlockState otherState = level.m_8055_(otherPos);
            // The partner must be the same chest block with the same facing and the other
            // non-single type. For example, a LEFT half pairs only with a RIGHT half.
            if (otherState.m_60734_() == state.m_60734_()
                    && otherState.m_60734_() instanceof ChestBlock
                    && otherState.m_61143_(ChestBlock.f_51478_) == state.m_61143_(ChestBlock.f_51478_)
                    && otherState.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE
                    && otherState.m_61143_(ChestBlock.f_51479_) != state.m_61143_(ChestBlock.f_51479_)
                    && level.m_7702_(otherPos) instanceof Container second) {
                return new CompoundContainer(first, second);
            }
        }
        // Falls back to this half alone when the partner is missing, unloaded or mismatched.
        return first;
    }

    /**
     * Lists pos first, then the partner of a double chest found by the same checks as container.
     * The list holds one or two entries.
     */
    public static List<BlockPos> parts(ServerLevel level, BlockPos pos) {
        List<BlockPos> parts = new ArrayList<>();
        parts.add(pos);
        BlockState state = level.m_8055_(pos);
        if (!(state.m_60734_() instanceof ChestBlock) || state.m_61143_(ChestBlock.f_51479_) == ChestType.SINGLE) {
            return parts;
        }
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (direction != ChestBlock.m_51584_(state)) continue;
            BlockPos otherPos = pos.m_121945_(direction);
            if (!level.m_46805_(otherPos)) continue;
            BlockState otherState = level.m_8055_(otherPos);
            if (otherState.m_60734_() == state.m_60734_()
                    && otherState.m_61143_(ChestBlock.f_51478_) == state.m_61143_(ChestBlock.f_51478_)
                    && otherState.m_61143_(ChestBlock.f_51479_) != ChestType.SINGLE
                    && otherState.m_61143_(ChestBlock.f_51479_) != state.m_61143_(ChestBlock.f_51479_)) {
                parts.add(otherPos);
                break;
            }
        }
        return parts;
    }

    /**
     * True when a chest part within reach can be seen from the companion's eyes.
     */
    public static boolean canInteract(CompanionEntity companion, ServerLevel level, BlockPos pos) {
        Vec3 eye = companion.m_146892_();
        List<BlockPos> parts = parts(level, pos);
        for (BlockPos part : parts) {
            Vec3 center = Vec3.m_82512_(part);
            // Skip parts farther than 3.5 blocks from the eyes
            if (eye.m_82557_(center) > 12.25D) continue;
            // Rays aim at two heights on the block's centre line, so one small obstruction does
            // not hide the whole block.
            for (double height : new double[]{0.35D, 0.65D}) {
                Vec3 target = new Vec3(part.m_123341_() + 0.5D, part.m_123342_() + height, part.m_123343_() + 0.5D);
                BlockHitResult hit = level.m_45547_(new ClipContext(eye, target, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, companion));
                // The first block hit must be one of the parts. Hitting the other half of a double
                // chest still counts.
                if (hit.m_6662_() == HitResult.Type.BLOCK && parts.contains(hit.m_82425_())) return true;
            }
        }
        return false;
    }

    /**
     * Among the horizontal neighbours of every part, picks the standable spot nearest the
     * companion's block position by squared distance. Returns storage itself if no spot qualifies.
     */
    public static BlockPos approach(ServerLevel level, CompanionEntity companion, BlockPos storage) {
        BlockPos best = storage;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos part : parts(level, storage)) {
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos foot = part.m_121945_(direction);
                // A spot is standable when feet and head height have empty collision and the block
                // below has a collision shape to stand on.
                boolean clear = level.m_8055_(foot).m_60812_(level, foot).m_83281_()
                        && level.m_8055_(foot.m_7494_()).m_60812_(level, foot.m_7494_()).m_83281_()
                        && !level.m_8055_(foot.m_7495_()).m_60812_(level, foot.m_7495_()).m_83281_();
                if (!clear) continue;
                double distance = companion.m_20183_().m_123331_(foot);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = foot;
                }
            }
        }
        return best;
    }

    /**
     * bounds holds two corners of an inclusive box. Returns the first position, in iteration
     * order, whose container holds at least minimum of item, or null.
     */
    public static BlockPos findWith(ServerLevel level, BlockPos[] bounds,
                                          Item item, int minimum) {
        for (BlockPos cursor : BlockPos.m_121940_(bounds[0], bounds[1])) {
            // The iterated position object is reused, so an immutable copy is taken before it can
            // be returned.
            BlockPos pos = cursor.m_7949_();
            Container container = container(level, pos);
            // A double chest is counted with both halves, so either half may be returned.
            if (container != null && amount(container, item) >= minimum) return pos;
        }
        return null;
    }

    /**
     * Sums the counts over the slots that hold item. For example, stacks of 64 and 10 give 74.
     */
    public static int amount(Container container, Item item) {
        int total = 0;
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (stack.m_150930_(item)) total += stack.m_41613_();
        }
        return total;
    }

    public static boolean withdraw(Container container, Item item, int minimum) {
        // Returns before removing anything when stock is short, so no partial withdrawal happens.
        if (minimum <= 0 || amount(container, item) < minimum) return false;
        int remaining = minimum;
        for (int slot = 0; slot < container.m_6643_() && remaining > 0; slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (!stack.m_150930_(item)) continue;
            // Takes up to the amount still needed from each matching slot in slot order. For 70
            // with stacks of 64 and 10, it takes 64, then 6.
            ItemStack taken = container.m_7407_(slot, Math.min(remaining, stack.m_41613_()));
            remaining -= taken.m_41613_();
        }
        container.m_6596_();
        return remaining == 0;
    }

    /**
     * Places each carried stack into the container and returns a new tag list of whatever did not
     * fit.
     */
    public static ListTag deposit(Container container, ListTag carrying) {
        ListTag leftovers = new ListTag();
        for (int i = 0; i < carrying.size(); i++) {
            ItemStack remaining = ItemStack.m_41712_(carrying.m_128728_(i));
            for (int slot = 0; slot < container.m_6643_() && !remaining.m_41619_(); slot++) {
                ItemStack inside = container.m_8020_(slot);
                // The first pass tops up existing stacks with the same item and tags, so partial
                // stacks fill before empty slots are used.
                if (inside.m_41619_() || !ItemStack.m_150942_(inside, remaining)) continue;
                // Free room is capped by both the item's and the container's stack limit. For
                // example, 50 inside with a cap of 64 leaves 14, so carrying 40 moves 14 and keeps
                // 26.
                int space = Math.min(inside.m_41741_(), container.m_6893_()) - inside.m_41613_();
                int moved = Math.min(remaining.m_41613_(), Math.max(0, space));
                if (moved > 0) {
                    inside.m_41769_(moved);
                    remaining.m_41774_(moved);
                }
            }
            // The second pass fills empty slots, splitting off at most one capped stack per slot.
            // The 26 from above would all go into the first empty slot.
            for (int slot = 0; slot < container.m_6643_() && !remaining.m_41619_(); slot++) {
                if (container.m_8020_(slot).m_41619_()) {
                    int moved = Math.min(remaining.m_41613_(),
                            Math.min(remaining.m_41741_(), container.m_6893_()));
                    container.m_6836_(slot, remaining.m_41620_(moved));
                }
            }
            if (!remaining.m_41619_()) {
                // Unplaced remainders are saved back as tags in the same order as their entries.
                leftovers.add(remaining.m_41739_(new CompoundTag()));
            }
        }
        // A single change mark covers every slot touched above.
        container.m_6596_();
        return leftovers;
    }
}
