/*
 * Handles a money transfer command. Arguments are sorted into a recipient, an amount and flags. A
 * player sender then goes through tax, rounding, balance, world-group, acceptance, limit and
 * confirmation checks before being charged, and the recipient is credited. amountFinal is what
 * leaves the sender and amountToSubtract is what the recipient receives; the two differ only when
 * the sender's world group has a tax. A console sender skips every check and charge, so the
 * recipient is credited the typed amount. Returning null means a message was already sent, false
 * marks an amount that cannot form a transfer, and true marks a completed transfer.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Economy.CMIEconomyTax;
import com.Quarilor.CMI.Modules.Economy.CMIEconomyTaxType;
import com.Quarilor.CMI.Modules.Economy.EconomyManager;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.PlayerOptions.PlayerOption;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.RawMessages.RawMessageCommand;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class pay implements Cmd {

	@Override
	public void getExtra(ConfigReader c) {
	}

	@Override
	@CAnnotation(priority = 48, info = "Perform money transaction", args = "[playerName] [amount] (-s)",
	    tab = "playername", regVar = {0, 2, 3 }, consoleVar = 666, alias = true, others = false)
	public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {

	// With no arguments the command shows a balance through cmi balance instead of paying.
	if (args.length == 0) {
	    plugin.performCommand(sender, "cmi balance");
	    return null;
	}

	Double amount = null;
	int silentVar = 0;
	int confirmed = 0;
	String name = null;
	// Each argument is tried in this order: -s, an exact online player name, a known user (only
	// while no name is set yet), the first parseable money value, -confirmed, and then anything
	// else becomes the name. An online name replaces any earlier name, and so does an unrecognized
	// word.
	for (String one : args) {
	    switch (one.toLowerCase()) {
	    case "-s":
		// Without the silent permission the flag is still consumed, so it is never mistaken for a
		// name or an amount.
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
		    silentVar = 1;
		continue;
	    default:
		break;
	    }
	    if (Bukkit.getPlayerExact(one) != null) {
		name = one;
	    } else if (name == null && plugin.getPlayerManager().getUser(one) != null) {
		name = plugin.getPlayerManager().getUser(one).getName();
	    } else if (amount == null && (amount = CMI.getInstance().getEconomyManager().translateMoney(one)) != null) {
	    } else if (one.equalsIgnoreCase("-confirmed")) {
		confirmed = 1;
	    } else
		name = one;
	}

	final CMIUser user = plugin.getUser(sender, name, this, false);
	if (user == null)
	    return null;

	if (amount == null || amount < 0)
	    return false;


	double amountFinal = amount;
	double amountToSubtract = amount;
	
	Snd snd = new Snd().setSender(sender).setTarget(user);
	
	CMIUser senderUser = null;
	double taxes = 0;
	
	if (sender instanceof Player) {
	    senderUser = plugin.getPlayerManager().getUser((Player) sender);
	    
	    CMIEconomyTax tax = senderUser.getEconomyAccount().getCurrentWorldGroup()
		.getTax();

	    // Example with a tax of 10 on 100: with deduct-on-top the sender is charged 110 and the
	    // recipient gets 100; otherwise the sender pays 100 and the recipient gets 90.
	    if (!tax.getType().equals(CMIEconomyTaxType.None)) {
		taxes = tax.getTaxAmount(amount);
		
		if (tax.isDeductOnTop())
		    amountFinal += taxes;
		else {
		    amountToSubtract -= taxes;
		    // A tax equal to or above the amount would leave the recipient nothing, so the
		    // transfer is refused.
		    if (amountToSubtract <= 0)
			return false;
		}

		if (amountToSubtract > amountFinal)
		    return false;
	    }

	    // Both the withdrawn and the received amounts are floored, so 110.7 is charged as 110.
	    if (!senderUser.getEconomyAccount().getCurrentWorldGroup().isFractions()) {
		amountFinal = Math.floor(amountFinal);
		amountToSubtract = Math.floor(amountToSubtract);
	    }

	    // The balance is checked against the taxed and rounded charge, not against the typed
	    // amount.
	    if (!senderUser.hasMoney(amountFinal)) {
		LC.econ_notEnoughMoney.sendMessage(sender, new Object[] { snd, "[amount]", amountFinal });
		return null;
	    }

	    if (!user.getEconomyAccount().getCurrentWorldGroup()
		.equals(senderUser.getEconomyAccount().getCurrentWorldGroup())
		&& !PermissionsManager.CMIPerm.command_money_betweenworldgroups.hasPermission(sender)) {
		CMILC.info("money", sender, "worldGroups", new Object[] { snd });
		return null;
	    }

	    if (user.equals(senderUser)) {
		CMILC.info("money", sender, "self", new Object[] { snd });
		return null;
	    }

	    if (!user.getOptionState(PlayerOption.acceptingMoney)) {
		CMILC.info("money", sender, "notAccepting", new Object[] { snd });
		return null;
	    }

	    if (user.isIgnoring(senderUser.getUniqueId())
		&& !PermissionsManager.CMIPerm.command_ignore_bypass.hasPermission(sender)) {
		CMILC.info("ignore", sender, "ignoringYou", new Object[] { snd });
		return null;
	    }

	    if (senderUser.getEconomyAccount().getCurrentWorldGroup().getMinimalPay() > amountFinal) {
		LC.info_NoLessThan.sendMessage(sender, new Object[] { "[amount]",
		    senderUser.getEconomyAccount().getCurrentWorldGroup().getMinimalPay() });
		return null;
	    }

	    // The recipient's cap is tested against what they would actually receive, using the
	    // recipient's own world group.
	    if (user.getEconomyAccount().getCurrentWorldGroup().getMaximumAmount() < user.getBalance()
		+ amountToSubtract) {
		CMILC.info("money", sender, "overLimit", new Object[] { snd });
		return null;
	    }

	    if (!plugin.getEconomyManager().isOfflinePayments() && !user.isOnline()) {
		LC.info_NotOnline.sendMessage(sender, new Object[0]);
		return null;
	    }
	    
	    // The clickable message replays the command with the typed, untaxed amount and -confirmed,
	    // so taxes and every check run again on the click; -s is not passed on.
	    if (plugin.getEconomyManager().isConfirmation() && confirmed == 0) {
		RawMessage m = new RawMessage();

		String amountFinal2 = String.valueOf(amount);

		RawMessageCommand cmd = new RawMessageCommand() {
		    @Override
		    public void run(CommandSender cs) {
			plugin.getCommandManager().performCMICommand(cs, pay.class, CommandsHandler.getLabel(),
			    pay.class.getSimpleName(), user.getName(), amountFinal2, "-confirmed");
		    }
		};

		m.addText(CMILC.getIM("money", "confirm", new Object[] { "[money]", plugin.getEconomyManager().format(amount), snd }))
		    .addHover(LC.info_Click.getLocale())
		    .addCommand(cmd.getCommand());

		m.show(sender);

		return null;
	    }
	    
	    // The log records the typed amount, while the withdrawal uses the taxed charge.
	    plugin.getEconomyManager().moneyLog(user, senderUser, amount,
		EconomyManager.CMIMoneyLogType.Transfer, null);

	    senderUser.withdraw(amountFinal, user);
	    senderUser.addForDelayedSave();
	}

	// Adding to target
	user.deposit(amountToSubtract, senderUser);
	user.addForDelayedSave();
	
	if (silentVar == 0) {
	    StringBuilder format = new StringBuilder();
	    // The tax text is appended to both the sender's and the recipient's message; it stays
	    // empty when no tax was taken.
	    if (taxes > 0) {
		String im = CMILC.getIM(money.class, "taxes",
		    new Object[] { "[taxes]", plugin.getEconomyManager().format(taxes) });
		format.append(" ").append(im);
	    }
	    StringBuilder sb = new StringBuilder();
	    sb.append(CMILC.getIM(money.class, "paid", new Object[] { snd, "[amount]",
		plugin.getEconomyManager().format(amountToSubtract) }));

	    sb.append(format);

	    CMILC.sendMessage(sender, sb.toString());

	    // An offline recipient is still credited but gets no message.
	    if (user.isOnline()) {
		StringBuilder sb1 = new StringBuilder();
		sb1.append(CMILC.getIM(money.class, "gotMoney",
		    new Object[] { snd, "[amount]", plugin.getEconomyManager().format(amountToSubtract), "[money]",
			user.getFormatedBalance() }));

		sb1.append(format);
		CMILC.sendMessage(user, sb1.toString());
	    }
	}
	return true;
    }
}
