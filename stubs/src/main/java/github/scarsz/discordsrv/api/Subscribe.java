// Stand-in for the DiscordSRV plug-in's API (github.scarsz.discordsrv.api): marks a subscriber method of the event bus.
package github.scarsz.discordsrv.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method with one event parameter, called for each event of that type the bus dispatches.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
    ListenerPriority priority() default ListenerPriority.NORMAL;
}
