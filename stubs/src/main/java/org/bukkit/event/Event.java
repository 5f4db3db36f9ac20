// Stand-in for the game server API (org.bukkit): base of every event.
package org.bukkit.event;

import org.bukkit.Bukkit;

public abstract class Event {
    private String name;
    private final boolean async;

    public Event() {
        this(false);
    }

    /** @param isAsync true when the event is fired off the main thread */
    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    /** Fires this event; false when a handler cancelled it. */
    public boolean callEvent() {
        Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable) || !((Cancellable) this).isCancelled();
    }

    public String getEventName() {
        if (name == null)
            name = getClass().getSimpleName();
        return name;
    }

    public abstract HandlerList getHandlers();

    public final boolean isAsynchronous() {
        return async;
    }

    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
