/*
 * Reads the home settings from Settings/Homes.yml into fields, and the rest of the program is
 * answered from those cached values, so an edited file counts only once loadConfig runs again (the
 * constructor runs it once). getMaxHomes turns the sender's permissions into a home cap, and
 * getReSpawnLocation picks the home a player respawns at. openHomeGui lays an owner's homes out
 * over pages of 45 places, fills a window with the current page, and reopens itself when a page
 * arrow is clicked.
 */
package com.Quarilor.CMI.Modules.Homes;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager.CMIPerm;
import com.Quarilor.CMI.commands.list.homes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager.GUIClickType;
import net.Quarilor.CMILib.Items.CMIMaterial;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Home settings from Settings/Homes.yml (written with its defaults when missing) and the homes
 * window.
 */
public class HomeManager {

    /** Homes on one page of the homes window; the last row holds the page buttons. */
    private static final int perPage = 45;

    /**
     * Used for the data folder in loadConfig and for the player manager in getReSpawnLocation.
     */
    private CMI plugin;
    private boolean homesGui = false;
    private boolean respawnAtHome = false;
    private String defaultHomeName = "Home";
    private String homeNameRegex = "";
    private int defaultMaxHomes = 3;
    /**
     * Only handed out by its getter; openHomeGui works out its page count from the homes and their
     * slots, not from this value.
     */
    private int homesMaxGuiSlots = 45;
    private boolean checkBlockbreak = false;
    private boolean confirmation = true;
    private boolean homesBedInteraction = false;
    private boolean homesWorldLimits = false;
    /** Most homes one player may have per world (lower case name); -1 for no cap. */
    private Map<String, Integer> worldLimits = new HashMap<String, Integer>();

    public HomeManager(CMI plugin) {
	this.plugin = plugin;
	// Loading here means every getter returns configured values as soon as the manager exists.
	loadConfig();
    }

