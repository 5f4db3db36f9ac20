// Stand-in for the game server (craftbukkit): the running server's class, under the name plug-ins look for.
package org.bukkit.craftbukkit;

import java.io.File;
import java.io.PrintStream;

import org.bukkit.command.SimpleCommandMap;

import standin.StandInServer;

/**
 * The stand-in server as Paper 1.20.5+ names it (no version package). Plug-ins read its
 * "commandMap" field by reflection; everything else lives in {@link StandInServer}.
 */
public final class CraftServer extends StandInServer {
    private final SimpleCommandMap commandMap;

    public CraftServer(File workDir, PrintStream out) {
        super(workDir, out);
        this.commandMap = super.getCommandMap();
    }

    /** The game-server object behind this server. */
    public net.minecraft.server.dedicated.DedicatedServer getServer() {
        return gameServer();
    }

    @Override
    public standin.StandInScoreboardManager getScoreboardManager() {
        return (standin.StandInScoreboardManager) super.getScoreboardManager();
    }

    @Override
    public SimpleCommandMap getCommandMap() {
        return commandMap == null ? super.getCommandMap() : commandMap;
    }
}
