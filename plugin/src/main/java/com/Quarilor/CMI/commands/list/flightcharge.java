/*
 * Shows or changes a user's flight charge, and lets players buy charge with experience or money.
 * Arguments may come in any order and are sorted into an action, an amount and a target name. Add,
 * take and set are gated by an admin permission. Recharge opens a two-button GUI whose clicks run
 * this command again as expcharge or moneycharge, and those paths shrink the amount to what the
 * user can afford and to the space left below the maximum. After a change, the target and sender
 * are told the new level, the boss bar is refreshed and flight may be switched on.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import com.Quarilor.CMI.Modules.CmiItems.ItemManager;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class flightcharge implements Cmd {

	/**
	 * Registers the default message texts by key; the bracketed placeholders are filled in by
	 * perform through plugin.info.
	 */
	@Override
	public void getExtra(ConfigReader config) {
		config.get("charge", "&eCurrent charge: &6[charge]&e/&6[max]");

		config.get("changed", "&eYour flight charge level changed to &6[charge]");

		config.get("newCharge", "&eNew charge level: &6[charge]");

		config.get("bossbar", "&2>> &fFlight Charge [charge][changeAmount]&7/&f[max] &2<<");

		config.get("guiTitle", "&8Flight recharge");
		config.get("buttonExp", "&6Recharge with exp");
		config.get("buttonMoney", "&6Recharge with money");
		config.get("guiLore", Arrays.asList("&eLeft click +1", "&6Shift left click +10", "&eRight click +100", "&6Shift right click +1000"));

		config.get("changeAmount", "&e([amount]&e)");
	}

	private enum Action {
		add, take, set, show, expcharge, moneycharge, recharge;

		/**
		 * Matches case-insensitively and returns null when nothing matches, which perform uses to
		 * treat the argument as a player name.
		 */
		public static Action getByName(String name) {
			for (Action one : values()) {
				if (name.equalsIgnoreCase(one.name()))
					return one;
			}
			return null;
		}
	}

	@Override
	@CAnnotation(
			priority = 110,
			info = "&eCheck flight charges",
			args = "(add/take/set/show/expcharge/moneycharge/recharge) (playerName) (amount)",
			tab = {
					"add%%take%%set%%show%%expcharge%%moneycharge%%recharge",
					"playername" },
			explanation = {},
			regVar = {0, 1, 2, 3},
			consoleVar = {2, 3},
			customAlias = {
					"!+recharge:recharge", "!fcharge" },
			alias = true
			)
	public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
		if (!plugin.getFlightChargeManager().isEnabled()) {
			plugin.sendMessage(sender, LC.info_FeatureNotEnabled);
			return true;
		}

		int silent = 0;
		Integer amount = null;
		String userName = null;
		Action action = Action.show;

		// A number sets the amount, with later numbers overwriting earlier ones; a known action
		// word sets the action; anything else becomes the name. For example, "add Steve 5" gives
		// action add, target Steve, amount 5. A player whose name equals an action word can't be
		// targeted this way. "-s" without permission is dropped rather than read as a name.
		for (String arg : args) {
			switch (arg.toLowerCase()) {
			case "-s":
				if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender))
					silent++;
				break;
			default:
				try {
					amount = Integer.parseInt(arg);
				} catch (NumberFormatException e) {
					if (Action.getByName(arg) != null)
						action = Action.getByName(arg);
					else
						userName = arg;
				}
				break;
			}
		}

		// A null user ends the command with true and no message from this method.
		CMIUser user = plugin.getUser(sender, userName, this);
		if (user == null)
			return true;

		// With no number given, add, take and set use 0, and the purchase actions skip their block
		// but still reach the messages below.
		if (amount == null)
			amount = 0;
		switch (action) {
		case add:
		case take:
		case set:
			// Only these three actions are gated; show and the purchase actions skip this check.
			if (!PermissionsManager.CMIPerm.command_flightcharge_admin.hasPermission(sender, true))
				return true;
			break;
		case recharge:
			// Returns false for a console sender, or when neither recharge cost is positive.
			if (!(sender instanceof Player))
				return false;
			// At least one cost must be positive to reach the GUI. Only buttons with a positive
			// cost are added.
			if (plugin.getFlightChargeManager().getMoneyRechargeCost() <= 0 && plugin.getFlightChargeManager().getExpRechargeCost() <= 0)
				return false;

			Player p = (Player) sender;
			CMIGui gui = new CMIGui(p);
			gui.setTitle(plugin.getIM(this, "guiTitle"));
			gui.addLock(GUIManager.InvType.Gui);
			gui.addLock(GUIManager.InvType.Main);

			// The button is built before its cost is checked and is only added when the money cost
			// is positive. Its click commands give just an action and an amount, so each purchase
			// is handled by the moneycharge case below.
			CMIGuiButton b = new CMIGuiButton(3, new ItemStack(Material.DIAMOND));
			b.addCommand(GUIManager.GUIClickType.Left, "cmi flightcharge moneycharge 1");
			b.addCommand(GUIManager.GUIClickType.LeftShift, "cmi flightcharge moneycharge 10");
			b.addCommand(GUIManager.GUIClickType.Right, "cmi flightcharge moneycharge 100");
			b.addCommand(GUIManager.GUIClickType.RightShift, "cmi flightcharge moneycharge 1000");
			b.setName(plugin.getIM(this, "buttonMoney"));
			b.addLore(plugin.getIML(this, "guiLore"));
			if (plugin.getFlightChargeManager().getMoneyRechargeCost() > 0)
				gui.addButton(b);

			b = new CMIGuiButton(5, ItemManager.CMIMaterial.EXPERIENCE_BOTTLE.newItemStack());
			b.addCommand(GUIManager.GUIClickType.Left, "cmi flightcharge expcharge 1");
			b.addCommand(GUIManager.GUIClickType.LeftShift, "cmi flightcharge expcharge 10");
			b.addCommand(GUIManager.GUIClickType.Right, "cmi flightcharge expcharge 100");
			b.addCommand(GUIManager.GUIClickType.RightShift, "cmi flightcharge expcharge 1000");
			b.setName(plugin.getIM(this, "buttonExp"));
			b.addLore(plugin.getIML(this, "guiLore"));
			if (plugin.getFlightChargeManager().getExpRechargeCost() > 0)
				gui.addButton(b);

			// Fills the unused slots before opening, so the GUI shows at most two buttons in slots
			// 3 and 5.
			gui.fillEmptyButtons();
			gui.open();
			return true;
		default:
			break;
		}

		switch (action) {
		case add:
			user.getFlightCharge().addCharge(amount);
			user.saveIfOffline();
			break;
		case take:
			user.getFlightCharge().takeCharge(amount);
			user.saveIfOffline();
			break;
		case set:
			user.getFlightCharge().setCharge(amount);
			user.saveIfOffline();
			break;
		case show:
			// Returns at once, so show never reaches the notifications or the flight switch below.
			plugin.info(this, sender, "charge", "[charge]", user.getFlightCharge().getSafeCharge().intValue(), "[max]", plugin.getFlightChargeManager().getMaxChargeLevel());
			return true;
		case expcharge:
			if (plugin.getFlightChargeManager().getExpRechargeCost() <= 0)
				return false;
			// The amount is shrunk twice, first to the exp the user has and then to the free
			// space. Example: cost 2, exp 15, amount 10 gives change 20, above 15, so amount 7 and
			// change 14. With max 100 and charge 95, left is 5, so amount 5 and change 10.
			if (amount > 0) {
				if (user.getExp() == 0) {
					plugin.sendMessage(sender, LC.Information_NotEnoughExp, "[exp]", 0);
					return true;
				}
				if (user.getExp() < plugin.getFlightChargeManager().getExpRechargeCost()) {
					plugin.sendMessage(sender, LC.Information_NotEnoughExp, "[exp]", 0);
					return true;
				}

				double change = amount * plugin.getFlightChargeManager().getExpRechargeCost();
				if (user.getExp() < change) {
					amount = (int) (user.getExp() / plugin.getFlightChargeManager().getExpRechargeCost());
					change = amount * plugin.getFlightChargeManager().getExpRechargeCost();
				}

				// The maximum is cut to an int before the current charge is subtracted, so left
				// can be fractional when the charge is.
				Double left = user.getFlightCharge().getMax().intValue() - user.getFlightCharge().getSafeCharge();
				if (left < amount) {
					amount = left.intValue();
					change = amount * plugin.getFlightChargeManager().getExpRechargeCost();
				}

				// If change truncates to zero while amount is positive, amount becomes 1/cost and
				// exactly 1 exp is taken.
				// Example: cost 0.25, amount 1 gives change 0.25, so amount becomes 4 and change
				// 1.
				if ((int) change == 0 && amount > 0) {
					amount = (int) (1D / plugin.getFlightChargeManager().getExpRechargeCost());
					change = 1D;
				}

				// The exp cost is cut to an int, so a change of 4.5 takes 4 exp.
				user.takeExp((int) change);
				user.getFlightCharge().addCharge(amount);
				user.saveIfOffline();
			}
			break;
		case moneycharge:
			if (plugin.getFlightChargeManager().getMoneyRechargeCost() <= 0)
				return false;

			if (amount > 0) {
				if (user.getBalance() <= 0) {
					plugin.sendMessage(sender, LC.econ_noMoney);
					return true;
				}
				if (user.getBalance() < plugin.getFlightChargeManager().getMoneyRechargeCost()) {
					plugin.sendMessage(sender, LC.econ_noMoney);
					return true;
				}

				// Follows the same shrinking steps as expcharge, but the withdrawal keeps the full
				// double value and has no one-unit minimum.
				double change = amount * plugin.getFlightChargeManager().getMoneyRechargeCost();
				if (user.getBalance() < change) {
					amount = (int) (user.getBalance() / plugin.getFlightChargeManager().getMoneyRechargeCost());
					change = amount * plugin.getFlightChargeManager().getMoneyRechargeCost();
				}

				Double left = user.getFlightCharge().getMax().intValue() - user.getFlightCharge().getSafeCharge();
				if (left < amount) {
					amount = left.intValue();
					change = amount * plugin.getFlightChargeManager().getMoneyRechargeCost();
				}

				user.withdraw(change);
				user.getFlightCharge().addCharge(amount);
				user.saveIfOffline();
			}
			break;
		default:
			break;
		}

		// && binds tighter than ||, so the target is messaged and its boss bar refreshed when it
		// is online and not silenced, or whenever the sender is the target.
		if (silent == 0 && user.isOnline() || user.getName().equals(sender.getName())) {
			plugin.info(this, user.getPlayer(), "changed", new Object[] {
					"[charge]",
					user.getFlightCharge().getSafeCharge().intValue() });
			plugin.getFlightChargeManager().updateBossBar(user);
		}
		// When acting on someone else, the sender also receives the new level.
		if (!user.getName().equals(sender.getName()))
			plugin.info(this, sender, "newCharge", "[charge]", user.getFlightCharge().getSafeCharge().intValue());

		// Reached only after add, take, set or a purchase. An online user with positive charge
		// gets flight charge and flight switched on when the manager enables it by default.
		if (user.isOnline() && user.getFlightCharge().getSafeCharge() > 0 && plugin.getFlightChargeManager().isFlightChargeEnabledByDefault()) {
			user.getFlightCharge().setEnabled(true);
			user.getPlayer().setAllowFlight(true);
		}

		return true;
	}
}
