/*
 * Drives a running test server through CMI admin commands, issued by the console or by test
 * players who join for each test, and checks both the chat output and the server state read back
 * through the Bukkit API. Each test joins players with run("join ..."), gives them rights by op or
 * allow, runs commands and asserts on the returned output lines; runUntil gathers output until a
 * given text shows. Bukkit reads go through server.sync so they run on the server thread. The
 * server is shared by all tests, so everyoneLeaves and the finally blocks put back players, the
 * player limit and schedules that later tests would otherwise see. restart() checks which settings
 * persist.
 */
package com.Quarilor.CMI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Server administration (time, weather, status, player lists, maintenance, afk,
 * schedules and the small tools). Each test joins its own players, who leave when it ends.
 */
class AdminTest extends ServerTest {

    /**
     * Runs after every test so the next one starts with nobody online; listShowsOnlinePlayers
     * counts on exactly its own two players in "2/20".
     */
    @AfterEach
    void everyoneLeaves() {
	// The names are first copied into a list on the server thread, so quitting players does not
	// change the collection being walked.
	for (String name : server.sync(() -> Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList())))
	    run("quit " + name);
    }

    /**
     * The world must exist; getTime is the tick within the day.
     */
    private static long worldTime(String world) {
	return server.sync(() -> Bukkit.getWorld(world).getTime());
    }

    // Time, weather and server state

    @Test
    void timeSetsTheWorldsTime() {
	run("join TimeOp");
	run("op TimeOp");
	List<String> out = run("as TimeOp /cmi time night -smooth");
	assertTrue(lines(out, "[TimeOp] Time set to 20:00:00").length() > 0, all(out));
	// Waits so the new time is in place before it is read.
	waitTicks(2);
	// Night is 20:00, 14 hours after tick 0 at 06:00, at 1000 ticks an hour, so 14000; the delta
	// of 40 allows for ticks passing before the read, accepting 13960 to 14040.
	assertEquals(14000, worldTime("world") % 24000, 40);
	out = run("cmi time 6000ticks world_nether");
	assertTrue(lines(out, "for world_nether").length() > 0, all(out));
	// Without a world name the console has no world of its own, so it gets the not-found message.
	out = run("cmi time day");
	assertTrue(out.contains("[console] Can't find a world by this name!"), all(out));
	run("join TimeNo");
	// TimeNo is not op, unlike TimeOp.
	out = run("as TimeNo /cmi time day");
	assertTrue(out.contains("[TimeNo] You don't have permission!"), all(out));
    }

    @Test
    void weatherSetsStormAndSun() {
	// The answer is awaited until a line with "weather to" shows.
	List<String> out = runUntil("cmi weather storm world", "weather to");
	assertTrue(lines(out, "[console] Set world weather to thundering").length() > 0, all(out));
	assertTrue(server.sync(() -> Bukkit.getWorld("world").isThundering()));
	out = runUntil("cmi weather sun 10m world", "weather to");
	assertTrue(lines(out, "[console] Set world weather to sunny for next 10m").length() > 0, all(out));
	assertFalse(server.sync(() -> Bukkit.getWorld("world").hasStorm()));
	out = runUntil("cmi weather sun", "world");
	assertTrue(out.contains("[console] Can't find a world by this name!"), all(out));
    }

    @Test
    void servertimeStatusAndTpsReport() {
	List<String> out = run("cmi servertime");
	assertTrue(lines(out, "[console] Server time: ").length() > 0, all(out));
	assertTrue(lines(out, "[console] Time zone id: ").length() > 0, all(out));
	out = run("cmi status");
	assertTrue(lines(out, "TPS: 20").length() > 0, all(out));
	assertTrue(lines(out, "1. world ").length() > 0 && lines(out, "2. world_nether ").length() > 0, all(out));
	// The lag meter takes a time every second from 5 seconds after the start; tps needs three
	out = runUntil("cmi tps", "TPS:");
	// Up to 10 retries, 20 ticks apart, until the meter has its three samples and reports 20.
	for (int i = 0; i < 10 && lines(out, "[console] TPS: 20").isEmpty(); i++) {
	    waitTicks(20);
	    out = runUntil("cmi tps", "TPS:");
	}
	assertTrue(lines(out, "[console] TPS: 20").length() > 0, all(out));
	out = run("cmi servertime now");
	assertTrue(lines(out, "Usage: /cmi servertime").length() > 0, all(out));
    }

    // Players

    @Test
    void listShowsOnlinePlayers() {
	run("join ListA");
	run("join ListB");
	List<String> out = run("cmi list");
	// 20 is the default limit, which maxplayersLimitsWhoGetsIn restores in its finally.
	assertTrue(out.contains("[console] Players online 2/20"), all(out));
	// Either join order is accepted.
	assertTrue(out.contains("[console] List: ListA, ListB") || out.contains("[console] List: ListB, ListA"), all(out));
	out = run("as ListA /cmi list");
	assertTrue(out.contains("[ListA] You don't have permission!"), all(out));
    }

    @Test
    void seenAndInfoTellOnlineAndOffline() {
	run("join SeenA");
	run("join SeenB");
	// SeenB leaves a record behind but is offline.
	run("quit SeenB");
	List<String> out = run("cmi seen SeenA");
	assertTrue(lines(out, "[console] SeenA has been Online since").contains("s ago!"), all(out));
	out = run("cmi seen SeenB");
	assertTrue(lines(out, "[console] SeenB has been Offline since").length() > 0, all(out));
	out = run("cmi seen NobodySeen");
	assertTrue(out.contains("[console] Can't find player NobodySeen"), all(out));

	// Level 5 with no progress: total exp up to level 16 is level² + 6·level = 25 + 30 = 55, and
	// the next level needs 2·5 + 7 = 17, giving "55exp -> 0/17".
	with("SeenA", p -> p.setLevel(5));
	out = runUntil("cmi info SeenA", "Pos");
	assertTrue(lines(out, "SeenA Online for").length() > 0, all(out));
	assertTrue(lines(out, "Exp: 55exp -> 0/17 (5lvl)").length() > 0, all(out));
	assertTrue(lines(out, "UUID: ").length() > 0, all(out));
	out = run("cmi info NobodySeen");
	assertTrue(out.contains("[console] Can't find player NobodySeen"), all(out));
	out = runUntil("cmi info SeenB", "Pos");
	// An offline player still gets an info sheet, not the not-found message.
	assertTrue(lines(out, "SeenB Offline for").length() > 0 && lines(out, "Can't find").isEmpty(), all(out));
    }

    @Test
    void lastonlineListsWhoLeftRecently() {
	run("join LastA");
	run("join LastB");
	run("quit LastA");
	run("quit LastB");
	// Output is gathered until LastB shows, then more is gathered until LastA shows, so both names
	// are present.
	List<String> out = runUntil("cmi lastonline 5", "LastB");
	out.addAll(runUntil("", "LastA"));
	assertTrue(lines(out, "LastA -> ").length() > 0 && lines(out, "LastB -> ").length() > 0, all(out));
	out = run("cmi lastonline list 1");
	assertTrue(lines(out, "1. LastB -> ").length() > 0, "the most recent first: " + all(out));
	out = run("cmi lastonline soon");
	assertTrue(out.contains("[console] Please use numbers!"), all(out));
    }

    // Maintenance, player limit

    @Test
    void maintenanceKeepsPlayersOutOverARestart() {
	run("join MainA");
	run("join MainOp");
	run("op MainOp");
	List<String> out = run("cmi maintenance true Back at noon");
	assertTrue(out.contains("[console] Server maintenance mode set to true with message: Back at noon"), all(out));
	// Turning maintenance on kicks players without the bypass at once, with the message as the
	// kick reason.
	assertTrue(out.contains("[MainA] [kicked] Back at noon"), all(out));
	assertNull(player("MainA"));
	assertNotNull(player("MainOp"), "the bypass permission stays");

	// After the restart nobody is online, so MainA joins again to test the saved state.
	restart();
	out = run("join MainA");
	assertTrue(out.contains("[MainA] [kicked] Back at noon"), all(out));
	assertNull(player("MainA"), "maintenance is still on after a restart");

	out = run("cmi maintenance false");
	assertTrue(lines(out, "set to false").length() > 0, all(out));
	run("join MainA");
	assertNotNull(player("MainA"));
    }

    @Test
    void maxplayersLimitsWhoGetsIn() {
	run("join MaxA");
	run("join MaxB");
	// The finally restores 20 even when an assertion fails, since later tests share the server's
	// limit.
	try {
	    List<String> out = run("cmi maxplayers 2");
	    assertTrue(out.contains("[console] Changed max allowed players from 20 to 2. Online: 2"), all(out));
	    // Two are online at a limit of 2, so a third join is refused.
	    out = run("join MaxC");
	    assertTrue(out.contains("[MaxC] [kicked] The server is full!"), all(out));
	    // A second number is one argument too many.
	    out = run("cmi maxplayers 5 6");
	    assertTrue(lines(out, "Usage: /maxplayers [amount]").length() > 0, all(out));
	} finally {
	    run("cmi maxplayers 20");
	}
    }

    @Test
    void setmotdKeepsTheMotdOverARestart() {
	// In this Java string \\n is a backslash and n; the expected motd shows it becomes a line
	// break, _ becomes a space and &6 becomes the §6 color code.
	List<String> out = run("cmi setmotd &6Hello_world\\nSecond line");
	assertTrue(out.contains("[console] Changed motd to:"), all(out));
	assertTrue(out.contains("[console] Second line"), all(out));
	assertEquals("\u00a76Hello world\nSecond line", server.sync(() -> Bukkit.getMotd()));
	restart();
	assertEquals("\u00a76Hello world\nSecond line", server.sync(() -> Bukkit.getMotd()), "kept in server.properties");
	run("join MotdA");
	out = run("as MotdA /cmi setmotd Closed");
	assertTrue(out.contains("[MotdA] You don't have permission!"), all(out));
    }

    // Afk

    @Test
    void afkAndAfkcheck() {
	run("join AfkA");
	run("join AfkB");
	// Only these two permission nodes are given, not op.
	allow("AfkA", "cmi.command", "cmi.command.afk");
	// AfkB, another online player, sees the broadcast.
	List<String> out = run("as AfkA /cmi afk gone fishing");
	assertTrue(out.contains("[AfkB] AfkA is now afk"), all(out));
	out = run("cmi afkcheck AfkA");
	assertTrue(lines(out, "[console] AfkA: Inactive for past").length() > 0, all(out));
	assertTrue(lines(out, "gone fishing").length() > 0, all(out));
	out = run("cmi afkcheck AfkB");
	assertTrue(out.contains("[console] AfkB: Active"), all(out));
	out = run("cmi afkcheck all");
	// "all" lists only inactive players, so AfkB is absent.
	assertTrue(lines(out, "1. AfkA: Inactive").length() > 0, all(out));
	assertTrue(lines(out, "AfkB").isEmpty(), all(out));

	out = run("move AfkA 5 64 5");
	assertTrue(out.contains("[AfkB] AfkA is no longer afk"), "moving ends afk: " + all(out));
	out = run("cmi afkcheck NobodyAfk");
	assertTrue(out.contains("[console] Can't find player NobodyAfk"), all(out));
    }

    // Running commands

    @Test
    void ifonlineAndIfofflineRunOnlyThen() {
	run("join IfA");
	// Food is lowered first so feeding has an effect.
	server.sync(() -> player("IfA").setFoodLevel(2));
	List<String> out = run("cmi ifonline IfA cmi feed IfA");
	assertTrue(out.contains("[IfA] You have been fed by CONSOLE."), all(out));
	// IfA is online, so the kill is skipped and nothing is printed.
	out = run("cmi ifoffline IfA cmi kill IfA");
	assertTrue(out.isEmpty(), all(out));
	// NobodyIf has never joined and counts as offline, so the heal runs.
	out = run("cmi ifoffline NobodyIf cmi heal IfA");
	assertTrue(lines(out, "[IfA] You have been healed").length() > 0, all(out));
	out = run("cmi ifonline NobodyIf cmi heal IfA");
	assertTrue(out.isEmpty(), all(out));
    }

    /**
     * Hands the file path, its new text and the names getSchedulerManager and load to settings, so
     * the schedules are read again from this YAML.
     */
    private static void schedules(String yaml) throws Exception {
	settings("Settings/Schedules.yml", yaml, "getSchedulerManager", "load");
    }

    @Test
    void scheduleRunsItsCommands() throws Exception {
	// Enabled: false keeps the 03:00:00 time from firing on its own; the command runs the schedule
	// at once, feeding SchA and healing SchB.
	schedules("Schedules:\n  greet:\n    Enabled: false\n    Time:\n    - '03:00:00'\n    Commands:\n    - cmi feed SchA\n    - cmi heal SchB\n");
	run("join SchA");
	run("join SchB");
	// Waits for "healed", the output of the second command.
	List<String> out = runUntil("cmi schedule greet", "healed");
	assertTrue(out.contains("[SchA] You have been fed by CONSOLE."), all(out));
	assertTrue(lines(out, "[SchB] You have been healed").length() > 0, all(out));
	out = run("cmi schedule nope");
	assertTrue(out.contains("[console] There is no schedule of that name"), all(out));
    }

    @Test
    void anEnabledScheduleRepeatsOnItsOwn() throws Exception {
	// RepA joins before the schedule loads because MinPlayers: 1 needs someone online.
	run("join RepA");
	schedules("Schedules:\n  pulse:\n    Repeat: 1\n    MinPlayers: 1\n    Commands:\n    - cmi heal RepA\n");
	try {
	    // A 5000 ms wait leaves room for several one-second repeats.
	    assertNotNull(server.awaitOutput("[RepA] You have been healed", 5_000), "runs every second");
	} finally {
	    // Emptying the schedules stops the repeat from healing in later tests.
	    schedules("Schedules: {}\n");
	}
    }

    // Small tools

    @Test
    void solveWorksOutEquations() {
	// ^ goes before *, and * before +: 4-1 is 3, 3^2 is 9, 3*9 is 27, 2+27 is 29, printed as a
	// double.
	List<String> out = run("cmi solve 2+3*(4-1)^2");
	assertTrue(out.contains("[console] Result: 29.0"), all(out));
	// Two operators in a row are rejected.
	out = run("cmi solve 2+*3");
	assertTrue(out.contains("[console] Incorrect input: 2+*3"), all(out));
    }

    @Test
    void checkcommandFindsByKeyword() {
	List<String> out = run("cmi checkcommand weather");
	// Both weather and pweather contain the keyword.
	assertTrue(lines(out, ". weather ").length() > 0, all(out));
	assertTrue(lines(out, ". pweather ").length() > 0, all(out));
	out = run("cmi checkcommand zzqqxx");
	assertTrue(out.contains("[console] No commands found by this keyword"), all(out));
    }

    @Test
    void tablistupdateRefreshesNames() {
	run("join TabA");
	run("join TabB");
	List<String> out = run("cmi tablistupdate");
	assertTrue(out.contains("[console] Tablist updated"), all(out));
	out = run("cmi tablistupdate TabB");
	assertTrue(out.contains("[console] Tablist updated"), all(out));
	out = run("cmi tablistupdate NobodyTab");
	assertTrue(lines(out, "[console] Can't find player").length() > 0, all(out));
    }

    @Test
    void serverlinksEditsTheLinksOverARestart() {
	run("join LinkOp");
	run("op LinkOp");
	run("as LinkOp /cmi serverlinks");
	run("chatclick LinkOp Add new");
	run("as LinkOp Wiki;wiki.example.org");
	run("chatclick LinkOp Add new");
	List<String> out = run("as LinkOp &6Shop;https://shop.example.org");
	// The &6 color code is not shown in the listed line.
	assertTrue(out.contains("[LinkOp] [X] [^][v] [E] Shop;https://shop.example.org"), all(out));
	assertEquals(2, (int) server.sync(() -> Bukkit.getServerLinks().getLinks().size()));

	restart();
	// The links come back in the order added, Wiki first.
	assertEquals("http://wiki.example.org", server.sync(() -> Bukkit.getServerLinks().getLinks().get(0).getUrl().toString()));
	run("join LinkOp");
	out = run("as LinkOp /cmi serverlinks");
	assertTrue(out.contains("[LinkOp] [X] [^][v] [E] Wiki;http://wiki.example.org"), all(out));
	run("chatclick LinkOp [X]");
	assertEquals(1, (int) server.sync(() -> Bukkit.getServerLinks().getLinks().size()), "[X] removes the last link");
	assertEquals("Wiki", server.sync(() -> Bukkit.getServerLinks().getLinks().get(0).getDisplayName()));
    }

    @Test
    void soundPlaysForPlayers() {
	run("join SndA");
	run("join SndB");
	List<String> out = run("cmi sound entity_experience_orb_pickup -all");
	// -all covers both online players.
	assertTrue(out.contains("[console] Playing entity_experience_orb_pickup for 2 players "), all(out));
	out = run("cmi sound entity_experience_orb_pickup SndA -p:2");
	assertTrue(lines(out, "Playing entity_experience_orb_pickup at world").length() > 0, all(out));
	// An unknown sound name gives the usage line.
	out = run("cmi sound no_such_sound SndA");
	assertTrue(lines(out, "Usage: /cmi sound").length() > 0, all(out));
    }

    @Test
    void gameruleChangesRulesOfTheRightType() {
	run("cmi gamerule world keepInventory true");
	run("cmi gamerule world randomTickSpeed 7");
	// Waits before reading the rules back.
	waitTicks(2);
	assertEquals("true", server.sync(() -> Bukkit.getWorld("world").getGameRuleValue("keepInventory")));
	assertEquals("7", server.sync(() -> Bukkit.getWorld("world").getGameRuleValue("randomTickSpeed")));
	// A number is no value for a true/false rule, so keepInventory stays true.
	run("cmi gamerule world keepInventory 5");
	waitTicks(2);
	assertEquals("true", server.sync(() -> Bukkit.getWorld("world").getGameRuleValue("keepInventory")), "a number is no value of a true/false rule");
	run("join Gru");
	run("op Gru");
	// Run by a player, the command leaves a window open whose items show the rule values.
	run("as Gru /cmi gamerule world randomTickSpeed 9");
	waitTicks(2);
	// The window shows the value just set (slot 41 is randomTickSpeed)
	assertTrue(server.sync(() -> Bukkit.getPlayerExact("Gru").getOpenInventory().getTopInventory().getItem(41).getItemMeta().getLore().get(0)).endsWith("9"));
    }
}
