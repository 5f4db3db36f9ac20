/*
 * Runs the exp command. It shows, sets, adds to, takes from or clears a player's experience,
 * counted either as raw exp points or, with an "L" suffix, as levels. The arguments are parsed
 * into an action, an amount and a target. The action is turned into an absolute final value. The
 * player's experience is then reset to zero and rebuilt to that value.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class exp implements Cmd {

    @Override
    public void getExtra(ConfigReader f){
	f.get("current", "&e[playerDisplayName] &eis at &6[lvl]&elvl with &6[currentExp]&eexp or with &6[exp]&eexp in total.");
	f.get("selfFeedback", "&eExp was set to &3[exp] &efor &3[playerDisplayName]&e (&3[offon]&e).");
	f.get("targetFeedback", "&eYour exp was set to &3[exp]&e by &3[senderDisplayName]&e.");
    }
    
    private enum Action {
	Set, Add, Clear, Take
    }
    
    @Override
    @CAnnotation(priority = 180, info = "&eManage players exp. Use L to set levels", args = "[playerName] [add/set/take/clear] [amount]", 
    tab = "playername",
    		explanation = {"Example:", "/exp 10", "/exp add 10", "/exp set 10L", "/exp take 10", "/exp Quarilor clear", "/exp Quarilor add 10"}, 
    		regVar = { 0, 1, 2, 3 }, consoleVar = { 1, 2, 3 })
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	
	int quite = 0;
	// Add is the default, so a bare number such as "/exp 10" adds 10 exp.
	Action action = Action.Add;
	int amount = 0;
	boolean level = false;
	String targetName = null;

	for (String one : args) {
	    switch (one.toLowerCase()) {
	    case "set":
		action = Action.Set;
		continue;
	    case "add":
		action = Action.Add;
		continue;
	    case "take":
		action = Action.Take;
		continue;
	    case "clear":
		action = Action.Clear;
		continue;
	    case "-s":
		// Without the silent permission, -s is used up as a token but has no effect.
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    quite = 1;
		continue;
	    default:
		break;
	    }
	    // Any token containing "l" is tried as a level count, so "10L" gives 10 levels. A name
	    // like "Quarilor" fails to parse and falls through to become the target. The keyword
	    // "clear" is caught earlier by the switch.
	    if (one.toLowerCase().contains("l")){
		try {
		    amount = Integer.parseInt(one.toLowerCase().replace("l", ""));
		    level = true;
		    continue;
		} catch (NumberFormatException nf) {}
	    } else {
		try {
		    amount = Integer.parseInt(one);
		    continue;
		} catch (NumberFormatException nf) {}
	    }
	    targetName = one;
	}

	int min = 0;
	if (amount < min) {	   
	    amount = min;
	    plugin.sendMessage(sender, LC.info_NoLessThan, "[amount]", min);
	}

	    
	Player target = plugin.getTarget(sender, targetName, this);
	Snd send = new Snd().setSender(sender).setTarget(target);
	if (target == null)
	    return true;

	CMIUser user = plugin.getPlayerManager().getUser(target);

	// With no arguments, or only a name, the command reports the current values and changes
	// nothing.
	if (args.length == 0 || args.length == 1 && targetName != null) {
	    plugin.info(this, sender, "current", send, "[currentExp]", user.getExpForCurrentLevel(), "[lvl]", target.getLevel(), "[exp]", plugin.getUtilManager().getExp(target));
	    return true;
	}

	// Add and Take turn the amount into a final total. For example, 150 exp take 200 gives -50,
	// which is then raised to 0 below.
	if (!level) {
	    switch (action) {
	    case Add:
		amount = plugin.getUtilManager().getExp(target) + amount;
		break;
	    case Clear:
		amount = 0;
		break;
	    case Take:
		amount = plugin.getUtilManager().getExp(target) - amount;
		break;
	    default:
		break;
	    }
	} else {
	    switch (action) {
	    case Add:
		amount = target.getLevel() + amount;
		break;
	    case Clear:
		amount = 0;
		break;
	    case Take:
		amount = target.getLevel() - amount;
		break;
	    default:
		break;
	    }   
	}

	if (amount < 0)
	    amount = 0;

	// Level, progress bar and total are all zeroed so the new value replaces the old one and is
	// not added to it. In level mode, setLevel leaves the progress bar at 0.
	target.setLevel(0);
	target.setExp((float) 0);
	target.setTotalExperience(0);
	if (!level)
	    target.giveExp(amount);
	else
	    target.setLevel(amount);
	if (!target.isOnline()) 
	    target.saveData();
	// The sender always gets this message, even with -s. The target gets one only when they are
	// someone else and the command is not silent.
	plugin.info(this, sender, "selfFeedback", send, "[exp]", amount, "[offon]", CMILC.getOffOn(target));
	if (!target.getName().equalsIgnoreCase(sender.getName()) && quite == 0) 
	    plugin.info(this, target, "targetFeedback", send, "[exp]", amount);
	
	return true;
    }
}
