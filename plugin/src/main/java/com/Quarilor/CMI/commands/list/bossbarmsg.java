/*
 * Shows, updates or removes boss bars for one named online player or for every online player.
 * perform checks the server version and resolves the target. It then pulls a quoted -cmd:"..."
 * block out of the joined arguments and walks the remaining words, turning -cancel, -t, -n, -s,
 * -p, -a and -c flags into settings and gathering every other word into the title. After the
 * permission checks, it builds a BossBarInfo for each target, resolving the title and the fill
 * (through getProgress) against that player's placeholders, and passes it to the user's
 * addBossBar.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import com.Quarilor.CMI.Modules.BossBar.BossBarInfo;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.utils.TimeManager;
import com.Quarilor.CMI.utils.VersionChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class bossbarmsg implements Cmd {

    /**
     * Reads no extra configuration for this command.
     */
    @Override
    public void getExtra(ConfigReader cfg) {
    }

    @Override
    @CAnnotation(consoleVar = {-100,-1}, priority = 48, regVar = {-100,-1}, info = "&eSends boss bar message to player"
	, args = "[playerName/all] (-t:[timeToKeepFor]) (-n:nameOfBar) (-p:[maxValue/current]) (-c:[color]) (-s:[1,6,10,12,20]) (-cmd:\"command;;command2\") (-a:[ticks]) [message]"
	, tab = "playername"
	, explanation = { 
	    "PlaceHolderAPI is supported for progression and text it self", 
	    "Time is defined in regular way, like 1s is one second and 1m is one minute. This will determine for how long to keep bar shown for player before automatically hiding", 
	    "nameOfBar is option and when defining same one, then current bar will update with new information", 
	    "colors can be: red, green, pink, purple, white, yellow", 
	    "max and current values determines bar fillup, PlaceHolderAPI variables can be used for dinamic updates",
	    "Examples:",
	    "/cmi bossbar ExamplePlayer BossBarTitle",
	    "/cmi bossbarmsg all -t:1s -p:%server_max_players%/%server_online% -n:testbar -c:red &2Title of bar %server_online%/%server_max_players% &e%cmi_user_name%",
	    "/cmi bossbarmsg all -p:+1 -n:testbar - will add one percent towards current progresion bar by name",
	    "/cmi bossbarmsg all -p:-1 -n:testbar - will take out one percent from current progresion bar by name",
	    "/cmi bossbarmsg all -s:10 -n:testbar - will set bossbar style to 10 segments by bar name",
	    "https://www.spigotmc.org/wiki/cmi-bossbar-usage/",
	}
    )
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	// Boss bars need 1.9 or newer, so older servers get a message and no argument is read.
	if (plugin.getVersionCheckManager().getVersion().isLower(VersionChecker.Version.v1_9_R1)) {
	    plugin.sendMessage(sender, "&cCant use this command on your server version! Only 1.9 and above");
	    return true;
	}

	// The first argument is either a player name or the word "all", compared without regard to
	// case.
	String playerName = args[0];

	Player player = null;
	boolean all = false;
	if (!playerName.equalsIgnoreCase("all")) {
	    player = plugin.getPlayer(playerName);
	    if (player == null) {
		plugin.sendMessage(sender, LC.info_NoPlayer);
		return true;
	    }
	} else {
	    all = true;
	}
	
	List<String> restArgs = Arrays.asList(Arrays.copyOfRange(args, 1, args.length));
	
	String msg = "";
	Integer keepFor = null;
	String name = null;
	String maxEx = "";
	String currentEx = "";
	Double adjustPerc = null;
	BarColor col = BarColor.GREEN;
	BarStyle style = null;
	Integer ticks = null;
	List<String> cmds = new ArrayList<String>();

	// Group 2 captures the text between the quotes, so commands may contain spaces. For example,
	// -cmd:"say hi;;heal" gives the list ["say hi", "heal"].
	Pattern r = Pattern.compile("(-cmd:\")([^\"]*)(\")");

	// The words are joined back with spaces first, because a quoted command block arrives split
	// across several argument words.
	String fullArg = "";
	for (String one: restArgs) {
	    if (!fullArg.isEmpty())
		fullArg += " ";
	    fullArg += one;
	}
	
	Matcher matcher = r.matcher(fullArg);
	if (matcher.find()) {
	    String val = matcher.group(2);

	    if (val.contains(";;")) {
		cmds.addAll(Arrays.asList(val.split(";;")));
	    } else 
		cmds.add(val);
	    
	    // Only the first -cmd block is found. Removing it and splitting again rebuilds the word
	    // list, and doubled spaces left behind become empty words.
	    fullArg = fullArg.replace(matcher.group(0), "");

	    restArgs = new ArrayList<String>();
	    if (fullArg.contains(" "))
		restArgs.addAll(Arrays.asList(fullArg.split(" ")));
	    else
		restArgs.add(fullArg);
	}

	// Each word is checked against the flags in turn. Any word that is not a flag is appended to
	// the title in its original order.
	for (String arg : restArgs) {
	    // -cancel:* hides every bar of the target, and -cancel:name removes only that named bar
	    // where it exists. Either way the command ends here, and the later words are ignored.
	    if (arg.startsWith("-cancel:")) {
		try {
		    arg = arg.replace("-cancel:", "");
		    if (arg.equals("*")) {
			if (all) {
			    for (Player one: Bukkit.getOnlinePlayers()) {
				CMIUser user = plugin.getPlayerManager().getUser(one);
				user.hideBossBars();
			    }
			} else {
			    CMIUser user = plugin.getPlayerManager().getUser(player);
			    user.hideBossBars();
			}
		    } else {
			if (all) {
			    for (Player one: Bukkit.getOnlinePlayers()) {
				CMIUser user = plugin.getPlayerManager().getUser(one);
				BossBarInfo bb = user.getBossBar(arg);
				if (bb != null)
				    bb.remove();
			    }
			} else {
			    CMIUser user = plugin.getPlayerManager().getUser(player);
			    BossBarInfo bb = user.getBossBar(arg);
			    if (bb != null)
				bb.remove();
			}
		    }
		} catch (Exception e) {
		}
		return true;
	    }
	    if (arg.startsWith("-t:")) {
		try {
		    Long time = null;
		    // The parsed value is multiplied by 20 to give ticks, so a value of 5 becomes 100.
		    time = net.Quarilor.CMILib.Time.timeModifier.getTimeRangeFromString(arg.replace("-t:", ""));
		    if (time != null)
			keepFor = time.intValue() * 20;
		} catch (Exception e) {
		}
		continue;
	    } else if (arg.startsWith("-n:")) {
		try {
		    name = arg.replace("-n:", "");
		} catch (Exception e) {
		}
		continue;
	    } else if (arg.startsWith("-s:")) {
		try {
		    // Only 1, 6, 10, 12 and 20 map to a style. Any other value leaves style null.
		    switch (arg.replace("-s:", "")) {
		    case "1":
			style = BarStyle.SOLID;
			break;
		    case "6":
			style = BarStyle.SEGMENTED_6;
			break;
		    case "10":
			style = BarStyle.SEGMENTED_10;
			break;
		    case "12":
			style = BarStyle.SEGMENTED_12;
			break;
		    case "20":
			style = BarStyle.SEGMENTED_20;
			break;
		    default:
			break;
		    }
		} catch (Exception e) {
		}
		continue;
	    } else if (arg.startsWith("-p:") && arg.contains("/")) {
		try {
		    maxEx = arg.replace("-p:", "").split("/")[0];
		    currentEx = arg.replace("-p:", "").split("/")[1];
		} catch (Exception e) {
		}
		continue;
	    } else if (arg.startsWith("-p:") && !arg.contains("/")) {
		try {
		    // A form without a slash is a relative change. "+5" becomes 0.05 and "-1" becomes
		    // -0.01, while text that cannot be parsed leaves it null.
		    adjustPerc = Double.parseDouble(arg.replace("-p:", "").replace("+", ""));
		    adjustPerc = adjustPerc / 100D;
		} catch (Exception e) {
		}
		continue;
	    } else if (arg.startsWith("-a:")) {
		try {
		    ticks = Integer.parseInt(arg.replace("-a:", ""));
		} catch (Exception e) {
		}
		continue;
	    } else if (arg.startsWith("-c:")) {
		try {
		    String col1 = arg.replace("-c:", "");
		    // The colour name is matched against the BarColor names without regard to case. An
		    // unknown name keeps the GREEN default.
		    for (BarColor c: BarColor.values()) {
			if (c.name().equalsIgnoreCase(col1)) {
			    col = c;
			    break;
			}
		    }
		} catch (Exception e) {
		}
		continue;
	    }

	    if (!msg.isEmpty())
		msg += " ";
	    msg += arg;
	}

	// Without this permission the & codes stay as literal text in the title.
	if (PermissionsManager.CMIPerm.bossbar_colors.hasPermission(sender))
	    msg = ChatColor.translateAlternateColorCodes('&', msg);
	
	// Commands attached to the bar are dropped unless the sender holds the admin permission.
	if (!cmds.isEmpty() && !PermissionsManager.CMIPerm.command_bossbarmsg_admin.hasPermission(sender, true))
	    cmds.clear();

	if (player == null) {
	    if (all) {
		// A separate BossBarInfo is built for each online player, because the title placeholders
		// and the progress depend on that player.
		for (Player one: Bukkit.getOnlinePlayers()) {
		    Snd send = new Snd().setSender(sender).setTarget(one);
		    String cMsg = plugin.getLM().updateSnd(send, msg);

		    String message = plugin.getPlaceholderAPIManager().updatePlaceHolders(one, cMsg);
		    Double percen = getProgress(one, maxEx, currentEx);
		    
		    CMIUser user = plugin.getPlayerManager().getUser(one);
		    BossBarInfo bb = new BossBarInfo(user, name);		    
		    bb.setKeepForTicks(keepFor);
		    bb.setAdjustPerc(adjustPerc);
		    bb.setColor(col);
		    bb.setTitleOfBar(message);
		    bb.setPercentage(percen);
		    bb.setStyle(style);
		    bb.setAuto(ticks);
		    bb.setCmds(cmds);
		    user.addBossBar(bb);
		}
	    } else
		return false;
	    
	} else {

	    // For a single target the same steps run once, against that player.
	    Snd send = new Snd().setSender(sender).setTarget(player);
	    String cMsg = plugin.getLM().updateSnd(send, msg);
	    String message = plugin.getPlaceholderAPIManager().updatePlaceHolders(player, cMsg);
	    Double percen = getProgress(player, maxEx, currentEx);

	    CMIUser user = plugin.getPlayerManager().getUser(player);
	    BossBarInfo bb = new BossBarInfo(user, name);		    
	    bb.setKeepForTicks(keepFor);
	    bb.setAdjustPerc(adjustPerc);
	    bb.setColor(col);
	    bb.setTitleOfBar(message);
	    bb.setPercentage(percen);
	    bb.setStyle(style);
	    bb.setAuto(ticks);
	    bb.setCmds(cmds);
	    user.addBossBar(bb);
	}
	
	return true;
    }

    /**
     * @param player
     * @param maxEx - first part
     * @param currentEx  - second part
     * @return calculated precent
     */
    private static Double getProgress(Player player, String maxEx, String currentEx) {
	// A null result means no -p:max/current was given, so no fill is set. A part that fails to
	// parse prints a stack trace and falls back to a maximum of 100 or a current value of 0.
	Double percen = 0D;
	
	if (maxEx.isEmpty() || currentEx.isEmpty())
	    return null;
	
	Double maxD = 100D;
	try {
	    maxD = Double.parseDouble(CMI.getInstance().getPlaceholderAPIManager().updatePlaceHolders(player, maxEx));
	} catch (Exception e) {
	    e.printStackTrace();
	}
	Double currentD = 0D;
	try {
	    currentD = Double.parseDouble(CMI.getInstance().getPlaceholderAPIManager().updatePlaceHolders(player, currentEx));
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// A negative current value clamps to 0. A maximum of zero or less becomes current + 1, which
	// avoids dividing by zero. For example, a maximum of 0 with a current value of 3 gives 3 / 4 =
	// 0.75.
	if (currentD <= 0)
	    currentD = 0D;
	if (maxD <= 0)
	    maxD = currentD + 1;
	// For example, a current value of 5 out of 20 gives 0.25. A current value of 30 out of 20
	// gives 1.5, which is capped to 1 below.
	percen = currentD / maxD;
	
	if (percen > 1)
	    percen = 1D;
	if (percen < 0)
	    percen = 0D;
	
	return percen;
    }
    
}
