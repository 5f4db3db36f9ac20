package com.Quarilor.CMI.Modules.Homes;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.list.homes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager.GUIClickType;
import net.Quarilor.CMILib.Items.CMIMaterial;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Home settings from Settings/Homes.yml (written with its defaults when missing) and the homes
 * window.
 */
public class HomeManager {

    /** Homes on one page of the homes window; the last row holds the page buttons. */
    private static final int perPage = 45;

    private CMI plugin;
    private boolean homesGui = false;
    private boolean respawnAtHome = false;

    public HomeManager(CMI plugin) {
	this.plugin = plugin;
	loadConfig();
    }

    public void loadConfig() {
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "Homes.yml"));
	c.addComment("HomesGui", "The homes command opens a window with the homes instead of a list in chat");
	homesGui = c.get("HomesGui", false);
	c.addComment("RespawnAtHome", "Players respawn at their home called Home (else their first home) when they have one");
	respawnAtHome = c.get("RespawnAtHome", false);
	c.save();
    }

    public boolean isHomesGui() {
	return homesGui;
    }

    /**
     * Where the player respawns by the home settings, or null to leave it to the server.
     */
    public Location getReSpawnLocation(Player player) {
	if (player == null || !respawnAtHome)
	    return null;
	CMIUser user = plugin.getPlayerManager().getUser(player);
	if (user == null || user.getHomes().isEmpty())
	    return null;
	CmiHome home = user.getHome("Home");
	if (home == null)
	    home = user.getHomes().values().iterator().next();
	if (home.getLoc() == null || home.getLoc().getWorld() == null)
	    return null;
	return home.getLoc();
    }

    /**
     * Opens a window listing the owner's homes to the viewer; clicking one teleports the viewer
     * there.
     */
    public void openHomeGui(Player viewer, CMIUser owner, int page) {
	List<CmiHome> list = new ArrayList<CmiHome>(owner.getHomes().values());
	int pages = Math.max(1, (list.size() + perPage - 1) / perPage);
	int current = Math.max(1, Math.min(page, pages));

	CMIGui gui = new CMIGui(viewer);
	Snd snd = new Snd().setSender(viewer).setTarget(owner);
	gui.setTitle(CMILC.getIM("home", "guiTitle", snd, "[current]", current, "[max]", pages));

	int slot = 0;
	for (int i = (current - 1) * perPage; i < list.size() && slot < perPage; i++, slot++) {
	    CmiHome home = list.get(i);
	    CMIGuiButton button = new CMIGuiButton(slot, home.isPrivate() ? CMIMaterial.RED_BED : CMIMaterial.WHITE_BED) {
		@Override
		public void click(GUIClickType type) {
		    viewer.closeInventory();
		    home.teleportPlayerTo(viewer, viewer, owner);
		}
	    };
	    button.setName("&6" + home.getName());
	    if (home.getLoc() != null)
		button.addLore(CMILC.getIM(homes.class, "lore", "[world]", home.getLoc().getWorldName(), "[x]", home.getLoc().getBlockX(), "[y]", home.getLoc().getBlockY(), "[z]",
		    home.getLoc().getBlockZ()));
	    button.addLore(CMILC.getIM(homes.class, "private", "[state]", home.isPrivate()));
	    gui.addButton(button);
	}

	if (current > 1) {
	    gui.addButton(new CMIGuiButton(perPage, CMIMaterial.ARROW) {
		@Override
		public void click(GUIClickType type) {
		    openHomeGui(viewer, owner, current - 1);
		}
	    }.setName("&e<<"));
	}
	if (current < pages) {
	    gui.addButton(new CMIGuiButton(perPage + 8, CMIMaterial.ARROW) {
		@Override
		public void click(GUIClickType type) {
		    openHomeGui(viewer, owner, current + 1);
		}
	    }.setName("&e>>"));
	}
	gui.open();
    }
}
