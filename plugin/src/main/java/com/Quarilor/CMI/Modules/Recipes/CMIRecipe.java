package com.Quarilor.CMI.Modules.Recipes;

import com.Quarilor.CMI.Modules.Recipes.RecipeManager.CMIRecipeType;

import java.util.HashMap;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

/**
 * One custom recipe: its number, kind, result, the ingredients by grid place (1 to 9, row by
 * row, null where empty; a furnace recipe has its input as 1) and the recipe the server uses.
 */
public class CMIRecipe {

    private final int id;
    private final CMIRecipeType type;
    private final ItemStack result;
    private final HashMap<Integer, ItemStack> ingridients;
    private final Recipe recipe;
    private final NamespacedKey key;

    public CMIRecipe(int id, CMIRecipeType type, ItemStack result, HashMap<Integer, ItemStack> ingridients, Recipe recipe, NamespacedKey key) {
	this.id = id;
	this.type = type;
	this.result = result;
	this.ingridients = ingridients;
	this.recipe = recipe;
	this.key = key;
    }

    public int getIdentificator() {
	return id;
    }

    public CMIRecipeType getType() {
	return type;
    }

    public ItemStack getResult() {
	return result;
    }

    public HashMap<Integer, ItemStack> getIngridients() {
	return ingridients;
    }

    /** The recipe as the server knows it. */
    public Recipe getRecipe() {
	return recipe;
    }

    public NamespacedKey getKey() {
	return key;
    }
}
