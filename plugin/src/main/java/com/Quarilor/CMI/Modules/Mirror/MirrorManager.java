/*
 * Mirrors a player's block placing and breaking across the symmetries of that player's setup.
 * Setups are kept in a map by player id: openGui makes one at the player's spot and edits it
 * through buttons. The place and break listeners ask the setup for the mirrored points
 * asynchronously, then apply them back through the scheduler. Placing turns each copy's block
 * state with turn, skips occupied spots and charges a player not in creative one item per copy.
 * Breaking clears copies of the same material, and quitting drops the setup.
 */
package com.Quarilor.CMI.Modules.Mirror;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.list.mirror;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.ActionBar.CMIActionBar;
import net.Quarilor.CMILib.Container.CMIBlock;
import net.Quarilor.CMILib.GUI.CMIGui;
import net.Quarilor.CMILib.GUI.CMIGuiButton;
import net.Quarilor.CMILib.GUI.GUIManager;
import net.Quarilor.CMILib.Items.CMIMaterial;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Block mirroring, one setup per player: a block the player places (or breaks) within range of the
 * setup's center is placed (or broken) at every point the enabled symmetries give, turned to
 * match. A player not in creative mode pays one block of the kind from the inventory for each
 * mirrored block. The setup is made at the player's place by the mirror window and dropped on quit.
 */
public class MirrorManager implements Listener {
    /** Most blocks one placement may give, the placed one included. */
    private static final int MAX_BLOCKS = 64;
    /** Farthest a placement may be from the center, in blocks. */
    private static final int MAX_RANGE = 64;

    private final CMI plugin;
    /**
     * One setup per player id. An entry exists from the first openGui until removeMirroring or
     * quit.
     */
    private final Map<UUID, CMIBlockMirroring> mirrors = new ConcurrentHashMap<>();

    public MirrorManager(CMI plugin) {
	this.plugin = plugin;
	// The constructor registers its own handlers, so making a second manager would register them
	// twice.
	Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    public int getMaxBlocks() {
	return MAX_BLOCKS;
    }

    public int getMaxRange() {
	return MAX_RANGE;
    }

    public CMIBlockMirroring getMirroring(Player player) {
	return mirrors.get(player.getUniqueId());
    }

    /** Stops the player's mirroring. */
    public void removeMirroring(Player player) {
	// The removed setup is also paused, not only dropped, so anything still holding the object
	// finds it stopped.
	CMIBlockMirroring m = mirrors.remove(player.getUniqueId());
	if (m != null)
	    m.setPaused(true);
    }

    /** Opens the mirror window, making the player's setup at the player's block when there is none. */
    public void openGui(Player player) {
	// computeIfAbsent makes a setup only on the first call. Later calls keep the existing center
	// and modes, and a paused setup is resumed just below.
	CMIBlockMirroring m = mirrors.computeIfAbsent(player.getUniqueId(), k -> new CMIBlockMirroring(player, player.getLocation()));
	if (m.isPaused())
	    m.setPaused(false);

	CMIGui gui = new CMIGui(player);
	gui.setTitle(CMILC.getIM(mirror.class, "title"));
	gui.setInvSize(GUIManager.GUIRows.r6);

	// Mode buttons fill slots from 0 in CMIMirrorType order. The fixed buttons sit at 45 to 47 in
	// the bottom row of the six-row (54-slot) window, so the types must number at most 45 to keep
	// clear of them.
	int slot = 0;
	for (CMIMirrorType type : CMIMirrorType.values()) {
	    gui.addButton(new CMIGuiButton(slot++, CMIMaterial.GLASS.newItemStack()) {
		@Override
		public void click(GUIManager.GUIClickType click) {
		    CMIMirrorMode mode = m.get(type);
		    // Shift clicks change the section count only on types that use sections: left adds one
		    // and right takes one away, so 4 becomes 5 on a left shift click. Every other click
		    // toggles the mode on or off.
		    if (type.isSections() && (click == GUIManager.GUIClickType.LeftShift || click == GUIManager.GUIClickType.RightShift))
			mode.setSections(mode.getSections() + (click == GUIManager.GUIClickType.LeftShift ? 1 : -1));
		    else
			mode.setEnabled(!mode.isEnabled());
		    // The button redraws its own item first and then the window is refreshed, so the new
		    // state shows at once.
		    updateLooks();
		    update(gui);
		}

		@Override
		public void updateLooks() {
		    // The button is lime and glowing when the setup reports the type in use, gray
		    // otherwise. Section types also list their count and how to adjust it.
		    boolean on = m.is(type);
		    setItem(on ? CMIMaterial.LIME_STAINED_GLASS : CMIMaterial.GRAY_STAINED_GLASS);
		    setName(CMILC.getIM(mirror.class, "Action." + type + ".Name"));
		    clearLore();
		    addLore(CMILC.getIM(mirror.class, "Action." + type + ".Desc"));
		    if (type.isSections()) {
			addLore(CMILC.getIM(mirror.class, "sections", "[sections]", m.get(type).getSections()));
			addLore(CMILC.getIM(mirror.class, "sectionsAdjust"));
		    }
		    if (on)
			setGlowing();
		}
	    });
	}

	gui.addButton(new CMIGuiButton(45, CMIMaterial.COMPASS.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		// Moves the setup's center to the player's current location.
		m.setCenter(player.getLocation());
		updateLooks();
		update(gui);
	    }

	    @Override
	    public void updateLooks() {
		Location c = m.getCenter();
		setName(CMILC.getIM(mirror.class, "location"));
		clearLore();
		// Shows the center's coordinates together with the edge's number.
		addLore(CMILC.getIM(mirror.class, "offsetPos", "[x]", c.getX(), "[y]", c.getY(), "[z]", c.getZ(), "[id]", m.edgeToNumber()));
	    }
	});

	gui.addButton(new CMIGuiButton(46, CMIMaterial.END_ROD.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		// Each click steps to the next edge offset the setup gives; the lore then shows its vector
		// and number.
		m.setEdge(m.getNextEdge());
		updateLooks();
		update(gui);
	    }

	    @Override
	    public void updateLooks() {
		Vector e = m.getEdge();
		setName(CMILC.getIM(mirror.class, "offset"));
		clearLore();
		addLore(CMILC.getIM(mirror.class, "offsetPos", "[x]", e.getX(), "[y]", e.getY(), "[z]", e.getZ(), "[id]", m.edgeToNumber()));
	    }
	});

