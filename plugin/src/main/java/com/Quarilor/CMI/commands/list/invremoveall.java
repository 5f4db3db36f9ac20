/*
 * Clears every saved inventory held in the saved inventory manager's map, but only once the first
 * argument is "confirmed". Each owner is queued for a database save, and the number of removed
 * inventories is reported. Without the confirmation word the command returns false.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.SavedInv.SavedInventories;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;

public class invremoveall implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("removed", "{gcp}All saved inventories removed ({gcs}[count]{gcp})");
    }

    @Override
    @CAnnotation(info = "Removes all saved inventories", args = "[confirmed]",
        tab = "%%confirmed",
        regVar = 666, consoleVar = 1)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        boolean confirmed = false;

        if (args[0].equalsIgnoreCase("confirmed"))
            confirmed = true;

        if (!confirmed) {
            return false;
        }

        ConcurrentHashMap<UUID, SavedInventories> map = plugin.getSavedInventoryManager().getMap();

        int counter = 0;
        for (Map.Entry<UUID, SavedInventories> one : map.entrySet()) {
            CMIUser user = one.getValue().getOwner();
            // Entries without an owner are left untouched, and their inventories are not counted.
            if (user == null)
                continue;

            // The size is read before clear(), so owners holding 3 and 2 inventories give a
            // reported count of 5.
            counter += one.getValue().getInventories().size();

            plugin.getDbManager().addForSave(user, "");
            one.getValue().getInventories().clear();
        }

        // One batch save starts after all users are queued, rather than one save per user.
        plugin.getDbManager().saveBatchAsync(true);

        CMILC.info(this, sender, "removed", "[count]", counter);

        return true;
    }
}
