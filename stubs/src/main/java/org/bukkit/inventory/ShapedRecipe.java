// Stand-in for the game server API (org.bukkit.inventory): a crafting recipe with a shape.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Keyed;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;

public class ShapedRecipe implements Recipe, Keyed {
    private final NamespacedKey key;
    private final ItemStack output;
    private String[] rows;
    private Map<Character, RecipeChoice> ingredients = new HashMap<>();
    private String group = "";

    public ShapedRecipe(NamespacedKey key, ItemStack result) {
        if (result == null || result.getType().isAir())
            throw new IllegalArgumentException("Recipe must have non-AIR result.");
        this.key = key;
        this.output = new ItemStack(result);
    }

    /**
     * Sets the shape: one to three rows of one to three characters; each character stands for an ingredient (a space
     * for an empty slot). Ingredients set before and still used by the new shape are kept.
     */
    public ShapedRecipe shape(String... shape) {
        if (shape == null || shape.length < 1 || shape.length > 3)
            throw new IllegalArgumentException("Crafting recipes should be 1, 2 or 3 rows, not " + (shape == null ? 0 : shape.length));
        int lastLen = -1;
        for (String row : shape) {
            if (row == null || row.length() < 1 || row.length() > 3)
                throw new IllegalArgumentException("Crafting rows should be 1, 2, or 3 characters, not " + (row == null ? 0 : row.length()));
            if (lastLen != -1 && lastLen != row.length())
                throw new IllegalArgumentException("Crafting recipes must be rectangular");
            lastLen = row.length();
        }
        this.rows = shape.clone();
        Map<Character, RecipeChoice> newIngredients = new HashMap<>();
        for (String row : shape)
            for (char c : row.toCharArray())
                newIngredients.put(c, ingredients.get(c));
        newIngredients.remove(' ');
        this.ingredients = newIngredients;
        return this;
    }

    public ShapedRecipe setIngredient(char key, Material ingredient) {
        return setIngredient(key, new RecipeChoice.MaterialChoice(ingredient));
    }

    public ShapedRecipe setIngredient(char key, RecipeChoice ingredient) {
        if (!ingredients.containsKey(key))
            throw new IllegalArgumentException("Symbol does not appear in the shape:" + key);
        ingredients.put(key, ingredient);
        return this;
    }

    /** Ingredient per shape character, as items (null for unset ones). */
    public Map<Character, ItemStack> getIngredientMap() {
        Map<Character, ItemStack> result = new LinkedHashMap<>();
        for (Map.Entry<Character, RecipeChoice> e : ingredients.entrySet())
            result.put(e.getKey(), e.getValue() == null ? null : e.getValue().getItemStack());
        return result;
    }

    public Map<Character, RecipeChoice> getChoiceMap() {
        Map<Character, RecipeChoice> result = new LinkedHashMap<>();
        for (Map.Entry<Character, RecipeChoice> e : ingredients.entrySet())
            result.put(e.getKey(), e.getValue() == null ? null : e.getValue().clone());
        return result;
    }

    public String[] getShape() {
        // Before shape has been called this stub gives an empty array, whereas the real class
        // holds no rows yet and its getShape throws.
        return rows == null ? new String[0] : rows.clone();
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
