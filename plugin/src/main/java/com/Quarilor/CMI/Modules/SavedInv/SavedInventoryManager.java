package com.Quarilor.CMI.Modules.SavedInv;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.utils.DateFormat;

import net.Quarilor.CMILib.ActionBar.CMIActionBar;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

/**
 * The saved inventories of all users, kept in memory by user and stored in the database's
 * inventories table (one row a user, all its saves as one YAML text), so they outlive a restart.
 */
public class SavedInventoryManager {

    /** Slots of a player's inventory a save covers: 36 storage, 4 armour, the off hand. */
    private static final int SLOTS = 41;
    private static final String[] SPINNER = { "|", "/", "-", "\\" };

    private final CMI plugin;
    private final ConcurrentHashMap<UUID, SavedInventories> map = new ConcurrentHashMap<UUID, SavedInventories>();

    public SavedInventoryManager(CMI plugin) {
	this.plugin = plugin;
	load();
    }

    /** Reads every user's saves from the database. */
    private void load() {
	Map<Integer, String> rows = plugin.getDbManager().getDB().loadInventories();
	if (rows.isEmpty())
	    return;
	for (CMIUser user : plugin.getPlayerManager().getAllUsers().values()) {
	    String text = rows.get(user.getId());
	    if (text == null || user.getId() <= 0)
		continue;
	    YamlConfiguration cfg = new YamlConfiguration();
	    try {
		cfg.loadFromString(text);
	    } catch (InvalidConfigurationException e) {
		plugin.consoleMessage("&cCould not read saved inventories of " + user.getName() + ": " + e.getMessage());
		continue;
	    }
	    putAll(getSaves(user), cfg);
	}
    }

    /** Adds each save of the text's sections (keyed by save id) to the user's saves. */
    private static void putAll(SavedInventories saves, YamlConfiguration cfg) {
	for (String key : cfg.getKeys(false)) {
	    ConfigurationSection section = cfg.getConfigurationSection(key);
	    if (section == null)
		continue;
	    try {
		int id = Integer.parseInt(key);
		saves.getInventories().put(id, CMIInventory.load(id, section));
	    } catch (NumberFormatException e) {
	    }
	}
    }

    /**
     * Replaces the user's saves with those in the text (as the database keeps them) and queues
     * them for the database; false when the text can't be read.
     */
    public boolean restoreInventories(CMIUser user, String text) {
	YamlConfiguration cfg = new YamlConfiguration();
	try {
	    cfg.loadFromString(text == null ? "" : text);
	} catch (InvalidConfigurationException e) {
	    return false;
	}
	SavedInventories saves = getSaves(user);
	synchronized (saves) {
	    saves.getInventories().clear();
	    putAll(saves, cfg);
	    store(saves);
	}
	return true;
    }

    /** Saved inventories by owner UUID. */
    public ConcurrentHashMap<UUID, SavedInventories> getMap() {
	return map;
    }

    private SavedInventories getSaves(CMIUser user) {
	return map.computeIfAbsent(user.getUniqueId(), k -> new SavedInventories(user));
    }

    /**
     * Queues all saved inventories of the user for the database again (as after a change of
     * database); false when the user has none.
     */
    public boolean saveAllInventories(UUID uuid) {
	SavedInventories saves = uuid == null ? null : map.get(uuid);
	if (saves == null || saves.getInventories().isEmpty())
	    return false;
	synchronized (saves) {
	    store(saves);
	}
	return true;
    }

    /** Queues the user's saves (all of them, as one text) for the database. */
    private void store(SavedInventories saves) {
	YamlConfiguration cfg = new YamlConfiguration();
	for (CMIInventory one : saves.getInventories().values())
	    one.save(cfg.createSection(String.valueOf(one.getId())));
	plugin.getDbManager().addForSave(saves.getOwner(), saves.getInventories().isEmpty() ? "" : cfg.saveToString());
    }

