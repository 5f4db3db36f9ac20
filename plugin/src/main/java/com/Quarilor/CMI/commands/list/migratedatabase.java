/*
 * Console command that moves all plugin data to another storage backend. It kicks each online
 * player with the maintenance message, turns maintenance on and runs a batch save. A later
 * scheduler task then switches the database manager and empties the user and inventory tables on
 * the new backend. It then requeues every user held by the player manager along with their saved
 * inventories, reloads config and starts rapid saving. If the new backend has no connection, it
 * switches back and stops.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.DataBase.DBDAO;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Map;
import java.util.UUID;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class migratedatabase implements Cmd {

    @Override
    @CAnnotation(info = "Changes database system and migrates all data", regVar = 666, consoleVar = 0, others = false)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        // Maintenance mode and its message are set before the kicks. Each kick is wrapped on its
        // own, so one failing player does not stop the others from being kicked.
        if (!Bukkit.getOnlinePlayers().isEmpty()) {
            plugin.getConfigManager().setMaintenance(true);
            plugin.getConfigManager().setMaintenanceMessage(CMILC.getIM("maintenance", "feedback"));

            String s = CMILC.getIM("maintenance", "feedback");
            for (Player one : Bukkit.getOnlinePlayers()) {
                try {
                    one.kickPlayer(s);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        plugin.getDbManager().saveBatch(true);

        // Everything after the first batch save runs in a task delayed by 10, outside this call,
        // which returns true straight away.
        CMIScheduler.runTaskLater(plugin, () -> {

            plugin.getDbManager().switchDataBase();

            // A null or disconnected backend means the switch failed; the second switchDataBase
            // call is what returns to the previous system.
            if (plugin.getDbManager().getDB() == null || !plugin.getDbManager().getDB().isConnected()) {
                CMILC.sendMessage(sender, "&cCant establish connection with (&6" + plugin.getDbManager().getDbType().name() + "&c) data base! Check your config file!");
                plugin.getDbManager().switchDataBase();
                return;
            }

            plugin.getDbManager().getDB().truncate(DBDAO.DBTables.UserTable.getTableName());
            plugin.getDbManager().getDB().truncate(DBDAO.DBTables.InvTable.getTableName());
            // The new type is written to storage.method before the reload below, so that reload
            // reads the new backend choice.
            plugin.getConfigManager().ChangeConfig("storage.method", plugin.getDbManager().getDbType().name());

            for (Map.Entry<UUID, CMIUser> one : plugin.getPlayerManager().getAllUsers().entrySet()) {
                // Row ids belong to the old database, so they are reset to 0 before each user is
                // queued for a delayed save.
                one.getValue().setId(0);
                one.getValue().setInvId(0);
                one.getValue().addForDelayedSave();
            }

            int saved = 0;
            for (Map.Entry<UUID, CMIUser> one : plugin.getPlayerManager().getAllUsers().entrySet()) {
                one.getValue().setInvId(0);
                if (plugin.getSavedInventoryManager().saveAllInventories(one.getKey())) {
                    saved++;
                }
            }

            CMILC.sendMessage(sender, "&eSaved &6" + saved + " &eusers inventories to new data base!");

            plugin.getConfigManager().reload(sender);

            CMILC.sendMessage(sender, "&eSwitched to new database system &6" + plugin.getDbManager().getDbType());
            CMILC.sendMessage(sender,
                "&eSaving &6" + plugin.getPlayerManager().getAllUsers().size() + " &eusers data to new data base! This might take some time depending on your database size. Wait until its finishes before rejoining server");

            plugin.getDbManager().startRapidSave();
            plugin.getDbManager().saveBatch(false);

        }, 10L);

        return true;
    }
    @Override
    public void getExtra(ConfigReader c) {
    }
}
