/*
 * Keeps a static registry of advancements keyed by their ID key, a frame type enum read from text,
 * and a helper that shows a toast by dispatching a console command.
 */
package com.Quarilor.CMI.Modules.Advancements;

import com.Quarilor.CMI.CMI;
import com.google.gson.JsonObject;

import java.util.HashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class AdvancementManager {

    static HashMap<String, CMIAdvancement> map = new HashMap<String, CMIAdvancement>();

    public enum FrameType {
	TASK("task"), GOAL("goal"), CHALLENGE("challenge");

	private String name;

	private FrameType(String nm) {
	    name = nm;
	}

	/**
	 * Matches case-insensitively against the lower-case names; unknown or null input gives TASK.
	 */
	public static FrameType getFromString(String type) {
	    try {
		for (FrameType one : values()) {
		    if (one.name.equalsIgnoreCase(type))
			return one;
		}
	    } catch (EnumConstantNotPresentException c) {
	    }
	    return FrameType.TASK;
	}

	public String toString() {
	    return name;
	}
    };

    /**
     * Joins the parts with no separator before the lookup, so getOld("a", "b") and getOld("ab")
     * find the same entry.
     */
    public static CMIAdvancement getOld(String...string) {
	String uniq = "";
	for (String one : string) {
	    uniq += one;
	}
	return map.get(uniq);
    }

    public static void add(CMIAdvancement adv) {
	// A second advancement with the same key replaces the first.
	map.put(adv.getId().getKey(), adv);
    }

    public static void sendToast(Player player, String toast) {
	// Runs the plugin's toast command as the console, with the player's name and the toast text
	// appended after single spaces.
	Bukkit.dispatchCommand(Bukkit.getConsoleSender(), CMI.getInstance().getCommandManager().getLabel() + " toast " + player.getName() + " " + toast);
    }

    /**
     * Being an inner, non-static class, a Condition can only be created through an
     * AdvancementManager instance.
     */
    public class Condition {
	protected String name;
	protected JsonObject set;
	
	public Condition(String name, JsonObject set) {
	    this.name = name;
	    this.set = set;
	    
	}
	
	
    }

    public class ConditionBuilder {

	private String name;
	private JsonObject set;

	ConditionBuilder() {
	    
	}

	public Condition build() {
	    return new Condition(name, set);
	}

    }
}
