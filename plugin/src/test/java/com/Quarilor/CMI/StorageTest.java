/*
 * Tests stored user data through console commands, and often restarts the server to show that what
 * was written is read back: user meta, swapping two users' data, removing users and duplicates,
 * importing users from world files and from another plug-in's userdata, clearing a field, backup
 * and restore, purge, and moving between SQLite and MySQL. The private helpers reach the plug-in's
 * objects by reflection on the main thread. call chains no-argument getters from the plug-in, and
 * user and meta look up one user and one meta key. everyoneLeaves quits every online player after
 * each test, so players joined in one test are not carried into the next.
 */
package com.Quarilor.CMI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

/**
 * Storage: user meta, switching, removing and importing users, resetting fields,
 * back ups, purge, and the move between SQLite and MySQL (a MariaDB server that .ci/mariadb
 * starts, found through .ci/mariadb.env).
 */
class StorageTest extends ServerTest {

    @AfterEach
    void everyoneLeaves() {
	// The names are first copied into a list on the main thread. Each quit then runs outside that
	// step, so the online collection is not walked while it changes.
	for (String name : server.sync(() -> Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList())))
	    run("quit " + name);
    }

    /** Calls a chain of no-argument methods on the plug-in, on the main thread. */
    private static Object call(Object target, String... methods) {
	return server.sync(() -> {
	    // A null target starts the chain at the CMI plug-in. Each name is then called on the
	    // previous result, so call(null, "getDbManager", "saveBatch") runs
	    // plugin.getDbManager().saveBatch(). Each name must be a public method with no arguments.
	    Object o = target == null ? Bukkit.getPluginManager().getPlugin("CMI") : target;
	    for (String m : methods)
		o = o.getClass().getMethod(m).invoke(o);
	    return o;
	});
    }

    /** The plug-in's user of that name, or null. */
    private static Object user(String name) {
	Object pm = call(null, "getPlayerManager");
	// getUser takes a String. Tests pass both player names and UUID strings (see
	// removeuserDuplicatesKeepsLastSeen).
	return server.sync(() -> pm.getClass().getMethod("getUser", String.class).invoke(pm, name));
    }

    /** Writes the users waiting to be saved now. */
    private static void flush() {
	// Used before players quit, so their rows are written and removeuser has something to delete.
	call(null, "getDbManager", "saveBatch");
    }

    private static String meta(String name, String key) {
	Object meta = call(user(name), "getMeta");
	// The tests expect null when the key is absent, for example after a swap or a reset.
	return server.sync(() -> (String) meta.getClass().getMethod("getValue", String.class).invoke(meta, key));
    }

    private static void setConfig(String... pathsAndValues) throws IOException {
	File file = new File(dir, "plugins/CMI/config.yml");
	YamlConfiguration c = YamlConfiguration.loadConfiguration(file);
	// Arguments come as path, value pairs. An odd count reaches past the array end and throws
	// ArrayIndexOutOfBoundsException. Only the file is written; nothing here asks the plug-in to
	// reload it.
	for (int i = 0; i < pathsAndValues.length; i += 2)
	    c.set(pathsAndValues[i], pathsAndValues[i + 1]);
	c.save(file);
    }

    @Test
    void usermetaAddsIncrementsListsAndKeeps() {
	run("join Ann");
	assertTrue(lines(run("cmi usermeta Ann add title Sir Knight"), "Added meta for Ann with key as title and value as Sir Knight").length() > 0);
	run("cmi usermeta Ann increment level 2");
	// Increments add up: 2 plus 0.5 gives 2.5. The restart then shows that both keys were saved.
	assertTrue(lines(run("cmi usermeta Ann increment level 0.5"), "Changed level meta from 2 to new value of 2.5").length() > 0);
	assertTrue(lines(run("cmi usermeta Nobody list"), "Can't find player").length() > 0);
	restart();
	String list = all(run("cmi usermeta Ann list"));
	assertTrue(list.contains("title: Sir Knight") && list.contains("level: 2.5"), list);
    }

    @Test
    void switchplayerdataSwapsStoredData() {
	run("join Hal");
	run("join Ivy");
	run("cmi usermeta Hal add color red");
	run("cmi usermeta Ivy add pet cat");
	assertTrue(lines(run("cmi switchplayerdata Hal Ivy"), "Hal data got switched with Ivy").length() > 0);
	// An unknown second name is refused. The restart afterwards checks that the earlier swap was
	// stored, not just held in memory.
	assertTrue(lines(run("cmi switchplayerdata Hal Nobody"), "Can't find player").length() > 0);
	restart();
	assertEquals("cat", meta("Hal", "pet"));
	assertNull(meta("Hal", "color"));
	assertEquals("red", meta("Ivy", "color"));
    }

    @Test
    void removeuserDropsUserAndRow() {
	run("join Gus");
	run("join Gil");
	// Writing both users before they quit makes sure stored rows exist for removeuser to delete.
	flush();
	run("quit Gus");
	run("quit Gil");
	UUID gus = StandInServer.offlineUUID("Gus");
	assertTrue(lines(run("cmi removeuser " + gus), "User (" + gus + ") removed").length() > 0);
	assertTrue(lines(run("cmi removeuser " + StandInServer.offlineUUID("Gil")), "removed").length() > 0);
	assertTrue(lines(run("cmi removeuser not-a-uuid"), "Provide valid UUID").length() > 0);
	// Removal also deletes the player's .dat file under world/playerdata.
	assertFalse(new File(dir, "world/playerdata/" + gus + ".dat").exists(), "its data file is purged");
	restart();
	assertNull(user("Gus"));
	assertNull(user("Gil"));
    }

    @Test
    void removeuserDuplicatesKeepsLastSeen() {
	run("join Zed");
	run("quit Zed");
	// another account under the same name
	run("join Zed Yan");
	run("quit Zed");
	// The duplicate report comes later than the command, so runUntil waits for it. "1/1" means the
	// single duplicate found was removed.
	assertTrue(lines(runUntil("cmi removeuser duplicates", "duplicates removed"), "1/1 duplicates removed").length() > 0);
	assertNull(user(StandInServer.offlineUUID("Zed").toString()), "the one seen earlier goes");
	assertNotNull(user(StandInServer.offlineUUID("Yan").toString()));
    }

    @Test
    void importoldusersAddsKnownPlayersOnce() throws IOException {
	File data = new File(dir, "world/playerdata");
	data.mkdirs();
	// lastPlayed is set 7,200,000 ms (two hours) before now, which is why seen later reports "2h".
	// The files are written before a restart so the users exist only on disk.
	for (String name : new String[] { "Carl", "Dora" })
	    Files.write(new File(data, StandInServer.offlineUUID(name) + ".yml").toPath(),
		("name: " + name + "\nfirstPlayed: 1000\nlastPlayed: " + (System.currentTimeMillis() - 7_200_000) + "\n").getBytes(StandardCharsets.UTF_8));
	restart();
	assertNull(user("Carl"));
	List<String> out = run("cmi importoldusers");
	assertTrue(lines(out, "Imported 2 new users").length() > 0, all(out));
	// A second import finds both users already known and adds none.
	assertTrue(lines(run("cmi importoldusers"), "Imported 0 new users").length() > 0, "known users are not imported twice");
	assertTrue(lines(run("cmi seen Carl"), "Carl has been Offline since 2h").length() > 0, "the last-played time comes along");
	restart();
	assertNotNull(user("Carl"));
	assertNotNull(user("Dora"));
    }

    @Test
    void resetdbfieldsClearsColumnForAllOrOne() {
	run("join Kim");
	run("join Lou");
	run("cmi usermeta Kim add a 1");
	run("cmi usermeta Lou add b 2");
	// -p: limits the reset to one player, so the other player's meta "b" stays "2". The field name
	// is matched with either capitalisation.
	assertTrue(lines(run("cmi resetdbfields UserMeta -p:Kim"), "Updated 1 players").length() > 0);
	assertEquals("2", meta("Lou", "b"));
	run("cmi usermeta Kim add a 1");
	List<String> out = run("cmi resetdbfields usermeta");
	// Only some "Updated" line is required, because users left from other tests in the shared
	// database may also hold meta.
	assertFalse(lines(out, "Updated").isEmpty(), all(out));
	assertTrue(lines(run("cmi resetdbfields usermeta"), "Updated 0 players").length() > 0, "nothing left to reset");
	assertTrue(lines(run("cmi resetdbfields nosuchfield"), "Cant find field by this name").length() > 0);
	restart();
	assertNull(meta("Kim", "a"));
	assertNull(meta("Lou", "b"));
    }

    @Test
    void databaseBacksUpAndRestoresPlayer() {
	run("join Max");
	run("join Ned");
	run("cmi usermeta Max add rank gold");
	run("cmi usermeta Ned add rank iron");
	// Saves the users table and the inventories table into one.db. The report line must name the
	// file and both tables.
	List<String> out = runUntil("cmi database backup usertable inventories one.db", "Backup created");
	String line = lines(out, "Backup created");
	assertTrue(line.contains("one.db") && line.contains("users") && line.contains("inventories"), all(out));
	run("cmi usermeta Max add rank none");
	run("cmi usermeta Ned add rank none");
	out = runUntil("cmi database restoreplayer Max usertable one.db", "Restored");
	assertTrue(lines(out, "Restored Max data. Tables: users").length() > 0, all(out));
	// Named with no table or file, the restore still brings back "iron". This is the second
	// player's data, taken from the backup made above.
	runUntil("cmi database restoreplayer Ned", "Restored Ned");
	assertEquals("gold", meta("Max", "rank"));
	assertEquals("iron", meta("Ned", "rank"));
	assertTrue(lines(runUntil("cmi database restoreplayer Max missing.db", "find that file"), "Can't find that file").length() > 0);
    }

    @Test
    void importfromEssentialsTakesHomesAndNicknames() throws IOException {
	run("join Eve");
	run("join Finn");
	// the converter reads plugins/Essentials under the server's working folder (here the test's)
	File essentials = new File("plugins/Essentials");
	// The converter reads plugins/Essentials relative to the test's own working folder, not the
	// server folder, so the files are made there and removed in finally.
	File folder = new File(essentials, "userdata");
	folder.mkdirs();
	try {
	    for (String name : new String[] { "Eve", "Finn" })
		Files.write(new File(folder, StandInServer.offlineUUID(name) + ".yml").toPath(), ("nickname: Sir" + name
		    + "\nhomes:\n  base:\n    world: world\n    x: 1.0\n    y: 64.0\n    z: 2.0\n    yaw: 0.0\n    pitch: 0.0\n").getBytes(StandardCharsets.UTF_8));
	    // Without naming what to convert, such as home and nick, the command asks for it.
	    assertTrue(lines(run("cmi importfrom essentials"), "You forgot to provide information").length() > 0);
	    List<String> out = runUntil("cmi importfrom essentials home nick", "Data will be saved into data base");
	    assertTrue(lines(out, "Converted: 2/2 users").length() > 0 && lines(out, "Data will be saved").length() > 0, all(out));
	} finally {
	    for (File one : folder.listFiles())
		one.delete();
	    folder.delete();
	    essentials.delete();
	    // The parent of "plugins/Essentials" is "plugins". File.delete does not remove a folder
	    // that still has files, so a plugins folder holding anything else stays.
	    essentials.getParentFile().delete();
	}
	// The restart checks that each nickname ("Sir" plus the name) and the home "base" were saved
	// to the database.
	restart();
	for (String name : new String[] { "Eve", "Finn" }) {
	    Object user = user(name);
	    assertEquals("Sir" + name, call(user, "getNickName"));
	    assertNotNull(server.sync(() -> user.getClass().getMethod("getHome", String.class).invoke(user, "base")), name);
	}
    }

    @Test
    void purgeRemovesInactiveDataFiles() throws IOException {
	File data = new File(dir, "world/playerdata");
	data.mkdirs();
	String[] names = { "Old1", "Old2" };
	for (String name : names) {
	    UUID id = StandInServer.offlineUUID(name);
	    // lastPlayed of 2000 ms after the epoch makes both users long inactive. The one-byte .dat
	    // file is what purge is expected to delete.
	    Files.write(new File(data, id + ".yml").toPath(), ("name: " + name + "\nfirstPlayed: 1000\nlastPlayed: 2000\n").getBytes(StandardCharsets.UTF_8));
	    Files.write(new File(data, id + ".dat").toPath(), new byte[] { 0 });
	}
	restart();
	// "now" is not a valid argument. It gets the usage text and must leave the files in place.
	assertTrue(lines(run("cmi purge now"), "[console]").length() > 0, "a wrong argument shows the usage");
	assertTrue(new File(data, StandInServer.offlineUUID("Old1") + ".dat").exists());
	runUntil("cmi purge", "Removed data of");
	for (String name : names)
	    assertFalse(new File(data, StandInServer.offlineUUID(name) + ".dat").exists(), name);
    }

    @Test
    void migratedatabaseMovesToMySqlAndBack() throws IOException {
	Properties db = new Properties();
	// Connection settings come from .ci/mariadb.env, found one folder above the working folder.
	try (FileReader in = new FileReader(new File(System.getProperty("user.dir"), "../.ci/mariadb.env"))) {
	    db.load(in);
	}
	run("join Ola");
	run("join Pia");
	run("cmi usermeta Ola add home north");
	run("cmi usermeta Pia add home south");
	run("quit Ola");
	run("quit Pia");

	// Port 1 is set on purpose so the first migration fails to connect, before the real port, user
	// and password are written.
	setConfig("mysql.hostname", db.getProperty("CMI_DB_HOST") + ":1", "mysql.database", db.getProperty("CMI_DB_NAME"));
	assertTrue(lines(runUntil("cmi migratedatabase", "Cant establish"), "Cant establish connection with (MySQL) data base").length() > 0);

	setConfig("mysql.hostname", db.getProperty("CMI_DB_HOST") + ":" + db.getProperty("CMI_DB_PORT"), "mysql.username", db.getProperty("CMI_DB_USER"),
	    "mysql.password", db.getProperty("CMI_DB_PASSWORD"));
	// Each migratedatabase call switches to the other store: SQLite to MySQL here, and MySQL back
	// to SQLite below.
	List<String> out = runUntil("cmi migratedatabase", "Switched to new database system");
	assertTrue(lines(out, "Switched to new database system MySQL").length() > 0, all(out));
	restart();
	// getDbType's result is compared through String.valueOf, since reflection gives it only as an
	// Object.
	assertEquals("MySQL", String.valueOf(call(null, "getDbManager", "getDbType")));
	assertEquals("north", meta("Ola", "home"));
	// the data commands on MySQL
	assertTrue(lines(run("cmi resetdbfields usermeta -p:Pia"), "Updated 1 players").length() > 0);
	assertTrue(lines(runUntil("cmi database backup usertable", "Backup created"), "users").length() > 0);

	out = runUntil("cmi migratedatabase", "Switched to new database system");
	assertTrue(lines(out, "Switched to new database system SqLite").length() > 0, all(out));
	restart();
	assertEquals("SqLite", String.valueOf(call(null, "getDbManager", "getDbType")));
	assertEquals("north", meta("Ola", "home"));
	assertNull(meta("Pia", "home"));
    }
}
