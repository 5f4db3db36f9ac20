// Stand-in for the DiscordSRV plug-in's API (github.scarsz.discordsrv.api): its event bus.
package github.scarsz.discordsrv.api;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the subscribed listeners and hands each event to their @Subscribe methods that take it,
 * in priority order.
 */
public class ApiManager {

    private final List<Object> listeners = new CopyOnWriteArrayList<Object>();

    public void subscribe(Object listener) {
	if (listener != null && !listeners.contains(listener))
	    listeners.add(listener);
    }

    /**
     * Calls every subscriber method whose parameter takes the event, LOWEST first, MONITOR last; a
     * failing subscriber is logged and the rest still run.
     */
    public <E> E callEvent(E event) {
	List<Object[]> calls = new ArrayList<Object[]>();
	for (Object listener : listeners)
	    for (Method m : listener.getClass().getMethods()) {
		Subscribe s = m.getAnnotation(Subscribe.class);
		if (s != null && m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(event))
		    calls.add(new Object[] { listener, m, s.priority() });
	    }
	calls.sort(Comparator.comparingInt(one -> ((ListenerPriority) one[2]).ordinal()));
	for (Object[] one : calls) {
	    try {
		((Method) one[1]).invoke(one[0], event);
	    } catch (ReflectiveOperationException e) {
		Logger.getLogger("DiscordSRV").log(Level.WARNING, "Subscriber " + one[0].getClass().getName() + " failed", e.getCause() == null ? e : e.getCause());
	    }
	}
	return event;
    }
}
