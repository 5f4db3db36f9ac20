/*
 * Shows, removes or adds custom model data on the item a user holds, using one of three storage
 * paths chosen by server version. Arguments are read in any order into an action, an integer and a
 * target name. The user is resolved through plugin.getUser, and then one branch reads or changes
 * the held item and puts it back with setItemInHand. The component branch, used under Mojang
 * mappings, works on float, flag and string lists. Servers at or above Version.v1_20_R4 use the
 * single integer on ItemMeta, and older ones edit the CustomModelData NBT tag. The -s flag
 * suppresses the replies.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.NBT.CMINBT;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;

public class itemcmdata implements Cmd {

    /**
     * Subcommands of this command. getByName matches case-insensitively and returns null for any
     * other word, so the parser then treats that word as a number or a player name.
     */
    private static enum Action {

	list, delete, set;

	public static Action getByName(String name) {
	    for (Action one : Action.values()) {
		if (one.name().equalsIgnoreCase(name))
		    return one;
	    }
	    return null;
	}

    }

    @Override
    public void getExtra(ConfigReader c) {
	// Locale keys used by CMILC.info below; [value] is replaced with the model data being
	// reported.
	c.get("nothing", "{gcp}Doesn't contain any model data");
	c.get("set", "{gcp}Set new model data to: {gcs}[value]");
	c.get("current", "{gcp}Current model data: {gcs}[value]");
	c.get("deleted", "{gcp}Removed model data: {gcs}[value]");
    }

    @Override
    @CAnnotation(info = "Check or modify items custom model data", args = "[set/delete/list] (playerName) (integerId) (-s)", multiTab = "set,delete,list [playerName] -s", regVar = -66, consoleVar = -100, alias = true, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	Integer number = null;
	String playername = null;
	Action action = null;
	int s = 0;
	// Each argument is tried as -s, then as the first action word, then as an integer, and
	// otherwise becomes the player name. For example, "set Steve 12 -s" gives action set, player
	// Steve, number 12 and silent mode. Later numbers or names overwrite earlier ones, and a
	// second action word ends up as the player name.
	for (String one : args) {
	    if (one.equalsIgnoreCase("-s")) {
		s = 1;
		continue;
	    }

	    if (action == null) {
		action = Action.getByName(one);
		if (action != null)
		    continue;
	    }

	    try {
		number = Integer.parseInt(one);
		continue;
	    } catch (Exception e) {
	    }

	    playername = one;
	}

	// A null user ends the command with null before any action runs.
	CMIUser user = plugin.getUser(sender, playername, this);
	if (user == null)
	    return null;

	if (action == null)
	    action = Action.list;

	ItemStack result;

	ItemStack item = user.getItemInHand();

	if (Version.isMojangMappings()) {

	    ItemMeta im = item.getItemMeta();
	    // An item without meta is reported as having no data for every action, set included.
	    if (im == null) {
		if (s == 0)
		    CMILC.info(this, sender, "nothing");
		return null;
	    }

	    switch (action) {
	    case list:

		CustomModelDataComponent cmdata = im.getCustomModelDataComponent();
		// Data counts as absent only when all four lists are empty. Colors count toward presence,
		// but only floats, flags and strings are printed.
		if (cmdata.getColors().isEmpty() && cmdata.getFlags().isEmpty() && cmdata.getFloats().isEmpty() && cmdata.getStrings().isEmpty()) {
		    if (s == 0)
			CMILC.info(this, sender, "nothing");
		    return null;
		}

		// In silent mode, list has nothing to do after the presence check.
		if (s != 0)
		    return null;

		for (Float one : cmdata.getFloats())
		    CMILC.info(this, sender, "current", "[value]", one);

		for (Boolean one : cmdata.getFlags())
		    CMILC.info(this, sender, "current", "[value]", one);

		for (String one : cmdata.getStrings())
		    CMILC.info(this, sender, "current", "[value]", one);

		break;
	    case delete:
		cmdata = im.getCustomModelDataComponent();
		if (cmdata.getColors().isEmpty() && cmdata.getFlags().isEmpty() && cmdata.getFloats().isEmpty() && cmdata.getStrings().isEmpty()) {
		    if (s == 0)
			CMILC.info(this, sender, "nothing");
		    return null;
		}

		// The whole component is cleared. The meta has to be set back on the stack, and the stack
		// back into the hand, for the change to reach the user. The values reported afterwards are
		// read from the component fetched before clearing.
		im.setCustomModelDataComponent(null);
		item.setItemMeta(im);
		user.setItemInHand(item);

		if (s == 0) {
		    for (Float one : cmdata.getFloats())
			CMILC.info(this, sender, "deleted", "[value]", one);
		    for (Boolean one : cmdata.getFlags())
			CMILC.info(this, sender, "deleted", "[value]", one);
		    for (String one : cmdata.getStrings())
			CMILC.info(this, sender, "deleted", "[value]", one);
		}
		break;
	    case set:
		// Without an integer argument, set sends the integer hint and returns false.
		if (number == null) {
		    LC.info_UseInteger.sendMessage(sender);
		    return false;
		}

		CustomModelDataComponent ncmdata = im.getCustomModelDataComponent();
		// The integer is appended as a float only when it is not already present, so existing
		// floats are kept. With [1.0], setting 5 gives [1.0, 5.0]; setting 5 again leaves the list
		// unchanged.
		List<Float> newValues = new ArrayList<>(ncmdata.getFloats());
		if (!newValues.contains(number.floatValue())) {
		    newValues.add(number.floatValue());
		}

		ncmdata.setFloats(newValues);
		im.setCustomModelDataComponent(ncmdata);
		item.setItemMeta(im);
		user.setItemInHand(item);
		if (s == 0)
		    CMILC.info(this, sender, "set", "[value]", number);
		break;
	    default:
		break;
	    }

	} else if (Version.isCurrentEqualOrHigher(Version.v1_20_R4)) {

	    ItemMeta im = item.getItemMeta();

	    switch (action) {
	    case list:

		// A missing value is read as 0, so a stored value of 0 is also reported as nothing.
		int d = im.hasCustomModelData() ? im.getCustomModelData() : 0;
		if (d == 0) {
		    if (s == 0)
			CMILC.info(this, sender, "nothing");
		    return null;
		}

		if (s == 0)
		    CMILC.info(this, sender, "current", "[value]", d);

		break;
	    case delete:
		d = im.hasCustomModelData() ? im.getCustomModelData() : 0;
		if (d == 0) {
		    if (s == 0)
			CMILC.info(this, sender, "nothing");
		    return null;
		}

		// Passing null clears the value; the stack is then written back as in the component
		// branch.
		im.setCustomModelData(null);
		item.setItemMeta(im);
		user.setItemInHand(item);

		if (s == 0)
		    CMILC.info(this, sender, "deleted", "[value]", d);
		break;
	    case set:
		if (number == null) {
		    LC.info_UseInteger.sendMessage(sender);
		    return false;
		}

		im.setCustomModelData(number);

		item.setItemMeta(im);
		user.setItemInHand(item);

		if (s == 0)
		    CMILC.info(this, sender, "set", "[value]", im.getCustomModelData());
		break;
	    default:
		break;
	    }
	} else {
	    // On older servers the tag is read and written through CMINBT wrapping the held item.
	    CMINBT nbt = new CMINBT(item);
	    switch (action) {
	    case list:

		if (nbt.getInt("CustomModelData") == null) {
		    if (s == 0)
			CMILC.info(this, sender, "nothing");

		    return null;
		}

		if (s == 0)
		    CMILC.info(this, sender, "current", "[value]", nbt.getInt("CustomModelData"));

		break;
	    case delete:

		Integer as = nbt.getInt("CustomModelData");

		if (as == null) {
		    if (s == 0)
			CMILC.info(this, sender, "nothing");
		    return null;
		}

		// setInt returns the changed item, which goes into the hand only when non-null. The reply
		// is sent either way.
		result = (ItemStack) nbt.setInt("CustomModelData", null);
		if (result != null) {
		    user.setItemInHand(result);
		}

		if (s == 0)
		    CMILC.info(this, sender, "deleted", "[value]", as);

		break;
	    case set:

		if (number == null) {
		    LC.info_UseInteger.sendMessage(sender);
		    return false;
		}

		result = (ItemStack) nbt.setInt("CustomModelData", number);

		if (result != null) {
		    user.setItemInHand(result);
		}

		if (s == 0)
		    CMILC.info(this, sender, "set", "[value]", nbt.getInt("CustomModelData"));

		break;
	    default:
		break;
	    }
	}

	// Completed actions return true; the early exits above return null, and set without a number
	// returns false.
	return true;

    }
}
