/*
 * openExtractor builds a three-row window with slot 11 open for the player's item and slot 15 as
 * the button. A first click runs inform, which checks the item, prints its cost and chances and
 * remembers a copy; a second click with an equal item runs scavenge. scavenge takes payment,
 * removes one recipe's worth from the slot, rolls for breaking and then adds ingredients and
 * enchanted books to the player's inventory. getRecipe, getCost and getBreakChance serve both
 * steps, so the numbers shown match the ones used. loadConfig fills the price and chance fields at
 * construction and can be called again to reread them.
 */
package com.Quarilor.CMI.Modules.Scavenge;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.Quarilor.CMILib.Enchants.CMIEnchantment;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Recipes.CMIRecipe;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;

/**
 * The scavenger (scavenge command): a window with one free slot for an item made at a crafting
 * table. Its button first tells what taking the item apart costs and risks, a second click does
 * it: the item may break (more likely the more worn it is); otherwise each ingredient of its
 * recipe comes back by chance and each enchantment may come back on a book, sometimes a level
 * lower. Chances and prices come from Settings/Scavenge.yml.
 */
public class ScavengeManager {

    private static final String fileName = "Scavenge.yml";
    /**
     * The input slot is the only unlocked one; everything else in the window is filled by
     * fillEmptyButtons.
     */
    private static final int inputSlot = 11;
    private static final int buttonSlot = 15;

    private final CMI plugin;
    private final Random random = new Random();

    /**
     * Chances are percents handed to roll: 0 or less never happens and 100 or more always does.
     */
    private double costBase = 0D;
    private double costPerEnchantLevel = 10D;
    private double itemBreakChance = 10D;
    private double durabilityBreakChance = 0.5D;
    private double ingredientReturnChance = 75D;
    private double enchantFailChance = 20D;
    private double enchantLevelLowerChance = 30D;

    public ScavengeManager(CMI plugin) {
	this.plugin = plugin;
	loadConfig();
    }

