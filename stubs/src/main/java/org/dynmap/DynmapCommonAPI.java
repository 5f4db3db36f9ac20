// Stand-in for the dynmap plug-in's API (org.dynmap): the web map's player visibility and web chat.
package org.dynmap;

/**
 * What a map plug-in offers to others: hiding a player from the web map and posting to its chat.
 */
public interface DynmapCommonAPI {

    void assertPlayerInvisibility(String player, boolean invisible, String plugin);

    void postPlayerMessageToWeb(String playerId, String playerDisplay, String message);
}
