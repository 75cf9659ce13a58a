// Stand-in for Minecraft's AbstractFurnaceBlockEntity: slots 0 input, 1 fuel, 2 result. It cooks the food the mod
// uses (raw meat and fish, potato, kelp) with coal or charcoal; the time passed since the last access (level game
// time) is worked off whenever the container is read or changed, and the block's LIT state follows the fire.
package net.minecraft.world.level.block.entity;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    private static Map<Item, Item> recipes;
    private final int cookTime;
    private int litTime;
    private int cookProgress;
    private long lastTick = Long.MIN_VALUE;
    private boolean updating;

    protected AbstractFurnaceBlockEntity(BlockPos pos, BlockState state, int cookTime) {
        super(pos, state, 3);
        this.cookTime = cookTime;
    }

    private static Item cooked(Item raw) {
        if (recipes == null) {
            // A fixed table replaces Minecraft's recipe manager, so only these items cook and no
            // experience is recorded.
            recipes = Map.of(Items.f_42579_, Items.f_42580_, Items.f_42485_, Items.f_42486_, Items.f_42581_, Items.f_42582_,
                    Items.f_42658_, Items.f_42659_, Items.f_42697_, Items.f_42698_, Items.f_42526_, Items.f_42530_,
                    Items.f_42527_, Items.f_42531_, Items.f_42620_, Items.f_42674_, Items.f_41910_, Items.f_42576_);
        }
        return recipes.get(raw);
    }

    private int burnTime(ItemStack fuel) {
        // Only coal and charcoal burn here; Minecraft accepts many fuels.
        return fuel.m_150930_(Items.f_42413_) || fuel.m_150930_(Items.f_42414_) ? 1600 * cookTime / 200 : 0;
    }

    private boolean canCook() {
        Item result = cooked(items.get(0).m_41720_());
        if (result == null) return false;
        ItemStack out = items.get(2);
        return out.m_41619_() || out.m_150930_(result) && out.m_41613_() < out.m_41741_();
    }

    /**
     * Time is worked off lazily on access rather than each server tick as in Minecraft.
     */
    private void catchUp() {
        if (f_58857_ == null || updating) return;
        long now = f_58857_.m_46467_();
        long elapsed = lastTick == Long.MIN_VALUE ? 0 : now - lastTick;
        lastTick = now;
        updating = true;
        while (elapsed > 0) {
            boolean cookable = canCook();
            if (litTime <= 0) {
                int burn = cookable ? burnTime(items.get(1)) : 0;
                // Progress resets to zero when fuel runs out; Minecraft instead lowers it by two
                // per tick.
                if (burn <= 0) { cookProgress = 0; break; }
                litTime = burn;
                items.get(1).m_41774_(1);
                if (items.get(1).m_41619_()) items.set(1, ItemStack.f_41583_);
            }
            long step = Math.min(elapsed, litTime);
            if (cookable) step = Math.min(step, cookTime - cookProgress);
            litTime -= step;
            elapsed -= step;
            if (!cookable) { cookProgress = 0; continue; }
            cookProgress += step;
            if (cookProgress >= cookTime) {
                cookProgress = 0;
                Item result = cooked(items.get(0).m_41720_());
                if (items.get(2).m_41619_()) items.set(2, new ItemStack(result));
                else items.get(2).m_41769_(1);
                items.get(0).m_41774_(1);
                if (items.get(0).m_41619_()) items.set(0, ItemStack.f_41583_);
            }
        }
        BlockState state = f_58857_.m_8055_(f_58858_);
        boolean lit = litTime > 0;
        if (state.m_61138_(AbstractFurnaceBlock.f_48684_) && state.m_61143_(AbstractFurnaceBlock.f_48684_) != lit) {
            f_58857_.m_7731_(f_58858_, state.m_61124_(AbstractFurnaceBlock.f_48684_, lit), 3);
        }
        updating = false;
    }

    @Override
    public ItemStack m_8020_(int slot) { catchUp(); return super.m_8020_(slot); }

    @Override
    public ItemStack m_7407_(int slot, int amount) { catchUp(); return super.m_7407_(slot, amount); }

    @Override
    public void m_6836_(int slot, ItemStack stack) { catchUp(); super.m_6836_(slot, stack); }

    @Override
    public void m_6596_() { catchUp(); }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        litTime = tag.m_128451_("BurnTime");
        cookProgress = tag.m_128451_("CookTime");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // CookTimeTotal and RecipesUsed, which Minecraft also saves, are not written.
        tag.m_128405_("BurnTime", litTime);
        tag.m_128405_("CookTime", cookProgress);
    }
}
