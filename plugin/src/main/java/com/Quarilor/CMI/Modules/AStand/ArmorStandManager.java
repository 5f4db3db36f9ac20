package com.Quarilor.CMI.Modules.AStand;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.utils.CMIEncoder;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.NBT.CMINBT;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * The armor stand editor: who edits which armor stand (one editor per stand), the stand each
 * player edited last, and the armor stand templates kept in Saves/ArmorStands.yml. Settings in
 * Settings/ArmorStands.yml (written with its defaults when missing): the smallest and largest
 * scale an edited armor stand may get and how far from a stand its editor works.
 */
public class ArmorStandManager {

    /** The parts of an armor stand's pose, its body rotation and its position. */
    public enum armorStandActions {
	head, torso, leftArm, rightArm, leftLeg, rightLeg, body, pos;
    }

    /** The armor stand's properties besides its pose. */
    public enum armorStandExtraActions {
	glow, gravity, invulnerable, arms, name, plate, size, interactable, visible, scale, updateitems;
    }

    /**
     * What an armor stand template can keep. The pose parts carry the game's default pose and the
     * range a random pose is picked from (degrees on each axis; body: its rotation in x). file,
     * mythmobs and lsave name the save window's final buttons, and keep nothing.
     */
    public enum armorStandSaveOptions {
	helmet, chest, offhand, mainhand, leggings, boots, name, plate, size, visible, arms, gravity, glow, invulnerable, interactable, scale,
	file, mythmobs, lsave,
	body(new Vector(0, 0, 0), new Vector(0, 0, 0), new Vector(360, 0, 0)),
	head(new Vector(0, 0, 0), new Vector(-45, -60, -30), new Vector(45, 60, 30)),
	torso(new Vector(0, 0, 0), new Vector(-20, -30, -20), new Vector(20, 30, 20)),
	leftArm(new Vector(-10, 0, -10), new Vector(-180, -60, -90), new Vector(30, 60, 30)),
	rightArm(new Vector(-15, 0, 10), new Vector(-180, -60, -30), new Vector(30, 60, 90)),
	leftLeg(new Vector(-1, 0, -1), new Vector(-60, -30, -30), new Vector(60, 30, 10)),
	rightLeg(new Vector(1, 0, 1), new Vector(-60, -30, -10), new Vector(60, 30, 30));

	private final Vector def;
	private final Vector min;
	private final Vector max;

	armorStandSaveOptions() {
	    this(new Vector(0, 0, 0), new Vector(0, 0, 0), new Vector(0, 0, 0));
	}

	armorStandSaveOptions(Vector def, Vector min, Vector max) {
	    this.def = def;
	    this.min = min;
	    this.max = max;
	}

	/** The game's default pose of the part, in degrees. */
	public Vector getDefault() {
	    return def.clone();
	}

	public Vector getMin() {
	    return min.clone();
	}

	public Vector getMax() {
	    return max.clone();
	}

	/** The option of that name (any case), or null. */
	public static armorStandSaveOptions getByName(String name) {
	    for (armorStandSaveOptions one : values()) {
		if (one.name().equalsIgnoreCase(name))
		    return one;
	    }
	    return null;
	}
    }

    /** The three axes of a pose angle or position. */
    public enum armorStandPoseC {
	x, y, z;
    }

    /** The editor window's slots for the stand's equipment, which the player can put items in. */
    public enum armorStandEditorSlots {
	helmet(10), chest(19), offhand(18), mainhand(20), leggings(28), boots(37);

	private final int slot;

	armorStandEditorSlots(int slot) {
	    this.slot = slot;
	}

	public int getSlot() {
	    return slot;
	}

	/** The equipment slot at that window slot, or null. */
	public static armorStandEditorSlots getBySlot(int slot) {
	    for (armorStandEditorSlots one : values()) {
		if (one.slot == slot)
		    return one;
	    }
	    return null;
	}
    }

    private static double armorStandsMinScale = 0.1;
    private static double armorStandsMaxScale = 3;
    private double maxDistance = 10D;

    private CMI plugin;

    /** Editing sessions by player, and the player editing each stand. */
    private final Map<UUID, CMIArmorStandEdit> editors = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> editorOf = new ConcurrentHashMap<>();
    /** The stand each player edited last. */
    private final Map<UUID, Entity> last = new ConcurrentHashMap<>();
    private final LinkedHashMap<String, ArmorStandSave> saved = new LinkedHashMap<>();
    /** The save window's pick each player's File button hands to "armorstand file save". */
    private final Map<UUID, ArmorStandSave> toSave = new ConcurrentHashMap<>();

    public ArmorStandManager(CMI plugin) {
	this.plugin = plugin;
    }

