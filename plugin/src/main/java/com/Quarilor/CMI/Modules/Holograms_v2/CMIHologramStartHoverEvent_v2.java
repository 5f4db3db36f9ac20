/*
 * Carries the player, the hologram and the point where the view ray meets it to listeners when
 * hovering begins. It follows Bukkit's event pattern: one static HandlerList is shared by every
 * instance. getHandlers() returns it, and so does the static getHandlerList() that Bukkit looks up
 * when listeners register.
 */
package com.Quarilor.CMI.Modules.Holograms_v2;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired (off the main thread) when a player starts hovering over an interactable hologram. */
public final class CMIHologramStartHoverEvent_v2 extends Event {

    private static final HandlerList handlers = new HandlerList();
    private final Player player;
    private final CMIHologramBase_v2 hologram;
    private final CMIPlaneIntersection_v2 pos;

    public CMIHologramStartHoverEvent_v2(Player who, CMIHologramBase_v2 hologram, CMIPlaneIntersection_v2 pos) {
        // True marks the event asynchronous, and Bukkit rejects calling such an event from the
        // main server thread.
        super(true);
        this.player = who;
        this.hologram = hologram;
        this.pos = pos;
    }

    public Player getPlayer() {
        return player;
    }

    public CMIHologramBase_v2 getHologram() {
        return hologram;
    }

    /** Where the player's view meets the hologram. */
    public CMIPlaneIntersection_v2 getPos() {
        return pos;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
