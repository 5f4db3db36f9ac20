// Replacement of the maker's library: the kinds of game server.
package net.Quarilor.CMILib.Version;

public enum MinecraftPlatform {
    bukkit, spigot, paper, purpur, folia, mohist
}
