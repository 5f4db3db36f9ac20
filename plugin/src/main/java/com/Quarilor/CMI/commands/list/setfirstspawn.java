/*
 * Records the target player's current position as the first spawn point by writing world,
 * coordinates, yaw and pitch into config.yml on disk. It then reloads the config manager and sends
 * the "feedback" message with that location.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.io.File;
import java.io.IOException;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class setfirstspawn implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	// Supplies the default text for the "feedback" key that the success message at the end uses.
	cfg.get("feedback", "&eFirst spawn point set (&6[world]&e,&6[x]&e,&6[y]&e,&6[z]&e)!");
    }

    @Override
    @CAnnotation(priority = 240, info = "&eSets first spawn point", args = "(playerName)", tab = "playername", explanation = {}, regVar = {0, 1}, consoleVar = 1)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	String playerName = null;
	// Only the last argument is kept, so "a b" gives "b"; with no arguments playerName stays null.
	for (String oneArg : args) {
	    playerName = oneArg;
	}

	// A null result ends the command with true, so nothing is written.
	Player target = plugin.getTarget(sender, playerName, this);
	if (target == null)
	    return true;

	Location loc = target.getLocation();

	// The file is edited directly, which is why the config manager must be reloaded after saving.
	File file = new File(plugin.getDataFolder(), "config.yml");
	YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
	config.options().copyDefaults(true);
	config.set("Spawn.FirstSpawn.World", loc.getWorld().getName());
	config.set("Spawn.FirstSpawn.X", loc.getX());
	config.set("Spawn.FirstSpawn.Y", loc.getY());
	config.set("Spawn.FirstSpawn.Z", loc.getZ());
	config.set("Spawn.FirstSpawn.Yaw", loc.getYaw());
	config.set("Spawn.FirstSpawn.Pitch", loc.getPitch());
	// A failed save is printed and the command stops before the reload and the success message.
	try {
	    config.save(file);
	} catch (IOException e) {
	    e.printStackTrace();
	    return true;
	}

	// Runs only after a successful save, so the reload reads the new spawn values.
	plugin.getConfigManager().load();

	plugin.info(this, sender, "feedback", loc);

	return true;
    }

}
