/*
 * Criteria by which an item search compares a searched stack with a found one. getByName looks a
 * criterion up without regard to case, getFromString infers which criteria a serialized item
 * names, and matches applies one criterion to a pair of stacks.
 */
package com.Quarilor.CMI.Modules.Search;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * What must agree for a found item to count as the searched one.
 */
public enum ItemSearchCriteria {
    MATERIAL, AMOUNT, DURABILITY, NAME, LORE, ENCHANT;

    /**
     * Null and unknown names give null instead of throwing the way valueOf does.
     */
    public static ItemSearchCriteria getByName(String name) {
        if (name == null)
            return null;
        for (ItemSearchCriteria one : values()) {
            if (one.name().equalsIgnoreCase(name))
                return one;
        }
        return null;
    }

    /**
     * The criteria an item written in text form (type[:data];amount;n{name};l{lore};e{enchants})
     * spells out.
     */
    public static Set<ItemSearchCriteria> getFromString(String serialized) {
        // Keeps insertion order, so the criteria come out in the order the string names them;
        // MATERIAL is never added here.
        Set<ItemSearchCriteria> set = new LinkedHashSet<>();
        if (serialized == null)
            return set;
        String[] parts = serialized.split(";");
        // A colon in the first part means a data value unless braces are present: "stone:1;5;n{x}"
        // gives DURABILITY, then AMOUNT from "5", then NAME.
        if (parts.length > 0 && parts[0].contains(":") && !parts[0].contains("{"))
            set.add(DURABILITY);
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            if (part.startsWith("n{"))
                set.add(NAME);
            else if (part.startsWith("l{"))
                set.add(LORE);
            else if (part.startsWith("e{"))
                set.add(ENCHANT);
            else if (part.matches("\\d+"))
                set.add(AMOUNT);
        }
        return set;
    }

    /**
     * Whether the found item agrees with the searched one in this respect.
     */
    @SuppressWarnings("deprecation")
    public boolean matches(ItemStack searched, ItemStack found) {
        // Either meta may be null; the name and lore checks treat a missing meta like an absent
        // name or lore.
        ItemMeta searchedMeta = searched.getItemMeta();
        ItemMeta foundMeta = found.getItemMeta();
        switch (this) {
        case MATERIAL:
            return searched.getType() == found.getType();
        case AMOUNT:
            // The found stack needs at least the searched amount: searching for 16 matches a stack
            // of 64 but not a stack of 8.
            return found.getAmount() >= searched.getAmount();
        case DURABILITY:
            return searched.getDurability() == found.getDurability();
        case NAME:
            // Two items without display names match each other, but a named item never matches an
            // unnamed one.
            return Objects.equals(searchedMeta != null && searchedMeta.hasDisplayName() ? searchedMeta.getDisplayName() : null, foundMeta != null && foundMeta.hasDisplayName() ? foundMeta.getDisplayName() : null);
        case LORE:
            return Objects.equals(searchedMeta != null && searchedMeta.hasLore() ? searchedMeta.getLore() : null, foundMeta != null && foundMeta.hasLore() ? foundMeta.getLore() : null);
        case ENCHANT:
            Map<?, Integer> wanted = searched.getEnchantments();
            Map<?, Integer> has = found.getEnchantments();
            // Every searched enchantment must be on the found item at the same or a higher level;
            // extra enchantments are ignored, and a search with no enchantments passes.
            for (Map.Entry<?, Integer> one : wanted.entrySet()) {
                Integer level = has.get(one.getKey());
                if (level == null || level < one.getValue())
                    return false;
            }
            return true;
        default:
            return false;
        }
    }
}
