/*
 * Drives a running test server through typed commands (join, op, move, place, look, click, and "as
 * <player> /cmi ..." for the plug-in) and checks both the printed lines and the world state, which
 * is read back on the server thread through server.sync. The helpers await and runForLine cover
 * replies that come later than the command, and type and spawner read single blocks. Each test
 * works in its own x column (100, 110, 120 and on), so blocks and entities placed by one test are
 * not in front of another test's player. Players are joined, made operators and moved before any
 * /cmi command is run as them.
 */
package com.Quarilor.CMI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * World tools. Each test works in its own part of the flat world (ground at y=63,
 * players stand at y=64, looking south along +z: a block at y=65 ahead is the one looked at).
 */
class WorldToolsTest extends ServerTest {

    /**
     * Waits up to 20 000 ms for a server line containing the text and fails the test, naming the
     * text, when none arrives; an interrupt is rethrown unchecked, so callers need no throws
     * clause.
     */
    private static String await(String line) {
	try {
	    String found = server.awaitOutput(line, 20_000);
	    assertNotNull(found, "no line with: " + line);
	    return found;
	} catch (InterruptedException e) {
	    throw new RuntimeException(e);
	}
    }

    /** Types the line and gives the printed line containing the text, waiting for it when it comes later. */
    private static String runForLine(String line, String contains) {
	// The lines printed in direct reply are searched first; a reply from work that finishes later
	// is not among them, so control falls through to await.
	for (String one : run(line))
	    if (one.contains(contains))
		return one;
	return await(contains);
    }

    /**
     * Block state is read through server.sync so the world named "world" is touched on the server
     * thread.
     */
    private static Material type(int x, int y, int z) {
	return server.sync(() -> Bukkit.getWorld("world").getBlockAt(x, y, z).getType());
    }

    private static CreatureSpawner spawner(int x, int y, int z) {
	// The cast assumes a spawner stands at the position; any other block state throws
	// ClassCastException.
	return server.sync(() -> (CreatureSpawner) Bukkit.getWorld("world").getBlockAt(x, y, z).getState());
    }

    /** Joins an operator standing at x 0.5 z. */
    private static void op(String name, int x, int z) {
	run("join " + name);
	run("op " + name);
	// Adding ".5" centres the player on the block at y 64, on the ground at 63, so a block placed
	// at (x, 65, z+3) is straight ahead in the view.
	run("move " + name + " " + x + ".5 64 " + z + ".5");
    }

    // Spawners

    @Test
    void spawnerSetsTypeKeptOverRestart() {
	// The spawner goes 3 blocks south of the player at y 65, which is the block the player looks
	// at.
	op("SpA", 100, 0);
	run("place SpA 100 65 3 SPAWNER");
	List<String> out = run("as SpA /cmi spawner zombie");
	assertTrue(out.contains("[SpA] Spawner is set to zombie type"), all(out));
	assertEquals(EntityType.ZOMBIE, spawner(100, 65, 3).getSpawnedType());

	out = run("as SpA /cmi spawner nothing");
	assertTrue(out.contains("[SpA] Usage: /cmi spawner [EntityType]"), all(out));

	// The world and the taken charges are saved
	out = run("cmi charges SpA take 2");
	// Two charges are taken before the restart, so after it the count reads 1/3, that is 3 minus
	// 2, which proves the taken charges were saved.
	assertTrue(out.contains("[console] Took 2 spawner charges from SpA"), all(out));
	restart();
	// The spawner type is read again after the restart to prove that the world kept it.
	assertEquals(EntityType.ZOMBIE, spawner(100, 65, 3).getSpawnedType());
	// SpA joins again after the restart, before its charges are read.
	run("join SpA");
	out = run("cmi charges SpA");
	assertTrue(lines(out, "Charges: 1/3").length() > 0, all(out));
	out = run("cmi charges Nobody");
	assertTrue(out.contains("[console] Can't find player Nobody"), all(out));
    }

