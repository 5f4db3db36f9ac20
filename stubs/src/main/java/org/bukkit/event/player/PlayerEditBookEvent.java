// Stand-in for the game server API (org.bukkit.event.player): a player edits or signs a book.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.meta.BookMeta;

public class PlayerEditBookEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private boolean cancelled;
    private final BookMeta previousBookMeta;
    private final int slot;
    private BookMeta newBookMeta;
    private boolean isSigning;

    public PlayerEditBookEvent(Player who, int slot, BookMeta previousBookMeta, BookMeta newBookMeta, boolean isSigning) {
        super(who);
        this.previousBookMeta = previousBookMeta;
        this.newBookMeta = newBookMeta;
        // No range check on slot in this stub, while Bukkit rejects values outside -1 to 8 with
        // IllegalArgumentException.
        this.slot = slot;
        this.isSigning = isSigning;
    }

    public BookMeta getPreviousBookMeta() {
        return previousBookMeta.clone();
    }

    public BookMeta getNewBookMeta() {
        return newBookMeta.clone();
    }

    @Deprecated
    public int getSlot() {
        return slot;
    }

    public void setNewBookMeta(BookMeta newBookMeta) {
        this.newBookMeta = newBookMeta.clone();
    }

    public boolean isSigning() {
        return isSigning;
    }

    public void setSigning(boolean signing) {
        isSigning = signing;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
