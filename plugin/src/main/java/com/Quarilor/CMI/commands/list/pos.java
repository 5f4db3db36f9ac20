/*
 * Reports a player's position as a clickable chat line whose hover text holds chunk and region
 * coordinates, look direction, biome, light level and the matching coordinate in the paired
 * overworld or nether. The first argument names the target; the target lookup handles self versus
 * others. Player senders get a raw message that suggests the location string when clicked, while
 * console senders get the same texts as plain messages.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Container.CMIBiome;
import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class pos implements Cmd {

    /**
     * Registers the message keys with their default texts.
     */
    @Override
    public void getExtra(ConfigReader r) {
	r.get("feedback", "{gcp}[playerDisplayName] {gcp}([world]{gcp},{gcs}[x]{gcp}:{gcs}[y]{gcp}:{gcs}[z]{gcp})");
	r.get("feedbackRegion", "{gcp}Chunk {gcs}[chunkx]{gcp}:{gcs}[chunkz]{gcp} Region {gcs}[regionx]{gcp}:{gcs}[regionz]");
	r.get("feedbackDirection", "{gcp}Direction {gcs}[direction] {gcp}({gcs}[degrees] {gcp}degrees)");
	r.get("feedbackBiome", "{gcp}Biome {gcs}[biome]");
	r.get("feedbackLight", "{gcp}Light level {gcs}[lightLevel]");
	r.get("netherCoord", "{gcp}Nether World coord: {gcp}({gcs}[x]{gcp}:{gcs}[y]{gcp}:{gcs}[z]{gcp})");
	r.get("normalCoord", "{gcp}Normal world coord: {gcp}({gcs}[x]{gcp}:{gcs}[y]{gcp}:{gcs}[z]{gcp})");
    }

    @Override
    @CAnnotation(priority = 40, info = "Show current position of a player", args = "(playerName)", tab = "playername", explanation = {}, regVar = { 0,
	1 }, consoleVar = 1, alias = true, others = true)
    public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {

	String player = null;

	// Only the first argument is kept as the player name.
	for (String arg : args) {
	    if (player == null)
		player = arg;
	}

	Player target = plugin.getTarget(sender, player, this);
	if (target == null)
	    return null;

	CMIUser u = plugin.getPlayerManager().getUser(target);

	Location pl = target.getLocation();
	Snd inv = new Snd().setSender(sender).setTarget(target);
	String feedback = CMILC.getIM(this, "feedback", inv, pl);

	// A region spans 32 chunks, so shifting right by 5 gives the region index; chunk 40 is in
	// region 1 and chunk -1 in region -1 because the shift rounds down.
	String hover = "" + CMILC.getIM(this, "feedbackRegion", "[chunkx]", pl.getChunk().getX(), "[chunkz]", pl.getChunk().getZ(), "[regionx]", (pl.getChunk().getX() >> 5),
	    "[regionz]", (pl.getChunk().getZ() >> 5));

	hover += " \n" + CMILC.getIM(this, "feedbackDirection", "[direction]", u.getLookDirection().getName().replace("_", " "), "[degrees]", u.getLookDirectionInDegrees());
	// A biome-name failure is printed and skipped so the rest of the hover still builds.
	try {
	    hover += " \n" + CMILC.getIM(this, "feedbackBiome", "[biome]", CMIBiome.getName(pl.getBlock().getBiome()));
	} catch (Throwable e) {
	    e.printStackTrace();
	}
	hover += " \n" + CMILC.getIM(this, "feedbackLight", "[lightLevel]", pl.getBlock().getLightLevel());

	Location fix = null;
	if (pl.getWorld().getEnvironment() == World.Environment.NETHER) {
	    // Nether coordinates times 8 give the overworld position, for example x 100 becomes 800; y
	    // is left unchanged.
	    fix = new Location(pl.getWorld(), pl.getX() * 8, pl.getY(), pl.getZ() * 8);
	    hover += " \n" + CMILC.getIM(this, "normalCoord", inv, fix);
	} else if (pl.getWorld().getEnvironment() == World.Environment.NORMAL) {
	    // Overworld coordinates divided by 8 give the nether position, for example x 100 becomes
	    // 12.5; other environments get no extra line.
	    fix = new Location(pl.getWorld(), pl.getX() / 8, pl.getY(), pl.getZ() / 8);
	    hover += " \n" + CMILC.getIM(this, "netherCoord", inv, fix);
	}

	if (sender instanceof Player) {
	    RawMessage rm = new RawMessage();
	    rm.addText(feedback);
	    rm.addHover(hover);
	    // Clicking the message suggests the serialized location in the chat box.
	    rm.addSuggestion(CMILocation.toString(pl));
	    rm.show(sender);
	} else {
	    sender.sendMessage(feedback);
	    sender.sendMessage(hover.replace("\\n", ""));
	}
	return true;
    }
}
