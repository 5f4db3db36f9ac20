/*
 * Teleports a player to one of a user's saved homes, or shows that user's home list when no home
 * name is given. perform reads the home name, the owner and the player to teleport from positional
 * arguments. It resolves the owner with getUser and the teleported player with getTarget, looks
 * the home up on the owner, and hands off to the home's teleportPlayerTo. getExtra registers the
 * message keys under this command's section; the homes command also reads "list", "click" and
 * "noHomes" from it.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.Homes.CmiHome;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class home implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	c.get("list", "{gcp}Homes: {gcs}");
	c.get("listNonePrivate", "{gcn}");
	c.get("listPrivate", "{gcu}");
	c.get("click", "{gcp}Click to teleport to {gcs}[home]");
	c.get("teleported", "{gcp}Teleported to home: {gcs}[home]");
	c.get("noHomes", "{gcd}There is no saved homes");
	c.get("private", "{gcd}his home location is private!");
	c.get("blacklisted", "{gce}You have black listed items in your inventory.");
	c.get("limitReached", "{gce}You have too many homes, please remove some");
	c.get("remove", "{gcd}Shift+Right click to remove home");
	c.get("missingBed", "{gcd}Missing bed for your home location");
	c.get("notAccessible", "{gcd}Home location world ({gcs}[worldName]{gcd}) doesn't exist!");
	c.get("guiTitle", "{gcs}[playerDisplayName] {gcp}homes {gcs}[current]{gcp}/{gcs}[max]");
    }

    @Override
    @CAnnotation(info = "Teleport to home location", args = "(homeName) (playerName) (whoTeleport)", tab = {
	"homes", "playername", "playername" }, regVar = { 0, 1, 2, 3, 4 }, consoleVar = { 2, 3, 4 }, others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	String playerName = null;
	String homeName = null;
	String whoTeleport = null;

	// Arguments fill homeName, then playerName, then whoTeleport, in that order, and any fourth or
	// later argument is ignored; for example "base Steve Alex" sends Alex to Steve's home "base".
	for (String one : args) {
	    if (homeName == null) {
		homeName = one;
		continue;
	    }
	    if (playerName == null) {
		playerName = one;
		continue;
	    }

	    if (whoTeleport == null) {
		whoTeleport = one;
		continue;
	    }
	}

	CMIUser u = plugin.getUser(sender, playerName, this);
	if (u == null)
	    return null;

	// From the console with no third argument there is no sender to move, so the owner named in
	// the second argument is the one teleported.
	Player p = plugin.getTarget(sender, whoTeleport == null && !(sender instanceof Player) ? playerName
	    : whoTeleport, this);

	CmiHome h = u.getHome(homeName);

	// Naming a home the owner lacks is an error, while giving no name at all falls through to the
	// owner's home list via the homes command.
	if (h == null && homeName != null) {
	    LC.info_invalidName.sendMessage(sender);
	    return null;
	}

	if (h == null)
	    return plugin.getCommandManager().performCMICommand(sender, homes.class, u.getName());

	h.teleportPlayerTo(sender, p, u);

	return true;
    }
}
