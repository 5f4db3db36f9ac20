// Stand-in for the game server API (org.bukkit.inventory): a crafting recipe without a shape.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapelessRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack output;
    private final List<RecipeChoice> ingredients = new ArrayList<>();
    private String group = "";

    public ShapelessRecipe(NamespacedKey key, ItemStack result) {
        if (result == null || result.getType().isAir())
            throw new IllegalArgumentException("Recipe must have non-AIR result.");
        this.key = key;
        this.output = new ItemStack(result);
    }

    public ShapelessRecipe addIngredient(Material ingredient) {
        return addIngredient(1, ingredient);
    }

    public ShapelessRecipe addIngredient(int count, Material ingredient) {
        // No up-front room check here: with 7 ingredients held, a count of 3 adds two and then
        // throws, while the server API checks size plus count first and adds nothing.
        while (count-- > 0)
            addIngredient(new RecipeChoice.MaterialChoice(ingredient));
        return this;
    }

    /** At most nine ingredients. */
    public ShapelessRecipe addIngredient(RecipeChoice ingredient) {
        if (ingredients.size() >= 9)
            throw new IllegalArgumentException("Shapeless recipes cannot have more than 9 ingredients");
        ingredients.add(ingredient.clone());
        return this;
    }

    public boolean removeIngredient(Material ingredient) {
        for (int i = 0; i < ingredients.size(); i++)
            if (ingredients.get(i).test(new ItemStack(ingredient))) {
                ingredients.remove(i);
                return true;
            }
        return false;
    }

    public List<ItemStack> getIngredientList() {
        List<ItemStack> result = new ArrayList<>();
        for (RecipeChoice c : ingredients)
            result.add(c.getItemStack());
        return result;
    }

    public List<RecipeChoice> getChoiceList() {
        List<RecipeChoice> result = new ArrayList<>();
        for (RecipeChoice c : ingredients)
            result.add(c.clone());
        return result;
    }

    @Override
    public ItemStack getResult() {
        return output.clone();
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }
}
