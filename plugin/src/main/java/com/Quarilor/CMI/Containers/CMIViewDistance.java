package com.Quarilor.CMI.Containers;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * View distance (chunks sent to players) and simulation distance (chunks where the world ticks):
 * for the whole server (every world), one world or one player. Values are kept within 2 and 32;
 * -1 resets: a world to the server's setting, a player to the world's.
 */
public class CMIViewDistance {

    private static int clamp(int value) {
	return Math.max(2, Math.min(32, value));
    }

    public static int getView() {
	return Bukkit.getViewDistance();
    }

    public static int getSimulation() {
	return Bukkit.getSimulationDistance();
    }

    public static int getView(World world) {
	return world.getViewDistance();
    }

    public static int getSimulation(World world) {
	return world.getSimulationDistance();
    }

    public static int getView(Player player) {
	return player.getViewDistance();
    }

    public static int getSimulation(Player player) {
	return player.getSimulationDistance();
    }

    /** Sets the view distance of every world. */
    public static void setView(int range) {
	for (World one : Bukkit.getWorlds())
	    setView(one, range);
    }

    /** Sets the simulation distance of every world. */
    public static void setSimulation(int range) {
	for (World one : Bukkit.getWorlds())
	    setSimulation(one, range);
    }

    public static void setView(World world, int range) {
	world.setViewDistance(range == -1 ? Bukkit.getViewDistance() : clamp(range));
    }

    public static void setSimulation(World world, int range) {
	world.setSimulationDistance(range == -1 ? Bukkit.getSimulationDistance() : clamp(range));
    }

    public static void setView(Player player, int range) {
	player.setViewDistance(range == -1 ? -1 : clamp(range));
    }

    public static void setSimulation(Player player, int range) {
	player.setSimulationDistance(range == -1 ? -1 : clamp(range));
    }
}
