/*
 * Implements the customrecipe command, an inventory GUI for custom recipes that works by
 * re-issuing its own commands. With no argument or a page number it lists recipes page by page. A
 * recipe type name opens an empty creator, and "edit r<id>" opens a creator prefilled from a
 * stored recipe. The creator's buttons call back into the same command: "add" and "replace r<id>"
 * read the open GUI's slots through the recipe manager's slot layout and save a recipe, and
 * "remove r<id>" deletes one, each then reopening the list. The creator marks its GUI as a
 * RecipeCreator and records the recipe type, and for furnace recipes (when Version reports
 * v1_13_R1 or higher) a FurnaceTempData, which the saving steps read back.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Modules.Recipes.CMIRecipe;
import com.Quarilor.CMI.Modules.Recipes.FurnaceTempData;
import com.Quarilor.CMI.Modules.Recipes.RecipeManager.CMIRecipeType;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.HashMap;
import java.util.Map.Entry;

import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager.CmiInventoryType;
import net.Quarilor.CMILib.GUI.GUIManager.GUIClickType;
import net.Quarilor.CMILib.GUI.GUIManager.GUIRows;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.FurnaceRecipe;
import org.bukkit.inventory.ItemStack;

public class customrecipe implements Cmd {

    /**
     * Registers the default text for each message key this command uses. The bracketed
     * placeholders are filled in by the later getIM and info calls, such as [type] in the creator
     * titles.
     */
    @Override
    public void getExtra(ConfigReader config) {
	config.get("removed", "&eRecipe removed: [id]. For FULL effect you will need server restart.");
	config.get("noRecipe", "&eThere is no custom recipe by this id");
	config.get("edit", "&8Edit recipe (&6[type]&8)");
	config.get("addNew", "&eAdd new recipe (&6[type]&e)");
	config.get("shapelessRecipe", "&6Make new shapeless recipe");
	config.get("shapedRecipe", "&eMake new shaped recipe");
	config.get("furnaceRecipe", "&2Make new furnace recipe");
	config.get("mainTitle", "&8Custom recipes (&7[current]&8/&7[total]&8)");
    }

    /**
     * Dispatches on the argument count and first argument. Any branch that does not return falls
     * through to the list view or, failing that, to the creator for a named type. It returns false
     * when an id is not numeric or the replace target GUI is missing, and null in several other
     * early exits.
     */
    @Override
    @CAnnotation(
		 priority = 125,
		 info = "&eManages item custom recipes",
		 args = "",
		 regVar = { 0, 1, 2 },
		 consoleVar = 666, 
		 others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	// The command needs a player sender; the cast throws ClassCastException for any other sender.
	Player player = (Player) sender;

	Integer page = null;

	// The last numeric argument is taken as the page number
	for (String one : args) {
	    try {
		page = Integer.parseInt(one);
	    } catch (Exception e) {
	    }
	}

	// Only "add" is handled for one argument. Other single arguments, such as "2" or "shaped",
	// fall through to the list or creator views below.
	if (args.length == 1) {
	    switch (args[0]) {
	    case "add":
		// Saving works only from the creator GUI, because the slots are read from the inventory
		// the player has open. Without one, or with a GUI of another type, nothing is saved.
		if (!CMILib.getInstance().getGUIManager().isOpenedGui(player)) {
		    return null;
		}
		CMIGui openGui = CMILib.getInstance().getGUIManager().getGui(player);
		if (openGui != null && openGui.getType() != null && openGui.getType().equals(CmiInventoryType.RecipeCreator)) {

		    // whatShows was stored by setWhatShows when the creator opened, so for creators built
		    // by this command the cast to CMIRecipeType holds.
		    CMIRecipeType whatShows = (CMIRecipeType) openGui.getWhatShows();
		    HashMap<Integer, ItemStack> ingridients = new HashMap<>();

		    FurnaceTempData furnaceData = null;

		    int variance = 0;

		    if (whatShows != CMIRecipeType.Furnace) {
			// Ingredients are keyed 1, 2, 3... in the order of the recipe manager's slot list.
			// Empty slots are stored as null so each position keeps its number, and the edit view
			// reads them back with the same numbering. For example, three slots with only the
			// second filled give {1=null, 2=item, 3=null} and a variance of 1.
			int s = 0;
			for (Integer one : plugin.getRecipeManager().getGUIRecipeIngridientsSlots(whatShows)) {
			    ItemStack item = openGui.getInv().getItem(one);
			    if (item != null) {
				variance++;
			    }
			    ingridients.put(++s, item);
			}
		    } else {
			// A furnace recipe has one input slot, kept under key 1 only when filled, plus the
			// cooking settings the creator stored as temp data. The creator here sets no temp data
			// below v1_13_R1, so furnaceData then stays null.
			if (whatShows == CMIRecipeType.Furnace) {
			    if (openGui.getInv().getItem(plugin.getRecipeManager().getGUIRecipeFurnacetSlot()) != null) {
				variance++;
				ingridients.put(1, openGui.getInv().getItem(plugin.getRecipeManager().getGUIRecipeFurnacetSlot()));
			    }

			    if (openGui.getTempData() != null && openGui.getTempData() instanceof FurnaceTempData) {
				furnaceData = (FurnaceTempData) openGui.getTempData();
			    }
			}
		    }

		    ItemStack result = openGui.getInv().getItem(plugin.getRecipeManager().getGUIRecipeResultSlot());
		    // A recipe needs at least one filled ingredient slot and a result; otherwise null is
		    // returned and nothing is saved.
		    if (variance == 0 || result == null) {
			return null;
		    }

		    plugin.getRecipeManager().addRecipe(whatShows, result, ingridients, furnaceData);
		    // The list is reopened first. Then the result and every non-null ingredient are put
		    // into the player's inventory, so the items placed in the creator end up with the
		    // player.
		    player.performCommand("cmi customrecipe");

		    player.getInventory().addItem(result);
		    for (Entry<Integer, ItemStack> one : ingridients.entrySet()) {
			if (one.getValue() == null)
			    continue;
			player.getInventory().addItem(one.getValue());
		    }
		    player.updateInventory();
		    return true;
		}
		return null;
	    default:
		break;
	    }
	}

	if (args.length == 2) {

	    Integer id = null;
	    CMIRecipe cRecipe = null;

	    switch (args[0]) {
	    case "remove":
		// "remove close" only reopens the list and removes nothing.
		if (args[1].equalsIgnoreCase("close")) {
		    player.performCommand("cmi customrecipe");
		    return true;
		}
		try {
		    // Every "r" is stripped before parsing, so both the "r12" form built by the GUI
		    // buttons and a bare "12" give id 12. Anything else that is not a number returns
		    // false.
		    id = Integer.parseInt(args[1].replace("r", ""));
		} catch (Exception e) {
		    return false;
		}

		cRecipe = plugin.getRecipeManager().getById(id);
		if (cRecipe == null) {
		    plugin.info(this, sender, "noRecipe");
		    return null;
		}

		// The removed message is sent only when removeRecipe reports success, but the list is
		// reopened either way.
		if (plugin.getRecipeManager().removeRecipe(cRecipe)) {
		    plugin.info(this, sender, "removed", "[id]", cRecipe.getIdentificator());
		}
		player.performCommand("cmi customrecipe");
		return true;
	    case "replace":

		id = null;
		cRecipe = null;

		try {
		    id = Integer.parseInt(args[1].replace("r", ""));
		} catch (Exception e) {
		    return false;
		}
		cRecipe = plugin.getRecipeManager().getById(id);
		if (cRecipe == null) {
		    plugin.info(this, sender, "noRecipe");
		    return null;
		}
		// The new contents are read from the open creator GUI, whose update button issues this
		// command. The same slot reading as in "add" follows.
		if (!CMILib.getInstance().getGUIManager().isOpenedGui(player)) {
		    return false;
		}
		CMIGui openGui = CMILib.getInstance().getGUIManager().getGui(player);

		if (openGui != null && openGui.getType() != null && openGui.getType().equals(CmiInventoryType.RecipeCreator)) {

		    HashMap<Integer, ItemStack> ingridients = new HashMap<>();

		    CMIRecipeType whatShows = (CMIRecipeType) openGui.getWhatShows();
		    FurnaceTempData furnaceData = null;

		    int variance = 0;

		    if (whatShows != CMIRecipeType.Furnace) {
			int s = 0;
			for (Integer one : plugin.getRecipeManager().getGUIRecipeIngridientsSlots(whatShows)) {
			    ItemStack item = openGui.getInv().getItem(one);
			    if (item != null) {
				variance++;
			    }
			    ingridients.put(++s, item);
			}
		    } else {
			if (whatShows == CMIRecipeType.Furnace) {
			    ItemStack item = openGui.getInv().getItem(plugin.getRecipeManager().getGUIRecipeFurnacetSlot());
			    if (item != null) {
				variance++;
				ingridients.put(1, item);
			    }
			    if (openGui.getTempData() != null && openGui.getTempData() instanceof FurnaceTempData) {
				furnaceData = (FurnaceTempData) openGui.getTempData();
			    }
			}
		    }

		    ItemStack result = openGui.getInv().getItem(plugin.getRecipeManager().getGUIRecipeResultSlot());

		    if (variance == 0 || result == null) {
			return null;
		    }

		    // The old recipe is removed only after the checks above pass and just before the new
		    // one is added, so an incomplete creator leaves the stored recipe in place.
		    plugin.getRecipeManager().removeRecipe(cRecipe);
		    plugin.getRecipeManager().addRecipe(whatShows, result, ingridients, furnaceData);

		    player.performCommand("cmi customrecipe");
		    return true;
		}
		return false;

	    case "edit":

		id = null;
		cRecipe = null;

		try {
		    id = Integer.parseInt(args[1].replace("r", ""));
		} catch (Exception e) {
		    return false;
		}
		cRecipe = plugin.getRecipeManager().getById(id);
		if (cRecipe == null) {
		    plugin.info(this, sender, "noRecipe");
		    return null;
		}

		// Builds the same layout as the creator for a new recipe, but with each slot prefilled
		// from the stored recipe.
		CMIGui gui = new CMIGui(player);
		gui.setTitle(plugin.getIM(this, "edit", "[id]", cRecipe.getIdentificator(), "[type]", cRecipe.getType()));
		gui.setInvSize(GUIRows.r5);

		// Every item slot is cloned from this template, which is marked with unlockField, unlike
		// the control buttons below that call lockField. On each clone, setSlot replaces the
		// template's slot 10.
		CMIGuiButton b = new CMIGuiButton(10);
		b.unlockField();

		if (cRecipe.getType() != CMIRecipeType.Furnace) {
		    // s starts at 1 to match the 1-based keys that add and replace use for the
		    // ingredients. A missing key gives an empty template slot.
		    int s = 1;
		    for (Integer one : plugin.getRecipeManager().getGUIRecipeIngridientsSlots(cRecipe.getType())) {
			CMIGuiButton bb = b.clone();
			ItemStack item = cRecipe.getIngridients().get(s);
			if (item != null) {
			    bb.setItem(item);
			    bb.setSlot(one);
			    gui.addButton(bb);
			} else {
			    gui.addButton(b.clone().setSlot(one));
			}
			s++;
		    }
		}

		else {
		    if (cRecipe.getType() == CMIRecipeType.Furnace) {

			CMIGuiButton bb = b.clone();
			ItemStack item = cRecipe.getIngridients().get(1);
			if (item != null) {
			    bb.setItem(item);
			    bb.setSlot(plugin.getRecipeManager().getGUIRecipeFurnacetSlot());
			    gui.addButton(bb);
			} else {
			    gui.addButton(b.clone().setSlot(plugin.getRecipeManager().getGUIRecipeFurnacetSlot()));
			}

			// Cooking time and experience are copied from the stored FurnaceRecipe into a
			// FurnaceTempData attached to the GUI. The clock and bottle buttons edit that same
			// object, and replace reads it back through getTempData.
			if (Version.isCurrentEqualOrHigher(Version.v1_13_R1)) {
			    FurnaceRecipe furnRecipe = (FurnaceRecipe) cRecipe.getRecipe();

			    FurnaceTempData data = new FurnaceTempData(furnRecipe.getExperience(), furnRecipe.getCookingTime());
			    gui.setTempData(data);

			    gui.addButton(new CMIGuiButton(4, CMIMaterial.CLOCK) {

				@Override
				public void click(GUIClickType type) {
				    // Left and shift-left add 1 or 10, and right and shift-right subtract 1 or 10
				    // but never go below 1. Middle click resets to 20. For example, 5 with a
				    // shift-right click becomes -5 and is clamped to 1. The button is then
				    // relabelled and redrawn.
				    switch (type) {
				    case Left:
					data.setCookingTime(data.getCookingTime() + 1);
					break;
				    case LeftShift:
					data.setCookingTime(data.getCookingTime() + 10);
					break;
				    case Right:
					data.setCookingTime(data.getCookingTime() - 1);
					if (data.getCookingTime() < 1)
					    data.setCookingTime(1);
					break;
				    case RightShift:
					data.setCookingTime(data.getCookingTime() - 10);
					if (data.getCookingTime() < 1)
					    data.setCookingTime(1);
					break;
				    case MiddleMouse:
					data.setCookingTime(20);
					break;
				    default:
					break;
				    }
				    updateLooks();
				    update(gui);
				}

				@Override
				public void updateLooks() {
				    this.setName("&7Cooking time: &f" + data.getCookingTime());
				}
			    });

			    gui.addButton(new CMIGuiButton(13, CMIMaterial.EXPERIENCE_BOTTLE) {

				@Override
				public void click(GUIClickType type) {
				    switch (type) {
				    case Left:
					// Here experience has no upper limit, unlike the creator view, but never drops below 0.
					data.setExp(data.getExp() + 0.01f);
					break;
				    case LeftShift:
					data.setExp(data.getExp() + 0.1f);
					break;
				    case Right:
					data.setExp(data.getExp() - 0.01f);
					if (data.getExp() < 0f)
					    data.setExp(0f);
					break;
				    case RightShift:
					data.setExp(data.getExp() - 0.1f);
					if (data.getExp() < 0f)
					    data.setExp(0f);
					break;
				    case MiddleMouse:
					data.setExp(0f);
					break;
				    default:
					break;
				    }
				    updateLooks();
				    update(gui);
				}

				@Override
				public void updateLooks() {
				    this.setName("&7Experience gain: &f" + data.getExp());
				}
			    });
			}
		    }
		}

		// The result slot is added outside the type branches, so every recipe type gets one,
		// prefilled with the stored result.
		gui.addButton(b.clone().setSlot(plugin.getRecipeManager().getGUIRecipeResultSlot()).setItem(cRecipe.getResult()));

		CMIGuiButton ch = new CMIGuiButton(36).setItem(CMIMaterial.BLUE_WOOL.newItemStack());
		ch.setName(plugin.getMsg(LC.info_Update));
		// The update and delete buttons issue replace and remove with the "r"-prefixed id, which
		// the parsing above strips.
		ch.addCommand("cmi customrecipe replace r" + cRecipe.getIdentificator());
		ch.lockField();
		gui.addButton(ch);

		ch = new CMIGuiButton(40).setItem(CMIMaterial.CYAN_WOOL.newItemStack());
		ch.setName(plugin.getMsg(LC.info_Back));
		ch.addCommand("cmi customrecipe");
		ch.lockField();
		gui.addButton(ch);

		ch = new CMIGuiButton(44).setItem(CMIMaterial.RED_WOOL.newItemStack());
		ch.setName(plugin.getMsg(LC.info_Delete));
		ch.addCommand("cmi customrecipe remove r" + cRecipe.getIdentificator());
		ch.lockField();
		gui.addButton(ch);

		// fillEmptyButtons runs after every real button is placed. The type and RecipeCreator
		// marker set next are what replace checks before reading slots.
		gui.fillEmptyButtons();
		gui.setWhatShows(cRecipe.getType());
		gui.setCmiInventoryType(CmiInventoryType.RecipeCreator);

		gui.open();
		return true;
	    }
	}

	// The list view runs for no arguments, or whenever a number was found, including two-argument
	// forms that matched no case above. A missing page defaults to 1.
	if (args.length == 0 || page != null) {

	    if (page == null)
		page = 1;

	    // Recipes are shown 27 to a page. Each recipe is offered to pi in turn, and only those it
	    // accepts for the current page become buttons.
	    PageInfo pi = new PageInfo(27, plugin.getRecipeManager().getRecipes().size(), page);

	    CMIGui gui = new CMIGui(player);
	    gui.setTitle(plugin.getIM(this, "mainTitle", "[current]", pi.getCurrentPage(), "[total]", pi.getTotalPages()));
	    gui.setInvSize(GUIRows.r5);

	    for (CMIRecipe one : plugin.getRecipeManager().getRecipes()) {
		if (!pi.isEntryOk())
		    continue;
		// Lore is added to a clone of the result so the stored recipe item is not altered. The
		// lore line shows the recipe type, and a click opens that recipe's editor.
		ItemStack cur = one.getResult().clone();
		CMIItemStack its = new CMIItemStack(cur);
		its.addLore("&r&f" + one.getType().name());
		CMIGuiButton button = new CMIGuiButton(its.getItemStack());
		button.addCommand("cmi customrecipe edit r" + one.getIdentificator());
		gui.addButton(button);
	    }

	    CMIGuiButton button = new CMIGuiButton(CMIMaterial.YELLOW_WOOL.newItemStack());
	    button.setName(plugin.getIM(this, "shapedRecipe"));
	    button.setSlot(39);
	    button.addCommand("cmi customrecipe shaped");
	    gui.addButton(button);

	    button = new CMIGuiButton(CMIMaterial.GREEN_WOOL.newItemStack());
	    button.setName(plugin.getIM(this, "shapelessRecipe"));
	    button.setSlot(40);
	    button.addCommand("cmi customrecipe shapeless");
	    gui.addButton(button);

	    button = new CMIGuiButton(CMIMaterial.FURNACE.newItemStack());
	    button.setName(plugin.getIM(this, "furnaceRecipe"));
	    button.setSlot(41);
	    button.addCommand("cmi customrecipe furnace");
	    gui.addButton(button);

	    // Navigation buttons appear only where a neighbouring page exists. On page 1 of 3 only the
	    // forward button at slot 44 is shown, and on page 3 of 3 only the back button at slot 36.
	    if (page > 1) {
		button = new CMIGuiButton(CMIMaterial.OAK_FENCE.newItemStack());
		button.setName(plugin.getMsg(LC.info_Back));
		button.setSlot(36);
		button.addCommand("cmi customrecipe " + (page - 1));
		gui.addButton(button);
	    }
	    if (page < pi.getTotalPages()) {
		button = new CMIGuiButton(CMIMaterial.LADDER.newItemStack());
		button.setName(plugin.getMsg(LC.info_Forward));
		button.setSlot(44);
		button.addCommand("cmi customrecipe " + (page + 1));
		gui.addButton(button);
	    }

	    gui.fillEmptyButtons();
	    gui.open();

	} else {

	    // Any other first argument is taken as a recipe type name, as sent by the shaped,
	    // shapeless and furnace buttons; an unknown name returns null.
	    CMIRecipeType type = CMIRecipeType.getByName(args[0]);
	    if (type == null)
		return null;

	    CMIGui gui = new CMIGui(player);
	    gui.setTitle(plugin.getIM(this, "addNew", "[type]", type.name()));
	    gui.setInvSize(GUIRows.r5);

	    CMIGuiButton b = new CMIGuiButton(10);
	    b.unlockField();

	    if (type != CMIRecipeType.Furnace) {
		for (Integer one : plugin.getRecipeManager().getGUIRecipeIngridientsSlots(type)) {
		    gui.addButton(b.clone().setSlot(one));
		}
	    } else if (type == CMIRecipeType.Furnace) {
		gui.addButton(b.clone().setSlot(plugin.getRecipeManager().getGUIRecipeFurnacetSlot()));

		if (Version.isCurrentEqualOrHigher(Version.v1_13_R1)) {
		    // A new furnace recipe starts with 0 experience and a cooking time of 60, held in the
		    // FurnaceTempData that "add" reads back from the GUI.
		    FurnaceTempData data = new FurnaceTempData(0f, 60);
		    gui.setTempData(data);

		    gui.addButton(new CMIGuiButton(4, CMIMaterial.CLOCK) {

			@Override
			public void click(GUIClickType type) {
			    switch (type) {
			    case Left:
				data.setCookingTime(data.getCookingTime() + 1);
				break;
			    case LeftShift:
				data.setCookingTime(data.getCookingTime() + 10);
				break;
			    case Right:
				data.setCookingTime(data.getCookingTime() - 1);
				if (data.getCookingTime() < 1)
				    data.setCookingTime(1);
				break;
			    case RightShift:
				data.setCookingTime(data.getCookingTime() - 10);
				if (data.getCookingTime() < 1)
				    data.setCookingTime(1);
				break;
			    case MiddleMouse:
				data.setCookingTime(20);
				break;
			    default:
				break;
			    }
			    updateLooks();
			    update(gui);
			}

			@Override
			public void updateLooks() {
			    this.setName("&7Cooking time: &f" + data.getCookingTime());
			}
		    });

		    gui.addButton(new CMIGuiButton(13, CMIMaterial.EXPERIENCE_BOTTLE) {

			@Override
			public void click(GUIClickType type) {
			    // In the creator, experience moves by 0.01 or 0.1 and is clamped to the range 0 to
			    // 1. For example, 0.95 with a shift-left click becomes 1.05 and is set to 1.
			    // Middle click resets it to 0.
			    switch (type) {
			    case Left:
				data.setExp(data.getExp() + 0.01f);
				if (data.getExp() > 1f)
				    data.setExp(1f);
				break;
			    case LeftShift:
				data.setExp(data.getExp() + 0.1f);
				if (data.getExp() > 1f)
				    data.setExp(1f);
				break;
			    case Right:
				data.setExp(data.getExp() - 0.01f);
				if (data.getExp() < 0f)
				    data.setExp(0f);
				break;
			    case RightShift:
				data.setExp(data.getExp() - 0.1f);
				if (data.getExp() < 0f)
				    data.setExp(0f);
				break;
			    case MiddleMouse:
				data.setExp(0f);
				break;
			    default:
				break;
			    }
			    updateLooks();
			    update(gui);
			}

			@Override
			public void updateLooks() {
			    this.setName("&7Experience gain: &f" + data.getExp());
			}
		    });
		}
	    }

	    gui.addButton(b.clone().setSlot(plugin.getRecipeManager().getGUIRecipeResultSlot()));

	    CMIGuiButton ch = new CMIGuiButton(36).setItem(CMIMaterial.BLUE_WOOL.newItemStack());
	    // The save button runs "add", which reads the slots of this still-open GUI.
	    ch.addCommand("cmi customrecipe add");
	    ch.setName(plugin.getMsg(LC.info_Save));
	    ch.lockField();
	    gui.addButton(ch);

	    ch = new CMIGuiButton(40).setItem(CMIMaterial.CYAN_WOOL.newItemStack());
	    ch.setName(plugin.getMsg(LC.info_Back));
	    ch.addCommand("cmi customrecipe");
	    ch.lockField();
	    gui.addButton(ch);

	    gui.fillEmptyButtons();
	    // Without these two settings "add" would not recognise this GUI as a creator and would
	    // save nothing.
	    gui.setWhatShows(type);
	    gui.setCmiInventoryType(CmiInventoryType.RecipeCreator);

	    gui.open();

	}
	return true;
    }

}
