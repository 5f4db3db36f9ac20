/*
 * Runs the teleport commands from the console and as players, and checks both the messages and
 * where players end up. Covered are player-to-player moves, coordinates and worlds, requests with
 * accept, deny, expiry and warm-up, the teleport toggle, gathering everyone, emptying a world,
 * unsafe spots, back and death back, spawns, random teleport and patrol. Places are compared by
 * world name and block coordinates through assertAt. Settings changed for one test through setting
 * are put back in finally, so later tests run with the restored values. Players are not made to
 * leave between tests, so each test joins players under its own names.
 */
package com.Quarilor.CMI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * Teleportation. Each test joins its own players; the worlds are flat, standing height
 * y=64.
 */
class TeleportTest extends ServerTest {

    private static Location at(String name) {
	// Read on the main thread, since player state belongs to the server thread.
	return server.sync(() -> Bukkit.getPlayerExact(name).getLocation());
    }

    private static void assertAt(String name, String world, int x, int y, int z) {
	Location l = at(name);
	// World and block coordinates are joined into one string, so a failure shows all four
	// together. Block coordinates are floored, so x = -15.3 counts as -16.
	assertEquals(world + " " + x + " " + y + " " + z, l.getWorld().getName() + " " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ(), name + "'s place");
    }

    private static String awaitLine(String line) {
	try {
	    // Waits up to 10 s for a line containing the text. Callers treat a null result as the line
	    // never arriving.
	    return server.awaitOutput(line, 10_000);
	} catch (InterruptedException e) {
	    throw new RuntimeException(e);
	}
    }

    /**
     * Sets one setting of a Settings file and has its manager read it again (the plug-in's classes
     * are the jar's, not the test's, so through reflection).
     */
    private static void setting(String file, String path, Object value, String managerGetter) throws Exception {
	// Unlike ServerTest.settings, this loads the existing file and changes one path, keeping the
	// rest. The named manager's loadConfig then rereads it.
	File f = new File(dir, "plugins/CMI/Settings/" + file);
	YamlConfiguration c = YamlConfiguration.loadConfiguration(f);
	c.set(path, value);
	c.save(f);
	server.sync(() -> {
	    Object plugin = Bukkit.getPluginManager().getPlugin("CMI");
	    Object manager = plugin.getClass().getMethod(managerGetter).invoke(plugin);
	    manager.getClass().getMethod("loadConfig").invoke(manager);
	    return null;
	});
    }

    // Teleports to players

    @Test
    void tpMovesSecondPlayerToFirst() {
	// The console form "tp A B" moves the second player to the first.
	run("join TpA");
	run("join TpB");
	run("move TpA 20 64 20");
	List<String> out = run("cmi tp TpA TpB");
	assertTrue(out.contains("[TpB] You have been teleported to TpA location."), all(out));
	assertAt("TpB", "world", 20, 64, 20);

	out = run("cmi tp TpA Nobody");
	assertTrue(out.contains("[console] Can't find player Nobody"), all(out));
    }

    @Test
    void tphereBringsPlayerToSender() {
	run("join HereA");
	run("join HereB");
	// As a player, tphere needs op.
	run("op HereA");
	run("move HereA -15 64 7");
	List<String> out = run("as HereA /cmi tphere HereB");
	assertTrue(out.contains("[HereA] You have teleported HereB to your location"), all(out));
	assertTrue(out.contains("[HereB] You got teleported to HereA location"), all(out));
	assertAt("HereB", "world", -15, 64, 7);

	out = run("as HereA /cmi tphere Nobody");
	assertTrue(out.contains("[HereA] Can't find player Nobody"), all(out));
    }

    @Test
    void tpoAndTpohereForceTheMove() {
	run("join TpoA");
	run("join TpoB");
	run("op TpoA");
	run("move TpoB 33 64 -4");
	// tpo moves the sender to the target, and tpohere brings the target to the sender.
	List<String> out = run("as TpoA /cmi tpo TpoB");
	assertTrue(out.contains("[TpoA] You have been teleported to TpoB location."), all(out));
	assertAt("TpoA", "world", 33, 64, -4);

	run("move TpoA 40 64 40");
	out = run("as TpoA /cmi tpohere TpoB");
	assertTrue(out.contains("[TpoA] You have teleported TpoB to your location"), all(out));
	assertAt("TpoB", "world", 40, 64, 40);

	out = run("as TpoA /cmi tpo Nobody");
	assertTrue(out.contains("[TpoA] Can't find player Nobody"), all(out));
    }

