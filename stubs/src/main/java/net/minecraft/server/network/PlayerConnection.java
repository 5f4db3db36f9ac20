// Stand-in for the game's server classes (net.minecraft.server.network): the packet listener of a player in the game.
package net.minecraft.server.network;

import net.minecraft.network.NetworkManager;

/**
 * Before game version 1.20.2 the connection field ("a", "b" or "h") was declared here.
 */
public class PlayerConnection extends ServerCommonPacketListenerImpl {
    private NetworkManager a;
    private NetworkManager b;
    private NetworkManager h;

    public PlayerConnection(NetworkManager connection) {
        super(connection);
        this.a = connection;
        this.b = connection;
        this.h = connection;
    }
}
