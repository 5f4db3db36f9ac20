package com.Quarilor.CMI.Modules.DataBase;

import com.Quarilor.CMI.CMI;
import com.Quarilor.CMI.Containers.CMIUser;

import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * The storage both database kinds share: one connection, opened on first use through the JDBC
 * driver named at construction, and the users table. Each user is one row: its UUID, its name and
 * a text column holding the rest of its saved fields (see UserTablesFields).
 */
public abstract class DBDAO {

    /**
     * The tables, named without the prefix; getTableName() adds the prefix in use. Play time and
     * play time rewards are kept in the users table (keys of its data column), so their data is
     * stored in UserTable.
     */
    public enum DBTables {
	UserTable("users"), InvTable("inventories"), PlayTime("playtime"), PlayTimeReward("playtimereward");

	private final String name;

	DBTables(String name) {
	    this.name = name;
	}

	public String getName() {
	    return name;
	}

	/** The name without the prefix. */
	public String getTableNameOnly() {
	    return name;
	}

	/** The table that holds this data: itself, or the users table for play time and its rewards. */
	public DBTables getStoredIn() {
	    return this == PlayTime || this == PlayTimeReward ? UserTable : this;
	}

	/** The table by its constant or table name (case ignored), or null. */
	public static DBTables get(String name) {
	    for (DBTables one : values())
		if (one.name().equalsIgnoreCase(name) || one.name.equalsIgnoreCase(name))
		    return one;
	    return null;
	}

	public String getTableName() {
	    return currentPrefix + name;
	}
    }

    /**
     * The saved fields of a user. player_uuid and username are columns of their own; every other
     * field is a key of the data column.
     */
    public enum UserTablesFields {
	player_uuid, username, AFRecharge, AlertReason, AlertUntil, BanReason, BannedAt, BannedBy, BannedUntil, Balance, Charges, ChatColor,
	Collision, CommandSpy, Cooldowns, Cuffed, DeathLocation, DisplayName, Economy, Flying, FakeAccount, flightChargeEnabled, FlightCharge, Glow, God,
	Homes, Ignores, Ips, nickname, Jail, JailedUntil, JailReason, JoinedCounter, Kits, LastLoginTime, LastLogoffTime, LockedIps,
	LogOutLocation, Mail, Muted, MutedReason, NameColor, NamePrefix, NameSuffix, Notes, Options, pTime, PlaytimeOptimized, Rank,
	ShadowMuted, Silence, Skin, TeleportLocation, TotalPlayTime, tFly, UserMeta, Vanish, Votifier, Warnings, tGod, PlayTimeRewards;
    }

    /**
     * The table prefix of the database set up last, the one in use.
     */
    private static volatile String currentPrefix = "";

    protected CMI plugin;
    private final String driverName;
    private final String url;
    private final String username;
    private final String password;
    private final String prefix;
    private DBManager.DataBaseType dbType = DBManager.DataBaseType.SqLite;
    private DBConnection connection;

    protected DBDAO(CMI plugin, String driverName, String url, String username, String password, String prefix) {
	this.plugin = plugin;
	this.driverName = driverName;
	this.url = url;
	this.username = username;
	this.password = password;
	this.prefix = prefix == null ? "" : prefix;
    }

    /**
     * Creates the config, users and saved inventories tables where they are missing.
     */
    public final synchronized void setUp() throws SQLException {
	currentPrefix = prefix;
	if (getConnection() == null)
	    return;
	setupConfig();
	checkUpdate();
	createInventoriesTable();
    }

    protected abstract void setupConfig() throws SQLException;

    protected abstract void checkUpdate() throws SQLException;

    public abstract Statement prepareStatement(String query);

    public abstract boolean createTable(String query);

    public abstract boolean isTable(String table);

    public abstract boolean isCollumn(String table, String collumn);

    public abstract boolean addCollumn(String table, String collumn, String options);

    public abstract boolean truncate(String table);

    public String getPrefix() {
	return prefix;
    }

    public DBManager.DataBaseType getDbType() {
	return dbType;
    }

    public void setDbType(DBManager.DataBaseType dbType) {
	this.dbType = dbType;
    }

    /**
     * The open connection, reopened when it was closed or stopped answering; null when the
     * database cannot be reached.
     */
    public synchronized DBConnection getConnection() {
	if (connection != null) {
	    if (dbType == DBManager.DataBaseType.SqLite ? !connection.isClosed() : connection.isValid(2))
		return connection;
	    connection.closeConnection();
	    connection = null;
	}
	try {
	    ClassLoader loader = DBManager.getClassLoader() != null ? DBManager.getClassLoader() : DBDAO.class.getClassLoader();
	    Driver driver = (Driver) Class.forName(driverName, true, loader).getDeclaredConstructor().newInstance();
	    Properties info = new Properties();
	    if (username != null)
		info.put("user", username);
	    if (password != null)
		info.put("password", password);
	    java.sql.Connection conn = driver.connect(url, info);
	    if (conn == null)
		throw new SQLException("The driver " + driverName + " does not accept " + url);
	    connection = new DBConnection(conn);
	} catch (Throwable e) {
	    plugin.consoleMessage("&cCould not connect to the " + dbType.name() + " database: " + e.getMessage());
	    connection = null;
	}
	return connection;
    }

