/*
 * Keeps interactive commands in memory under three indexes and writes them to
 * interactiveCommands.yml in the plugin data folder. map groups commands by world name and then
 * chunk key for block lookups, entMap points each entity UUID at its command, and nameMap holds
 * every command under its lowercased name, which getFullList and saving walk. load reads each YAML
 * section into a command and feeds it through addInteractiveCommand, which fills the indexes and
 * requests a save. save only schedules a delayed forceSave, so repeated changes within that delay
 * are written once.
 */
package com.Quarilor.CMI.Modules.InteractiveCommand;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Modules.Portals.CuboidArea.ChunkRef;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;

public class InteractiveCommandManager {
    CMI plugin;

    public InteractiveCommandManager(CMI plugin) {
	this.plugin = plugin;
    }

    /**
     * Maps world name to chunk key to the commands with a block in that chunk; lookups narrow to a
     * chunk here before comparing exact block coordinates.
     */
    HashMap<String, Map<ChunkRef, Set<CMIInteractiveCommand>>> map = new HashMap<String, Map<ChunkRef, Set<CMIInteractiveCommand>>>();

    HashMap<UUID, CMIInteractiveCommand> entMap = new HashMap<UUID, CMIInteractiveCommand>();

    /**
     * Keys are lowercased, so name lookups ignore case, and two names that differ only in case
     * replace each other.
     */
    HashMap<String, CMIInteractiveCommand> nameMap = new HashMap<String, CMIInteractiveCommand>();

    /**
     * Scans every entity each world currently lists, so the cost grows with entity count; returns
     * null when none has the id.
     */
    public Entity getEntityByUUID(UUID id) {
	for (World w : Bukkit.getWorlds()) {
	    for (Entity one : w.getEntities()) {
		if (one.getUniqueId().equals(id))
		    return one;
	    }
	}
	return null;
    }

    public void deleteIC(CMIInteractiveCommand cmd) {
	nameMap.remove(cmd.getName().toLowerCase());
	clearLocationsFromIC(cmd);
    }

    /**
     * Drops the command from every chunk set and removes each of its entity UUIDs; empty sets and
     * world maps stay in place.
     */
    public void clearLocationsFromIC(CMIInteractiveCommand cmd) {
	Iterator<Entry<String, Map<ChunkRef, Set<CMIInteractiveCommand>>>> it = map.entrySet().iterator();
	while (it.hasNext()) {
	    for (Entry<ChunkRef, Set<CMIInteractiveCommand>> a : it.next().getValue().entrySet()) {
		a.getValue().remove(cmd);
	    }
	}
	for (UUID one : cmd.getUUIDList()) {
	    entMap.remove(one);
	}
    }

    /**
     * Air blocks are skipped and not indexed, with a console warning only for non-public commands,
     * though they stay in the command's location list. Missing world and chunk entries are created
     * on the way, and the method ends with a delayed save.
     */
    public CMIInteractiveCommand addInteractiveCommand(CMIInteractiveCommand cmd) {
	if (!cmd.getLocList().isEmpty()) {
	    for (Location loc : cmd.getLocList()) {

		if (loc.getBlock() == null || loc.getBlock().getType().equals(Material.AIR)) {
		    if (!cmd.isPublic())
			plugin.consoleMessage("&cCant add interactive command for air type block (" + cmd.getName() + ")");
		    continue;
		}
		Map<ChunkRef, Set<CMIInteractiveCommand>> m = map.get(loc.getWorld().getName());
		if (m == null)
		    m = new HashMap<ChunkRef, Set<CMIInteractiveCommand>>();
		ChunkRef cr = new ChunkRef(loc);
		Set<CMIInteractiveCommand> tempSet = m.get(cr);
		if (tempSet == null) {
		    tempSet = new HashSet<CMIInteractiveCommand>();
		}
		tempSet.add(cmd);
		m.put(cr, tempSet);
		map.put(loc.getWorld().getName(), m);
	    }
	}

	if (!cmd.getUUIDList().isEmpty()) {
	    for (UUID uuid : cmd.getUUIDList()) {
		entMap.put(uuid, cmd);
	    }
	}

	nameMap.put(cmd.getName().toLowerCase(), cmd);

	save();

	return cmd;
    }

    /**
     * Indexes the command at one more block (already in its location list); saves when asked.
     */
    public CMIInteractiveCommand addInteractiveCommand(CMIInteractiveCommand cmd, boolean save, Location loc) {
	// Unlike the other overload, there is no air check here. A location without a world is skipped
	// for indexing, but the name is still registered.
	if (loc != null && loc.getWorld() != null)
	    map.computeIfAbsent(loc.getWorld().getName(), k -> new HashMap<ChunkRef, Set<CMIInteractiveCommand>>()).computeIfAbsent(new ChunkRef(loc), k -> new HashSet<CMIInteractiveCommand>()).add(cmd);
	nameMap.put(cmd.getName().toLowerCase(), cmd);
	if (save)
	    save();
	return cmd;
    }

