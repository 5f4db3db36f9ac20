// Stand-in for the game server API (org.bukkit): an object that saves itself into a configuration as a map.
package org.bukkit.configuration.serialization;

import java.util.Map;

/**
 * Implementations also offer one of: a static deserialize(Map), a static valueOf(Map) or a
 * constructor taking the Map, to be read back.
 */
public interface ConfigurationSerializable {
    Map<String, Object> serialize();
}
