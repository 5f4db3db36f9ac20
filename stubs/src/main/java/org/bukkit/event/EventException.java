// Stand-in for the game server API (org.bukkit): wraps what an event handler threw.
package org.bukkit.event;

public class EventException extends Exception {
    private static final long serialVersionUID = 1L;

    public EventException(Throwable cause) {
        super(cause);
    }

    public EventException() {
    }

    public EventException(Throwable cause, String message) {
        super(message, cause);
    }

    public EventException(String message) {
        super(message);
    }
}