    public void load() {
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "ArmorStands.yml"));
	c.addComment("Scale.Min", "Smallest scale an armor stand can be set to");
	armorStandsMinScale = c.get("Scale.Min", 0.1D);
	c.addComment("Scale.Max", "Largest scale an armor stand can be set to");
	armorStandsMaxScale = c.get("Scale.Max", 3D);
	c.addComment("MaxDistance", "How far (in blocks) from an armor stand its editor can be used");
	maxDistance = c.get("MaxDistance", 10D);
	c.save();

	saved.clear();
	File file = getSaveFile();
	if (!file.isFile())
	    return;
	ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection("ArmorStands");
	if (section == null)
	    return;
	for (String name : section.getKeys(false))
	    saved.put(name, new ArmorStandSave(name, section.getString(name)));
    }

    private File getSaveFile() {
	return new File(plugin.getDataFolder(), "Saves" + File.separator + "ArmorStands.yml");
    }

    /** Writes the armor stand templates to Saves/ArmorStands.yml. */
    public void save() {
	YamlConfiguration conf = new YamlConfiguration();
	for (Map.Entry<String, ArmorStandSave> one : saved.entrySet())
	    conf.set("ArmorStands." + one.getKey(), one.getValue().serialize());
	try {
	    getSaveFile().getParentFile().mkdirs();
	    conf.save(getSaveFile());
	} catch (IOException e) {
	    plugin.consoleMessage("&cArmor stand templates could not be saved: " + e.getMessage());
	}
    }

    public static double getArmorStandsMinScale() {
	return armorStandsMinScale;
    }

    public static double getArmorStandsMaxScale() {
	return armorStandsMaxScale;
    }

    public HashMap<String, ArmorStandSave> getSavedArmorStands() {
	return new HashMap<>(saved);
    }

    public void removeSavedArmorStand(String name) {
	saved.remove(name);
    }

    public void setToSave(Player player, ArmorStandSave save) {
	toSave.put(player.getUniqueId(), save);
    }

    /**
     * Keeps what the player's save window picked from its stand as a template under the pick's
     * name, and writes the templates; false when the player picked nothing to save.
     */
    public boolean saveTemplate(Player player) {
	ArmorStandSave save = toSave.remove(player.getUniqueId());
	if (save == null)
	    return false;
	saved.put(save.getName(), new ArmorStandSave(save.getName(), save.serialize()));
	save();
	return true;
    }

    /**
     * The template of the armor stand item the player places (main hand first), found by the tag
     * ArmorStandSave.createItem gives it; null for a plain armor stand.
     */
    public ArmorStandSave getTemplate(Player player) {
	ItemStack item = player.getInventory().getItemInMainHand();
	if (item == null || item.getType() != Material.ARMOR_STAND)
	    item = player.getInventory().getItemInOffHand();
	String tag = item == null || item.getType() != Material.ARMOR_STAND ? null : new CMINBT(item).getString("CMISavedArmorStand");
	if (tag == null)
	    return null;
	for (ArmorStandSave one : saved.values()) {
	    if (tag.equals(CMIEncoder.encode(one.getName().toLowerCase())))
		return one;
	}
	return null;
    }

    /** Records the player as the stand's editor (ending the player's earlier session). */
    public CMIArmorStandEdit addEditor(Player player, Entity entity) {
	removeEditor(player);
	CMIArmorStandEdit edit = new CMIArmorStandEdit(player.getUniqueId(), entity);
	editors.put(player.getUniqueId(), edit);
	editorOf.put(entity.getUniqueId(), player.getUniqueId());
	last.put(player.getUniqueId(), entity);
	return edit;
    }

    /** Ends the player's editing session. */
    public void removeEditor(Player player) {
	CMIArmorStandEdit edit = editors.remove(player.getUniqueId());
	if (edit != null)
	    editorOf.remove(edit.getEntity().getUniqueId(), player.getUniqueId());
    }

    public CMIArmorStandEdit getEditor(Player player) {
	return editors.get(player.getUniqueId());
    }

    /** The player editing the stand, or null. */
    public UUID getEditorOf(UUID entity) {
	return editorOf.get(entity);
    }

    /** Whether an online player is editing the stand. */
    public boolean isBeingEdited(UUID entity) {
	UUID editor = editorOf.get(entity);
	if (editor == null)
	    return false;
	Player player = plugin.getServer().getPlayer(editor);
	if (player == null || !player.isOnline()) {
	    editorOf.remove(entity);
	    editors.remove(editor);
	    return false;
	}
	return true;
    }

    /** The stand the player edited last; null when none or when it is gone. */
    public Entity getLast(Player player) {
	Entity one = last.get(player.getUniqueId());
	return one == null || one.isDead() ? null : one;
    }

    /** Whether the stand is in another world or further from the player than the editor reaches. */
    public boolean isTooFar(Player player, Entity entity) {
	if (player == null || entity == null || !player.getWorld().equals(entity.getWorld()))
	    return true;
	return player.getLocation().distance(entity.getLocation()) > maxDistance;
    }

    /**
     * Whether other plug-ins (such as land protection) let the player use the stand: the
     * interaction the player would make is fired and must not be cancelled. When refused and quit
     * is set, the player's window closes.
     */
    public boolean canInteract(Player player, Entity entity, boolean quit) {
	org.bukkit.event.player.PlayerInteractEntityEvent event = new org.bukkit.event.player.PlayerInteractEntityEvent(player, entity);
	plugin.getServer().getPluginManager().callEvent(event);
	if (!event.isCancelled())
	    return true;
	if (quit)
	    player.closeInventory();
	return false;
    }

    public boolean openEditor(Player player, Entity entity, boolean quit) {
	return CMIArmorStandEditor.openEditor(player, entity, quit);
    }

    public boolean isOk(CMIGui gui) {
	return CMIArmorStandEditor.isOk(gui);
    }
}