    @Test
    void spawnerEditorChangesValues() {
	op("SeA", 110, 0);
	List<String> out = run("as SeA /cmi spawnereditor");
	// No spawner has been placed yet, so the block looked at is not a spawner.
	assertTrue(out.contains("[SeA] Can't detect spawner block"), all(out));

	run("place SeA 110 65 3 SPAWNER");
	out = run("as SeA /cmi spawnereditor");
	// The editor opens with MaxNearBy at 6; a right click on slot 11 raises it by one, to 7.
	assertTrue(lines(out, "[slot 11] GREEN_WOOL x1 MaxNearBy entities: 6").length() > 0, all(out));
	out = run("click SeA 11 right");
	assertTrue(lines(out, "MaxNearBy entities: 7").length() > 0, all(out));
	// The spawner block is only expected to hold the edited value 7 after the click on slot 16,
	// and its spawn range stays at 5.
	run("click SeA 16 right");
	assertEquals(7, spawner(110, 65, 3).getMaxNearbyEntities());
	assertEquals(5, spawner(110, 65, 3).getSpawnRange());
	run("close SeA");
    }

    // Blocks and entities looked at

    @Test
    void blockInfoAndNbt() {
	op("BiA", 120, 0);
	run("place BiA 120 65 3 SPAWNER");
	List<String> out = run("as BiA /cmi blockinfo");
	// Lines of the block info start with two spaces after the player tag.
	assertTrue(out.contains("[BiA]  Material: SPAWNER"), all(out));
	assertTrue(out.contains("[BiA]  Resistance - Mining: 5.0, Explosion: 5.0"), all(out));
	out = run("as BiA /cmi blocknbt");
	assertTrue(out.contains("[BiA] id: \"minecraft:spawner\""), all(out));
	assertTrue(out.contains("[BiA] MaxNearbyEntities: 6s"), all(out));

	// Stone at z 2 stands between the player and the spawner at z 3, so the stone becomes the
	// block looked at, and stone carries no NBT.
	run("place BiA 120 65 2 STONE");
	out = run("as BiA /cmi blocknbt");
	assertTrue(out.contains("[BiA] Block does not contain any NBT data"), all(out));
	// A pitch of -90 looks straight up, where there is no block to hit.
	run("look BiA 0 -90");
	out = run("as BiA /cmi blockinfo");
	assertTrue(out.contains("[BiA] Look at a block!"), all(out));
    }

    @Test
    void entityInfoAndNbt() {
	op("EiA", 130, 0);
	// The cow stands 3 blocks ahead, and a pitch of 30 tilts the view down onto it.
	run("summon COW 130.5 64 3.5");
	run("look EiA 0 30");
	List<String> out = run("as EiA /cmi entityinfo");
	assertTrue(out.contains("[EiA] Entity Type: COW"), all(out));
	assertTrue(lines(out, "[EiA] Health: ").length() > 0, all(out));
	// Run from the console with a player name, the command reports what that player looks at.
	out = run("cmi entityinfo EiA");
	assertTrue(out.contains("[console] Entity Type: COW"), all(out));
	out = run("cmi entityinfo Nobody");
	assertTrue(out.contains("[console] Can't find player Nobody"), all(out));

	out = run("as EiA /cmi entitynbt");
	assertTrue(out.contains("[EiA] id: \"minecraft:cow\""), all(out));
	out = run("as EiA /cmi entitynbt -console");
	assertTrue(out.contains("[console] id: \"minecraft:cow\""), all(out));
	assertFalse(lines(out, "[EiA] id:").length() > 0, all(out));
	// A yaw of 180 faces north, away from the cow.
	run("look EiA 180 0");
	out = run("as EiA /cmi entitynbt");
	assertTrue(out.contains("[EiA] Look at an entity!"), all(out));
    }

    @Test
    void treeGrowsOnGrass() {
	op("TrA", 140, 0);
	// A pitch of 60 looks at the grass near the player's feet, and the trunk then grows at (140,
	// 64, 1), on the grass at y 63.
	run("look TrA 0 60");
	List<String> out = run("as TrA /cmi tree oak");
	assertTrue(out.contains("[TrA] Oak spawned."), all(out));
	assertEquals(Material.OAK_LOG, type(140, 64, 1));

	run("place TrA 140 65 3 STONE");
	run("look TrA 0 0");
	// Without a type the reply names birch, and stone at y 65 is refused as ground.
	out = run("as TrA /cmi tree");
	assertTrue(out.contains("[TrA] Cant spawn (birch) on this block."), all(out));
	out = run("as TrA /cmi tree -p:Nobody");
	assertTrue(out.contains("[TrA] Can't find player Nobody"), all(out));
    }

