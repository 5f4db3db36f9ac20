/*
 * Runs a command that starts, steers and reports a per-sender scan of one world's chunks for
 * damage, and then regenerates the chunks the scan found. Each sender's session is a FixChunkInfo
 * stored in the chunk-fix manager's ChunkFix_2 map under the sender's name. This command creates
 * sessions, flips their running flag, changes their settings, reads their results and stats, and
 * removes them after a fix. The scanning itself is started through the manager's loadRegionFile,
 * both when a new scan begins and when a paused one continues. Arguments are tried in a fixed
 * order: one-word control words first, then info, fix and stats, then two-word settings, and
 * anything left over is parsed as w, c and r options for a new scan.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.ChunkInfo;
import com.Quarilor.CMI.Containers.FixChunkInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class fixchunk implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	// Defaults for the messages this command sends, each read back by the same key through getIM,
	// getIML or info; bracketed tokens such as [amount] are replaced at those call sites.
	cfg.get("startScanning", "&eFound &6[amount] &echunks to check. Starting!");
	cfg.get("paused", "&eScanning paused, to continue use &6/cmi fixchunk continue.");
	cfg.get("continuing", "&eScanning continuing");
	cfg.get("stoped", "&eScanning stopped. You can check the results with /cmi fixchunk info");
	cfg.get("speedChange", "&eSpeed changed to [amount]");
	cfg.get("autospeedChange", "&eAutoSpeed changed to [state]");
	cfg.get("messagesChange", "&eMessage state changed to [state]");
	cfg.get("NoInfo", "&eThere is no info");
	cfg.get("InfoShow", "&6TPS: &3[tps] &6Left &e[left] &6(&e[min]m:[sec]s&6) &6Speed: &e[speed] &6Found: &e[found]");
	cfg.get("scanList", "&2[number]. &7X:&f[x] &7Z:&f[z]");
	cfg.get("finished", "&eScanning finished, use &6/cmi fixchunk fix &eto fix found issues. &cChunks will be regenerated!");
	cfg.get("fixed", "&2[number] &echunks fixed");
	cfg.get("total", "&eChecking from [current]/[until] from total of [total]");
	// A multi-line template that the stats branch prints line by line, replacing every bracketed
	// token in each line.
	cfg.get("stats", Arrays.asList("&e************************************************************",
	    "&e* &6Chunks: &e[checked]/[total]",
	    "&e* &6Scan range: &e[range]",
	    "&e* &6Scan speed: &e[scanspeed] &6(&e[autospeed]&6)",
	    "&e* &6Real speed: &e[cps] &6CPS (&e[avgcps] avg&6)",
	    "&e* &6World: &e[world]",
	    "&e* &6Found: &e[found]",
	    "&e* &6Time: &e[min]min [sec]sec",
	    "&e************************************************************"));
    }

    /**
     * Every path through perform returns true, including those that reject input or do nothing.
     */
    @CAnnotation(priority = 286, info = "&eScans for damaged chunks", args = "&ew &6[worldName]&e r &6[range in chunks]&e c &6[x:z]&e ", explanation = {
	"&6SubCommands:",
	"- &6stats &e- show current scanning stats",
	"- &6pause &e- pause scaning",
	"- &6continue &e- continue scaning",
	"- &6stop &e- stop scaning",
	"- &6speed [amount] &e- set current scan speed",
	"- &6autospeed [true/false] &e- set autospeed turned off or on",
	"- &6messages [true/false] &e- set message output to off or on",
	"Example:",
	"/fixchunk w LT_Craft",
	"/fixchunk w LT_Craft r 50 c 1024:-2048",
	"/fixchunk w LT_Craft r g",
	"/fixchunk fix"
    }, regVar = -100, consoleVar = -100, tab = {}, alias = true)
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	// If a control word's condition is not met (no session, or already in that state), the
	// command returns without any action.
	if (args.length == 1) {
	    // Pause only acts on a running session; the session stays in the map so that continue,
	    // info, stats and fix still find it.
	    if (args[0].equalsIgnoreCase("pause") || args[0].equalsIgnoreCase("p")) {
		if (plugin.getChunkFixManager().ChunkFix_2.containsKey(sender.getName()) && plugin.getChunkFixManager().ChunkFix_2.get(sender.getName()).isRunning()) {
		    plugin.getActionBar().send(sender, plugin.getIM(this, "paused"));
		    plugin.getChunkFixManager().ChunkFix_2.get(sender.getName()).setRunning(false);
		    return true;
		}
		return true;
	    } else if (args[0].equalsIgnoreCase("continue") || args[0].equalsIgnoreCase("c")) {
		// Continue needs a session that exists and is not running. The start time is reset here,
		// so the elapsed time used by stats is measured from this resume.
		if (plugin.getChunkFixManager().ChunkFix_2.containsKey(sender.getName()) && !plugin.getChunkFixManager().ChunkFix_2.get(sender.getName()).isRunning()) {
		    plugin.getActionBar().send(sender, plugin.getIM(this, "continuing"));
		    plugin.getChunkFixManager().ChunkFix_2.get(sender.getName()).setRunning(true);
		    plugin.getChunkFixManager().ChunkFix_2.get(sender.getName()).setStartTime();
		    plugin.getChunkFixManager().loadRegionFile(plugin.getChunkFixManager().ChunkFix_2.get(sender.getName()));
		    return true;
		}
		return true;
	    } else if (args[0].equalsIgnoreCase("stop") || args[0].equalsIgnoreCase("s")) {
		// Stop only clears the running flag and does not remove the session, so its results remain
		// available to info and fix.
		if (plugin.getChunkFixManager().ChunkFix_2.containsKey(sender.getName()) && plugin.getChunkFixManager().ChunkFix_2.get(sender.getName()).isRunning()) {
		    plugin.info(this, sender, "stoped");
		    plugin.getChunkFixManager().ChunkFix_2.get(sender.getName()).setRunning(false);
		    return true;
		}
		return true;
	    }
	}

	// A lone info, fix or stats word falls through to this block, because the first block returns
	// only when it matches one of its own words.
	if (args.length >= 1) {
	    if (args[0].equalsIgnoreCase("info") || args[0].equalsIgnoreCase("i")) {
		boolean found = true;
		if (plugin.getChunkFixManager().ChunkFix_2.containsKey(sender.getName())) {
		    int page = 1;
		    try {
			// The page number is read only when there are exactly two arguments; with more it
			// stays 1.
			if (args.length == 2)
			    page = Integer.parseInt(args[1]);
		    } catch (NumberFormatException e) {
			plugin.sendMessage(sender, LC.info_UseInteger);
			plugin.getCommandManager().sendUsage(sender, this.getClass().getSimpleName());
			return true;
		    }

		    if (page < 1)
			page = 1;

		    List<ChunkInfo> chunks = plugin.getChunkFixManager().ChunkFix_2.get(sender.getName()).getChunksResult();
		    if (!chunks.isEmpty()) {
			// Pages hold 10 results. With 25 results, page 2 shows entries 11 to 20 and page 3
			// shows 21 to 25 with until capped at 25. Page 4 gives 30 >= 25 and returns without
			// any message.
			if (page * 10 - 10 >= chunks.size())
			    return true;
			int total = chunks.size();
			plugin.info(this, sender, "finished");
			plugin.info(this, sender, "total", "[current]", (page * 10 - 9), "[until]", (page * 10 > total ? total : page * 10), "[total]", total);
			// x and y are the one-based bounds of the page: entries with i greater than x and at
			// most y are printed.
			int x = page * 10 - 10;
			int y = x + 10;
			int i = 0;
			for (ChunkInfo one : chunks) {
			    i++;
			    if (i <= x)
				continue;

			    if (i > y)
				break;

			    int cx = one.getX();
			    int cz = one.getZ();
			    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getIM(this, "scanList").replace("[number]", i + "").replace("[x]", cx + "").replace("[z]", cz + "")));

			    if (i > y)
				break;
			}
		    } else
			found = false;
		} else
		    found = false;

		if (!found)
		    plugin.info(this, sender, "NoInfo");
		return true;
	    }

	    // Fix regenerates every chunk in the results, not a single page. The session is removed
	    // afterwards, so the results are gone even if some chunks failed.
	    if (args[0].equalsIgnoreCase("fix")) {
		boolean found = true;
		if (plugin.getChunkFixManager().ChunkFix_2.containsKey(sender.getName())) {
		    int page = 1;
		    try {
			if (args.length == 2)
			    page = Integer.parseInt(args[1]);
		    } catch (NumberFormatException e) {
			plugin.sendMessage(sender, LC.info_UseInteger);
			return true;
		    }

		    if (page < 1)
			page = 1;

		    List<ChunkInfo> chunks = plugin.getChunkFixManager().ChunkFix_2.get(sender.getName()).getChunksResult();

		    if (!chunks.isEmpty()) {
			int i = 0;
			for (ChunkInfo one : chunks) {
			    int cx = one.getX();
			    int cz = one.getZ();
			    // Any exception on a chunk is swallowed and that chunk is not counted in i, so the
			    // fixed count includes only chunks that went through all four world calls.
			    try {
				one.getW().regenerateChunk(cx, cz);
				one.getW().refreshChunk(cx, cz);

				one.getW().unloadChunkRequest(cx, cz);
				one.getW().loadChunk(cx, cz);
				i++;
			    } catch (Exception e) {
			    }
			}
			plugin.info(this, sender, "fixed", "[number]", i);
			plugin.getChunkFixManager().ChunkFix_2.remove(sender.getName());
		    } else
			found = false;
		} else
		    found = false;

		if (!found)
		    plugin.info(this, sender, "NoInfo");
		return true;
	    }

	    if (args[0].equalsIgnoreCase("stats")) {
		if (args.length > 1) {
		    plugin.getCommandManager().sendUsage(sender, this.getClass().getSimpleName());
		    return true;
		}

		if (!plugin.getChunkFixManager().ChunkFix_2.containsKey(sender.getName())) {
		    plugin.info(this, sender, "NoInfo");
		    return true;
		}

		FixChunkInfo fci = plugin.getChunkFixManager().ChunkFix_2.get(sender.getName());

		double total = fci.getTotal();

		double current = 0;
		// In region mode progress is counted in whole region files, each taken as 1024 chunks (32
		// by 32).
		if (fci.isOnlyChunks())
		    current = fci.getChunkChecked();
		else
		    current = (double) fci.getRegionChecked() * (double) 1024;
		// Replacing 0 with 1 keeps the divisions below from dividing by zero before the first
		// chunk is checked.
		if (current == 0D)
		    current = 1;

		// Remaining seconds come from the milliseconds per chunk so far, truncated to a long,
		// times the chunks left. For example, total 4096, current 1024 and 60000 ms elapsed give
		// 58 ms per chunk, times 3072 is 178176 ms, so 178 s, shown as 2 min 58 sec.
		int left = (int) (((total - current) * (long) ((System.currentTimeMillis() - fci.getStartTime()) / current)) / 1000D);

		int min = left / 60;
		int sec = left - min * 60;

		// The difference from the value stored at the previous stats call gives the chunks checked
		// since then.
		double chunksCheckedLast = current - fci.getChunksCkeckedLast();

		// Chunks checked since the previous stats call divided by the seconds elapsed since then.
		double cps = chunksCheckedLast / ((System.currentTimeMillis() - fci.getShowInfo()) / 1000D);
		if (!fci.isRunning())
		    cps = 0D;

		// The average rate divides all chunks counted by the time since the start time, which
		// continue resets.
		double avgcps = current / ((System.currentTimeMillis() - fci.getStartTime()) / 1000D);
		if (!fci.isRunning())
		    avgcps = 0D;

		// Storing the current count and time gives the next stats call its baseline for cps.
		fci.setChunksCkeckedLast(current);
		fci.setShowInfo(System.currentTimeMillis());

		// checked and total are doubles, so they print with a decimal part. A range of -1 is shown
		// as G.
		for (String one : plugin.getIML(this, "stats"))
		    sender.sendMessage(one.replace("[checked]", current + "").replace("[total]", total + "").replace("[range]", (fci.getRange() == -1 ? "G" : fci.getRange() + "")).replace("[scanspeed]", fci.getSpeed() + "").replace("[autospeed]", fci.isAutoSpeed() + "")
			.replace("[cps]", String.format("%.2f", cps) + "").replace("[avgcps]", String.format("%.2f", avgcps) + "").replace("[world]", fci.getWorld().getName()).replace("[found]", fci.getFound() + "").replace("[min]", min + "").replace("[sec]", sec + ""));
		return true;
	    }
	}

	if (args.length == 2) {
	    // Without the permission the command returns without changing anything.
	    if (args[0].equalsIgnoreCase("speed")) {
		if (!PermissionsManager.CMIPerm.command_fixchunk_speed.hasPermission(sender, true))
		    return true;

		// The initial 16 is always replaced, because a parse failure returns.
		int speed = 16;
		try {
		    speed = Integer.parseInt(args[1]);
		} catch (NumberFormatException e) {
		    plugin.sendMessage(sender, LC.info_UseInteger);
		    return true;
		}

		// Without a session the value is parsed but nothing changes and no message is sent.
		if (plugin.getChunkFixManager().ChunkFix_2.containsKey(sender.getName())) {

		    FixChunkInfo fci = plugin.getChunkFixManager().ChunkFix_2.get(sender.getName());

		    // Speed is clamped to the range 1 to 100, so 250 becomes 100 and 0 becomes 1.
		    if (speed < 1)
			fci.setSpeed(1);
		    else if (speed > 100)
			fci.setSpeed(100);
		    else
			fci.setSpeed(speed);

		    plugin.info(this, sender, "speedChange", "[amount]", fci.getSpeed());
		}
		return true;
	    }

	    if (args[0].equalsIgnoreCase("autospeed")) {

		boolean speed = true;
		// The words true, yes, false and no are accepted in any case. Any other word gets the
		// boolean hint even when no session exists.
		if (args[1].equalsIgnoreCase("true") || args[1].equalsIgnoreCase("yes"))
		    speed = true;
		else if (args[1].equalsIgnoreCase("false") || args[1].equalsIgnoreCase("no"))
		    speed = false;
		else {
		    plugin.sendMessage(sender, LC.info_UseBoolean);
		    return true;
		}

		if (plugin.getChunkFixManager().ChunkFix_2.containsKey(sender.getName())) {

		    FixChunkInfo fci = plugin.getChunkFixManager().ChunkFix_2.get(sender.getName());
		    fci.setAutoSpeed(speed);
		    plugin.info(this, sender, "autospeedChange", "[state]", speed);
		}
		return true;
	    }

	    if (args[0].equalsIgnoreCase("messages")) {

		boolean msg = true;
		// Same parsing as autospeed; the flag is stored on the session only if the sender has one.
		if (args[1].equalsIgnoreCase("true") || args[1].equalsIgnoreCase("yes"))
		    msg = true;
		else if (args[1].equalsIgnoreCase("false") || args[1].equalsIgnoreCase("no"))
		    msg = false;
		else {
		    plugin.sendMessage(sender, LC.info_UseBoolean);
		    return true;
		}

		if (plugin.getChunkFixManager().ChunkFix_2.containsKey(sender.getName())) {

		    FixChunkInfo fci = plugin.getChunkFixManager().ChunkFix_2.get(sender.getName());
		    fci.setMessages(msg);
		    plugin.info(this, sender, "messagesChange", "[state]", msg);
		}
		return true;
	    }
	}

	// Anything not handled above starts a new scan, built from option words that each take the
	// next argument as their value.
	FixChunkInfo FixChunkInfo = new FixChunkInfo();
	if (args.length >= 1) {
	    // i tracks the index of the current token, so args[i + 1] is the value of the option being
	    // read.
	    int i = 0;
	    for (String one : args) {

		switch (one.toLowerCase()) {
		case "w":
		case "world":
		    // The world is matched by name, ignoring case, among loaded worlds. A missing value or
		    // an unknown name leaves it unset, so the player's world or the usage message applies
		    // later.
		    World w = null;
		    if (i + 1 >= args.length)
			break;
		    for (World world : Bukkit.getWorlds()) {
			if (world.getName().equalsIgnoreCase(args[i + 1])) {
			    w = world;
			    break;
			}
		    }
		    if (w == null)
			break;
		    FixChunkInfo.setWorld(w);
		    break;
		case "c":
		case "center":
		    int x = 0;
		    int c = 0;

		    if (i + 1 >= args.length)
			break;

		    // A value without a colon is ignored and the center stays unset.
		    if (!args[i + 1].contains(":"))
			break;

		    try {
			x = Integer.parseInt(args[i + 1].split(":")[0]);
			c = Integer.parseInt(args[i + 1].split(":")[1]);
		    } catch (NumberFormatException e) {
			plugin.sendMessage(sender, LC.info_UseInteger);
			return true;
		    }

		    Vector cvector = new Vector();
		    // Block coordinates become chunk coordinates by an arithmetic shift, which rounds
		    // down. -2048 gives -128 and -20 gives -2.
		    cvector.setX(x >> 4);
		    cvector.setZ(c >> 4);
		    FixChunkInfo.setCenter(cvector);
		    break;
		// Any numeric range switches the scan to chunk mode around a center.
		case "r":
		case "range":
		    if (i + 1 >= args.length)
			break;
		    int range = -1;
		    try {
			// For g, the break leaves the switch before setRange and setOnlyChunks run, so the
			// session keeps its defaults and scans region files.
			if (args[i + 1].equalsIgnoreCase("g"))
			    break;
			range = Integer.parseInt(args[i + 1]);
		    } catch (NumberFormatException e) {
			plugin.sendMessage(sender, LC.info_UseInteger);
			return true;
		    }
		    FixChunkInfo.setRange(range);
		    FixChunkInfo.setOnlyChunks(true);
		    break;
		default:
		    break;
		}
		i++;
	    }
	}

	// In chunk mode without c, a player's current chunk is the center; these are already chunk
	// coordinates, so no shift is needed. The console has to give c.
	if (FixChunkInfo.isOnlyChunks() && FixChunkInfo.getCenter() == null) {
	    if (sender instanceof Player) {
		Player p = (Player) sender;
		Vector vector = new Vector();
		vector.setX(p.getLocation().getChunk().getX());
		vector.setZ(p.getLocation().getChunk().getZ());
		FixChunkInfo.setCenter(vector);
	    }
	}

	if (FixChunkInfo.getWorld() == null) {
	    if (sender instanceof Player) {
		FixChunkInfo.setWorld(((Player) sender).getWorld());
	    }
	}

	// The console gets the usage message unless it gives w, and also c whenever r is numeric.
	if (FixChunkInfo.getWorld() == null || (FixChunkInfo.isOnlyChunks() && FixChunkInfo.getCenter() == null)) {
	    plugin.getCommandManager().sendUsage(sender, this.getClass().getSimpleName());
	    return true;
	}

	List<File> files = new ArrayList<File>();

	// Region files are looked up in the world's folder inside the server's world container.
	File mcRegionDir = new File(Bukkit.getWorldContainer(), FixChunkInfo.getWorld().getName());
	File regionDir = new File(mcRegionDir, "region");
	// Fall back to the nether or end region folder
	if (!new File(mcRegionDir, "region").isDirectory())
	    if (new File(mcRegionDir, "DIM-1").isDirectory())
		regionDir = new File(mcRegionDir, "DIM-1" + File.separator + "region");
	    else if (new File(mcRegionDir, "DIM1").isDirectory())
		regionDir = new File(mcRegionDir, "DIM1" + File.separator + "region");

	// Only file names matching the manager's regionPattern are kept. listFiles returns null for a
	// missing directory, which leaves the list empty and gives a region-mode total of 0.
	File[] regionFiles = regionDir.listFiles(new FilenameFilter() {
	    @Override
	    public boolean accept(File dir, String name) {
		return plugin.getChunkFixManager().regionPattern.matcher(name).matches();
	    }
	});
	if (regionFiles != null)
	    files.addAll(Arrays.asList(regionFiles));

	// Chunk mode counts a square of side 2r - 1, so r 50 gives 99 × 99 = 9801. Region mode counts
	// 1024 per file, so 3 files give 3072.
	if (FixChunkInfo.isOnlyChunks())
	    FixChunkInfo.setTotal((FixChunkInfo.getRange() * 2.0 - 1.0) * (FixChunkInfo.getRange() * 2.0 - 1.0));
	else {
	    FixChunkInfo.setRegionFiles(files);
	    FixChunkInfo.setTotal(FixChunkInfo.getRegionFiles().size() * 1024);
	}
	plugin.getActionBar().send(sender, plugin.getIM(this, "startScanning", "[amount]", FixChunkInfo.getTotal()));

	FixChunkInfo.setSender(sender);

	// Start time and showInfo are set before the session is registered, so the first stats call
	// has a baseline.
	FixChunkInfo.setStartTime();
	FixChunkInfo.setRunning(true);
	FixChunkInfo.setShowInfo(System.currentTimeMillis());

	// A new scan replaces any existing session for this sender. Its scheduled task is cancelled
	// first, while its id can still be read from the map.
	if (plugin.getChunkFixManager().ChunkFix_2.containsKey(sender.getName()))
	    Bukkit.getServer().getScheduler().cancelTask(plugin.getChunkFixManager().ChunkFix_2.get(sender.getName()).getScheduleId());

	plugin.getChunkFixManager().ChunkFix_2.put(sender.getName(), FixChunkInfo);
	// This is the same call that continue uses to resume scanning.
	plugin.getChunkFixManager().loadRegionFile(FixChunkInfo);

	return true;
    }
}
