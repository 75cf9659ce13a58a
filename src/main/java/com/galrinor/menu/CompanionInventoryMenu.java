/*
 * Lays out a container menu that joins a companion's 42-slot container with the viewing player's
 * 36 inventory slots, and moves items between the two sides on m_7648_. Slots are added in a fixed
 * order, so companion menu indices equal container indices (0-35 storage, 36-39 armor, 40-41
 * curio) and player slots follow at 42-77; the index constants and m_7648_ rely on that order.
 * fromNetwork rebuilds the menu from an entity id read off the buffer. If no companion is found, a
 * spare container backs the slots and m_6875_ returns false.
 */
package com.galrinor.menu;

import com.galrinor.entity.CompanionEntity;
import com.galrinor.registry.ModMenus;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class CompanionInventoryMenu extends AbstractContainerMenu
{
    public static final int COMPANION_STORAGE_SIZE = 36;
    public static final int COMPANION_ARMOR_SIZE = 4;
    public static final int COMPANION_CURIOS_SIZE = 2;
    /**
     * Worked values: WEIGHTS_SLOT is 36 + 4 = 40, HEAD_TECH_SLOT is 41 and TOTAL_COMPANION_SLOTS
     * is 42. Each is both a container index and a menu index.
     */
    public static final int WEIGHTS_SLOT = COMPANION_STORAGE_SIZE + COMPANION_ARMOR_SIZE;
    public static final int HEAD_TECH_SLOT = WEIGHTS_SLOT + 1;
    public static final int TOTAL_COMPANION_SLOTS = HEAD_TECH_SLOT + 1;

    private static final int STORAGE_START = 0;
    private static final int STORAGE_END = COMPANION_STORAGE_SIZE;

    /**
     * Player grid slots take menu indices 42-68 and the hotbar takes 69-77. Every END value is
     * exclusive, so PLAYER_HOTBAR_END is 78.
     */
    private static final int PLAYER_INVENTORY_START = TOTAL_COMPANION_SLOTS;
    private static final int PLAYER_INVENTORY_END = PLAYER_INVENTORY_START + 27;
    private static final int PLAYER_HOTBAR_START = PLAYER_INVENTORY_END;
    private static final int PLAYER_HOTBAR_END = PLAYER_HOTBAR_START + 9;

    private final CompanionEntity companion;
    private final Container companionInventory;

    public CompanionInventoryMenu(int containerId, Inventory playerInventory, CompanionEntity companion)
    {
        // A null companion still gets a 42-slot SimpleContainer, so every slot added below has a
        // backing container.
        this(containerId, playerInventory, companion,
                companion != null ? companion.getCompanionInventory() : new SimpleContainer(TOTAL_COMPANION_SLOTS));
    }

    private CompanionInventoryMenu(int containerId, Inventory playerInventory, CompanionEntity companion,
            Container companionInventory)
    {
        super(ModMenus.COMPANION_INVENTORY.get(), containerId);
        this.companion = companion;
        this.companionInventory = companionInventory;
        // Called once per menu on the shared container. m_6877_ makes the matching m_5785_ call
        // when the menu closes.
        this.companionInventory.m_5856_(playerInventory.f_35978_);

        // The order of these four calls fixes the menu indices. Swapping them would break the
        // constants and the index lookups in m_7648_.
        this.addCompanionStorageSlots();
        this.addCompanionArmorSlots();
        this.addCompanionCuriosSlots();
        this.addPlayerInventorySlots(playerInventory);
    }

    public static CompanionInventoryMenu fromNetwork(int containerId, Inventory playerInventory, FriendlyByteBuf buffer)
    {
        int entityId = buffer.m_130242_();
        CompanionEntity companion = null;

        // The pattern match fails for a missing entity or any non-companion entity, so companion
        // stays null.
        if (playerInventory.f_35978_.m_9236_().m_6815_(entityId) instanceof CompanionEntity foundCompanion)
        {
            companion = foundCompanion;
        }

        return new CompanionInventoryMenu(containerId, playerInventory, companion);
    }

    private void addCompanionStorageSlots()
    {
        for (int row = 0; row < 3; row++)
        {
            for (int column = 0; column < 9; column++)
            {
                // Row-major mapping: row 2, column 4 gives container slot 22, drawn at x 80, y 54.
                int slot = column + row * 9;
                this.m_38897_(new Slot(this.companionInventory, slot, 8 + column * 18, 18 + row * 18));
            }
        }

        // Container slots 27-35 form a fourth row at y 76 rather than 72, so there is a gap below
        // the three rows above.
        for (int column = 0; column < 9; column++)
        {
            this.m_38897_(new Slot(this.companionInventory, 27 + column, 8 + column * 18, 76));
        }
    }

    private void addCompanionArmorSlots()
    {
        // Armor slots fill container indices 36-39 in HEAD, CHEST, LEGS, FEET order, stacked 18
        // pixels apart at x 174. getArmorMenuIndex must keep the same order.
        this.m_38897_(this.createArmorSlot(COMPANION_STORAGE_SIZE, EquipmentSlot.HEAD, 174, 18));
        this.m_38897_(this.createArmorSlot(COMPANION_STORAGE_SIZE + 1, EquipmentSlot.CHEST, 174, 36));
        this.m_38897_(this.createArmorSlot(COMPANION_STORAGE_SIZE + 2, EquipmentSlot.LEGS, 174, 54));
        this.m_38897_(this.createArmorSlot(COMPANION_STORAGE_SIZE + 3, EquipmentSlot.FEET, 174, 72));
    }

    private void addCompanionCuriosSlots()
    {
        this.m_38897_(this.createCurioSlot(WEIGHTS_SLOT, "weights", 204, 18));
        this.m_38897_(this.createCurioSlot(HEAD_TECH_SLOT, "head_tech", 204, 36));
    }

    private Slot createCurioSlot(int slotIndex, String slotType, int x, int y)
    {
        // The tag is built once per slot and captured by the anonymous slot. Only stacks carrying
        // the curios tag named by slotType pass m_5857_.
        TagKey<Item> compatible = TagKey.m_203882_(Registries.f_256913_,
                new ResourceLocation("curios", slotType));
        return new Slot(this.companionInventory, slotIndex, x, y)
        {
            @Override public boolean m_5857_(ItemStack stack) { return stack.m_204117_(compatible); }
            @Override public int m_6641_() { return 1; }
        };
    }

    private Slot createArmorSlot(int slotIndex, EquipmentSlot equipmentSlot, int x, int y)
    {
        return new Slot(this.companionInventory, slotIndex, x, y)
        {
            @Override
            public boolean m_5857_(ItemStack stack)
            {
                // Only an ArmorItem whose m_40402_ equals this slot's equipmentSlot is accepted,
                // so a chestplate is rejected in the HEAD slot. Non-armor items are always
                // rejected.
                if (stack.m_41720_() instanceof ArmorItem armorItem)
                {
                    return armorItem.m_40402_() == equipmentSlot;
                }

                return false;
            }

            @Override
            public int m_6641_()
            {
                return 1;
            }
        };
    }

    private void addPlayerInventorySlots(Inventory playerInventory)
    {
        for (int row = 0; row < 3; row++)
        {
            for (int column = 0; column < 9; column++)
            {
                // The grid uses player container indices 9-35, so row 1, column 0 is index 18 at y
                // 126. The hotbar below uses indices 0-8 at y 166.
                this.m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 108 + row * 18));
            }
        }

        for (int column = 0; column < 9; column++)
        {
            this.m_38897_(new Slot(playerInventory, column, 8 + column * 18, 166));
        }
    }

    @Override
    public ItemStack m_7648_(Player player, int index)
    {
        ItemStack result = ItemStack.f_41583_;
        // result keeps a copy of the original stack so its count can be compared after stack is
        // modified in place.
        Slot slot = this.f_38839_.get(index);

        if (slot != null && slot.m_6657_())
        {
            ItemStack stack = slot.m_7993_();
            result = stack.m_41777_();

            // Any companion slot (menu 0-41) sends its stack to the whole player range 42-78,
            // passing true. A failed call returns empty and leaves the slot as it was.
            if (index < PLAYER_INVENTORY_START)
            {
                if (!this.m_38903_(stack, PLAYER_INVENTORY_START, PLAYER_HOTBAR_END, true))
                {
                    return ItemStack.f_41583_;
                }
            }
            else
            {
                // From the player inventory: prefer an empty curio slot, then an empty armor slot, then storage.
                int curioIndex = this.getCurioMenuIndex(stack);
                // getCurioMenuIndex returns a container index, which works here as a menu index
                // only because the two match. An occupied curio slot falls through to the armor
                // and storage checks.
                if (curioIndex >= 0 && !this.f_38839_.get(curioIndex).m_6657_())
                {
                    if (!this.m_38903_(stack, curioIndex, curioIndex + 1, false))
                    {
                        return ItemStack.f_41583_;
                    }
                }
                else
                {
                    EquipmentSlot equipmentSlot = this.getArmorSlotForItem(stack);

                    if (equipmentSlot != null)
                    {
                        int armorIndex = this.getArmorMenuIndex(equipmentSlot);

                        // Example: a helmet goes to menu index 36 if that slot is empty. If the
                        // slot is filled, it goes to storage 0-35 instead, and not to another
                        // armor slot.
                        if (armorIndex >= 0 && !this.f_38839_.get(armorIndex).m_6657_())
                        {
                            if (!this.m_38903_(stack, armorIndex, armorIndex + 1, false))
                            {
                                return ItemStack.f_41583_;
                            }
                        }
                        else if (!this.m_38903_(stack, STORAGE_START, STORAGE_END, false))
                        {
                            return ItemStack.f_41583_;
                        }
                    }
                    else if (!this.m_38903_(stack, STORAGE_START, STORAGE_END, false))
                    {
                        return ItemStack.f_41583_;
                    }
                }
            }

            // An emptied stack is replaced in the slot with the shared empty stack. A partly moved
            // stack leaves the slot holding the reduced stack, with m_6654_ called on it.
            if (stack.m_41619_())
            {
                slot.m_5852_(ItemStack.f_41583_);
            }
            else
            {
                slot.m_6654_();
            }

            // If the count is unchanged, nothing moved, so an empty stack is returned instead of
            // the copy.
            if (stack.m_41613_() == result.m_41613_())
            {
                return ItemStack.f_41583_;
            }

            // Runs only after a partial or full move, passing the stack as it now stands.
            slot.m_142406_(player, stack);
        }

        return result;
    }

    private int getCurioMenuIndex(ItemStack stack)
    {
        // The weights tag is checked first, so an item carrying both tags is routed to slot 40.
        if (stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("curios", "weights"))))
            return WEIGHTS_SLOT;
        if (stack.m_204117_(TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("curios", "head_tech"))))
            return HEAD_TECH_SLOT;
        return -1;
    }

    private EquipmentSlot getArmorSlotForItem(ItemStack stack)
    {
        if (stack.m_41720_() instanceof ArmorItem armorItem)
        {
            return armorItem.m_40402_();
        }

        return null;
    }

    private int getArmorMenuIndex(EquipmentSlot equipmentSlot)
    {
        return switch (equipmentSlot)
        {
            case HEAD -> COMPANION_STORAGE_SIZE;
            case CHEST -> COMPANION_STORAGE_SIZE + 1;
            case LEGS -> COMPANION_STORAGE_SIZE + 2;
            case FEET -> COMPANION_STORAGE_SIZE + 3;
            // Any other equipment slot gives -1, which m_7648_ treats as no armor target and sends
            // to storage.
            default -> -1;
        };
    }

    @Override
    public boolean m_6875_(Player player)
    {
        // A menu built with no companion, or whose companion fails m_6084_, is always rejected
        // here.
        if (this.companion == null || !this.companion.m_6084_())
        {
            return false;
        }

        if (!this.companion.isOwnedBy(player))
        {
            return false;
        }

        // Checked last, after ownership. The value of m_20280_ against the companion must be at
        // most 64.0.
        return player.m_20280_(this.companion) <= 64.0;
    }

    @Override
    public void m_6877_(Player player)
    {
        // The superclass close runs first, then the same container that received m_5856_ at
        // construction receives m_5785_.
        super.m_6877_(player);
        this.companionInventory.m_5785_(player);
    }
}