    @Test
    void pointAtBlockOrPlayer() {
	op("PoA", 150, 0);
	run("join PoB");
	run("move PoB 150.5 64 8.5");
	run("place PoA 150 65 3 STONE");
	// Point prints no success text that is checked here, so only the absence of usage or error
	// lines is asserted.
	assertTrue(run("as PoA /cmi point").stream().noneMatch(l -> l.contains("Usage") || l.contains("error")));
	assertTrue(run("as PoA /cmi point PoB").stream().noneMatch(l -> l.contains("Usage") || l.contains("error")));
	List<String> out = run("as PoA /cmi point Nobody");
	assertTrue(lines(out, "[PoA] Usage: /point").length() > 0, all(out));
    }

    // Whole-world tools

    @Test
    void groundCleanRemovesItemsAndArrows() {
	// Two items and one arrow are at x 160 to 162, and the cow at 163 must survive the clean.
	run("summon ITEM 160 64 5");
	run("summon ITEM 161 64 5");
	run("summon ARROW 162 64 5");
	run("summon COW 163 64 5");
	run("join GcA");
	List<String> out = run("as GcA /cmi groundclean");
	assertTrue(out.contains("[GcA] You don't have permission!"), all(out));
	// The second run finds nothing left to remove, because the first run removed all of it.
	assertTrue(runForLine("cmi groundclean", "[console] Removed -").contains("Items: 2 Arrows: 1"));
	runForLine("cmi groundclean -w:world", "[console] Nothing to remove.");
	// The filter x > 162 keeps cows summoned at lower x, such as the one at 130.5 in
	// entityInfoAndNbt, out of the count.
	assertEquals(1L, (long) server.sync(() -> Bukkit.getWorld("world").getEntities().stream().filter(e -> e.getType() == EntityType.COW && e.getLocation().getX() > 162).count()));
    }

    @Test
    void scanFindsItemsInChests() {
	op("ScA", 170, 0);
	run("place ScA 170 64 3 CHEST");
	run("place ScA 172 64 3 CHEST");
	server.sync(() -> {
	    ((Container) Bukkit.getWorld("world").getBlockAt(170, 64, 3).getState()).getInventory().addItem(new ItemStack(Material.DIAMOND, 5));
	    ((Container) Bukkit.getWorld("world").getBlockAt(172, 64, 3).getState()).getInventory().addItem(new ItemStack(Material.DIAMOND, 2));
	    // The lambda returns null because sync is handed a block that yields a result.
	    return null;
	});
	List<String> out = run("as ScA /cmi scan");
	assertTrue(out.contains("[ScA] Provided criteria for scan are incorrect"), all(out));
	// The first match is printed later, so it is awaited; the second chest, with 2 diamonds, is
	// listed by "scan results".
	runForLine("as ScA /cmi scan diamond r:1", "[ScA] 1. 170;64;3 Chest 5");
	out = run("as ScA /cmi scan results");
	assertTrue(out.contains("[ScA] 2. 172;64;3 Chest 2"), all(out));
    }

    @Test
    void unloadChunksNoPlayerIsNear() {
	op("UcA", 180, 0);
	// Moving to x 5000 loads chunk 5000 >> 4 = 312; moving back leaves that chunk loaded with no
	// player near it, while the player's own chunk, 180 >> 4 = 11, must stay loaded.
	run("move UcA 5000 64 5000");
	run("move UcA 180.5 64 0.5");
	assertTrue(server.sync(() -> Bukkit.getWorld("world").isChunkLoaded(312, 312)));
	runForLine("cmi unloadchunks", "[console] Finished!!! Unloaded:");
	assertFalse(server.sync(() -> Bukkit.getWorld("world").isChunkLoaded(312, 312)));
	assertTrue(server.sync(() -> Bukkit.getWorld("world").isChunkLoaded(11, 0)));
	run("join UcB");
	List<String> out = run("as UcB /cmi unloadchunks");
	assertTrue(out.contains("[UcB] You don't have permission!"), all(out));
    }

