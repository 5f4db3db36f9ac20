/*
 * Shows and edits per-world random teleport settings. With no arguments, it lists every loaded
 * world with its center, ranges, shape and state, and each line suggests a prefilled edit command
 * when clicked. With arguments, it parses keywords in any order and applies only the given values
 * to that world's RandomTeleport. It then writes six values to Settings/RandomTeleportations.yml
 * and shows the list again by calling itself with no arguments.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.RandomTeleport;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;

import java.io.File;
import java.io.IOException;

import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class setrt implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
	config.get("list", "{gcs}[place]. {gcp}[world] [enabled] {gcs}[centerX]{gcp}:{gcs}[centerZ] [maxDist]{gcp}/{gcs}[minDist] [type]");
    }

    @Override
    @CAnnotation(priority = 40, info = "Set random teleport bounds", args = "(worldName) (center:[x]:[z]) (min:[range]) (max:[range]) (square/circle) (enabled/disabled)", tab = { "worlds", "center:%%", "min:%%", "max:%%", "square%%circle", "enabled%%disabled" }, explanation = {}, regVar = { 0, 1, 2, 3, 4, 5, 6 }, consoleVar = { 0, 1, 2, 3, 4, 5, 6 }, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	if (args.length == 0) {
	    int c = 0;
	    LC.info_Spliter.sendMessage(sender);
	    for (World one : Bukkit.getWorlds()) {
		RandomTeleport rt = plugin.getRandomTeleportationManager().getRandomTeleport(one, true);
		++c;

		RawMessage rm = new RawMessage();
		// A world with no settings is shown as a new, disabled RandomTeleport built only for this
		// listing.
		if (rt == null) {
		    rt = new RandomTeleport(one);
		    rt.setEnabled(false);
		}

		rm.addText(CMILC.getIM(this, "list",
		    "[place]", c,
		    "[world]", rt.getCenter().getWorld().getName(),
		    "[enabled]", rt.isEnabled() ? LC.modify_enabled.getLocale() : LC.modify_disabled.getLocale(),
		    "[centerX]", rt.getCenter().getBlockX(),
		    "[centerZ]", rt.getCenter().getBlockZ(),
		    "[maxDist]", rt.getMaxDistance(),
		    "[minDist]", rt.getMinDistance(),
		    "[type]", rt.isCircle() ? LC.info_circle.getLocale() : LC.info_square.getLocale()));

		rm.addHover(LC.modify_editSymbolHover.getLocale());
		// The suggested command repeats the current values, so the user edits them instead of
		// typing them all again.
		rm.addSuggestion("/" + CommandsHandler.getLabel() + " " + this.getClass().getSimpleName() + " " + one.getName() + " center:" + rt.getCenter().getBlockX() + ":" + rt.getCenter().getBlockZ() +
		    " min:" + rt.getMinDistance() + " max:" + rt.getMaxDistance() + (rt.isCircle() ? " circle" : " square") + (rt.isEnabled() ? " enabled" : " disabled"));
		rm.show(sender);
	    }
	    return true;
	}

	World world = null;

	Integer centerX = null;
	Integer centerZ = null;
	Integer max = null;
	Integer min = null;
	Boolean circle = null;
	Boolean enabled = null;

	// Later keywords override earlier ones. Once a world is chosen, later world names fall through
	// to the prefix checks and match nothing.
	for (String one : args) {
	    if (one.equalsIgnoreCase("circle"))
		circle = true;
	    else if (one.equalsIgnoreCase("square")) {
		circle = false;
	    } else if (one.equalsIgnoreCase("enabled"))
		enabled = true;
	    else if (one.equalsIgnoreCase("disabled")) {
		enabled = false;
	    } else if (world == null && (world = plugin.getUtilManager().getWorld(one)) != null)
		; // first argument naming a world selects it
	    else if (one.toLowerCase().startsWith("center:")) {

		String v = one.substring("center:".length());
		// "center:" without a second colon is ignored. "center:100:-200" gives X 100 and Z -200.
		// "center:100:" splits into one element, so reading sa[1] throws and the command ends
		// without saving.
		if (v.contains(":")) {
		    String[] sa = v.split(":");
		    try {
			centerX = Integer.parseInt(sa[0]);
			centerZ = Integer.parseInt(sa[1]);
		    } catch (Exception e) {
			return false;
		    }
		}
	    } else if (one.toLowerCase().startsWith("min:")) {
		String v = one.substring("min:".length());
		try {
		    min = Integer.parseInt(v);
		} catch (Exception e) {
		    return false;
		}
	    } else if (one.toLowerCase().startsWith("max:")) {
		String v = one.substring("max:".length());
		try {
		    max = Integer.parseInt(v);
		} catch (Exception e) {
		    return false;
		}
	    }
	}

	// Players default to their current world; the console must name a world.
	if (world == null && sender instanceof Player)
	    world = ((Player) sender).getWorld();

	if (world == null)
	    return false;

	// When no settings exist for the world, a new RandomTeleport is built, and it is only written
	// to the file below.
	RandomTeleport rt = plugin.getRandomTeleportationManager().getRandomTeleport(world, true);
	String path = "RandomTeleportation.Worlds.";
	// Dots in the world name become underscores because a dot separates levels in the YAML path.
	path = path + world.getName().replace(".", "_") + ".";
	if (rt == null)
	    rt = new RandomTeleport(world);
	if (centerX != null) {
	    // The center is changed on a copy, which keeps its world and Y, and is then set back.
	    CMILocation loc = new CMILocation(rt.getCenter().clone());
	    loc.setX(centerX);
	    rt.setCenter(loc);
	}
	if (centerZ != null) {
	    CMILocation loc = new CMILocation(rt.getCenter().clone());
	    loc.setZ(centerZ);
	    rt.setCenter(loc);
	}
	if (max != null)
	    rt.setMaxDistance(max);
	if (min != null)
	    rt.setMinDistance(min);
	if (enabled != null)
	    rt.setEnabled(enabled);
	if (circle != null)
	    rt.setCircle(circle);

	// The file is read again from disk each time, and only this world's six keys are overwritten,
	// so other worlds keep their stored values.
	File file = new File(plugin.getDataFolder(), "Settings" + File.separator + "RandomTeleportations.yml");
	YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
	cfg.options().copyDefaults(true);
	cfg.set(path + "Enabled", rt.isEnabled());
	cfg.set(path + "Range.Max", rt.getMaxDistance());
	cfg.set(path + "Range.Min", rt.getMinDistance());
	cfg.set(path + "Center.X", rt.getCenter().getBlockX());
	cfg.set(path + "Center.Z", rt.getCenter().getBlockZ());
	cfg.set(path + "Circle", rt.isCircle());

	try {
	    cfg.save(file);
	} catch (IOException e) {
	    // A failed save is only printed, and the list is still shown.
	    e.printStackTrace();
	}

	perform(plugin, sender, new String[] {});
	return true;
    }
}
