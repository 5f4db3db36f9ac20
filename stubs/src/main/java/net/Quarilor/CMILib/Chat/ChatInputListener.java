// Replacement of the maker's library: hands the next chat line of a player to the editor waiting for it.
package net.Quarilor.CMILib.Chat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

import net.Quarilor.CMILib.CMILib;

/**
 * The chat line a waiting player types is taken away from chat and given to the editor, on the
 * main thread. Registered on first use with the plug-in the library works for.
 */
class ChatInputListener implements Listener {

    private static final Map<UUID, ChatMessageEdit> WAITING = new ConcurrentHashMap<UUID, ChatMessageEdit>();
    private static Plugin listeningFor = null;

    /** Registers the listener with the plug-in the library works for (again after that plug-in changed). */
    private static synchronized Plugin register() {
        Plugin plugin = CMILib.getInstance().getPlugin();
        if (plugin != null && plugin != listeningFor && plugin.isEnabled()) {
            listeningFor = plugin;
            Bukkit.getPluginManager().registerEvents(new ChatInputListener(), plugin);
        }
        return plugin;
    }

    /** The player's next chat line goes to the editor (replacing an earlier one). */
    static void waitFor(Player player, ChatMessageEdit editor) {
        register();
        WAITING.put(player.getUniqueId(), editor);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        ChatMessageEdit editor = WAITING.remove(event.getPlayer().getUniqueId());
        if (editor == null)
            return;
        event.setCancelled(true);
        String text = event.getMessage();
        Plugin plugin = register();
        if (plugin == null || Bukkit.isPrimaryThread())
            editor.input(text);
        else
            Bukkit.getScheduler().runTask(plugin, () -> editor.input(text));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        WAITING.remove(event.getPlayer().getUniqueId());
    }
}