    @Test
    void fixChunkFindsAndRegeneratesDamagedChunks() throws Exception {
	List<String> out = run("cmi fixchunk");
	assertTrue(lines(out, "[console] Usage: /fixchunk").length() > 0, all(out));
	// A region file whose table sends two chunks (640;640 and 641;640) past the end of the file
	File region = new File(dir, "world/region/r.20.20.mca");
	try (RandomAccessFile f = new RandomAccessFile(region, "rw")) {
	    // 8192 bytes are just the two 4 KiB header sectors, so sectors 5 and 9 lie past the end of
	    // the file.
	    f.setLength(8192);
	    f.writeInt((5 << 8) | 1);
	    f.writeInt((9 << 8) | 1);
	}
	server.sync(() -> {
	    // Block x 10245 is in chunk 10245 >> 4 = 640, so the gold block lands in a damaged chunk,
	    // and after the fix the regenerated flat chunk has air at y 70.
	    Bukkit.getWorld("world").getBlockAt(10245, 70, 10245).setType(Material.GOLD_BLOCK);
	    return null;
	});
	runForLine("cmi fixchunk w world", "[console] Scanning finished");
	out = run("cmi fixchunk info");
	assertTrue(out.contains("[console] 1. X:640 Z:640"), all(out));
	assertTrue(out.contains("[console] 2. X:641 Z:640"), all(out));
	out = run("cmi fixchunk fix");
	assertTrue(out.contains("[console] 2 chunks fixed"), all(out));
	assertEquals(Material.AIR, type(10245, 70, 10245));
	out = run("cmi fixchunk info");
	assertTrue(out.contains("[console] There is no info"), all(out));
    }

    @Test
    void findBiomeTeleportsToNearest() {
	op("FbA", 190, 0);
	List<String> out = run("as FbA /cmi findbiome nobiome");
	assertTrue(out.contains("[FbA] Usage: /cmi findbiome (biomeName/stop/stopall)"), all(out));
	runForLine("as FbA /cmi findbiome desert", "[FbA] Teleported to desert biome");
	// Two ticks pass so that the teleport has landed before the biome under the player is read.
	waitTicks(2);
	assertEquals(Biome.DESERT, server.sync(() -> Bukkit.getPlayerExact("FbA").getLocation().getBlock().getBiome()));
    }

    @Test
    void viewDistanceForWorldAndPlayer() {
	op("VdA", 200, 0);
	run("join VdB");
	run("cmi viewdistance 6 world");
	run("cmi viewdistance 8 VdB simulation");
	assertEquals(6, (int) server.sync(() -> Bukkit.getWorld("world").getViewDistance()));
	assertEquals(8, (int) server.sync(() -> Bukkit.getPlayerExact("VdB").getSimulationDistance()));
	List<String> out = run("as VdA /cmi viewdistance");
	// Only the world's view distance and VdB's simulation distance were changed, so VdA still
	// shows the simulation distance of 10.
	assertTrue(out.contains("[VdA] View: 6 Simulation: 10 VdA"), all(out));
	assertTrue(out.contains("[VdA] View: 6 Simulation: 10 world"), all(out));
	run("cmi viewdistance reset world");
	assertEquals(10, (int) server.sync(() -> Bukkit.getWorld("world").getViewDistance()));
	// VdB was never made an operator.
	out = run("as VdB /cmi viewdistance 4");
	assertTrue(out.contains("[VdB] You don't have permission!"), all(out));
    }

    @Test
    void mirrorPlacesMirroredBlocks() {
	op("MiA", 210, 0);
	server.sync(() -> {
	    Bukkit.getPlayerExact("MiA").setGameMode(org.bukkit.GameMode.CREATIVE);
	    return null;
	});
	List<String> out = run("as MiA /cmi mirror");
	assertTrue(out.contains("[MiA] [window] Mirror"), all(out));
	assertTrue(out.contains("[MiA] Mirroring started"), all(out));
	out = run("click MiA 0");
	assertTrue(lines(out, "[slot 0] LIME_STAINED_GLASS").length() > 0, all(out));
	run("close MiA");
	// Mirrored x values sum to 419 (213 to 206, 214 to 205), a plane between blocks 209 and 210;
	// five ticks give the mirrored placement time to happen.
	run("place MiA 213 64 2 STONE");
	waitTicks(5);
	assertEquals(Material.STONE, type(206, 64, 2));
	run("place MiA 213 64 4 OAK_LOG");
	waitTicks(5);
	assertEquals(Material.OAK_LOG, type(206, 64, 4));
	run("break MiA 213 64 4");
	waitTicks(5);
	assertEquals(Material.AIR, type(206, 64, 4), "a broken block goes at its mirrored place too");
	out = run("as MiA /cmi mirror stop");
	assertTrue(out.contains("[MiA] Mirroring stopped"), all(out));
	run("place MiA 214 64 2 STONE");
	waitTicks(5);
	// After the stop, the mirror of x 214, which is 205, stays air.
	assertEquals(Material.AIR, type(205, 64, 2));
    }

