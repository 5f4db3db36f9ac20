package com.Quarilor.CMI.Modules.InteractiveCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;

/**
 * An interactive command: commands run when a player uses one of its blocks or entities. It may
 * also hold the lines its signs show, and be public (usable by everyone).
 */
public class CMIInteractiveCommand {

    private final String name;
    private final List<Location> locations = new ArrayList<>();
    private final List<UUID> uuids = new ArrayList<>();
    private List<String> commands = new ArrayList<>();
    private List<String> signLines = new ArrayList<>();
    private boolean isPublic = false;

    public CMIInteractiveCommand(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The blocks, as a list that can be changed in place.
     */
    public List<Location> getLocList() {
        return locations;
    }

    public void addLoc(Location loc) {
        if (loc != null)
            locations.add(loc);
    }

    public List<UUID> getUUIDList() {
        return uuids;
    }

    public List<String> getUUIDStringList() {
        List<String> list = new ArrayList<>();
        for (UUID one : uuids)
            list.add(one.toString());
        return list;
    }

    public void addUUID(UUID uuid) {
        if (uuid != null && !uuids.contains(uuid))
            uuids.add(uuid);
    }

    public List<String> getCommands() {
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

    public boolean isPublic() {
        return isPublic;
    }

    public void setPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }
}