    /**
     * Indexes the command at one more entity (already in its entity list).
     */
    public void addEntity(UUID uuid, CMIInteractiveCommand cmd) {
	entMap.put(uuid, cmd);
    }

    /**
     * Every command, the one with a block or entity nearest to the location first; commands with
     * nothing in that world come last, by name.
     */
    public Set<CMIInteractiveCommand> getSortedByDistance(Location loc) {
	Map<CMIInteractiveCommand, Double> distance = new HashMap<CMIInteractiveCommand, Double>();
	for (CMIInteractiveCommand one : getFullList()) {
	    // Commands with no blocks or found entities keep Double.MAX_VALUE and tie. Ties fall back
	    // to a case-insensitive name order, so distances 3.0, 3.0 and 7.5 put the two 3.0 entries
	    // in name order.
	    double closest = Double.MAX_VALUE;
	    for (Location oneL : one.getLocList())
		closest = Math.min(closest, net.Quarilor.CMILib.Container.CMILocation.getDistance(loc, oneL));
	    for (UUID uuid : one.getUUIDList()) {
		Entity ent = getEntityByUUID(uuid);
		if (ent != null)
		    closest = Math.min(closest, net.Quarilor.CMILib.Container.CMILocation.getDistance(loc, ent.getLocation()));
	    }
	    distance.put(one, closest);
	}
	List<CMIInteractiveCommand> sorted = new ArrayList<CMIInteractiveCommand>(distance.keySet());
	sorted.sort((a, b) -> distance.get(a).equals(distance.get(b)) ? a.getName().compareToIgnoreCase(b.getName()) : Double.compare(distance.get(a), distance.get(b)));
	return new java.util.LinkedHashSet<CMIInteractiveCommand>(sorted);
    }

    /**
     * Built fresh from nameMap on each call, so callers can change it without touching the
     * indexes.
     */
    public Set<CMIInteractiveCommand> getFullList() {
	Set<CMIInteractiveCommand> cr = new HashSet<CMIInteractiveCommand>();
	for (Entry<String, CMIInteractiveCommand> one : nameMap.entrySet()) {
	    cr.add(one.getValue());
	}
	return cr;
    }

    public CMIInteractiveCommand getByUUID(UUID uuid) {
	return entMap.get(uuid);
    }

    public CMIInteractiveCommand getByName(String name) {
	return nameMap.get(name.toLowerCase());
    }

    /**
     * For each command indexed in the location's chunk, removes the first entry in its location
     * list that matches the block coordinates; the chunk index and nameMap are left unchanged.
     */
    public CMIInteractiveCommand removeLoc(Location loc) {

	if (loc == null)
	    return null;
	World w = loc.getWorld();

	if (w == null)
	    return null;
	String wN = w.getName();

	if (wN == null)
	    return null;

	ChunkRef cr = new ChunkRef(loc);

	if (!map.containsKey(wN))
	    return null;

	Map<ChunkRef, Set<CMIInteractiveCommand>> ms = map.get(wN);

	if (ms.containsKey(cr)) {
	    Set<CMIInteractiveCommand> mcr = ms.get(cr);
	    // Breaking right after the remove stops iteration over the list that was just changed.
	    for (CMIInteractiveCommand one : mcr) {
		if (one == null)
		    continue;
		for (Location oneL : one.getLocList()) {
		    if (oneL.getBlockX() == loc.getBlockX() && oneL.getBlockY() == loc.getBlockY() && oneL.getBlockZ() == loc.getBlockZ()) {
			one.getLocList().remove(oneL);
			break;
		    }
		}
	    }
	} else
	    return null;

	return null;
    }

    public CMIInteractiveCommand getByLoc(Location loc) {
	if (loc == null)
	    return null;
	World w = loc.getWorld();

	if (w == null)
	    return null;
	String wN = w.getName();

	if (wN == null)
	    return null;

	ChunkRef cr = new ChunkRef(loc);

	if (!map.containsKey(wN))
	    return null;

	Map<ChunkRef, Set<CMIInteractiveCommand>> ms = map.get(wN);

	// A chunk holds many blocks, so a chunk match is not enough; the first command whose list has
	// the same block X, Y and Z is returned.
	if (ms.containsKey(cr)) {
	    Set<CMIInteractiveCommand> mcr = ms.get(cr);
	    for (CMIInteractiveCommand one : mcr) {
		if (one == null)
		    continue;
		for (Location oneL : one.getLocList()) {
		    if (oneL.getBlockX() == loc.getBlockX() && oneL.getBlockY() == loc.getBlockY() && oneL.getBlockZ() == loc.getBlockZ())
			return one;
		}
	    }
	} else
	    return null;

	return null;
    }

    /**
     * -1 means no save is pending; otherwise it holds the task id the Bukkit scheduler returned.
     */
    private int saveId = -1;

