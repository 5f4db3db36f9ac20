/*
 * Tells listeners that a player's hover over a hologram has ended. Unlike the start event, it
 * carries no intersection point. One static HandlerList serves both getHandlers() and
 * getHandlerList(), as Bukkit event registration requires.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired (off the main thread) when a player stops hovering over an interactable hologram. */
public final class CMIHologramStopHoverEvent_v2 extends Event {

    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final CMIHologramBase_v2 hologram;

    public CMIHologramStopHoverEvent_v2(Player who, CMIHologramBase_v2 hologram) {
        // Asynchronous flag, so Bukkit refuses to call this event on the main thread.
        super(true);
        this.player = who;
        this.hologram = hologram;
    }

    public Player getPlayer() {
        return player;
    }

    public CMIHologramBase_v2 getHologram() {
        return hologram;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