    /**
     * Fills the save from its owner as it is now (the owner must be online): items, health, food,
     * experience, game mode and place.
     *
     * @param reason why it is saved (shown in the list), or null
     * @param location the place to note, or null for where the owner stands
     */
    public void generateCMIInventory(CMIInventory inv, String reason, Location location) {
	Player player = Bukkit.getPlayer(inv.getOwnerUUID());
	if (player == null)
	    return;
	PlayerInventory pinv = player.getInventory();
	for (int i = 0; i < SLOTS && i < pinv.getSize(); i++)
	    inv.setItem(i, pinv.getItem(i));
	inv.setReason(reason);
	inv.setLocation(plugin.getPlayerManager().convertLocToString(location != null ? location : player.getLocation()));
	inv.setGameMode(player.getGameMode());
	inv.setHealth(player.getHealth());
	inv.setFood(player.getFoodLevel());
	inv.setLevel(player.getLevel());
	inv.setExp(player.getExp());
	inv.setTime(System.currentTimeMillis());
    }

    /**
     * Stores the save under the id (replacing a save of that id), or with no id under the next free
     * one; gives the save once stored.
     */
    public CompletableFuture<CMIInventory> saveInventory(CMIInventory inv, Integer id) {
	CMIUser user = plugin.getPlayerManager().getUser(inv.getOwnerUUID());
	if (user == null) {
	    Player player = Bukkit.getPlayer(inv.getOwnerUUID());
	    user = player == null ? null : plugin.getPlayerManager().getUser(player);
	}
	if (user == null)
	    return CompletableFuture.completedFuture(null);
	SavedInventories saves = getSaves(user);
	synchronized (saves) {
	    inv.setId(id == null || id <= 0 ? saves.getNextId() : id);
	    if (inv.getTime() == 0L)
		inv.setTime(System.currentTimeMillis());
	    saves.getInventories().put(inv.getId(), inv);
	    store(saves);
	}
	return CompletableFuture.completedFuture(inv);
    }

    /** Saves the player's inventory as it is now under the next id. */
    public CompletableFuture<CMIInventory> saveInv(Player player, String reason, Location location) {
	CMIInventory inv = new CMIInventory(player.getName(), player.getUniqueId());
	generateCMIInventory(inv, reason, location);
	return saveInventory(inv, null);
    }

    /** The user's save with the id (-1: the last one), or null. */
    public CompletableFuture<CMIInventory> getInventoryById(CMIUser user, int id) {
	SavedInventories saves = user == null ? null : map.get(user.getUniqueId());
	if (saves == null)
	    return CompletableFuture.completedFuture(null);
	return CompletableFuture.completedFuture(id == -1 ? saves.getLast() : saves.getInventories().get(id));
    }

    /** Removes the user's save with the id (-1: the last one, -2: all of them); true when one was removed. */
    public CompletableFuture<Boolean> removeUserInventory(CMIUser user, int id) {
	SavedInventories saves = user == null ? null : map.get(user.getUniqueId());
	if (saves == null || saves.getInventories().isEmpty())
	    return CompletableFuture.completedFuture(false);
	boolean removed;
	synchronized (saves) {
	    if (id == -2) {
		saves.getInventories().clear();
		removed = true;
	    } else {
		CMIInventory inv = id == -1 ? saves.getLast() : saves.getInventories().get(id);
		removed = inv != null && saves.getInventories().remove(inv.getId()) != null;
	    }
	    if (removed)
		store(saves);
	}
	return CompletableFuture.completedFuture(removed);
    }

    public void InvList(CommandSender sender, Player owner) {
	InvList(sender, plugin.getPlayerManager().getUser(owner));
    }

    /** Lists the user's saves to the sender, each line opening its preview when clicked. */
    public void InvList(CommandSender sender, CMIUser user) {
	if (user == null)
	    return;
	SavedInventories saves = map.get(user.getUniqueId());
	if (saves == null || saves.getInventories().isEmpty()) {
	    CMILC.info_InventorySave_NoSavedInv.sendMessage(sender, "[playerName]", user.getName());
	    return;
	}
	CMILC.info_InventorySave_list.sendMessage(sender, "[playerName]", user.getName());
	for (CMIInventory one : saves.getInventories().values()) {
	    RawMessage rm = new RawMessage();
	    rm.addText(CMILC.info_InventorySave_listLine.getLocale("[id]", one.getId(), "[time]", DateFormat.MiliToDate(one.getTime()), "[reason]",
		one.getReason() == null ? "" : " " + one.getReason(), "[items]", one.getItemCount()));
	    rm.addHover(CMILC.info_InventorySave_listHover.getLocale());
	    rm.addCommand("cmi invcheck " + user.getName() + " " + one.getId());
	    rm.show(sender);
	}
    }

