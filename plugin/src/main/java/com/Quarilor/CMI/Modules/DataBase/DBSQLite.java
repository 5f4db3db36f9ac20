/*
 * Gives the parent DBDAO an SQLite database stored as cmi.sqlite.db inside the plug-in's data
 * folder, using the org.sqlite.JDBC driver. setupConfig creates a prefixed config table seeded
 * with version 1 when sqlite_master has no such table, and checkUpdate tries to create the
 * prefixed users table. The remaining helpers run schema checks and changes on the shared
 * connection from getConnection. Most of them report an SQLException to the console and return
 * false or null instead of throwing.
 */
package com.Quarilor.CMI.Modules.DataBase;

import com.Quarilor.CMI.CMI;

import java.io.File;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBSQLite
extends DBDAO {
 /**
  * Runs the parent's setUp and only prints the stack trace on SQLException, so callers get no
  * failure signal.
  */
 public void initialize() {
  try {
   setUp();
  }
  catch (SQLException e) {
   e.printStackTrace();
  }
 }
 DBSQLite(CMI plugin, File dataFolder) {
  super(plugin, "org.sqlite.JDBC", "jdbc:sqlite:" + new File(dataFolder, "cmi.sqlite.db").getPath(), null, null, "");
  // Creates the data folder and any missing parents so the database file can be made inside it;
  // the result of mkdirs is not checked.
  if (!dataFolder.exists()) {
   dataFolder.mkdirs();
  }
  setDbType(DBManager.DataBaseType.SqLite);
 }
 protected synchronized void setupConfig() throws SQLException {
  DBConnection connection = getConnection();
  // With no connection, it logs and returns without creating or seeding anything.
  if (connection == null) {
   plugin.consoleMessage("&cCould not run database updates!  Could not connect to MySQL!");
   return;
  }
  PreparedStatement ps = null;
  ResultSet rs = null;
  int count = 0;
  try {
   // sqlite_master has one row per schema object by name, so a count of 0 means the prefixed
   // config table does not exist yet.
   ps = connection.prepareStatement("SELECT COUNT(*) FROM sqlite_master WHERE name = ?;");
   // With prefix "cmi_" the name looked up is "cmi_config".
   ps.setString(1, String.valueOf(this.getPrefix()) + "config");
   rs = ps.executeQuery();
   if (rs.next()) {
    count = rs.getInt(1);
   }
  }
  finally {
   // Closes the result set and then the statement even when the query throws; the SQLException
   // still reaches the caller.
   this.close(rs);
   this.close(ps);
  }
  // Only on first run: creates the key/value table and stores version = 1; errors here also
  // propagate to the caller.
  if (count == 0) {
   PreparedStatement ins = null;
   try {
    this.executeSQL("CREATE TABLE `" + this.getPrefix() + "config` (`key` varchar(50) NOT NULL PRIMARY KEY, `value` int NOT NULL);");
    ins = connection.prepareStatement("INSERT INTO `" + this.getPrefix() + "config` (`key`, `value`) VALUES (?, ?);");
    ins.setString(1, "version");
    ins.setInt(2, 1);
    ins.execute();
   }
   finally {
    this.close(ins);
   }
  }
 }
 /**
  * Only attempts to create the users table; the boolean from createDefaultUsersBase is ignored.
  */
 protected synchronized void checkUpdate() {
  DBConnection connection = this.getConnection();
  if (connection == null) {
   this.plugin.consoleMessage("&cCould not run database updates!  Could not connect to MySQL!");
   return;
  }
  this.createDefaultUsersBase();
 }
 /**
  * Returns true only when CREATE TABLE succeeds; the SQL has no IF NOT EXISTS, so once the table
  * exists the error is swallowed and false is returned.
  */
 private boolean createDefaultUsersBase() {
  boolean done = false;
  try {
   this.executeSQL("CREATE TABLE `" + this.getPrefix() + "users" + "` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, " + "`player_uuid` varchar(36) NOT NULL, " + "`username` varchar(20), " + "`data` text);");
   done = true;
  }
  catch (SQLException sQLException) {
  }
  return done;
 }
 /**
  * Returns a PreparedStatement typed as Statement, or null when there is no connection or
  * preparing fails; the caller must close it.
  */
 public Statement prepareStatement(String query) {
  PreparedStatement prepStmt = null;
  DBConnection connection = this.getConnection();
  if (connection == null) {
   return null;
  }
  try {
   prepStmt = connection.prepareStatement(query);
  }
  catch (SQLException | NumberFormatException e) {
   e.printStackTrace();
  }
  return prepStmt;
 }
 /**
  * Executes any SQL text, not only CREATE statements; a null or empty query returns false before
  * touching the connection.
  */
 public boolean createTable(String query) {
  Statement s = null;
  try {
   if (query == null || query.equals("")) {
    this.plugin.consoleMessage("&cCould not create table: query is empty or null.");
    return false;
   }
   s = this.getConnection().createStatement();
   s.execute(query);
   s.close();
   return true;
  }
  catch (SQLException ex) {
   this.plugin.consoleMessage("&cCould not create table, SQLException: " + ex.getMessage());
   // The statement is closed on success and failure alike.
   this.close(s);
   return false;
  }
 }
 /**
  * The table name is passed as a JDBC name pattern, where _ and % act as wildcards, and any
  * returned row counts as a match.
  */
 public boolean isTable(String table) {
  DatabaseMetaData meta = null;
  try {
   meta = this.getConnection().getMetaData();
   ResultSet rs = meta.getTables(null, null, table, null);
   if (rs.next()) {
    rs.close();
    return true;
   }
   rs.close();
   return false;
  }
  catch (SQLException e) {
   this.plugin.consoleMessage("&cCould not check if table \"" + table + "\" exists, SQLException: " + e.getMessage());
   return false;
  }
 }
 /**
  * Uses the same pattern matching as isTable, with both table and column names treated as
  * patterns.
  */
 public boolean isCollumn(String table, String collumn) {
  DatabaseMetaData meta = null;
  try {
   meta = this.getConnection().getMetaData();
   ResultSet rs = meta.getColumns(null, null, table, collumn);
   if (rs.next()) {
    rs.close();
    return true;
   }
   rs.close();
   return false;
  }
  catch (SQLException e) {
   this.plugin.consoleMessage("&cCould not check if table \"" + table + "\" exists, SQLException: " + e.getMessage());
   return false;
  }
 }
 /**
  * Separate try blocks: a failure to create the statement is logged, while a failed ALTER only
  * returns false. For example, ("cmi_users", "nick", "text") runs "ALTER TABLE cmi_users ADD nick
  * text".
  */
 public boolean addCollumn(String table, String collumn, String options) {
  Statement s;
  try {
   s = this.getConnection().createStatement();
  }
  catch (SQLException ex) {
   this.plugin.consoleMessage("&cCould not add new collumn, SQLException: " + ex.getMessage());
   return false;
  }
  try {
   s.executeUpdate("ALTER TABLE " + table + " ADD " + collumn + " " + options);
   s.close();
   return true;
  }
  catch (SQLException e) {
   this.close(s);
   return false;
  }
 }
 /**
  * SQLite has no TRUNCATE statement, so every row is removed with DELETE FROM; returns false when
  * isTable finds no such table.
  */
 public boolean truncate(String tbName) {
  Statement s = null;
  try {
   if (!this.isTable(tbName)) {
    this.plugin.consoleMessage("&cTable \"" + tbName + "\" does not exist.");
    return false;
   }
   s = this.getConnection().createStatement();
   s.executeUpdate("DELETE FROM " + tbName + ";");
   s.close();
   return true;
  }
  catch (SQLException ex) {
   // Lock errors and the "no result set" notice are expected and not reported
   if (!ex.getMessage().toLowerCase().contains("locking") && !ex.getMessage().toLowerCase().contains("locked") && !ex.toString().contains("not return ResultSet")) {
    this.plugin.consoleMessage("&cError in wipeTable() query: " + ex);
   }
   this.close(s);
   return false;
  }
 }
}