	gui.addButton(new CMIGuiButton(47, CMIMaterial.COMPARATOR.newItemStack()) {
	    @Override
	    public void click(GUIManager.GUIClickType click) {
		// Cycles the flip type in the order its next() gives.
		m.setFlipType(m.getFlipType().next());
		updateLooks();
		update(gui);
	    }

	    @Override
	    public void updateLooks() {
		setName(CMILC.getIM(mirror.class, "flipType", "[type]", m.getFlipType()));
	    }
	});

	gui.fillEmptyButtons();
	gui.open();
    }

    /**
     * MONITOR with ignoreCancelled runs after the other listeners have decided, and only for
     * placements that went through.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
	Player player = event.getPlayer();
	CMIBlockMirroring m = mirrors.get(player.getUniqueId());
	if (m == null || m.isPaused())
	    return;
	Block placed = event.getBlockPlaced();
	// An out-of-range placement gets a message and no copies; the placed block itself stays.
	if (!m.inRange(placed.getLocation())) {
	    CMILC.info(mirror.class, player, "tooFar", "[blocks]", MAX_RANGE);
	    return;
	}
	// The block data is read now, while the event runs, so the later task copies exactly this
	// state.
	BlockData data = placed.getBlockData();
	// Points and their flips are worked out asynchronously. The block changes go back through
	// CMIScheduler.runTask, since Bukkit world edits belong on the server thread.
	m.getPointsWithFlipAsync(placed.getLocation().toVector()).thenAccept(points -> CMIScheduler.runTask(plugin, () -> place(player, data, points)));
    }

    private void place(Player player, BlockData data, HashMap<Vector, CMIMirrorFlipInformation> points) {
	// The player may have left while the points were computed; in that case nothing is placed.
	if (!player.isOnline())
	    return;
	boolean free = player.getGameMode() == GameMode.CREATIVE;
	// used counts the copies set so far, not the player's own block.
	int used = 0;
	boolean lacking = false;
	for (Map.Entry<Vector, CMIMirrorFlipInformation> one : points.entrySet()) {
	    // Keeps room for the player's own block. With MAX_BLOCKS 64 the loop stops once used
	    // reaches 63 (63 + 1 >= 64), so one placement gives at most 64 blocks. The points come
	    // from a HashMap, so which ones are filled when the cap is hit follows no set order.
	    if (used + 1 >= MAX_BLOCKS)
		break;
	    Block target = player.getWorld().getBlockAt(one.getKey().getBlockX(), one.getKey().getBlockY(), one.getKey().getBlockZ());
	    // Only empty spots are filled. Existing blocks are left alone, including the one just
	    // placed if it is among the points.
	    if (!target.getType().isAir())
		continue;
	    // Outside creative mode each copy needs one item of the block's material. The first
	    // shortage stops the loop, and the copies already made stay.
	    if (!free && !player.getInventory().containsAtLeast(new ItemStack(data.getMaterial()), 1)) {
		lacking = true;
		break;
	    }
	    if (!free)
		player.getInventory().removeItem(new ItemStack(data.getMaterial(), 1));
	    // Each copy gets the block state turned by its own list of flips.
	    target.setBlockData(turn(data, one.getValue().getFlips()));
	    used++;
	}
	if (lacking)
	    CMILC.info(mirror.class, player, "noBlocks");
	// The action bar reports how many copies were made, for example 3 after three copies. Nothing
	// is sent when none were made.
	if (used > 0)
	    CMIActionBar.send(player, CMILC.getIM(mirror.class, "used", "[blocks]", used));
    }

    /**
     * Same MONITOR rule as onPlace. Breaks out of range are ignored with no message, unlike
     * placements.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
	Player player = event.getPlayer();
	CMIBlockMirroring m = mirrors.get(player.getUniqueId());
	if (m == null || m.isPaused() || !m.inRange(event.getBlock().getLocation()))
	    return;
	// The type is read while the event runs, before the block turns to air, so copies can be
	// matched against it later.
	Material type = event.getBlock().getType();
	// Uses plain points without flips, because only the material is compared and a copy's facing
	// does not matter. Copies are set straight to air, with no drops and no items given back.
	m.getPointsAsync(event.getBlock().getLocation().toVector()).thenAccept(points -> CMIScheduler.runTask(plugin, () -> {
	    for (Vector one : points) {
		Block target = player.getWorld().getBlockAt(one.getBlockX(), one.getBlockY(), one.getBlockZ());
		if (target.getType() == type)
		    target.setType(Material.AIR);
	    }
	}));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
	removeMirroring(event.getPlayer());
    }

    /**
     * The horizontal facings in clockwise order: a step of +1 turns 90 degrees clockwise, +2 turns
     * half way, and +3 (one back) turns counter-clockwise.
     */
    private static final String[] AROUND = { "north", "east", "south", "west" };

    /** The block turned and flipped: its facing, axis and upper/lower half. */
    private static BlockData turn(BlockData data, List<CMIBlock.FlipDirection> flips) {
	// Works on the block state text. For example, minecraft:oak_stairs[facing=north,half=bottom]
	// becomes minecraft:oak_stairs[facing=east,half=bottom] under ROTATE_90_CW.
	String text = data.getAsString();
	int open = text.indexOf('[');
	// Blocks without states, and copies without flips, keep the data as it is.
	if (open < 0 || flips.isEmpty())
	    return data;
	StringBuilder states = new StringBuilder();
	// Takes the text between '[' and the closing ']' at the end and handles each key=value pair on
	// its own. The flips run in list order, each working on the result of the one before.
	for (String kv : text.substring(open + 1, text.length() - 1).split(",")) {
	    String[] p = kv.split("=", 2);
	    String value = p.length > 1 ? p[1] : "";
	    for (CMIBlock.FlipDirection flip : flips)
		value = turn(p[0], value, flip);
	    states.append(states.length() == 0 ? "" : ",").append(p[0]).append('=').append(value);
	}
	// If the rebuilt text is not a valid state, createBlockData throws IllegalArgumentException
	// and the copy keeps the unturned data.
	try {
	    return Bukkit.createBlockData(text.substring(0, open) + "[" + states + "]");
	} catch (IllegalArgumentException e) {
	    return data;
	}
    }

    private static String turn(String key, String value, CMIBlock.FlipDirection flip) {
	// i is the value's place in AROUND, or -1 for up, down or any value that is not a horizontal
	// facing.
	int i = java.util.Arrays.asList(AROUND).indexOf(value);
	switch (key) {
	case "facing":
	    // A vertical flip only swaps up and down and leaves horizontal facings as they are.
	    if (flip == CMIBlock.FlipDirection.UP_DOWN)
		return value.equals("up") ? "down" : value.equals("down") ? "up" : value;
	    if (i < 0)
		return value;
	    switch (flip) {
	    case ROTATE_90_CW:
		return AROUND[(i + 1) % 4];
	    case ROTATE_90_CCW:
		return AROUND[(i + 3) % 4];
	    case ROTATE_180:
		return AROUND[(i + 2) % 4];
	    case NORTH_SOUTH:
		// NORTH_SOUTH swaps north (0) and south (2) and leaves east and west; WEST_EAST does the
		// same for the odd indices.
		return i % 2 == 0 ? AROUND[(i + 2) % 4] : value;
	    case WEST_EAST:
		return i % 2 == 1 ? AROUND[(i + 2) % 4] : value;
	    default:
		return value;
	    }
	case "axis":
	    // A quarter turn swaps the x and z axes. The y axis, and every other flip, leave the value
	    // as it is.
	    if (flip == CMIBlock.FlipDirection.ROTATE_90_CW || flip == CMIBlock.FlipDirection.ROTATE_90_CCW)
		return value.equals("x") ? "z" : value.equals("z") ? "x" : value;
	    return value;
	case "half":
	// Under a vertical flip, half and type swap top and bottom; any other value, such as double,
	// stays.
	case "type":
	    if (flip == CMIBlock.FlipDirection.UP_DOWN)
		return value.equals("top") ? "bottom" : value.equals("bottom") ? "top" : value;
	    return value;
	default:
	    return value;
	}
    }
}
