/*
 * Records a spawn point from command arguments and saves it through SpawnUtil. The loop sorts each
 * argument into a respawn flag, a group, a range, a world set, an explicit location or the target
 * player name. The location is the explicit one if given, otherwise the target player's current
 * position. An ungrouped spawn also becomes the world's own spawn. When the spawn is not marked as
 * a respawn point, the sender gets a clickable line that reruns the same command with "true"
 * added; a summary with group and range follows.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;
import com.Quarilor.CMI.utils.SpawnUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class setspawn implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
	// Default locale lines; "feedback" is filled from the chosen location in perform, while
	// "group" and "rng" are appended only when those options were given.
	c.get("feedback",
	    "{gcp}Spawn point set ({gcs}[world],[x],[y],[z]{gcp})!");

	c.get("group", " {gcp}({gcs}[group]{gcp})");
	c.get("rng", " {gcp}(Rng: {gcs}[rng]{gcp})");

	c.get("respawn",
	    "{gcn}Click to set this spawn point as possible respawn location");
    }

    @Override
    @CAnnotation(info = "Sets spawn command teleport point", priority = 240,
	args = "(playerName) (true/false) (-g:[groupName]) (-rng:[range]) (-w:world,world_nether) (-loc:[world;x;y;z;yaw;pitch])",
	explanation = "More info on command usage at https://plugin-docs.example/cmi/commands/spawn/",
	regVar = {
	    0,
	    1,
	    2,
	    3,
	    4
	},
	consoleVar = {
	    1,
	    2,
	    3,
	    4
	},
	alias = true,
	others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	// The last argument that matches no flag becomes the target name.
	String pName = null;
	boolean respawn = false;

	String group = null;
	Integer range = null;

	Set<String> worlds = new HashSet<String>();

	Location loc = null;

	for (String var : args) {

	    // Later true/false words override earlier ones, so "t f" leaves respawn off.
	    if (var.equalsIgnoreCase("t") || var.equalsIgnoreCase("true")) {
		respawn = true;
	    } else if (var.equalsIgnoreCase("false") || var.equalsIgnoreCase("f")) {
		respawn = false;
	    } else if (var.startsWith("-g:")) {
		// Everything after the prefix is the group, so a bare "-g:" gives an empty group rather
		// than null.
		group = var.substring("-g:".length(), var.length());
	    } else {
		// Flags that fail to parse fall through and end up as the player name
		if (var.startsWith("-rng:")) {
		    try {
			range = Integer.parseInt(var.substring("-rng:".length(), var.length()));
			// A parsed range skips the name assignment below.
			continue;
		    } catch (Exception e) {
		    }
		}
		// Both "loc:" and "-loc:" prefixes are accepted for an explicit location.
		if (var.startsWith("loc:")) {
		    try {
			loc = plugin.getPlayerManager().convertStringToLocation(var
			    .substring("loc:".length(), var.length()));
			continue;
		    } catch (Exception e) {
		    }
		}
		if (var.startsWith("-loc:")) {
		    try {
			loc = plugin.getPlayerManager().convertStringToLocation(var
			    .substring("-loc:".length(), var.length()));
			continue;
		    } catch (Exception e) {
		    }
		}
		if (var.startsWith("-w:")) {
		    String w = var.substring("-w:".length());
		    if (w.contains(",")) {
			// "-w:world,world_nether" adds two names; the set drops repeats, and a "-w:" argument
			// never becomes the player name.
			worlds.addAll(Arrays.asList(w.split(",")));
		    } else {
			worlds.add(w);
		    }
		} else {
		    pName = var;
		}
	    }
	}

	Player player = plugin.getTarget(sender, pName, this, false);
	// Returns null only when there is neither a target player nor an explicit location.
	if (player == null && loc == null)
	    return null;

	// An explicit location takes precedence over where the target stands.
	if (loc == null && player != null)
	    loc = player.getLocation();

	if (loc == null)
	    return false;

	// Only ungrouped spawns touch the world's own spawn, and any error there is swallowed so the
	// spawn record below is still added and saved.
	try {
	    if (group == null)
		loc.getWorld().setSpawnLocation(loc);
	} catch (Throwable e) {
	}
	SpawnUtil.addNew(group, new CMILocation(loc), respawn, range, worlds);

	SpawnUtil.save();

	if (!respawn) {

	    // Joins the worlds with commas; the order follows HashSet iteration and is not fixed.
	    String worldsString = "";
	    for (String one : worlds) {
		if (!worldsString.isEmpty())
		    worldsString += ",";
		worldsString += one;
	    }

	    RawMessage rm = new RawMessage();
	    // With player Steve, world "world", group vip and range 5, the click runs "<label>
	    // setspawn Steve -w:world -g:vip -rng:5 true".
	    rm.addText(CMILC.getIM(this, "respawn")).addHover(LC.info_Click)
		.addCommand(CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + (pName == null ? "" : (" " + pName)) + (worldsString.isEmpty() ? "" : (" -w:" + worldsString)) + (group == null ? "" : (" -g:" + group)) + (range == null ? "" : (" -rng:" + range)) + " true");
	    rm.show(sender);
	}

	// Example: group vip and range 5 append " (vip)" and " (Rng: 5)" after the coordinates.
	String msg = CMILC.getIM(this, "feedback", loc);
	if (group != null) {

	    msg += CMILC.getIM(this, "group", "[group]", group);

	}

	if (range != null) {
	    msg += CMILC.getIM(this, "rng", "[rng]", range);
	}

	CMILC.sendMessage(sender, msg);

	return true;
    }

}
