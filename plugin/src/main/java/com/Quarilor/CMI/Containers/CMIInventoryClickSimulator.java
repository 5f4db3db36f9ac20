/*
 * Predicts how a player's top and bottom inventories will look after a click or a drag by
 * replaying the event on copies of them. Each entry point copies both inventories from
 * CMIPlayerInventory into new inventories with no holder, changes only those copies, and wraps
 * them in a CMIInventoryClickSimulationResult. Clicks go through applyClick, which branches on the
 * event's action and uses moveShift for shift-moves and collect for gathering onto the cursor.
 * Drags write the event's new items straight into the copies.
 */
package com.Quarilor.CMI.Containers;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class CMIInventoryClickSimulator {

    /**
     * The cursor is cloned so that collect, which grows the cursor amount, changes only this copy
     * and not the event's own stack.
     */
    public static CMIInventoryClickSimulationResult simulateClick(InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();
        Inventory top = cloneInventory(CMIPlayerInventory.getTopInventory(player));
        Inventory bottom = cloneInventory(CMIPlayerInventory.getBottomInventory(player));
        ItemStack cursor = cloneOrNull(event.getCursor());

        applyClick(event, top, bottom, cursor);
        return new CMIInventoryClickSimulationResult(top, bottom);
    }

    public static CMIInventoryClickSimulationResult simulateDrag(InventoryDragEvent event) {
        Player player = (Player) event.getWhoClicked();
        Inventory top = cloneInventory(CMIPlayerInventory.getTopInventory(player));
        Inventory bottom = cloneInventory(CMIPlayerInventory.getBottomInventory(player));

        // Raw slots below the top inventory size belong to the top inventory, the rest to the bottom one
        int topSize = event.getView().getTopInventory().getSize();
        // The map holds only the raw slots the drag changed, each with its resulting stack, so
        // every other slot keeps its copied contents.
        for (Map.Entry<Integer, ItemStack> entry : event.getNewItems().entrySet()) {
            int rawSlot = entry.getKey();
            ItemStack item = cloneOrNull(entry.getValue());
            if (rawSlot < topSize) {
                top.setItem(rawSlot, item);
            } else {
                // convertSlot turns the raw view slot into an index inside the bottom inventory,
                // which is how the bottom copy is addressed.
                bottom.setItem(event.getView().convertSlot(rawSlot), item);
            }
        }

        return new CMIInventoryClickSimulationResult(top, bottom);
    }

    /**
     * Applies one click action to the copied inventories. The cursor's own new contents are not
     * tracked, since the result holds only the two inventories.
     */
    private static void applyClick(InventoryClickEvent event, Inventory top, Inventory bottom, ItemStack cursor) {
        int rawSlot = event.getRawSlot();
        // Raw slots run through the top inventory first, then the bottom one, and the event gives
        // the index of the clicked slot inside its own inventory.
        boolean clickedTop = rawSlot < event.getView().getTopInventory().getSize();
        Inventory sourceInventory = clickedTop ? top : bottom;
        Inventory otherInventory = clickedTop ? bottom : top;
        int slot = event.getSlot();
        // A negative raw slot means the click was outside any inventory, so current is null and
        // the actions that need a stack in the slot change nothing.
        ItemStack current = rawSlot < 0 ? null : cloneOrNull(sourceInventory.getItem(slot));

        switch (event.getAction()) {
        // The whole stack goes to the cursor, so the slot is simply emptied.
        case PICKUP_ALL:
            sourceInventory.setItem(slot, null);
            break;
        case PICKUP_HALF:
            if (current != null) {
                // The cursor takes the larger half. 5 leaves 2 and 1 leaves none.
                int half = (current.getAmount() + 1) / 2;
                int remaining = current.getAmount() - half;
                if (remaining > 0) {
                    current.setAmount(remaining);
                    sourceInventory.setItem(slot, current);
                } else {
                    sourceInventory.setItem(slot, null);
                }
            }
            break;
        // One item goes to the cursor, so 3 leaves 2 and 1 leaves the slot empty.
        case PICKUP_ONE:
            if (current != null) {
                int remaining = current.getAmount() - 1;
                if (remaining > 0) {
                    current.setAmount(remaining);
                    sourceInventory.setItem(slot, current);
                } else {
                    sourceInventory.setItem(slot, null);
                }
            }
            break;
        // A similar stack absorbs the whole cursor with no cap at the maximum stack size, so 10
        // onto 20 gives 30. Any other case puts a copy of the cursor in the slot, or empties it
        // when the cursor is null.
        case PLACE_ALL:
            if (cursor != null && current != null && current.isSimilar(cursor)) {
                current.setAmount(current.getAmount() + cursor.getAmount());
                sourceInventory.setItem(slot, current);
            } else {
                sourceInventory.setItem(slot, cloneOrNull(cursor));
            }
            break;
        case PLACE_SOME:
            if (cursor != null) {
                if (current == null) {
                    sourceInventory.setItem(slot, cursor.clone());
                } else if (current.isSimilar(cursor)) {
                    // Only what fits is moved: 60 of a 64 stack with 10 on the cursor moves 4 and
                    // gives 64.
                    int moveAmount = Math.min(current.getMaxStackSize() - current.getAmount(), cursor.getAmount());
                    current.setAmount(current.getAmount() + moveAmount);
                    sourceInventory.setItem(slot, current);
                }
            }
            break;
        // Puts a single item from the cursor into an empty slot, or adds one to a similar stack. A
        // slot holding a different item is left as it is.
        case PLACE_ONE:
            if (cursor != null) {
                if (current == null) {
                    ItemStack single = cursor.clone();
                    single.setAmount(1);
                    sourceInventory.setItem(slot, single);
                } else if (current.isSimilar(cursor)) {
                    current.setAmount(current.getAmount() + 1);
                    sourceInventory.setItem(slot, current);
                }
            }
            break;
        case SWAP_WITH_CURSOR:
            sourceInventory.setItem(slot, cloneOrNull(cursor));
            break;
        case DROP_ALL_SLOT:
        case DROP_ONE_SLOT:
            if (current != null) {
                // Dropping one takes 1 from the stack, and dropping all takes the full amount,
                // which empties the slot.
                int dropAmount = event.getAction() == InventoryAction.DROP_ONE_SLOT ? 1 : current.getAmount();
                int remaining = current.getAmount() - dropAmount;
                if (remaining > 0) {
                    current.setAmount(remaining);
                    sourceInventory.setItem(slot, current);
                } else {
                    sourceInventory.setItem(slot, null);
                }
            }
            break;
        case MOVE_TO_OTHER_INVENTORY:
            if (current != null) {
                // moveShift lowers current's amount by whatever fits in the other inventory, and
                // any leftover stays in the clicked slot.
                moveShift(current, otherInventory);
                sourceInventory.setItem(slot, current.getAmount() > 0 ? current : null);
            }
            break;
        case HOTBAR_MOVE_AND_READD:
        case HOTBAR_SWAP:
            // Buttons 0 to 8 are the first nine slots of the bottom inventory. The hotbar item is
            // cloned before it is overwritten so the two stacks can trade places.
            int hotbarButton = event.getHotbarButton();
            if (hotbarButton >= 0 && hotbarButton < 9) {
                ItemStack hotbarItem = cloneOrNull(bottom.getItem(hotbarButton));
                bottom.setItem(hotbarButton, current);
                sourceInventory.setItem(slot, hotbarItem);
            }
            break;
        case COLLECT_TO_CURSOR:
            // Gathers from the top copy first and then the bottom one, stopping once the cursor
            // reaches its maximum stack size.
            if (cursor != null) {
                collect(cursor, top);
                collect(cursor, bottom);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Moves item into target as a shift-click would, and returns the leftover through item's own
     * amount. The first pass tops up similar stacks below their maximum in slot order. The second
     * puts the whole remainder in the first empty slot and sets item to 0. With 40 items and a
     * slot holding 50 of 64, 14 are merged and 26 go to an empty slot. With no empty slot the 26
     * stay in item.
     */
    private static void moveShift(ItemStack item, Inventory target) {
        if (item == null) {
            return;
        }

        for (int i = 0; i < target.getSize(); i++) {
            ItemStack slotItem = target.getItem(i);
            if (slotItem != null && slotItem.isSimilar(item) && slotItem.getAmount() < slotItem.getMaxStackSize()) {
                int moveAmount = Math.min(slotItem.getMaxStackSize() - slotItem.getAmount(), item.getAmount());
                slotItem.setAmount(slotItem.getAmount() + moveAmount);
                item.setAmount(item.getAmount() - moveAmount);
                if (item.getAmount() <= 0) {
                    return;
                }
            }
        }

        for (int i = 0; i < target.getSize(); i++) {
            if (target.getItem(i) == null) {
                target.setItem(i, item.clone());
                item.setAmount(0);
                return;
            }
        }
    }

    private static void collect(ItemStack cursor, Inventory inventory) {
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item == null || !item.isSimilar(cursor)) {
                continue;
            }

            // With a cursor of 10 (max 64) and a slot of 60, 54 move, the slot keeps 6 and the
            // loop returns because the cursor is full.
            int maxAmount = cursor.getMaxStackSize();
            int moveAmount = Math.min(maxAmount - cursor.getAmount(), item.getAmount());
            cursor.setAmount(cursor.getAmount() + moveAmount);
            item.setAmount(item.getAmount() - moveAmount);
            if (item.getAmount() <= 0) {
                inventory.setItem(i, null);
            }
            if (cursor.getAmount() >= maxAmount) {
                return;
            }
        }
    }

    private static Inventory cloneInventory(Inventory source) {
        // Size rounded up to whole rows of 9, which a plain inventory needs, and no holder, so the
        // copy is tied to no block or entity.
        Inventory clone = Bukkit.createInventory(null, (source.getSize() + 8) / 9 * 9);
        clone.setContents(source.getContents().clone());
        return clone;
    }

    /**
     * Null stays null, so empty slots and an empty cursor can be copied without a check at each
     * call site.
     */
    private static ItemStack cloneOrNull(ItemStack item) {
        return item == null ? null : item.clone();
    }
}
