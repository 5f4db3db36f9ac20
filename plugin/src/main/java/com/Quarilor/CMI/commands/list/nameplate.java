/*
 * Reads a player, prefix, suffix, color, reset and silent tokens from the arguments, then either
 * shows the target's current nameplate or updates it. Free words after a -pref: token join the
 * prefix, and free words after a -suf: token join the suffix, each added with a leading space. A
 * part that is not given keeps the user's stored value. The name color is stored before the prefix
 * is trimmed, so the trim can leave room for it. The result is applied, saved and reported unless
 * -s was given by a sender with the silent permission.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.CMIText;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Version.Version;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class nameplate implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("feedback", "{gcp}You have updated nameplate for {gcs}[playerDisplayName]{gcp}.");
	cfg.get("targetfeedback", "{gcp}Your nameplate got updated");
	cfg.get("namePlate", "{gcp}[playerDisplayName] name plate: {gcs}[namePlate]");
    }

    @CAnnotation(
	    priority = 70,
	    info = "Set players name plate prefix, suffix or its color",
	    args = "(playerName) (-pref:[some_prefix]) (-suf:[some_suffix]) (-c:[colorCode]) (reset) (-s)",
	    tab = {
		"playername",
		"reset%%-pref:",
		"%%-suf:",
		"%%-c:"
	    },
	    explanation = {
		"Use _ to add space and __ to add underscore for placeholder and similar"
	    },
	    regVar = -666,
	    consoleVar = -100,
	    others = true
    )
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	if (Version.isCurrentLower(Version.v1_9_R1)) {
	    sender.sendMessage(CMIChatColor.RED + "Only for 1.9+ servers");
	    return false;
	}

	if (Config.DisableTeamManagement) {
	    CMILC.info_TeamManagementDisabled.sendMessage(sender);
	    return null;
	}

	int s = 0;
	String targetName = null;
	String prefix = null;
	String suffix = null;
	String colorCode = null;
	int p = 0;
	int suff = 0;
	int reset = 0;

	for (String one : args) {
	    if (one.startsWith("-c:")) {
		colorCode = one.substring("-c:".length());
	    } else if (one.startsWith("reset")) {
		reset = 1;
	    } else if (one.equalsIgnoreCase("-s")) {
		if (PermissionsManager.CMIPerm.command_silent.hasPermission(sender)) {
		    s = 1;
		}
	    } else if (!one.startsWith("-pref:") && p == 0 || one.startsWith("-suf:")) {
		if (one.startsWith("-suf:") || suff != 0) {
		    if (suffix == null) {
			suffix = "";
		    }
		    if (one.startsWith("-suf:")) {
			suffix += one.substring("-suf:".length());
		    } else
			suffix += (" " + one);
		    p = 0;
		    suff = 1;
		} else {
		    if (targetName == null) {
			targetName = one;
		    }
		}
	    } else {
		if (prefix == null) {
		    prefix = "";
		}
		if (one.startsWith("-pref:")) {
		    prefix += one.substring("-pref:".length());
		} else
		    prefix += (" " + one);
		p = 1;
	    }
	}

	Player target = plugin.getTarget(sender, targetName, this);
	if (target == null) {
	    return null;
	}

	CMIUser user = plugin.getPlayerManager().getUser(target);

	Snd send = new Snd().setSender(sender).setTarget(target);

	// True for no arguments or a lone non-flag word, so a bare player name only displays the
	// stored color, prefix, name and suffix.
	if (args.length == 0 || !(targetName == null || args.length != 1)) {

	    colorCode = (user.getNamePlateNameColor() == null ? "" : user.getNamePlateNameColor()) +
			(user.getNamePlatePrefix() == null ? "" : user.getNamePlatePrefix()) +
			user.getName() +
			(user.getNamePlateSuffix() == null ? "" : user.getNamePlateSuffix());

	    CMILC.info(this, sender, "namePlate", send, "[namePlate]", colorCode);
	    return true;
	}

	// Reset blanks all three parts: the empty prefix and suffix replace the stored ones, and the
	// empty color clears the name color below.
	if (reset != 0) {
	    prefix = "";
	    suffix = "";
	    colorCode = "";
	}

	// A null prefix means there was no -pref: word and no reset, so the stored prefix is kept;
	// typed text has its underscores converted.
	if (prefix == null) {
	    prefix = user.getNamePlatePrefix();
	} else
	    prefix = CMIText.replaceUnderScoreSpace(prefix);

	if (colorCode != null) {
	    // A code that does not resolve, including the empty one from reset, clears the name color
	    // and calls setGlow with the user's current glow.
	    if (CMIChatColor.getColor(colorCode) != null) {
		user.setNamePlateNameColor(CMIChatColor.getColor(colorCode).getColor());
	    } else {
		user.setNamePlateNameColor(null);
		user.setGlow(user.getGlow(), false);
	    }
	}

	// The cap is 256, 64 or 16 characters by server version, two less when a name color is set;
	// e.g. on a pre-1.13 server with a color, a 20-character prefix is cut to 14.
	if (Version.isCurrentEqualOrHigher(Version.v1_17_R1)) {
	    if (prefix != null && prefix.length() > (user.getNamePlateNameColor() != null ? 254 : 256))
		prefix = prefix.substring(0, (user.getNamePlateNameColor() != null ? 254 : 256));
	} else if (Version.isCurrentEqualOrHigher(Version.v1_13_R1)) {
	    if (prefix != null && prefix.length() > (user.getNamePlateNameColor() != null ? 62 : 64))
		prefix = prefix.substring(0, (user.getNamePlateNameColor() != null ? 62 : 64));
	} else if (prefix != null && prefix.length() > (user.getNamePlateNameColor() != null ? 14 : 16))
	    prefix = prefix.substring(0, (user.getNamePlateNameColor() != null ? 14 : 16));

	if (suffix == null) {
	    suffix = user.getNamePlateSuffix();
	} else
	    suffix = CMIText.replaceUnderScoreSpace(suffix);

	// Suffix caps: on 1.17+ a 300-character suffix is cut to 255, on 1.13+ to 63, and older
	// servers keep at most 15.
	if (Version.isCurrentEqualOrHigher(Version.v1_17_R1)) {
	    if (suffix != null && suffix.length() >= 256)
		suffix = suffix.substring(0, 255);
	} else if (Version.isCurrentEqualOrHigher(Version.v1_13_R1)) {
	    if (suffix != null && suffix.length() >= 64)
		suffix = suffix.substring(0, 63);
	} else if (suffix != null && suffix.length() > 15)
	    suffix = suffix.substring(0, 15);

	user.setNamePlatePrefix(prefix);
	user.setNamePlateSuffix(suffix);
	user.reapplyNamePlate();

	plugin.save(target);

	if (s == 0)
	    CMILC.info(this, sender, "feedback", send);
	// The target gets its own message only when it is not the sender, compared by name ignoring
	// case.
	if (!target.getName().equalsIgnoreCase(sender.getName())) {
	    if (s == 0)
		CMILC.info(this, target, "targetfeedback", send);
	}

	return true;
    }
}
