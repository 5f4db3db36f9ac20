// Stand-in game server: an open window, the top inventory over the player's own (raw slots run on).
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class StandInInventoryView implements InventoryView {
    private final Inventory top;
    private final Inventory bottom;
    private final StandInHumanEntity player;
    private String title;
    private final String originalTitle;

    StandInInventoryView(StandInHumanEntity player, Inventory top, String title) {
        this.player = player;
        this.top = top;
        this.bottom = player.getInventory();
        this.title = title;
        this.originalTitle = title;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public InventoryType getType() {
        return top.getType();
    }

    public String getTitle() {
        return title;
    }

    public String getOriginalTitle() {
        return originalTitle;
    }

    public void setTitle(String title) {
        this.title = title;
        if (top instanceof StandInInventory)
            ((StandInInventory) top).setTitle(title);
    }

    /** Raw slots: the top inventory first, then the player's 36 storage slots. */
    public void setItem(int slot, ItemStack item) {
        Inventory inv = getInventory(slot);
        if (inv != null)
            inv.setItem(convertSlot(slot), item);
    }

    public ItemStack getItem(int slot) {
        Inventory inv = getInventory(slot);
        return inv == null ? null : inv.getItem(convertSlot(slot));
    }

    public void setCursor(ItemStack item) {
        player.setItemOnCursor(item);
    }

    public ItemStack getCursor() {
        return player.getItemOnCursor();
    }

    public Inventory getInventory(int rawSlot) {
        if (rawSlot == OUTSIDE || rawSlot == -1)
            return null;
        if (rawSlot < 0 || rawSlot >= countSlots())
            throw new IllegalArgumentException("Slot " + rawSlot + " is not within the window (" + countSlots() + ")");
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** The index inside the inventory the raw slot belongs to (the hotbar is 0-8 of the player's). */
    public int convertSlot(int rawSlot) {
        int topSize = top.getSize();
        if (rawSlot < topSize)
            return rawSlot;
        int slot = rawSlot - topSize;
        if (slot >= 27)
            slot -= 27;
        else
            slot += 9;
        return slot;
    }

    public void close() {
        player.closeInventory();
    }

    public int countSlots() {
        // Every window here ends with just the 36 storage slots, while the game's own player
        // window also has raw slots for the armour and the off hand.
        return top.getSize() + 36;
    }
}
