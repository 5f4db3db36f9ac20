/*
 * Sends a teleport request from one player to another, or cancels a request already sent. The
 * requester comes from the second argument or the sender, the receiver from the first, and the two
 * swap when the sender named themselves first. A cancel only removes the request. Otherwise the
 * request goes through checks for blacklisted items, duplicate or blocked requests, ignore,
 * silence, the accepting option and distance, and is then registered in the teleport manager. The
 * requester gets a message with a cancel button. The receiver gets the request with the remaining
 * time on hover, plus accept and deny buttons when that setting is enabled.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMISoundPreset;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.PlayerOptions.PlayerOption;
import com.Quarilor.CMI.Modules.Teleportations.TeleportManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.Container.CMILocation;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Messages.CMIMultiMessage;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class tpa implements Cmd {

    @Override
    public void getExtra(ConfigReader c) {
        c.get("requestSent", "{gcp}Request sent to {gcs}[playerDisplayName]");
        c.get("gotRequest", "{gcs}[senderDisplayName] {gcp}requests teleportation to you!");
        c.get("time", "{gcp}You have {gcs}[time]{gcp}to accept this request");
        c.get("canceled", "{gcp}Teleportation request has been cancelled");
        c.addComment("senderFeedbackMessageFormat", new String[] {"This line cant contain anything else then default variables ([message][cancelButton]), you can switch them around to your liking tho"});
        // The format is parsed below by plain prefix matching, so only these two tokens, in either
        // order, are understood.
        c.get("senderFeedbackMessageFormat", "[message][cancelButton]");
        c.get("alreadyRequesting", "{gcp}You are already requesting that {gcs}[playerDisplayName] {gcp}accepts your teleportation request");
        c.get("banned", "{gcp}You can't send a teleportation request to {gcs}[playerDisplayName] {gcp}for the next {gcs}[time]");
    }

    @Override
    @CAnnotation(
	info = "Ask the player if you can teleport to them",
	args = "[playerName] (playerName) (-c)",
	tab = {
	    "allPlayerName",
	    "playername",
	    "-c" },
	regVar = { 1, 2 },
	consoleVar = { 2, 3 },
	others = true
    )
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	// "-cancel-" in any position sets the cancel flag. The cancel button below sends
	// "-cancel-".
	boolean c = false;
	for (String arg : args) {
	    if (arg.equalsIgnoreCase("-cancel-"))
		c = true;
	}

	Player target = null;
	// A flag in the second position is not a name, so the sender becomes the requester; a console
	// with no name given gets the no-player message.
	if (args.length > 1 && !args[1].equalsIgnoreCase("-c") && !args[1].equalsIgnoreCase("-cancel-")) {
	    target = plugin.getTarget(sender, args[1], this);
	    if (target == null)
		return null;
	} else if (sender instanceof Player) {
	    target = (Player) sender;
	}

	if (target == null) {
	    LC.info_NoPlayer.sendMessage(sender);
	    return null;
	}

	Player teleTo = CMIUser.getOnlinePlayer(args[0], true);

	boolean currentLoc = plugin.getTeleportManager().isTpaCurrentLoc();
	// Current-location mode flips only when "-c" is the second or third argument and the sender
	// holds the permission.
	if (args.length > 1 && (args[1].equalsIgnoreCase("-c") || args.length > 2 && args[2].equalsIgnoreCase("-c")) && PermissionsManager.CMIPerm.teleport_currentlocation.hasPermission(sender)) {
	    currentLoc = !currentLoc;
	}

	// A receiver the requester cannot see is reported as not found.
	if (teleTo == null || (teleTo.isOnline() && !target.canSee(teleTo))) {
	    LC.info_NoPlayer.sendMessage(sender);
	    return null;
	}

	Snd fixer = new Snd().setSender(target).setTarget(teleTo);

	// When the sender names themselves first, the roles swap: sender S running /tpa S B makes S
	// the requester and B the receiver, while /tpa S alone fails because both sides are S.
	if (sender.getName().equals(teleTo.getName())) {

	    Player toChange = teleTo;
	    teleTo = target;
	    target = toChange;

	    fixer = new Snd().setSender(target).setTarget(teleTo);

	    if (sender.getName().equals(teleTo.getName())) {
		CMILC.info(tp.class.getSimpleName(), sender, "notAllowed", fixer);
		return null;
	    }
	}

	// Cancel runs before every other check and confirms only when a pending request was removed,
	// but it returns true either way.
	if (c) {
	    if (plugin.getTeleportManager().removeTpRequest(target, teleTo)) {
		CMILC.info(this, sender, "canceled");
	    }
	    return true;
	}

	if (plugin.getUtilManager().haveBlackListedItems(target, TeleportManager.TpAction.tpa))
	    return null;

	// A second request to the same player is refused while the first is pending, and a recorded
	// block for the pair reports its remaining time.
	if (plugin.getTeleportManager().isAlreadyInRequest(target, teleTo, TeleportManager.TpAction.tpa)) {
	    CMILC.info(this, sender, "alreadyRequesting", fixer);
	    return null;
	}

	if (plugin.getTeleportManager().isBlockedRequest(target, teleTo, TeleportManager.TpAction.tpa)) {
	    long ttime = plugin.getTeleportManager().getBlockTime(target, teleTo, TeleportManager.TpAction.tpa);
	    CMILC.info(this, sender, "banned", fixer, "[time]", CMITimeManager.to24hourShort(ttime));
	    return null;
	}

	// This catches both sides naming the same player without a swap, e.g. the console running /tpa
	// A A.
	if (target.getName().equals(teleTo.getName())) {
	    CMILC.info(tp.class.getSimpleName(), sender, "notAllowed", fixer);
	    return null;
	}

	// Check silence and ignore here

	CMIUser user = plugin.getPlayerManager().getUser(teleTo);

	// The bypass permissions here and below are checked on the sender, not on the requester.
	if (user.isIgnoring(target.getUniqueId()) && !PermissionsManager.CMIPerm.command_ignore_bypass.hasPermission(sender)) {
	    CMILC.info(ignore.class.getSimpleName(), sender, "ignoringYou", fixer);
	    return null;
	}

	if (user.isSilenceMode() && !PermissionsManager.CMIPerm.command_silence_bypass.hasPermission(sender)) {
	    CMILC.info(silence.class.getSimpleName(), sender, "inMode");
	    return null;
	}

	if (!user.getOptionState(PlayerOption.acceptingTPA) && !PermissionsManager.CMIPerm.command_tptoggle_bypass.hasPermission(sender)) {
	    CMILC.info(tp.class.getSimpleName(), sender, "notAllowed");
	    return null;
	}

	// A configured maximum of zero or less disables the distance check; otherwise the limit comes
	// from the requester's permission, with the configured maximum passed as the fallback, and a
	// resulting limit of zero or less also skips the check.
	if (plugin.getTeleportManager().getTpaMaxDistance() > 0) {
	    int limit = PermissionsManager.CMIPerm.command_tpa_max_$1.getPermissionInfo(target, "").getMaxValue(plugin.getTeleportManager().getTpaMaxDistance());
	    if (limit > 0) {
		if (CMILocation.getDistance(target.getLocation(), teleTo.getLocation()) > limit) {
		    CMILC.info_CantTeleportDistance.sendMessage(sender, "[amount]", limit);
		    return null;
		}
	    }
	}
	
	// If the manager declines to add the request, the command stops here without a message of its
	// own.
	if (!plugin.getTeleportManager().addTpRequest(target, teleTo, TeleportManager.TpAction.tpa, currentLoc)) {
	    return null;
	}

	RawMessage rmm = new RawMessage();
	String senderMessage = CMILC.getIM(this, "requestSent", fixer);
	senderMessage = plugin.getPlaceholderAPIManager().updatePlaceHolders(target, senderMessage);

	CMIMultiMessage mr = new CMIMultiMessage(senderMessage);

	// Multi-type messages are sent as they are, without a cancel button.
	if (!mr.isMultiType()) {
	    String format = CMILC.getIM(this, "senderFeedbackMessageFormat");
	    String message = "[message]";
	    String button = "[cancelButton]";
	    // Two passes cover the two tokens: [cancelButton][message] puts the button first, while
	    // any other leading text matches neither token, so nothing is added.
	    for (int iterator = 0; iterator < 2; iterator++) {
		if (format.startsWith(message)) {
		    rmm.addText(senderMessage);
		    format = format.substring(message.length());
		    continue;
		}
		if (format.startsWith(button)) {
		    rmm.addText(LC.modify_cancelSymbol).addHover(LC.modify_cancelSymbolHover)
			.addCommand("cmi tpa " + teleTo.getName() + " -cancel-");
		    format = format.substring(button.length());
		    continue;
		}
	    }

	    rmm.show(sender);
	} else {
	    CMILC.sendMessage(sender, senderMessage);
	}

	rmm = new RawMessage();
	rmm.addText(CMILC.getIM(this, "gotRequest", fixer))
	    .addHover(CMILC.getIM(this, "time", "[time]", CMITimeManager.to24hourShort(plugin.getTeleportManager().getTpaTime() * 1000L)));

	CMISoundPreset.TpaRequest.play(teleTo);

	// Accept and deny buttons appear only when the deny-confirm setting is on, and both pass the
	// requester's name.
	if (plugin.getTeleportManager().isDenyConfirm()) {
	    rmm.addText(LC.modify_acceptSymbol)
		.addHover(LC.modify_acceptSymbolHover)
		.addCommand("cmi tpaccept " + target.getName() + " tpa");
	    rmm.addText(LC.modify_denySymbol)
		.addHover(LC.modify_denySymbolHover)
		.addCommand("cmi tpdeny " + target.getName());
	}

	rmm.show(teleTo);
	return true;
    }
}
