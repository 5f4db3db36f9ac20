/*
 * Teleports a player to a saved home belonging to some user. Arguments are read by position as
 * home name, owner name and who to teleport. The owner and target are resolved, and the home is
 * then checked for existence, blacklisted items, privacy and a loaded world. For bed homes, the
 * block type at the home is fetched asynchronously before the teleport is issued. Messages and
 * sounds are sent when the futures complete, so perform returns true once the chain is set up,
 * before the teleport finishes.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMISoundPreset;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Homes.CmiHome;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.Modules.Teleportations.TeleportManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.concurrent.CompletableFuture;

import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class home implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	// Each key is read with a default text, and these keys are the ones later passed to CMILC.info
	// in perform, such as "private" and "missingBed".
	c.get("list", "{gcp}Homes: {gcs}");
	c.get("listNonePrivate", "{gcn}");
	c.get("listPrivate", "{gcu}");
	c.get("click", "{gcp}Click to teleport to {gcs}[home]");
	c.get("teleported", "{gcp}Teleported to home: {gcs}[home]");
	c.get("noHomes", "{gcd}There is no saved homes");
	c.get("private", "{gcd}his home location is private!");
	c.get("remove", "{gcd}Shift+Right click to remove home");
	c.get("missingBed", "{gcd}Missing bed for your home location");
	c.get("notAccessible", "{gcd}Home location world ({gcs}[worldName]{gcd}) doesn't exist!");
	c.get("guiTitle", "{gcs}[playerDisplayName] {gcp}homes {gcs}[current]{gcp}/{gcs}[max]");
    }

    @Override
    @CAnnotation(info = "Teleport to home location", args = "(homeName) (playerName) (whoTeleport)", tab = { "homes", "playername",
	"playername" }, regVar = { 0, 1, 2, 3, 4 }, consoleVar = { 2, 3, 4 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	String p = null;
	String h = null;
	String who = null;
	Object remove = null;

	// Fills home, owner and target names in that order, and any argument past the third is
	// ignored; for example "base Steve Alex" gives h=base, p=Steve, who=Alex.
	for (String one : args) {
	    if (h == null) {
		h = one;
		continue;
	    } else if (p == null) {
		p = one;
		continue;
	    } else if (who == null) {
		who = one;
		continue;
	    }
	}

	CMIUser user = plugin.getUser(sender, p, this);
	if (user == null)
	    return null;

	// With no explicit target, a console sender teleports the named owner p, while a player sender
	// passes who as given, possibly null.
	Player target = plugin.getTarget(sender, who == null && !(sender instanceof Player) ? p : who, this);
	if (target == null)
	    return null;

	CmiHome home = user.getHome(h);

	// A named home the user lacks is an error, while no home name at all falls through to listing
	// the user's homes through the homes command.
	if (home == null && h != null) {
	    LC.info_invalidName.sendMessage(sender);
	    return null;
	}

	if (home == null)
	    return plugin.getCommandManager().performCMICommand(sender, homes.class, user.getName());

	if (plugin.getUtilManager().haveBlackListedItems(target, TeleportManager.TpAction.home)) {
	    return null;
	}

	// Privacy only blocks senders whose name differs from the owner's and who lack the bypass
	// permission.
	if (home.isPrivate() && !user.getName().equals(sender.getName()) && !PermissionsManager.CMIPerm.command_home_bypassprivate.hasPermission(sender)) {
	    CMILC.info(this, sender, "private");
	    return null;
	}

	if (home.getLoc() == null || home.getLoc().getWorld() == null) {
	    LC.info_worldDontExist.sendMessage(sender);
	    return null;
	}

	Player finalTarget = target;

	// Non-bed homes skip the block lookup with an already completed future, so both kinds share
	// the chain below; the value is only read when the home is a bed.
	CompletableFuture<Material> futureLoc = CompletableFuture.completedFuture(Material.AIR);

	if (home.isBed()) {
	    futureLoc = plugin.getTeleportHandler().getBlockType(home.getLoc(), false);
	}

	futureLoc.thenCompose((v) -> {
	    CMILocation loc = home.getLoc();

	    if (home.isBed() && !CMIMaterial.isBed(v)) {
		CMILC.info(this, sender, "missingBed");
		// A null result here makes the thenAccept stage below return without any message or sound.
		return CompletableFuture.completedFuture(null);
	    }

	    // Need to prevent getting stuck within the bed block
	    if (home.isBed() && Version.isFolia()) {
		// The location is cloned before being raised by 0.45, so the home's stored location is not
		// shifted.
		loc = loc.clone();
		loc.add(0, 0.45, 0);
	    }

	    return plugin.getTeleportHandler().teleportPlayer(finalTarget, loc, CMITeleportType.Home);
	}).thenAccept((feedback) -> {

	    if (feedback == null)
		return;

	    // On failure the feedback goes to the sender and the home owner's player, and the failure
	    // sound plays only for a player sender.
	    if (!feedback.isSuccess()) {
		feedback.showFeedbackMessage(sender, user.getPlayer());
		if (sender instanceof Player)
		    CMISoundPreset.TeleportFail.play((Player) sender);
		return;
	    }

	    if (sender instanceof Player)
		CMISoundPreset.TeleportHome.play((Player) sender);

	    CMILC.info(this, sender, "teleported", "[home]", home.getName());

	});

	// True only means the teleport was scheduled; its outcome is reported later from the future.
	return true;
    }
}
