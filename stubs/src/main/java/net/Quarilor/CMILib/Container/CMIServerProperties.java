// Replacement of the maker's library: the settings of the server's server.properties file.
package net.Quarilor.CMILib.Container;

/**
 * A setting of server.properties, by its key there.
 */
public enum CMIServerProperties {
    motd("motd");

    private final String key;

    CMIServerProperties(String key) {
	this.key = key;
    }

    /** The key in server.properties. */
    public String getKey() {
	return key;
    }
}
