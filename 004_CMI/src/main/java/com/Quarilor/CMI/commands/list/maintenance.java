/*
 * Turns server maintenance mode on or off and can store a new maintenance message. Leading true or
 * false words set the state; the first other word starts the message, and every word after it,
 * including true or false, joins the message. With no state given the current mode is toggled.
 * When the mode ends up on, players without the bypass permission are kicked if auto kick is
 * enabled and players with it get a boss bar; when off, the boss bar is removed from everyone
 * online.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.BossBar.BossBarInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class maintenance implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("feedback", "&eServer is in maintenance mode. Come back later.");
	cfg.get("set", "&eServer maintenance mode set to &6[state] &ewith message: [message]");
    }

    @CAnnotation(info = "&eSet server into maintenance mode", args = "(true/false) (message)", tab = "true%%false", explanation = "cmi.command.maintenance.bypass - to bypass maintenance mode", regVar = -66, consoleVar = -66, others = false, priority = +110)
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	Boolean state = null;
	String m = "";
	// For "true Back soon" state is true and m is "Back soon"; for "Back true" m is "Back true";
	// for "false true" state ends as true because both come before any message text.
	for (String one : args) {
	    if (m.isEmpty()) {
		if (one.equalsIgnoreCase("true")) {
		    state = true;
		    continue;
		}
		if (one.equalsIgnoreCase("false")) {
		    state = false;
		    continue;
		}
	    }

	    if (!m.isEmpty())
		m += " ";
	    m += one;
	}

	// A literal \n typed in the arguments becomes a real line break; an empty message keeps the
	// one already stored.
	if (!m.isEmpty())
	    plugin.getConfigManager().setMaintenanceMessage(m.replace("\\n", "\n"));

	// When no message is stored, the locale feedback text is used for kicks and for the sender's
	// report.
	String message = plugin.getConfigManager().getMaintenanceMessage() == null ? CMILC.getIM("maintenance", "feedback") : plugin.getConfigManager().getMaintenanceMessage();

	if (state != null)
	    plugin.getConfigManager().setMaintenance(state);
	else
	    plugin.getConfigManager().setMaintenance(!plugin.getConfigManager().isMaintenance());

	if (plugin.getConfigManager().isMaintenance()) {
	    for (Player player : Bukkit.getOnlinePlayers()) {
		if (!PermissionsManager.CMIPerm.command_maintenance_bypass.hasPermission(player)) {
		    if (Config.maintenanceAutoKick)
			player.kickPlayer(message.replace("\\n", "\n"));

		} else {
		    // The boss bar title must be one line, so line breaks become spaces; its fallback text
		    // is the info_maintenance locale, not the feedback text.
		    String cleanMessage = (plugin.getConfigManager().getMaintenanceMessage() == null ? CMILC.info_maintenance.getLocale() : plugin.getConfigManager().getMaintenanceMessage()).replace("\n", " ");
		    if (Config.maintenanceBossbar) {
			try {
			    CMIUser user = plugin.getPlayerManager().getUser(player);
			    String title = plugin.getPlaceholderAPIManager().updatePlaceHolders(player, cleanMessage);
			    // The bar is looked up under the same key that the off branch removes, and a new
			    // one is made only when none exists.
			    BossBarInfo bossInfo = user.getBossBar("CMIMaintenance");
			    if (bossInfo == null)
				bossInfo = new BossBarInfo(user.getPlayer(), "CMIMaintenance");
			    bossInfo.setKeepForTicks(-1);
			    bossInfo.setColor(BarColor.BLUE);
			    bossInfo.setTitleOfBar(title);
			    bossInfo.setStyle(BarStyle.SOLID);

			    user.addBossBar(bossInfo);
			} catch (Exception | Error e) {
			}
		    }
		}
	    }
	} else {
	    for (Player one : Bukkit.getOnlinePlayers()) {
		try {
		    CMIUser.getUser(one).removeBossBar("CMIMaintenance");
		} catch (Exception | Error e) {
		}
	    }
	}

	// The report shows the state read back after the change.
	CMILC.info(this, sender, "set", "[state]", plugin.getConfigManager().isMaintenance(), "[message]", message);
	return true;
    }
}