    // Teleports to places

    @Test
    void tpposAndTpoposMoveToCoordinates() {
	run("join PosA");
	run("join PosB");
	// tppos takes x, y, z and then the player. tpopos also takes a world name and marks the player
	// with -p:.
	List<String> out = run("cmi tppos 100 64 -50 PosA");
	assertTrue(out.contains("[console] PosA have been teleported (world,100,64,-50)."), all(out));
	assertAt("PosA", "world", 100, 64, -50);

	out = run("cmi tpopos 12 70 12 world_the_end -p:PosB");
	assertTrue(out.contains("[console] PosB have been teleported (world_the_end,12,70,12)."), all(out));
	assertAt("PosB", "world_the_end", 12, 70, 12);

	// With only two numbers the place is refused, and the player stays at 100 64 -50.
	out = run("cmi tppos 10 64 PosA");
	assertTrue(out.contains("[console] Location is defined incorrectly!"), all(out));
	assertAt("PosA", "world", 100, 64, -50);
    }

    @Test
    void worldGoesToAnotherWorld() {
	run("join WorldA");
	run("join WorldB");
	run("move WorldA 5 64 6");
	// "end" reaches world_the_end and keeps the x and z, so 5 64 6 stays 5 64 6.
	List<String> out = run("cmi world end WorldA");
	assertTrue(out.contains("[WorldA] You have been teleported."), all(out));
	assertAt("WorldA", "world_the_end", 5, 64, 6);
	run("cmi world world_the_end WorldB");
	assertEquals("world_the_end", at("WorldB").getWorld().getName());

	// The player is already in that world, so the command is refused.
	out = run("cmi world end WorldA");
	assertTrue(out.contains("[console] Already here"), all(out));
    }

    // Requests

    @Test
    void tpaWaitsForTpaccept() {
	run("join AskA");
	run("join AskB");
	run("op AskA");
	run("op AskB");
	run("move AskA 1 64 1");
	run("move AskB 60 64 60");
	// A request does not move anyone; the asker stays at 1 64 1 until it is accepted.
	List<String> out = run("as AskA /cmi tpa AskB");
	assertTrue(out.contains("[AskA] Request sent to AskB [Cancel]"), all(out));
	assertTrue(lines(out, "[AskB] AskA requests teleportation to you! [Accept] [Deny]").length() > 0, all(out));
	assertTrue(lines(out, "[AskB] AskA requests teleportation to you!").length() > 0, all(out));
	assertAt("AskA", "world", 1, 64, 1);

	out = run("as AskA /cmi tpa AskB");
	assertTrue(out.contains("[AskA] You are already requesting that AskB accepts your teleportation request"), all(out));

	// Accepting moves the asker to the accepter, from 1 64 1 to 60 64 60. A second accept finds no
	// request left.
	out = run("as AskB /cmi tpaccept");
	assertTrue(out.contains("[AskB] Teleportation accepted"), all(out));
	assertTrue(out.contains("[AskA] AskB accepted request"), all(out));
	assertAt("AskA", "world", 60, 64, 60);

	out = run("as AskB /cmi tpaccept");
	assertTrue(out.contains("[AskB] There is no teleport requests"), all(out));
	// -c asks from the current location, it does not cancel
	out = run("as AskA /cmi tpa AskB -c");
	assertTrue(out.contains("[AskA] Request sent to AskB [Cancel]"), all(out));
    }

