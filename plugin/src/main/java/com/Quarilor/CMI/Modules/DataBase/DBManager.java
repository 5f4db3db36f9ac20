package com.Quarilor.CMI.Modules.DataBase;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.Quarilor.CMILib.Version.Schedulers.CMIScheduler;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Picks and opens the storage named by storage.method in config.yml (SqLite by default, the file
 * cmi.sqlite.db in the data folder; or MySQL, set up under mysql.* there), and saves changed users
 * a moment after they change.
 */
public class DBManager {

    public enum DataBaseType {
	MySQL, SqLite;

	public static DataBaseType getByName(String name) {
	    for (DataBaseType one : values()) {
		if (one.name().equalsIgnoreCase(name))
		    return one;
	    }
	    return null;
	}
    }

    /** Ticks between a user being marked as changed and the save. */
    private static final long SAVE_DELAY = 100L;

    private static ClassLoader classLoader;

    private final CMI plugin;
    private DBDAO dao;
    private DataBaseType dbType = DataBaseType.SqLite;

    private String mysqlHostname = "localhost:3306";
    private String mysqlDatabase = "minecraft";
    private String mysqlUsername = "root";
    private String mysqlPassword = "";
    private String mysqlPrefix = "CMI_";
    private boolean mysqlSsl = false;

    private final Set<CMIUser> forSave = new LinkedHashSet<CMIUser>();
    /** Saved inventories text waiting to be written, by user (guarded by forSave). */
    private final java.util.Map<CMIUser, String> inventoriesForSave = new java.util.LinkedHashMap<CMIUser, String>();
    private boolean saveScheduled = false;

    public DBManager(CMI plugin) {
	this.plugin = plugin;
	loadConfig();
	start(dbType);
    }

    /**
     * Reads the storage settings from config.yml; a missing file or setting keeps the default.
     */
    private void loadConfig() {
	File file = new File(plugin.getDataFolder(), "config.yml");
	if (!file.isFile())
	    return;
	YamlConfiguration c = YamlConfiguration.loadConfiguration(file);
	DataBaseType type = DataBaseType.getByName(c.getString("storage.method", "SqLite"));
	if (type != null)
	    dbType = type;
	mysqlHostname = c.getString("mysql.hostname", mysqlHostname);
	mysqlDatabase = c.getString("mysql.database", mysqlDatabase);
	mysqlUsername = c.getString("mysql.username", mysqlUsername);
	mysqlPassword = c.getString("mysql.password", mysqlPassword);
	mysqlPrefix = c.getString("mysql.tablePrefix", mysqlPrefix);
	mysqlSsl = c.getBoolean("mysql.ssl", mysqlSsl);
    }

    private void start(DataBaseType type) {
	dbType = type;
	switch (type) {
	case MySQL:
	    DBMySQL mysql = new DBMySQL(plugin, mysqlHostname, mysqlDatabase, mysqlUsername, mysqlPassword, mysqlPrefix, mysqlSsl);
	    dao = mysql;
	    mysql.initialize();
	    break;
	case SqLite:
	default:
	    DBSQLite sqlite = new DBSQLite(plugin, plugin.getDataFolder());
	    dao = sqlite;
	    sqlite.initialize();
	    break;
	}
    }

    public DBDAO getDB() {
	return dao;
    }

    public DataBaseType getDbType() {
	return dbType;
    }

    public boolean isConnected() {
	return dao != null && dao.isConnected();
    }

    /**
     * Closes the storage in use and opens the other kind.
     */
    public void switchDataBase() {
	if (dao != null)
	    dao.closeConnections();
	DataBaseType to = dbType == DataBaseType.MySQL ? DataBaseType.SqLite : DataBaseType.MySQL;
	// the connection settings as config.yml has them now
	loadConfig();
	start(to);
    }

    /**
     * Starts the timed save of the users waiting to be written, when one is not on its way yet.
     */
    public void start() {
	synchronized (forSave) {
	    if (saveScheduled || forSave.isEmpty() && inventoriesForSave.isEmpty())
		return;
	    saveScheduled = true;
	}
	CMIScheduler.runTaskLater(plugin, this::saveBatch, SAVE_DELAY);
    }

