// Stand-in for the game server API (org.bukkit.event.player): a player moves.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

public class PlayerMoveEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private boolean cancel = false;
    private Location from;
    private Location to;

    public PlayerMoveEvent(Player player, Location from, Location to) {
        super(player);
        this.from = from;
        this.to = to;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    public Location getFrom() {
        return from;
    }

    public void setFrom(Location from) {
        // Stored without checks, as in setTo, while Bukkit's setters reject a null location or one
        // whose world is null.
        this.from = from;
    }

    public Location getTo() {
        return to;
    }

    public void setTo(Location to) {
        this.to = to;
    }

    /** Paper: the block position changed. */
    public boolean hasChangedBlock() {
        return to != null && (from.getBlockX() != to.getBlockX() || from.getBlockY() != to.getBlockY() || from.getBlockZ() != to.getBlockZ()
            || from.getWorld() != to.getWorld());
    }

    /** Paper: the exact position changed. */
    public boolean hasChangedPosition() {
        return to != null && (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ() || from.getWorld() != to.getWorld());
    }

    public boolean hasChangedOrientation() {
        return to != null && (from.getYaw() != to.getYaw() || from.getPitch() != to.getPitch());
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
