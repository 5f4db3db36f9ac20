/*
 * Prints one line per BungeeCord server known to the manager, numbered from 1 in the map's
 * iteration order, refreshing each server with update() first. For each server a hover text of
 * player names is built, hiding vanished players from senders without the seevanished permission.
 * Online servers show the visible player count against the maximum, offline ones a fixed 0 count.
 * Console senders also get the server's ip and port appended.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.BungeeCord.BungeeCordServer;
import com.Quarilor.CMI.Modules.BungeeCord.BungeePlayer;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Map;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;

public class serverlist implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
        // Defaults for message keys later read through CMILC.getIM; the bracketed tokens are
        // replaced in perform.
        config.get("listOnline", "{gcs}[place]. {gcu}[serverName] {gcs}[count]{gcp}/{gcs}[max]");
        config.get("listOffline", "{gcs}[place]. {gcd}[serverName] {gcs}0{gcp}/{gcs}0");
        config.get("consoleInfo", " {gcp}({gcs}[ip]{gcp}:{gcs}[port]{gcp})");
    }

    @Override
    @CAnnotation(info = "Show server list", args = "", tab = {}, explanation = {}, regVar = -666, consoleVar = -666, others = true)
    public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {

        // Without BungeeCord support the command returns null and lists nothing.
        if (!plugin.getBungeeCordManager().isEnabledSupport()) {
            LC.info_FeatureNotEnabled.sendMessage(sender);
            return null;
        }

        LC.info_Spliter.sendMessage(sender);
        int place = 0;
        for (Map.Entry<String, BungeeCordServer> before : plugin.getBungeeCordManager().getServers().entrySet()) {
            place++;
            before.getValue().update();
            StringBuilder sb = new StringBuilder();
            int count = 0;
            // Counts hidden players so the shown total can subtract them from the player map size.
            int vanished = 0;
            for (Map.Entry<String, BungeePlayer> oneSub : before.getValue().getPlayersMapName().entrySet()) {
                if (!sb.toString().isEmpty())
                    sb.append(LC.info_ListSpliter.getLocale());

                // Senders holding seevanished do see vanished players, coloured &7 instead of &2.
                if (oneSub.getValue().getVanished() && !PermissionsManager.CMIPerm.seevanished.hasPermission(sender)) {
                    vanished++;
                    continue;
                }

                // count restarts at 0 after each break, so with 25 visible names the breaks land
                // before the 11th and the 22nd name.
                count++;

                // Line break after every 10 names in the hover
                if (count > 10) {
                    sb.append(" \n");
                    count = 0;
                }

                sb.append((oneSub.getValue().getVanished() ? "&7" : "&2") + oneSub.getValue().getPlayerDisplayName());
            }

            if (before.getValue().isOnline()) {
                RawMessage rm = new RawMessage();
                // The shown count is the map size minus hidden vanished players, e.g. 12 players
                // with 2 hidden shows 10.
                rm.addText(CMILC.getIM(this, "listOnline", "[place]", place, "[serverName]", before.getValue().getName(), "[count]", before.getValue().getPlayersMapName().size() - vanished, "[max]", before
                        .getValue().getMaxPlayers())).addHover(sb.toString());
                if (sender instanceof ConsoleCommandSender)
                    rm.addText(CMILC.getIM(this, "consoleInfo", "[ip]", before.getValue().getIp(), "[port]", before.getValue().getPort()));
                rm.show(sender);
            } else {
                RawMessage rm = new RawMessage();
                // Offline servers ignore their player map and always show a count of 0.
                rm.addText(CMILC.getIM(this, "listOffline", "[place]", place, "[serverName]", before.getValue().getName(), "[count]", 0, "[max]", before.getValue().getMaxPlayers()));
                if (sender instanceof ConsoleCommandSender)
                    rm.addText(CMILC.getIM(this, "consoleInfo", "[ip]", before.getValue().getIp(), "[port]", before.getValue().getPort()));
                rm.show(sender);
            }
        }

        return true;
    }
}
