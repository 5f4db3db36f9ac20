package com.Quarilor.CMI.Modules.Backup;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;
import com.Quarilor.CMI.Modules.DataBase.DBConnection;
import com.Quarilor.CMI.Modules.DataBase.DBDAO;
import com.Quarilor.CMI.Modules.DataBase.DBDAO.DBTables;
import com.Quarilor.CMI.Modules.DataBase.DBManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.Quarilor.CMILib.FileHandler.ConfigReader;

import org.bukkit.command.CommandSender;

/**
 * Data base back ups: copies of tables in an SQLite file of the back up folder, made from the data
 * base in use (SQLite or MySQL), and the restore of one user from such a file. Its settings are read early on start (before the data base opens), from
 * Settings/BackUp.yml, written with its defaults when missing.
 */
public class CMIBackUpManager {

    private static String folderName = "Backups";

    /**
     * Reads Settings/BackUp.yml and makes sure the back up folder exists.
     */
    public static void loadConfig() {
	CMI plugin = CMI.getInstance();
	ConfigReader c = new ConfigReader(new File(plugin.getDataFolder(), "Settings" + File.separator + "BackUp.yml"));
	c.addComment("Folder", "Folder inside the plugin's folder where data base back ups are kept");
	folderName = c.get("Folder", "Backups");
	c.save();

	File folder = new File(plugin.getDataFolder(), folderName);
	if (!folder.isDirectory())
	    folder.mkdirs();
    }

    /** The data keys of the users table that belong to play time and to its rewards. */
    private static final List<String> playTimeKeys = Arrays.asList(DBDAO.UserTablesFields.PlaytimeOptimized.name(), DBDAO.UserTablesFields.TotalPlayTime.name());
    private static final List<String> playTimeRewardKeys = Arrays.asList(DBDAO.UserTablesFields.PlayTimeRewards.name());

    private static File getFolder() {
	File folder = new File(CMI.getInstance().getDataFolder(), folderName);
	if (!folder.isDirectory())
	    folder.mkdirs();
	return folder;
    }

    /**
     * The back up file of that name (".db" added when the name has none), or null when there is
     * none.
     */
    public static CompletableFuture<File> getFileAsync(String fileName) {
	return CompletableFuture.supplyAsync(() -> {
	    if (fileName == null || fileName.contains("/") || fileName.contains("\\"))
		return null;
	    File file = new File(getFolder(), fileName);
	    if (!file.isFile())
		file = new File(getFolder(), fileName + ".db");
	    return file.isFile() ? file : null;
	});
    }

