// Stand-in game server: what an entity wears and holds (a player's comes from its inventory).
package standin;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInEntityEquipment implements EntityEquipment {
    private final StandInEntity holder;
    private final PlayerInventory inventory;
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);

    /** @param inventory the player's inventory, or null for an entity that keeps its own slots */
    StandInEntityEquipment(StandInEntity holder, PlayerInventory inventory) {
        this.holder = holder;
        this.inventory = inventory;
    }

    private static ItemStack orAir(ItemStack item) {
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public synchronized ItemStack getItem(EquipmentSlot slot) {
        if (inventory != null)
            return orAir(inventory.getItem(slot));
        // The stored stack itself is returned, so changing it changes the slot; the real server
        // hands back a copy.
        return orAir(items.get(slot));
    }

    public synchronized void setItem(EquipmentSlot slot, ItemStack item) {
        if (inventory != null) {
            inventory.setItem(slot, item);
            return;
        }
        // Mob slots live only in this map, so the game entity behind the holder never wears these
        // items. The real server puts each item on the game entity.
        if (item == null || item.getType() == Material.AIR)
            items.remove(slot);
        else
            items.put(slot, item.clone());
    }

    public ItemStack getItemInMainHand() {
        return getItem(EquipmentSlot.HAND);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(EquipmentSlot.HAND, item);
    }

    public ItemStack getItemInOffHand() {
        return getItem(EquipmentSlot.OFF_HAND);
    }

    public void setItemInOffHand(ItemStack item) {
        setItem(EquipmentSlot.OFF_HAND, item);
    }

    @Deprecated
    public ItemStack getItemInHand() {
        return getItemInMainHand();
    }

    @Deprecated
    public void setItemInHand(ItemStack stack) {
        setItemInMainHand(stack);
    }

    public ItemStack getHelmet() {
        return getItem(EquipmentSlot.HEAD);
    }

    public void setHelmet(ItemStack helmet) {
        setItem(EquipmentSlot.HEAD, helmet);
    }

    public ItemStack getChestplate() {
        return getItem(EquipmentSlot.CHEST);
    }

    public void setChestplate(ItemStack chestplate) {
        setItem(EquipmentSlot.CHEST, chestplate);
    }

    public ItemStack getLeggings() {
        return getItem(EquipmentSlot.LEGS);
    }

    public void setLeggings(ItemStack leggings) {
        setItem(EquipmentSlot.LEGS, leggings);
    }

    public ItemStack getBoots() {
        return getItem(EquipmentSlot.FEET);
    }

    public void setBoots(ItemStack boots) {
        setItem(EquipmentSlot.FEET, boots);
    }

    /** Boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() {
        return new ItemStack[] { getBoots(), getLeggings(), getChestplate(), getHelmet() };
    }

    public void setArmorContents(ItemStack[] items) {
        EquipmentSlot[] order = { EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD };
        for (int i = 0; i < order.length; i++)
            setItem(order[i], items != null && i < items.length ? items[i] : null);
    }

    public synchronized void clear() {
        for (EquipmentSlot slot : EquipmentSlot.values())
            setItem(slot, null);
    }

    /** Players always drop everything; mobs by default 8.5%. */
    public synchronized float getDropChance(EquipmentSlot slot) {
        if (inventory != null)
            return 1.0f;
        return dropChances.getOrDefault(slot, 0.085f);
    }

    public synchronized void setDropChance(EquipmentSlot slot, float chance) {
        if (inventory != null)
            throw new IllegalArgumentException("Cannot set drop chance for PLAYER entity");
        dropChances.put(slot, chance);
    }

    @Deprecated
    public void setItemInHandDropChance(float chance) {
        setDropChance(EquipmentSlot.HAND, chance);
    }

    public void setItemInMainHandDropChance(float chance) {
        setDropChance(EquipmentSlot.HAND, chance);
    }

    public void setItemInOffHandDropChance(float chance) {
        setDropChance(EquipmentSlot.OFF_HAND, chance);
    }

    public void setHelmetDropChance(float chance) {
        setDropChance(EquipmentSlot.HEAD, chance);
    }

    public void setChestplateDropChance(float chance) {
        setDropChance(EquipmentSlot.CHEST, chance);
    }

    public void setLeggingsDropChance(float chance) {
        setDropChance(EquipmentSlot.LEGS, chance);
    }

    public void setBootsDropChance(float chance) {
        setDropChance(EquipmentSlot.FEET, chance);
    }

    public Entity getHolder() {
        return holder.self();
    }
}
