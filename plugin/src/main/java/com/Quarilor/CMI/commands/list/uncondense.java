/*
 * Turns stacks in a target player's main inventory into the output of matching single-ingredient
 * 2x2 or 3x3 recipes. perform reads the arguments into an item filter, a player name and a silent
 * flag. It then hands each filtered stack to condenseStack, which asks getPossibleCondense for a
 * recipe, removes the whole multiples of that recipe's input from the inventory and returns the
 * output. Outputs are collected and given to the player only after every stack has been handled,
 * and the summed totals choose the reply message.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.BasicRecipe;
import com.Quarilor.CMI.Containers.CMIPlayerInventory;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.CondenseResult;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Items.CMIItemStack;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;

public class uncondense implements Cmd {
    @Override
    public void getExtra(ConfigReader cr) {
	// The [blocks] and [items] placeholders are filled from the input and result totals that
	// perform adds up.
	cr.get("converted", "&eConverted &7[blocks] &eblocks into &7[items] &eitems");
	cr.get("nothing", "&cThere is nothing in your inventory that can be uncondensed.");
    }

    @Override
    @CAnnotation(priority = 110, info = "&eUncondense items into smaller parts", args = "(itemName) (playerName) (-s)", multiTab = "[itemname] [playerName] -s", regVar = {
	    0, 1, 2, 3 }, consoleVar = { 1, 2, 3 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	List<ItemStack> tempfilter = new ArrayList<ItemStack>();
	String user = null;
	boolean silent = false;

	for (String one : args) {
	    switch (one.toLowerCase()) {
	    case "-s":
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silent = true;
		continue;
	    default:
		// An argument that resolves to a known item becomes a filter entry; anything else is taken
		// as the player name, so if several words are unknown the last one wins.
		CMIItemStack itemStack = plugin.getItemManager().getItem(one);
		if (itemStack != null) {
		    tempfilter.add(itemStack.getItemStack());
		} else {
		    user = one;
		}
		break;
	    }
	}

	CMIUser target = plugin.getUser(sender, user, this);
	if (target == null)
	    return null;

	if (!target.isOnline()) {
	    LC.info_NotOnline.sendMessage(sender);
	    return null;
	}

	boolean hand = true;

	// With no item named, every main-inventory stack is tried. Repeated stacks of one kind do no
	// harm, because the first call removes all similar items and later calls count a total of zero
	// and return null.
	if (tempfilter.isEmpty())
	    tempfilter = target.getInventory().getItems(CMIPlayerInventory.CMIInventorySlot.MainInventory);
	CondenseResult result = new CondenseResult();

	List<ItemStack> toAdd = new ArrayList<ItemStack>();

	for (ItemStack one : tempfilter) {
	    if (one == null)
		continue;
	    CondenseResult temp = condenseStack(target, one, hand);
	    if (temp == null)
		continue;
	    result.addImputAmount(temp.getImputAmount());
	    result.addResultAmount(temp.getResultAmount());
	    toAdd.addAll(temp.getToAdd());
	}
	// Outputs are added only after the loop because condenseStack recounts the inventory on each
	// call and could otherwise consume items produced for an earlier stack.
	for (ItemStack one : toAdd) {
	    target.getInventory().addItem(one);
	}

	target.getPlayer().updateInventory();

	// Success returns true; every failure path returns null, after the "nothing" message unless
	// silent is set.
	if (result.getResultAmount() > 0) {
	    if (!silent)
		plugin.info(this, sender, "converted", "[items]", result.getResultAmount(), "[blocks]", result.getImputAmount());
	    return true;
	}
	if (!silent)
	    plugin.info(this, sender, "nothing");

	return null;
    }

    private HashMap<ItemStack, BasicRecipe> cache = new HashMap<ItemStack, BasicRecipe>();

    private CondenseResult condenseStack(CMIUser target, ItemStack item, boolean hand) {
	BasicRecipe recipe = getPossibleCondense(item, hand);
	if (recipe == null)
	    return null;

	ItemStack ing = recipe.getInput();
	ItemStack rez = recipe.getResult();

	int total = 0;

	for (ItemStack one : target.getInventory().getItems(CMIPlayerInventory.CMIInventorySlot.MainInventory)) {
	    if (one == null)
		continue;
	    if (one.isSimilar(item))
		total += one.getAmount();
	}

	// Only whole multiples of the recipe input are used. With 20 matching items and an input of 9
	// that yields 1, the result is 2, 18 items are removed and 2 stay.
	int amountResult = ((total / ing.getAmount()) * rez.getAmount());
	int amountImputed = total - (total % ing.getAmount());

	if (amountImputed <= 0)
	    return null;

	// The amounts are written onto the recipe's own stacks, so the same objects serve as the
	// removal request and as the output.
	ing.setAmount(amountImputed);
	rez.setAmount(amountResult);

	target.getPlayer().getInventory().removeItem(ing);

	target.getPlayer().updateInventory();

	CondenseResult result = new CondenseResult(amountImputed, amountResult);
	result.addToAdd(rez);
	return result;
    }

    @SuppressWarnings("deprecation")
    private BasicRecipe getPossibleCondense(ItemStack itemz, boolean hand) {

	cache.clear();

	// Stacks with a custom display name or lore are never converted.
	if (itemz.hasItemMeta()) {
	    if (itemz.getItemMeta().hasDisplayName())
		return null;
	    if (itemz.getItemMeta().hasLore())
		return null;
	}

	if (cache.containsKey(itemz))
	    return cache.get(itemz);

	ItemStack rez = null;
	Recipe rec = null;
	ItemStack ing = itemz.clone();
	ing.setAmount(1);

	for (Recipe recpi : new CMIItemStack(itemz).getRecipesFor()) {

	    ItemStack result = recpi.getResult().clone();
	    CMIItemStack item = new CMIItemStack(result);
	    List<ItemStack> ingList = CMI.getInstance().getRecipeManager().getIngredientsList(recpi);
	    boolean dif = false;
	    ItemStack one = null;

	    for (ItemStack i : ingList) {
		if (i == null)
		    continue;
		i = i.clone();

		// Short.MAX_VALUE is Bukkit's wildcard data value in recipe ingredients. Resetting it to 0
		// lets isSimilar compare the ingredient with a real stack.
		if (i.getDurability() == Short.MAX_VALUE)
		    i.setDurability((short) 0);
		if (one == null) {
		    one = i.clone();
		    continue;
		}
		if (!i.isSimilar(one)) {
		    dif = true;
		    break;
		}
		ing = i;
	    }
	    // A recipe qualifies only if its ingredients are all one kind and number 4 or 9, a full
	    // 2x2 or 3x3 grid.
	    if (dif || !(ingList.size() == 4 || ingList.size() == 9))
		continue;

	    // The candidate is kept only if the scan of recipes made from its result clears direct.
	    // That happens when a recipe that yields the first ingredient passes the same one-kind
	    // ingredient check.
	    if (hand) {
		boolean direct = true;
		for (Recipe rr : item.getRecipesFrom()) {
		    if (!rr.getResult().isSimilar(ingList.get(0)))
			continue;
		    List<ItemStack> directIng = CMI.getInstance().getRecipeManager().getIngredientsList(rr);
		    ItemStack directOne = null;

		    for (ItemStack i : directIng) {
			if (i == null)
			    continue;
			i = i.clone();

			if (i.getDurability() == Short.MAX_VALUE)
			    i.setDurability((short) 0);
			if (directOne == null) {
			    directOne = i.clone();
			    continue;
			}
			if (!i.isSimilar(directOne)) {
			    dif = true;
			    break;
			}
		    }

		    if (!dif)
			direct = false;
		}
		if (direct) {
		    continue;
		}
	    }
	    // The input amount equals the ingredient count, for example 9 for a 3x3 grid, and
	    // condenseStack divides by it.
	    ing.setAmount(ingList.size());

	    // Among qualifying recipes, the one with the largest output amount wins, and a
	    // 9-ingredient recipe ends the search at once.
	    if (rez == null || rez.getAmount() < result.getAmount()) {
		rez = result;
		rec = recpi;
	    }
	    if (ingList.size() == 9)
		break;
	}
	if (rez == null || rec == null) {
	    cache.put(itemz, null);
	    return null;
	}

	rez = rez.clone();

	BasicRecipe condense = new BasicRecipe(ing, rez);

	cache.put(itemz, condense);
	return condense;
    }

}
