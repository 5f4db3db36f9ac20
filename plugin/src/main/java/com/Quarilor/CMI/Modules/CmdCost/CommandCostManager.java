package com.Quarilor.CMI.Modules.CmdCost;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Modules.CmdCooldown.CooldownManager;
import com.Quarilor.CMI.Containers.CMIUser;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command costs, read from Settings/CommandCost.yml. Each entry of the list is "command:cost"; a
 * typed command costs what the longest entry it starts with says, so "cmi heal" also prices
 * "cmi heal Steve". Players holding the bypass permission pay nothing.
 */
public class CommandCostManager {

    public static final String bypassPermission = "cmi.command.costbypass";

    private CMI plugin;
    private boolean enabled = true;
    private final Map<String, CMICommandCost> costs = new LinkedHashMap<String, CMICommandCost>();

    public CommandCostManager(CMI plugin) {
	this.plugin = plugin;
    }

    public void loadConfig(boolean reload) {
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "CommandCost.yml"));
	c.addComment("Enabled", "Turns command costs on or off");
	enabled = c.get("Enabled", true);
	c.addComment("RequireConfirmation", "When true the player has to use the command a second time (or click the notice) before paying");
	boolean confirm = c.get("RequireConfirmation", false);
	c.addComment("InformOnCharge", "Tells the player how much was taken");
	boolean inform = c.get("InformOnCharge", true);
	c.addComment("List", "Commands with a cost, as command:cost, for example cmi heal:10",
	    "Players holding " + bypassPermission + " are not charged");
	List<String> list = c.get("List", new ArrayList<String>());
	c.save();

	costs.clear();
	for (String one : list) {
	    int index = one.lastIndexOf(':');
	    if (index < 1)
		continue;
	    try {
		double cost = Double.parseDouble(one.substring(index + 1).trim());
		String cmd = CooldownManager.clean(one.substring(0, index));
		costs.put(cmd, new CMICommandCost(cmd, cost, confirm, inform));
	    } catch (NumberFormatException e) {
		plugin.consoleMessage("&cWrong command cost line: " + one);
	    }
	}
	if (reload)
	    plugin.consoleMessage("&3Loaded &6" + costs.size() + " &3command costs");
    }

    /**
     * The cost covering this command text, or null when it is free.
     */
    public CMICommandCost getCost(String cmd) {
	if (!enabled || cmd == null)
	    return null;
	String best = CooldownManager.getCoveringEntry(cmd, costs.keySet());
	return best == null ? null : costs.get(best);
    }

    /**
     * Decides this use of the command. A player asked for a confirmation is marked as asked, so
     * the next use goes through.
     */
    public CMICommandCostUsage canUseCmd(CommandSender sender, String cmd) {
	if (!(sender instanceof Player))
	    return CMICommandCostUsage.Cant;
	CMICommandCost cost = getCost(cmd);
	if (cost == null || cost.getCost() <= 0)
	    return CMICommandCostUsage.Can;
	if (sender.hasPermission(bypassPermission) || !plugin.getEconomyManager().isEnabled() && !plugin.getEconomyManager().isVaultEnabled())
	    return CMICommandCostUsage.CostBypass;
	Player player = (Player) sender;
	CMIUser user = plugin.getPlayerManager().getUser(player);
	if (user == null || !user.hasMoney(cost.getCost()))
	    return CMICommandCostUsage.NoMoney;
	if (cost.isRequireConfirmation() && !cost.isConfirmed(player.getUniqueId())) {
	    cost.addConfirmation(player.getUniqueId());
	    return CMICommandCostUsage.ReqConfirm;
	}
	return CMICommandCostUsage.Can;
    }

    /**
     * Whether the command may run as far as its cost goes. The player is told why not: too little
     * money, or the cost to confirm (clicking the notice uses the command again).
     */
    public boolean isContinueCommand(CommandSender sender, String cmd) {
	if (!(sender instanceof Player))
	    return true;
	switch (canUseCmd(sender, cmd)) {
	case NoMoney:
	    LC.econ_notEnoughMoney.sendMessage(sender, "[amount]", plugin.getEconomyManager().format(getCost(cmd).getCost()));
	    return false;
	case ReqConfirm:
	    RawMessage rm = new RawMessage();
	    rm.addText(LC.econ_commandCost.getLocale("[cost]", plugin.getEconomyManager().format(getCost(cmd).getCost())));
	    rm.addHover(LC.info_Click.getLocale());
	    rm.addCommand(cmd);
	    rm.show(sender);
	    return false;
	case Cant:
	    return false;
	default:
	    return true;
	}
    }
}
