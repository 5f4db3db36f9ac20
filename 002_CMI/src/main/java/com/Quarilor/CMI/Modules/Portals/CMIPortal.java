package com.Quarilor.CMI.Modules.Portals;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Particle;

/**
 * A portal: an area that moves a player who walks in to its destination and/or runs its
 * commands for the player. It can show its edges with particles.
 */
public class CMIPortal {

    private final String name;
    private final CuboidArea area;
    private Location destination = null;
    private List<String> commands = new ArrayList<>();
    private Particle particle = null;

    public CMIPortal(String name, CuboidArea area) {
        this.name = name;
        this.area = area;
    }

    public String getName() {
        return name;
    }

    public CuboidArea getArea() {
        return area;
    }

    public Location getDestination() {
        return destination;
    }

    public void setDestination(Location destination) {
        this.destination = destination;
    }

    public List<String> getCommands() {
        return commands;
    }

    public void setCommands(List<String> commands) {
        this.commands = commands;
    }

    /**
     * The particle its edges are shown with, null to show nothing.
     */
    public Particle getParticle() {
        return particle;
    }

    public void setParticle(Particle particle) {
        this.particle = particle;
    }
}