    @Test
    void tpahereDeniedBlocksTheAsker() {
	run("join HereAskA");
	run("join HereAskB");
	run("op HereAskA");
	run("op HereAskB");
	run("move HereAskA -30 64 -30");
	run("move HereAskB 2 64 2");
	// With tpahere the asker wants the other player brought to them.
	List<String> out = run("as HereAskA /cmi tpahere HereAskB");
	assertTrue(lines(out, "[HereAskB] HereAskA requests teleportation to them!").length() > 0, all(out));

	out = run("as HereAskB /cmi tpdeny");
	assertTrue(out.contains("[HereAskB] Your teleportation request was denied!"), all(out));
	assertTrue(out.contains("[HereAskA] HereAskB denied your request."), all(out));
	// After a deny the target stays where it was.
	assertAt("HereAskB", "world", 2, 64, 2);

	// A denied asker is blocked from asking that player again for a while; the wait itself is not
	// checked.
	out = run("as HereAskA /cmi tpahere HereAskB");
	assertTrue(lines(out, "[HereAskA] You can't send a teleportation request to HereAskB for the next").length() > 0, all(out));
	out = run("as HereAskB /cmi tpdeny");
	assertTrue(out.contains("[HereAskB] You have no active teleportation requests!"), all(out));
    }

    @Test
    void tpahereAcceptedMovesTheAccepter() {
	run("join CallA");
	run("join CallB");
	run("op CallA");
	run("op CallB");
	run("move CallA 70 64 -70");
	run("as CallA /cmi tpahere CallB");
	// Naming the asker picks their request. For tpahere the accepter is the one moved, to the
	// asker's spot.
	List<String> out = run("as CallB /cmi tpaccept CallA");
	assertTrue(out.contains("[CallB] Teleportation accepted"), all(out));
	assertAt("CallB", "world", 70, 64, -70);
    }

    @Test
    void tpaallAsksEveryoneAndEachAccepts() {
	run("join AllAskA");
	run("join AllAskB");
	run("join AllAskC");
	run("op AllAskA");
	run("op AllAskB");
	run("op AllAskC");
	run("move AllAskA 80 64 80");
	List<String> out = run("as AllAskA /cmi tpaall");
	assertTrue(out.contains("[AllAskA] Request sent to all players"), all(out));
	assertTrue(lines(out, "[AllAskB] AllAskA requests teleportation to them!").length() > 0, all(out));
	assertTrue(lines(out, "[AllAskC] AllAskA requests teleportation to them!").length() > 0, all(out));
	// Each player accepts separately, and each is moved to the asker.
	run("as AllAskB /cmi tpaccept AllAskA");
	run("as AllAskC /cmi tpaccept AllAskA");
	assertAt("AllAskB", "world", 80, 64, 80);
	assertAt("AllAskC", "world", 80, 64, 80);

	// From the console tpaall is refused, because it needs a player as the asker.
	out = run("cmi tpaall");
	assertTrue(out.contains("[console] You can only use this in game!"), all(out));
    }

    @Test
    void requestExpiresAfterRequestTime() throws Exception {
	run("join ExpA");
	run("join ExpB");
	run("op ExpA");
	run("op ExpB");
	// With RequestTime set to 1, the 1.5 s sleep lets the request run out before it is accepted.
	setting("Teleportations.yml", "Tpa.RequestTime", 1, "getTeleportManager");
	try {
	    run("as ExpA /cmi tpa ExpB");
	    Thread.sleep(1500);
	    List<String> out = run("as ExpB /cmi tpaccept");
	    assertTrue(out.contains("[ExpB] There is no teleport requests"), all(out));
	} finally {
	    setting("Teleportations.yml", "Tpa.RequestTime", 120, "getTeleportManager");
	}
    }

    @Test
    void acceptedRequestWarmsUpAndMovingCancelsIt() throws Exception {
	run("join WarmA");
	run("join WarmB");
	run("op WarmB");
	// This player gets only the two command nodes rather than op, and then takes the warm-up
	// before moving.
	allow("WarmA", "cmi.command", "cmi.command.tpa");
	run("move WarmA 5 64 -5");
	run("move WarmB 90 64 -90");
	setting("CommandWarmUps.yml", "TeleportWarmUp", 1, "getWarmUpManager");
	try {
	    run("as WarmA /cmi tpa WarmB");
	    List<String> out = run("as WarmB /cmi tpaccept");
	    assertTrue(out.contains("[WarmA] Command will run in 1 sec. Don't move"), all(out));
	    assertAt("WarmA", "world", 5, 64, -5);
	    // 25 ticks is 1.25 s at 20 ticks per second, just past the 1 s warm-up, after which the
	    // player has been moved.
	    waitTicks(25);
	    assertAt("WarmA", "world", 90, 64, -90);

	    run("as WarmA /cmi tpa WarmB");
	    run("as WarmB /cmi tpaccept");
	    // Moving during the warm-up cancels it, so the player stays at 93 64 -90 instead of going
	    // to the accepter.
	    run("move WarmA 93 64 -90");
	    waitTicks(25);
	    // drainOutput collects what was printed during the wait, including the cancel message.
	    assertTrue(server.drainOutput().contains("[WarmA] Warm up was cancelled"));
	    assertAt("WarmA", "world", 93, 64, -90);
	} finally {
	    setting("CommandWarmUps.yml", "TeleportWarmUp", 0, "getWarmUpManager");
	}
    }