    public void save() {
	if (saveId == -1) {
			// The delay is 60 ticks, about three seconds at 20 ticks per second. The task resets
			// saveId after writing, so the next change can schedule a new save.
			saveId = Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
			    @Override
			    public void run() {
				forceSave();
				saveId = -1;
			    }
			}, 60L);
	}
    }

    public void forceSave() {
	File sFile = new File(plugin.getDataFolder(), "interactiveCommands.yml");
	if (!sFile.exists()) {
	    try {
		sFile.createNewFile();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}
	// Clears every top-level key first, so commands deleted from memory also drop out of the file.
	YamlConfiguration cfg = YamlConfiguration.loadConfiguration(sFile);
	for (String one : cfg.getKeys(false)) {
	    cfg.set(one, null);
	}

	for (CMIInteractiveCommand one : getFullList()) {
	    try {
		String section = one.getName();
		if (cfg.isConfigurationSection(section)) {
		    cfg.set(section, null);
		}

		// Empty lists and false flags are stored as null, which removes the key; load then leaves
		// those settings unset.
		cfg.set(section + ".Location", one.getLocList().isEmpty() ? null : new ArrayList<Location>(one.getLocList()));
		cfg.set(section + ".UUID", one.getUUIDList().isEmpty() ? null : one.getUUIDStringList());
		cfg.set(section + ".Commands", one.getCommands());
		if (one.containsSigntext())
		    cfg.set(section + ".SignLines", one.getSignLines());
		else
		    cfg.set(section + ".SignLines", null);
		if (one.isPublic())
		    cfg.set(section + ".Public", true);
		else
		    cfg.set(section + ".Public", null);
		cfg.set(section + ".CancelInteraction", one.isCancelInteraction() ? true : null);
		cfg.set(section + ".SignRequiresPerm", one.isSignRequiresPerm() ? true : null);


	    } catch (Exception e) {
		// A failure while writing one command is printed, and the other commands are still
		// written.
		e.printStackTrace();
	    }
	}
	try {
	    cfg.save(sFile);
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    @SuppressWarnings("unchecked")
    public void load() {
	Long start = System.currentTimeMillis();
	File sFile = new File(plugin.getDataFolder(), "interactiveCommands.yml");
	if (!sFile.exists()) {
	    try {
		sFile.createNewFile();
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	    return;
	}

	YamlConfiguration cfg = null;
	try {
	    cfg = YamlConfiguration.loadConfiguration(sFile);
	} catch (Exception e) {
	    e.printStackTrace();
	    return;
	}

	if (cfg.getKeys(false).isEmpty())
	    return;

	map.clear();
	// Each top-level key is a command name. A section that fails to parse is reported and skipped,
	// while a bad single location or UUID is printed and the rest of that section is kept.
	for (Entry<String, Object> one : cfg.getValues(false).entrySet()) {
	    CMIInteractiveCommand cmd = new CMIInteractiveCommand(one.getKey());
	    try {
		Map<String, Object> list = cfg.getConfigurationSection(one.getKey()).getValues(false);
		if (list.containsKey("Location")) {
		    for (Location oneL : (List<Location>) list.get("Location")) {
			try {
			    cmd.addLoc(oneL);
			} catch (Exception e) {
			    e.printStackTrace();
			}
		    }
		}
		if (list.containsKey("UUID")) {
		    for (String oneL : (List<String>) list.get("UUID")) {
			try {
			    cmd.addUUID(UUID.fromString(oneL));
			} catch (Exception e) {
			    e.printStackTrace();
			}
		    }
		}

		if (list.containsKey("Commands")) {
		    cmd.setCommands((List<String>) list.get("Commands"));
		}
		if (list.containsKey("SignLines")) {
		    cmd.setSignLines((List<String>) list.get("SignLines"));
		}

		if (list.containsKey("Public")) {
		    // The value is cast to Boolean, so a non-boolean value throws and the catch below
		    // skips the whole section.
		    cmd.setPublic((Boolean) list.get("Public"));
		}
		if (list.containsKey("CancelInteraction"))
		    cmd.setCancelInteraction((Boolean) list.get("CancelInteraction"));
		if (list.containsKey("SignRequiresPerm"))
		    cmd.setSignRequiresPerm((Boolean) list.get("SignRequiresPerm"));
	    } catch (Exception nfe) {
		Bukkit.getConsoleSender().sendMessage("Cant load interactive block (" + one.getKey() + ")");
		nfe.printStackTrace();
		continue;
	    }

	    // Each loaded command requests a save, but the pending-task check in save collapses these
	    // requests into one write.
	    addInteractiveCommand(cmd);

	}
	plugin.consoleMessage("Loaded (" + (map.size() + entMap.size()) + ") interactive commands into memory. Took &6" + (System.currentTimeMillis() - start) + "ms");
    }

    public int getSaveId() {
	return saveId;
    }
}
