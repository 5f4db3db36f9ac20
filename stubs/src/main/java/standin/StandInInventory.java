// Stand-in game server: an inventory, its item slots in memory.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandInInventory implements Inventory {
    protected final ItemStack[] items;
    private final InventoryType type;
    private final InventoryHolder holder;
    private String title;
    private int maxStackSize = 64;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public StandInInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.items = new ItemStack[size];
        this.title = title == null ? type.getDefaultTitle() : title;
    }

    public StandInInventory(InventoryHolder holder, int size, String title) {
        this(holder, InventoryType.CHEST, size, title);
        if (size < 9 || size > 54 || size % 9 != 0)
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
    }

    public String getTitle() {
        return title;
    }

    void setTitle(String title) {
        this.title = title;
    }

    public int getSize() {
        return items.length;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public void setMaxStackSize(int size) {
        maxStackSize = size;
    }

    private static boolean empty(ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0;
    }

    public synchronized ItemStack getItem(int index) {
        ItemStack item = items[index];
        return empty(item) ? null : item;
    }

    public synchronized void setItem(int index, ItemStack item) {
        items[index] = empty(item) ? null : item;
    }

    /** The slots {@link #addItem} fills, in order. */
    protected int[] storageSlots() {
        int[] slots = new int[items.length];
        for (int i = 0; i < slots.length; i++)
            slots[i] = i;
        return slots;
    }

    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack item = add[i];
            if (item == null)
                throw new IllegalArgumentException("Item cannot be null");
            int amount = item.getAmount();
            int max = Math.min(item.getMaxStackSize(), maxStackSize);
            for (int slot : storageSlots()) {
                if (amount <= 0)
                    break;
                ItemStack existing = getItem(slot);
                if (existing != null && existing.isSimilar(item) && existing.getAmount() < max) {
                    int moved = Math.min(amount, max - existing.getAmount());
                    existing.setAmount(existing.getAmount() + moved);
                    amount -= moved;
                }
            }
            for (int slot : storageSlots()) {
                if (amount <= 0)
                    break;
                if (getItem(slot) == null) {
                    ItemStack copy = item.clone();
                    int moved = Math.min(amount, max);
                    copy.setAmount(moved);
                    items[slot] = copy;
                    amount -= moved;
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    public synchronized HashMap<Integer, ItemStack> removeItem(ItemStack... remove) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < remove.length; i++) {
            ItemStack item = remove[i];
            if (item == null)
                throw new IllegalArgumentException("Item cannot be null");
            int amount = item.getAmount();
            for (int slot = 0; slot < items.length && amount > 0; slot++) {
                ItemStack existing = getItem(slot);
                if (existing == null || !existing.isSimilar(item))
                    continue;
                int taken = Math.min(amount, existing.getAmount());
                amount -= taken;
                if (taken >= existing.getAmount())
                    items[slot] = null;
                else
                    existing.setAmount(existing.getAmount() - taken);
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    public synchronized ItemStack[] getContents() {
        ItemStack[] copy = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++)
            copy[i] = getItem(i);
        return copy;
    }

    public synchronized void setContents(ItemStack[] contents) {
        if (contents.length > items.length)
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++)
            setItem(i, i < contents.length ? contents[i] : null);
    }

    public ItemStack[] getStorageContents() {
        return getContents();
    }

    public void setStorageContents(ItemStack[] contents) {
        setContents(contents);
    }

    public synchronized boolean contains(Material material) {
        for (int i = 0; i < items.length; i++) {
            ItemStack item = getItem(i);
            if (item != null && item.getType() == material)
                return true;
        }
        return false;
    }

    public synchronized boolean contains(ItemStack item) {
        if (item == null)
            return false;
        for (int i = 0; i < items.length; i++)
            if (item.equals(getItem(i)))
                return true;
        return false;
    }

    public synchronized boolean contains(Material material, int amount) {
        if (amount <= 0)
            return true;
        for (int i = 0; i < items.length; i++) {
            ItemStack item = getItem(i);
            if (item != null && item.getType() == material && (amount -= item.getAmount()) <= 0)
                return true;
        }
        return false;
    }

    public synchronized boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null)
            return false;
        if (amount <= 0)
            return true;
        for (int i = 0; i < items.length; i++) {
            ItemStack s = getItem(i);
            if (s != null && item.isSimilar(s) && (amount -= s.getAmount()) <= 0)
                return true;
        }
        return false;
    }

    public synchronized HashMap<Integer, ? extends ItemStack> all(Material material) {
        HashMap<Integer, ItemStack> result = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack s = getItem(i);
            if (s != null && s.getType() == material)
                result.put(i, s);
        }
        return result;
    }

    public synchronized int first(Material material) {
        for (int i = 0; i < items.length; i++) {
            ItemStack s = getItem(i);
            if (s != null && s.getType() == material)
                return i;
        }
        return -1;
    }

    public synchronized int first(ItemStack item) {
        if (item == null)
            return -1;
        for (int i = 0; i < items.length; i++)
            if (item.equals(getItem(i)))
                return i;
        return -1;
    }

    public synchronized int firstEmpty() {
        for (int slot : storageSlots())
            if (getItem(slot) == null)
                return slot;
        return -1;
    }

    public synchronized boolean isEmpty() {
        for (int i = 0; i < items.length; i++)
            if (getItem(i) != null)
                return false;
        return true;
    }

    public synchronized void remove(Material material) {
        for (int i = 0; i < items.length; i++) {
            ItemStack s = getItem(i);
            if (s != null && s.getType() == material)
                items[i] = null;
        }
    }

    public synchronized void remove(ItemStack item) {
        for (int i = 0; i < items.length; i++)
            if (item != null && item.equals(getItem(i)))
                items[i] = null;
    }

    public synchronized void clear(int index) {
        items[index] = null;
    }

    public synchronized void clear() {
        for (int i = 0; i < items.length; i++)
            items[i] = null;
    }

    public List<HumanEntity> getViewers() {
        synchronized (viewers) {
            return new ArrayList<>(viewers);
        }
    }

    void addViewer(HumanEntity h) {
        synchronized (viewers) {
            if (!viewers.contains(h))
                viewers.add(h);
        }
    }

    void removeViewer(HumanEntity h) {
        synchronized (viewers) {
            viewers.remove(h);
        }
    }

    public InventoryType getType() {
        return type;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public InventoryHolder getHolder(boolean useSnapshot) {
        return holder;
    }

    public Location getLocation() {
        // Only an entity holder gives a place here; an inventory held by a block, such as a chest,
        // gives null, while Bukkit reports the block's location.
        if (holder instanceof org.bukkit.entity.Entity)
            return ((org.bukkit.entity.Entity) holder).getLocation();
        return null;
    }

    public ListIterator<ItemStack> iterator() {
        return iterator(0);
    }

    public ListIterator<ItemStack> iterator(int start) {
        return new ListIterator<ItemStack>() {
            int next = start < 0 ? start + items.length : start;
            int last = -1;

            public boolean hasNext() {
                return next < items.length;
            }

            public ItemStack next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                last = next++;
                return getItem(last);
            }

            public boolean hasPrevious() {
                return next > 0;
            }

            public ItemStack previous() {
                if (!hasPrevious())
                    throw new NoSuchElementException();
                last = --next;
                return getItem(last);
            }

            public int nextIndex() {
                return next;
            }

            public int previousIndex() {
                return next - 1;
            }

            public void remove() {
                throw new UnsupportedOperationException("Can't change the size of an inventory!");
            }

            public void set(ItemStack item) {
                if (last < 0)
                    throw new IllegalStateException("No current item!");
                setItem(last, item);
            }

            public void add(ItemStack item) {
                throw new UnsupportedOperationException("Can't change the size of an inventory!");
            }
        };
    }

    @Override
    public String toString() {
        return "StandInInventory{" + type + ", size=" + items.length + ", title=" + title + "}";
    }

}
