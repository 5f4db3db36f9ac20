/*
 * Sends a target user back to a saved location. Cross-server return is tried first when it is
 * enabled, running under BungeeCord with CMIB present, and the user's stored back value contains
 * ";". In that case the player is connected to the named server and that server is asked to place
 * them. If the server is unknown or the stored world is on the back blacklist, localTeleport uses
 * the last teleport location instead.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Teleportations.CMITeleportType;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Messages.CMIMessages;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;

public class back implements Cmd {

  @Override
  public void getExtra(ConfigReader c) {
    c.get("noinfo", "{gcw}There is no saved location to return to!");
    c.get("feedback", "{gcp}Returned to last saved location ({gcs}[worldName]{gcp},{gcs}[x]{gcp},{gcs}[y]{gcp},{gcs}[z]{gcp})!");
  }

  @Override
  @CAnnotation(info = "Teleports back to last saved location", args = "(playerName) (-s)", tab = { "playername", "-s%%" }, regVar = { 0, 1, 2 }, consoleVar = { 1, 2 }, customAlias = "cback", others = true)
  public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

    CMIUser target = null;
    Boolean silent = false;
    String playerName = null;

    // Unlike autorecharge, -s is not checked against a permission here. Any other token becomes
    // the player name, and the last one wins.
    for (String one : args) {
      switch (one.toLowerCase()) {
      case "-s":
        silent = true;
        break;
      default:
        playerName = one;
        break;
      }
    }

    target = plugin.getUser(sender, playerName, this);

    if (target == null)
      return null;

    if (plugin.getBungeeCordManager().isBackToPreviousServer() && plugin.getBungeeCordManager().isBungeeCord()
	&& plugin.getBungeeCordManager().isCMIBPresent() && target.getBungeeBackLocation() != null
	&& target.getBungeeBackLocation().contains(";")) {
      // Stored as "server;location"
      String bName = target.getBungeeBackLocation();
      // A split limit of 2 keeps every semicolon after the first inside the location part.
      String server = bName.split(";", 2)[0];

      CMILocation lb = CMILocation.fromString(bName.split(";", 2)[1]);

      // A location that could not be parsed (null) does not force the local fallback. Only a
      // missing server or a blacklisted world does.
      if (plugin.getBungeeCordManager().getServer(server) == null || lb != null && lb.getWorldName() != null
	  && plugin.getTeleportManager().getBackBlackList().contains(lb.getWorldName().toLowerCase()))
	return localTeleport(target, sender, silent);

      plugin.getBungeeCordManager().connectToServer(target.getPlayer(false), server);
      // When the location part has no world, the player is only connected to the server and a
      // console line is logged.
      if (lb != null && lb.getWorldName() != null)
	plugin.getBungeeCordManager().teleporToLocation(server, target.getUniqueId(), bName.split(";", 2)[1], target.getLocation());
      else
	CMIMessages.consoleMessage("Generic sent to server");
      return true;
    }

    return localTeleport(target, sender, silent);
  }

  /**
   * Returns null when there is no usable location or its world is blacklisted. Otherwise it
   * returns true as soon as the teleport is started. Success or failure is reported later in the
   * async callback, so true does not mean the teleport succeeded.
   */
  private Boolean localTeleport(CMIUser target, CommandSender sender, Boolean silent) {
    Location loc = target.getLastTeleportLocation();
    if (loc != null && loc.getWorld() != null) {
      if (CMI.getInstance().getTeleportManager().getBackBlackList().contains(loc.getWorld().getName().toLowerCase())) {
	LC.info_CantTeleportWorld.sendMessage(sender);
	return null;
      }

      Snd pack = new Snd().setSender(sender).setTarget(target);

      CMI.getInstance().getTeleportHandler().teleportPlayer(target.getPlayer(), loc, CMITeleportType.Back).thenAccept((feedback) -> {
	if (!feedback.isSuccess()) {
	  feedback.showFeedbackMessage(sender, target.getPlayer());
	  return;
	}

	if (!silent)
	  CMILC.info(this, sender, "feedback", loc, pack);
      });
    } else {
      CMILC.info(this, sender, "noinfo");
      return null;
    }

    return true;
  }

}
