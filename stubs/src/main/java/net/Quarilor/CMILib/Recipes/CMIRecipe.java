// Replacement of the maker's library: reading what a recipe of the server takes.
package net.Quarilor.CMILib.Recipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.inventory.CookingRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;

/**
 * Helpers for the server's recipes.
 */
public class CMIRecipe {

    /**
     * The items a recipe takes, one entry a filled grid slot: a shaped recipe row by row (its empty
     * places left out), a shapeless one in its order, a furnace-like one its single input.
     */
    public static List<ItemStack> getIngredientsList(Recipe recipe) {
        List<ItemStack> list = new ArrayList<ItemStack>();
        if (recipe instanceof ShapedRecipe) {
            ShapedRecipe shaped = (ShapedRecipe) recipe;
            Map<Character, RecipeChoice> choices = shaped.getChoiceMap();
            for (String row : shaped.getShape()) {
                for (char c : row.toCharArray()) {
                    RecipeChoice choice = choices.get(c);
                    if (choice != null)
                        list.add(choice.getItemStack());
                }
            }
        } else if (recipe instanceof ShapelessRecipe) {
            for (RecipeChoice one : ((ShapelessRecipe) recipe).getChoiceList())
                list.add(one.getItemStack());
        } else if (recipe instanceof CookingRecipe) {
            list.add(((CookingRecipe<?>) recipe).getInput());
        }
        return list;
    }

    /**
     * The recipe's grid as nine places row by row (null where empty); a shaped recipe keeps its
     * shape from the top left corner, other kinds fill the places in order.
     */
    public static ItemStack[] getGrid(Recipe recipe) {
        ItemStack[] grid = new ItemStack[9];
        if (recipe instanceof ShapedRecipe) {
            ShapedRecipe shaped = (ShapedRecipe) recipe;
            Map<Character, RecipeChoice> choices = shaped.getChoiceMap();
            String[] shape = shaped.getShape();
            for (int y = 0; y < shape.length && y < 3; y++)
                for (int x = 0; x < shape[y].length() && x < 3; x++) {
                    RecipeChoice choice = choices.get(shape[y].charAt(x));
                    grid[y * 3 + x] = choice == null ? null : choice.getItemStack();
                }
            return grid;
        }
        List<ItemStack> list = getIngredientsList(recipe);
        for (int i = 0; i < list.size() && i < 9; i++)
            grid[i] = list.get(i);
        return grid;
    }
}
