// Replacement of the maker's library: the kinds of recipes the game has.
package net.Quarilor.CMILib.Recipes;

import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;

/**
 * Kinds of recipes, named after the server's recipe classes without "Recipe" (a FurnaceRecipe is
 * Furnace).
 */
public enum CMIRecipeType {
    Shaped, Shapeless, Furnace, Blasting, Smoking, Campfire, Stonecutting, Smithing, Unknown;

    /** The kind of the recipe; Unknown for null and kinds not listed. */
    public static CMIRecipeType getByRecipe(Recipe recipe) {
        if (recipe instanceof ShapedRecipe)
            return Shaped;
        if (recipe instanceof ShapelessRecipe)
            return Shapeless;
        if (recipe == null)
            return Unknown;
        String name = recipe.getClass().getSimpleName().replace("Recipe", "");
        for (CMIRecipeType one : values()) {
            if (one.name().equalsIgnoreCase(name))
                return one;
        }
        return Unknown;
    }
}
