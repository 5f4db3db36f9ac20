/*
 * Gives one built item, the main-hand item of a named player, or that player's first 36 inventory
 * entries to every online player, and optionally to offline players as well. Unless the first
 * argument is h or inv, perform parses it as a numeric id or a material name with an optional
 * :data suffix. It then scans all arguments for option words and collects the stacks to hand out.
 * Each stack goes to every online player except the source player. With offline set, a scheduled
 * main-thread task continues the count through offline players.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.Modules.CmiItems.ItemManager;
import com.Quarilor.CMI.Modules.Enchants.CMIEnchantment;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class giveall implements Cmd {
	@Override
	public void getExtra(ConfigReader cfg) {
		cfg.get("starting", "&6Starting to give items for all players, this can take some time.");
		cfg.get("running", "&6[amount] already got item, still running.");
		cfg.get("feedback", "&6Finished. &e[amount] &6players got item.");
	}

	/**
	 * Returns true after usage errors and on completion, and false when the h or inv target is
	 * missing or its hand is empty.
	 */
	@Override
	@CAnnotation(priority = 46, info = "&eGive item to all players", args = "[itemname] (amount) (e|l|n|offline)", tab = { "itemname", "offline%%n%%l%%e" }, explanation = { "&e- give item name or its id with data value", "&e- optionaly provide amount you want to giv ", "&e- &6n &e- to define itemname ",
			"&e- &6l &e- todefine item lore ", "&e- &6e &e - to define item enchants ", "&e- &6-s &e - wont show feedback message ", "&e- &6h &e - falowed with player name will give item from its hand ", "&e- &6inv &e - fallowed by player name will give entire inventory for others ",
			"&e- &6offline &e- to include offline players", "&ecmi giveall stone 1 n &2Uber_stone l &3Stone_lore offline", "&ecmi giveall h Steve", "&ecmi giveall inv Steve" }, regVar = -100, consoleVar = -100)
	public Boolean perform(final CMI plugin, final CommandSender sender, String[] args) {

		int mId = 0;
		int data = 0;
		int amount = 1;
		Material mat = null;
		// With h or inv, mat stays null, so no built item is added to the list.
		if (!(args[0].equalsIgnoreCase("h") || args[0].equalsIgnoreCase("inv"))) {
			// A numeric id is tried first; on failure the part before the colon is looked up as an
			// upper-cased material name, so "stone:1" becomes STONE with data 1.
			try {
				if (args[0].contains(":")) {
					mId = Integer.parseInt(args[0].split(":")[0]);
				} else
					mId = Integer.parseInt(args[0]);
			} catch (NumberFormatException nu) {
				if (args[0].contains(":")) {
					mat = Material.getMaterial(args[0].toUpperCase().split(":")[0]);
				} else
					mat = Material.getMaterial(args[0].toUpperCase());
				if (mat == null) {
					sender.sendMessage(plugin.getLM().getMessage("info.UseInteger"));
					plugin.getCommandManager().sendUsage(sender, this.getClass().getSimpleName());
					return true;
				}
			}

			// A trailing colon, as in "stone:", or a non-integer data value shows usage.
			try {
				if (args[0].contains(":"))
					data = Integer.parseInt(args[0].split(":")[1]);
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException nu) {
				sender.sendMessage(plugin.getLM().getMessage("info.UseInteger"));
				plugin.getCommandManager().sendUsage(sender, this.getClass().getSimpleName());
				return true;
			}

			// A non-integer second argument leaves the amount at 1, and values below 1 are raised
			// to 1.
			if (args.length >= 2) {
				try {
					amount = Integer.parseInt(args[1]);
				} catch (NumberFormatException e) {
				}
			}
			if (amount < 1)
				amount = 1;
			// A numeric id is mapped through CMIMaterial; when no material results, usage is
			// shown.
			if (mat == null)
				mat = ItemManager.CMIMaterial.get(mId).getMaterial();

			if (mat == null) {
				sender.sendMessage(plugin.getLM().getMessage("info.UseInteger"));
				plugin.getCommandManager().sendUsage(sender, this.getClass().getSimpleName());
				return true;
			}
		}

		String n = null;
		List<String> l = new ArrayList<String>();
		HashMap<Enchantment, Integer> e = new HashMap<Enchantment, Integer>();

		boolean offline = false;
		final List<ItemStack> items = new ArrayList<ItemStack>();
		String rPN = null;

		// Every argument is scanned, including the item and amount. Values are not skipped, so a
		// value that equals a flag word is read again as that flag. Underscores become spaces
		// before colour codes are translated.
		if (args.length >= 2) {
			for (int j = 0; j < args.length; j++) {
				switch (args[j]) {
				case "n":
					if (j + 1 < args.length) {
						n = ChatColor.translateAlternateColorCodes('&', args[j + 1].replace("_", " "));
					}
					break;
				case "l":
					if (j + 1 < args.length) {
						if (!args[j + 1].contains("/n")) {
							l.add(ChatColor.translateAlternateColorCodes('&', args[j + 1].replace("_", " ")));
						} else
							for (String part : args[j + 1].split("/n")) {
								l.add(ChatColor.translateAlternateColorCodes('&', part.replace("_", " ")));
							}
					}
					break;
				case "e":
					if (j + 1 < args.length) {
						List<String> elist = new ArrayList<String>();
						if (args[j + 1].contains(",")) {
							for (String part : args[j + 1].split(",")) {
								elist.add(part);
							}
						} else {
							elist.add(args[j + 1]);
						}
						for (String split : elist) {
							if (!split.contains(":"))
								continue;

							int level = 0;

							try {
								level = Integer.parseInt(split.split(":")[1]);
							} catch (NumberFormatException | ArrayIndexOutOfBoundsException nu) {
								continue;
							}

							Enchantment ench = CMIEnchantment.get(split.split(":")[0]);
							if (ench == null)
								continue;

							e.put(ench, level);
						}
					}
					break;
				case "-o":
					offline = true;
					break;
				case "offline":
					offline = true;
					break;
				// The named player becomes the source: that player receives nothing, and the held
				// stack is added to the list. A missing target or an empty hand aborts with false.
				case "h":
					if (j + 1 < args.length) {
						Player tpl = plugin.getTarget(sender, args[j + 1], this);
						if (tpl == null)
							return false;
						rPN = tpl.getName();

						ItemStack st = plugin.getNMS().getItemInMainHand(tpl);
						if (st == null || st.getType() == Material.AIR)
							return false;
						items.add(st);
					}
					break;
				case "inv":
					if (j + 1 < args.length) {
						Player tpl = plugin.getTarget(sender, args[j + 1], this);
						if (tpl == null)
							return false;
						rPN = tpl.getName();
						// Only non-empty stacks among the first 36 entries of the contents array
						// are copied.
						int slot = 0;
						ItemStack[] inv = tpl.getInventory().getContents();
						for (ItemStack one : inv) {
							slot++;
							if (slot > 36)
								break;

							if (one == null || one.getType() == Material.AIR)
								continue;

							items.add(one);
						}
					}
					break;
				default:
					break;
				}
			}
		}

		if (mat != null) {
			// The data value is passed as the stack's short damage value.
			ItemStack item = new ItemStack(mat, amount, (short) data);
			ItemMeta im = item.getItemMeta();

			if (n != null)
				im.setDisplayName(n);
			if (!l.isEmpty())
				im.setLore(l);

			if (!e.isEmpty())
				for (Map.Entry<Enchantment, Integer> one : e.entrySet()) {
					im.addEnchant(one.getKey(), one.getValue(), false);
				}
			item.setItemMeta(im);

			items.add(item);
		}

		int count = 0;
		boolean o = offline;
		int total = count;

		// total counts the online players who received the stacks; the source player is matched by
		// exact name.
		for (Player pl : Bukkit.getOnlinePlayers()) {
			if (pl == null)
				continue;

			if (rPN != null && rPN.equals(pl.getName()))
				continue;

			for (ItemStack one : items) {
				plugin.getPlayerManager().getUser(pl).getInventory().addItem(one);
			}
			total++;
		}

		// Final copies are needed so the anonymous task can read these values.
		final int gotCount = total;
		final String targetPlayerName = rPN;

		// Offline players are handled on a scheduled main-thread task, and the count continues
		// from the online total.
		if (o) {
			Bukkit.getScheduler().runTask(plugin, new Runnable() {
				@Override
				public void run() {
					plugin.info(giveall.this, sender, "starting");

					// counter and mod both start at the online total. With 20 players online, the
					// first progress message comes after 480 offline gives, and then after every
					// further 500.
					int counter = gotCount;
					int mod = gotCount;
					for (OfflinePlayer one : Bukkit.getOfflinePlayers()) {
						CMIUser cUser = plugin.getPlayerManager().getUser(one);
						if (cUser == null)
							continue;
						Player pl = cUser.getPlayer();
						if (pl == null)
							continue;

						// Players who are online are skipped because the loop above already served
						// them.
						if (pl.isOnline()) {
							continue;
						}

						if (targetPlayerName != null && targetPlayerName.equals(one.getName()))
							continue;

						for (ItemStack one2 : items) {
							pl.getInventory().addItem(one2);
						}
						CMI.getInstance().save(pl);

						counter++;
						mod++;

						if (mod >= 500) {
							mod = 0;
							plugin.info(giveall.this, sender, "running", "[amount]", counter);
						}

					}
					plugin.info(giveall.this, sender, "feedback", "[amount]", counter);
				}
			});
		} else {
			// Without offline, the feedback reports the online total immediately.
			plugin.info(this, sender, "feedback", "[amount]", total);
		}

		return true;
	}
}
