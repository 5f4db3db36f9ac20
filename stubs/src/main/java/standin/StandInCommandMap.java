// Stand-in game server: the server's command map (its superclass declares knownCommands, as plug-ins expect).
package standin;

import org.bukkit.Server;
import org.bukkit.command.SimpleCommandMap;

public class StandInCommandMap extends SimpleCommandMap {
    public StandInCommandMap(Server server) {
        super(server);
    }
}
