/*
 * MySQL or MariaDB storage behind the shared DBDAO base, reached through the MariaDB JDBC driver
 * with a URL built from the host, database and SSL flag. initialize runs the inherited setUp, and
 * this class supplies the setupConfig and checkUpdate steps, which create the prefixed config and
 * users tables. The other overrides run single statements or metadata lookups on the base class's
 * connection. Most failures print to the console and come back as false or null, not as
 * exceptions.
 */
package com.Quarilor.CMI.Modules.DataBase;

import com.Quarilor.CMI.CMI;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * MySQL (or MariaDB) storage, reached through the MariaDB driver. The tables carry the prefix set
 * in the settings.
 */
public class DBMySQL extends DBDAO {

    /**
     * Kept as the catalog for the metadata lookups in isTable and isCollumn, so only tables in
     * this database match.
     */
    private final String database;

    DBMySQL(CMI plugin, String hostname, String database, String username, String password, String prefix, boolean ssl) {
	super(plugin, "org.mariadb.jdbc.Driver", "jdbc:mariadb://" + hostname + "/" + database + "?useSSL=" + ssl + (ssl ? "" : "&sslMode=disable"), username, password,
	    prefix);
	this.database = database;
	setDbType(DBManager.DataBaseType.MySQL);
    }

    public void initialize() {
	try {
	    setUp();
	} catch (SQLException e) {
	    // A failed setup is printed, not thrown, so the object is still built and returned to the
	    // caller, with its tables possibly missing.
	    e.printStackTrace();
	}
    }

    @Override
    protected synchronized void setupConfig() throws SQLException {
	// Returns early when the config table already exists, so the version row is inserted only
	// once; a second insert would clash with the primary key on key.
	if (isTable(getPrefix() + "config"))
	    return;
	DBConnection connection = getConnection();
	if (connection == null)
	    return;
	executeSQL("CREATE TABLE IF NOT EXISTS `" + getPrefix() + "config` (`key` varchar(50) NOT NULL PRIMARY KEY, `value` int NOT NULL);");
	PreparedStatement ins = null;
	try {
	    ins = connection.prepareStatement("INSERT INTO `" + getPrefix() + "config` (`key`, `value`) VALUES (?, ?);");
	    ins.setString(1, "version");
	    ins.setInt(2, 1);
	    ins.execute();
	} finally {
	    // Closing in finally releases the statement even when the insert fails.
	    close(ins);
	}
    }

    @Override
    protected synchronized void checkUpdate() throws SQLException {
	if (getConnection() == null) {
	    plugin.consoleMessage("&cCould not run database updates!  Could not connect to MySQL!");
	    return;
	}
	// player_uuid is 36 characters, the length of a UUID in its hyphenated text form; data holds
	// the whole user as long text.
	executeSQL("CREATE TABLE IF NOT EXISTS `" + getPrefix() + "users` (`id` int NOT NULL AUTO_INCREMENT PRIMARY KEY, `player_uuid` varchar(36) NOT NULL, "
	    + "`username` varchar(20), `data` longtext);");
    }

    @Override
    public Statement prepareStatement(String query) {
	DBConnection connection = getConnection();
	if (connection == null)
	    return null;
	try {
	    // The caller must close the returned statement; null means there is no connection or
	    // preparing failed.
	    return connection.prepareStatement(query);
	} catch (SQLException e) {
	    e.printStackTrace();
	    return null;
	}
    }

    @Override
    public boolean createTable(String query) {
	if (query == null || query.isEmpty()) {
	    plugin.consoleMessage("&cCould not create table: query is empty or null.");
	    return false;
	}
	try {
	    executeSQL(query);
	    return true;
	} catch (SQLException e) {
	    plugin.consoleMessage("&cCould not create table, SQLException: " + e.getMessage());
	    return false;
	}
    }

    @Override
    public boolean isTable(String table) {
	DBConnection connection = getConnection();
	if (connection == null)
	    return false;
	ResultSet rs = null;
	try {
	    DatabaseMetaData meta = connection.getMetaData();
	    // rs.next() is true when at least one matching table row comes back.
	    rs = meta.getTables(database, null, table, null);
	    return rs.next();
	} catch (SQLException e) {
	    plugin.consoleMessage("&cCould not check if table \"" + table + "\" exists, SQLException: " + e.getMessage());
	    return false;
	} finally {
	    close(rs);
	}
    }

    @Override
    public boolean isCollumn(String table, String collumn) {
	DBConnection connection = getConnection();
	if (connection == null)
	    return false;
	ResultSet rs = null;
	try {
	    DatabaseMetaData meta = connection.getMetaData();
	    rs = meta.getColumns(database, null, table, collumn);
	    return rs.next();
	} catch (SQLException e) {
	    plugin.consoleMessage("&cCould not check if table \"" + table + "\" exists, SQLException: " + e.getMessage());
	    return false;
	} finally {
	    close(rs);
	}
    }

    @Override
    public boolean addCollumn(String table, String collumn, String options) {
	try {
	    // options go into the statement as given, e.g. table CMI_users, column nick and options
	    // varchar(20) give ALTER TABLE `CMI_users` ADD COLUMN `nick` varchar(20);. Any failure,
	    // including an existing column, returns false with no message.
	    executeSQL("ALTER TABLE `" + table + "` ADD COLUMN `" + collumn + "` " + options + ";");
	    return true;
	} catch (SQLException e) {
	    return false;
	}
    }

    @Override
    public boolean truncate(String table) {
	// Checking first gives a readable console message for a missing table instead of an SQL error.
	if (!isTable(table)) {
	    plugin.consoleMessage("&cTable \"" + table + "\" does not exist.");
	    return false;
	}
	try {
	    executeSQL("TRUNCATE TABLE `" + table + "`;");
	    return true;
	} catch (SQLException e) {
	    plugin.consoleMessage("&cError in wipeTable() query: " + e);
	    return false;
	}
    }
}