    /**
     * Puts the save onto the user's player: its items replace the whole inventory, and experience
     * and food are set as saved.
     */
    public void loadInv(CommandSender sender, CMIUser user, CMIInventory inv) {
	if (inv == null) {
	    CMILC.info_InventorySave_IdDontExist.sendMessage(sender);
	    return;
	}
	Player player = user == null ? null : user.getPlayer(false);
	if (player == null) {
	    LC.info_NotOnline.sendMessage(sender);
	    return;
	}
	PlayerInventory pinv = player.getInventory();
	for (int i = 0; i < SLOTS && i < pinv.getSize(); i++)
	    pinv.setItem(i, inv.getItems().get(i) == null ? null : inv.getItems().get(i).clone());
	player.setFoodLevel(inv.getFood());
	player.setLevel(inv.getLevel());
	player.setExp(inv.getExp());
	plugin.save(player);
	CMILC.info_InventorySave_loaded.sendMessage(sender, "[id]", inv.getId(), "[owner]", inv.getOwnerName(), "[playerName]", player.getName());
    }

    /** The window of a saved inventory: which save it shows and whether it may be changed. */
    public static class SavedInvHolder implements InventoryHolder {
	private final CMIInventory inv;
	private final boolean preview;
	private Inventory window;

	SavedInvHolder(CMIInventory inv, boolean preview) {
	    this.inv = inv;
	    this.preview = preview;
	}

	public CMIInventory getSave() {
	    return inv;
	}

	public boolean isPreview() {
	    return preview;
	}

	@Override
	public Inventory getInventory() {
	    return window;
	}
    }

    /**
     * Opens the save for the player in a window of six rows, each slot of the player's inventory in
     * the window slot of the same number. In preview nothing can be taken; otherwise what the window
     * holds when it closes becomes the save.
     */
    public void openSavedInv(Player player, CMIInventory inv, boolean preview) {
	SavedInvHolder holder = new SavedInvHolder(inv, preview);
	String title = (preview ? CMILC.info_InventorySave_title : CMILC.info_InventorySave_editTitle).getLocale("[owner]", inv.getOwnerName(), "[id]", inv.getId());
	Inventory window = Bukkit.createInventory(holder, 54, CMIChatColor.translate(title));
	holder.window = window;
	for (Map.Entry<Integer, ItemStack> one : inv.getItems().entrySet())
	    if (one.getKey() < window.getSize())
		window.setItem(one.getKey(), one.getValue().clone());
	player.openInventory(window);
    }

    /** Takes what an edit window holds as the new content of its save, and stores it. */
    void editClosed(Player player, SavedInvHolder holder, Inventory window) {
	CMIInventory inv = holder.getSave();
	for (int i = 0; i < SLOTS; i++)
	    inv.setItem(i, window.getItem(i));
	saveInventory(inv, inv.getId());
	CMILC.info_InventorySave_edited.sendMessage(player, "[id]", inv.getId(), "[owner]", inv.getOwnerName());
    }

    /**
     * Shows the progress of a save of all inventories in the player's action bar; gives the next
     * step of the spinner.
     */
    public int showTimer(Player player, int step, int saved, int total, int skipped, int checked) {
	String symbol = SPINNER[Math.abs(step) % SPINNER.length];
	String text = CMILC.getIM("saveall", "saving", "[checked]", checked, "[total]", total, "[saved]", saved, "[skipped]", skipped, "[symbol]", symbol,
	    "[simbol]", symbol);
	CMIActionBar.send(player, CMIChatColor.translate(text), 2);
	return step + 1;
    }
}
