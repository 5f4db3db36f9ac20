/*
 * Carries the player and the closed gui to listeners; it has no cancel flag or setters, so
 * listeners can only read it. Bukkit finds listeners through the static getHandlerList, which
 * shares one list with getHandlers.
 */
package com.Quarilor.CMI.events;

import net.Quarilor.CMILib.GUI.CMIGui;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a player closes one of the plug-in's window screens.
 */
public class CMIGUICloseEvent extends Event {

    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final CMIGui gui;

    public CMIGUICloseEvent(Player player, CMIGui gui) {
	this.player = player;
	this.gui = gui;
    }

    public Player getPlayer() {
	return player;
    }

    public CMIGui getGui() {
	return gui;
    }

    @Override
    public HandlerList getHandlers() {
	return handlers;
    }

    public static HandlerList getHandlerList() {
	return handlers;
    }
}
