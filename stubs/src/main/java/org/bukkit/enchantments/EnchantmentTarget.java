// Stand-in for the game server API (org.bukkit.enchantments): which items an enchantment fits.
package org.bukkit.enchantments;

import org.bukkit.Material;

public enum EnchantmentTarget {
    ARMOR,
    ARMOR_FEET,
    ARMOR_LEGS,
    ARMOR_TORSO,
    ARMOR_HEAD,
    WEAPON,
    TOOL,
    BOW,
    FISHING_ROD,
    BREAKABLE,
    WEARABLE,
    TRIDENT,
    CROSSBOW,
    MACE,
    VANISHABLE;

    public boolean includes(Material item) {
        if (item == null)
            return false;
        String n = item.name();
        switch (this) {
        case ARMOR:
            return ARMOR_FEET.includes(item) || ARMOR_LEGS.includes(item) || ARMOR_TORSO.includes(item) || ARMOR_HEAD.includes(item);
        case ARMOR_FEET:
            return n.endsWith("_BOOTS");
        case ARMOR_LEGS:
            return n.endsWith("_LEGGINGS");
        case ARMOR_TORSO:
            return n.endsWith("_CHESTPLATE");
        case ARMOR_HEAD:
            return n.endsWith("_HELMET");
        case WEAPON:
            // Matching by name suffix counts axes as weapons here, while Bukkit's WEAPON covers
            // swords only.
            return n.endsWith("_SWORD") || n.endsWith("_AXE");
        case TOOL:
            return n.endsWith("_SHOVEL") || n.endsWith("_PICKAXE") || n.endsWith("_AXE") || n.endsWith("_HOE");
        case BOW:
            return item == Material.BOW;
        case FISHING_ROD:
            return item == Material.FISHING_ROD;
        case BREAKABLE:
            return item.getMaxDurability() > 0 && item.getMaxStackSize() == 1;
        case WEARABLE:
            return ARMOR.includes(item) || item == Material.ELYTRA || item == Material.CARVED_PUMPKIN || item == Material.PLAYER_HEAD
                || n.endsWith("_SKULL") || n.endsWith("_HEAD");
        case TRIDENT:
            return item == Material.TRIDENT;
        case CROSSBOW:
            return item == Material.CROSSBOW;
        case MACE:
            return item == Material.MACE;
        case VANISHABLE:
            return BREAKABLE.includes(item) || WEARABLE.includes(item) || item == Material.COMPASS;
        default:
            return false;
        }
    }
}
