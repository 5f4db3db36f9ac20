/*
 * Creates user records for the offline players the server knows of that the player manager does
 * not already hold, then queues them for saving and reports how many were added. A player is
 * skipped if its UUID already exists, and is only added when checkForExistingSimilarUser returns
 * true. Each added user has its permissions refreshed and is marked for delayed save before being
 * counted.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class importoldusers implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("starting", "{gcp}Starting import");
        c.get("feedback", "{gcp}Imported {gcs}[amount] {gcp}new users");
    }

    @Override
    @CAnnotation(
        info = "Imports users from playerdata folder in main world folder. Server can suffer lag spike during import",
        regVar = 0, consoleVar = 0)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        int counter = 0;
        CMILC.info(this, sender, "starting");
        for (OfflinePlayer one : Bukkit.getOfflinePlayers()) {
            if (plugin.getPlayerManager().isUserExist(one.getUniqueId()))
                continue;
            CMIUser user = new CMIUser(one);
            if (plugin.getPlayerManager().checkForExistingSimilarUser(user, true)) {
                plugin.getPlayerManager().addUser(user);
                try {
                    // A failure while refreshing permissions is printed and the user is still
                    // saved and counted.
                    user.updatePermissions();
                } catch (Exception | Error e) {
                    e.printStackTrace(); 
                }
                user.addForDelayedSave();
                counter++;
            }
        }

        // startRapidSave runs once after the loop rather than per user, so the queued users are
        // written together. It runs even when the counter is zero.
        plugin.getDbManager().startRapidSave();

        CMILC.info(this, sender, "feedback", "[amount]", counter);

        return true;
    }
}
