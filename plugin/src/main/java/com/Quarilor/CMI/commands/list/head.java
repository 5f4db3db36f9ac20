/*
 * Gives a player-head item to a target player, built from a source player name or from the
 * sender's own skin, with an optional amount and silent flag. After parsing and permission checks,
 * the head is deserialized with an async callback. For an async head the callback adds the stack
 * later; otherwise the stack is added at once. Feedback goes to the sender and, when different, to
 * the target.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIAsyncHead;
import net.Quarilor.CMILib.Items.CMIItemStack;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class head implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("Feedback", "{gcs}[headName] {gcp}head created!");
	cfg.get("targetFeedback", "{gcp}You got {gcs}[headName] {gcp}head from {gcs}[senderDisplayName]{gcp}!");
    }

    @Override
    @CAnnotation(info = "Get players head", args = "[sourceName] (targetName) (-s) (amount)", tab = { "allIGNPlayername",
	"playername" }, regVar = { 0, 1, 2, 3 }, consoleVar = { 2, 3 }, others = true)
    public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {

	boolean silentm = false;
	Integer amount = null;

	String sourceName = null;
	String targetName = null;

	// -s is consumed only when the sender holds the silent permission; otherwise it is handled
	// like any other word. The first other word is the source, the second counts as target only if
	// it names a known user, and the first integer among the rest becomes the amount.
	for (String one : args) {
	    if (one.equalsIgnoreCase("-s") && PermissionsManager.CMIPerm.command_silent.hasPermission(sender)) {
		silentm = true;
		continue;
	    } else if (sourceName == null) {
		sourceName = one;
		continue;
	    } else if (targetName == null) {
		if (plugin.getPlayerManager().getUser(one) != null) {
		    targetName = one;
		    continue;
		}
	    }

	    if (amount != null)
		continue;

	    try {
		amount = Integer.parseInt(one);
	    } catch (Exception | Error e) {
		continue;
	    }
	}

	// Clamped to 1..64, so 100 gives 64 and 0 or -5 give 1.
	if (amount != null)
	    amount = CMINumber.clamp(amount, 1, 64);

	// Without a source, a player sender's own skin name is used, falling back to their account
	// name.
	if (sourceName == null && sender instanceof Player)
	    sourceName = CMIUser.getUser((Player) sender).getSkin() != null ? CMIUser.getUser((Player) sender)
		    .getSkin() : sender.getName();

	final Player target = plugin.getTarget(sender, targetName, this);

	if (sourceName == null || target == null)
	    return null;

	if (!sourceName.equalsIgnoreCase(sender.getName())) {
	    if (!PermissionsManager.CMIPerm.command_head_othersource.hasPermission(sender, true))
		return null;
	}

	if (!target.getName().equalsIgnoreCase(sender.getName())) {
	    if (!PermissionsManager.CMIPerm.command_$1_others.hasPermission(sender, true, this.getClass()
	        .getSimpleName()))
		return null;
	}

	// amount is reassigned by the clamp and so is not effectively final; the inner class needs
	// this final copy.
	final Integer fAmount = amount;
	CMIAsyncHead h = new CMIAsyncHead() {

	    @Override
	    public void afterAsyncUpdate(final ItemStack stack) {
		// The stack is added inside a task passed to CMIScheduler.runTask rather than directly
		// within the callback.
		CMIScheduler.runTask(plugin, new Runnable() {
		    @Override
		    public void run() {
			if (fAmount != null)
			    stack.setAmount(fAmount);

			plugin.getPlayerManager().getUser(target).getInventory().addItem(stack);
			plugin.save(target);
		    }
		});
	    }
	};

	h.setForce(true);

	// Only the text before the first semicolon of the source name goes into the head: specifier.
	CMIItemStack stack = CMIItemStack.deserialize("head:" + sourceName.split(";")[0], h);

	if (stack != null && stack.getItemStack() != null) {

	    if (amount != null)
		stack.setAmount(amount);

	    CMIUser user = plugin.getPlayerManager().getUser(target);

	    // Adds the stack directly only for a non-async head; an async head is delivered by the
	    // afterAsyncUpdate callback above.
	    if (!h.isAsyncHead()) {
		user.getInventory().addItem(stack.getItemStack());
		plugin.save(target);
	    }

	    Snd send = new Snd().setSender(sender).setTarget(target);

	    if (!silentm)
		CMILC.info(this, sender, "Feedback", "[headName]", sourceName, send);

	    if (!target.getName().equalsIgnoreCase(sender.getName()) && !silentm)
		CMILC.info(this, target, "targetFeedback", "[headName]", sourceName, send);
	} else
	    return false;

	return true;
    }
}
