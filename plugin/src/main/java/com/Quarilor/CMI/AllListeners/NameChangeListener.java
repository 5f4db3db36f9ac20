/*
 * Detects when a player joins under a different name than the one stored for their UUID, and runs
 * configured commands for it. A LOWEST-priority login handler caches the stored name in temp, and
 * the MONITOR join handler takes it back out, updates the stored name and compares the two. Both
 * steps skip players with NPC metadata.
 */
package com.Quarilor.CMI.AllListeners;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIEventRegistry;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;

public class NameChangeListener implements Listener {

    private CMI plugin;

    public NameChangeListener(CMI plugin) {
        this.plugin = plugin;

        // Caching happens only for allowed logins with the name-change option on, so a missing
        // entry later means no commands.
        CMIEventRegistry.registerEvent(EventPriority.LOWEST, true, PlayerLoginEvent.class, (l, event) -> {

            if (!event.getResult().equals(org.bukkit.event.player.PlayerLoginEvent.Result.ALLOWED) || !plugin.getConfigManager().isPerformCommandsOnNewName())
                return;

            Player player = event.getPlayer();

            if (player.hasMetadata("NPC"))
                return;

            onPreJoin(player.getUniqueId());
        });
    }

    /**
     * Maps UUID to the name the player manager held at login time.
     */
    ConcurrentHashMap<UUID, String> temp = new ConcurrentHashMap<>();

    private void onPreJoin(UUID uuid) {
        CMIUser user = plugin.getPlayerManager().getUser(uuid);
        if (user == null)
            return;
        temp.put(uuid, user.getName(false));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (player.hasMetadata("NPC"))
            return;
        CMIUser user = CMIUser.getUser(player.getUniqueId());
        if (user == null)
            return;
        // Removing instead of reading makes each cached name serve a single join; null when login
        // cached nothing.
        String oldName = temp.remove(player.getUniqueId());
        plugin.getPlayerManager().updateUserName(user, oldName, player.getName());

        // Stored "Steve", joining as "Alex": commands run. Stored "Alex": returns here.
        if (oldName == null || oldName.equals(player.getName()) || !plugin.getConfigManager().isPerformCommandsOnNewName())
            return;

        // Works on a new list so placeholder replacement leaves the configured commands untouched,
        // e.g. "say [oldname] is now [newname]" becomes "say Steve is now Alex".
        List<String> list = new ArrayList<String>(plugin.getConfigManager().getOptimizationsNameChangeCommands());
        for (int i = 0; i < list.size(); i++) {
            list.set(i, list.get(i).replace("[oldname]", oldName).replace("[newname]", player.getName()));
        }

        // Runs 10 ticks later; the player may have left by then, hence the online check.
        CMIScheduler.runTaskLater(plugin, () -> {
            if (!player.isOnline())
                return;

            Snd snd = new Snd();
            snd.setSender(user).setTarget(user);

            plugin.getLM().updateSnd(snd, list);

            plugin.getSpecializedCommandManager().processCmds(list, player);

        }, 10L);

    }
}