    /**
     * Copies the tables into a new back up file named by the time.
     */
    public static CompletableFuture<CMIBackupFeedback> backupDataBase(DBTables[] tables) {
	return backupDataBase("backup_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".db", tables);
    }

    /**
     * Copies the tables into the back up file of that name (replaced when it exists). Users
     * waiting to be saved are written first.
     */
    public static CompletableFuture<CMIBackupFeedback> backupDataBase(String fileName, DBTables[] tables) {
	CMI plugin = CMI.getInstance();
	plugin.getDbManager().saveBatch();
	DBDAO dao = plugin.getDbManager().getDB();
	return CompletableFuture.supplyAsync(() -> {
	    CMIBackupFeedback feedback = new CMIBackupFeedback();
	    File file = new File(getFolder(), fileName);
	    file.delete();
	    Connection out = openBackup(file);
	    if (out == null) {
		for (DBTables one : tables)
		    feedback.setTable(one, false);
		return feedback;
	    }
	    boolean any = false;
	    try {
		Map<DBTables, Boolean> copied = new LinkedHashMap<DBTables, Boolean>();
		for (DBTables one : tables) {
		    DBTables source = one.getStoredIn();
		    if (!copied.containsKey(source))
			copied.put(source, copyTable(dao, source, out));
		    feedback.setTable(one, copied.get(source));
		    any = any || copied.get(source);
		}
	    } finally {
		close(out);
	    }
	    if (any)
		feedback.setFile(file);
	    else
		file.delete();
	    return feedback;
	});
    }

    /**
     * Puts back the user's data of those tables from the newest back up file.
     */
    public static CompletableFuture<CMIBackupFeedback> restoreUserFromBackup(CommandSender sender, CMIUser user, DBTables[] tables) {
	File newest = null;
	File[] files = getFolder().listFiles((d, n) -> n.endsWith(".db"));
	if (files != null)
	    for (File one : files)
		if (newest == null || one.lastModified() > newest.lastModified())
		    newest = one;
	return restoreUserFromBackup(sender, user, newest, tables);
    }

    /**
     * Puts back the user's data of those tables from the back up file: the user's fields of each
     * table take the values they have there (a field the back up lacks is cleared), its saved
     * inventories are replaced. The user is saved shortly.
     */
    public static CompletableFuture<CMIBackupFeedback> restoreUserFromBackup(CommandSender sender, CMIUser user, File file, DBTables[] tables) {
	return CompletableFuture.supplyAsync(() -> {
	    CMIBackupFeedback feedback = new CMIBackupFeedback();
	    feedback.setFile(file);
	    for (DBTables one : tables)
		feedback.setTable(one, false);
	    Connection in = file == null ? null : openBackup(file);
	    if (in == null)
		return feedback;
	    try {
		Integer backupId = null;
		String data = null;
		PreparedStatement ps = in.prepareStatement("SELECT `id`, `data` FROM `" + DBTables.UserTable.getTableNameOnly() + "` WHERE `player_uuid` = ? ORDER BY `id` DESC;");
		ps.setString(1, user.getUniqueId().toString());
		ResultSet res = ps.executeQuery();
		if (res.next()) {
		    backupId = res.getInt(1);
		    data = res.getString(2);
		}
		res.close();
		ps.close();
		if (backupId == null)
		    return feedback;

		JsonObject from = parse(data);
		JsonObject current = parse(user.getSaveData());
		boolean dataChanged = false;
		for (DBTables one : tables) {
		    switch (one) {
		    case InvTable:
			feedback.setTable(one, restoreInventories(in, user, backupId));
			break;
		    case PlayTime:
			copyKeys(from, current, playTimeKeys);
			feedback.setTable(one, dataChanged = true);
			break;
		    case PlayTimeReward:
			copyKeys(from, current, playTimeRewardKeys);
			feedback.setTable(one, dataChanged = true);
			break;
		    case UserTable:
		    default:
			Set<String> keys = new HashSet<String>(from.keySet());
			keys.addAll(current.keySet());
			keys.removeAll(playTimeKeys);
			keys.removeAll(playTimeRewardKeys);
			copyKeys(from, current, keys);
			feedback.setTable(one, dataChanged = true);
			break;
		    }
		}
		if (dataChanged) {
		    user.loadSaveData(current.toString());
		    user.addForDelayedSave();
		}
	    } catch (SQLException e) {
		CMI.getInstance().consoleMessage("&cCould not restore " + user.getName() + " from " + file.getName() + ": " + e.getMessage());
	    } finally {
		close(in);
	    }
	    return feedback;
	});
    }

    private static boolean restoreInventories(Connection in, CMIUser user, int backupId) {
	try (PreparedStatement ps = in.prepareStatement("SELECT `inventories` FROM `" + DBTables.InvTable.getTableNameOnly() + "` WHERE `player_id` = ?;")) {
	    ps.setInt(1, backupId);
	    ResultSet res = ps.executeQuery();
	    String text = res.next() ? res.getString(1) : "";
	    res.close();
	    return CMI.getInstance().getSavedInventoryManager().restoreInventories(user, text);
	} catch (SQLException e) {
	    // the back up holds no inventories table
	    return false;
	}
    }

    private static void copyKeys(JsonObject from, JsonObject to, java.util.Collection<String> keys) {
	for (String key : keys) {
	    JsonElement value = from.get(key);
	    if (value == null)
		to.remove(key);
	    else
		to.add(key, value);
	}
    }

    private static JsonObject parse(String data) {
	try {
	    return JsonParser.parseString(data).getAsJsonObject();
	} catch (Throwable e) {
	    return new JsonObject();
	}
    }

    /**
     * Copies every row of the table from the data base in use into the back up; false when the
     * table can't be read.
     */
    private static boolean copyTable(DBDAO dao, DBTables table, Connection out) {
	synchronized (dao) {
	    DBConnection conn = dao.getConnection();
	    if (conn == null)
		return false;
	    String create;
	    String columns;
	    String marks;
	    if (table == DBTables.InvTable) {
		create = "CREATE TABLE `" + table.getTableNameOnly() + "` (`player_id` INTEGER, `inventories` text);";
		columns = "`player_id`, `inventories`";
		marks = "?, ?";
	    } else {
		create = "CREATE TABLE `" + table.getTableNameOnly() + "` (`id` INTEGER, `player_uuid` varchar(36), `username` varchar(20), `data` text);";
		columns = "`id`, `player_uuid`, `username`, `data`";
		marks = "?, ?, ?, ?";
	    }
	    try (Statement st = out.createStatement()) {
		st.execute(create);
		out.setAutoCommit(false);
		try (PreparedStatement select = conn.prepareStatement("SELECT " + columns + " FROM `" + table.getTableName() + "`;");
		    PreparedStatement insert = out.prepareStatement("INSERT INTO `" + table.getTableNameOnly() + "` (" + columns + ") VALUES (" + marks + ");")) {
		    ResultSet res = select.executeQuery();
		    int count = res.getMetaData().getColumnCount();
		    while (res.next()) {
			for (int i = 1; i <= count; i++)
			    insert.setObject(i, res.getObject(i));
			insert.executeUpdate();
		    }
		    res.close();
		}
		out.commit();
		out.setAutoCommit(true);
		return true;
	    } catch (SQLException e) {
		try {
		    if (!out.getAutoCommit()) {
			out.rollback();
			out.setAutoCommit(true);
		    }
		} catch (SQLException ignored) {
		}
		CMI.getInstance().consoleMessage("&cCould not back up " + table.getTableNameOnly() + ": " + e.getMessage());
		return false;
	    }
	}
    }

    /** An SQLite connection to the back up file, made when missing; null when it can't be opened. */
    private static Connection openBackup(File file) {
	try {
	    ClassLoader loader = DBManager.getClassLoader() != null ? DBManager.getClassLoader() : CMIBackUpManager.class.getClassLoader();
	    Driver driver = (Driver) Class.forName("org.sqlite.JDBC", true, loader).getDeclaredConstructor().newInstance();
	    return driver.connect("jdbc:sqlite:" + file.getPath(), new Properties());
	} catch (Throwable e) {
	    CMI.getInstance().consoleMessage("&cCould not open back up file " + file.getName() + ": " + e.getMessage());
	    return null;
	}
    }

    private static void close(Connection conn) {
	try {
	    conn.close();
	} catch (SQLException e) {
	}
    }
}
