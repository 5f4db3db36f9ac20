/*
 * Handles the economy command. With no arguments it hands off to the balance command; otherwise it
 * reads an action, a target name, an amount and a "-confirmed" flag from arguments in any order.
 * Admin actions need the admin money permission. The targets "all" and "alloffline" are accepted
 * only from the console and apply add, give or set to every online or every stored user, then
 * report the total change. For a single target, pay checks the paying player's funds, world group,
 * self-payment, the target's pay toggle and optional confirmation before moving money, while the
 * other actions change the balance directly.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class money implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("newBalance", "&6[playerDisplayName] &enew balance: &6[money]");
	cfg.get("paid", "&eYou have sent &6[amount] &eto &6[playerDisplayName]");
	cfg.get("gotMoney", "&eYou got &6[amount] &efrom &6[senderDisplayName]&e. New balance: &6[money]");
	cfg.get("noMoney", "&cYou don't have enough money");
	cfg.get("worldGroups", "&cYou can't send money between different world groups");
	cfg.get("self", "&cYou can't send money to yourself");
	cfg.get("confirm", "&eClick to confirm &6[money] &emoney transfer to &6[playerDisplayName]");
	cfg.get("notAccepting", "&eThis user is not accepting payments from players");
	cfg.get("overLimit", "&cThis payment would put &6[playerDisplayName] &cover the balance limit");
	cfg.get("taxes", "&e(taxes: &6[taxes]&e)");
	cfg.get("giveAll", "&eGive out &6[totalAmount] &efor &6[playerCount] &eplayers");
    }

    /**
     * Each action records whether it needs the admin permission; only pay does not. getByName
     * matches case-insensitively and returns null when nothing matches.
     */
    private enum Actions {
	pay(false), give(true), add(true), take(true), set(true);

	private boolean adminCmd = false;

	private Actions(boolean isAdminCmd) {
	    adminCmd = isAdminCmd;
	}

	public static Actions getByName(String name) {
	    for (Actions one : Actions.values()) {
		if (one.name().equalsIgnoreCase(name))
		    return one;
	    }
	    return null;
	}

	public boolean isAdminCmd() {
	    return adminCmd;
	}
    }

    @Override
    @CAnnotation(priority = 48, info = "&eCheck money balance", args = "[pay/give/take/set] [playerName/all/alloffline] [amount]", tab = { "pay%%give%%take%%set", "playername%%all%%alloffline" }, explanation = {}, regVar = { 0, 3, 4 }, consoleVar = { 3, 4 })
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	if (args.length == 0) {
	    plugin.performCommand(sender, "cmi balance");
	    return true;
	}

	boolean confirmed = false;
	String pName = null;
	Actions a = null;
	Double amount = null;

	// Arguments are tested in order: the first action keyword, then an exact online player name,
	// then a number, then "-confirmed"; anything else becomes the name. Because the player check
	// comes first, an online player named "5" is read as a name, not an amount. After an action is
	// found, a second keyword such as "pay" is treated as a name, and the last number wins.
	for (String one : args) {
	    if (a == null && (a = Actions.getByName(one)) != null) {
		continue;
	    }

	    if (Bukkit.getPlayerExact(one) != null) {
		pName = one;
		continue;
	    }

	    try {
		amount = Double.parseDouble(one);
		continue;
	    } catch (Exception e) {
	    }

	    if (one.equalsIgnoreCase("-confirmed"))
		confirmed = true;
	    else
		pName = one;
	}

	// Double.parseDouble accepts "NaN" and "Infinity", so these are rejected here along with a
	// missing action or amount.
	if (a == null || amount == null || amount.isNaN() || amount.isInfinite()) {
	    return false;
	}

	// Without the admin permission the command returns true without doing anything.
	if (a.isAdminCmd() && !PermissionsManager.CMIPerm.command_money_admin.hasPermission(sender, true))
	    return true;

	Set<CMIUser> users = new HashSet<>();

	if (pName != null && (pName.equalsIgnoreCase("all") || pName.equalsIgnoreCase("alloffline"))) {
	    // A player sender gets the console-only message and a null return.
	    if (sender instanceof Player) {
		plugin.sendMessage(sender, LC.info_FromConsole);
		return null;
	    }
	    if (pName.equalsIgnoreCase("all"))
		for (Player one : Bukkit.getOnlinePlayers())
		    users.add(plugin.getPlayerManager().getUser(one));
	    else
		for (Map.Entry<?, CMIUser> one : plugin.getPlayerManager().getAllUsers().entrySet())
		    users.add(one.getValue());

	    Double total = 0.0;

	    switch (a) {
	    case add:
	    case give:
		for (CMIUser one : users) {
		    Snd s = new Snd().setSender(sender).setTarget(one);
		    one.deposit(amount);
		    total += amount;
		    one.addForDelayedSave();
		    if (one.isOnline()) {
			plugin.info(this, one.getPlayer(), "gotMoney", s, "[amount]", plugin.getEconomyManager().format(amount), "[money]", one.getFormatedBalance());
		    }
		}
		break;
	    case set:
		for (CMIUser one : users) {
		    Snd s = new Snd().setSender(sender).setTarget(one);
		    // Adds the change each user undergoes. A balance of 30 set to 100 adds 70, and a
		    // balance of 150 set to 100 adds -50.
		    total += -(one.getBalance() - amount);
		    one.getEconomyAccount().setBalance(amount);
		    one.addForDelayedSave();
		    if (one.isOnline())
			plugin.info(this, one, "newBalance", s, "[money]", one.getFormatedBalance());
		}
		break;
	    // pay and take have no bulk form here, so they return false.
	    default:
		return false;
	    }
	    plugin.info(this, sender, "giveAll", "[totalAmount]", plugin.getEconomyManager().format(total), "[playerCount]", users.size());
	    return true;
	}

	CMI.getInstance().d("sss");

	CMIUser user = plugin.getUser(sender, pName, this, false);
	if (user == null)
	    return true;

	users.add(user);

	// For a single target, negative amounts are rejected only after the user has been resolved.
	if (amount < 0)
	    return false;

	Snd s = new Snd().setSender(sender).setTarget(user);

	switch (a) {
	case pay:
	    // Only a player sender is charged. A console pay skips every check below and just deposits
	    // to the target.
	    if (sender instanceof Player) {
		CMIUser senderUser = plugin.getPlayerManager().getUser((Player) sender);
		if (!senderUser.has(amount)) {
		    plugin.info(this, sender, "noMoney", s);
		    return null;
		}
		// Paying across different economy world groups needs the betweenworldgroups permission.
		if (!user.getEconomyAccount().getCurrentWorldGroup().equals(senderUser.getEconomyAccount().getCurrentWorldGroup()) && !PermissionsManager.CMIPerm.command_money_betweenworldgroups.hasPermission(sender)) {
		    plugin.info(this, sender, "worldGroups", s);
		    return null;
		}
		if (user.equals(senderUser)) {
		    plugin.info(this, sender, "self", s);
		    return null;
		}
		if (user.isNoPayToggled()) {
		    plugin.info(this, sender, "notAccepting", s);
		    return null;
		}
		// When confirmation is enabled, a clickable message reruns the same pay with "-confirmed".
		// Nothing moves until that second run.
		if (plugin.getEconomyManager().isConfirmation() && !confirmed) {
		    RawMessage rm = new RawMessage();
		    rm.add(plugin.getIM(this, "confirm", "[money]", plugin.getEconomyManager().format(amount), s), plugin.getMsg(LC.info_Click),
			"cmi money pay " + user.getName() + " " + amount + " -confirmed");
		    rm.show(sender);
		    return null;
		}

		// The payer is charged before the target is credited, and both accounts are queued for
		// saving.
		senderUser.withdraw(amount);
		senderUser.addForDelayedSave();
	    }
	    user.deposit(amount);
	    user.addForDelayedSave();

	    plugin.info(this, sender, "paid", s, "[amount]", plugin.getEconomyManager().format(amount));
	    // The recipient is told only if online, but the deposit happens either way.
	    if (user.isOnline()) {
		plugin.info(this, user.getPlayer(), "gotMoney", s, "[amount]", plugin.getEconomyManager().format(amount), "[money]", user.getFormatedBalance());
	    }
	    break;
	case add:
	case give:
	    user.deposit(amount);
	    user.addForDelayedSave();
	    plugin.info(this, sender, "newBalance", s, "[money]", user.getFormatedBalance());
	    break;
	case take:
	    // take withdraws through the economy account and reports the resulting balance to the
	    // sender.
	    user.getEconomyAccount().withdraw(amount);
	    user.addForDelayedSave();
	    plugin.info(this, sender, "newBalance", s, "[money]", user.getFormatedBalance());
	    break;
	case set:
	    user.getEconomyAccount().setBalance(amount);
	    user.addForDelayedSave();
	    plugin.info(this, sender, "newBalance", s, "[money]", user.getFormatedBalance());
	    break;
	default:
	    break;
	}
	return true;
    }
}
