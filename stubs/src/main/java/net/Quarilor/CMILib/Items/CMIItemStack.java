// Replacement of the maker's library: a wrapper around one item stack (name, lore, enchants, amount ...).
package net.Quarilor.CMILib.Items;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;

import net.Quarilor.CMILib.Attributes.Attribute;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Enchants.CMIEnchantment;
import net.Quarilor.CMILib.NBT.CMINBT;

/**
 * Wraps an {@link ItemStack}. Built from a stack it changes that very stack in place; built from a
 * material it starts a new stack whose amount counts as unset (0) until {@link #setAmount} is called.
 */
public class CMIItemStack {

    private ItemStack item;
    private int amount;
    private Short data = null;

    public CMIItemStack(ItemStack item) {
        this.item = item == null ? new ItemStack(Material.AIR) : item;
        this.amount = this.item.getAmount();
    }

    public CMIItemStack(Material material) {
        this.item = new ItemStack(material == null ? Material.AIR : material);
        this.amount = 0;
    }

    public static ItemStack getItemInMainHand(Player player) {
        return player == null ? null : player.getInventory().getItemInMainHand();
    }

    public static ItemStack getItemInOffHand(Player player) {
        return player == null ? null : player.getInventory().getItemInOffHand();
    }

    public static void setItemInMainHand(Player player, ItemStack item) {
        if (player != null)
            player.getInventory().setItemInMainHand(item);
    }

    public static void setItemInOffHand(Player player, ItemStack item) {
        if (player != null)
            player.getInventory().setItemInOffHand(item);
    }

    /** The wrapped stack; an unset amount gives a stack of one. */
    public CMIItemStack setItemStack(ItemStack item) {
        this.item = item;
        return this;
    }

    public ItemStack getItemStack() {
        if (amount > 0 && item.getAmount() != amount)
            item.setAmount(amount);
        return item;
    }

