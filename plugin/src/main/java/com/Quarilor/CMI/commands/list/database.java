/*
 * Runs database backup and per-player restore actions, handing the work to the backup manager and
 * reporting its asynchronous result. Arguments, in any order, are sorted into an action, a player,
 * table types and a file name. Missing tables fall back to defaults for each action. Completion
 * callbacks turn the per-table success map into a coloured feedback line.
 */
package com.Quarilor.CMI.commands.list;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Locale.CMILC;
import com.Quarilor.CMI.Modules.Backup.CMIBackUpManager;
import com.Quarilor.CMI.Modules.Backup.CMIBackupFeedback;
import com.Quarilor.CMI.Modules.DataBase.DBDAO.DBTables;
import com.Quarilor.CMI.commands.CAnnotation;
import com.Quarilor.CMI.commands.Cmd;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.Quarilor.CMILib.FileHandler.ConfigReader;
import net.Quarilor.CMILib.Locale.LC;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class database implements Cmd {

	@Override
	public void getExtra(ConfigReader cfg) {
		cfg.get("backupSuccess", "{gcp}Backup created with name {gcs}[name] {gcp}Tables: {gcs}[types]");
		cfg.get("backupFailed", "{gcp}Backup failed");

		cfg.get("userDataRestored", "{gcp}Restored {gcs}[playerName] {gcp}data. Tables: {gcs}[types]");
		cfg.get("userDataFailed", "{gcw}Restoring failed for {gcs}[playerName]");
	}

	private enum Action {
		restoreplayer, backup, list;

		/**
		 * Matches an action name case-insensitively and returns null when none fits, which lets
		 * the parser treat the word as some other argument.
		 */
		public static Action get(String value) {
			for (Action one : Action.values()) {
				if (one.toString().equalsIgnoreCase(value))
					return one;
			}
			return null;
		}
	}

	@Override
	@CAnnotation(info = "Manage backup data", args = "[action] (playerName) (dataType) (fileName)", multiTab = {
			"restoreplayer [playerName] ||usertable,inventories,playtime,playtimereward", "backup ||usertable,inventories,playtime,playtimereward" }, regVar = { 0, 1, 2, 3,
					4 }, consoleVar = { 0, 1, 2, 3, 4 })
	public Boolean perform(CMI plugin, CommandSender sender, String[] args) {

		Action action = null;
		Set<DBTables> types = new HashSet<>();
		String playerName = null;
		String fileName = null;

		// Each argument is tried in turn as an action (until one is found), then as an existing
		// user's name (first match only), then as a table type, then as a file name if it contains
		// a dot. Arguments matching none of these are ignored.
		for (String one : args) {
			if (action == null) {
				action = Action.get(one);
				if (action != null)
					continue;
			}

			if (playerName == null && CMIUser.getUser(one) != null) {
				playerName = one;
				continue;
			}

			DBTables tbl = DBTables.get(one);
			if (tbl != null) {
				types.add(tbl);
				continue;
			}

			if (one.endsWith(".db") || one.contains("cmi.sqlite") || one.contains(".")) {
				fileName = one;
				continue;
			}
		}

		// Without a recognised action the command falls back to list, which returns false.
		if (action == null) {
			action = Action.list;
		}

		switch (action) {
		case restoreplayer:
			CMIUser user = plugin.getUser(sender, playerName, this);
			if (user == null)
				return null;

			// A restore with no tables named includes every table type.
			if (types.isEmpty()) {
				for (DBTables one : DBTables.values()) {
					types.add(one);
				}
			}

			DBTables[] tablesToInclude = convert(types);
			if (fileName != null) {
				// A named backup file is resolved asynchronously, and the restore only starts once
				// it is found; otherwise the sender gets the incorrect-file message.
				CMIBackUpManager.getFileAsync(fileName).thenAccept(dbFile -> {

					if (dbFile == null) {
						CMILC.info_IncorrectFile.sendMessage(sender);
						return;
					}
					CMIBackUpManager.restoreUserFromBackup(sender, user, dbFile, tablesToInclude).whenComplete((f, ex) -> playerFeedback(f, sender, user));
				});
				break;
			}

			CMIBackUpManager.restoreUserFromBackup(sender, user, tablesToInclude).whenComplete((f, ex) -> playerFeedback(f, sender, user));

			break;
		case backup:
			// Backups may only be started from the console. With no tables named, the user and
			// playtime reward tables are used.
			if (sender instanceof Player) {
				LC.info_FromConsole.sendMessage(sender);
				return null;
			}

			if (types.isEmpty()) {
				types.add(DBTables.UserTable);
				types.add(DBTables.PlayTimeReward);
			}
			
			DBTables[] tablesToBackup = convert(types);
			
			if (fileName != null) {
				CMIBackUpManager.backupDataBase(fileName, tablesToBackup).whenComplete((f, ex) -> backupFeedback(f, sender));
				break;
			}

			CMIBackUpManager.backupDataBase(tablesToBackup).whenComplete((f, ex) -> backupFeedback(f, sender));
			break;
		case list:
			return false;
		default:
			break;
		}

		return true;
	}

	private static void backupFeedback(CMIBackupFeedback f, CommandSender sender) {
		if (f.getFile() != null)
			CMILC.info(database.class, sender, "backupSuccess", "[name]", f.getFile().getName(), "[types]", getTablesFeedbackMessage(f));
		else
			CMILC.info(database.class, sender, "backupFailed");
	}

	/**
	 * Joins the table names, each prefixed with the enabled colour if that table succeeded or the
	 * disabled colour if not, with the list separator between entries. For example, two tables
	 * with one success give two coloured names joined by one separator.
	 */
	private static String getTablesFeedbackMessage(CMIBackupFeedback f) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<DBTables, Boolean> entry : f.getTables().entrySet()) {
			if (!sb.toString().isEmpty()) {
				sb.append(LC.info_ListSpliter.getLocale());
			}
			sb.append((entry.getValue() ? LC.modify_enabledColor.getLocale() : LC.modify_disabledColor.getLocale()) + entry.getKey().getTableNameOnly());
		}
		return sb.toString();
	}

	private static void playerFeedback(CMIBackupFeedback f, CommandSender sender, CMIUser user) {
		boolean success = false;
		// A restore counts as successful when at least one table reports true.
		for (Map.Entry<DBTables, Boolean> entry : f.getTables().entrySet()) {
			if (entry.getValue()) {
				success = true;
			}
		}

		if (success)
			CMILC.info(database.class, sender, "userDataRestored", user, "[types]", getTablesFeedbackMessage(f));
		else
			CMILC.info(database.class, sender, "userDataFailed", user);
	}

	private static DBTables[] convert(Set<DBTables> from) {
		Set<DBTables> to = new HashSet<>();

		// Returns an empty array for a null or empty set; otherwise returns the set's tables in
		// its iteration order.
		if (from == null || from.isEmpty())
			return to.toArray(new DBTables[0]);

		return from.toArray(new DBTables[0]);
	}
}