    /**
     * Drops the user from the users waiting to be written.
     */
    public void removeForSave(CMIUser user) {
	synchronized (forSave) {
	    forSave.remove(user);
	    inventoriesForSave.remove(user);
	}
    }

    /**
     * Writes the users still waiting to be saved and closes the connection.
     */
    public void close() {
	saveBatch();
	if (dao != null)
	    dao.closeConnections();
    }

    public void setClassLoader(ClassLoader loader) {
	classLoader = loader;
    }

    public static ClassLoader getClassLoader() {
	return classLoader;
    }

    /**
     * Marks the user as changed; it is written with the next batch, a few seconds later.
     */
    public void addForSave(CMIUser user) {
	if (user == null)
	    return;
	synchronized (forSave) {
	    forSave.add(user);
	    if (saveScheduled)
		return;
	    saveScheduled = true;
	}
	try {
	    CMIScheduler.runTaskLater(plugin, this::saveBatch, SAVE_DELAY);
	} catch (Throwable e) {
	    // No scheduler (the plug-in is not running): write now
	    saveBatch();
	}
    }

    /**
     * Queues the text of all the user's saved inventories ("" when it has none left); it is written
     * with the next batch, a few seconds later.
     */
    public void addForSave(CMIUser user, String inventories) {
	if (user == null)
	    return;
	synchronized (forSave) {
	    inventoriesForSave.put(user, inventories == null ? "" : inventories);
	    if (saveScheduled)
		return;
	    saveScheduled = true;
	}
	try {
	    CMIScheduler.runTaskLater(plugin, this::saveBatch, SAVE_DELAY);
	} catch (Throwable e) {
	    saveBatch();
	}
    }

    /**
     * Writes the waiting users off the main thread, now; with inventories, the waiting saved
     * inventories too (else they wait for the scheduled batch).
     */
    public void saveBatchAsync(boolean inventories) {
	CMIScheduler.runTaskAsynchronously(plugin, () -> {
	    if (inventories) {
		saveBatch();
		return;
	    }
	    List<CMIUser> users;
	    synchronized (forSave) {
		users = new ArrayList<CMIUser>(forSave);
		forSave.clear();
	    }
	    if (dao != null && !users.isEmpty())
		dao.saveUsers(users);
	});
    }

    /**
     * Writes the users marked as changed now instead of after the usual delay.
     */
    public void startRapidSave() {
	saveBatch();
    }

    /**
     * Writes every user marked as changed: off the main thread when async, else now.
     */
    public void saveBatch(boolean async) {
	if (async)
	    saveBatchAsync(true);
	else
	    saveBatch();
    }

    /**
     * Writes every user marked as changed, and the saved inventories waiting.
     */
    public void saveBatch() {
	List<CMIUser> users;
	java.util.Map<CMIUser, String> inventories;
	synchronized (forSave) {
	    saveScheduled = false;
	    if (forSave.isEmpty() && inventoriesForSave.isEmpty())
		return;
	    users = new ArrayList<CMIUser>(forSave);
	    forSave.clear();
	    inventories = new java.util.LinkedHashMap<CMIUser, String>(inventoriesForSave);
	    inventoriesForSave.clear();
	}
	if (dao == null)
	    return;
	if (!users.isEmpty())
	    dao.saveUsers(users);
	if (!inventories.isEmpty())
	    dao.saveInventories(inventories);
    }

    /**
     * Writes this user now.
     */
    /**
     * Marks the user's play time rewards (kept with the user) as changed; written shortly.
     */
    public void addForPlayTimeRewardSave(CMIUser user) {
	addForSave(user);
    }

    public boolean saveUser(CMIUser user) {
	synchronized (forSave) {
	    forSave.remove(user);
	}
	return dao != null && dao.saveUser(user);
    }

    /**
     * Writes all given users now, in one transaction.
     */
    public int saveUsers(List<CMIUser> users) {
	synchronized (forSave) {
	    forSave.removeAll(users);
	}
	return dao == null ? 0 : dao.saveUsers(users);
    }
}