    @Test
    void tptoggleRefusesTeleportsAndIsKept() {
	run("join ToggleA");
	run("join ToggleB");
	allow("ToggleB", "cmi.command", "cmi.command.tp");
	// Once toggled, another player's tp to this player is refused. The refusal is checked again
	// after a restart.
	List<String> out = run("cmi tptoggle ToggleA");
	assertTrue(out.contains("[console] Prevented teleportation"), all(out));
	out = run("as ToggleB /cmi tp ToggleA");
	assertTrue(out.contains("[ToggleB] Can't teleport to this player"), all(out));

	restart();
	run("join ToggleA");
	run("join ToggleB");
	allow("ToggleB", "cmi.command", "cmi.command.tp");
	run("move ToggleA 9 64 9");
	out = run("as ToggleB /cmi tp ToggleA");
	assertTrue(out.contains("[ToggleB] Can't teleport to this player"), "the toggle survives a restart: " + all(out));
	out = run("cmi tptoggle ToggleA");
	assertTrue(out.contains("[console] Allowed teleportation"), all(out));
	run("as ToggleB /cmi tp ToggleA");
	assertAt("ToggleB", "world", 9, 64, 9);
    }

    @Test
    void tpallBringsEveryoneToOnePlayer() {
	run("join GatherA");
	run("join GatherB");
	run("join GatherC");
	run("op GatherA");
	run("move GatherA -90 64 90");
	// The online count includes players left from earlier tests. The moves come spread over ticks,
	// so the wait is 2 ticks per player plus 5; for example, 10 online gives 25 ticks.
	int online = server.sync(() -> Bukkit.getOnlinePlayers().size());
	server.drainOutput();
	// server.run is used directly instead of run, because run drains output right away and the
	// later teleport lines would be missed.
	server.run("as GatherA /cmi tpall");
	waitTicks(2 * online + 5);
	List<String> out = server.drainOutput();
	assertTrue(out.contains("[GatherB] You have been teleported (world,-90,64,90) to GatherA location."), all(out));
	assertAt("GatherB", "world", -90, 64, 90);
	assertAt("GatherC", "world", -90, 64, 90);

	out = run("cmi tpall Nobody");
	assertTrue(out.contains("[console] Can't find player Nobody"), all(out));
    }

    @Test
    void tpallworldEmptiesAWorldOnlineAndOffline() {
	run("join EmptyA");
	run("join EmptyB");
	run("join EmptyC");
	run("cmi tppos 1 64 1 world_nether EmptyA");
	run("cmi tppos 2 64 2 world_nether EmptyB");
	run("cmi tppos 3 64 3 world_nether EmptyC");
	// One player quits while still in the nether, so the offline path is tested by their next
	// join.
	run("quit EmptyC");
	// A bad place gets the usage text, and the real run afterwards must still start fresh.
	assertTrue(lines(run("cmi tpallworld world_the_end nonsense"), "Usage: /tpallworld").length() > 0, "no place: usage, and the next run starts afresh");
	// The place is written as world;x;y;z. Online players are moved at once, and the offline one
	// lands there on joining.
	List<String> out = run("cmi tpallworld world_nether world;25;64;25");
	assertTrue(out.contains("[console] Teleportations started!"), all(out));
	assertTrue(lines(out, "[console] Teleported a total of").length() > 0, all(out));
	assertAt("EmptyA", "world", 25, 64, 25);
	assertAt("EmptyB", "world", 25, 64, 25);
	run("join EmptyC");
	assertAt("EmptyC", "world", 25, 64, 25);

	out = run("cmi tpallworld nowhere world;25;64;25");
	// An unknown world only gets a warning, and the run goes on using the name as given.
	assertTrue(out.contains("[console] World by given nowhere name is not loaded. Make sure its correct one. We will use as it is."), all(out));
    }

