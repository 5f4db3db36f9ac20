/*
 * Drives the running server through text commands to check homes and warps. Each test joins
 * players, runs CMI commands as them or from the console, and checks the printed lines, block
 * positions or saved files. Several tests call restart() between setting and reading, so the
 * checks see what was written to disk and loaded again. The respawn test edits Homes.yml and then
 * restores it and restarts, so later tests run with the setting as before.
 */
package com.Quarilor.CMI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Homes and warps, and the home listener (bed clicks, respawn at home).
 */
class HomesWarpsTest extends ServerTest {

    private static Location location(String name) {
	// The lookup runs inside server.sync and the position is handed back. The player must be
	// online, since getPlayerExact returns null otherwise and the call then throws.
	return server.sync(() -> Bukkit.getPlayerExact(name).getLocation());
    }

    /** What was printed in the next few ticks (for work done a tick later). */
    private static List<String> later() throws InterruptedException {
	// Three ticks give delayed work, such as the bed listener's message, time to print before the
	// output is collected.
	server.waitTicks(3);
	return server.drainOutput();
    }

    /** A joined operator with two homes: "Home" at the spawn and "farm" at 100 70 100. */
    private static void twoHomes(String name) {
	run("join " + name);
	run("op " + name);
	// Each move fixes where the next sethome stores its home: 0 64 0 for "Home" and 100 70 100 for
	// "farm".
	run("move " + name + " 0 64 0");
	// A sethome with no name stores the home as "Home", and the callers look it up under that
	// name.
	run("as " + name + " /cmi sethome");
	run("move " + name + " 100 70 100");
	run("as " + name + " /cmi sethome farm");
    }

    @Test
    void sethomeStoresHomesThatSurviveARestart() {
	run("join Sam");
	run("op Sam");
	List<String> out = run("as Sam /cmi sethome");
	assertTrue(out.contains("[Sam] You correctly created the home with name of Home!"), String.join("\n", out));
	out = run("as Sam /cmi sethome base -p");
	assertTrue(out.contains("[Sam] You correctly created the home with name of base! (private)"), String.join("\n", out));
	// The "!" makes the name invalid, so no home is stored and no line mentioning it may appear
	// after the restart.
	assertTrue(run("as Sam /cmi sethome bad!name").contains("[Sam] Invalid name!"));

	// After the restart the listing can only come from the saved homes.
	restart();
	out = run("cmi homes Sam");
	// Sam never moved, so both homes sit at the spawn, printed as x:y:z.
	assertTrue(out.contains("[console] Home world 0:64:0"), String.join("\n", out));
	assertTrue(out.contains("[console] base world 0:64:0"));
	assertFalse(lines(out, "bad").length() > 0);
    }

    @Test
    void sethomeKeepsToTheHomeLimit() {
	run("join Lia");
	// Only the two-home permission is granted, not op, so the limit is 2: "one" and "two" fit and
	// "three" is refused.
	allow("Lia", "cmi.command", "cmi.command.sethome", "cmi.command.sethome.2");
	assertTrue(run("as Lia /cmi sethome one").contains("[Lia] You correctly created the home with name of one!"));
	assertTrue(run("as Lia /cmi sethome two").contains("[Lia] You correctly created the home with name of two!"));
	List<String> out = run("as Lia /cmi sethome three");
	assertTrue(out.contains("[Lia] You have reached max sethome limit"), String.join("\n", out));
	// Setting an existing name again counts as an overwrite, which these permissions do not allow.
	out = run("as Lia /cmi sethome one");
	assertTrue(out.contains("[Lia] You don't have permission to overwrite existing home location. Remove old one or pick different home name."), String.join("\n",
	    out));
    }

    @Test
    void homeTeleportsToTheNamedHome() {
	twoHomes("Tom");
	List<String> out = run("as Tom /cmi home Home");
	assertTrue(out.contains("[Tom] Teleported to home: Home"), String.join("\n", out));
	// Home was stored at 0 64 0, so the block coordinates show where the teleport landed.
	assertEquals(0, location("Tom").getBlockX());
	assertEquals(64, location("Tom").getBlockY());

	// From the console the player's name follows the home name.
	out = run("cmi home farm Tom");
	assertTrue(out.contains("[Tom] Teleported to home: farm"), String.join("\n", out));
	assertEquals(100, location("Tom").getBlockX());

	assertTrue(run("as Tom /cmi home nowhere").contains("[Tom] Invalid name!"));
    }

