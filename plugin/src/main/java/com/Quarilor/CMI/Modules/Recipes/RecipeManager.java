package com.Quarilor.CMI.Modules.Recipes;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.Items.CMIItemSerializer;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;

/**
 * Custom recipes, kept in Saves/CustomRecipes.yml and added to the server on start. Under
 * Recipes.[number] each has a Type (Shaped, Shapeless or Furnace), a Result and Ingredients by grid
 * place 1 to 9 (row by row; a furnace recipe has its input as 1), items in their text form; a
 * furnace recipe also has Experience and CookingTime (ticks). A shaped recipe may also be written
 * as a Shape of up to three rows with Ingredients naming the material of each letter.
 *
 * Also shows recipes in a window: the 3 by 3 grid at the left, the result at the right, one recipe
 * a page.
 */
public class RecipeManager {

    /**
     * The kinds of custom recipes.
     */
    public enum CMIRecipeType {
	Shaped, Shapeless, Furnace;

	/** The kind by name, ignoring case; null when there is none. */
	public static CMIRecipeType getByName(String name) {
	    for (CMIRecipeType one : values()) {
		if (one.name().equalsIgnoreCase(name))
		    return one;
	    }
	    return null;
	}
    }

    private static final String fileName = "CustomRecipes.yml";
    /** The grid places 1 to 9 in a recipe window of five rows. */
    private static final List<Integer> gridSlots = Arrays.asList(10, 11, 12, 19, 20, 21, 28, 29, 30);

    private final CMI plugin;
    private final TreeMap<Integer, CMIRecipe> recipes = new TreeMap<Integer, CMIRecipe>();

    public RecipeManager(CMI plugin) {
	this.plugin = plugin;
    }

    private File getFile() {
	return new File(plugin.getDataFolder(), "Saves" + File.separator + fileName);
    }

