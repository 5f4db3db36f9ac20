/*
 * Renders a top-down image of the world around the caller onto Minecraft maps. All arguments are
 * scanned for the words coords, grid and blur, which are passed to WorldManager.createWorldImage
 * as drawing flags. With "wall" as the first argument, it builds a 5 by 5 set of new map items,
 * each rendered from a point offset from the caller, and gives them to the caller. Otherwise it
 * renders one image onto the map the caller holds, keeping the view and renderer in WorldManager's
 * static fields. A first argument of "save" then calls WorldManager.save.
 */
package com.Quarilor.CMI.commands.list.notFinished;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import com.Quarilor.CMI.Modules.Worlds.ImageRenderer;
import com.Quarilor.CMI.Modules.Worlds.WorldManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.awt.image.BufferedImage;
import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public class test implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
	config.get("feedback", "&eYou have set &3[amount]&e air for &3[playerName]&e (&3[offon]&e).");
	config.get("targetFeedback", "&eYour air was set to &3[amount]&e by &3[senderDisplayName]&e.");
	config.get("current", "&eCurrent &3[playerDisplayName] &eair: &3[amount]");
    }

    @Override
    @CAnnotation(priority = 110, info = "&eSet players air", args = "(coords) (grid) (blur)", tab = "coords%%grid%%blur", explanation = {}, regVar = {
	0,
	1,
	2,
	3,
	4
}, consoleVar = {
	2,
3
})
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	// Console senders get true with no message.
	if (!(sender instanceof Player))
	    return true;
	Player pl = (Player) sender;

	boolean coords = false;

	boolean grid = false;

	boolean blur = false;

	// Flags match anywhere in the argument list and in any case, so "wall grid" turns on grid in
	// wall mode.
	for (String one : args) {
	    if (one.equalsIgnoreCase("coords"))
		coords = true;

	    if (one.equalsIgnoreCase("grid"))
		grid = true;

	    if (one.equalsIgnoreCase("blur"))
		blur = true;

	}

	if (args.length > 0 && args[0].equalsIgnoreCase("wall")) {
	    int loops = 0;
	    // xx and zz each run from -2 to 2, giving 25 maps. Each step shifts the sample point by
	    // 128 * 16 = 2048 blocks, so xx = 1, zz = 0 renders 2048 blocks along x from the caller.
	    for (int xx = -2; xx <= 2; xx++) {
		for (int zz = -2; zz <= 2; zz++) {
		    loops++;
		    int test = 64;

		    BufferedImage map = WorldManager.createWorldImage(WorldManager.getRegionsInRange(pl.getLocation().clone().add(xx * 128 * 16, 0, zz * 128 * 16), test), pl.getLocation().clone().add(xx * 128 * 16, 0, zz * 128 * 16), test, coords, grid, blur);
		    MapView view = Bukkit.createMap(pl.getWorld());

		    view.setCenterX(xx * 128 * 16);
		    view.setCenterZ(zz * 128 * 16);
		    view.setUnlimitedTracking(true);
		    view.setWorld(pl.getWorld());
		    view.setScale(MapView.Scale.FARTHEST);
		    // The map's id is used as the item's data value, which ties this item to the new view.
		    ItemStack mapItem = new ItemStack(Material.MAP, 1, view.getId());

		    // The default renderers are removed so only the image renderer draws on the map.
		    for (MapRenderer r : view.getRenderers()) {
			view.removeRenderer(r);
		    }

		    ImageRenderer renderer = null;

		    try {
			view.addRenderer(new ImageRenderer(map));

			// After the renderer is added, the centre is set to 64, 64, replacing the offsets set
			// above.
			view.setCenterX(64);
			view.setCenterZ(64);
			view.setUnlimitedTracking(true);
			view.setWorld(pl.getWorld());
			view.setScale(MapView.Scale.FARTHEST);

		    }
		    catch (IOException e) {
			// A tile whose renderer fails is skipped, so the caller then gets fewer than 25 maps.
			e.printStackTrace();
			continue;
		    }

		    pl.getInventory().addItem(mapItem);
		}
	    }
	    return true;
	}

	// Single-map mode renders the image before checking the held item, using a range of 64 centred
	// on the caller.
	BufferedImage map = WorldManager.createWorldImage(WorldManager.getRegionsInRange(pl.getLocation(), 64), pl.getLocation(), 64, coords, grid, blur);

	try {

	    Long start = System.nanoTime();

	    ItemStack item = plugin.getNMS().getItemInMainHand(pl);

	    // Only a held MAP item is changed. Its durability is used as the map id.
	    if (item.getType() != Material.MAP) {
		return true;
	    }

	    // The view and renderer live in WorldManager's static fields, so each call replaces the
	    // ones set by the previous call.
	    WorldManager.view = Bukkit.getMap(item.getDurability());

	    for (MapRenderer r : WorldManager.view.getRenderers()) {
		WorldManager.view.removeRenderer(r);
	    }

	    WorldManager.renderer = new ImageRenderer(map);
	    WorldManager.view.addRenderer(WorldManager.renderer);
	}
	catch (IOException e) {
	    pl.sendMessage(ChatColor.RED + "Error while rendering map?");
	}

	// "save" is matched case-sensitively, unlike the flag words. It is only reached if the held
	// item was a MAP, since otherwise the method has already returned.
	if (args.length > 0 && args[0].equals("save")) {
	    WorldManager.save();
	}

	return true;
    }

    /**
     * Packs x and z into one int as x + z * 1024. For example, x = 5, z = 2 gives 2053. Values
     * stay distinct only while x is within 0..1023.
     */
    private static int CoordToChunkPlace(int x, int z) {
	return x + (z * 1024);
    }

}
