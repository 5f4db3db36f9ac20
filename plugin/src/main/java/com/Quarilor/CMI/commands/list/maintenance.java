/*
 * Sets or toggles server maintenance mode with an optional message, then applies the new state to
 * online players. Arguments "true" or "false" count as the state only before message text begins,
 * and every other argument joins the message. The config manager stores both values. When
 * maintenance is on, players without the bypass permission are kicked if auto-kick is configured.
 * Players with the permission get a boss bar showing the message when the boss bar option is on.
 * When maintenance is off, that boss bar is removed from everyone.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import com.Quarilor.CMI.Modules.BossBar.BossBarInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class maintenance implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("feedback", "{gcp}Server is in maintenance mode. Come back later.");
        c.get("set", "{gcp}Server maintenance mode set to {gcs}[state] {gcp}with message: {gcs}[message]");
    }

    @Override
    @CAnnotation(priority = 110, info = "Set server into maintenance mode", args = "(true/false) (message)", tab = "true%%false", explanation = "cmi.command.maintenance.bypass - to bypass maintenance mode", regVar = -66, consoleVar = -66, others = false)
    public Boolean perform(CMI plugin, final CommandSender sender, String[] args) {
        Boolean set = null;
        String msg = "";
        // "true Back soon" gives state true and message "Back soon". "Back true" gives message
        // "Back true" with no state, so the mode is toggled.
        for (String arg : args) {
            if (msg.isEmpty()) {
                if (arg.equalsIgnoreCase("true")) {
                    set = true;
                    continue;
                }
                if (arg.equalsIgnoreCase("false")) {
                    set = false;
                    continue;
                }
            }
            if (!msg.isEmpty())
                msg += " ";
            msg += arg;
        }

        if (!msg.isEmpty()) {
            // A literal backslash-n typed in the command becomes a real newline before the message
            // is stored.
            plugin.getConfigManager().setMaintenanceMessage(msg.replace("\\n", "\n"));
        }

        // The message is read after any new one is stored, and falls back to the locale feedback
        // line. It is used both for kicking and for the confirmation.
        String m = plugin.getConfigManager().getMaintenanceMessage() == null ? CMILC.getIM("maintenance", "feedback") : plugin.getConfigManager().getMaintenanceMessage();
        if (set != null)
            plugin.getConfigManager().setMaintenance(set);
        else
            // No explicit state given, toggle the current one
            plugin.getConfigManager().setMaintenance(!plugin.getConfigManager().isMaintenance());

        if (plugin.getConfigManager().isMaintenance()) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (!PermissionsManager.CMIPerm.command_maintenance_bypass.hasPermission(player)) {
                    // Players without the bypass permission never get the boss bar, even when
                    // auto-kick is off.
                    if (Config.maintenanceAutoKick)
                        player.kickPlayer(m.replace("\\n", "\n"));
                    continue;
                }
                // The boss bar falls back to a different locale entry than the kick message, and
                // newlines become spaces for the bar title.
                String msgToPrint = (plugin.getConfigManager().getMaintenanceMessage() == null ? CMILC.info_maintenance.getLocale() : plugin.getConfigManager().getMaintenanceMessage()).replace("\n", " ");
                if (!Config.maintenanceBossbar)
                    continue;
                try {
                    CMIUser u = plugin.getPlayerManager().getUser(player);
                    String t = plugin.getPlaceholderAPIManager().updatePlaceHolders(player, msgToPrint);

                    BossBarInfo one = u.getBossBar("CMIMaintenance");
                    // Reusing the existing bar named CMIMaintenance means a repeated run updates
                    // its title instead of creating a second one.
                    if (one == null)
                        one = new BossBarInfo(u.getPlayer(), "CMIMaintenance");
                    one.setKeepForTicks(-1);
                    one.setColor(BarColor.BLUE);
                    one.setTitleOfBar(t);
                    one.setStyle(BarStyle.SOLID);
                    u.addBossBar(one);
                } catch (Exception | Error e) {
                }
            }
        } else {
            for (Player player : Bukkit.getOnlinePlayers()) {
                try {
                    CMIUser u = CMIUser.getUser(player);
                    // Removal runs for every online player, whether or not they have the bar.
                    u.removeBossBar("CMIMaintenance");
                } catch (Exception | Error e) {
                }
            }
        }
        // The confirmation reports the state after the change.
        CMILC.info(this, sender, "set", "[state]", plugin.getConfigManager().isMaintenance(), "[message]", m);

        return true;
    }
}
