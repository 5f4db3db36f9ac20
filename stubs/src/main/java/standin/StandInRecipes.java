// Stand-in for the game server: the game's own recipes (a part of them) and matching a crafting grid against recipes.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;

/**
 * The recipes a new server knows: the storage blocks (nine of a kind make a block, a block gives
 * nine back), a few tools and a few furnace recipes. Crafting grids are matched the way the game
 * does: a shaped recipe anywhere in the grid (also mirrored), a shapeless one in any order.
 */
final class StandInRecipes {

    private StandInRecipes() {
    }

    /** Part and block pairs: nine parts make the block, the block gives nine parts. */
    private static final String[][] STORAGE = { { "IRON_INGOT", "IRON_BLOCK" }, { "GOLD_INGOT", "GOLD_BLOCK" },
        { "DIAMOND", "DIAMOND_BLOCK" }, { "EMERALD", "EMERALD_BLOCK" }, { "LAPIS_LAZULI", "LAPIS_BLOCK" },
        { "REDSTONE", "REDSTONE_BLOCK" }, { "COAL", "COAL_BLOCK" }, { "COPPER_INGOT", "COPPER_BLOCK" },
        { "NETHERITE_INGOT", "NETHERITE_BLOCK" }, { "RAW_IRON", "RAW_IRON_BLOCK" }, { "RAW_GOLD", "RAW_GOLD_BLOCK" },
        { "RAW_COPPER", "RAW_COPPER_BLOCK" }, { "IRON_NUGGET", "IRON_INGOT" }, { "GOLD_NUGGET", "GOLD_INGOT" },
        { "SLIME_BALL", "SLIME_BLOCK" }, { "BONE_MEAL", "BONE_BLOCK" }, { "DRIED_KELP", "DRIED_KELP_BLOCK" },
        { "WHEAT", "HAY_BLOCK" } };

    static void addVanilla(StandInServer server) {
        for (String[] one : STORAGE) {
            Material part = Material.getMaterial(one[0]);
            Material block = Material.getMaterial(one[1]);
            if (part == null || block == null)
                continue;
            ShapedRecipe up = new ShapedRecipe(NamespacedKey.minecraft(key(block) + (block.name().endsWith("_INGOT") ? "_from_nuggets" : "")), new ItemStack(block));
            up.shape("###", "###", "###");
            up.setIngredient('#', part);
            server.addRecipe(up);
            ShapelessRecipe down = new ShapelessRecipe(NamespacedKey.minecraft(key(part) + "_from_" + key(block)), new ItemStack(part, 9));
            down.addIngredient(block);
            server.addRecipe(down);
        }
        // Each ingredient here is one fixed material, unlike the game, where the planks, stick and
        // crafting table recipes accept any fitting log or planks through item tags and the torch
        // also takes charcoal. Likewise, the furnace recipes below are narrower: the game smelts
        // red sand to glass too and turns any burnable log into charcoal.
        shaped(server, "oak_planks", new ItemStack(Material.OAK_PLANKS, 4), new String[] { "#" }, '#', Material.OAK_LOG);
        shaped(server, "stick", new ItemStack(Material.STICK, 4), new String[] { "#", "#" }, '#', Material.OAK_PLANKS);
        shaped(server, "crafting_table", new ItemStack(Material.CRAFTING_TABLE), new String[] { "##", "##" }, '#', Material.OAK_PLANKS);
        shaped(server, "torch", new ItemStack(Material.TORCH, 4), new String[] { "C", "S" }, 'C', Material.COAL, 'S', Material.STICK);
        shaped(server, "diamond_sword", new ItemStack(Material.DIAMOND_SWORD), new String[] { "D", "D", "S" }, 'D', Material.DIAMOND, 'S', Material.STICK);
        shaped(server, "iron_pickaxe", new ItemStack(Material.IRON_PICKAXE), new String[] { "III", " S ", " S " }, 'I', Material.IRON_INGOT, 'S', Material.STICK);
        server.addRecipe(new FurnaceRecipe(NamespacedKey.minecraft("iron_ingot_from_smelting_raw_iron"), new ItemStack(Material.IRON_INGOT), Material.RAW_IRON, 0.7f, 200));
        server.addRecipe(new FurnaceRecipe(NamespacedKey.minecraft("glass"), new ItemStack(Material.GLASS), Material.SAND, 0.1f, 200));
        server.addRecipe(new FurnaceRecipe(NamespacedKey.minecraft("charcoal"), new ItemStack(Material.CHARCOAL), Material.OAK_LOG, 0.15f, 200));
    }

