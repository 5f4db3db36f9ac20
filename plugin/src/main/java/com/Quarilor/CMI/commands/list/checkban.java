/*
 * Shows either one player's ban details or a paged list of player and IP bans. perform reads a
 * "-p:" page option and takes the first other argument as the name. showPlayerBan then looks up
 * the user off the main thread: if found, the detail view is printed back on the main thread;
 * otherwise bans are listed, filtered by the name when given. For senders with the modify
 * permission, the detail view offers click actions to unban, restart the ban with a new length,
 * edit the reason or set the source to console. Each action saves the entry and redraws the view.
 * Reasons appear only for senders with the see-reason permission.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIBanEntry;
import com.Quarilor.CMI.Containers.CMIBanRecords;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Containers.Snd;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Permissions.PermissionsManager;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;
import com.Quarilor.CMI.commands.CommandsHandler;
import com.Quarilor.CMI.utils.DateFormat;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import net.Quarilor.CMILib.Chat.ChatMessageEdit;
import net.Quarilor.CMILib.Colors.CMIChatColor;
import net.Quarilor.CMILib.Container.PageInfo;
import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;
import net.Quarilor.CMILib.RawMessages.RawMessage;
import net.Quarilor.CMILib.RawMessages.RawMessageCommand;
import net.Quarilor.CMILib.Time.CMITimeManager;
import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class checkban implements Cmd {

    @Override
    public void getExtra(ConfigReader cfg) {
	cfg.get("list", "{gcs}[place]{gcp}. {gcs}[playerDisplayName] {gcs}[time]");
	cfg.get("name", "{gcp}Name: {gcs}[playerName]");
	cfg.get("permanent", "{gcn}Permanent");
	cfg.get("bannedUntil", "{gcp}Banned for: {gcs}[time]");
	cfg.get("reason", "{gcp}Reason: {gcs}[reason]");
	cfg.get("bannedBy", "{gcp}Banned by: {gcs}[sourceDisplayName]");
	cfg.get("bannedWhen", "{gcp}Banned at: {gcs}[date]");
    }

    @Override
    @CAnnotation(
	info = "Check players ban status",
	args = "(playerName)",
	tab = "bannedplayername",
	regVar = {0, 1},
	consoleVar = {0, 1}
    )
    public Boolean perform(CMI plugin, CommandSender sender, String[] args) {
	String playerName = null;

	int page = 1;
	for (String one : args) {
	    try {
		// The prefix is removed before parsing. If the number fails to parse, the exception is
		// ignored and the remainder falls through as the name, so "-p:x" makes the name "x".
		if (one.startsWith("-p:")) {
		    one = one.replace("-p:", "");
		    page = Integer.parseInt(one);
		    continue;
		}
	    } catch (Exception e) {
	    }

	    if (playerName == null)
		playerName = one;
	}

	showPlayerBan(sender, playerName, page);
	return true;
    }

    private void showPlayerBan(CommandSender sender, String playerName, int page) {

	// The user lookup runs asynchronously. Only the detail view is scheduled back onto the main
	// thread; the list path runs inside the asynchronous task.
	CMIScheduler.runTaskAsynchronously(CMI.getInstance(), () -> {
	    CMIUser u = CMIUser.getUser(playerName);
	    // The cached user by name is tried first. The offline-player lookup is a fallback used
	    // only when a name was given.
	    if (u == null && playerName != null) {
		u = CMIUser.getUser(Bukkit.getOfflinePlayer(playerName));
	    }
	    if (u == null) {
		showPlayerList(sender, playerName, page);
		return;
	    }

	    CMIUser cu = u;

	    CMIScheduler.runTask(CMI.getInstance(), () -> {
		showPlayerBan(sender, cu);
	    });
	});

    }

    private void showPlayerList(CommandSender sender, String playerName, int page) {

	boolean canRead = PermissionsManager.CMIPerm.command_checkban_seereason.hasPermission(sender);

	LC.info_Spliter.sendMessage(sender);

	// Keys are creation times in descending order, so the newest ban comes first. Player and IP
	// bans share one map; a clashing time is moved back a millisecond so no ban is lost.
	Map<Long, BanEntry> list = new TreeMap<Long, BanEntry>(Collections.reverseOrder());

	BanList plBanList = CMIBanRecords.getBanEntries();

	if (plBanList != null) {
	    for (BanEntry ban : plBanList.getBanEntries()) {

		// The name is matched case-insensitively against the ban target; a null name keeps every
		// ban. Bans without a creation date are dropped because the sort key needs one.
		if (playerName != null && !playerName.equalsIgnoreCase(ban.getTarget()))
		    continue;
		if (ban.getCreated() == null)
		    continue;
		long key = ban.getCreated().getTime();
		while (list.containsKey(key))
		    key--;
		list.put(key, ban);
	    }
	}

	BanList ipBanList = CMIBanRecords.getBanEntriesByIP();

	if (ipBanList != null) {
	    for (BanEntry ban : ipBanList.getBanEntries()) {

		if (playerName != null && !playerName.equalsIgnoreCase(ban.getTarget()))
		    continue;
		if (ban.getCreated() == null)
		    continue;
		long key = ban.getCreated().getTime();
		while (list.containsKey(key))
		    key--;
		list.put(key, ban);
	    }
	}

	// The list shows 15 bans per page.
	PageInfo pi = new PageInfo(15, list.size(), page);

	for (Map.Entry<Long, BanEntry> ban : list.entrySet()) {
	    // Entries outside the requested page are skipped but still walked, so the positions stay
	    // correct.
	    if (!pi.isEntryOk())
		continue;

	    BanEntry bi = ban.getValue();
	    if (bi == null) {
		continue;
	    }

	    Snd s = new Snd().setSender(sender).setTargetName(bi.getTarget());
	    RawMessage rm = new RawMessage();

	    String lore = "";
	    if (bi.getSource() != null) {
		// When the ban has a source, the sender and source fields carry that name for the line and
		// hover. Without a source, the hover names the console.
		s = new Snd().setSourceName(bi.getSource()).setSenderName(bi.getSource()).setTargetName(bi.getTarget());
		lore = CMILC.getIM(this, "bannedBy", s);
	    } else {
		lore = CMILC.getIM(this, "bannedBy", "[sourceDisplayName]", LC.info_Console.getLocale());
	    }

	    if (canRead)
		lore += " \n" + CMILC.getIM(this, "reason", "[reason]", bi.getReason());

	    if (bi.getCreated() != null)
		lore += " \n" + CMILC.getIM(this, "bannedWhen", "[date]", DateFormat.MiliToDate(bi.getCreated().getTime()));

	    // left is -1 when there is no expiry or the stored expiry is -1, and then "permanent" is
	    // printed. Otherwise it is the remaining milliseconds from now.
	    long left = bi.getExpiration() == null || bi.getExpiration().getTime() == -1 ? -1 : bi.getExpiration().getTime() - System.currentTimeMillis();

	    // Clicking a line opens the detail view for that target.
	    rm.addText(CMILC.getIM(this, "list", "[place]", pi.getPositionForOutput(), s, "[time]", left == -1 ? CMILC.getIM(this, "permanent") : CMITimeManager.to24hourShort(left)))
		.addHover(lore).addCommand("cmi checkban " + bi.getTarget());
	    rm.show(sender);
	}
	// Page links rerun this command with "-p:" followed by the page number.
	pi.autoPagination(sender, CommandsHandler.getLabel() + " " + this.getClass().getSimpleName(), "-p:");
    }

    private void showPlayerBan(CommandSender sender, CMIUser u) {

	Snd s = new Snd().setSender(sender).setTarget(u);

	// A player who is not banned gets the unban command's not-banned message instead.
	if (!u.isBanned()) {
	    CMILC.info("unban", sender, "notBanned", s);
	    return;
	}

	LC.info_Spliter.sendMessage(sender);

	boolean canRead = PermissionsManager.CMIPerm.command_checkban_seereason.hasPermission(sender);
	boolean canChange = PermissionsManager.CMIPerm.command_checkban_modify.hasPermission(sender);

	CMIBanEntry pi = u.getBanEntry();

	RawMessage str = new RawMessage();
	str.addText(CMILC.getIM(this, "name", s));
	str.addHover(LC.info_Click.getLocale());
	// Clicking the name runs the info command for the ban target.
	str.addCommand(CommandsHandler.getLabel() + " " + info.class.getSimpleName() + " " + pi.getTarget());

	if (canChange) {
	    str.addText(" &7[Unban]");
	    str.addHover(LC.info_Click.getLocale());
	    // After unbanning, the full ban list is shown from page 1.
	    str.addCommand(new RawMessageCommand() {
		@Override
		public void run(CommandSender sender) {
		    CMIBanRecords.unBan(u);
		    showPlayerList(sender, null, 1);
		}
	    });
	}

	str.show(sender);

	RawMessage time = new RawMessage();
	time.addText(CMILC.getIM(this, "bannedUntil", "[time]", pi.isPermanent() ? CMILC.getIM(this, "permanent") : CMITimeManager.to24hourShort(pi.getLeftTime())));

	if (canChange) {
	    time.addText(" &7[Convert to:");
	    // The offered lengths are one hour, one day, 30 days and permanent (null).
	    addTimeModifier(time, u, 60 * 60 * 1000L);
	    addTimeModifier(time, u, 60 * 60 * 1000L * 24);
	    addTimeModifier(time, u, 60 * 60 * 1000L * 24 * 30);
	    addTimeModifier(time, u, null);
	    time.addText("]");
	}

	time.show(sender);

	if (canRead) {
	    RawMessage reason = new RawMessage();
	    reason.addText(CMILC.getIM(this, "reason", "[reason]", u.getBanEntry().getReason()));
	    if (canChange) {
		reason.addText(" &7" + CMIChatColor.stripColor(LC.modify_editSymbol.getLocale()));
		reason.addHover(LC.modify_editSymbolHover.getLocale("[text]", ""));
		reason.addCommand(new RawMessageCommand() {
		    @Override
		    public void run(CommandSender sender) {
			ChatMessageEdit ch = new ChatMessageEdit(sender, u.getBanEntry().getReason() == null ? "" : u.getBanEntry().getReason()) {
			    @Override
			    public void run(String message) {
				BanEntry be = CMIBanRecords.getBanEntry(u);
				// An empty reply, "_" or "delete" clears the reason; any other text replaces it.
				if (!message.isEmpty() && !message.equals("_") && !message.equalsIgnoreCase("delete")) {
				    be.setReason(message);
				} else {
				    be.setReason(null);
				}
				CMIBanRecords.updateBanEntry(u, be);
				be.save();

				showPlayerBan(sender, u);
			    }

			    @Override
			    public void onCancel() {
				showPlayerBan(sender, u);
			    }
			};
			ch.setCheckForCancel(true);
			ch.printMessage();
		    }
		});
	    }
	    reason.show(sender);
	}

	// When there is no source user, the console line is sent as plain text with no change action.
	if (u.getBanEntry().getSourceUser() != null) {
	    Snd s2 = new Snd().setSender(u.getBanEntry().getSourceUser()).setTarget(u);
	    s2.setSource(u.getBanEntry().getSourceUser());
	    RawMessage bannedBy = new RawMessage();
	    bannedBy.addText(CMILC.getIM(this, "bannedBy", s2));
	    if (canChange) {
		bannedBy.addText(" &7[Change to console]");
		bannedBy.addHover(LC.info_Click.getLocale());
		bannedBy.addCommand(new RawMessageCommand() {
		    @Override
		    public void run(CommandSender sender) {

			BanEntry be = CMIBanRecords.getBanEntry(u);
			be.setSource(LC.info_Console.getLocale());
			be.save();
			CMIBanRecords.updateBanEntry(u, be);
			showPlayerBan(sender, u);
		    }
		});
	    }
	    bannedBy.show(sender);
	} else {
	    CMILC.info(this, sender, "bannedBy", "[sourceDisplayName]", LC.info_Console.getLocale());
	}

	if (u.getBanEntry().getCreated() != null) {
	    RawMessage bannedWhen = new RawMessage();
	    bannedWhen.addText(CMILC.getIM(this, "bannedWhen", "[date]", DateFormat.MiliToDate(u.getBanEntry().getCreated())));
	    bannedWhen.show(sender);
	}

    }

    /**
     * Restarts the ban from now by resetting the creation date and setting the expiry to now plus
     * time, or clearing it for null. For example, "1H" expires an hour after the click, not an
     * hour after the original ban.
     */
    private void changeBanTime(CommandSender sender, CMIUser u, Long time) {

	BanEntry be = CMIBanRecords.getBanEntry(u);
	be.setCreated(new Date(System.currentTimeMillis()));
	if (time == null)
	    be.setExpiration(null);
	else
	    be.setExpiration(new Date(System.currentTimeMillis() + time));
	be.save();
	CMIBanRecords.updateBanEntry(u, be);

	showPlayerBan(sender, u);
    }

    private void addTimeModifier(RawMessage time, CMIUser u, Long value) {

	// The known lengths get short labels, null gives "P", and any other value is formatted as a
	// short time. For example, 86,400,000 ms gives "1D".
	String text = value == null ? "P" : (value == 60 * 60 * 1000L * 24 * 30 ? "1M" : (value == 60 * 60 * 1000L * 24 ? "1D" : (value == 60 * 60 * 1000L ? "1H" : CMITimeManager.to24hourShort(value))));

	time.addText(" " + (value == null ? "P" : text));
	time.addHover(value == null ? "P" : text);
	time.addCommand(new RawMessageCommand() {
	    @Override
	    public void run(CommandSender sender) {
		// Each button captures its own length, so a click applies only that value.
		changeBanTime(sender, u, value);
	    }
	});
    }
}
