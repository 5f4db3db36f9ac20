/*
 * Turns right-clicks on beds into a saved home and steers where players respawn. The interact
 * handler only checks that a bed was clicked, then defers the real work by one tick. The deferred
 * task rechecks the block, the bedhome permission and the action. Depending on the home manager's
 * bed-interaction setting, it either stores a "Home" entry for the user or sets the player's bed
 * spawn. The respawn handler swaps in whatever location the home manager supplies.
 */
package com.Quarilor.CMI.Modules.Homes;

import com.Quarilor.CMI.CMI;
import net.Quarilor.CMILib.Container.CMILocation;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.CmiItems.ItemManager;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

public class HomeListener implements Listener {

    private CMI plugin;

    public HomeListener(CMI plugin) {
        this.plugin = plugin;
    }

    /**
     * With ignoreCancelled set, cancelled interactions never reach this handler, and MONITOR
     * priority runs it after the other listeners.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEnderChestClick(PlayerInteractEvent event) {
        Block b = event.getClickedBlock();

        if (b == null || !ItemManager.CMIMaterial.isBed(b.getType()))
            return;
        // Checked one tick later so the bed interaction has been processed
        Bukkit.getServer().getScheduler().scheduleSyncDelayedTask(plugin, new Runnable() {
            public void run() {
                // Re-reads the block at the clicked location, because after the tick it may no
                // longer be a bed.
                Block block = event.getClickedBlock().getLocation().getBlock();
                if (block == null || !ItemManager.CMIMaterial.isBed(block.getType()))
                    return;
                Player player = event.getPlayer();
                if (!PermissionsManager.CMIPerm.bedhome.hasPermission(player))
                    return;
                if (!event.getAction().equals(Action.RIGHT_CLICK_BLOCK))
                    return;

                if (plugin.getHomeManager().isHomesBedInteraction()) {
                    CMIUser user = plugin.getPlayerManager().getUser(player);
                    CmiHome home = user.getHome("Home");
                    // A saved "Home" within 5 blocks of the player counts as current, so nothing
                    // is written or announced; for example, a distance of 3.2 skips and a distance
                    // of 6 writes a new home.
                    if (home != null && plugin.getUtilManager().getDistance(home.getLoc(), player.getLocation()) < 5D)
                        return;
                    CmiHome nHome = new CmiHome("Home", new CMILocation(player.getLocation()));
                    user.addHome(nHome, true);
                    plugin.info("sethome", player, "set",
                            "[homeName]", nHome.getName());
                } else {
                    // Skips when the bed spawn already equals this bed, so the message is not
                    // repeated.
                    if (player.getBedSpawnLocation() != null && player.getBedSpawnLocation().equals(block.getLocation()))
                        return;
                    player.setBedSpawnLocation(block.getLocation());
                    plugin.info("sethome", player, "set",
                            "[homeName]", "Default");
                }
            }
        }, 1);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onRespawn(PlayerRespawnEvent e) {
        Location loc = plugin.getHomeManager().getReSpawnLocation(e.getPlayer());
        // A null result leaves the event untouched, keeping the server's normal respawn point.
        if (loc == null)
            return;
        e.setRespawnLocation(loc);
    }
}