    public void loadConfig() {
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + fileName));
	c.addComment("Cost.Base", "Money taken for each item taken apart");
	costBase = c.get("Cost.Base", 0D);
	c.addComment("Cost.PerEnchantLevel", "Worth of each enchantment level the item carries, added to the cost");
	costPerEnchantLevel = c.get("Cost.PerEnchantLevel", 10D);
	c.addComment("Chances.ItemBreak", "Chance in percent that the item breaks and nothing comes back");
	itemBreakChance = c.get("Chances.ItemBreak", 10D);
	c.addComment("Chances.DurabilityBreak", "Break chance added for each percent of durability the item lost");
	durabilityBreakChance = c.get("Chances.DurabilityBreak", 0.5D);
	c.addComment("Chances.IngredientReturn", "Chance in percent that each ingredient comes back");
	ingredientReturnChance = c.get("Chances.IngredientReturn", 75D);
	c.addComment("Chances.EnchantFail", "Chance in percent that an enchantment is lost");
	enchantFailChance = c.get("Chances.EnchantFail", 20D);
	c.addComment("Chances.EnchantLevelLower", "Chance in percent that a kept enchantment comes back one level lower");
	enchantLevelLowerChance = c.get("Chances.EnchantLevelLower", 30D);
	c.save();
    }

    /**
     * The recipe that makes the kind of item at a crafting table (whatever its wear, name or
     * enchantments); null when there is none.
     */
    private static Recipe getRecipe(ItemStack item) {
	// Only the first shaped or shapeless recipe found is used, so for a material with several
	// crafting recipes the returned ingredients follow that one.
	for (Recipe one : new CMIItemStack(new ItemStack(item.getType())).getRecipesFor()) {
	    if (one instanceof ShapedRecipe || one instanceof ShapelessRecipe)
		return one;
	}
	return null;
    }

    private static int enchantLevels(ItemStack item) {
	// Sums levels, not enchantments: Sharpness 3 plus Unbreaking 2 gives 5.
	int levels = 0;
	for (Integer one : item.getEnchantments().values())
	    levels += one;
	return levels;
    }

    private double getCost(ItemStack item) {
	// Example: base 0 and 10 per level with 5 levels gives 0 + 5 * 10 = 50.
	return costBase + enchantLevels(item) * costPerEnchantLevel;
    }

    /** Percent of durability lost (0 for items that don't wear). */
    private static double lostDurability(ItemStack item) {
	// Example: damage 390 of a max of 1561 gives 390 * 100 / 1561, about 24.98 percent lost.
	int max = item.getType().getMaxDurability();
	if (max <= 0 || !(item.getItemMeta() instanceof Damageable))
	    return 0D;
	return ((Damageable) item.getItemMeta()).getDamage() * 100D / max;
    }

    private double getBreakChance(ItemStack item) {
	// Capped at 100; example: base 10 plus 24.98 lost times 0.5 gives about 22.49 percent.
	return Math.min(100D, itemBreakChance + lostDurability(item) * durabilityBreakChance);
    }

    private static String round(double value) {
	// Rounds to two decimals for messages: 22.4919 becomes 22.49.
	return String.valueOf(Math.round(value * 100D) / 100D);
    }

    /**
     * Opens the scavenger for the player. What is left in its slot goes back to the player when it
     * closes.
     */
    public void openExtractor(Player player) {
	CMIGui gui = new CMIGui(player) {
	    @Override
	    public void onClose() {
		// The slot is emptied before the item is added, so a repeated close finds nothing left to
		// hand back.
		ItemStack left = getInv() == null ? null : getInv().getItem(inputSlot);
		if (left != null && !left.getType().isAir()) {
		    getInv().setItem(inputSlot, null);
		    CMIUser user = plugin.getPlayerManager().getUser(player);
		    user.getInventory().addItem(left);
		}
	    }
	};
	gui.setTitle(CMILC.getIM("scavenge", "title"));
	gui.setInvSize(GUIManager.GUIRows.r3);
	gui.addButton(new CMIGuiButton(inputSlot).unlockField());

	// Copy of the item last approved by inform; a one-element array so the button's click method
	// can change it.
	final ItemStack[] confirmed = new ItemStack[1];
	gui.addButton(new CMIGuiButton(buttonSlot, CMIMaterial.GRINDSTONE, CMILC.getIM("scavenge", "insertItem")) {
	    @Override
	    public void click(GUIManager.GUIClickType type) {
		ItemStack item = gui.getInv().getItem(inputSlot);
		// ItemStack equality includes amount and meta, so any change to the slot since the last
		// approval makes this click inform again instead of scavenging.
		if (item != null && confirmed[0] != null && item.equals(confirmed[0])) {
		    // Cleared first, so each approval is used once and the next click starts over with
		    // inform.
		    confirmed[0] = null;
		    scavenge(player, gui, item);
		    return;
		}
		// A clone, so later changes to the stack in the slot don't change the copy; a failed check
		// clears it.
		confirmed[0] = inform(player, item) ? item.clone() : null;
	    }
	});
	gui.fillEmptyButtons();
	gui.open();
    }

    /**
     * Tells the player what taking the item apart costs and risks; false when it can't be done.
     */
    private boolean inform(Player player, ItemStack item) {
	if (item == null || item.getType().isAir()) {
	    CMILC.info("scavenge", player, "insertItem");
	    return false;
	}
	Recipe recipe = getRecipe(item);
	if (recipe == null) {
	    CMILC.info("scavenge", player, "cantScavenge");
	    return false;
	}
	// The recipe's result amount is the smallest stack that can be taken apart: a recipe making 4
	// needs at least 4 in the slot.
	int required = recipe.getResult().getAmount();
	if (item.getAmount() < required) {
	    CMILC.info("scavenge", player, "moreTitle", "[input]", item.getAmount(), "[required]", required);
	    for (String one : CMILC.getIML("scavenge", "moreLore", "[amount]", required))
		CMILC.sendMessage(player, one);
	    return false;
	}
	double cost = getCost(item);
	CMILC.info("scavenge", player, "scavengeCost", "[cost]", plugin.getEconomyManager().format(cost));
	CMILC.info("scavenge", player, "itemBreakChance", "[chance]", round(getBreakChance(item)));
	// This line shows only the wear part of the chance: 24.98 percent lost at 0.5 adds 12.49.
	if (lostDurability(item) > 0)
	    CMILC.info("scavenge", player, "itemBreakChanceExtra", "[durability]", round(lostDurability(item)), "[chance]", round(lostDurability(item) * durabilityBreakChance));
	// At 100 percent or more, roll always succeeds, so the warning means the item will surely
	// break.
	if (getBreakChance(item) >= 100D)
	    CMILC.info("scavenge", player, "itemBreak");
	CMILC.info("scavenge", player, "ingredientReturnChance", "[chance]", round(ingredientReturnChance));
	if (!item.getEnchantments().isEmpty()) {
	    CMILC.info("scavenge", player, "enchantWorth", "[price]", plugin.getEconomyManager().format(enchantLevels(item) * costPerEnchantLevel));
	    CMILC.info("scavenge", player, "enchantFailChance", "[chance]", round(enchantFailChance));
	    CMILC.info("scavenge", player, "enchantLevelChance", "[chance]", round(enchantLevelLowerChance));
	}
	CMILC.info("scavenge", player, "confirm", "[price]", plugin.getEconomyManager().format(cost));
	return true;
    }

    private boolean roll(double chance) {
	// nextDouble is at least 0 and below 1, so this succeeds with the given percent chance.
	return chance > 0D && random.nextDouble() * 100D < chance;
    }

    /** Takes the item (one recipe's worth) apart and hands over what comes back. */
    private void scavenge(Player player, CMIGui gui, ItemStack item) {
	// Repeats the checks of inform, because the stack is read again from the slot at this click.
	Recipe recipe = getRecipe(item);
	if (recipe == null) {
	    CMILC.info("scavenge", player, "cantScavenge");
	    return;
	}
	int required = recipe.getResult().getAmount();
	if (item.getAmount() < required)
	    return;
	CMIUser user = plugin.getPlayerManager().getUser(player);
	double cost = getCost(item);
	// Payment happens before the slot changes, so a player who can't pay keeps the whole stack.
	if (cost > 0D) {
	    if (!user.hasMoney(cost)) {
		net.Quarilor.CMILib.Locale.LC.econ_notEnoughMoney.sendMessage(player, "[amount]", plugin.getEconomyManager().format(cost));
		return;
	    }
	    user.withdraw(cost);
	}

	// One recipe's worth leaves the slot before the break roll, so a broken item is used up too;
	// example: 6 in the slot with a recipe making 4 leaves 2.
	ItemStack rest = item.clone();
	rest.setAmount(item.getAmount() - required);
	gui.getInv().setItem(inputSlot, rest.getAmount() > 0 ? rest : null);

	double breakChance = getBreakChance(item);
	if (roll(breakChance)) {
	    CMILC.info("scavenge", player, "itemBroke", "[chance]", round(breakChance));
	    return;
	}

	// Each ingredient entry rolls on its own; successes are summed per material in first-seen
	// order, giving one stack and one message part per material.
	Map<Material, Integer> got = new LinkedHashMap<Material, Integer>();
	List<ItemStack> ingredients = CMIRecipe.getIngredientsList(recipe);
	for (ItemStack one : ingredients) {
	    if (one == null || one.getType().isAir() || !roll(ingredientReturnChance))
		continue;
	    got.merge(one.getType(), one.getAmount(), Integer::sum);
	}
	StringBuilder list = new StringBuilder();
	for (Map.Entry<Material, Integer> one : got.entrySet()) {
	    user.getInventory().addItem(new ItemStack(one.getKey(), one.getValue()));
	    if (list.length() > 0)
		list.append(", ");
	    list.append(CMILC.getIM("scavenge", "gotIngredientsFormat", "[material]", CMIMaterial.get(one.getKey()).getName(), "[amount]", one.getValue()));
	}
	if (list.length() > 0)
	    CMILC.info("scavenge", player, "gotIngredients", "[itemList]", list.toString());

	// Each enchantment on the item rolls on its own and, if kept, comes back as its own enchanted
	// book; a level 1 enchantment is never lowered.
	for (Map.Entry<Enchantment, Integer> one : item.getEnchantments().entrySet()) {
	    if (roll(enchantFailChance)) {
		CMILC.info("scavenge", player, "enchantFailed", "[enchant]", CMIEnchantment.getName(one.getKey()), "[level]", one.getValue(), "[chance]", round(enchantFailChance));
		continue;
	    }
	    int level = one.getValue();
	    if (level > 1 && roll(enchantLevelLowerChance))
		level--;
	    ItemStack book = new ItemStack(Material.ENCHANTED_BOOK);
	    EnchantmentStorageMeta meta = (EnchantmentStorageMeta) book.getItemMeta();
	    // The true flag lets the level be stored even above the enchantment's usual maximum.
	    meta.addStoredEnchant(one.getKey(), level, true);
	    book.setItemMeta(meta);
	    user.getInventory().addItem(book);
	}
	// Called after all items are added, so the player's client shows the new inventory.
	player.updateInventory();
    }
}
