/*
 * Lists a user's homes in one of three ways: as clickable chat entries, as a GUI, or, with a
 * near:[range] argument, as up to ten homes of all users inside a cube around the player.
 * Arguments are parsed first into page, range and target, and the target user is resolved before
 * any path runs. The near search scans every user on an async task and hands each chat line back
 * to the main thread to be shown.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIDirection;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import com.Quarilor.CMI.Modules.Homes.CmiHome;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.Portals.CuboidArea;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class homes implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	String path = "nearList";
	c.get(path, "&7[number]. &e[playerDisplayName] &6[homeName] &7[distance] blocks away &e[direction]");

    }

    @Override
    @CAnnotation(info = "&eA list of homes that you can click to teleport to.", args = "(playerName/near:[range])", tab = "playername", regVar = {
	0, 1, 2 }, consoleVar = { 1, 2 }, others = true)
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {
	Integer page = 1;
	String target = null;
	Integer range = null;

	for (String one : args) {
	    if (one.startsWith("near:")) {
		try {
		    // A near value outside 1..2000000 is clamped, so "near:0" gives 1. A non-numeric value
		    // leaves range unchanged, so the plain list is shown instead.
		    range = Integer.parseInt(one.substring("near:".length()));
		    if (range < 1)
			range = 1;
		    if (range > 2000000)
			range = 2000000;
		} catch (Exception eee) {
		}
	    } else if (one.startsWith("-p:")) {
		try {
		    page = Integer.parseInt(one.substring("-p:".length()));
		} catch (Exception eee) {
		}
	    } else if (target == null)
		target = one;

	}

	CMIUser user = plugin.getUser(sender, target, this);
	if (user == null)
	    return null;

	if (user.getHomes().isEmpty()) {
	    plugin.info("home", sender, "noHomes");
	    return true;
	}

	// Console senders using near: fall through to the plain list, since the cube is centred on a
	// player's location.
	if (sender instanceof Player && range != null) {
	    if (!PermissionsManager.CMIPerm.command_homes_range.hasPermission(sender, true))
		return null;
	    final int rang = range;
	    Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
		@SuppressWarnings("deprecation")
		@Override
		public void run() {
		    Player p = (Player) sender;
		    // The cube extends range blocks in every direction, with Y clamped to 0..256. For
		    // range 5 at y=3, low Y would be -2, so it is set to 0.
		    Location low = p.getLocation().clone().add(-rang, -rang, -rang);
		    if (low.getY() < 1)
			low.setY(0);
		    Location high = p.getLocation().clone().add(rang, rang, rang);
		    if (high.getY() > 256)
			high.setY(256);

		    CuboidArea area = new CuboidArea(low, high);
		    int counter = 0;

		    Snd snd = new Snd();
		    snd.setSender(sender);
		    for (Map.Entry<?, CMIUser> users : plugin.getPlayerManager().getAllUsers().entrySet()) {
			for (Map.Entry<String, CmiHome> one : users.getValue().getHomes().entrySet()) {
			    if (area.containsLoc(one.getValue().getLoc())) {
				// Stop listing entirely once the limit is reached
				if (counter >= 10)
				    return;
				counter++;
				snd.setTarget(users.getValue());
				RawMessage rmm = new RawMessage();
				// Distance is cut to two decimals by multiplying by 100, casting to int and
				// dividing, so 12.3456 becomes 12.34.
				rmm.add(plugin.getIM(homes.class.getSimpleName(), "nearList", "[number]", counter, "[homeName]", one.getValue().getName(), "[distance]", ((int) (p.getLocation().distance(one.getValue().getLoc()) * 100)) / 100D,
				    "[direction]", CMIDirection.getFromLocations(one.getValue().getLoc(), p.getLocation()).getTranslatedName(), snd), plugin.getMsg(LC.info_Click), null,
				    "/cmi " + home.class.getSimpleName() + " " + one.getValue().getName() + " " + users.getValue().getName() + " ");
				Bukkit.getScheduler().runTask(plugin, () -> rmm.show(sender));
			    }
			}
		    }
		}
	    });
	    return true;
	}

	if (plugin.getHomeManager().isHomesGui() && sender instanceof Player)
	    plugin.getHomeManager().openHomeGui((Player) sender, user, page);
	else {

	    RawMessage rm = new RawMessage();
	    rm.add(plugin.getIM("home", "list"));

	    String a = "";
	    for (Map.Entry<String, CmiHome> one : user.getHomes().entrySet()) {

		if (sender instanceof Player)
		    rm.add(!a.isEmpty() ? plugin.getMsg(LC.info_ListSpliter) : "");
		String message = one.getValue().isPrivate() ? plugin.getIM("home", "listPrivate") : plugin.getIM("home", "listNonePrivate");
		String hover = "";

		// Console has no hover text, so each entry starts on a new line and shows its full
		// location instead.
		if (!(sender instanceof Player)) {
		    hover += " " + plugin.getMsg(LC.Location_Full, one.getValue().getLoc());
		    message = "\n" + message;
		}

		rm.add(message + one.getKey() + hover, plugin.getIM("home", "click", "[home]", one.getKey()),
		    "cmi home " + one.getKey() + " " + user.getName());
		a += "s";
	    }
	    rm.show(sender);
	}

	return true;
    }

}
