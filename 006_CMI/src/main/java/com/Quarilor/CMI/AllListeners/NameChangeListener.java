/*
 * Detects when a player joins under a different name than the one stored for their account, and
 * runs configured commands with both names filled in. At login the stored name is saved in a map
 * keyed by UUID. At join that entry is removed, the stored name is updated, and a mismatch
 * triggers the commands. Both handlers stop when the feature is off, the player carries NPC
 * metadata, or no user record exists.
 */
package com.Quarilor.CMI.AllListeners;

import com.Quarilor.CMI.CMI;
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
    }

    // Stored name at login time, compared against the actual name once the player joins
    ConcurrentHashMap<UUID, String> temp = new ConcurrentHashMap<UUID, String>();

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onJoinLowest(PlayerLoginEvent event) {

        if (!event.getResult().equals(PlayerLoginEvent.Result.ALLOWED))
            return;

        if (!plugin.getConfigManager().isPerformCommandsOnNewName())
            return;

        Player player = event.getPlayer();
        if (player.hasMetadata("NPC"))
            return;

        CMIUser user = plugin.getPlayerManager().getUser(player.getUniqueId());
        if (user == null)
            return;

        temp.put(player.getUniqueId(), user.getName(false));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onJoin(PlayerJoinEvent event) {
        if (!plugin.getConfigManager().isPerformCommandsOnNewName())
            return;
        Player player = event.getPlayer();

        if (player.hasMetadata("NPC"))
            return;

        CMIUser user = plugin.getPlayerManager().getUser(player.getUniqueId());
        if (user == null)
            return;

        // Removing the entry keeps it from lingering into a later join. The result is null when
        // the login handler skipped this player, and then no commands run.
        String oldName = temp.remove(player.getUniqueId());
        plugin.getPlayerManager().updateUserName(user, player.getName());
        if (oldName != null && !oldName.equals(player.getName())) {
            // Copying keeps placeholder replacement from altering the configured list.
            List<String> cmds = new ArrayList<>(plugin.getConfigManager().getOptimizationsNameChangeCommands());

            for (int i = 0; i < cmds.size(); i++) {
                // For example, with Steve renamed to Alex, "say [oldname] is now [newname]"
                // becomes "say Steve is now Alex".
                cmds.set(i, cmds.get(i).replace("[oldname]", oldName).replace("[newname]", player.getName()));
            }
            // Runs after a delay of 10, and does nothing if the player has gone offline by then.
            CMIScheduler.runTaskLater(() -> {
                if (!player.isOnline())
                    return;
                Snd snd = new Snd();
                snd.setSender(user).setTarget(user);
                plugin.getLM().updateSnd(snd, cmds);

                plugin.getSpecializedCommandManager().processCmds(cmds, player);
            }, 10L);
        }
    }
}
