// Replacement of the maker's library: a player head whose looks may arrive later than the item.
package net.Quarilor.CMILib.Items;

import org.bukkit.inventory.ItemStack;

/**
 * Passed along when a head item is made. When the head's looks have to be looked up first, the
 * item is handed to {@link #afterAsyncUpdate} once they are known and {@link #isAsyncHead()} is
 * true; otherwise the item is complete at once. Heads are made from the server's own player
 * records here, so they are always complete at once.
 */
public class CMIAsyncHead {

    private boolean force = false;
    private boolean asyncHead = false;

    /** Gets the finished item when its looks arrived later. */
    public void afterAsyncUpdate(ItemStack item) {
    }

    /** Asks for the looks to be looked up again even when known. */
    public CMIAsyncHead setForce(boolean force) {
        this.force = force;
        return this;
    }

    public boolean isForce() {
        return force;
    }

    /** Whether the item is still waiting for its looks (and comes through afterAsyncUpdate). */
    public boolean isAsyncHead() {
        return asyncHead;
    }

    public CMIAsyncHead setAsyncHead(boolean asyncHead) {
        this.asyncHead = asyncHead;
        return this;
    }
}
