// Stand-in for the game's server classes (net.minecraft.server.dedicated): the standalone game server.
package net.minecraft.server.dedicated;

import net.minecraft.server.MinecraftServer;

public abstract class DedicatedServer extends MinecraftServer {
}
