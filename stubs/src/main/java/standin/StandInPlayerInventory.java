// Stand-in game server: a player's inventory (36 storage slots, armour 36-39, off hand 40, held slot).
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Keeps a player's items in the parent's 41-slot array: storage at 0-35 with the hotbar at 0-8,
 * armour at 36-39 and the off hand at 40. The named getters and setters and both EquipmentSlot
 * switches map onto those indices, and the main hand reads whichever hotbar slot heldItemSlot
 * points at.
 */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    public static final int BOOTS = 36, LEGGINGS = 37, CHESTPLATE = 38, HELMET = 39, OFF_HAND = 40;
    private static final int[] STORAGE;
    static {
        STORAGE = new int[36];
        for (int i = 0; i < 36; i++)
            STORAGE[i] = i;
    }

    private final HumanEntity owner;
    private int heldItemSlot = 0;

    public StandInPlayerInventory(HumanEntity owner) {
        super(owner, InventoryType.PLAYER, 41, "Player");
        this.owner = owner;
    }

    @Override
    protected int[] storageSlots() {
        return STORAGE;
    }

    @Override
    public ItemStack[] getStorageContents() {
        ItemStack[] result = new ItemStack[36];
        for (int i = 0; i < 36; i++)
            result[i] = getItem(i);
        return result;
    }

    @Override
    public void setStorageContents(ItemStack[] contents) {
        if (contents.length > 36)
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected 36 or less");
        for (int i = 0; i < 36; i++)
            setItem(i, i < contents.length ? contents[i] : null);
    }

    /** Boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() {
        return new ItemStack[] { getItem(BOOTS), getItem(LEGGINGS), getItem(CHESTPLATE), getItem(HELMET) };
    }

    public void setArmorContents(ItemStack[] armor) {
        for (int i = 0; i < 4; i++)
            setItem(BOOTS + i, armor != null && i < armor.length ? armor[i] : null);
    }

    public ItemStack[] getExtraContents() {
        return new ItemStack[] { getItem(OFF_HAND) };
    }

    public void setExtraContents(ItemStack[] items) {
        setItem(OFF_HAND, items != null && items.length > 0 ? items[0] : null);
    }

    public ItemStack getHelmet() {
        return getItem(HELMET);
    }

    public void setHelmet(ItemStack helmet) {
        setItem(HELMET, helmet);
    }

    public ItemStack getChestplate() {
        return getItem(CHESTPLATE);
    }

    public void setChestplate(ItemStack chestplate) {
        setItem(CHESTPLATE, chestplate);
    }

    public ItemStack getLeggings() {
        return getItem(LEGGINGS);
    }

    public void setLeggings(ItemStack leggings) {
        setItem(LEGGINGS, leggings);
    }

    public ItemStack getBoots() {
        return getItem(BOOTS);
    }

    public void setBoots(ItemStack boots) {
        setItem(BOOTS, boots);
    }

    /** The held stack; an empty hand gives an AIR stack, as on the real server. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldItemSlot);
        return item == null ? new ItemStack(org.bukkit.Material.AIR) : item;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(OFF_HAND);
        return item == null ? new ItemStack(org.bukkit.Material.AIR) : item;
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }

    @Deprecated
    public ItemStack getItemInHand() {
        return getItemInMainHand();
    }

    @Deprecated
    public void setItemInHand(ItemStack stack) {
        setItemInMainHand(stack);
    }

    public ItemStack getItem(EquipmentSlot slot) {
        switch (slot) {
        case HAND:
            return getItemInMainHand();
        case OFF_HAND:
            return getItemInOffHand();
        case FEET:
            return getBoots();
        case LEGS:
            return getLeggings();
        case CHEST:
            return getChestplate();
        case HEAD:
            return getHelmet();
        default:
            return null;
        }
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        switch (slot) {
        case HAND:
            setItemInMainHand(item);
            break;
        case OFF_HAND:
            setItemInOffHand(item);
            break;
        case FEET:
            setBoots(item);
            break;
        case LEGS:
            setLeggings(item);
            break;
        case CHEST:
            setChestplate(item);
            break;
        case HEAD:
            setHelmet(item);
            break;
        default:
            break;
        }
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8)
            throw new IllegalArgumentException("Slot (" + slot + ") is not between 0 and 8 inclusive");
        heldItemSlot = slot;
    }

    @Override
    public HumanEntity getHolder() {
        return owner;
    }
}
