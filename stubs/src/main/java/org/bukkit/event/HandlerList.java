// Stand-in for the game server API (org.bukkit): the registered handlers of one event class, by priority.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> allLists = new ArrayList<>();

    private volatile RegisteredListener[] handlers;
    private final EnumMap<EventPriority, ArrayList<RegisteredListener>> handlerslots = new EnumMap<>(EventPriority.class);

    public HandlerList() {
        for (EventPriority p : EventPriority.values())
            handlerslots.put(p, new ArrayList<>());
        synchronized (allLists) {
            allLists.add(this);
        }
    }

    public static void bakeAll() {
        synchronized (allLists) {
            for (HandlerList h : allLists)
                h.bake();
        }
    }

    public static void unregisterAll() {
        synchronized (allLists) {
            for (HandlerList h : allLists) {
                synchronized (h) {
                    for (List<RegisteredListener> list : h.handlerslots.values())
                        list.clear();
                    h.handlers = null;
                }
            }
        }
    }

    public static void unregisterAll(Plugin plugin) {
        synchronized (allLists) {
            for (HandlerList h : allLists)
                h.unregister(plugin);
        }
    }

    public static void unregisterAll(Listener listener) {
        synchronized (allLists) {
            for (HandlerList h : allLists)
                h.unregister(listener);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        if (handlerslots.get(listener.getPriority()).contains(listener))
            throw new IllegalStateException("This listener is already registered to priority " + listener.getPriority());
        handlers = null;
        handlerslots.get(listener.getPriority()).add(listener);
    }

    public void registerAll(Collection<RegisteredListener> listeners) {
        for (RegisteredListener listener : listeners)
            register(listener);
    }

    public synchronized void unregister(RegisteredListener listener) {
        if (handlerslots.get(listener.getPriority()).remove(listener))
            handlers = null;
    }

    public synchronized void unregister(Plugin plugin) {
        boolean changed = false;
        for (List<RegisteredListener> list : handlerslots.values())
            changed |= list.removeIf(l -> l.getPlugin().equals(plugin));
        if (changed)
            handlers = null;
    }

    public synchronized void unregister(Listener listener) {
        boolean changed = false;
        for (List<RegisteredListener> list : handlerslots.values())
            changed |= list.removeIf(l -> l.getListener().equals(listener));
        if (changed)
            handlers = null;
    }

    public synchronized void bake() {
        if (handlers != null)
            return;
        List<RegisteredListener> entries = new ArrayList<>();
        for (EventPriority p : EventPriority.values())
            entries.addAll(handlerslots.get(p));
        handlers = entries.toArray(new RegisteredListener[0]);
    }

    /** The handlers, LOWEST priority first. */
    public RegisteredListener[] getRegisteredListeners() {
        RegisteredListener[] h;
        while ((h = handlers) == null)
            bake();
        return h;
    }

    public static ArrayList<RegisteredListener> getRegisteredListeners(Plugin plugin) {
        ArrayList<RegisteredListener> listeners = new ArrayList<>();
        synchronized (allLists) {
            for (HandlerList h : allLists) {
                synchronized (h) {
                    for (List<RegisteredListener> list : h.handlerslots.values())
                        for (RegisteredListener l : list)
                            if (l.getPlugin().equals(plugin))
                                listeners.add(l);
                }
            }
        }
        return listeners;
    }

    public static ArrayList<HandlerList> getHandlerLists() {
        synchronized (allLists) {
            return new ArrayList<>(allLists);
        }
    }
}
