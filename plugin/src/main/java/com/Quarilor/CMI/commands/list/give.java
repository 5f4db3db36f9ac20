/*
 * Implements a give-item command. perform first expands %date/...% and %rand/...% placeholders
 * inside every argument. It then walks the arguments once, picking out the target player, the item
 * with its amount and data value, and the flag words n, l, e, a, unbreakable and -s. Everything
 * from the first argument that starts with "{" is treated as a tag string. After resolving the
 * target and checking a per-sender maximum amount, it applies all collected properties to the
 * item, adds it to the target's inventory, saves the target, and reports through the message keys
 * that getExtra registers.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.Snd;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Attributes.AttSlot;
import net.Quarilor.CMILib.Attributes.Attribute;
import net.Quarilor.CMILib.Attributes.AttributeType;
import net.Quarilor.CMILib.Items.CMIItemStack;
import com.Quarilor.CMI.Modules.Enchants.CMIEnchantment;
import com.Quarilor.CMI.Modules.Permissions.PermissionInfo;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;

public class give implements Cmd {
	/**
	 * Registers default texts for the message keys; perform fills the bracketed placeholders of
	 * feedback and maxLimit when it sends them.
	 */
	@Override
	public void getExtra(ConfigReader cfg) {
		cfg.get("feedback", "&6Giving &e[amount] &6of &e[itemname] &6(&e[customitemname]&6) to &e[playerDisplayName]");
		cfg.get("wrongEntityId", "&cWrong entity id");
		cfg.get("maxLimit", "&cYou cant give more than &7[max] &citems in one go");
	}

	/**
	 * Returns true after a give or when no target resolves, false when no item was recognised or
	 * it is air, and null when the amount is above the sender's permitted maximum.
	 */
	@Override
	@CAnnotation(priority = 45, info = "&eGive item to player", args = "(playerName) [itemname:([dataValue])] (amount)", tab = { "playername", "itemname" }, explanation = { "Name and lore supports placeholders", "Example: /give stone", "/give Steve stone 5 n Stonehenge", "/give stick e knockback:1",
			"/give Steve sponge l Got_item_on:_%date/YY/MM/dd-HH:mm:ss%", "/cmi give Steve sponge 1 e Knockback:%rand/1-5%", "/cmi give Steve sponge %rand/1-10%", "/give sponge a maxhealth:5:mainhand", "/give diamond_sword unbreakable", "/give mob_spawner:creeper",
			"/give minecraft:diamond_helmet 1 0 {ench:[{id:0,lvl:100},{id:2,lvl:100},{id:34,lvl:100}]}" }, regVar = -100, consoleVar = -100, customAlias = { "i", "item" })
	public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

		CMIItemStack citem = null;
		// Set to 1 by "-s", which suppresses the feedback message.
		int s = 0;
		// Stays null unless the word unbreakable appears, and is passed to setUnbreakable as it
		// stands.
		Boolean unb = null;
		String nbt = null;
		List<Attribute> as = new ArrayList<Attribute>();

		// Replace %date/format% placeholders with the current formatted date
		for (int j = 0; j < args.length; j++) {
			// Each match is replaced by the current time formatted with the captured pattern; an
			// invalid pattern makes SimpleDateFormat throw, and the token is left in the text.
			Matcher m = Pattern.compile("\\%date/(.*?)\\%").matcher(args[j]);
			while (m.find()) {
				try {
					String matcher = new SimpleDateFormat(m.group(1)).format(Calendar.getInstance().getTime());
					args[j] = args[j].replace("%date/" + m.group(1) + "%", matcher);
				} catch (Exception e) {
				}
			}
		}

		// Replace %rand/min-max% placeholders with a random value in that range
		for (int j = 0; j < args.length; j++) {
			Matcher m = Pattern.compile("\\%rand/(.*?)\\%").matcher(args[j]);
			while (m.find()) {
				// A range without a dash leaves the token untouched.
				if (!m.group(1).contains("-"))
					continue;
				Random r = new Random(System.nanoTime());
				try {
					String s1 = m.group(1).split("-")[0];
					String s2 = m.group(1).split("-")[1];

					// The scale comes only from the decimals of the lower bound. For %rand/1.5-3%,
					// x is 10, min is 15 and max is 31, so nextInt(16)+15 gives 15..30, divided to
					// 1.5..3.0. For %rand/1-2.5%, x is 1 and the result is 1 or 2.
					double x = 1d;
					if (s1.contains("."))
						x = Math.pow(10, s1.split("\\.")[1].length());

					int min = (int) (Double.parseDouble(s1) * x);
					int max = (int) (Double.parseDouble(s2) * x) + 1;
					// A reversed range such as 5-3 gives min 5 and max 4, so the token is kept as
					// written.
					if (min >= max)
						continue;
					double s12 = (r.nextInt(max - min) + min) / x;
					NumberFormat format = new DecimalFormat("#0.0");

					// Fractional results print with one decimal; whole results print without one,
					// so 2.0 becomes "2".
					if (s12 - (int) s12 > 0) {
						args[j] = args[j].replace("%rand/" + m.group(1) + "%", new StringBuilder().append(format.format(s12)).toString());
					} else {
						args[j] = args[j].replace("%rand/" + m.group(1) + "%", new StringBuilder().append((int) s12).toString());
					}

				} catch (Exception e) {
				}
			}
		}

		String n = null;
		List<String> l = new ArrayList<String>();
		HashMap<Enchantment, Integer> e = new HashMap<Enchantment, Integer>();
		String rPN = null;
		Player tpl = null;

		for (int j = 0; j < args.length; j++) {
			// The tag absorbs this and all later arguments joined by single spaces, and parsing
			// stops here.
			if (args[j].startsWith("{")) {
				nbt = "";
				for (int x = j; x < args.length; x++) {
					if (!nbt.isEmpty())
						nbt += " ";
					nbt += args[x];
				}
				break;
			}
			Player p = Bukkit.getPlayer(args[j]);
			// Only the first argument that Bukkit resolves to an online player sets the target;
			// later matches fall through to item and flag handling.
			if (rPN == null && p != null) {
				rPN = p.getName();
			} else {
				// Until an item is found, each remaining argument is tried as an item name first.
				if (citem == null) {
					citem = plugin.getItemManager().getItem(args[j]);
					if (citem != null)
						continue;
				}

				// While the item's amount is 0, the next integer becomes the amount, raised to at
				// least 1. After that, a further integer becomes the data value, so "stone 5 2"
				// gives amount 5 and data 2.
				if (citem != null && citem.getAmount() == 0) {
					try {
						citem.setAmount(Integer.parseInt(args[j]));
						if (citem.getAmount() < 1)
							citem.setAmount(1);
						continue;
					} catch (NumberFormatException nu) {
					}
				} else if (citem != null && citem.getAmount() != 0) {
					try {
						citem.setData((short) Integer.parseInt(args[j]));
						continue;
					} catch (NumberFormatException nu) {
					}
				}
				// Flags that take a value consume the next argument through j++. When such a flag
				// is the last argument, control drops to the name fallback below instead.
				switch (args[j]) {
				case "-s":
					s = 1;
					continue;
				case "n":
					if (j + 1 < args.length) {
						n = ChatColor.translateAlternateColorCodes('&', args[j + 1]);
						j++;
						continue;
					}
					break;
				case "l":
					if (j + 1 < args.length) {
						// "/n" splits one argument into several lore lines.
						if (args[j + 1].contains("/n"))
							for (String part : args[j + 1].split("/n")) {
								l.add(ChatColor.translateAlternateColorCodes('&', part));
							}
						else
							l.add(ChatColor.translateAlternateColorCodes('&', args[j + 1]));
						j++;
						continue;
					}
					break;
				// Comma-separated name:level pairs. Entries without a colon, with a non-integer
				// level or with an unknown enchantment name are skipped.
				case "e":
					if (j + 1 < args.length) {
						List<String> elist = new ArrayList<String>();
						if (!args[j + 1].contains(",")) {
							elist.add(args[j + 1]);
						} else
							for (String part : args[j + 1].split(",")) {
								elist.add(part);
							}

						for (String split : elist) {
							if (!split.contains(":"))
								continue;

							int level = 0;

							try {
								level = Integer.parseInt(split.split(":")[1]);
							} catch (NumberFormatException nu) {
								continue;
							}

							Enchantment ench = CMIEnchantment.get(split.split(":")[0]);
							if (ench == null)
								continue;

							e.put(ench, level);
						}
						j++;
						continue;
					}
					break;
				// Entries take the form type:amount[:slot], and the slot defaults to Main_hand. An
				// unknown type or slot, or an amount of exactly -1, drops the entry.
				case "a":
					if (j + 1 < args.length) {
						List<String> atrlist = new ArrayList<String>();
						if (!args[j + 1].contains(",")) {
							atrlist.add(args[j + 1]);
						} else
							atrlist.addAll(Arrays.asList(args[j + 1].split(",")));

						for (String split : atrlist) {
							if (!split.contains(":"))
								continue;
							String[] parts = split.split(":");

							double amount = -1;
							AttSlot slot = AttSlot.Main_hand;

							try {
								amount = Double.parseDouble(parts[1]);
							} catch (NumberFormatException nu) {
								continue;
							}

							AttributeType type = AttributeType.get(parts[0]);
							if (parts.length > 2) {
								slot = AttSlot.get(parts[2]);
							}

							if (type == null || slot == null || amount == -1)
								continue;

							Attribute a = new Attribute(type, slot, amount);
							as.add(a);
						}
						j++;
						continue;
					}
					break;
				case "unbreakable":
					unb = true;
					continue;
				default:
					break;
				}
				// "@p" from a player targets that sender. Otherwise the first unrecognised word
				// becomes the target name, even if no online player has that name.
				if (args[j].equalsIgnoreCase("@p") && sender instanceof Player) {
					tpl = (Player) sender;
				} else if (!args[j].startsWith("{") && rPN == null) {
					rPN = args[j];
				}
			}
		}

		// getTarget resolves the collected name; a null result ends the command.
		if (tpl == null)
			tpl = plugin.getTarget(sender, rPN, this);

		if (tpl == null)
			return true;

		if (citem == null || citem.getMaterial().equals(Material.AIR))
			return false;

		// The limit applies only to player senders whose permission info carries a maximum value.
		if (sender instanceof Player) {
			PermissionInfo pp = plugin.getPermissionsManager().getPermissionInfo((Player) sender, PermissionsManager.CMIPerm.command_give_max_$1, 5000l);
			if (pp != null && pp.getMaxValue() != null) {
				int max = pp.getMaxValue().intValue();
				if (citem.getAmount() > max) {
					plugin.info(this, sender, "maxLimit", "[max]", max);
					return null;
				}
			}
		}

		// Placeholders are resolved for the target, and then underscores become spaces, so
		// "Got_item_on:" turns into "Got item on:".
		String pR = plugin.getPlaceholderAPIManager().updatePlaceHolders(tpl, n);

		if (pR != null)
			pR = pR.replace("_", " ");

		List<String> pL = plugin.getPlaceholderAPIManager().updatePlaceHolders(tpl, l);

		if (pL != null && !pL.isEmpty()) {
			for (int k = 0; k < pL.size(); k++) {
				pL.set(k, pL.get(k).replace("_", " "));
			}
		}

		// Unset name, lore, unbreakable flag and tag are passed through as null.
		citem.setDisplayName(pR);
		citem.setLore(pL);
		citem.addEnchant(e);
		citem.addAttributes(as);
		citem.setUnbreakable(unb);
		citem.setTag(nbt);

		// The stack is added through the plugin's user wrapper, and then the target is saved.
		plugin.getPlayerManager().getUser(tpl).getInventory().addItem(citem.getItemStack());
		plugin.save(tpl);

		Snd send = new Snd().setSender(sender).setTarget(tpl);
		// customitemname is left blank when the display name equals the real name, ignoring case;
		// the amount is read from the built stack.
		if (s == 0)
			plugin.info(this, sender, "feedback", "[itemname]", citem.getRealName(), "[customitemname]", citem.getRealName().equalsIgnoreCase(citem.getDisplayName()) ? "" : citem.getDisplayName(), "[amount]", citem.getItemStack().getAmount(), send);
		return true;
	}
}
