/*
 * Mutes public chat for a duration by storing an end time and a reason on the chat format manager.
 * The first argument that parses as a time sets the duration; "-s" silences the announcement only
 * for senders with the silent permission; every other word joins the reason. The duration defaults
 * to one hour, and unless silent the sender and the server are told, with the reason broadcast
 * separately when present.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Time.CMITimeManager;
import net.Quarilor.CMILib.Time.timeModifier;

import org.bukkit.command.CommandSender;

public class mutechat implements Cmd {
    @Override
    public void getExtra(ConfigReader config) {
	config.get("mutedFor", "{gcp}Public chat muted for {gcs}[time]");
	config.get("isMuted", "!actionbar!{gcp}Public chat is muted for {gcs}[time]");
	config.get("muteReason", "{gcp}Mute reason: {gcs}[reason]");
    }

    @CAnnotation(info = "Prevent public messages", args = "(time) (-s) (reason)", tab = {}, explanation = {
	"Examples: ", "/cmi mutechat 1m", "/cmi mutechat 1h " }, others = false)
    @Override
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

	Long time = null;
	int withoutAnnouncement = 0;
	String reason = "";
	// The time test comes first, so "-s" is checked only afterwards. Without the permission, "-s"
	// becomes part of the reason. Example: ["30m","-s","raid"] with the permission gives 1800
	// seconds, silent, reason "raid".
	for (String one : args) {
	    if (time == null) {
		try {
		    Long newTime = timeModifier.getTimeRangeFromString(one);
		    if (newTime != null) {
			time = newTime;
			continue;
		    }

		} catch (Exception e) {
		}
	    }

	    if (one.equalsIgnoreCase("-s") && PermissionsManager.CMIPerm.command_silent.hasPermission(sender, false)) {
		withoutAnnouncement = 1;
		continue;
	    }

	    if (!reason.isEmpty())
		reason += " ";
	    reason += one;
	}

	if (time == null)
	    time = 3600L;

	// A negative time is clamped to zero, which sets the mute end to now.
	Long seconds = time > 0 ? time : 0L;

	plugin.getChatFormatManager().setChatMutedUntil(System.currentTimeMillis() + (seconds * 1000));
	// The reason is always overwritten, so an empty reason clears an earlier one.
	plugin.getChatFormatManager().setChatMutedReason(reason);

	if (withoutAnnouncement == 0) {
	    CMILC.info(this, sender, "mutedFor", "[time]", CMITimeManager.to24hourShort(seconds * 1000));
	    CMILC.broadcastMessage(sender, CMILC.getIM(this, "mutedFor", "[time]", CMITimeManager.to24hourShort(seconds * 1000)), false);
	    if (!reason.isEmpty())
		CMILC.broadcastMessage(sender, CMILC.getIM(this, "muteReason", "[reason]", reason), true);
	}
	return true;
    }
}