    @Test
    void homesListsTheHomes() {
	twoHomes("Ada");
	List<String> out = run("as Ada /cmi homes");
	assertTrue(out.contains("[Ada] Homes: Home, farm"), String.join("\n", out));
	for (int i = 0; i < 9; i++)
	    run("as Ada /cmi sethome n" + i);
	// Home, farm and n0 to n8 make eleven homes, enough for a tenth numbered entry. runUntil keeps
	// going until a "10. " line is printed.
	out = runUntil("as Ada /cmi homes near:50", "10. ");
	assertTrue(lines(out, "10. ").length() > 0, all(out));
	run("join Eve");
	// Eve joined but set nothing, so the console gets the empty message.
	assertTrue(run("cmi homes Eve").contains("[console] There is no saved homes"));
    }

    @Test
    void removehomeRemovesOneHome() {
	twoHomes("Kim");
	List<String> out = run("cmi removehome farm Kim");
	assertTrue(out.contains("[console] Home (farm) removed"), String.join("\n", out));
	out = run("cmi homes Kim");
	assertTrue(out.contains("[console] Home world 0:64:0"));
	assertFalse(lines(out, "farm").length() > 0);
	// an unknown name lists the homes to pick from
	out = run("cmi removehome nothere Kim");
	// The test checks that "Home" is the only name left in the listing.
	assertTrue(out.contains("[console] Homes: Home"), String.join("\n", out));
    }

    @Test
    void setwarpAndWarpTeleportAndSurviveARestart() throws Exception {
	run("join Wes");
	run("op Wes");
	run("join Pia");
	run("move Wes 10 65 10");
	List<String> out = run("as Wes /cmi setwarp spawnpoint");
	assertTrue(out.contains("[Wes] New warp (spawnpoint) set"), String.join("\n", out));
	run("move Wes 50 70 -20");
	assertTrue(run("as Wes /cmi setwarp mine true").contains("[Wes] New warp (mine) set"));
	// The name has 26 letters and 10 digits, 36 characters, which is over the 32 allowed.
	assertTrue(run("as Wes /cmi setwarp abcdefghijklmnopqrstuvwxyz0123456789").contains("[Wes] Value is too long, it can have at most 32 characters"));
	// The file is read before the restart, so the warp is already on disk once setwarp returns.
	assertTrue(Files.readString(new File(dir, "plugins/CMI/Saves/Warps.yml").toPath()).contains("spawnpoint:"));

	restart();
	// The restart drops Pia, so she joins again before the console can warp her.
	run("join Pia");
	out = run("cmi warp spawnpoint Pia");
	assertTrue(out.contains("[Pia] Teleported to warp: spawnpoint"), String.join("\n", out));
	// spawnpoint was set at 10 65 10.
	assertEquals(10, location("Pia").getBlockX());
	run("cmi warp mine Pia");
	// mine was set at 50 70 -20, and its z of -20 tells it apart from spawnpoint.
	assertEquals(-20, location("Pia").getBlockZ());
	assertTrue(run("cmi warp nowhere Pia").contains("[console] There is no warps by this name"));
    }

    @Test
    void warpListsTheWarpsAPlayerMayUse() {
	run("join Ned");
	run("op Ned");
	run("as Ned /cmi setwarp market");
	// The trailing true makes vault the warp that needs its own permission, which the second half
	// relies on.
	run("as Ned /cmi setwarp vault true");
	List<String> out = run("as Ned /cmi warp");
	assertTrue(lines(out, ". market world").length() > 0, String.join("\n", out));
	assertTrue(lines(out, ". vault world").length() > 0);
	assertTrue(lines(out, "Creator: Ned").length() > 0);

	// without cmi.command.warp.vault the warp that needs it is left out
	run("deop Ned");
	allow("Ned", "cmi.command", "cmi.command.warp", "cmi.command.warp.showlist");
	out = run("as Ned /cmi warp");
	assertTrue(lines(out, "market").length() > 0, String.join("\n", out));
	assertFalse(lines(out, "vault").length() > 0);
	// A warp the player may not use is reported as if it did not exist.
	assertTrue(run("as Ned /cmi warp vault").contains("[Ned] There is no warps by this name"));
    }