    /**
     * The item the text describes (as {@link CMIItemSerializer} reads it), where "head:Name" stands
     * for the head of that player; null when the text is not understood.
     */
    public static CMIItemStack deserialize(String text, CMIAsyncHead head) {
        if (text == null)
            return null;
        String t = text.trim();
        if (!t.toLowerCase(java.util.Locale.ROOT).startsWith("head:"))
            return CMIItemSerializer.deserialize(t);
        String rest = t.substring("head:".length());
        String owner = rest.contains(";") ? rest.substring(0, rest.indexOf(';')) : rest;
        if (owner.trim().isEmpty())
            return null;
        CMIItemStack item = CMIItemSerializer.deserialize("player_head" + rest.substring(owner.length()));
        if (item == null)
            return null;
        ItemStack stack = item.getItemStack();
        if (stack.getItemMeta() instanceof org.bukkit.inventory.meta.SkullMeta) {
            org.bukkit.inventory.meta.SkullMeta meta = (org.bukkit.inventory.meta.SkullMeta) stack.getItemMeta();
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(owner.trim()));
            stack.setItemMeta(meta);
        }
        return item;
    }

    public Material getType() {
        return item.getType();
    }

    /** The server's name of the item type, e.g. "Oak Log". */
    public String getBukkitName() {
        return item.getType() == null ? null : CMIMaterial.readable(item.getType().name());
    }

    /** The text form of the stack (as {@link CMIItemSerializer} writes it); null for null. */
    public static String serialize(ItemStack item) {
        return CMIItemSerializer.serialize(item);
    }

    /** The item the text describes (as {@link CMIItemSerializer} reads it), or null. */
    public static CMIItemStack deserialize(String text) {
        return deserialize(text, null);
    }

    /** The server's recipes that make this kind of item. */
    public List<org.bukkit.inventory.Recipe> getRecipesFor() {
        return new ArrayList<org.bukkit.inventory.Recipe>(Bukkit.getRecipesFor(item));
    }

    /** The server's recipes that take this item as one of their ingredients. */
    public List<org.bukkit.inventory.Recipe> getRecipesFrom() {
        List<org.bukkit.inventory.Recipe> list = new ArrayList<org.bukkit.inventory.Recipe>();
        java.util.Iterator<org.bukkit.inventory.Recipe> it = Bukkit.recipeIterator();
        while (it.hasNext()) {
            org.bukkit.inventory.Recipe one = it.next();
            for (ItemStack ing : net.Quarilor.CMILib.Recipes.CMIRecipe.getIngredientsList(one)) {
                if (ing != null && ing.getType() == item.getType()) {
                    list.add(one);
                    break;
                }
            }
        }
        return list;
    }

    /** The library type of the stack. */
    public CMIMaterial getCMIType() {
        return CMIMaterial.get(item.getType());
    }

    /**
     * The kind of creature a spawn egg or a spawner item holds; null for other items and a
     * spawner without a set creature.
     */
    public org.bukkit.entity.EntityType getEntityType() {
        CMIMaterial type = getCMIType();
        if (type.isMonsterEgg()) {
            try {
                return org.bukkit.entity.EntityType.valueOf(type.name().substring(0, type.name().length() - "_SPAWN_EGG".length()));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        if (type == CMIMaterial.SPAWNER && item.getItemMeta() instanceof org.bukkit.inventory.meta.BlockStateMeta) {
            org.bukkit.inventory.meta.BlockStateMeta meta = (org.bukkit.inventory.meta.BlockStateMeta) item.getItemMeta();
            if (meta.hasBlockState() && meta.getBlockState() instanceof org.bukkit.block.CreatureSpawner)
                return ((org.bukkit.block.CreatureSpawner) meta.getBlockState()).getSpawnedType();
        }
        return null;
    }

    /** The damage the stack has taken; 0 for null and items that don't wear. */
    public static int getDurability(ItemStack item) {
        if (item == null || !(item.getItemMeta() instanceof org.bukkit.inventory.meta.Damageable))
            return 0;
        return ((org.bukkit.inventory.meta.Damageable) item.getItemMeta()).getDamage();
    }

    /** The durability of a new stack of this kind (its own maximum when it has one); 0 for null. */
    public static int getMaxDurability(ItemStack item) {
        if (item == null)
            return 0;
        if (item.getItemMeta() instanceof org.bukkit.inventory.meta.Damageable && ((org.bukkit.inventory.meta.Damageable) item.getItemMeta()).hasMaxDamage())
            return ((org.bukkit.inventory.meta.Damageable) item.getItemMeta()).getMaxDamage();
        return item.getType().getMaxDurability();
    }

    public Material getMaterial() {
        return item.getType();
    }

    /** The amount; 0 when it was never set on a stack made from a material. */
    public int getAmount() {
        return amount;
    }

    public CMIItemStack setAmount(int amount) {
        this.amount = amount;
        if (amount > 0)
            item.setAmount(amount);
        return this;
    }

    /** Sets the data value (the damage of the item). */
    public CMIItemStack setData(short data) {
        this.data = data;
        item.setDurability(data);
        return this;
    }

    public short getData() {
        return data == null ? item.getDurability() : data;
    }

    /** Name of the type, e.g. "Diamond Sword". */
    public String getRealName() {
        CMIMaterial cm = CMIMaterial.get(item.getType());
        return cm.isNone() ? CMIMaterial.readable(item.getType().name()) : cm.getName();
    }

    /** The custom name when the item has one, otherwise the name of its type. */
    public String getDisplayName() {
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName())
            return meta.getDisplayName();
        return getRealName();
    }

    /** Sets the custom name, '&' colour codes translated; null removes it. */
    public CMIItemStack setDisplayName(String name) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return this;
        meta.setDisplayName(name == null ? null : CMIChatColor.translate(name));
        item.setItemMeta(meta);
        return this;
    }

    /** A copy of the lore lines; empty when there is none. */
    public List<String> getLore() {
        ItemMeta meta = item.getItemMeta();
        if (meta == null || !meta.hasLore() || meta.getLore() == null)
            return new ArrayList<String>();
        return new ArrayList<String>(meta.getLore());
    }

    /** Replaces the lore, '&' colour codes translated; null or empty removes it. */
    public CMIItemStack setLore(List<String> lore) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return this;
        if (lore == null || lore.isEmpty()) {
            meta.setLore(null);
        } else {
            List<String> t = new ArrayList<String>();
            for (String one : lore)
                t.add(one == null ? "" : CMIChatColor.translate(one));
            meta.setLore(t);
        }
        item.setItemMeta(meta);
        return this;
    }

    public CMIItemStack addLore(String line) {
        List<String> lore = getLore();
        lore.add(line == null ? "" : line);
        return setLore(lore);
    }

    public CMIItemStack clearLore() {
        return setLore(null);
    }

    /** Adds one enchantment without level checks (see addEnchant(Map)). */
    public CMIItemStack addEnchant(Enchantment enchant, int level) {
        Map<Enchantment, Integer> one = new java.util.HashMap<>();
        one.put(enchant, level);
        return addEnchant(one);
    }

    /** Adds enchantments without level checks; an enchanted book stores them. */
    public CMIItemStack addEnchant(Map<Enchantment, Integer> enchants) {
        if (enchants == null || enchants.isEmpty())
            return this;
        if (item.getType() == Material.ENCHANTED_BOOK && item.getItemMeta() instanceof EnchantmentStorageMeta) {
            EnchantmentStorageMeta meta = (EnchantmentStorageMeta) item.getItemMeta();
            for (Entry<Enchantment, Integer> one : enchants.entrySet())
                meta.addStoredEnchant(one.getKey(), one.getValue(), true);
            item.setItemMeta(meta);
            return this;
        }
        for (Entry<Enchantment, Integer> one : enchants.entrySet())
            item.addUnsafeEnchantment(one.getKey(), one.getValue());
        return this;
    }

    /** Adds attribute modifiers to the item. */
    public CMIItemStack addAttributes(List<Attribute> attributes) {
        if (attributes == null || attributes.isEmpty())
            return this;
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return this;
        for (Attribute one : attributes)
            one.apply(meta);
        item.setItemMeta(meta);
        return this;
    }

    /** Sets the unbreakable flag; null leaves it as it is. */
    public CMIItemStack setUnbreakable(Boolean unbreakable) {
        if (unbreakable == null)
            return this;
        ItemMeta meta = item.getItemMeta();
        if (meta == null)
            return this;
        meta.setUnbreakable(unbreakable);
        item.setItemMeta(meta);
        return this;
    }

    /** Applies a data tag in the game's text form, e.g. {Unbreakable:1b}; null does nothing. */
    public CMIItemStack setTag(String tag) {
        if (tag == null || tag.isEmpty())
            return this;
        try {
            ItemStack changed = Bukkit.getUnsafe().modifyItemStack(item, tag);
            if (changed != null)
                item = changed;
        } catch (Throwable e) {
            Bukkit.getLogger().warning("Could not apply item tag " + tag + ": " + e.getMessage());
        }
        return this;
    }

    /** Stores a true/false value under the key in the item's data. */
    public CMIItemStack setNbt(String key, boolean value) {
        Object changed = new CMINBT(item).setBoolean(key, value);
        if (changed instanceof ItemStack)
            item = (ItemStack) changed;
        return this;
    }

    /** Same type as the other stack, and the same data value when one was given. */
    public boolean isSimilar(ItemStack other) {
        if (other == null || other.getType() != item.getType())
            return false;
        return data == null || other.getDurability() == data;
    }

    /** The enabled enchantments that fit this item. */
    public Set<Enchantment> getValidEnchants() {
        Set<Enchantment> valid = new HashSet<Enchantment>();
        boolean book = item.getType() == Material.BOOK || item.getType() == Material.ENCHANTED_BOOK;
        for (Enchantment one : CMIEnchantment.values()) {
            if (book || one.canEnchantItem(item))
                valid.add(one);
        }
        return valid;
    }
}
