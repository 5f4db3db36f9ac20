/*
 * Removes a home from the sender or a named player: args[0] is the home name and args[1] the
 * player. When no home matches, the user's homes are listed as clickable entries that rerun this
 * command with that home's key and the user's name. A user with no homes gets the noHomes message
 * instead. After removal the user is saved if offline and the sender is told which home was
 * removed.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Homes.CmiHome;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Map;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.command.CommandSender;

public class removehome implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
        cfg.get("remove", "{gcd}Click to remove");
        cfg.get("removed", "{gcp}Home ({gcs}[home]{gcp}) removed");
        cfg.get("list", "{gcs}[home]");
    }

    @Override
    @CAnnotation(priority = 115, info = "Remove home", args = "(homeName) (playerName)", tab = { "homes", "playername" }, explanation = {}, regVar = { 0, 1, 2 }, consoleVar = 2,
	customAlias = "delhome", others = true)
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
        String homeName = null;

        if (args.length > 0) {
            homeName = args[0];
        }

        String targetUser = null;
        if (args.length > 1) {
            targetUser = args[1];
        }

        CMIUser user = plugin.getUser(sender, targetUser, this);
        if (user == null) {
            return null;
        }

        CmiHome home = user.getHome(homeName);
        if (home == null) {
            if (!user.getHomes().isEmpty()) {

                RawMessage rm = new RawMessage();
                // The list heading reuses the "home" command's "list" text.
                rm.addText(CMILC.getIM("home", "list"));

                // split stays empty until the first entry is added, so the separator goes between
                // entries and never before the first; "s" is only a non-empty marker.
                String split = "";
                for (Map.Entry<String, CmiHome> h : user.getHomes().entrySet()) {
                    if (!split.isEmpty()) {
                        rm.addText(LC.info_ListSpliter);
                    }
                    // The click command uses the map key, while the shown label and hover use the
                    // home's own name and this command's "remove" text.
                    rm.addText(CMILC.getIM(this, "list", "[home]", h.getValue().getName())).addHover(CMILC.getIM(this, "remove")).addCommand("cmi removehome " + h.getKey() + " " + user.getName());
                    split = "s";
                }
                rm.show(sender);
                return true;
            }
            CMILC.info("home", sender, "noHomes");
            return true;
        }

        // Removal comes before the save, and the removed home object is still used afterwards for
        // its name in the confirmation.
        user.removeHome(home);
        user.saveIfOffline();
        CMILC.info(this, sender, "removed", "[home]", home.getName());
        return true;
    }
}
