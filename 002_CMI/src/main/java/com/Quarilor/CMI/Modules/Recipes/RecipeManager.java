package com.Quarilor.CMI.Modules.Recipes;

import com.Quarilor.CMI.CMI;

import java.io.File;
import java.util.List;

import net.Quarilor.CMILib.Items.CMIItemSerializer;
import net.Quarilor.CMILib.Items.CMIItemStack;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;

/**
 * Custom crafting recipes from Saves/CustomRecipes.yml, added to the server on start. Each has a
 * Type (Shaped or Shapeless), a Result (an item in text form) and for shaped ones a Shape of up to
 * three rows with Ingredients naming the material of each letter, for shapeless ones an
 * Ingredients list of materials.
 */
public class RecipeManager {

    private final CMI plugin;

    public RecipeManager(CMI plugin) {
        this.plugin = plugin;
    }

    public void load() {
        File file = new File(plugin.getDataFolder(), "Saves" + File.separator + "CustomRecipes.yml");
        if (!file.isFile())
            return;
        ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection("Recipes");
        if (section == null)
            return;
        int count = 0;
        for (String name : section.getKeys(false)) {
            ConfigurationSection one = section.getConfigurationSection(name);
            if (one == null)
                continue;
            try {
                CMIItemStack result = CMIItemSerializer.deserialize(one.getString("Result", ""));
                if (result == null || result.getItemStack() == null) {
                    plugin.consoleMessage("&cRecipe " + name + " has no valid result");
                    continue;
                }
                ItemStack item = result.getItemStack();
                NamespacedKey key = new NamespacedKey(plugin, name.toLowerCase());
                if (one.getString("Type", "Shaped").equalsIgnoreCase("Shapeless")) {
                    ShapelessRecipe recipe = new ShapelessRecipe(key, item);
                    for (String ingredient : one.getStringList("Ingredients"))
                        recipe.addIngredient(material(ingredient));
                    Bukkit.addRecipe(recipe);
                } else {
                    ShapedRecipe recipe = new ShapedRecipe(key, item);
                    List<String> shape = one.getStringList("Shape");
                    recipe.shape(shape.toArray(new String[0]));
                    ConfigurationSection ingredients = one.getConfigurationSection("Ingredients");
                    if (ingredients != null)
                        for (String letter : ingredients.getKeys(false))
                            recipe.setIngredient(letter.charAt(0), material(ingredients.getString(letter)));
                    Bukkit.addRecipe(recipe);
                }
                count++;
            } catch (Exception e) {
                plugin.consoleMessage("&cRecipe " + name + " could not be added: " + e.getMessage());
            }
        }
        plugin.consoleMessage("&3Loaded &6" + count + " &3custom recipes");
    }

    private static Material material(String name) {
        Material material = name == null ? null : Material.matchMaterial(name);
        if (material == null)
            throw new IllegalArgumentException("unknown material " + name);
        return material;
    }
}
