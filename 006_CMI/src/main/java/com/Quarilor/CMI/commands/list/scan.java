/*
 * Lets a player search the chunks around them, or the whole world, for items that match material
 * ids, a minimum quantity, a name, a lore line, an enchantment or oversize stacks. It also
 * controls a running search and shows its results. All branches share the scan manager's ScanInfo
 * map, keyed by player UUID. Control words (pause, continue, stop, stopall), then info and stats,
 * then two-argument settings are tried in that order, and anything they do not consume is parsed
 * as a new scan. A new scan builds a fresh ScanInfo from the arguments and loads world chunk data
 * off the main thread. Back on a main task it resolves the chunk range, replaces the player's map
 * entry and starts the scan.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.ScanFindPlace;
import com.Quarilor.CMI.Containers.itemInfo;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.Region.CMIRegion;
import com.Quarilor.CMI.Modules.Region.WorldInfo;
import com.Quarilor.CMI.Modules.Scan.ScanInfo;
import com.Quarilor.CMI.Modules.Scan.ScanResultLocations;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.Quarilor.CMILib.ActionBar.CMIActionBar;
import net.Quarilor.CMILib.CMILib;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMIBlock;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.Enchants.CMIEnchantment;
import net.Quarilor.CMILib.Entities.CMIEntity;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.RawMessages.RawMessageCommand;
import net.Quarilor.CMILib.Time.CMITimeManager;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class scan implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("loadingChunkInfo", "&eLoading chunk information!");
	c.get("startScanning", "&eFound &6[amount] &echunks to check. Starting!");
	c.get("paused", "&eScanning paused, to continue use &6/cmi scan continue.");
	c.get("continuing", "&eScanning continuing");
	c.get("stoped", "&eScanning stopped. You can check the results with /cmi scan info");
	c.get("speedChange", "&eSpeed changed to [amount]");
	c.get("autospeedChange", "&eAutoSpeed changed to [state]");
	c.get("messagesChange", "&eMessage state changed to [state]");
	c.get("NoInfo", "&eThere is no info");
	c.get("infoShow", "&6TPS: &3[tps] &6Left &e[left] &6(&e[time]&6) &6Speed: &e[speed] &6Found: &e[found]");
	c.get("Teleport", "&ePress to teleport");
	c.get("scanList", "&2[number]. &e[place] &6[amount] &8(&7X:&f[x] &7Y:&f[y] &7Z:&f[z]&8)");
	c.get("scanListChecked", "&7[number]. [place] [amount] (X:[x] Y:[y] Z:[z])");
	c.get("edit", " &e(Edit)");
	c.get("total", "&eChecking from [current]/[until] from total of [total]");
	// A multi-line template; the stats branch sends each line separately after replacing every
	// placeholder in it.
	c.get("Stats", Arrays.asList(
	    "&e************************************************************", 
	    "&e* &6Chunks: &e[checked]/[total]", 
	    "&e* &6Scan range: &e[range]", 
	    "&e* &6Scan speed: &e[scanspeed] &6(&e[autospeed]&6)", 
	    "&e* &6World: &e[world]", 
	    "&e* &6Found: &e[found]", 
	    "&e* &6Time: &e[time]", 
	    "&e* &6id: &e[id]", 
	    "&e* &6Qty: &e[qty] and up", 
	    "&e* &6Name: &e[name]", 
	    "&e* &6Lore: &e[lore]", 
	    "&e************************************************************"
							     ));
    }

    @Override
    @CAnnotation(
		 priority = 286,
		 info = "&eScans for items in current world", 
		 args = "", 
		 tab = {  }, explanation = {
				      "&6SubCommands:",
				      "&e- &6stats &e- show current scanning stats ", 
				      "&e- &6pause &e- pause scanning ", 
				      "- &6continue &e- continue scanning ", 
				      "- &6stop &e- stop scanning ", 
				      "- &6stopall &e- stops all active scans ", 
				      "- &6speed [amount] &e- set current scan speed ", 
				      "- &6autospeed [true/false] &e- set AutoSpeed turned off or on ", 
				      "- &6messages [true/false] &e- set message output to off or on", 
				      "Variables:", 
				      "&eid &6[id:data]", 
				      "&eq &6[minimum quantity]", 
				      "&er &6[range in chunks] &e- option to use &6g &einstead of number to scan entire map",
				      "&en &6[item name]", 
				      "&el &6[item lore]", 
				      "&eh &6uses info from item in hand", 
				      "&ee &6[enchantname]", 
				      "&eelvl &6[enchantminlevel]",
				      "&eoversize", 
				      "&epurge - removed found items, this feature should be enabled in config file", "Example:",
				      "/scan id 52 r 30", "scan id diamond_block r g q 32", }, regVar = -66, consoleVar = 666,
		 alias = true,
		 others = false
    )
    public Boolean perform(final CMI plugin, final CommandSender sender, String[] args) {
	Player player = (Player) sender;

	// These control words act only while the player's own scan is running, except continue, which
	// also acts on a paused scan. Otherwise they fall through and are later read as scan arguments.
	if (args.length == 1) {
	    // The guard passes when the scan is running, or when it has world info and the word is
	    // continue. Pause keeps the world info while stop clears it, so only a paused scan can be
	    // resumed.
	    ScanInfo i = plugin.getScanManager().ScanInfo.get(player.getUniqueId());
	    if (i != null && (i.isRunning() || i.getRI() != null && (args[0].equalsIgnoreCase("continue") || args[0].equalsIgnoreCase("c")))) {
		if (args[0].equalsIgnoreCase("pause") || args[0].equalsIgnoreCase("p")) {
		    CMIActionBar.send(player, CMILC.getIM(this, "paused"));
		    i.setRunning(false);
		    return true;
		} else if (args[0].equalsIgnoreCase("continue") || args[0].equalsIgnoreCase("c")) {
		    CMIActionBar.send(player, CMILC.getIM(this, "continuing"));
		    i.setRunning(true);
		    // Resets the start time that the stats branch divides by the checked chunk count.
		    i.setStartTime();
		    plugin.getScanManager().start(i);
		    return true;
		} else if (args[0].equalsIgnoreCase("stop") || args[0].equalsIgnoreCase("s") || args[0].equalsIgnoreCase("cancel")) {
		    CMILC.info(this, player, "stoped");
		    i.setRunning(false);
		    // Clearing the world info is what separates stop from pause: a stopped scan fails the
		    // continue guard above.
		    i.setRI(null);
		    return true;
		}

	    }

	    // Stops every running scan on the server and notifies each owner. If none was running, the
	    // word falls through to the later branches.
	    if (args[0].equalsIgnoreCase("stopall") || args[0].equalsIgnoreCase("cancelall")) {
		boolean stopped = false;
		for (Map.Entry<UUID, ScanInfo> one : plugin.getScanManager().ScanInfo.entrySet()) {
		    ScanInfo k = one.getValue();
		    if (k.isRunning()) {
			CMILC.info(this, k.getPlayer(), "stoped");
			k.setRunning(false);
			k.setRI(null);
			stopped = true;
		    }
		}
		if (stopped)
		    return true;
	    }
	}

	if (args.length >= 1) {
	    // Lists the player's results ten per page, each as a clickable line with optional edit
	    // buttons.
	    if (args[0].equalsIgnoreCase("info") || args[0].equalsIgnoreCase("i")) {
		boolean found = true;

		if (plugin.getScanManager().ScanInfo.containsKey(player.getUniqueId())) {
		    int requestedPage = 1;
		    try {
			if (args.length == 2)
			    requestedPage = Integer.parseInt(args[1].startsWith("-p:") ? args[1].substring(3) : args[1]);
		    } catch (NumberFormatException e) {
			LC.info_UseInteger.sendMessage(sender);
			return false;
		    }
		    if (requestedPage < 1)
			requestedPage = 1;

		    final int page = requestedPage;

		    int size = 0;
		    // Results are grouped by the amount found, so the total count sums the sizes of all
		    // groups.
		    HashMap<Integer, ArrayList<ScanResultLocations>> l = plugin.getScanManager().ScanInfo.get(player.getUniqueId()).getLocations();
		    for (Map.Entry<Integer, ArrayList<ScanResultLocations>> one : l.entrySet()) {
			size += one.getValue().size();
		    }

		    if (size > 0) {

			// A page past the end returns null and sends nothing. With 25 results, page 4 gives 30
			// >= 25 and returns, while page 3 shows entries 21 to 25.
			if (page * 10 - 10 >= size)
			    return null;

			PageInfo pi = new PageInfo(10, size, page);

			// For page 3 of 25 results this reports current 21, until 25 (capped from 30) and
			// total 25.
			CMILC.info(this, player, "total", "[current]", page * 10 - 9, "[until]", page * 10 > size ? size : page * 10, "[total]", size);

			// Entries are numbered in the order of the map returned by the search manager's
			// sortByKey.
			HashMap<Integer, ArrayList<ScanResultLocations>> results = plugin.getSearchManager().sortByKey(l);

			int from = page * 10 - 10;
			int to = from + 10;
			// entry counts across all groups, so numbering continues from one amount group to the
			// next.
			int entry = 0;
			for (Map.Entry<Integer, ArrayList<ScanResultLocations>> one : results.entrySet()) {
			    for (final ScanResultLocations oneLoc : one.getValue()) {
				entry++;

				if (entry <= from)
				    continue;
				// This break leaves only the inner loop; the same check after the inner loop stops
				// the outer one.
				if (entry > to)
				    break;

				Location loc = oneLoc.getLocation();
				// A result without a location is shown at 0,0,0 in the scan's world.
				if (loc == null)
				    loc = new Location(plugin.getScanManager().ScanInfo.get(player.getUniqueId()).getRI().getWorld(), 0, 0, 0);

				String line = CMILC.getIM(this, "scanList");

				// Entries the player has already opened or teleported to use the grey template.
				if (oneLoc.isChecked())
				    line = CMILC.getIM(this, "scanListChecked");

				// Any failure while filling the placeholders, such as a missing place name or
				// type, falls back to fixed defaults so the line still shows.
				try {
				    line = line.replace("[number]", entry + "")
					.replace("[place]", oneLoc.getScanPlaceName().replace("[type]", oneLoc.getType().toLowerCase()))
					.replace("[amount]", one.getKey() + "")
					.replace("[x]", loc.getBlockX() + "")
					.replace("[y]", loc.getBlockY() + "")
					.replace("[z]", loc.getBlockZ() + "");
				} catch (Throwable e) {
				    line = line.replace("[number]", entry + "")
					.replace("[place]", "Unknown")
					.replace("[amount]", "1")
					.replace("[x]", "0")
					.replace("[y]", "0")
					.replace("[z]", "0");
				}

				String message = CMIChatColor.translate(line);

				final Location tpLoc = oneLoc.getTPLocation();

				RawMessage rm = new RawMessage();

				// Clicking the line marks the entry as checked and re-sends this same page, then
				// teleports the player to the result's teleport location.
				RawMessageCommand rmc = new RawMessageCommand() {
				    @Override
				    public void run(CommandSender sender) {
					Location pLoc = tpLoc.clone();
					plugin.getScanManager().setCheckedPlace(player, oneLoc.getId());
					plugin.getCommandManager().performCMICommand(sender, scan.class, "i " + page);
					plugin.getTeleportHandler().teleportPlayer(player, pLoc, true, CMITeleportType.TpPos);
				    }
				};

				rm.add(message, CMILC.getIM(this, "Teleport"), rmc.getCommandToPerform());

				// Minecart chests, minecart hoppers and entities get an edit button that finds the
				// entity by UUID among the world's entities and opens its inventory.
				if (oneLoc.getScanPlace() instanceof ScanFindPlace) {
				    // Entities which carry their own inventory
				    switch ((ScanFindPlace) oneLoc.getScanPlace()) {
				    case MINECART_CHEST:
				    case MINECART_HOPPER:
				    case ENTITY:
					RawMessageCommand rmc2 = new RawMessageCommand() {
					    @Override
					    public void run(CommandSender sender) {

						Entity ent = null;

						if (oneLoc.getUUID() != null) {
						    for (Entity c : oneLoc.getLocation().getWorld().getEntities()) {
							if (c.getUniqueId().equals(oneLoc.getUUID())) {
							    ent = c;
							    break;
							}
						    }
						}

						// Does nothing when no UUID was stored or the entity is no longer in the
						// world.
						if (ent == null)
						    return;

						CMIEntity kre = new CMIEntity(ent);

						Inventory inv = kre.getInventory();

						if (inv != null) {
						    player.openInventory(inv);
						    plugin.getScanManager().setCheckedPlace(player, oneLoc.getId());
						    plugin.getCommandManager().performCMICommand(sender, scan.class, "i " + page);
						}
					    }
					};
					rm.add(CMILC.getIM(this, "edit"), CMILC.getIM(this, "edit"), rmc2.getCommandToPerform());
					break;
				    default:
					break;
				    }
				}

				// Result blocks that the scan manager accepts as containers get an edit button
				// that opens the block's inventory.
				if (plugin.getScanManager().isValidContainer(oneLoc.getLocation().getBlock())) {
				    RawMessageCommand rmc3 = new RawMessageCommand() {
					@Override
					public void run(CommandSender sender) {

					    Block block = oneLoc.getLocation().getBlock();

					    CMIBlock kre = new CMIBlock(block);

					    Inventory inv = kre.getInventory();

					    // Shulker boxes never open from here, because their inventory is dropped
					    // before the check.
					    if (CMIMaterial.isShulkerBox(block.getType()))
						inv = null;

					    if (inv != null) {
						player.openInventory(inv);
						plugin.getScanManager().setCheckedPlace(player, oneLoc.getId());
						plugin.getCommandManager().performCMICommand(sender, scan.class, "i " + page);
					    }
					}
				    };
				    rm.add(CMILC.getIM(this, "edit"), CMILC.getIM(this, "edit"), rmc3.getCommandToPerform());

				}

				// Each result is sent as its own raw message, so each line keeps its own click
				// actions.
				rm.show(player);
			    }
			    if (entry > to)
				break;
			}

			// Adds page navigation that reruns "scan info" with the "-p:" page prefix.
			pi.autoPagination(sender, CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " info", "-p:");

		    } else {
			found = false;
		    }
		} else {
		    found = false;
		}

		if (!found) {
		    CMILC.info(this, player, "NoInfo");
		}

		return true;
	    } else if (args[0].equalsIgnoreCase("stats")) {
		// stats takes no further arguments.
		if (args.length > 1)
		    return false;

		ScanInfo i = plugin.getScanManager().ScanInfo.get(player.getUniqueId());
		if (i == null) {
		    CMILC.info(this, player, "NoInfo");
		    return true;
		}
		WorldInfo info = i.getRI();
		// A stopped scan keeps its entry but has no world info, so stats returns false.
		if (info == null)
		    return false;

		double totalChunks = info.getTotalChunks();
		double checkedChunks = info.getLastChecked();
		// Raised to 1 to avoid dividing by zero; the shown checked count is then 1 as well.
		if (checkedChunks == 0)
		    checkedChunks = 1;
		long startTime = i.getStartTime();
		long now = System.currentTimeMillis();

		// Elapsed time over checked chunks, truncated to whole milliseconds. After 60000 ms and
		// 120 chunks that is 500 ms per chunk. With 1000 chunks in total, 880 remain and 440000 ms
		// are left.
		double msPerChunk = (long) ((now - startTime) / checkedChunks);

		long msLeft = (long) (msPerChunk * (totalChunks - checkedChunks));

		// Records when stats were last shown to the player.
		i.setShowInfo(System.currentTimeMillis());

		for (String one : CMILC.getIML(this, "Stats")) {

		    String line = one.replace("[checked]", checkedChunks + "")
			.replace("[total]", totalChunks + "")
			.replace("[range]", info.getRange() == null ? "G" : info.getRange() + "")
			.replace("[scanspeed]", i.getSpeed() + "")
			.replace("[autospeed]", i.isAutoSpeed() + "")
			.replace("[world]", info.getWorld().getName())
			.replace("[found]", i.getFound() + "")
			.replace("[time]", CMITimeManager.to24hourShort(msLeft));

		    String id = "";

		    // Every material is followed by the list splitter, including the last one. A null
		    // material shows as "-".
		    for (itemInfo one2 : i.getItemInfo()) {
			id += (one2.getMat() == null ? "-" : one2.getMat()) + LC.info_ListSpliter.getLocale();
		    }

		    // An amount of -1 marks no quantity filter and is shown as 1.
		    line = line.replace("[id]", id).replace("[qty]", (i.getAmount() == -1 ? "1" : i.getAmount() + "")).replace("[name]", i.getName() == null ? "-" : i.getName()).replace("[lore]", i.getLore() == null ? "-" : i.getLore());

		    sender.sendMessage(line);
		}

		return true;
	    }
	}

	if (args.length == 2) {
	    ScanInfo i = plugin.getScanManager().ScanInfo.get(player.getUniqueId());
	    // Only speed checks a permission here. Without it, the arguments fall through to be parsed
	    // as a new scan.
	    if (args[0].equalsIgnoreCase("speed") && PermissionsManager.CMIPerm.command_scan_speed.hasPermission(player, true)) {
		int speed = 16;
		try {
		    speed = Integer.parseInt(args[1]);
		} catch (NumberFormatException e) {
		    LC.info_UseInteger.sendMessage(sender);
		    return false;
		}
		if (i != null) {

		    // Clamped to 1..200, so a request of 500 sets 200.
		    if (speed < 1)
			speed = 1;
		    else if (speed > 200)
			speed = 200;
		    i.setSpeed(speed);
		    CMILC.info(this, player, "speedChange", "[amount]", speed);
		}
		// With no scan entry the setting is ignored but the command still succeeds; the same holds
		// for autospeed and messages.
		return true;
	    } else if (args[0].equalsIgnoreCase("autospeed")) {
		boolean auto = true;
		try {
		    // Boolean.parseBoolean does not throw: any text other than "true", in any case, gives
		    // false.
		    auto = Boolean.parseBoolean(args[1]);
		} catch (Exception e) {
		    LC.info_UseBoolean.sendMessage(sender);
		    return false;
		}
		if (i != null) {
		    i.setAutoSpeed(auto);
		    CMILC.info(this, player, "autospeedChange", "[state]", auto);
		}
		return true;
	    } else if (args[0].equalsIgnoreCase("messages")) {
		boolean messages = true;
		try {
		    messages = Boolean.parseBoolean(args[1]);
		} catch (Exception e) {
		    LC.info_UseBoolean.sendMessage(sender);
		    return false;
		}
		if (i != null) {
		    i.setMessages(messages);
		    CMILC.info(this, player, "messagesChange", "[state]", messages);
		}
		return true;
	    }
	}

	// A new scan. An amount and an enchant level of -1 are read as unset by the usage check before
	// starting.
	final ScanInfo i = new ScanInfo();

	// The configured default range applies unless r is given; a null range means the whole world.
	Integer range = plugin.getConfigManager().DefaultRange;
	if (args.length >= 1) {
	    int ench = -1;
	    int runBy = 0;
	    String name = null;
	    String lore = null;

	    // runBy is the index of the current token, so args[runBy + 1] is its value. Value tokens
	    // are also tested as keywords, so a value such as "h" also triggers hand.
	    for (String one : args) {

		if (one.equalsIgnoreCase("hand") || one.equalsIgnoreCase("h")) {
		    ItemStack item = CMILib.getInstance().getReflectionManager().getItemInMainHand(player);
		    if (item == null || item.getType() == Material.AIR) {
			CMILC.info(this, player, "holdItem");
			return true;
		    }
		    i.addItemInfo(new itemInfo(CMIMaterial.get(item)));
		    if (item.hasItemMeta()) {
			if (item.getItemMeta().hasDisplayName()) {
			    // The name is lowercased and stripped of colors; only the first lore line is used.
			    String display = CMIChatColor.stripColor(item.getItemMeta().getDisplayName().toLowerCase());
			    i.setName(display);
			}
			if (item.getItemMeta().hasLore()) {
			    String l = CMIChatColor.stripColor(item.getItemMeta().getLore().get(0).toLowerCase());
			    i.setLore(l);
			}
		    }
		    if (item.getEnchantments().size() > 0) {
			// Only the first enchantment in the item's map becomes the filter.
			i.setEnchant(item.getEnchantments().entrySet().iterator().next().getKey());
			i.setEnchantLvl(item.getEnchantments().entrySet().iterator().next().getValue());
		    }

		} else if (one.equalsIgnoreCase("oversize")) {
		    i.setOversize(true);
		} else if (one.equalsIgnoreCase("purge")) {
		    if (!plugin.getConfigManager().ScanPurge) {
			CMILC.info_PurgeNotEnabled.sendMessage(player);
			return true;
		    }
		    i.setPurge(true);
		} else if (one.equalsIgnoreCase("q") || one.equalsIgnoreCase("qty")) {
		    // A keyword given as the last token has no value and is ignored; the same holds for
		    // the other keywords that take values.
		    if (runBy + 1 < args.length) {
			int amount = -1;
			try {
			    amount = Integer.parseInt(args[runBy + 1]);
			} catch (NumberFormatException e) {
			    LC.info_UseInteger.sendMessage(sender);
			    return false;
			}
			// Quantities below 1 are raised to 1, so "q 0" searches for stacks of at least 1.
			if (amount < 1)
			    amount = 1;
			i.setAmount(amount);
		    }
		} else if (one.equalsIgnoreCase("n") || one.equalsIgnoreCase("name")) {
		    if (runBy + 1 < args.length) {
			// Underscores become spaces and the name is lowercased. Typed lore below is not
			// lowercased, while lore taken from the hand is.
			name = args[runBy + 1].replace("_", " ").toLowerCase();
			i.setName(name);
		    }
		} else if (one.equalsIgnoreCase("l") || one.equalsIgnoreCase("lore")) {
		    if (runBy + 1 < args.length) {
			lore = args[runBy + 1].replace("_", " ");
			i.setLore(lore);
		    }
		} else if (one.equalsIgnoreCase("id")) {
		    if (runBy + 1 < args.length) {

			List<String> idStr = new ArrayList<>();

			// Accepts a comma-separated list. An id that resolves to CMIMaterial.NONE is dropped
			// without a message.
			if (args[runBy + 1].contains(",")) {
			    String[] arr = args[runBy + 1].split(",");
			    for (String a : arr) {
				idStr.add(a);
			    }
			} else {
			    idStr.add(args[runBy + 1]);
			}

			for (String str : idStr) {

			    itemInfo info = plugin.getUtilManager().getItemInfo(str);

			    if (info.getMat() != CMIMaterial.NONE)
				i.addItemInfo(info);
			}
		    }
		} else if (one.equalsIgnoreCase("r") || one.equalsIgnoreCase("range")) {
		    if (runBy + 1 < args.length)
			if (args[runBy + 1].equalsIgnoreCase("g")) {
			    range = null;
			} else {
			    try {
				range = Integer.parseInt(args[runBy + 1]);
			    } catch (NumberFormatException e) {
				LC.info_UseInteger.sendMessage(sender);
				return false;
			    }
			}
		} else if (one.equalsIgnoreCase("enchant") || one.equalsIgnoreCase("e")) {
		    if (runBy + 1 < args.length) {
			// A number sets only the level. Otherwise the value is an enchant name with an
			// optional ":level"; "sharpness:3" sets that enchant and level 3, and plain
			// "sharpness" keeps the current level.
			try {
			    i.setEnchantLvl(Integer.parseInt(args[runBy + 1]));
			} catch (NumberFormatException e) {
			    Enchantment enchant = CMIEnchantment.getByName(args[runBy + 1].split(":")[0]);
			    // An unknown enchant name sends usage and ends the command without scanning.
			    if (enchant == null) {
				LC.info_UseInteger.sendMessage(sender);
				plugin.getCommandManager().sendUsage(sender, this.getClass().getSimpleName());
				return true;
			    }
			    try {
				i.setEnchantLvl(Integer.parseInt(args[runBy + 1].split(":")[1]));
			    } catch (Exception | Error e2) {
				// Level after ':' is optional
			    }
			    i.setEnchant(enchant);
			}
		    }
		} else if (one.equalsIgnoreCase("elvl") || one.equalsIgnoreCase("enchantlvl")) {
		    if (runBy + 1 < args.length) {
			try {
			    ench = Integer.parseInt(args[runBy + 1]);
			} catch (NumberFormatException e) {
			    // A non-numeric elvl value returns false without an integer hint.
			    return false;
			}
			i.setEnchantLvl(ench);
		    }
		}
		++runBy;
	    }
	}
	final Integer finalRange = range;

	// The player's chunk is read here, before the work moves off the main thread.
	Chunk ce = player.getLocation().getChunk();
	CMIScheduler.runTaskAsynchronously(() -> {
	    // Whole-world chunk data is loaded asynchronously, only when none is cached and the range
	    // is the whole world or over 1000 chunks.
	    if (plugin.getRegionManager().getWorldInfoFromWorld(player.getWorld()) == null && (finalRange == null || finalRange > 1000)) {
		CMIActionBar.send(player, CMILC.getIM("scan", "loadingChunkInfo"));
		plugin.getRegionManager().loadWorldChunksInfo(player.getWorld());
	    }

	    // Back on a main task, the region around the captured chunk is resolved with the chosen
	    // range.
	    CMIScheduler.runTask(() -> {
		WorldInfo info = plugin.getRegionManager().getWorldInfoInRange(player.getWorld(), new CMIRegion(ce), finalRange);
		if (info == null) {
		    CMILC.info_ChunksLoading.sendMessage(player);
		    return;
		}
		if (finalRange != null)
		    info.setRange(finalRange);

		i.setRI(info);

		// Runs after the world info is attached. If no filter was given, usage is sent and the
		// scan never enters the map.
		if (i.getItemInfo().isEmpty() && i.getName() == null && i.getLore() == null && i.getAmount() == -1 && i.getEnchantLvl() == -1 && i.getEnchant() == null && !i.isOversize()) {
		    plugin.getCommandManager().sendUsage(sender, this.getClass().getSimpleName());
		    return;
		}

		CMIActionBar.send(player, CMILC.getIM("scan", "startScanning", "[amount]", info.getTotalChunks()));

		i.setPlayer(player);
		i.setStartTime();
		i.setRunning(true);
		i.setShowInfo(System.currentTimeMillis());

		// The previous scan's scheduled task is cancelled before its entry is replaced, so two
		// tasks never run for one player.
		if (plugin.getScanManager().ScanInfo.containsKey(player.getUniqueId()) && plugin.getScanManager().ScanInfo.get(player.getUniqueId()).getScheduleTask() != null) {
		    plugin.getScanManager().ScanInfo.get(player.getUniqueId()).getScheduleTask().cancel();
		}

		plugin.getScanManager().ScanInfo.put(player.getUniqueId(), i);
		plugin.getScanManager().start(i);

		// Drops the world info cached in the region manager once the scan holds its own reference
		// through setRI.
		plugin.getRegionManager().removeWorldInfo(player.getWorld());
	    });
	});
	return true;
    }
}
