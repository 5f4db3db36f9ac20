/*
 * Hands out JDBC connections from a bounded pool, all opened with one URL, user and password.
 * getConnection reuses an idle connection that still checks as valid, discards dead ones, and
 * opens more while fewer than 25 exist. Callers hand each connection back through
 * releaseConnection, and closeAll shuts every tracked connection.
 */
package com.Quarilor.CMI.Modules.DataBase_NEW;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import lombok.SneakyThrows;
import net.Quarilor.CMILib.Logs.CMIDebug;

public class DBConnectionPool_NEW {

    private final String url;
    private final String user;
    private final String password;

    private final int maxPoolSize = 25;

    /**
     * Idle connections ready to hand out, always a subset of created.
     */
    private final Queue<Connection> pool = new ArrayDeque<>();

    /**
     * Every connection opened and not yet discarded, whether idle or handed out; the 25 limit
     * counts this set.
     */
    private final Set<Connection> created = new HashSet<>();

    public DBConnectionPool_NEW(String url, String user, String password) throws SQLException {
	this.url = url;
	this.user = user;
	this.password = password;

	// Opening two at once means bad credentials or a bad URL fail the constructor with
	// SQLException.
	int initial = Math.min(2, maxPoolSize);
	for (int i = 0; i < initial; i++) {
	    pool.add(createNewConnection());
	}
    }

    private Connection createNewConnection() throws SQLException {
	Connection conn = DriverManager.getConnection(url, user, password);
	created.add(conn);
	return conn;
    }

    @SneakyThrows
    public synchronized Connection getConnection() {
	while (true) {
	    Connection conn = pool.poll();
	    if (conn != null) {
		if (conn.isValid(1) && !conn.isClosed()) {
		    CMIDebug.c("Getting pooled Connection, remains: ", getTotalConnections() + " / " + created.size());
		    return conn;
		}
		// Discard stale pooled connection
		created.remove(conn);
		try {
		    conn.close();
		} catch (SQLException ignored) {
		}
		continue;
	    }

	    // With 25 connections handed out and none idle, this fails and the call throws rather than
	    // waiting.
	    if (created.size() < maxPoolSize) {
		conn = createNewConnection();
		CMIDebug.c("Getting pooled Connection, remains: ", getTotalConnections() + " / " + created.size());
		return conn;
	    }

	    throw new SQLException("All database connections are in use");
	}
    }

    private int getTotalConnections() {
	return pool.size();
    }

    public synchronized void releaseConnection(Connection conn) {
	if (conn == null)
	    return;

	pool.offer(conn);
	notify();
	CMIDebug.c("Returned pooled Connection: ", getTotalConnections() + " / " + created.size());
    }

    public synchronized void closeAll() {
	for (Connection conn : created) {
	    try {
		conn.close();
	    } catch (SQLException e) {
		e.printStackTrace();
	    }
	}
	pool.clear();
	created.clear();
    }

    public synchronized boolean hasValidConnection() {
	// Only idle connections are checked, so this returns false while all are handed out.
	for (Connection conn : pool) {
	    try {
		if (conn != null && !conn.isClosed() && conn.isValid(1))
		    return true;
	    } catch (SQLException e) {
	    }
	}
	return false;
    }

}