    // Safe places

    @Test
    void unsafePlaceIsRefusedUntilTpbypass() {
	run("join SafeA");
	run("join SafeB");
	// Standing height in these worlds is y=64, so y=20 is inside the ground and the spot is
	// refused as suffocation.
	run("move SafeA 50 20 50");
	run("move SafeB 3 64 3");
	List<String> out = run("cmi tp SafeA SafeB");
	assertTrue(out.contains("[SafeB] Teleport location is unsafe. Suffocation"), all(out));
	assertTrue(lines(out, "[SafeB] Use /tpbypass to bypass this. You have").length() > 0, all(out));
	assertAt("SafeB", "world", 3, 64, 3);

	// tpbypass uses the refused spot that was saved. Once used, a second call finds none saved.
	out = run("cmi tpbypass SafeB");
	assertTrue(out.contains("[console] Teleported to unsafe location"), all(out));
	assertAt("SafeB", "world", 50, 20, 50);

	out = run("cmi tpbypass SafeB");
	assertTrue(out.contains("[console] There is no saved bad teleport locations"), all(out));
    }

    // Back, death back, spawn

    @Test
    void backReturnsToLastPlaceAndIsKept() {
	run("join BackA");
	List<String> out = run("cmi back BackA");
	assertTrue(out.contains("[console] There is no saved location to return to!"), all(out));
	run("move BackA 11 64 12");
	// tppos saves the place being left, 11 64 12, which back returns to.
	run("cmi tppos 300 64 300 BackA");
	out = run("cmi back BackA");
	assertTrue(out.contains("[console] Returned to last saved location (world,11,64,12)!"), all(out));
	assertAt("BackA", "world", 11, 64, 12);

	// This tppos saves 11 64 12 again, since that is where back left the player. After the
	// restart, back must still return there.
	run("cmi tppos -300 64 -300 BackA");
	restart();
	run("join BackA");
	run("cmi back BackA");
	assertAt("BackA", "world", 11, 64, 12);
    }

    @Test
    void dbackReturnsToDeathPlace() {
	run("join DeadA");
	List<String> out = run("cmi dback DeadA");
	assertTrue(out.contains("[console] There is no saved location to return to!"), all(out));
	run("move DeadA -40 64 41");
	server.sync(() -> {
	    // Health 0 kills the player. The 3-tick wait gives the respawn time, so the player is away
	    // from x = -40 before dback.
	    Bukkit.getPlayerExact("DeadA").setHealth(0);
	    return null;
	});
	waitTicks(3);
	assertFalse(at("DeadA").getBlockX() == -40, "respawned elsewhere");
	out = run("cmi dback DeadA");
	assertTrue(out.contains("[console] Returned to last saved location (world,-40,64,41)!"), all(out));
	assertAt("DeadA", "world", -40, 64, 41);

	// Moving without dying keeps the death spot. After the restart, dback still goes to -40 64 41.
	run("move DeadA 0 64 0");
	restart();
	run("join DeadA");
	run("cmi dback DeadA");
	assertAt("DeadA", "world", -40, 64, 41);
    }

    @Test
    void setspawnAndSpawnAreKept() {
	run("join SpawnA");
	run("join SpawnB");
	run("op SpawnA");
	run("move SpawnA 30 64 -30");
	List<String> out = run("as SpawnA /cmi setspawn");
	assertTrue(out.contains("[SpawnA] Spawn point set (world,30,64,-30)!"), all(out));
	run("move SpawnA 0 64 0");
	// Spawn uses the place set before, not where the setter now stands (0 64 0).
	out = run("cmi spawn SpawnB");
	assertTrue(out.contains("[console] SpawnB was teleported to spawn."), all(out));
	assertAt("SpawnB", "world", 30, 64, -30);

	restart();
	run("join SpawnA");
	run("cmi spawn SpawnA");
	assertAt("SpawnA", "world", 30, 64, -30);
	out = run("cmi spawn Nobody");
	assertTrue(out.contains("[console] Can't find player Nobody"), all(out));
    }