    /**
     * Reads the saved recipes and adds each to the server (again after a reload).
     */
    public void load() {
	for (CMIRecipe one : recipes.values())
	    Bukkit.removeRecipe(one.getKey());
	recipes.clear();
	File file = getFile();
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
		CMIRecipeType type = CMIRecipeType.getByName(one.getString("Type", "Shaped"));
		if (type == null)
		    throw new IllegalArgumentException("unknown type " + one.getString("Type"));
		CMIItemStack result = CMIItemSerializer.deserialize(one.getString("Result", ""));
		if (result == null || result.getItemStack() == null || result.getItemStack().getType().isAir())
		    throw new IllegalArgumentException("no valid result");
		HashMap<Integer, ItemStack> ingredients = readIngredients(one);
		FurnaceTempData data = new FurnaceTempData((float) one.getDouble("Experience", 0D), one.getInt("CookingTime", 200));
		Integer id = null;
		try {
		    id = Integer.parseInt(name);
		} catch (NumberFormatException e) {
		}
		if (id == null || recipes.containsKey(id))
		    id = nextId();
		register(id, type, result.getItemStack(), ingredients, data);
		count++;
	    } catch (Exception e) {
		plugin.consoleMessage("&cRecipe " + name + " could not be added: " + e.getMessage());
	    }
	}
	plugin.consoleMessage("&3Loaded &6" + count + " &3custom recipes");
    }

    private static HashMap<Integer, ItemStack> readIngredients(ConfigurationSection one) {
	HashMap<Integer, ItemStack> ingredients = new HashMap<Integer, ItemStack>();
	List<String> shape = one.getStringList("Shape");
	ConfigurationSection ing = one.getConfigurationSection("Ingredients");
	if (!shape.isEmpty()) {
	    // Letters of the shape name materials under Ingredients
	    for (int y = 0; y < shape.size() && y < 3; y++)
		for (int x = 0; x < shape.get(y).length() && x < 3; x++) {
		    String letter = String.valueOf(shape.get(y).charAt(x));
		    if (ing == null || !ing.isString(letter))
			continue;
		    ingredients.put(y * 3 + x + 1, item(ing.getString(letter)));
		}
	    return ingredients;
	}
	if (ing != null) {
	    for (String place : ing.getKeys(false))
		ingredients.put(Integer.parseInt(place), item(ing.getString(place)));
	    return ingredients;
	}
	// A plain list of materials, as shapeless recipes may be written
	int place = 1;
	for (String name : one.getStringList("Ingredients"))
	    ingredients.put(place++, item(name));
	return ingredients;
    }

    private static ItemStack item(String text) {
	CMIItemStack item = CMIItemSerializer.deserialize(text);
	if (item == null || item.getItemStack() == null || item.getItemStack().getType().isAir())
	    throw new IllegalArgumentException("unknown item " + text);
	return item.getItemStack();
    }

    private int nextId() {
	return recipes.isEmpty() ? 1 : recipes.lastKey() + 1;
    }

    /** Builds the server's recipe and adds it; throws when the ingredients don't make one. */
    private CMIRecipe register(int id, CMIRecipeType type, ItemStack result, HashMap<Integer, ItemStack> ingredients, FurnaceTempData data) {
	NamespacedKey key = new NamespacedKey(plugin, "cmi_recipe_" + id);
	Recipe recipe;
	switch (type) {
	case Furnace:
	    ItemStack input = ingredients.get(1);
	    if (input == null)
		throw new IllegalArgumentException("no input");
	    recipe = new FurnaceRecipe(key, result, input.getType(), data == null ? 0F : data.getExp(), data == null ? 200 : data.getCookingTime());
	    break;
	case Shapeless:
	    ShapelessRecipe shapeless = new ShapelessRecipe(key, result);
	    for (int place = 1; place <= 9; place++)
		if (ingredients.get(place) != null)
		    shapeless.addIngredient(choice(ingredients.get(place)));
	    if (shapeless.getChoiceList().isEmpty())
		throw new IllegalArgumentException("no ingredients");
	    recipe = shapeless;
	    break;
	default:
	    recipe = shaped(key, result, ingredients);
	    break;
	}
	Bukkit.removeRecipe(key);
	Bukkit.addRecipe(recipe);
	CMIRecipe cRecipe = new CMIRecipe(id, type, result, ingredients, recipe, key);
	recipes.put(id, cRecipe);
	return cRecipe;
    }

    /** The smallest rectangle that holds the filled places, one letter per different item. */
    private static ShapedRecipe shaped(NamespacedKey key, ItemStack result, HashMap<Integer, ItemStack> ingredients) {
	int top = 3, bottom = -1, left = 3, right = -1;
	for (int place = 1; place <= 9; place++) {
	    if (ingredients.get(place) == null)
		continue;
	    int y = (place - 1) / 3, x = (place - 1) % 3;
	    top = Math.min(top, y);
	    bottom = Math.max(bottom, y);
	    left = Math.min(left, x);
	    right = Math.max(right, x);
	}
	if (bottom < 0)
	    throw new IllegalArgumentException("no ingredients");
	List<ItemStack> kinds = new ArrayList<ItemStack>();
	String[] rows = new String[bottom - top + 1];
	for (int y = top; y <= bottom; y++) {
	    StringBuilder row = new StringBuilder();
	    for (int x = left; x <= right; x++) {
		ItemStack one = ingredients.get(y * 3 + x + 1);
		if (one == null) {
		    row.append(' ');
		    continue;
		}
		int index = -1;
		for (int k = 0; k < kinds.size(); k++)
		    if (kinds.get(k).isSimilar(one))
			index = k;
		if (index < 0) {
		    kinds.add(one);
		    index = kinds.size() - 1;
		}
		row.append((char) ('a' + index));
	    }
	    rows[y - top] = row.toString();
	}
	ShapedRecipe recipe = new ShapedRecipe(key, result);
	recipe.shape(rows);
	for (int k = 0; k < kinds.size(); k++)
	    recipe.setIngredient((char) ('a' + k), choice(kinds.get(k)));
	return recipe;
    }

    /** An item with a name, lore or other data must match exactly; a plain one by its material. */
    private static RecipeChoice choice(ItemStack item) {
	if (item.hasItemMeta()) {
	    ItemStack one = item.clone();
	    one.setAmount(1);
	    return new RecipeChoice.ExactChoice(one);
	}
	return new RecipeChoice.MaterialChoice(item.getType());
    }

    /**
     * Adds a new recipe made of the ingredients by grid place and saves it; null when they don't
     * make a recipe.
     */
    public CMIRecipe addRecipe(CMIRecipeType type, ItemStack result, HashMap<Integer, ItemStack> ingredients, FurnaceTempData data) {
	HashMap<Integer, ItemStack> copy = new HashMap<Integer, ItemStack>();
	for (Map.Entry<Integer, ItemStack> one : ingredients.entrySet()) {
	    if (one.getValue() == null || one.getValue().getType().isAir())
		continue;
	    ItemStack item = one.getValue().clone();
	    item.setAmount(1);
	    copy.put(one.getKey(), item);
	}
	CMIRecipe recipe;
	try {
	    recipe = register(nextId(), type, result.clone(), copy, data);
	} catch (IllegalArgumentException e) {
	    return null;
	}
	save();
	return recipe;
    }

    /**
     * Takes the recipe out of the list and the server, and saves.
     */
    public boolean removeRecipe(CMIRecipe recipe) {
	if (recipe == null || recipes.remove(recipe.getIdentificator()) == null)
	    return false;
	Bukkit.removeRecipe(recipe.getKey());
	save();
	return true;
    }

    public CMIRecipe getById(Integer id) {
	return id == null ? null : recipes.get(id);
    }

    public Collection<CMIRecipe> getRecipes() {
	return recipes.values();
    }

    /** Writes every recipe to the file. */
    public void save() {
	YamlConfiguration cfg = new YamlConfiguration();
	for (CMIRecipe one : recipes.values()) {
	    String path = "Recipes." + one.getIdentificator() + ".";
	    cfg.set(path + "Type", one.getType().name());
	    cfg.set(path + "Result", CMIItemSerializer.serialize(one.getResult()));
	    for (Map.Entry<Integer, ItemStack> ing : one.getIngridients().entrySet())
		cfg.set(path + "Ingredients." + ing.getKey(), CMIItemSerializer.serialize(ing.getValue()));
	    if (one.getRecipe() instanceof FurnaceRecipe) {
		cfg.set(path + "Experience", (double) ((FurnaceRecipe) one.getRecipe()).getExperience());
		cfg.set(path + "CookingTime", ((FurnaceRecipe) one.getRecipe()).getCookingTime());
	    }
	}
	try {
	    File file = getFile();
	    file.getParentFile().mkdirs();
	    cfg.save(file);
	} catch (IOException e) {
	    plugin.consoleMessage("&cCould not save " + fileName + ": " + e.getMessage());
	}
    }

    /** The items a recipe takes, one entry a filled grid place. */
    public List<ItemStack> getIngredientsList(Recipe recipe) {
	return net.Quarilor.CMILib.Recipes.CMIRecipe.getIngredientsList(recipe);
    }

    /** The window slots of the grid places 1 to 9 (furnace recipes use one slot instead). */
    public List<Integer> getGUIRecipeIngridientsSlots(CMIRecipeType type) {
	return gridSlots;
    }

    public int getGUIRecipeResultSlot() {
	return 24;
    }

    /** The window slot of a furnace recipe's input. */
    public int getGUIRecipeFurnacetSlot() {
	return 20;
    }

    /**
     * Shows the recipes that make the item, one a page (only the custom ones when asked); tells the
     * player when there are none.
     */
    public Boolean openRecipeUI(Player player, CMIItemStack item, int page, boolean custom) {
	List<Recipe> list = new ArrayList<Recipe>();
	if (custom) {
	    for (CMIRecipe one : recipes.values())
		if (one.getResult().getType() == item.getItemStack().getType())
		    list.add(one.getRecipe());
	} else
	    list.addAll(item.getRecipesFor());
	return show(player, list, page, "cmi recipe " + item.getCMIType().name().toLowerCase() + (custom ? " -c" : ""));
    }

    /**
     * Shows the custom recipes, one a page.
     */
    public Boolean openOnlyCustomRecipeUI(Player player, int page) {
	List<Recipe> list = new ArrayList<Recipe>();
	for (CMIRecipe one : recipes.values())
	    list.add(one.getRecipe());
	return show(player, list, page, "cmi recipe -c");
    }

    private Boolean show(Player player, List<Recipe> list, int page, String command) {
	if (list.isEmpty()) {
	    CMILC.info("recipe", player, "noRecipes");
	    return null;
	}
	int total = list.size();
	if (page > total)
	    page = total;
	if (page < 1)
	    page = 1;
	Recipe recipe = list.get(page - 1);
	net.Quarilor.CMILib.Recipes.CMIRecipeType type = net.Quarilor.CMILib.Recipes.CMIRecipeType.getByRecipe(recipe);

	CMIGui gui = new CMIGui(player);
	gui.setTitle(CMILC.getIM("recipe", "type", "[type]", CMILC.getIM("recipe", "types." + type.toString())) + CMILC.getIM("recipe", "page", "[current]", page, "[total]", total));
	gui.setInvSize(GUIManager.GUIRows.r5);
	gui.addLock(GUIManager.InvType.Gui);
	gui.addLock(GUIManager.InvType.Main);

	if (recipe instanceof org.bukkit.inventory.CookingRecipe) {
	    gui.addButton(new CMIGuiButton(getGUIRecipeFurnacetSlot(), Material.AIR).setItem(((org.bukkit.inventory.CookingRecipe<?>) recipe).getInput()));
	} else {
	    ItemStack[] grid = net.Quarilor.CMILib.Recipes.CMIRecipe.getGrid(recipe);
	    for (int i = 0; i < 9; i++)
		if (grid[i] != null)
		    gui.addButton(new CMIGuiButton(gridSlots.get(i), Material.AIR).setItem(grid[i]));
	}
	gui.addButton(new CMIGuiButton(getGUIRecipeResultSlot(), Material.AIR).setItem(recipe.getResult()));

	if (page > 1)
	    gui.addButton(new CMIGuiButton(36, CMIMaterial.OAK_FENCE, LC.info_PrevPage.getLocale()).addCommand(command + " -p:" + (page - 1)));
	if (page < total)
	    gui.addButton(new CMIGuiButton(44, CMIMaterial.LADDER, LC.info_NextPage.getLocale()).addCommand(command + " -p:" + (page + 1)));
	gui.fillEmptyButtons();
	gui.open();
	return true;
    }
}
