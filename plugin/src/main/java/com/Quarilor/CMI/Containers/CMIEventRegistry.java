/*
 * Registers a plugin-wide event handler given as a lambda, wrapping it in a fresh empty Listener
 * and an executor that passes the consumer only instances of the requested event class. The
 * shorter overloads fill in NORMAL priority, ignoreCancelled false and useNew true, with no
 * fallback pair. The full form registers exactly one of its two handler pairs, picked by useNew.
 */
package com.Quarilor.CMI.Containers;

import com.Quarilor.CMI.CMI;

import java.util.function.BiConsumer;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class CMIEventRegistry {

    /**
     * Both fields are read once when the class loads, so CMI.getInstance() must already return the
     * running plugin by then.
     */
    static Plugin plugin = CMI.getInstance();
    static PluginManager pm = CMI.getInstance().getServer().getPluginManager();

    public static <T extends Event> void registerEvent(EventPriority eventPriority, boolean ignoreCancelled, Class<T> event, BiConsumer<Listener, T> function) {
	registerEvent(eventPriority, ignoreCancelled, true, event, function, null, null);
    }

    public static <T extends Event> void registerEvent(EventPriority eventPriority, Class<T> event, BiConsumer<Listener, T> function) {
	registerEvent(eventPriority, false, true, event, function, null, null);
    }

    public static <T extends Event> void registerEvent(Class<T> event, BiConsumer<Listener, T> function) {
	registerEvent(EventPriority.NORMAL, false, true, event, function, null, null);
    }

    public static <T1 extends Event, T2 extends Event> void registerEvent(EventPriority eventPriority, boolean useNew, Class<T1> eventNew,
	BiConsumer<Listener, T1> functionNew, Class<T2> eventOld, BiConsumer<Listener, T2> functionOld) {
	registerEvent(eventPriority, false, useNew, eventNew, functionNew, eventOld, functionOld);
    }

    @SuppressWarnings("unchecked")
    public static <T1 extends Event, T2 extends Event> void registerEvent(EventPriority eventPriority, boolean ignoreCancelled, boolean useNew,
	Class<T1> eventNew, BiConsumer<Listener, T1> functionNew, Class<T2> eventOld, BiConsumer<Listener, T2> functionOld) {
	// A new empty Listener for each call gives every registration its own owner object, and that
	// object is passed back to the consumer as its first argument.
	Listener listener = new Listener() {
	};
	if (useNew)
	    pm.registerEvent(eventNew, listener, eventPriority,
		(lis, eve) -> {
		    if (eventNew.isInstance(eve))
			functionNew.accept(lis, eventNew.cast(eve));
		}, plugin, ignoreCancelled);
	else
	    pm.registerEvent(eventOld, listener, eventPriority,
		(lis, eve) -> {
		    if (eventOld.isInstance(eve))
			functionOld.accept(lis, eventOld.cast(eve));
		}, plugin, ignoreCancelled);

    }

}