    /**
     * Each call overwrites every setting field, so it can be called again to reload the file.
     */
    public void loadConfig() {
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "Homes.yml"));
	c.addComment("HomesGui", "The homes command opens a window with the homes instead of a list in chat");
	homesGui = c.get("HomesGui", false);
	c.addComment("RespawnAtHome", "Players respawn at their default home (else their first home) when they have one");
	respawnAtHome = c.get("RespawnAtHome", false);
	c.addComment("DefaultHomeName", "Name of the home sethome sets when no name is given");
	defaultHomeName = c.get("DefaultHomeName", "Home");
	c.addComment("NameRegex", "Home names have to match this pattern; empty allows any name");
	homeNameRegex = c.get("NameRegex", "[\\p{L}0-9_\\-]{1,32}");
	c.addComment("DefaultMaxHomes", "Homes a player may have without a cmi.command.sethome.[amount] or cmi.command.sethome.unlimited permission");
	defaultMaxHomes = c.get("DefaultMaxHomes", 3);
	c.addComment("MaxGuiSlots", "Highest slot a home can be given in the homes window (45 per page)");
	homesMaxGuiSlots = c.get("MaxGuiSlots", 45);
	c.addComment("CheckBlockBreak", "A player may only set a home where a block break there would be allowed (protection plug-ins)");
	checkBlockbreak = c.get("CheckBlockBreak", false);
	c.addComment("Confirmation", "Overwriting an existing home asks for a click to confirm");
	confirmation = c.get("Confirmation", true);
	c.addComment("BedInteraction", "Right-clicking a bed (with cmi.bedhome) sets the default home there instead of the bed spawn point");
	homesBedInteraction = c.get("BedInteraction", false);
	c.addComment("WorldLimits.Enabled", "Caps the homes one player may have in a world (-1 for no cap)");
	homesWorldLimits = c.get("WorldLimits.Enabled", false);
	// The returned value is not kept; the read only adds world_nether with -1 as an example entry
	// under WorldLimits.Worlds.
	c.get("WorldLimits.Worlds.world_nether", -1);
	// Cleared first so a reload forgets worlds that were taken out of the file.
	worldLimits.clear();
	ConfigurationSection worlds = c.getC().getConfigurationSection("WorldLimits.Worlds");
	if (worlds != null) {
	    // Keys are stored in lower case so getWorldLimit matches world names whatever their case;
	    // a value that is not a number reads as -1.
	    for (String one : worlds.getKeys(false))
		worldLimits.put(one.toLowerCase(), worlds.getInt(one, -1));
	}
	// Writes the file back with the comments added above.
	c.save();
    }

    public boolean isHomesGui() {
	return homesGui;
    }

    public String getDefaultHomeName() {
	return defaultHomeName;
    }

    public String getHomeNameRegex() {
	return homeNameRegex;
    }

    public int getHomesMaxGuiSlots() {
	return homesMaxGuiSlots;
    }

    public boolean isCheckBlockbreak() {
	return checkBlockbreak;
    }

    public boolean isConfirmation() {
	return confirmation;
    }

    public boolean isHomesBedInteraction() {
	return homesBedInteraction;
    }

    public boolean isHomesWorldLimits() {
	return homesWorldLimits;
    }

    /**
     * Most homes one player may have in that world; -1 when it has no cap.
     */
    public int getWorldLimit(String world) {
	if (world == null)
	    return -1;
	// A world not listed in the settings gives null here and so -1, meaning no cap.
	Integer limit = worldLimits.get(world.toLowerCase());
	return limit == null ? -1 : limit;
    }

    /**
     * Most homes the sender may have: no cap for the console and for cmi.command.sethome.unlimited,
     * else the highest cmi.command.sethome.[amount], else the default.
     */
    public int getMaxHomes(CommandSender sender) {
	// The console and any other sender that is not a player get Integer.MAX_VALUE.
	if (!(sender instanceof Player))
	    return Integer.MAX_VALUE;
	if (CMIPerm.command_$1.hasPermission(sender, "sethome.unlimited"))
	    return Integer.MAX_VALUE;
	return CMIPerm.command_$1.getPermissionInfo((Player) sender, "sethome").getMaxValue(defaultMaxHomes);
    }

    /**
     * Where the player respawns by the home settings, or null to leave it to the server.
     */
    public Location getReSpawnLocation(Player player) {
	if (player == null || !respawnAtHome)
	    return null;
	CMIUser user = plugin.getPlayerManager().getUser(player);
	// The emptiness check has to come before the fallback below, where iterator().next() on an
	// empty map would throw.
	if (user == null || user.getHomes().isEmpty())
	    return null;
	CmiHome home = user.getHome(defaultHomeName);
	if (home == null)
	    home = user.getHomes().values().iterator().next();
	// A home whose world is not loaded gives null, so the server's own respawn point is used.
	if (home.getLoc() == null || home.getLoc().getWorld() == null)
	    return null;
	return home.getLoc();
    }

    /**
     * Opens a window listing the owner's homes to the viewer; clicking one teleports the viewer
     * there. A home with a slot stands in that place (slot 46 is the first of page 2); the others
     * fill the free places in order.
     */
    public void openHomeGui(Player viewer, CMIUser owner, int page) {
	List<CmiHome> list = new ArrayList<CmiHome>(owner.getHomes().values());
	// Starting from the home count means the pages cover every home even when none has a slot,
	// e.g. 50 homes give 50, and one home with slot 100 raises it to 100.
	int highest = list.size();
	for (CmiHome one : list) {
	    if (one.getSlot() != null)
		highest = Math.max(highest, one.getSlot());
	}
	// Rounds up: 50 gives (50 + 44) / 45 = 2 pages, 45 gives 1, and no homes still give 1 page.
	int pages = Math.max(1, (highest + perPage - 1) / perPage);
	// Clamps the requested page into 1..pages: page 0 shows page 1, and page 9 of 2 shows page 2.
	int current = Math.max(1, Math.min(page, pages));

	// Places (from 0 over all pages) of the homes
	Map<Integer, CmiHome> placed = new HashMap<Integer, CmiHome>();
	List<CmiHome> free = new ArrayList<CmiHome>();
	for (CmiHome one : list) {
	    // Slots count from 1 and places from 0, so slot 46 becomes place 45, the first place of
	    // page 2; a second home with the same slot goes to the free list instead.
	    if (one.getSlot() != null && !placed.containsKey(one.getSlot() - 1))
		placed.put(one.getSlot() - 1, one);
	    else
		free.add(one);
	}
	// Place is not reset between homes, so each free home takes the lowest place still empty: with
	// slots 1 and 3 taken, free homes get places 1 and then 3. Since highest is at least both the
	// home count and the largest slot, every place falls on an existing page.
	int place = 0;
	for (CmiHome one : free) {
	    while (placed.containsKey(place))
		place++;
	    placed.put(place, one);
	}

	CMIGui gui = new CMIGui(viewer);
	Snd snd = new Snd().setSender(viewer).setTarget(owner);
	gui.setTitle(CMILC.getIM("home", "guiTitle", snd, "[current]", current, "[max]", pages));

	for (Map.Entry<Integer, CmiHome> entry : placed.entrySet()) {
	    // Only places on the shown page are drawn; place 50 is on page 2 because 50 / 45 = 1.
	    if (entry.getKey() / perPage != current - 1)
		continue;
	    CmiHome home = entry.getValue();
	    // The home's own material when it is a valid item; otherwise a red bed for a private home
	    // and a white bed for any other.
	    CMIMaterial icon = home.getMaterial() != null && home.getMaterial().isValidItem() ? home.getMaterial() : home.isPrivate() ? CMIMaterial.RED_BED : CMIMaterial.WHITE_BED;
	    // The position within the page is the place modulo 45, so homes fill the top five rows,
	    // slots 0 to 44.
	    CMIGuiButton button = new CMIGuiButton(entry.getKey() % perPage, icon) {
		@Override
		public void click(GUIClickType type) {
		    viewer.closeInventory();
		    home.teleportPlayerTo(viewer, viewer, owner);
		}
	    };
	    button.setName("&6" + home.getName());
	    // The coordinate lore line is only added when the home has a location.
	    if (home.getLoc() != null)
		button.addLore(CMILC.getIM(homes.class, "lore", "[world]", home.getLoc().getWorldName(), "[x]", home.getLoc().getBlockX(), "[y]", home.getLoc().getBlockY(), "[z]",
		    home.getLoc().getBlockZ()));
	    button.addLore(CMILC.getIM(homes.class, "private", "[state]", home.isPrivate()));
	    if (home.getSlot() != null)
		button.addLore(CMILC.getIM(homes.class, "slot", "[slot]", home.getSlot()));
	    gui.addButton(button);
	}

	if (current > 1) {
	    // Slot 45 is the first slot of the bottom row; this arrow only appears when there is a
	    // page before this one.
	    gui.addButton(new CMIGuiButton(perPage, CMIMaterial.ARROW) {
		@Override
		public void click(GUIClickType type) {
		    // Reopening builds a new window from the owner's current homes, so anything changed
		    // since the last one is shown.
		    openHomeGui(viewer, owner, current - 1);
		}
	    }.setName("&e<<"));
	}
	if (current < pages) {
	    // Slot 53 is the last slot of the bottom row; this arrow only appears when another page
	    // follows.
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
