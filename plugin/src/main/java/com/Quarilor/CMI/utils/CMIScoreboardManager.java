/*
 * Sends a per-player sidebar scoreboard straight to the client through reflected server-internal
 * classes, without placing it on any server-side scoreboard. checkForUpdates fills a 15-slot line
 * map from the player's previous map. setScoreBoard turns that map into objective and score
 * packets, and removeScoreBoard sends only the removal packet for the same objective name. Packets
 * go out over each player's connection, found by reflection, and failures print stack traces
 * instead of throwing. The only state shared across calls is the per-player last-lines map keyed
 * by UUID.
 */
package com.Quarilor.CMI.utils;

import com.Quarilor.CMI.CMI;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class CMIScoreboardManager {
    /**
     * Objective name shared by set and remove; removal works only because both build an objective
     * with this same name.
     */
    private final String objName = "CMIScoreboard";

    public void removeScoreBoard(Player p) {
	try {
	    // A throwaway scoreboard is built just to get an objective object; the client matches
	    // objectives by name, so this need not be the instance that was shown.
	    Object sb = getNMSClass("Scoreboard").getConstructor().newInstance();
	    Method m = sb.getClass().getMethod("registerObjective", String.class, getNMSClass("IScoreboardCriteria"));
	    Object criteria = getNMSClass("ScoreboardBaseCriteria").getConstructor(String.class).newInstance("dummy");
	    Object so = m.invoke(sb, objName, criteria);
	    // Mode 1 of the objective packet tells the client to remove the objective.
	    sendPacket(p, getNMSClass("PacketPlayOutScoreboardObjective").getConstructor(so.getClass(), int.class).newInstance(so, 1));
	} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException
	    | InvocationTargetException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Last completed line map per player UUID; nothing here ever removes an entry.
     */
    private HashMap<UUID, HashMap<Integer, String>> oldLines = new HashMap<>();

    /**
     * Fills each of slots 0 to 14 that the caller left null, taking the previous map's value or
     * else "". It changes the caller's own map, stores it and returns it. For example, a first
     * call with {0:"A"} sets slots 1 to 14 to "", and a later call with {3:"B"} keeps slot 0 as
     * "A".
     */
    public HashMap<Integer, String> checkForUpdates(Player p, HashMap<Integer, String> line) {

	HashMap<Integer, String> oldMap = oldLines.get(p.getUniqueId());

	if (oldMap == null) {
	    for (int i = 0; i < 15; i++) {

		String tt = line.get(i);
		if (tt == null)
		    line.put(i, "");
	    }
	    // The same map object is stored, so later changes the caller makes to it also change the
	    // remembered lines.
	    oldLines.put(p.getUniqueId(), line);
	    return line;
	}

	for (int i = 0; i < 15; i++) {

	    String oldLine = oldMap.get(i);
	    String newLine = line.get(i);
	    if (newLine == null) {
		if (oldLine != null)
		    line.put(i, oldLine);
		else
		    line.put(i, "");
	    }

	}

	oldLines.put(p.getUniqueId(), line);

	return line;
    }

    boolean update = false;

    public void setScoreBoard(Player p, String sTitle, HashMap<Integer, String> line) {
	try {
	    Object sb = getNMSClass("Scoreboard").getConstructor().newInstance();
	    Method m = sb.getClass().getMethod("registerObjective", String.class, getNMSClass("IScoreboardCriteria"));
	    Object criteria = getNMSClass("ScoreboardBaseCriteria").getConstructor(String.class).newInstance("dummy");
	    Object so = m.invoke(sb, objName, criteria);

	    so.getClass().getMethod("setDisplayName", String.class).invoke(so, ChatColor.translateAlternateColorCodes('&', sTitle));

	    List<Object> packets = new ArrayList<>();

	    // Each of the 15 slots gets a score, so the map should hold every key from 0 to 14, as
	    // checkForUpdates ensures.
	    for (int i = 0; i < 15; i++) {
		Constructor<?> pf = getNMSClass("ScoreboardScore").getConstructor(getNMSClass("Scoreboard"), getNMSClass("ScoreboardObjective"), String.class);
		String text = line.get(i);
		text = ChatColor.translateAlternateColorCodes('&', text);
		Object playerScore = pf.newInstance(sb, so, text);
		// Score 15 - i gives slot 0 a score of 15 and slot 14 a score of 1; the sidebar sorts high
		// to low, so slot 0 shows at the top.
		playerScore.getClass().getMethod("setScore", int.class).invoke(playerScore, 15 - i);
		packets.add(getNMSClass("PacketPlayOutScoreboardScore").getConstructor(getNMSClass("ScoreboardScore")).newInstance(playerScore));
	    }

	    Object removePacket = getNMSClass("PacketPlayOutScoreboardObjective").getConstructor(so.getClass(), int.class).newInstance(so, 1);
	    Object createPacket = getNMSClass("PacketPlayOutScoreboardObjective").getConstructor(so.getClass(), int.class).newInstance(so, 0);
	    Object objectivePacket = getNMSClass("PacketPlayOutScoreboardDisplayObjective").getConstructor(int.class, getNMSClass("ScoreboardObjective")).newInstance(1, so);

	    // Removing and then creating resets any objective of this name already on the client
	    // before the scores arrive; the display packet goes last, and slot 1 is the sidebar.
	    sendPacket(p, removePacket);
	    sendPacket(p, createPacket);
	    sendPackets(p, packets);
	    sendPacket(p, objectivePacket);
	} catch (ClassNotFoundException | NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException
	    | InvocationTargetException e) {
	    e.printStackTrace();
	}
    }

    private static void sendPackets(Player p, List<Object> packets) {
	try {
	    // The sendPacket method is looked up once and reused for every packet in the list.
	    Method m = getNMSClass("PlayerConnection").getMethod("sendPacket", getNMSClass("Packet"));
	    Object con = getConnection(p);
	    for (Object pac : packets) {
		m.invoke(con, pac);
	    }
	} catch (NoSuchMethodException | SecurityException | ClassNotFoundException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
	    | NoSuchFieldException e) {
	    e.printStackTrace();
	}
    }

    private static void sendPacket(Player p, Object packet) {
	try {
	    Method m = getNMSClass("PlayerConnection").getMethod("sendPacket", getNMSClass("Packet"));
	    m.invoke(getConnection(p), packet);
	} catch (NoSuchMethodException | SecurityException | ClassNotFoundException | IllegalAccessException | IllegalArgumentException | InvocationTargetException
	    | NoSuchFieldException e) {
	    e.printStackTrace();
	}
    }

    private static Class<?> getNMSClass(String nmsClass) throws ClassNotFoundException {
	// Server internals sit in a package named by the running version string, so the lookup follows
	// the version check manager.
	String name = "net.minecraft.server." + CMI.getInstance().getVersionCheckManager().getVersion() + "." + nmsClass;
	return Class.forName(name);
    }

    /**
     * getHandle gives the server's internal player, whose public playerConnection field carries
     * outgoing packets.
     */
    private static Object getConnection(Player player) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
	Method getHandle = player.getClass().getMethod("getHandle", new Class[0]);
	Object nmsPlayer = getHandle.invoke(player, new Object[0]);
	Field conField = nmsPlayer.getClass().getField("playerConnection");
	return conField.get(nmsPlayer);
    }

}
