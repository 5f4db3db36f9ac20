/*
 * Runs a chest-GUI command for listing, creating, editing, replacing and deleting custom recipes.
 * With no arguments or a numeric argument it opens a paged list of recipe results. A recipe type
 * name opens an empty editor, and "edit rN" opens an editor filled from a stored recipe. Editor
 * buttons run further subcommands ("add", "replace rN", "remove rN"), which read the player's open
 * GUI back; that GUI is marked RecipeCreator and carries its recipe type through setWhatShows.
 * Ingredients reach RecipeManager keyed from 1 in slot order, and the furnace type uses a single
 * slot.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Items.CMIItemStack;
import com.Quarilor.CMI.Modules.CmiItems.ItemManager;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager;
import com.Quarilor.CMI.Modules.Recipes.CMIRecipe;
import com.Quarilor.CMI.Modules.Recipes.RecipeManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class customrecipe implements Cmd {

    /**
     * Registers the default message for each key this command uses; bracketed placeholders are
     * filled in by getIM or info when a message is sent.
     */
    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("removed", "&eRecipe removed: [id]. For FULL effect you will need server restart.");
	cfg.get("noRecipe", "&eThere is no custom recipe by this id");
	cfg.get("edit", "&8Edit recipe (&6[type]&8)");
	cfg.get("addNew", "&eAdd new recipe (&6[type]&e)");
	cfg.get("shapelessRecipe", "&6Make new shapeless recipe");
	cfg.get("shapedRecipe", "&eMake new shaped recipe");
	cfg.get("furnaceRecipe", "&2Make new furnace recipe");
	cfg.get("mainTitle", "&8Custom recipes (&7[current]&8/&7[total]&8)");
    }

    /**
     * Dispatches first on argument count and then on the first argument. It returns false for
     * unparsable ids, a missing or wrong editor GUI, or an incomplete recipe, and true once a GUI
     * is opened or a message is sent.
     */
    @Override
    @CAnnotation(priority = 125, info = "&eManages item custom recipes", args = "", tab = {}, explanation = {}, regVar = { 0, 1, 2 }, consoleVar = 666)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	Player player = (Player) sender;
	Integer page = null;

	// Every argument that parses as an integer sets page, and the last one wins; non-numeric
	// arguments are ignored. For example, "cmi customrecipe 3" gives page 3, which later routes to
	// the list view.
	for (String one : args) {
	    try {
		page = Integer.parseInt(one);
	    } catch (Exception e) {
	    }
	}

	if (args.length == 1) {
	    switch (args[0]) {

	    case "add":
		// "add" only works on the editor opened by the type branch below, because the recipe type
		// is read back from that GUI's getWhatShows.
		if (!plugin.getGUIManager().isOpenedGui(player))
		    return false;

		CMIGui gui1 = plugin.getGUIManager().getGui(player);

		if (gui1 == null || gui1.getType() == null || !gui1.getType().equals(GUIManager.CmiInventoryType.RecipeCreator))
		    return false;

		RecipeManager.CMIRecipeType recipe = (RecipeManager.CMIRecipeType) gui1.getWhatShows();

		HashMap<Integer, ItemStack> ings = new HashMap<Integer, ItemStack>();

		ItemStack ingridient;

		int counter = 0;

		if (recipe != RecipeManager.CMIRecipeType.Furnace) {

		    int counter2 = 0;

		    // Ingredient slots are keyed 1, 2, 3… in slot-list order, and empty slots are stored
		    // as null so positions keep their shape; counter counts only filled slots. With three
		    // slots where only the second holds an item, ings is {1:null, 2:item, 3:null} and
		    // counter is 1.
		    for (Integer i : plugin.getRecipeManager().getGUIRecipeIngridientsSlots(recipe)) {
			ingridient = gui1.getInv().getItem(i);
			if (ingridient != null)
			    ++counter;

			++counter2;
			ings.put(counter2, ingridient);
		    }

		} else if (recipe == RecipeManager.CMIRecipeType.Furnace) {
		    // A furnace recipe has one input slot, stored under key 1 only when it holds an item.
		    ingridient = gui1.getInv().getItem(plugin.getRecipeManager().getGUIRecipeFurnacetSlot());

		    if (ingridient != null) {
			++counter;
			ings.put(1, gui1.getInv().getItem(plugin.getRecipeManager().getGUIRecipeFurnacetSlot()));
		    }
		}

		ItemStack result = gui1.getInv().getItem(plugin.getRecipeManager().getGUIRecipeResultSlot());

		// At least one ingredient and a result item are required; otherwise nothing is saved.
		if (counter == 0 || result == null)
		    return false;

		plugin.getRecipeManager().addRecipe(recipe, result, ings);

		// Reopens the list view, then adds the result and each non-null ingredient stack read from
		// the editor to the player's inventory.
		player.performCommand("cmi customrecipe");

		player.getInventory().addItem(result);
		for (Map.Entry<Integer, ItemStack> one : ings.entrySet()) {
		    if (one.getValue() == null)
			continue;
		    player.getInventory().addItem(one.getValue());
		}

		player.updateInventory();
		return true;

	    default:
		break;
	    }
	}

	if (args.length == 2) {
	    switch (args[0]) {
	    case "edit":

		// Recipe ids are passed with an "r" prefix
		Integer id = null;
		try {
		    // The replace call strips every "r", so "r12" becomes 12; any other text makes parsing
		    // fail and the command return false.
		    id = Integer.parseInt(args[1].replace("r", ""));
		} catch (Exception e) {
		    return false;
		}

		CMIRecipe rec = plugin.getRecipeManager().getById(id);
		if (rec == null) {
		    plugin.info(this, sender, "noRecipe");
		    return true;
		}

		CMIGui gui = new CMIGui(player);
		gui.setTitle(plugin.getIM(this, "edit", "[id]", rec.getIdentificator(), "[type]", rec.getType()));
		gui.setInvSize(GUIManager.GUIRows.r5);

		// Template button with an unlocked field; each editor slot gets a repositioned clone, so
		// the player can place or take items there.
		CMIGuiButton button = new CMIGuiButton(10);
		button.unlockField();

		if (rec.getType() != RecipeManager.CMIRecipeType.Furnace) {

		    // mat steps through ingredient keys from 1 in step with the slot order, mirroring how
		    // "add" keys them, so ingredient n lands in the nth slot.
		    int mat = 1;
		    for (Integer i : plugin.getRecipeManager().getGUIRecipeIngridientsSlots(rec.getType())) {
			CMIGuiButton but = button.clone();
			ItemStack ing = rec.getIngridients().get(mat);
			if (ing != null) {
			    but.setItem(ing);
			    but.setSlot(i);
			    gui.addButton(but);
			} else
			    gui.addButton(button.clone().setSlot(i));
			++mat;
		    }

		} else if (rec.getType() == RecipeManager.CMIRecipeType.Furnace) {
		    CMIGuiButton but = button.clone();
		    ItemStack ing = rec.getIngridients().get(1);
		    if (ing != null) {
			but.setItem(ing);
			but.setSlot(plugin.getRecipeManager().getGUIRecipeFurnacetSlot());
			gui.addButton(but);
		    } else
			gui.addButton(button.clone().setSlot(plugin.getRecipeManager().getGUIRecipeFurnacetSlot()));
		}

		// The result slot is prefilled with the stored result and stays unlocked so it can be
		// changed.
		gui.addButton(button.clone().setSlot(plugin.getRecipeManager().getGUIRecipeResultSlot()).setItem(rec.getResult()));

		// Save runs "replace" with the same "r"-prefixed id, and delete runs "remove" with it;
		// locking these buttons keeps their items from being taken.
		CMIGuiButton save = new CMIGuiButton(36).setItem(new ItemStack(ItemManager.CMIMaterial.WHITE_WOOL.getMaterial(), 1, (short) 13));
		save.setName(plugin.getMsg(LC.info_Update));
		save.addCommand("cmi customrecipe replace " + "r" + rec.getIdentificator());
		save.lockField();
		gui.addButton(save);

		CMIGuiButton back = new CMIGuiButton(40).setItem(new ItemStack(ItemManager.CMIMaterial.WHITE_WOOL.getMaterial(), 1, (short) 12));
		back.setName(plugin.getMsg(LC.info_Back));
		back.addCommand("cmi customrecipe");
		back.lockField();
		gui.addButton(back);

		CMIGuiButton delete = new CMIGuiButton(44).setItem(new ItemStack(ItemManager.CMIMaterial.WHITE_WOOL.getMaterial(), 1, (short) 14));
		delete.setName(plugin.getMsg(LC.info_Delete));
		delete.addCommand("cmi customrecipe remove " + "r" + rec.getIdentificator());
		delete.lockField();
		gui.addButton(delete);

		gui.fillEmptyButtons();
		// "replace" checks for the RecipeCreator type and reads the recipe type from getWhatShows,
		// so both must be set on this GUI.
		gui.setWhatShows(rec.getType());
		gui.setCmiInventoryType(GUIManager.CmiInventoryType.RecipeCreator);

		plugin.getGUIManager().openGui(gui);
		return true;

	    case "remove":

		// "remove close" just reopens the list instead of deleting anything.
		if (args[1].equalsIgnoreCase("close")) {
		    player.performCommand("cmi customrecipe");
		    return true;
		}

		id = null;
		try {
		    id = Integer.parseInt(args[1].replace("r", ""));
		} catch (Exception e) {
		    return false;
		}

		CMIRecipe rec2 = plugin.getRecipeManager().getById(id);
		if (rec2 == null) {
		    plugin.info(this, sender, "noRecipe");
		    return true;
		}

		// The removal message is sent only when removeRecipe reports true, but the list is
		// reopened either way.
		if (plugin.getRecipeManager().removeRecipe(rec2))
		    plugin.info(this, sender, "removed", "[id]", rec2.getIdentificator());

		player.performCommand("cmi customrecipe");
		return true;

	    case "replace":

		id = null;
		try {
		    id = Integer.parseInt(args[1].replace("r", ""));
		} catch (Exception e) {
		    return false;
		}

		CMIRecipe rec1 = plugin.getRecipeManager().getById(id);
		if (rec1 == null) {
		    plugin.info(this, sender, "noRecipe");
		    return true;
		}

		// Like "add", "replace" reads the current slot contents from the open editor GUI.
		if (!plugin.getGUIManager().isOpenedGui(player))
		    return false;

		CMIGui gui2 = plugin.getGUIManager().getGui(player);

		if (gui2 == null || gui2.getType() == null || !gui2.getType().equals(GUIManager.CmiInventoryType.RecipeCreator))
		    return false;

		HashMap<Integer, ItemStack> ings = new HashMap<Integer, ItemStack>();

		ItemStack ingridient;

		int counter = 0;
		RecipeManager.CMIRecipeType recipe = (RecipeManager.CMIRecipeType) gui2.getWhatShows();

		if (recipe != RecipeManager.CMIRecipeType.Furnace) {

		    int counter2 = 0;

		    for (Integer i : plugin.getRecipeManager().getGUIRecipeIngridientsSlots(recipe)) {
			ingridient = gui2.getInv().getItem(i);
			if (ingridient != null)
			    ++counter;

			++counter2;
			ings.put(counter2, ingridient);
		    }

		} else if (recipe == RecipeManager.CMIRecipeType.Furnace) {
		    ingridient = gui2.getInv().getItem(plugin.getRecipeManager().getGUIRecipeFurnacetSlot());
		    if (ingridient != null) {
			++counter;
			ings.put(1, ingridient);
		    }
		}

		ItemStack result = gui2.getInv().getItem(plugin.getRecipeManager().getGUIRecipeResultSlot());

		if (counter == 0 || result == null)
		    return false;

		// The old recipe is removed only after validation passes, so an incomplete editor leaves
		// the stored recipe untouched.
		plugin.getRecipeManager().removeRecipe(rec1);
		plugin.getRecipeManager().addRecipe(recipe, result, ings);

		player.performCommand("cmi customrecipe");
		return true;

	    default:
		break;
	    }
	}

	if (args.length == 0 || page != null) {

	    if (page == null)
		page = 1;

	    // 27 entries per page fill the top three rows of the five-row GUI, leaving the bottom row
	    // (slots 36 to 44) for the control buttons.
	    PageInfo pi = new PageInfo(27, plugin.getRecipeManager().getRecipes().size(), page);

	    CMIGui mainGUI = new CMIGui(player);
	    mainGUI.setTitle(plugin.getIM(this, "mainTitle", "[current]", pi.getCurrentPage(), "[total]", pi.getTotalPages()));
	    mainGUI.setInvSize(GUIManager.GUIRows.r5);

	    for (CMIRecipe one : plugin.getRecipeManager().getRecipes()) {

		// isEntryOk skips recipes outside the current page while the loop still walks the whole
		// list.
		if (!pi.isEntryOk())
		    continue;

		// The result is cloned before the type lore is added, so the stored recipe's item is not
		// changed.
		ItemStack itemx = one.getResult().clone();

		CMIItemStack is = new CMIItemStack(itemx);
		is.addLore("&r&f" + one.getType().name());

		CMIGuiButton but = new CMIGuiButton(is.getItemStack());

		but.addCommand("cmi customrecipe edit " + "r" + one.getIdentificator());

		mainGUI.addButton(but);
	    }

	    CMIGuiButton button = new CMIGuiButton(new ItemStack(ItemManager.CMIMaterial.WHITE_WOOL.getMaterial(), 1, (short) 13));
	    button.setName(plugin.getIM(this, "shapedRecipe"));

	    mainGUI.addButton(button.setSlot(39).addCommand("cmi customrecipe shaped"));

	    button = new CMIGuiButton(new ItemStack(ItemManager.CMIMaterial.WHITE_WOOL.getMaterial(), 1, (short) 13));
	    button.setName(plugin.getIM(this, "shapelessRecipe"));
	    mainGUI.addButton(button.addCommand("cmi customrecipe shapeless").setSlot(40));

	    button = new CMIGuiButton(new ItemStack(Material.FURNACE, 1, (short) 13));
	    button.setName(plugin.getIM(this, "furnaceRecipe"));
	    mainGUI.addButton(button.addCommand("cmi customrecipe furnace").setSlot(41));

	    // Previous appears only after page 1 and next only before the last page; each runs this
	    // command with the neighbouring page number, which the parse loop turns into page.
	    if (page > 1) {
		CMIGuiButton previous = new CMIGuiButton(new ItemStack(ItemManager.CMIMaterial.OAK_FENCE.getMaterial(), 1, (short) 13));
		previous.setName(plugin.getMsg(LC.info_Back));
		mainGUI.addButton(previous.addCommand("cmi customrecipe " + (page - 1)).setSlot(36));
	    }

	    if (page < pi.getTotalPages()) {
		CMIGuiButton next = new CMIGuiButton(new ItemStack(Material.LADDER, 1, (short) 13));
		next.setName(plugin.getMsg(LC.info_Forward));
		mainGUI.addButton(next.addCommand("cmi customrecipe " + (page + 1)).setSlot(44));
	    }

	    mainGUI.fillEmptyButtons();
	    plugin.getGUIManager().openGui(mainGUI);

	} else {
	    // Any remaining single argument, such as "shaped", "shapeless" or "furnace" from the list
	    // buttons, is looked up as a recipe type; an unknown name returns false.
	    RecipeManager.CMIRecipeType recipe = RecipeManager.CMIRecipeType.getByName(args[0]);
	    if (recipe == null)
		return false;

	    CMIGui gui = new CMIGui(player);
	    gui.setTitle(plugin.getIM(this, "addNew", "[type]", recipe.name()));
	    gui.setInvSize(GUIManager.GUIRows.r5);

	    CMIGuiButton button = new CMIGuiButton(10);
	    button.unlockField();

	    if (recipe != RecipeManager.CMIRecipeType.Furnace) {

		for (Integer i : plugin.getRecipeManager().getGUIRecipeIngridientsSlots(recipe)) {
		    gui.addButton(button.clone().setSlot(i));
		}
	    } else if (recipe == RecipeManager.CMIRecipeType.Furnace) {
		gui.addButton(button.clone().setSlot(plugin.getRecipeManager().getGUIRecipeFurnacetSlot()));
	    }
	    gui.addButton(button.clone().setSlot(plugin.getRecipeManager().getGUIRecipeResultSlot()));

	    // Save runs "add", which reads the slots of this same GUI back to build the new recipe.
	    CMIGuiButton save = new CMIGuiButton(36).setItem(new ItemStack(ItemManager.CMIMaterial.WHITE_WOOL.getMaterial(), 1, (short) 13));
	    save.addCommand("cmi customrecipe add");
	    save.setName(plugin.getMsg(LC.info_Save));
	    save.lockField();
	    gui.addButton(save);

	    CMIGuiButton back = new CMIGuiButton(40).setItem(new ItemStack(ItemManager.CMIMaterial.WHITE_WOOL.getMaterial(), 1, (short) 12));
	    back.setName(plugin.getMsg(LC.info_Back));
	    back.addCommand("cmi customrecipe");
	    back.lockField();
	    gui.addButton(back);

	    gui.fillEmptyButtons();
	    gui.setWhatShows(recipe);
	    gui.setCmiInventoryType(GUIManager.CmiInventoryType.RecipeCreator);
	    plugin.getGUIManager().openGui(gui);
	}

	return true;
    }

}
