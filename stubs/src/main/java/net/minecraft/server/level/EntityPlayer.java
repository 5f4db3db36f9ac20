// Stand-in for the game's server classes (net.minecraft.server.level): the game's own object for an online player.
package net.minecraft.server.level;

import net.minecraft.server.network.PlayerConnection;

/**
 * The player's packet listener is a public field whose obfuscated name depends on the game version ("b", "c", "f",
 * "g"); each refers to the same listener.
 */
public class EntityPlayer {
    public PlayerConnection b;
    public PlayerConnection c;
    public PlayerConnection f;
    public PlayerConnection g;

    public EntityPlayer(PlayerConnection connection) {
        this.b = connection;
        this.c = connection;
        this.f = connection;
        this.g = connection;
    }
}
