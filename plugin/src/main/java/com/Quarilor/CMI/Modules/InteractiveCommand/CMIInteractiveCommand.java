package com.Quarilor.CMI.Modules.InteractiveCommand;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;

import com.Quarilor.CMI.CMI;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMILocation;

/**
 * An interactive command: commands run when a player uses one of its blocks or entities. It may
 * also hold the lines its signs show, be public (usable by everyone), ask for a permission to place
 * its sign, and cancel the use it answers.
 */
public class CMIInteractiveCommand {

    /** The Citizens NPC behind a bound entity (both null for a plain entity). */
    public static class NPCRef {
	private final UUID npcUUID;
	private final Integer npcId;

	public NPCRef(UUID npcUUID, Integer npcId) {
	    this.npcUUID = npcUUID;
	    this.npcId = npcId;
	}

	public UUID getNpcUUID() {
	    return npcUUID;
	}

	public Integer getNpcId() {
	    return npcId;
	}
    }

    private final String name;
    private final List<CMILocation> locations = new ArrayList<>();
    private final Map<UUID, NPCRef> entities = new LinkedHashMap<>();
    private List<String> commands = new ArrayList<>();
    private List<String> signLines = new ArrayList<>();
    private boolean isPublic = false;
    private boolean signRequiresPerm = false;
    private boolean cancelInteraction = false;

    public CMIInteractiveCommand(String name) {
	this.name = name;
    }

    public String getName() {
	return name;
    }

    /**
     * The blocks, as a list that can be changed in place.
     */
    public List<CMILocation> getLocList() {
	return locations;
    }

    public void addLoc(Location loc) {
	if (loc != null)
	    locations.add(loc instanceof CMILocation ? (CMILocation) loc : new CMILocation(loc));
    }

    /** Bound entities, in the order they were added, with their NPC data. */
    public Map<UUID, NPCRef> getUUIDMap() {
	return entities;
    }

    public List<UUID> getUUIDList() {
	return new ArrayList<>(entities.keySet());
    }

    public List<String> getUUIDStringList() {
	List<String> list = new ArrayList<>();
	for (UUID one : entities.keySet())
	    list.add(one.toString());
	return list;
    }

    public void addUUID(UUID uuid) {
	addUUID(uuid, null, null);
    }

    public void addUUID(UUID uuid, UUID npcUUID, Integer npcId) {
	if (uuid != null)
	    entities.put(uuid, new NPCRef(npcUUID, npcId));
    }

    /** Unbinds the entity, here and in the manager's entity index. */
    public void removeEntity(UUID uuid) {
	if (uuid == null || entities.remove(uuid) == null)
	    return;
	InteractiveCommandManager manager = CMI.getInstance().getInteractiveCommandManager();
	if (manager.getByUUID(uuid) == this)
	    manager.entMap.remove(uuid);
    }

    public List<String> getCommands() {
	return commands;
    }

    /** The stored command lines, as a list that can be changed in place. */
    public List<String> getCommandsOriginal() {
	return commands;
    }

    public void setCommands(List<String> commands) {
	this.commands = commands == null ? new ArrayList<>() : new ArrayList<>(commands);
    }

    public boolean containsSigntext() {
	for (String one : signLines) {
	    if (one != null && !one.isEmpty())
		return true;
	}
	return false;
    }

    public List<String> getSignLines() {
	return signLines;
    }

    public void setSignLines(List<String> signLines) {
	this.signLines = signLines == null ? new ArrayList<>() : new ArrayList<>(signLines);
    }

    /** Writes the sign lines (colours translated, at most four) onto the sign at this block. */
    public void updateSignText(Block block) {
	if (block == null || !(block.getState() instanceof Sign))
	    return;
	Sign sign = (Sign) block.getState();
	for (int i = 0; i < 4; i++)
	    sign.setLine(i, i < signLines.size() && signLines.get(i) != null ? CMIChatColor.translate(signLines.get(i)) : "");
	sign.update();
    }

    public boolean isPublic() {
	return isPublic;
    }

    public void setPublic(boolean isPublic) {
	this.isPublic = isPublic;
    }

    public boolean isSignRequiresPerm() {
	return signRequiresPerm;
    }

    public void setSignRequiresPerm(boolean signRequiresPerm) {
	this.signRequiresPerm = signRequiresPerm;
    }

    /** Whether the use of the block or entity is cancelled after the commands run. */
    public boolean isCancelInteraction() {
	return cancelInteraction;
    }

    public void setCancelInteraction(boolean cancelInteraction) {
	this.cancelInteraction = cancelInteraction;
    }
}
