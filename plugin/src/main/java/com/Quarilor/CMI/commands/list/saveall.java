/*
 * Saves player inventories through the saved-inventory manager on an asynchronous task, so
 * `perform` returns true before any argument is checked or any inventory is saved. With no
 * argument or a day count, on servers below 1.20_R1, online players are saved first. Every other
 * known player then has their data loaded from file and is saved. The day count skips players who
 * last played before the cutoff. The `-online` argument, or any server at 1.20_R1 or above, saves
 * only online players. A sender who is a player gets progress updates at most once per second, and
 * every run ends with a saved/skipped summary.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class saveall implements Cmd {

    @Override
    @CAnnotation(info = "Saves every player inventory", regVar = {0, 1}, consoleVar = {0, 1}, others = false,
        tab = "-online%%1", args = "(daysRange/-online)", priority = 205, explanation = "-online variable can be used to save only online player inventories")
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
            
        CMIScheduler.runTaskAsynchronously(plugin, () -> {

            // Time of the last progress update, shared by both loops so that `showTimer` runs at
            // most once per second.
            long sorterTime = System.currentTimeMillis();

            // Zero means no age limit; the cutoff check further down only applies when this is
            // non-zero.
            int days = 0;

            boolean onlineOnly = false;

            // Counter passed into `showTimer` and replaced by its return value, so it carries
            // state from one progress update to the next.
            int nub = 1;

            if (args.length == 1) {
                try {
                    days = Integer.parseInt(args[0]);
                } catch (NumberFormatException e) {
                    // A non-numeric argument is accepted only if it is `-online`, compared without
                    // regard to case; any other text sends the integer-usage message.
                    if (args[0].equalsIgnoreCase("-online"))
                        onlineOnly = true;
                    else {
                        LC.info_UseInteger.sendMessage(sender);
                        // This returns from the async task, not from `perform`, so nothing is
                        // saved and the command has already reported success.
                        return;
                    }
                }
            }

            // Cutoff timestamp in milliseconds: for days = 3 it is now minus 259,200,000 ms; for
            // days = 0 it is simply now and goes unused.
            long laterTime = System.currentTimeMillis() - days * 24 * 60 * 60 * 1000L;

            if (!onlineOnly && !Version.isCurrentEqualOrHigher(Version.v1_20_R1)) {
                
                
                // Online players are saved here because the offline loop below skips anyone who is
                // online.
                for (Player one : Bukkit.getOnlinePlayers()) {
                    plugin.getSavedInventoryManager().saveInv(one, null, null);
                }

                OfflinePlayer[] players = Bukkit.getOfflinePlayers();

                int saved  = 0;
                int skipped = 0;

                for (int i = 0; i < players.length; i++) {
                    if (players[i].isOnline())
                        continue;

                    CMIUser user = plugin.getPlayerManager().getUser(players[i], false);
                    if (user == null)
                        continue;
                    Player player = null;

                    try {
                        // Getting a Player object for an offline user can throw; such users count
                        // as skipped rather than aborting the whole run.
                        player = user.getPlayer();
                    } catch (Throwable e) {
                        skipped++;
                        continue;
                    }
                    if (player == null)
                        continue;

                    // Load the offline player's data from file before saving the inventory
                    try {
                        player.loadData();
                    } catch (Exception e) {
                        skipped++;
                        continue;
                    }

                    // Progress is reported only when more than 1000 ms have passed, and only to
                    // player senders, since `showTimer` needs a Player.
                    if ((sorterTime + 1000) < System.currentTimeMillis()) {
                        sorterTime = System.currentTimeMillis();
                        if (sender instanceof Player) {
                            nub = plugin.getSavedInventoryManager().showTimer((Player) sender, nub, saved, players.length, skipped, i);
                        }
                    }

                    // With days = 7, a player whose last play time is ten days ago falls before
                    // the cutoff and is skipped, while one from two days ago is saved.
                    if (days != 0 && laterTime > player.getLastPlayed()) {
                        skipped++;
                        continue;
                    }
                    saved++;
                    plugin.getSavedInventoryManager().saveInv(player, null, null);
                }

                CMILC.info(this, sender, "saved", "[saved]", saved, "[skipped]", skipped);
                return;
            }

            // Reached for `-online` or on 1.20_R1 and above; nothing in this loop increments
            // `skipped`, so it is reported as 0.
            int saved  = 0;
            int skipped = 0;

            // Copying the online players into a list gives a fixed size to report as the progress
            // total.
            List<Player> players = new ArrayList<>();

            for (Player one : Bukkit.getOnlinePlayers()) {
                players.add(one);
            }

            // Incremented before use, so the progress count is 1-based: it reaches players.size()
            // on the last player.
            int i = 0;
            for (Player one : players) {
                i++;

                CMIUser user = plugin.getPlayerManager().getUser(one);

                if (user == null)
                    continue;

                if (one == null) {
                    continue;
                }

                if ((sorterTime + 1000) < System.currentTimeMillis()) {
                    sorterTime = System.currentTimeMillis();
                    if (sender instanceof Player) {
                        nub = plugin.getSavedInventoryManager().showTimer((Player) sender, nub, saved, players.size(), skipped, i);
                    }
                }

                saved++;

                plugin.getSavedInventoryManager().saveInv(one, null, null);
            }

            CMILC.info(this, sender, "saved", "[saved]", saved, "[skipped]", skipped);
        });

        return true;
    }

    @Override
    public void getExtra(ConfigReader c) {
        c.get("saving",
            "[symbol] {gcp}checked: {gcs}[checked]{gcp} from {gcs}[total]{gcp} saved: {gcs}[saved] {gcp}skipped: {gcs}[skipped] [simbol]");
        c.get("saved",
            "{gcp}Save finished. Saved: {gcs}[saved] {gcp}Skipped: {gcs}[skipped]");
    }

}