    @Test
    void setfirstspawnPlacesNewPlayers() {
	run("join FirstA");
	run("move FirstA -7 64 8");
	List<String> out = run("cmi setfirstspawn FirstA");
	assertTrue(out.contains("[console] First spawn point set (world,-7,64,8)!"), all(out));
	restart();
	// A player joining for the first time after the restart is placed at the first spawn.
	run("join FirstNew");
	assertAt("FirstNew", "world", -7, 64, 8);
	// From the console, with no player named, the command shows its usage.
	out = run("cmi setfirstspawn");
	assertTrue(lines(out, "Usage").length() > 0, "the console has to name a player: " + all(out));
    }

    // Random teleport

    @Test
    void setrtBoundsAreKept() {
	// The reply shows the world's entry with center 100:200, then max/min as 20/10, then the
	// shape.
	List<String> out = run("cmi setrt world_the_end center:100:200 min:10 max:20 circle");
	assertTrue(out.contains("[console] 3. world_the_end Enabled 100:200 20/10 Circle"), all(out));
	restart();
	out = run("cmi setrt");
	assertTrue(out.contains("[console] 3. world_the_end Enabled 100:200 20/10 Circle"), "the bounds survive a restart: " + all(out));
	// A min value that is not a number gets the usage text.
	out = run("cmi setrt min:abc");
	assertTrue(lines(out, "Usage").length() > 0, all(out));
    }

    @Test
    void rtFindsGroundWithinBoundsThenWaits() {
	run("cmi setrt world center:0:0 min:100 max:200 square");
	run("join RandA");
	run("join RandB");
	allow("RandA", "cmi.command", "cmi.command.rt");
	server.drainOutput();
	server.run("as RandA /cmi rt");
	// The spot is searched for off the main thread, so the test waits for the reply line instead
	// of reading run's output.
	assertNotNull(awaitLine("[RandA] [actionbar] Whoosh!!!"), "the search ends off the main thread");
	server.drainOutput();
	server.run("cmi rt RandB");
	assertNotNull(awaitLine("[console] Whoosh!!!"));
	for (String name : new String[] { "RandA", "RandB" }) {
	    Location l = at(name);
	    // For the square bounds the distance is max(|x|, |z|). For example, x = -150 and z = 40
	    // give 150, inside 100 to 201; the upper end has one block of slack.
	    double far = Math.max(Math.abs(l.getX()), Math.abs(l.getZ()));
	    assertTrue(far >= 100 && far <= 201, name + " within the bounds: " + l);
	    assertEquals(64, l.getBlockY(), "on the ground");
	    assertEquals(Material.AIR, server.sync(() -> l.getBlock().getType()));
	}
	// A second rt right away is refused by the cooldown.
	List<String> out = run("as RandA /cmi rt");
	assertTrue(lines(out, "[RandA] You can't teleport so fast, please wait").length() > 0, all(out));
    }

    // Patrol

    @Test
    void patrolVisitsPlayersInTurn() {
	run("join StaffA");
	run("op StaffA");
	run("join WatchedB");
	run("join WatchedC");
	List<String> out = run("as StaffA /cmi patrol");
	assertTrue(lines(out, "[StaffA] Currently patroling: ").length() > 0, all(out));
	// trim drops the newline that lines adds, so what remains after the prefix is the patrolled
	// player's name.
	String first = lines(out, "[StaffA] Currently patroling: ").trim().substring("[StaffA] Currently patroling: ".length());
	assertEquals(at(first).getBlockX(), at("StaffA").getBlockX(), "at the patrolled player");
	out = run("as StaffA /cmi patrol");
	// The next patrol goes to a different player than the first.
	assertFalse(lines(out, "[StaffA] Currently patroling: " + first).length() > 0, "the next one is another player: " + all(out));
	out = run("cmi patrol");
	assertTrue(out.contains("[console] You can only use this in game!"), all(out));
    }
}