    @Test
    void removewarpRemovesAWarp() {
	run("join Uma");
	run("op Uma");
	run("as Uma /cmi setwarp lake");
	run("as Uma /cmi setwarp hill");
	List<String> out = run("as Uma /cmi removewarp lake");
	assertTrue(out.contains("[Uma] Warp (lake) removed"), String.join("\n", out));
	assertTrue(run("cmi warp lake Uma").contains("[console] There is no warps by this name"));
	// the console owns no warp, so an unknown name finds none to list
	assertTrue(run("cmi removewarp nothere").contains("[console] There is no saved warps"));
    }

    @Test
    void editwarpRenamesAndEditsInItsWindow() throws Exception {
	run("join Ivy");
	run("op Ivy");
	run("as Ivy /cmi setwarp dock");
	run("as Ivy /cmi setwarp pier");
	List<String> out = run("cmi editwarp dock harbor");
	assertTrue(out.contains("[console] Updated name from dock into harbor"), String.join("\n", out));
	// Renaming onto a name that is already taken is refused, so harbor keeps its name.
	out = run("cmi editwarp harbor pier");
	assertTrue(out.contains("[console] Warp by this name (pier) already exists. Pick different one"), String.join("\n", out));

	// the window: slot 5 asks for the group in chat
	run("as Ivy /cmi editwarp harbor");
	run("click Ivy 5");
	// The next chat line is taken as the group name.
	run("as Ivy seaside");
	// The group is stored a few ticks later, so the test waits before listing.
	server.waitTicks(3);
	out = run("cmi warpgroups");
	assertTrue(lines(out, "seaside (1)").length() > 0, String.join("\n", out));
	// pier was never grouped, so an N/A group is still listed.
	assertTrue(lines(out, "N/A (").length() > 0);
    }

    @Test
    void warpgroupsCountsWarpsByGroup() {
	run("join Oli");
	run("op Oli");
	run("as Oli /cmi setwarp one");
	run("as Oli /cmi setwarp two");
	List<String> out = run("cmi warpgroups");
	// Both warps have no group, so they are counted under N/A.
	assertTrue(lines(out, ". N/A (").length() > 0, String.join("\n", out));
	// ungrouped warps are listed by the plain warp command the line runs
	assertTrue(lines(run("as Oli /cmi warp -g:nosuchgroup"), "There is no saved warps").length() > 0);
    }

    @Test
    void bedClickSetsTheBedSpawn() throws Exception {
	run("join Bo");
	run("op Bo");
	// The bed is placed inside server.sync. The lambda returns null only because sync expects a
	// value.
	server.sync(() -> {
	    Bukkit.getPlayerExact("Bo").getWorld().getBlockAt(5, 64, 5).setType(Material.RED_BED);
	    return null;
	});
	List<String> out = run("use Bo 5 64 5");
	// The listener answers a tick later, so later() adds what it prints to the output.
	out.addAll(later());
	assertTrue(out.contains("[Bo] You correctly created the home with name of Default!"), String.join("\n", out));
	// The bed spawn must now point at the clicked bed, x = 5.
	assertEquals(5, (int) server.sync(() -> Bukkit.getPlayerExact("Bo").getBedSpawnLocation().getBlockX()));
	// a block that is no bed does nothing
	out = run("use Bo 6 63 6");
	out.addAll(later());
	// An empty result means Bo got no message at all.
	assertTrue(lines(out, "[Bo]").isEmpty());
    }

    @Test
    void respawnAtHomeWhenSetToDoSo() throws Exception {
	twoHomes("Rex");
	File settings = new File(dir, "plugins/CMI/Settings/Homes.yml");
	// The setting is switched by editing the file and restarting. The replace does nothing unless
	// the file holds "RespawnAtHome: false" exactly.
	Files.writeString(settings.toPath(), Files.readString(settings.toPath()).replace("RespawnAtHome: false", "RespawnAtHome: true"));
	restart();
	run("join Rex");
	// Rex moves away first, so arriving at 0 64 0 shows he respawned at Home and not where he
	// died.
	run("move Rex 30 64 30");
	server.sync(() -> {
	    StandInPlayer rex = (StandInPlayer) Bukkit.getPlayerExact("Rex");
	    // Health 0 followed by a respawn takes the player through the respawn path.
	    rex.setHealth(0);
	    rex.spigotRespawn();
	    return null;
	});
	assertEquals(0, location("Rex").getBlockX());
	assertEquals(64, location("Rex").getBlockY());

	// The file is put back and the server restarted so later tests see the setting off again.
	Files.writeString(settings.toPath(), Files.readString(settings.toPath()).replace("RespawnAtHome: true", "RespawnAtHome: false"));
	restart();
    }
}
