/*
 * Builds the online-player list for the sender from the configurable "List" template. Players are
 * split into admin, staff and remaining buckets by permission. The remaining players are grouped
 * either by their highest numbered group permission or by their group name. Players who are
 * vanished or not visible to the sender are dropped unless the sender has the hidden permission;
 * with it, they are marked with a prefix. Each bucket becomes a string of formatted names that
 * fills [adminLine], [staffLine], [groupLine] or [groupN]. Unfilled group placeholders are
 * stripped and empty lines are not sent.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionInfo;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class list implements Cmd {

    @Override
    public void getExtra(ConfigReader config) {
	config.addComment("List", "[groupLine] can be replaced with specific grouped names like [group1] and [group2] and so on, you can have as many of those as you want and order them by your own liking");
	config.get("List", Arrays.asList("{gcn}========================", "{gcp}Players online {gcs}[amount][hidden]{gcp}/{gcs}[maxamount]", "[adminLine]", "[staffLine]", "[groupLine]",
	    "{gcn}========================"));
	config.get("staffL", "{gcn}Staff: {gcs}[list]");
	config.get("adminL", "{gcu}Admin: {gcs}[list]");
	config.get("hiddenPref", "{gcn}[H]");
	config.get("hiddenCount", "{gcn}([amount])");
	config.get("groupL", "{gcp}[groupName]: {gcn}[list]");
	// This default carries over an older "playerF" entry. When playerF is a string without
	// %cmi_user_afk_symbol%, that placeholder is put in front of it; when it already contains it,
	// playerF is used unchanged. When playerF is absent, the fallback already starts with the
	// placeholder.
	config.get("player",
	    (!config.getC().isString(config.getPath() + "playerF") ? "" : !config.getC().getString(config.getPath() + "playerF")
		.contains("%cmi_user_afk_symbol%") ? "%cmi_user_afk_symbol%" : "")
		+ config.getC().getString(config.getPath() + "playerF", "%cmi_user_afk_symbol%{gcn}[playerDisplayName]"));

	ConfigurationSection s = null;
	config.addComment("groups",
	    "Add as many groups as you wish, by default there is only 10, to create new one, just copy paste one line and add increment into lines name, like group11 or group12 and so on.",
	    "ATTENTION! group names should be in 'group[number]' format, where you have word 'group' followed by number. This is required and you cant have custom names as they are not required, but we are using number provided to determine which group goes after which",
	    "Player need to have appropriate permission node to be placed in group cmi.command.list.group.[groupnumber], bigger number have bigger priority");
	// Existing group keys are registered again with their current values, so any added groupN
	// entries are kept. Only when the section is missing are the ten defaults group1 to group10
	// written.
	if (config.getC().isConfigurationSection("command.list.info.groups")) {
	    s = config.getC().getConfigurationSection("command.list.info.groups");
	    for (String str : s.getKeys(false)) {
		config.get("groups." + str, config.getC().getString("command.list.info.groups." + str));
	    }
	} else {
	    for (int l = 1; l <= 10; ++l) {
		config.get("groups.group" + l, "{gcp}Group" + l + ": {gcn}[list]");
	    }
	}
	config.get("noGroupLine", "{gcp}List");
    }

    @Override
    @CAnnotation(info = "Shows online player list", regVar = 0, consoleVar = 0, others = false, explanation = {
	"Perm: ",
	"cmi.command.list.admin",
	"cmi.command.list.staff",
	"cmi.command.list.hidden",
    "cmi.command.list.group.[number]" })
    public Boolean perform(CMI plugin, final CommandSender sender, final String[] args) {

	Player sendersPlayer = null;
	if (sender instanceof Player)
	    sendersPlayer = (Player) sender;

	// Looking for players in list
	int t = 0;
	List<CMIUser> players = new ArrayList<>();
	for (Player player : Bukkit.getOnlinePlayers()) {
	    ++t;

	    CMIUser playerU = plugin.getPlayerManager().getUser(player);
	    if (playerU == null || playerU.isFakeAccount())
		continue;

	    players.add(playerU);
	}

	List<CMIUser> admins = new ArrayList<>();
	List<CMIUser> staff = new ArrayList<>();
	List<CMIUser> players2 = new ArrayList<>();

	List<CMIUser> hidden = new ArrayList<>();

	boolean hiddenPerm = PermissionsManager.CMIPerm.command_list_hidden.hasPermission(sender);

	boolean foundAdmin = false;
	boolean foundStaff = false;
	// Admin and staff buckets are used only when the template contains their placeholders;
	// otherwise those players fall through to the group buckets.
	for (String oney : CMILC.getIML(this, "List")) {
	    if (oney.contains("[adminLine]")) {
		foundAdmin = true;
	    }
	    if (oney.contains("[staffLine]")) {
		foundStaff = true;
	    }
	}

	for (CMIUser playerU : players) {
	    Player user = playerU.getPlayer();

	    CMIUser userU = plugin.getPlayerManager().getUser(user);

	    if (userU == null || userU.isFakeAccount())
		continue;

	    // A hidden player is always recorded in hidden, which drives the count and the prefix. The
	    // player is left out of every bucket only when the sender lacks the hidden permission.
	    if (userU.isVanished() || sendersPlayer != null && !sendersPlayer.canSee(user)) {
		hidden.add(playerU);
		if (!hiddenPerm)
		    continue;
	    }
	    if (foundAdmin && PermissionsManager.CMIPerm.command_list_admin.hasPermission(user)) {
		admins.add(playerU);
		continue;
	    }
	    if (foundStaff && PermissionsManager.CMIPerm.command_list_staff.hasPermission(user)) {
		staff.add(playerU);
		continue;
	    }
	    players2.add(playerU);
	}

	HashMap<String, List<CMIUser>> groups = new HashMap<>();
	// Keys are group numbers, so the TreeMap orders the numbered group lines ascending or
	// descending depending on Config.CommandsListASCOrder.
	Map<Integer, List<CMIUser>> groups2 = Config.CommandsListASCOrder ? new TreeMap<>() : new TreeMap<>(Collections.reverseOrder());
	for (CMIUser playerU : players2) {
	    Player one = playerU.getPlayer();
	    // The player goes under the bucket keyed by getMaxValue; for example, a max value of 7
	    // puts them in bucket 7, rendered with template groups.group7.
	    PermissionInfo perm = plugin.getPermissionsManager().getPermissionInfo(one, PermissionsManager.CMIPerm.command_list_group_$1, 1000L);
	    if (perm != null && perm.getMaxValue() != null) {
		List<CMIUser> toAdd = groups2.get(perm.getMaxValue().intValue());
		if (toAdd == null) {
		    toAdd = new ArrayList<>();
		}
		toAdd.add(playerU);
		groups2.put(perm.getMaxValue().intValue(), toAdd);
		continue;
	    }

	    // Players without a numbered group permission are grouped by group name. A null or empty
	    // name falls back to the noGroupLine text, which then also shows as [groupName].
	    String fgroup = playerU.getGroupName();
	    if (fgroup == null || fgroup.isEmpty()) {
		fgroup = CMILC.getIM(this, "noGroupLine");
	    }
	    List<CMIUser> toAdd = groups.get(fgroup);
	    if (toAdd == null) {
		toAdd = new ArrayList<>();
	    }
	    toAdd.add(playerU);
	    groups.put(fgroup, toAdd);
	}

	String admsout = "";
	for (CMIUser playerU : admins) {
	    if (!admsout.isEmpty()) {
		admsout += LC.info_ListSpliter.getLocale();
	    }
	    admsout += (hidden.contains(playerU) ? CMILC.getIM(this, "hiddenPref") : "") + nameFormating(playerU.getPlayer());
	}
	if (!admsout.isEmpty()) {
	    admsout = CMILC.getIM(this, "adminL", "[list]", admsout);
	}

	String staffout = "";
	for (CMIUser playerU : staff) {
	    if (!staffout.isEmpty()) {
		staffout += LC.info_ListSpliter.getLocale();
	    }
	    staffout += (hidden.contains(playerU) ? CMILC.getIM(this, "hiddenPref") : "") + nameFormating(playerU.getPlayer());
	}
	if (!staffout.isEmpty()) {
	    staffout = CMILC.getIM(this, "staffL", "[list]", staffout);
	}

	String grout = "";
	HashMap<Integer, String> groupsFin = new HashMap<>();

	for (Map.Entry<Integer, List<CMIUser>> entr : groups2.entrySet()) {
	    String tgr = "";
	    for (CMIUser playerU : entr.getValue()) {
		if (!tgr.isEmpty()) {
		    tgr += LC.info_ListSpliter.getLocale();
		}
		tgr += (hidden.contains(playerU) ? CMILC.getIM(this, "hiddenPref") : "") + nameFormating(playerU.getPlayer());
	    }

	    // Each numbered group's line goes into groupsFin for its own [groupN] placeholder, and
	    // into grout for [groupLine].
	    groupsFin.put(entr.getKey(), CMILC.getIM(this, "groups.group" + entr.getKey(), "[list]", tgr));

	    if (!tgr.isEmpty()) {
		if (!grout.isEmpty()) {
		    grout += " \n";
		}
		grout += CMILC.getIM(this, "groups.group" + entr.getKey(), "[list]", tgr);
	    }
	}

	// groups is a HashMap, so name-based group lines follow its iteration order, after all
	// numbered ones.
	for (Map.Entry<String, List<CMIUser>> entr : groups.entrySet()) {
	    String tgr = "";
	    for (CMIUser playerU : entr.getValue()) {
		if (!tgr.isEmpty()) {
		    tgr += LC.info_ListSpliter.getLocale();
		}
		tgr += (hidden.contains(playerU) ? CMILC.getIM(this, "hiddenPref") : "") + nameFormating(playerU.getPlayer());
	    }

	    if (!tgr.isEmpty()) {
		if (!grout.isEmpty()) {
		    grout += " \n";
		}
		grout += CMILC.getIM(this, "groupL", "[groupName]", entr.getKey(), "[list]", tgr);
	    }
	}

	// Group placeholders are removed from grout before it is inserted. This stops the [groupN]
	// replacement below from expanding them inside the [groupLine] text.
	for (String key : plugin.getLM().getKeys("command.list.info.groups")) {
	    grout = grout.replace("[" + key + "]", "");
	}

	// For example, with 12 online and 2 hidden, a sender without the permission sees 10. With the
	// permission, [amount] stays 12 and [hidden] shows the count of 2.
	if (!hiddenPerm) {
	    t -= hidden.size();
	}

	String hide = !hidden.isEmpty() && hiddenPerm ? CMILC.getIM(this, "hiddenCount", "[amount]", hidden.size()) : "";
	List<String> lines = CMILC.getIML(this, "List", "[adminLine]", admsout, "[staffLine]", staffout, "[groupLine]", grout, "[amount]", t, "[hidden]", hide, "[maxamount]",
	    Bukkit.getMaxPlayers());

	for (String key : plugin.getLM().getKeys("command.list.info.groups")) {
	    int groupNumber = 0;
	    try {
		// "group5" parses to 5, and a key without "group" is parsed whole. A key that fails to
		// parse prints its stack trace and is skipped.
		groupNumber = key.contains("group") ? Integer.parseInt(key.substring("group".length())) : Integer.parseInt(key);
	    } catch (Throwable e) {
		e.printStackTrace();
		continue;
	    }

	    String groupValue = groupsFin.get(groupNumber);
	    if (groupValue == null)
		continue;

	    for (int i = 0; i < lines.size(); i++) {
		lines.set(i, lines.get(i).replace("[" + key + "]", groupValue));
	    }
	}

	// Any [groupN] left with no players is blanked here, and lines that end up empty, such as a
	// lone [adminLine] with no admins, are not sent.
	for (String one : lines) {
	    for (String key : plugin.getLM().getKeys("command.list.info.groups")) {
		one = one.replace("[" + key + "]", "");
	    }

	    if (!one.isEmpty())
		sender.sendMessage(CMIChatColor.translate(one));
	}

	return true;
    }


    /**
     * Renders the "player" template with the player as both sender and target, then lets the
     * placeholder manager resolve the remaining placeholders such as the afk symbol.
     */
    private String nameFormating(Player p) {
	Snd sn = new Snd().setSender(p).setTarget(p);
	String format = CMILC.getIM(this, "player", sn);
	format = CMI.getInstance().getPlaceholderAPIManager().updatePlaceHolders(p, format);
	return format;
    }
}
