package com.Quarilor.CMI.Modules.Signs;

import com.Quarilor.CMI.CMI;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Asks a player for up to four lines of sign text. The prompt lines are shown to the player; the
 * next chat message is taken as the answer (lines separated by '|') instead of being sent to chat,
 * and the callback gets exactly four lines (missing ones empty) on the main thread.
 */
public class SignGUIManager implements Listener {

    private final CMI plugin;
    private final Map<UUID, Consumer<String[]>> waiting = new ConcurrentHashMap<>();
    private boolean registered = false;

    public SignGUIManager(CMI plugin) {
        this.plugin = plugin;
    }

    public void openForPlayer(Player player, String[] prompt, Consumer<String[]> callback) {
        if (player == null || callback == null)
            return;
        if (!registered) {
            registered = true;
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
        }
        if (prompt != null)
            for (String one : prompt)
                player.sendMessage(CMIChatColor.translate(one));
        waiting.put(player.getUniqueId(), callback);
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Consumer<String[]> callback = waiting.remove(event.getPlayer().getUniqueId());
        if (callback == null)
            return;
        event.setCancelled(true);
        String[] split = event.getMessage().split("\\|", -1);
        String[] lines = new String[4];
        for (int i = 0; i < 4; i++)
            lines[i] = i < split.length ? split[i].trim() : "";
        CMIScheduler.runTask(plugin, () -> callback.accept(lines));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        waiting.remove(event.getPlayer().getUniqueId());
    }
}