    public boolean isConnected() {
	return getConnection() != null;
    }

    public synchronized void closeConnections() {
	if (connection != null)
	    connection.closeConnection();
	connection = null;
    }

    protected void executeSQL(String sql) throws SQLException {
	DBConnection conn = getConnection();
	if (conn == null)
	    throw new SQLException("No database connection");
	Statement statement = conn.createStatement();
	try {
	    statement.execute(sql);
	} finally {
	    close(statement);
	}
    }

    protected void close(ResultSet res) {
	if (res == null)
	    return;
	try {
	    res.close();
	} catch (SQLException e) {
	    e.printStackTrace();
	}
    }

    protected void close(Statement stmt) {
	if (stmt == null)
	    return;
	try {
	    stmt.close();
	} catch (SQLException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Every user row, each made into a user with its saved fields; rows without a readable UUID
     * are skipped.
     */
    public synchronized List<CMIUser> loadUsers() {
	List<CMIUser> users = new ArrayList<CMIUser>();
	DBConnection conn = getConnection();
	if (conn == null)
	    return users;
	PreparedStatement ps = null;
	ResultSet res = null;
	try {
	    ps = conn.prepareStatement("SELECT `id`, `player_uuid`, `username`, `data` FROM `" + DBTables.UserTable.getTableName() + "`;");
	    res = ps.executeQuery();
	    while (res.next()) {
		UUID uuid;
		try {
		    uuid = UUID.fromString(res.getString("player_uuid"));
		} catch (IllegalArgumentException | NullPointerException e) {
		    continue;
		}
		CMIUser user = new CMIUser(uuid);
		user.setId(res.getInt("id"));
		user.setName(res.getString("username"), false);
		user.loadSaveData(res.getString("data"));
		users.add(user);
	    }
	} catch (SQLException e) {
	    plugin.consoleMessage("&cCould not load users: " + e.getMessage());
	} finally {
	    close(res);
	    close(ps);
	}
	return users;
    }

    /**
     * Writes one user: a new row when it has none yet (its id is then set), else an update of its
     * row.
     */
    public synchronized boolean saveUser(CMIUser user) {
	List<CMIUser> one = new ArrayList<CMIUser>();
	one.add(user);
	return saveUsers(one) == 1;
    }

    /**
     * Writes the given users in one transaction and returns how many were written.
     */
    public synchronized int saveUsers(Collection<CMIUser> users) {
	DBConnection conn = getConnection();
	if (conn == null || users.isEmpty())
	    return 0;
	String table = DBTables.UserTable.getTableName();
	int saved = 0;
	PreparedStatement insert = null;
	PreparedStatement update = null;
	PreparedStatement select = null;
	List<CMIUser> inserted = new ArrayList<CMIUser>();
	boolean autoCommit = true;
	try {
	    autoCommit = conn.getAutoCommit();
	    conn.setAutoCommit(false);
	    insert = conn.prepareStatement("INSERT INTO `" + table + "` (`player_uuid`, `username`, `data`) VALUES (?, ?, ?);");
	    update = conn.prepareStatement("UPDATE `" + table + "` SET `player_uuid` = ?, `username` = ?, `data` = ? WHERE `id` = ?;");
	    select = conn.prepareStatement("SELECT `id` FROM `" + table + "` WHERE `player_uuid` = ? ORDER BY `id` DESC;");
	    for (CMIUser user : users) {
		if (user == null || user.getUniqueId() == null)
		    continue;
		String data = user.getSaveData();
		if (user.getId() <= 0) {
		    insert.setString(1, user.getUniqueId().toString());
		    insert.setString(2, user.getName(false));
		    insert.setString(3, data);
		    insert.executeUpdate();
		    select.setString(1, user.getUniqueId().toString());
		    ResultSet res = select.executeQuery();
		    if (res.next()) {
			user.setId(res.getInt(1));
			inserted.add(user);
		    }
		    close(res);
		} else {
		    update.setString(1, user.getUniqueId().toString());
		    update.setString(2, user.getName(false));
		    update.setString(3, data);
		    update.setInt(4, user.getId());
		    update.executeUpdate();
		}
		saved++;
	    }
	    conn.commit();
	} catch (SQLException e) {
	    plugin.consoleMessage("&cCould not save users: " + e.getMessage());
	    for (CMIUser user : inserted)
		user.setId(0);
	    try {
		conn.rollback();
	    } catch (SQLException e1) {
	    }
	    saved = 0;
	} finally {
	    close(insert);
	    close(update);
	    close(select);
	    try {
		conn.setAutoCommit(autoCommit);
	    } catch (SQLException e) {
	    }
	}
	return saved;
    }

    /**
     * Creates the saved inventories table (one row a user: player_id, the user's row id, and the
     * text of all its saved inventories) where it is missing.
     */
    private void createInventoriesTable() throws SQLException {
	executeSQL("CREATE TABLE IF NOT EXISTS `" + DBTables.InvTable.getTableName() + "` (`player_id` int NOT NULL PRIMARY KEY, `inventories` longtext);");
    }

    /**
     * The saved inventories text of every user, by the user's row id.
     */
    public synchronized java.util.Map<Integer, String> loadInventories() {
	java.util.Map<Integer, String> result = new java.util.HashMap<Integer, String>();
	DBConnection conn = getConnection();
	if (conn == null)
	    return result;
	PreparedStatement ps = null;
	ResultSet res = null;
	try {
	    createInventoriesTable();
	    ps = conn.prepareStatement("SELECT `player_id`, `inventories` FROM `" + DBTables.InvTable.getTableName() + "`;");
	    res = ps.executeQuery();
	    while (res.next())
		result.put(res.getInt("player_id"), res.getString("inventories"));
	} catch (SQLException e) {
	    plugin.consoleMessage("&cCould not load saved inventories: " + e.getMessage());
	} finally {
	    close(res);
	    close(ps);
	}
	return result;
    }

    /**
     * Writes the saved inventories text of each user in one transaction: its row is replaced, or
     * deleted when the text is empty. A user without a row of its own is saved first, to get its id.
     */
    public synchronized int saveInventories(java.util.Map<CMIUser, String> inventories) {
	DBConnection conn = getConnection();
	if (conn == null || inventories.isEmpty())
	    return 0;
	for (CMIUser user : inventories.keySet())
	    if (user.getId() <= 0)
		saveUser(user);
	String table = DBTables.InvTable.getTableName();
	int saved = 0;
	PreparedStatement delete = null;
	PreparedStatement insert = null;
	boolean autoCommit = true;
	try {
	    createInventoriesTable();
	    autoCommit = conn.getAutoCommit();
	    conn.setAutoCommit(false);
	    delete = conn.prepareStatement("DELETE FROM `" + table + "` WHERE `player_id` = ?;");
	    insert = conn.prepareStatement("INSERT INTO `" + table + "` (`player_id`, `inventories`) VALUES (?, ?);");
	    for (java.util.Map.Entry<CMIUser, String> one : inventories.entrySet()) {
		if (one.getKey().getId() <= 0)
		    continue;
		delete.setInt(1, one.getKey().getId());
		delete.executeUpdate();
		if (one.getValue() != null && !one.getValue().isEmpty()) {
		    insert.setInt(1, one.getKey().getId());
		    insert.setString(2, one.getValue());
		    insert.executeUpdate();
		}
		saved++;
	    }
	    conn.commit();
	} catch (SQLException e) {
	    plugin.consoleMessage("&cCould not save inventories: " + e.getMessage());
	    try {
		conn.rollback();
	    } catch (SQLException e1) {
	    }
	    saved = 0;
	} finally {
	    close(delete);
	    close(insert);
	    try {
		conn.setAutoCommit(autoCommit);
	    } catch (SQLException e) {
	    }
	}
	return saved;
    }

    /**
     * Sets the saved inventories id of each of these users (keyed by row id) that has a row in the
     * saved inventories table.
     */
    public synchronized void getUserInvIds(java.util.Map<Integer, CMIUser> users) {
	DBConnection conn = getConnection();
	if (conn == null)
	    return;
	PreparedStatement ps = null;
	ResultSet res = null;
	try {
	    ps = conn.prepareStatement("SELECT `player_id` FROM `" + DBTables.InvTable.getTableName() + "`;");
	    res = ps.executeQuery();
	    while (res.next()) {
		CMIUser user = users.get(res.getInt("player_id"));
		if (user != null)
		    user.setInvId(res.getInt("player_id"));
	    }
	} catch (SQLException e) {
	    plugin.consoleMessage("&cCould not load saved inventory ids: " + e.getMessage());
	} finally {
	    close(res);
	    close(ps);
	}
    }

    /**
     * The saved inventories id of the user with this row id; 0 when it has none.
     */
    public synchronized int getInvId(int userId) {
	DBConnection conn = getConnection();
	if (conn == null)
	    return 0;
	PreparedStatement ps = null;
	ResultSet res = null;
	try {
	    ps = conn.prepareStatement("SELECT `player_id` FROM `" + DBTables.InvTable.getTableName() + "` WHERE `player_id` = ?;");
	    ps.setInt(1, userId);
	    res = ps.executeQuery();
	    return res.next() ? res.getInt("player_id") : 0;
	} catch (SQLException e) {
	    plugin.consoleMessage("&cCould not load saved inventory id: " + e.getMessage());
	    return 0;
	} finally {
	    close(res);
	    close(ps);
	}
    }

    /**
     * Deletes the user row with this id.
     */
    public synchronized boolean removeUser(int id) {
	DBConnection conn = getConnection();
	if (conn == null)
	    return false;
	PreparedStatement ps = null;
	try {
	    ps = conn.prepareStatement("DELETE FROM `" + DBTables.UserTable.getTableName() + "` WHERE `id` = ?;");
	    ps.setInt(1, id);
	    return ps.executeUpdate() > 0;
	} catch (SQLException e) {
	    plugin.consoleMessage("&cCould not remove user: " + e.getMessage());
	    return false;
	} finally {
	    close(ps);
	}
    }
}
