// Stand-in for the game server API (org.bukkit.inventory): a recipe.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
