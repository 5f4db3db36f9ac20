// Stand-in for the dynmap plug-in (org.dynmap.bukkit): the web map's plug-in, loaded beside the program from a jar holding only its plugin.yml.
package org.dynmap.bukkit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.plugin.java.JavaPlugin;
import org.dynmap.DynmapCommonAPI;

/**
 * Keeps which players the web map hides and the chat lines posted to the web page.
 */
public class DynmapPlugin extends JavaPlugin implements DynmapCommonAPI {

    private final Set<String> hidden = new HashSet<String>();
    private final List<String> webChat = new ArrayList<String>();

    @Override
    public synchronized void assertPlayerInvisibility(String player, boolean invisible, String plugin) {
	if (invisible ? hidden.add(player.toLowerCase()) : hidden.remove(player.toLowerCase()))
	    getLogger().info("Map " + (invisible ? "hides " : "shows ") + player + " (" + plugin + ")");
    }

    /** Whether the web map hides the player. */
    public synchronized boolean isHidden(String player) {
	return hidden.contains(player.toLowerCase());
    }

    @Override
    public synchronized void postPlayerMessageToWeb(String playerId, String playerDisplay, String message) {
	webChat.add(playerDisplay + ": " + message);
	getLogger().info("Web chat " + playerDisplay + ": " + message);
    }

    /** The chat lines posted to the web page so far. */
    public synchronized List<String> getWebChat() {
	return new ArrayList<String>(webChat);
    }
}