    /** A rider with the vehicle speed option sees the speed in the action bar until getting off. */
    @Test
    void vehicleSpeedShownWhileRiding() {
	run("join VsA");
	List<String> out = run("cmi options VsA showVehicleSpeed enable");
	assertTrue(out.contains("[console] Show the speed of the vehicle you ride: true"), all(out));
	// The entity id is cut out of the summon reply; (?s) lets .* run across line breaks.
	String cart = lines(run("summon MINECART 230.5 64 0.5"), "Summoned new minecart").replaceAll("(?s).* id (\\d+).*", "$1");
	run("ride VsA " + cart);
	// The lines are copied into a new ArrayList so that output drained after the wait can be added
	// to them.
	out = new java.util.ArrayList<>(run("move VsA 235.5 64 0.5"));
	waitTicks(3);
	out.addAll(server.drainOutput());
	// The speed must start with a digit from 1 to 9, so a reading of 0 km/h fails.
	assertTrue(out.stream().anyMatch(l -> l.matches("\\[VsA\\] \\[actionbar\\] Speed: [1-9][0-9.]*km/h")), all(out));
	// Ride with no entity id dismounts the player.
	run("ride VsA");
	waitTicks(3);
	// Action bar lines sent in the first ticks after getting off are thrown away, and the next
	// three ticks must bring none.
	server.drainOutput();
	waitTicks(3);
	assertEquals("", lines(server.drainOutput(), "[actionbar] Speed"));

	// Another plug-in keeps VsB from getting on and VsC from getting off
	server.sync(() -> {
	    // The listener is registered under the CMI plug-in and cancels entering for VsB and
	    // leaving for VsC.
	    Bukkit.getPluginManager().registerEvents(new org.bukkit.event.Listener() {
		@org.bukkit.event.EventHandler
		public void onEnter(org.bukkit.event.vehicle.VehicleEnterEvent e) {
		    e.setCancelled(e.getEntered().getName().equals("VsB"));
		}

		@org.bukkit.event.EventHandler
		public void onExit(org.bukkit.event.vehicle.VehicleExitEvent e) {
		    e.setCancelled(e.getExited().getName().equals("VsC"));
		}
	    }, Bukkit.getPluginManager().getPlugin("CMI"));
	    return null;
	});
	for (String name : new String[] { "VsB", "VsC" }) {
	    run("join " + name);
	    run("cmi options " + name + " showVehicleSpeed enable");
	}
	run("ride VsB " + cart);
	String cart2 = lines(run("summon MINECART 250.5 64 0.5"), "Summoned new minecart").replaceAll("(?s).* id (\\d+).*", "$1");
	run("ride VsC " + cart2);
	run("ride VsC");
	run("move VsB 240.5 64 0.5");
	run("move VsC 255.5 64 0.5");
	waitTicks(3);
	out = server.drainOutput();
	assertEquals("", lines(out, "[VsB] [actionbar] Speed"));
	assertTrue(lines(out, "[VsC] [actionbar] Speed").length() > 0, all(out));
    }

    /** Commands this server version refuses: they answer so and do nothing. */
    @Test
    void versionRefusedCommands() {
	op("VrA", 220, 0);
	for (String one : new String[] { "lfix 3", "preview 3", "viewrange 5" }) {
	    List<String> out = run("as VrA /cmi " + one);
	    assertTrue(out.contains("[VrA] The server version doesn't support this feature!"), one + ": " + all(out));
	}
	List<String> out = run("as VrA /cmi blockcycling");
	assertTrue(out.contains("[VrA] This command temporary will not work in this MC version until further notice"), all(out));
	// Preview with no argument answers with its usage, unlike "preview 3", which is refused.
	out = run("as VrA /cmi preview");
	assertTrue(lines(out, "[VrA] Usage: /preview").length() > 0, all(out));
    }
}
