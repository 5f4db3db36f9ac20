/*
 * Lists a user's homes as clickable chat entries or in a GUI, or with near:range lists every known
 * user's homes within that distance of the sending player. perform parses near:, a -p: page and a
 * player name, then branches. Console senders, or calls without near:, get the GUI (when it is
 * enabled and the sender is a player) or a RawMessage list. Otherwise a permission check gates an
 * asynchronous scan of all users' homes. That scan tests a cuboid box first, then the exact
 * distance, and queues each result message back onto the main thread.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIDirection;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Homes.CmiHome;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.Portals.CuboidArea;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.util.Map;
import java.util.UUID;

import net.Quarilor.CMILib.Container.CMINumber;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class homes implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("nearList",
	    "{gcs}[number]. {gcs}[playerDisplayName] {gcn}[homeName] {gcp}[distance] blocks away {gcs}[direction]");

	c.get("closeButton", "{gcp}Close");
	c.get("infoButton", "{gcp}Information");
	c.get("bedButton", "{gcp}Bed location");
	c.get("homeButton", "{gcp}Home location");
	c.get("deathButton", "{gcp}Death location");
	c.get("backButton", "{gcp}Back location");
	c.get("slot", "{gcp}Slot: {gcs}[slot]");
	c.get("private", "{gcp}Private: {gcs}[state]");
	c.get("favorite", "{gcp}Favorite: {gcs}[state]");
	c.get("lore", "{gcp}[world]\n{gcs}[x]{gcp}:{gcs}[y]{gcp}:{gcs}[z]");
	c.get("picker", "{gcp}Click to change icon");
	c.get("edit", "{gcp}Click Q to edit");
    }

    @Override
    @CAnnotation(info = "A list of homes that you can click to teleport to.", args = "(playerName/near:[range])", tab = "playername", regVar = { 0, 1, 2 }, consoleVar = { 1, 2 }, others = true)
    public Boolean perform(final CMI plugin, CommandSender sender, String[] args) {

	String playerName = null;
	int p = 1;

	Integer near = null;

	// near: is clamped to 1..200000, so near:0 becomes 1, and a malformed number is swallowed,
	// leaving near or the page at its earlier value. Only the first plain argument becomes the
	// player name.
	for (String one : args) {
	    if (one.startsWith("near:")) {
		try {
		    near = CMINumber.clamp(Integer.parseInt(one.substring("near:".length())), 1, 200000);
		} catch (Exception e) {
		}
		continue;
	    } else if (one.startsWith("-p:")) {
		try {
		    p = Integer.parseInt(one.substring("-p:".length()));
		} catch (Exception e) {
		}
		continue;
	    }

	    if (playerName == null) {
		playerName = one;
		continue;
	    }
	}

	CMIUser u = plugin.getUser(sender, playerName, this);
	if (u == null)
	    return null;

	if (u.getHomes().isEmpty()) {
	    CMILC.info("home", sender, "noHomes");
	    return null;
	}

	// Console senders always get the text list even with near:, because the range scan needs the
	// sender's location.
	if (!(sender instanceof Player) || near == null) {
	    if (plugin.getHomeManager().isHomesGui() && sender instanceof Player) {
		plugin.getHomeManager().openHomeGui((Player) sender, u, p);
		return null;
	    }

	    RawMessage rm = new RawMessage();
	    rm.addText(CMILC.getIM("home", "list"));

	    // ball only grows, so that the separator goes before every entry but the first; console
	    // output skips separators and instead starts each entry on a new line followed by its full
	    // location.
	    String ball = "";
	    for (Map.Entry<String, CmiHome> one : u.getHomes().entrySet()) {
		if (sender instanceof Player)
		    rm.addText(!ball.isEmpty() ? LC.info_ListSpliter.getLocale() : "");

		String color = one.getValue().isPrivate() ? CMILC.getIM("home", "listPrivate") : CMILC
		    .getIM("home",
			"listNonePrivate");

		String add = "";
		if (!(sender instanceof Player)) {
		    add = " " + LC.Location_Full.getLocale(one.getValue().getLoc());
		    color = "\n" + color;
		}

		// Clicking runs the home command with the owner's name appended, so listing another user's
		// homes lets the clicker teleport to that user's home.
		rm.addText((color + one.getKey() + add)).addHover(
		    CMILC.getIM("home", "click", "[home]", one.getKey()))
		    .addCommand("cmi home " + one.getKey() + " " + u.getName());
		ball += "s";
	    }
	    rm.show(sender);
	    return null;
	}

	if (!PermissionsManager.CMIPerm.command_homes_range.hasPermission(sender, true))
	    return null;

	// The range is copied into a final local so the asynchronous lambda can capture it.
	final Integer range = near;

	// The scan runs off the main thread, with each match message scheduled back with runTask; the
	// final noHomes notice is sent from the asynchronous task itself.
	CMIScheduler.runTaskAsynchronously(plugin, () -> {
	    Player player = (Player) sender;

	    // x and z extend by the full range. y extends down by the full range and up by the range
	    // clamped to -64..320, then bounded to -64..320. Example: near:500 at y 70 gives a box from
	    // y -64 to y 320.
	    Location pLoc = ((Player) sender).getLocation().clone()
		.add(-range, -range, -range);
	    if (pLoc.getY() < -64)
		pLoc.setY(-64);

	    Location mLoc = ((Player) sender).getLocation().clone()
		.add(range, CMINumber.clamp(range, -64, 320), range);
	    if (mLoc.getY() > 320)
		mLoc.setY(320);

	    CuboidArea area = new CuboidArea(pLoc, mLoc);

	    // c both counts shown matches and numbers them from 1.
	    int c = 0;

	    Snd sd = new Snd();
	    sd.setSender(sender);

	    for (Map.Entry<UUID, CMIUser> any : plugin.getPlayerManager().getAllUsers().entrySet()) {

		String pName = any.getValue().getName();

		// Users without a stored name are skipped, since the name is needed for the suggested
		// commands.
		if (pName == null)
		    continue;

		// same marks the sender's own homes, so the delete link is offered for them without the
		// others permission.
		boolean same = pName.equals(sender.getName());

		for (Map.Entry<String, CmiHome> one : any.getValue().getHomes().entrySet()) {

		    if (!area.containsLoc(one.getValue().getLoc()))
			continue;

		    // The cheap box test runs first. The exact distance is then measured from the
		    // sender's location.
		    if (range < player.getLocation().distance(one.getValue().getLoc()))
			continue;
		    // At most ten lines are shown: the scan ends at the next match after the tenth.
		    if (c >= 10)
			break;
		    c++;

		    sd.setTarget(any.getValue());

		    RawMessage rm = new RawMessage();
		    // The distance is truncated, not rounded, to two decimals: 12.3456 becomes 1234 and
		    // then 12.34.
		    rm.addText(CMILC.getIM(homes.class.getSimpleName(), "nearList", "[number]", c, "[homeName]",
			one.getValue().getName(), "[distance]",
			(double) ((int) (player.getLocation().distance(one.getValue().getLoc()) * 100)) / 100,
			"[direction]",
			CMIDirection.getFromLocations(one.getValue().getLoc(), player.getLocation())
			    .getTranslatedName(),
			sd))
			.addHover(LC.info_Click.getLocale())
			.addSuggestion(
			    "/" + CommandsHandler.getCommandPrefix(home.class.getSimpleName()) + " " + one
				.getValue().getName() + " " + pName + " ");

		    // The delete suggestion is added only for the sender's own homes or when the sender
		    // holds the others permission for removehome.
		    if (same || PermissionsManager.CMIPerm.command_$1_others
			.hasPermission(sender, removehome.class.getSimpleName())) {
			rm.addText(LC.modify_deleteSymbol.getLocale())
			    .addHover(LC.modify_deleteSymbolHover
				.getLocale("[text]", one.getValue().getName()))
			    .addSuggestion(
				"/" + CommandsHandler.getCommandPrefix(removehome.class.getSimpleName())
				    + " " + one.getValue().getName() + " " + pName);
		    }

		    CMIScheduler.runTask(plugin, () -> rm.show(sender));
		}

		// This repeats the limit check so the outer user loop also stops once ten lines have been
		// shown.
		if (c >= 10)
		    break;
	    }
	    if (c == 0) {
		CMILC.info("home", sender, "noHomes");
		return;
	    }
	});

	return true;
    }
}
