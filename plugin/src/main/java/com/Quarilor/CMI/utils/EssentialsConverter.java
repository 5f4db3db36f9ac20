/*
 * Imports Essentials data into CMI: warps are read in one synchronous pass, then user files are
 * processed in batches of ten. convertUsers copies the userdata folder listing into a list and
 * hands it to proccess on an async task. Each proccess call takes up to ten files from that shared
 * list and schedules itself again one tick later until the list is empty. The static counters hold
 * progress across those calls and are reset after the final summary, when the database batch save
 * starts.
 */
package com.Quarilor.CMI.utils;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.Container.CMILocation;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.PlayerMail;
import com.Quarilor.CMI.Modules.Homes.CmiHome;
import com.Quarilor.CMI.Modules.Warps.CmiWarp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

public class EssentialsConverter {

    /**
     * Each constant names one kind of data the import settings can switch on; lastAccountName is
     * copied whether or not any of these is enabled.
     */
    public static enum importType {
	homes, warps, nickname, logoutlocation, money, mail
    }

    static int totalToConvert = 0;
    /**
     * Counts only files whose name parsed as a UUID, so the final done figure can be below the
     * total.
     */
    static int converted = 0;
    /**
     * Grows by ten per batch; reaching 100, after ten batches, triggers a progress message and a
     * reset.
     */
    static int lastBatch = 0;
    static boolean done = false;

    /**
     * Warps finish before this returns, while user import carries on in the background afterwards.
     */
    public static void convert(CommandSender sender, importSettings settings) {
	if (settings.is(importType.warps))
	    convertWarps(sender);
	convertUsers(sender, settings);
    }

    public static void convertUsers(CommandSender sender, importSettings settings) {

	File file = new File("plugins" + File.separator + "Essentials" + File.separator + "userdata");
	if (!file.isDirectory())
	    return;

	final List<File> files = new ArrayList<File>();
	// Arrays.asList is fixed-size, so the files are copied into an ArrayList that proccess can
	// shrink with remove(0).
	files.addAll(Arrays.asList(file.listFiles()));

	totalToConvert = files.size();

	Bukkit.getScheduler().runTaskAsynchronously(CMI.getInstance(), new Runnable() {
	    @Override
	    public void run() {
		proccess(files, sender, settings);
	    }
	});

    }

    private static void convertWarps(CommandSender sender) {
	File file = new File("plugins" + File.separator + "Essentials" + File.separator + "warps");
	if (!file.isDirectory())
	    return;

	List<File> files = new ArrayList<File>();
	files.addAll(Arrays.asList(file.listFiles()));

	int co = 0;
	for (File oFile : files) {
	    try {
		YamlConfiguration fileC = YamlConfiguration.loadConfiguration(oFile);

		// A warp whose world is not loaded is skipped and not counted.
		World w = Bukkit.getWorld(fileC.getString("world"));
		if (w == null)
		    continue;

		Location l = new Location(w, fileC.getDouble("x"), fileC.getDouble("y"), fileC.getDouble("z"));
		l.setPitch(Double.valueOf(fileC.getDouble("pitch")).floatValue());
		l.setYaw(Double.valueOf(fileC.getDouble("yaw")).floatValue());

		// Only files with a string name become warps, using that name as the warp key.
		if (fileC.isString("name")) {
		    String key = fileC.getString("name");
		    CMI.getInstance().getWarpManager().addWarp(new CmiWarp(key, new CMILocation(l)), false);
		    co++;
		}
	    } catch (Exception e) {
		CMI.getInstance().sendMessage(sender,
		    "&cFailed to load " + oFile + " warp file. Inform Dev about this and provide file content for testing");
	    }
	}

	CMI.getInstance().getWarpManager().save();
	CMI.getInstance().info("importfrom", sender, "convertedWarps", "[amount]", co);
    }

