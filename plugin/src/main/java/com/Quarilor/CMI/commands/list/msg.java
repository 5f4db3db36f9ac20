/*
 * Runs a private message command: the words after the target name are joined, passed through the
 * chat filter for player senders, stripped of color and given URL handling, then delivered either
 * over BungeeCord or to a local player. A muted player sender without the bypass permission is
 * stopped before any of this. Remote targets are checked for vanish, ignore and silence. Local
 * targets are checked for existence and online state, visibility, whether they accept private
 * messages, and group permission, in that order. Every failed check sends a reply and returns
 * null; true is returned only once the message has been handed to the chat format manager.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Config;
import com.Quarilor.CMI.Containers.CMIColorTypes;
import com.Quarilor.CMI.Containers.CMIMessageReplies;
import com.Quarilor.CMI.Containers.CMITextCleaner;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.BungeeCord.BungeePlayer;
import com.Quarilor.CMI.Modules.ChatFilter.RuleResponse;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.Modules.PlayerOptions.PlayerOption;
import com.Quarilor.CMI.Modules.Vanish.VanishAction;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.Arrays;
import java.util.List;

import net.Quarilor.CMILib.Chat.ChatFilterBlockType;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.Time.CMITimeManager;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class msg implements Cmd {
    @Override
    public void getExtra(ConfigReader config) {
	// Registers the default texts for this command's locale keys; the bracketed placeholders are
	// filled in when the messages are sent.
	config.get("TargetMsg", "{gcn}[{gcs}[senderDisplayName] {gcn}-> &8me{gcn}]&r&f [message]");
	config.get("SenderMsg", "{gcn}[{gcs}me {gcn}-> {gcs}[playerDisplayName]{gcn}]&r&f [message]");
	config.get("noPM", "{gcd}Player is not accepting private messages now");
	config.get("badGroup", "{gcd}Can't send private messages to this group of players");
    }

    @CAnnotation(priority = 48, info = "Sends message to player", args = "[playerName] [message]", tab = "playername", explanation = {
	"If message starts with ! then clean message without sender name will be shown",
	"Requires cmi.command.msg.clean permission",
	"If message starts with !- then clean message without sender name will be shown and without option to reply",
	"Requires cmi.command.msg.noreply permission"

    }, regVar = {
	-100, -1
    }, consoleVar = {
	-100, -1
    }, ignoreHelpPage = true, others = false, customAlias = "w")
    @Override
    public Boolean perform(CMI plugin, CommandSender player, String[] args) {

	if (player instanceof Player) {

	    CMIUser sender = plugin.getPlayerManager().getUser((Player) player);

	    // Only player senders are checked for a mute, so the console is never blocked here. The
	    // time shown is the shadow mute end if one applies, otherwise the normal mute end, minus
	    // the current time. The reason line is appended only when a reason is stored.
	    if (sender.isMuted() && Config.MuteNoPm && !PermissionsManager.CMIPerm.command_mute_bypass.hasPermission(player)) {
		CMILC.info("mute", player, "muted", "[time]", CMITimeManager.to24hourShort((sender.isShadowMuted() ? sender.getShadowMutedUntil() : sender.getMutedUntil()) - System.currentTimeMillis()) + (sender.getMutedReason() == null ? "" : CMILC.getIM("mute", "reason", "[reason]", sender.getMutedReason())));
		// Null is the value every refusal path in this method returns.
		return null;
	    }
	}

	// Assumes at least one argument; the first argument is always the target name.
	String playername = args[0];

	// The remaining words are joined with single spaces, so ["Bob","hi","there"] gives "hi there".
	// With no words the message is empty.
	List<String> message = Arrays.asList(Arrays.copyOfRange(args, 1, args.length));

	StringBuilder messageB = new StringBuilder();
	for (String one : message) {
	    if (!messageB.toString().isEmpty())
		messageB.append(" ");
	    messageB.append(one);
	}

	String msg = messageB.toString();

	boolean allowFilterBlock = true;

	RuleResponse response = null;

	// Console messages skip the chat filter entirely, and response stays null for them.
	if (player instanceof Player) {
	    response = plugin.getChatFilterManager().getCorrectMessage((Player) player, msg, true);

	    if (!response.getRules().isEmpty()) {
		response.informStaff((Player) player);
		response.performCommands((Player) player);

		// All drops the message after staff have been informed and the filter commands have run.
		// Others still sends it, but clears allowFilterBlock, which later suppresses the
		// cross-server send and is passed on to local delivery.
		switch (response.getMaxFilterBlockType()) {
		case All:
		    return null;
		case Others:
		    allowFilterBlock = false;
		    break;
		default:
		    break;
		}

		// The filtered text replaces the original only when at least one rule matched.
		msg = response.getUpdatedMessage();
	    }
	}

	String cleanedMsg = plugin.getChatFormatManager().updateUrl(CMIChatColor.deColorize(msg));

	// The network path is taken only when BungeeCord messaging is enabled, the server is on
	// BungeeCord, and the name is found on another server. Otherwise the local lookup below
	// handles the target.
	if (plugin.getChatFormatManager().isBungeeMessages() && plugin.getBungeeCordManager().isBungeeCord() && plugin.getBungeeCordManager().isPlayerOnAnotherServer(playername)) {

	    if (plugin.getChatManager().isColorsPrivateMessage())
		cleanedMsg = CMITextCleaner.cleanFromColorCodes(player, cleanedMsg, CMIColorTypes.privatemessage, false);

	    BungeePlayer tPl = plugin.getBungeeCordManager().getBungeePlayer(playername);

	    // The console may message vanished remote players; a player sender needs the vanish
	    // permission. An unknown remote player falls through to the not-online reply.
	    if (tPl != null && (!(player instanceof Player) || !tPl.getVanished() || PermissionsManager.CMIPerm.command_msg_vanish.hasPermission(player))) {

		CMIUser targetUser = plugin.getPlayerManager().getUser(tPl.getUniqueId());

		// Ignore and silence are checked only for player senders whose target has a user record
		// here. Both give the same not-online reply as an absent player.
		if (targetUser != null && player instanceof Player) {
		    if (targetUser.isIgnoring(((Player) player).getUniqueId()) && !PermissionsManager.CMIPerm.command_ignore_bypass.hasPermission(player)) {
			LC.info_NotOnline.sendMessage(player);
			return null;
		    }

		    if (targetUser.isSilenceMode() && !PermissionsManager.CMIPerm.command_silence_bypass.hasPermission(player)) {
			LC.info_NotOnline.sendMessage(player);
			return null;
		    }
		}

		// When the filter blocked the message for others, the cross-server send is skipped and
		// only the local formatting call below runs.
		if (allowFilterBlock)
		    plugin.getBungeeCordManager().sendPrivateMessage(player.getName(), tPl.getName(), cleanedMsg);
		plugin.getChatFormatManager().sendMessage(player.getName(), tPl.getName(), cleanedMsg);

		return true;
	    }

	    LC.info_NotOnline.sendMessage(player);
	    return null;
	}

	CMIUser target = plugin.getPlayerManager().getUserByAproxName(playername);
	Player targetPlayer = target == null ? null : target.getPlayer(false);

	// Fails when there is no user or no online player, unless the name is "console" or the
	// localized console name with colors stripped, or when a player is found but is offline. So
	// "msg console hi" passes with a null target and a null targetPlayer.
	if (((target == null && !args[0].equalsIgnoreCase("console")) && !args[0].equalsIgnoreCase(CMIChatColor.stripColor(LC.info_Console.getLocale()))) ||
	    (targetPlayer == null && !args[0].equalsIgnoreCase("console") && !args[0].equalsIgnoreCase(CMIChatColor.stripColor(LC.info_Console.getLocale()))) ||
	    (targetPlayer != null && !targetPlayer.isOnline())) {
	    LC.info_NoPlayer.sendMessage(player);
	    return null;
	}

	// A target the sender cannot see, whose vanish does not cover private messages, is reported as
	// missing unless the sender has the vanish permission or last exchanged messages with this
	// exact name (ignoring case).
	if (targetPlayer != null && (player instanceof Player && !((Player) player).canSee(targetPlayer) && target != null && !target.getVanish().is(VanishAction.PrivateMessages)) && !PermissionsManager.CMIPerm.command_msg_vanish.hasPermission(player)) {

	    String last = CMIMessageReplies.getMessageReplyTo(player.getName());

	    if (last == null || !last.equalsIgnoreCase(playername)) {
		LC.info_NoPlayer.sendMessage(player);
		return null;
	    }
	}

	// The private message toggle applies only to player senders.
	if (targetPlayer != null && (target != null && player instanceof Player)) {
	    if (!target.getOptionState(PlayerOption.acceptingPM) && !PermissionsManager.CMIPerm.command_msg_togglebypass.hasPermission(player)) {
		CMILC.info(this, player, "noPM");
		return null;
	    }
	}

	// Applies to console senders too; a target with an empty group name skips the check.
	if (plugin.getChatManager().isPrivateMessagesGroups() && target != null && target.isOnline()) {
	    String playerGroup = target.getGroupName();
	    if (!playerGroup.isEmpty() && !PermissionsManager.CMIPerm.command_msg_$1_send.hasPermission(player, playerGroup)) {
		CMILC.info(this, player, "badGroup");
		return null;
	    }
	}

	// Console messages always go through the color cleaner, while player messages do only when
	// colors in private messages are enabled.
	if (plugin.getChatManager().isColorsPrivateMessage() || !(player instanceof Player))
	    cleanedMsg = CMITextCleaner.cleanFromColorCodes(player, cleanedMsg, CMIColorTypes.privatemessage, false);

	// targetPlayer is null here when the target is the console.
	plugin.getChatFormatManager().sendMessage(player, targetPlayer, cleanedMsg, allowFilterBlock);

	return true;
    }
}
