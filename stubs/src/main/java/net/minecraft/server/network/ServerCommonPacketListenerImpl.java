// Stand-in for the game's server classes (net.minecraft.server.network): what every packet listener of a connection shares.
package net.minecraft.server.network;

import net.minecraft.network.NetworkManager;

/**
 * Holds the connection. Found by the plug-in under the obfuscated field name of its game version ("c" or "e").
 */
public class ServerCommonPacketListenerImpl {
    private NetworkManager c;
    private NetworkManager e;

    public ServerCommonPacketListenerImpl(NetworkManager connection) {
        this.c = connection;
        this.e = connection;
    }

    public NetworkManager getConnection() {
        return e;
    }
}