    private static String key(Material m) {
        return m.name().toLowerCase(Locale.ROOT);
    }

    private static void shaped(StandInServer server, String key, ItemStack result, String[] shape, Object... ingredients) {
        if (result.getType() == null)
            return;
        ShapedRecipe r = new ShapedRecipe(NamespacedKey.minecraft(key), result);
        r.shape(shape);
        for (int i = 0; i + 1 < ingredients.length; i += 2)
            r.setIngredient((Character) ingredients[i], (Material) ingredients[i + 1]);
        server.addRecipe(r);
    }

    /**
     * The first recipe the grid makes; the grid is 4 (2 by 2) or 9 (3 by 3) slots, row by row,
     * null or air for empty ones. Null when none fits.
     */
    static Recipe match(List<Recipe> recipes, ItemStack[] matrix) {
        int width = matrix.length == 4 ? 2 : 3;
        for (Recipe one : recipes) {
            if (one instanceof ShapedRecipe && matchesShaped((ShapedRecipe) one, matrix, width))
                return one;
            if (one instanceof ShapelessRecipe && matchesShapeless((ShapelessRecipe) one, matrix))
                return one;
        }
        return null;
    }

    private static boolean empty(ItemStack item) {
        return item == null || item.getType().isAir() || item.getAmount() <= 0;
    }

    private static boolean matchesShaped(ShapedRecipe recipe, ItemStack[] matrix, int width) {
        String[] shape = recipe.getShape();
        if (shape.length == 0)
            return false;
        int rows = shape.length;
        int cols = shape[0].length();
        int height = matrix.length / width;
        if (rows > height || cols > width)
            return false;
        java.util.Map<Character, RecipeChoice> choices = recipe.getChoiceMap();
        for (int top = 0; top + rows <= height; top++)
            for (int left = 0; left + cols <= width; left++)
                for (boolean mirror : new boolean[] { false, true })
                    if (fits(shape, choices, matrix, width, height, top, left, mirror))
                        return true;
        return false;
    }

    private static boolean fits(String[] shape, java.util.Map<Character, RecipeChoice> choices, ItemStack[] matrix, int width, int height, int top,
        int left, boolean mirror) {
        int rows = shape.length;
        int cols = shape[0].length();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                ItemStack item = matrix[y * width + x];
                boolean inside = y >= top && y < top + rows && x >= left && x < left + cols;
                char c = ' ';
                if (inside) {
                    int sx = mirror ? cols - 1 - (x - left) : x - left;
                    c = shape[y - top].charAt(sx);
                }
                RecipeChoice choice = c == ' ' ? null : choices.get(c);
                if (choice == null) {
                    if (!empty(item))
                        return false;
                } else if (empty(item) || !choice.test(item))
                    return false;
            }
        }
        return true;
    }

    private static boolean matchesShapeless(ShapelessRecipe recipe, ItemStack[] matrix) {
        List<ItemStack> items = new ArrayList<>();
        for (ItemStack one : matrix)
            if (!empty(one))
                items.add(one);
        List<RecipeChoice> choices = recipe.getChoiceList();
        if (items.size() != choices.size())
            return false;
        return assign(choices, items, 0, new boolean[items.size()]);
    }

    /** Whether each choice from the index on gets its own item. */
    private static boolean assign(List<RecipeChoice> choices, List<ItemStack> items, int index, boolean[] used) {
        if (index == choices.size())
            return true;
        for (int i = 0; i < items.size(); i++) {
            if (used[i] || !choices.get(index).test(items.get(i)))
                continue;
            used[i] = true;
            if (assign(choices, items, index + 1, used))
                return true;
            used[i] = false;
        }
        return false;
    }
}