    private static void proccess(final List<File> files, final CommandSender sender, importSettings settings) {

	// At most ten files per call; the rest stay in the shared list for the next scheduled call.
	for (int i = 0; i < 10; i++) {
	    if (files.isEmpty())
		break;
	    File f = files.remove(0);

	    // Drops the last four characters, the extension, so "<uuid>.yml" leaves the 36-character
	    // UUID; any other length is skipped.
	    String filename = f.getName().substring(0, f.getName().length() - 4);
	    if (filename.length() != 36)
		continue;

	    UUID id = null;
	    try {
		id = UUID.fromString(filename);
	    } catch (IllegalArgumentException ex) {
		continue;
	    }
	    if (id == null)
		continue;

	    CMIUser u = CMI.getInstance().getPlayerManager().getUser(id);

	    YamlConfiguration fileC = YamlConfiguration.loadConfiguration(f);

	    // An unloaded world or a read error leaves the logout location unchanged, but the user is
	    // still queued for saving.
	    if (settings.is(importType.logoutlocation) && fileC.isConfigurationSection("logoutlocation")) {

		try {
		    World w = Bukkit.getWorld(fileC.getString("logoutlocation.world"));
		    if (w != null) {
			Location l = new Location(w, fileC.getDouble("logoutlocation.x"), fileC.getDouble("logoutlocation.y"), fileC.getDouble("logoutlocation.z"));
			l.setPitch(Double.valueOf(fileC.getDouble("logoutlocation.pitch")).floatValue());
			l.setYaw(Double.valueOf(fileC.getDouble("logoutlocation.yaw")).floatValue());
			u.setLogOutLocation(l);

		    }
		} catch (Exception e) {
		}
		u.addForDelayedSave();
	    }

	    if (settings.is(importType.homes) && fileC.isConfigurationSection("homes")) {

		Set<String> iSet = fileC.getConfigurationSection("homes").getKeys(false);
		for (String key : iSet) {

		    String loc = "homes." + key;
		    CMILocation l = new CMILocation(fileC.getString(loc + ".world"), fileC.getDouble(loc + ".x"), fileC.getDouble(loc + ".y"), fileC
			.getDouble(loc + ".z"));
		    l.setPitch(Double.valueOf(fileC.getDouble(loc + ".pitch")).floatValue());
		    l.setYaw(Double.valueOf(fileC.getDouble(loc + ".yaw")).floatValue());

		    // An existing home with the same name is removed first, so the imported one replaces
		    // it.
		    if (u.getHome(key) != null) {
			u.removeHome(key);
		    }
		    u.addHome(new CmiHome(key, l), false);

		}
		u.addForDelayedSave();
	    }

	    if (settings.is(importType.nickname) && fileC.isString("nickname")) {
		u.setNickName(fileC.getString("nickname"), false);
		u.addForDelayedSave();
	    }

	    if (fileC.isString("lastAccountName")) {

		u.setName(fileC.getString("lastAccountName"));
		u.addForDelayedSave();
	    }

	    // The balance is accepted as a string parsed with Double.parseDouble or as a double; a
	    // string that does not parse, or a failing setBalance, is ignored.
	    if (settings.is(importType.money)) {
		if (fileC.isString("money")) {

		    String balance = fileC.getString("money");
		    try {
			double blnc = Double.parseDouble(balance);
			u.getEconomyAccount().setBalance(blnc);
		    } catch (Exception e) {
		    }
		    u.addForDelayedSave();

		}
		if (fileC.isDouble("money")) {

		    double balance = fileC.getDouble("money");
		    try {
			u.getEconomyAccount().setBalance(balance);
		    } catch (Exception e) {
		    }
		    u.addForDelayedSave();

		}
	    }

	    // Importing mail
	    if (settings.is(importType.mail) && fileC.isList("mail")) {

		List<String> fmail = fileC.getStringList("mail");
		int ii = 0;

		for (String one : fmail) {

		    ii++;

		    String sender2 = "Console";
		    // Text before the first space becomes the sender, so "Steve hi there" gives sender
		    // Steve and text "hi there"; a line without spaces keeps Console as sender.
		    if (one.contains(" ")) {
			sender2 = one.split(" ")[0];
			one = one.substring(sender2.length() + 1);
		    }

		    // Timestamps step back one millisecond per entry, so the first mail gets now-1 and the
		    // second now-2, keeping file order distinct.
		    PlayerMail mail = new PlayerMail(sender2, System.currentTimeMillis() - ii, one);
		    u.addMail(mail, false);
		}
	    }

	    converted++;
	}
	lastBatch += 10;
	// The next batch runs one tick later as a sync task, so only the first batch runs off the main
	// thread.
	Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(CMI.getInstance(), new Runnable() {
	    @Override
	    public void run() {
		if (!files.isEmpty()) {

		    if (lastBatch >= 100) {
			CMI.getInstance().info("importfrom", sender, "converted", "[done]", converted, "[total]", totalToConvert);
			lastBatch = 0;
		    }

		    proccess(files, sender, settings);
		} else {
		    // Reports totals, starts the batch save and resets the shared counters so a later run
		    // starts from zero.
		    if (files.isEmpty()) {
			CMI.getInstance().info("importfrom", sender, "converted", "[done]", converted, "[total]", totalToConvert);
			CMI.getInstance().info("importfrom", sender, "savingInProgress");
			CMI.getInstance().getDbManager().saveBatch(false);
			converted = 0;
			totalToConvert = 0;
			lastBatch = 0;
			done = true;
		    }
		}
	    }

	}, 1);
    }

}
