/*
 * Drives the plugin through text commands and checks both the tagged output lines and the world
 * state that follow, covering portals, sign copying and editing, armor stand editing and
 * templates, flight charge, pets, skins, boss bars and player toggles. Each test joins its own
 * distinct players and works at its own coordinates, which keeps their blocks, entities and
 * players apart. World reads and writes go through server.sync, and later waits a few ticks so
 * output from scheduled work can be collected. Several tests call restart partway through, then
 * check that stored data comes back.
 */
package com.Quarilor.CMI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/**
 * Portals, signs, armor stands, flight charges, pets, skins and toggles.
 */
class PortalsSignsTest extends ServerTest {

    /**
     * Reads the first loaded world inside server.sync; the sign and entity helpers below all place
     * things there.
     */
    private static World world() {
	return server.sync(() -> Bukkit.getWorlds().get(0));
    }

    /**
     * Waits three ticks so tasks started by the last command can run, then returns the output
     * gathered meanwhile. An interrupt is rethrown unchecked so callers need not declare it.
     */
    private static List<String> later() {
	try {
	    server.waitTicks(3);
	} catch (InterruptedException e) {
	    throw new RuntimeException(e);
	}
	return server.drainOutput();
    }

    /**
     * Reads all lines of one side from the block's state; the cast throws ClassCastException if
     * the block there is not a sign.
     */
    private static String[] signLines(int x, int y, int z, Side side) {
	return server.sync(() -> ((Sign) world().getBlockAt(x, y, z).getState()).getSide(side).getLines());
    }

    /** A sign at x 64 z with the lines on its front. */
    private static void sign(int x, int z, String... lines) {
	server.sync(() -> {
	    // The block is set to a sign first so the following getState returns a Sign state.
	    world().getBlockAt(x, 64, z).setType(Material.OAK_SIGN);
	    Sign sign = (Sign) world().getBlockAt(x, 64, z).getState();
	    // Only as many lines as are passed get written, so a call with no lines leaves a blank
	    // sign to serve as a paste or edit target.
	    for (int i = 0; i < lines.length; i++)
		sign.setLine(i, lines[i]);
	    // update writes the snapshot back to the block; without it the lines would stay only in
	    // the state object.
	    sign.update();
	    // sync runs a value-returning task, so this write returns null.
	    return null;
	});
    }

    @Test
    void togglecompassSwitchesTheCompassAndKnowsOnlyKnownPlayers() {
	run("join CompA");
	// With no state word the command switches the compass on for a newly joined player; disable
	// then turns it off, and an unknown name gets the not-found message.
	assertTrue(run("cmi togglecompass CompA").contains("[console] Boss bar compass got enabled"));
	assertTrue(run("cmi togglecompass CompA disable").contains("[console] Boss bar compass got disabled"));
	assertTrue(run("cmi togglecompass Nobody").contains("[console] Can't find player Nobody"));
    }

    @Test
    void toggleshifteditFlipsAndToggletotemNeedsACooldown() {
	run("join ShiftA");
	run("op ShiftA");
	// The sign sits two blocks in front of where ShiftA is moved, within reach for the use action.
	sign(900, 900, "text");
	run("move ShiftA 900.5 64 902.5");
	with("ShiftA", p -> p.setSneaking(true));
	// Using a sign while sneaking opens the sign editor, reported with the sign's coordinates and
	// side.
	assertTrue(run("use ShiftA 900 64 900").contains("[ShiftA] [sign editor] 900 64 900 FRONT"));
	assertTrue(run("as ShiftA /cmi toggleshiftedit").contains("[ShiftA] Disabled shift sign editing"));
	// lines acts as a filter here: an empty result means no sign editor line appeared once shift
	// editing was off.
	assertTrue(lines(run("use ShiftA 900 64 900"), "[sign editor]").isEmpty());
	assertTrue(run("as ShiftA /cmi toggleshiftedit").contains("[ShiftA] Enabled shift sign editing"));
	// With no totem cooldown running, toggletotem only reports that none is active.
	assertTrue(run("as ShiftA /cmi toggletotem").contains("[ShiftA] Totem cooldown is not active"));
    }

    @Test
    void flightchargeAddsTakesAndKeepsChargeOverARestart() {
	run("join FlyA");
	// Adding 50 to a new player gives 50, so the starting charge is zero; taking 20 then leaves
	// 30.
	List<String> out = run("cmi flightcharge add FlyA 50");
	assertTrue(out.contains("[FlyA] Your flight charge level changed to 50"), all(out));
	assertTrue(out.contains("[console] New charge level: 50"), all(out));
	assertTrue(run("cmi flightcharge take FlyA 20").contains("[console] New charge level: 30"));
	assertTrue(run("cmi flightcharge show Nobody").contains("[console] Can't find player Nobody"));
	// Money recharge is switched on before the restart so the checks after it show that both the
	// charge of 30 (out of 1000) and the recharge flags were stored.
	run("cmi autorecharge FlyA money");
	restart();
	assertTrue(run("cmi flightcharge show FlyA").contains("[console] Current charge: 30/1000"));
	// Given no kind, autorecharge prints the current flag of each kind.
	out = run("cmi autorecharge FlyA");
	assertTrue(out.contains("[console] Money recharge: true") && out.contains("[console] Exp recharge: false"), all(out));
    }

    @Test
    void autorechargeTogglesEachKind() {
	run("join AutoA");
	// Money and exp have separate flags: the first call on each sets it to true, and the explicit
	// off word sets money back to false.
	assertTrue(run("cmi autorecharge AutoA money").contains("[console] State changed to true"));
	assertTrue(run("cmi autorecharge AutoA exp").contains("[console] State changed to true"));
	assertTrue(run("cmi autorecharge AutoA money off").contains("[console] State changed to false"));
	assertTrue(run("cmi autorecharge Nobody on").contains("[console] Can't find player Nobody"));
    }

    @Test
    void flycNeedsChargeAndThenLetsThePlayerFly() {
	run("join FlycA");
	// A player with no charge is refused fly charge mode.
	assertTrue(run("cmi flyc FlycA true").contains("[FlycA] Flight charge is depleted"));
	run("cmi flightcharge set FlycA 10");
	List<String> out = run("cmi flyc FlycA true");
	assertTrue(out.contains("[console] You have set fly charge mode to true for FlycA."), all(out));
	assertTrue(out.contains("[FlycA] Your fly charge mode set to true by CONSOLE."), all(out));
	assertTrue(server.sync(() -> Bukkit.getPlayerExact("FlycA").getAllowFlight()));
	// Flying uses a charge a second; with none left the player comes down
	with("FlycA", p -> p.setFlying(true));
	run("cmi flightcharge set FlycA 1");
	try {
	    // At 20 ticks a second, 45 ticks is a little over two seconds, long enough for the single
	    // remaining charge to be used and flight taken away.
	    server.waitTicks(45);
	} catch (InterruptedException e) {
	    throw new RuntimeException(e);
	}
	assertFalse(server.sync(() -> Bukkit.getPlayerExact("FlycA").getAllowFlight()));
    }

    @Test
    void panimationPlaysAroundThePlayerUntilStopped() {
	run("join AnimA");
	run("op AnimA");
	// getParticlesShown counts particles sent to this player, so a rise after a few ticks shows
	// the animation is playing.
	long before = server.sync(() -> ((StandInPlayer) Bukkit.getPlayerExact("AnimA")).getParticlesShown());
	run("as AnimA /cmi panimation circle;effect:flame;points:4");
	later();
	long during = server.sync(() -> ((StandInPlayer) Bukkit.getPlayerExact("AnimA")).getParticlesShown());
	assertTrue(during > before);
	run("cmi panimation stop AnimA");
	later();
	// One wait after stop lets any pending step finish; the count taken here must then stay
	// unchanged through another wait.
	long stopped = server.sync(() -> ((StandInPlayer) Bukkit.getPlayerExact("AnimA")).getParticlesShown());
	later();
	assertEquals(stopped, (long) server.sync(() -> ((StandInPlayer) Bukkit.getPlayerExact("AnimA")).getParticlesShown()));
	assertTrue(lines(run("cmi panimation circle;effect:flame Nobody"), "Nobody").isEmpty(), "its getUser does not inform");
	// Stopping for an unknown player, or with no player named from the console, prints nothing at
	// all.
	assertTrue(run("cmi panimation stop Nobody").isEmpty());
	assertTrue(run("cmi panimation stop").isEmpty());
    }

    @Test
    void giftpetHandsThePetOverAndReleasepetSetsItFree() {
	run("join PetA");
	run("join PetB");
	allow("PetA", "cmi.command", "cmi.command.giftpet");
	allow("PetB", "cmi.command", "cmi.command.releasepet");
	run("move PetA 200.5 64 200.5");
	// The wolf stands three blocks in front of PetA.
	Entity wolf = server.sync(() -> world().spawnEntity(new Location(world(), 200.5, 64, 203.5), EntityType.WOLF));
	// Aiming 0.4 above the feet puts the look ray on the wolf's body instead of the ground.
	lookAt("PetA", wolf.getLocation().add(0, 0.4, 0));
	assertTrue(run("as PetA /cmi giftpet PetB").contains("[PetA] This entity isin't tamed"));
	server.sync(() -> {
	    ((Tameable) wolf).setOwner(Bukkit.getPlayerExact("PetA"));
	    return null;
	});
	List<String> out = run("as PetA /cmi giftpet PetB");
	assertTrue(out.contains("[PetA] You gifted Wolf entity to PetB"), all(out));
	assertTrue(out.contains("[PetB] You received Wolf entity from PetA"), all(out));
	// After the gift the wolf's owner is PetB.
	assertEquals("PetB", server.sync(() -> ((Tameable) wolf).getOwner().getName()));
	assertTrue(run("as PetA /cmi giftpet Nobody").contains("[PetA] Can't find player Nobody"));

	// PetB takes PetA's place and aims at the same wolf; a released wolf has no owner.
	run("move PetB 200.5 64 200.5");
	lookAt("PetB", wolf.getLocation().add(0, 0.4, 0));
	assertTrue(run("as PetB /cmi releasepet").contains("[PetB] You have released Wolf into wilderness!"));
	assertNull(server.sync(() -> ((Tameable) wolf).getOwner()));
    }

    @Test
    void scCopiesASignAndAPunchPastesIt() {
	run("join SignA");
	run("op SignA");
	run("move SignA 300.5 64 303.5");
	sign(300, 300, "one", "two");
	// The source sign holds two lines and a blank target sign stands two blocks along x.
	sign(302, 300);
	// SignA aims at the centre of the source sign, which is what sc copies from.
	lookAt("SignA", new Location(world(), 300.5, 64.5, 300.5));
	assertTrue(run("as SignA /cmi sc").contains("[SignA] Punch sign to paste text into it, or punch any non-sign block to cancel process"));
	// Punching the target sign pastes the copied lines into it.
	assertTrue(run("punch SignA 302 64 300").contains("[SignA] Sign updated"));
	String[] lines = signLines(302, 64, 300, Side.FRONT);
	assertEquals("one", lines[0]);
	assertEquals("two", lines[1]);
	// Aiming higher and farther off leaves no sign in view, so sc is refused.
	lookAt("SignA", new Location(world(), 300.5, 70, 310.5));
	assertTrue(run("as SignA /cmi sc").contains("[SignA] Look at a sign!"));
    }

    @Test
    void seWritesSignLinesAndRefusesBlockedSigns() {
	run("join EditA");
	run("op EditA");
	run("move EditA 400.5 64 403.5");
	sign(400, 400);
	lookAt("EditA", new Location(world(), 400.5, 64.5, 400.5));
	// se counts lines from one, so 2 writes index 1, and /n carries the rest into the next line,
	// index 2.
	run("as EditA /cmi se 2 Hello/nWorld");
	String[] lines = signLines(400, 64, 400, Side.FRONT);
	assertEquals("Hello", lines[1]);
	assertEquals("World", lines[2]);
	// With [Buy] on the first line the sign refuses later edits, and the text written before stays
	// as it was.
	run("as EditA /cmi se 1 [Buy]");
	assertTrue(run("as EditA /cmi se 2 Other").contains("[EditA] You can't edit this!"));
	assertEquals("Hello", signLines(400, 64, 400, Side.FRONT)[1]);
	// After the restart the player joins again and must aim again before the refusal is checked
	// once more.
	restart();
	run("join EditA");
	lookAt("EditA", new Location(world(), 400.5, 64.5, 400.5));
	assertTrue(run("as EditA /cmi se 2 Other").contains("[EditA] You can't edit this!"), "the sign keeps its text over a restart");
    }

    @Test
    void skinAppliesAKnownSkinAndFailsForAnUnknownOneOffline() {
	run("join SkinA");
	run("join SkinB");
	// SkinB's profile gets a skin texture set directly; this is the look later copied onto SkinA.
	server.sync(() -> {
	    try {
		Player b = Bukkit.getPlayerExact("SkinB");
		com.destroystokyo.paper.profile.PlayerProfile profile = b.getPlayerProfile();
		org.bukkit.profile.PlayerTextures textures = profile.getTextures();
		textures.setSkin(new java.net.URL("http://textures.example/skin/b"));
		profile.setTextures(textures);
		b.setPlayerProfile(profile);
	    } catch (java.net.MalformedURLException e) {
		throw new RuntimeException(e);
	    }
	    return null;
	});
	List<String> out = run("cmi skin SkinB SkinA");
	// Output collected a few ticks later is appended, so the check covers both the immediate and
	// later lines.
	out.addAll(later());
	assertTrue(out.contains("[console] Changed skin to SkinB look"), all(out));
	assertEquals("http://textures.example/skin/b", server.sync(() -> Bukkit.getPlayerExact("SkinA").getPlayerProfile().getTextures().getSkin().toString()));
	// A name never seen on this server has no stored skin, so applying it fails.
	out = run("cmi skin NeverSeen SkinA");
	out.addAll(later());
	assertTrue(out.contains("[console] Failed to apply skin"), all(out));
	assertTrue(run("cmi skin SkinB Nobody").contains("[console] Can't find player Nobody"));

	// The chosen skin is put on again when the player comes back after a restart
	restart();
	run("join SkinA");
	later();
	assertEquals("http://textures.example/skin/b", server.sync(() -> Bukkit.getPlayerExact("SkinA").getPlayerProfile().getTextures().getSkin().toString()));
	// An update that finds no newer skin keeps the stored one
	run("cmi skin update SkinA");
	out = run("cmi skin SkinB SkinA");
	out.addAll(later());
	assertTrue(out.contains("[console] Changed skin to SkinB look"), all(out));
	// A known skin is kept for a player who is away
	run("quit SkinA");
	out = run("cmi skin SkinB SkinA");
	out.addAll(later());
	assertTrue(out.contains("[console] Changed skin to SkinB look"), all(out));
    }

    @Test
    void armorstandEditorOpensOnAUsedStandAndChangesIt() {
	run("join StandA");
	run("join StandB");
	run("op StandA");
	run("op StandB");
	run("move StandA 600.5 64 600.5");
	run("move StandB 601.5 64 600.5");
	// The stand is three blocks in front of StandA, which is not yet aiming at it.
	Entity stand = server.sync(() -> world().spawnEntity(new Location(world(), 600.5, 64, 603.5), EntityType.ARMOR_STAND));
	assertTrue(run("as StandA /cmi armorstand").contains("[StandA] Look at an entity!"));
	with("StandA", p -> p.setSneaking(true));
	// A sneaking use on the stand opens the Editor window, where slot 17 holds the Plate button.
	List<String> out = run("use StandA entity " + stand.getEntityId());
	assertTrue(out.contains("[StandA] [window] Editor"), all(out));
	assertTrue(out.contains("[StandA] [slot 17] GREEN_WOOL x1 Plate"), all(out));
	// Slot 17 removes the base plate and slot 6 makes the stand small, as the two asserts after
	// them confirm.
	run("click StandA 17");
	run("click StandA 6");
	assertFalse(server.sync(() -> ((org.bukkit.entity.ArmorStand) stand).hasBasePlate()));
	assertTrue(server.sync(() -> ((org.bukkit.entity.ArmorStand) stand).isSmall()));
	// The position window turns the stand's head; a helmet put in the helmet slot is worn
	run("click StandA 33");
	// Slot 33 opened the position window; slot 10 there turns the head and shows Head X as 0.5.
	assertTrue(run("click StandA 10").contains("[StandA] [slot 10] BROWN_WOOL x1 Head X: 0.5"));
	run("click StandA 53");
	later();
	with("StandA", p -> p.getInventory().setItem(0, new org.bukkit.inventory.ItemStack(Material.IRON_HELMET)));
	// In a view with 54 top slots, raw slot 81 is 54 plus 27 main inventory slots, which is hotbar
	// slot 0, where the helmet was put; clicking slot 10 afterwards is checked by the helmet the
	// stand then wears.
	run("click StandA 81");
	run("click StandA 10");
	later();
	assertEquals(Material.IRON_HELMET, server.sync(() -> ((org.bukkit.entity.ArmorStand) stand).getHelmet().getType()));
	lookAt("StandB", stand.getLocation().add(0, 0.5, 0));
	// While StandA still has this stand's editor open, StandB is turned away.
	assertTrue(run("as StandB /cmi armorstand").contains("[StandB] Cant do this. Someone is already editing this armor stand"));

	// The clone picker: the next stand used gets the picked parts of the first
	Entity other = server.sync(() -> world().spawnEntity(new Location(world(), 602.5, 64, 603.5), EntityType.ARMOR_STAND));
	// Slot 41 opens the clone picker; closing that window starts waiting for a stand to be
	// clicked.
	run("click StandA 41");
	assertTrue(run("close StandA").contains("[StandA] Click armor stand to duplicate it, or punch any block to cancel process"));
	// Sneaking is turned off so this use picks the clone target instead of opening the editor.
	with("StandA", p -> p.setSneaking(false));
	assertTrue(run("use StandA entity " + other.getEntityId()).contains("[StandA] ArmorStand updated"));
	// The second stand takes on the small, plate-free setup picked from the first.
	assertTrue(server.sync(() -> ((org.bukkit.entity.ArmorStand) other).isSmall() && !((org.bukkit.entity.ArmorStand) other).hasBasePlate()));
	// With the clone done, the first stand's editor is free again for StandB.
	assertTrue(run("as StandB /cmi armorstand").contains("[StandB] [window] Editor"));
    }

    @Test
    void armorstandSaveWindowKeepsATemplateWhoseItemPlacesItsStand() {
	run("join StandC");
	run("op StandC");
	run("move StandC 650.5 64 650.5");
	Entity stand = server.sync(() -> world().spawnEntity(new Location(world(), 650.5, 64, 655.5), EntityType.ARMOR_STAND));
	lookAt("StandC", stand.getLocation().add(0, 0.5, 0));
	with("StandC", p -> p.getInventory().setItem(0, new org.bukkit.inventory.ItemStack(Material.DIAMOND_HELMET)));
	run("as StandC /cmi armorstand");
	// As in the first armor stand test, 81 then 10 put the hotbar helmet on the stand; 15 makes it
	// glow, as the next assert shows.
	run("click StandC 81");
	run("click StandC 10");
	run("click StandC 15");
	later();
	assertTrue(server.sync(() -> stand.isGlowing() && ((org.bukkit.entity.ArmorStand) stand).getHelmet().getType() == Material.DIAMOND_HELMET));
	// Slot 43 opens the save window, which shows File at slot 48 and Lsave at slot 50.
	List<String> out = run("click StandC 43");
	assertTrue(out.contains("[StandC] [slot 48] BOOKSHELF x1 File") && out.contains("[StandC] [slot 50] LEATHER x1 Lsave"), all(out));
	run("click StandC 38");
	out = run("click StandC 48");
	// An empty Usage filter means saving through slot 48 went through without a usage message.
	assertTrue(lines(out, "Usage").isEmpty(), all(out));

	restart();
	run("join StandC");
	// The list output has a line starting with the tag, [X] and ArmorStand_; cutting off the tag
	// prefix leaves the template name.
	String name = lines(run("as StandC /cmi armorstand list"), "[StandC] [X] ArmorStand_").trim().substring("[StandC] [X] ".length());
	run("chatclick StandC " + name);
	// first gives the slot of the template item handed over by the chat click.
	int at = server.sync(() -> player("StandC").getInventory().first(Material.ARMOR_STAND));
	assertEquals("ArmorStand Template: " + name, server.sync(() -> org.bukkit.ChatColor.stripColor(player("StandC").getInventory().getItem(at).getItemMeta().getDisplayName())));
	run("slot StandC " + at);
	// Using the item on the block at y 63 places the stand on top at 64, found by a half-block
	// search around that block's centre.
	run("use StandC 651 63 651");
	later();
	org.bukkit.entity.ArmorStand placed = server.sync(() -> world().getNearbyEntities(new Location(world(), 651.5, 64, 651.5), 0.5, 0.5, 0.5).stream()
	    .filter(e -> e instanceof org.bukkit.entity.ArmorStand).map(e -> (org.bukkit.entity.ArmorStand) e).findFirst().orElse(null));
	assertEquals(Material.DIAMOND_HELMET, server.sync(() -> placed.getHelmet().getType()));
	// The placed stand wears the saved helmet but does not glow.
	assertFalse(server.sync(() -> placed.isGlowing()));
	// -1 means no armor stand item is left, so placing used the template item up.
	assertEquals(-1, (int) server.sync(() -> player("StandC").getInventory().first(Material.ARMOR_STAND)));
    }

    @Test
    void hpBarAndCompassShowInTheBossBar() {
	run("join BarA");
	run("op BarA");
	run("move BarA 700.5 64 700.5");
	Entity zombie = server.sync(() -> world().spawnEntity(new Location(world(), 700.5, 64, 702.5), EntityType.ZOMBIE));
	server.sync(() -> {
	    ((org.bukkit.entity.Damageable) zombie).damage(5, Bukkit.getPlayerExact("BarA"));
	    return null;
	});
	List<String> out = later();
	assertTrue(lines(out, "[BarA] [bossbar] Zombie 15.0/20 -5.0").length() > 0, all(out));

	run("cmi togglecompass BarA enable");
	// With the compass on, moving makes the boss bar show the heading strip; output from a few
	// ticks later is added before checking.
	out = run("move BarA 705.5 64 700.5");
	out.addAll(later());
	assertTrue(lines(out, "[BarA] [bossbar] S-----|-----SW").length() > 0, all(out));
    }

    @Test
    void portalsMadeFromASelectionTeleportAndSurviveARestart() {
	run("join GateA");
	run("join GateB");
	run("op GateA");
	// Without a selection the command is refused and names the selection tool.
	assertTrue(run("as GateA /cmi portals new gate").contains("[GateA] Select two points with the selection tool first! Tool: Wooden Hoe"));
	run("cmi give GateA wooden_hoe");
	// The punch sets the first corner and the use sets the second, so the portal spans x and z 500
	// to 501 and y 64 to 66.
	assertTrue(run("punch GateA 500 64 500").contains("[GateA] First selection point set at world 500:64:500"));
	run("use GateA 501 66 501");
	List<String> out = run("as GateA /cmi portals new gate");
	assertTrue(out.contains("[GateA] Click to set tp location for gate to your current position"), all(out));
	run("close GateA");
	// In the location string the world comes first, then numbers whose first three are x, y and z,
	// as the later check of 100 and 70 shows.
	assertTrue(run("cmi portals setlocation gate world:100:70:100:0:0").contains("[console] Portal location set to your position for gate"));
	// A second portal on the same selection collides with the first.
	assertTrue(run("as GateA /cmi portals new gate2").contains("[GateA] Collides with gate portal"));

	restart();
	run("join GateB");
	// After the restart, stepping into the area moves GateB to block x 100 and y 70, so the portal
	// and its location were stored.
	run("move GateB 500.5 64 500.5");
	Location at = server.sync(() -> Bukkit.getPlayerExact("GateB").getLocation());
	assertEquals(100, at.getBlockX());
	assertEquals(70, at.getBlockY());
	// An unknown portal name gets usage text.
	assertTrue(lines(run("cmi portals enabled nothere true"), "Usage:").length() > 0);
    }

    @Test
    void aPortalThatAsksForPermissionKeepsOthersOut() {
	run("join KeepA");
	run("join KeepB");
	run("op KeepA");
	run("cmi give KeepA wooden_hoe");
	run("punch KeepA 800 64 800");
	run("use KeepA 801 65 801");
	run("as KeepA /cmi portals new keep");
	run("close KeepA");
	run("cmi portals setlocation keep world:900:70:900:0:0");
	run("as KeepA /cmi portals edit keep");
	// Slots 39 and 41 in the edit window make the portal ask for permission, which the refusal
	// below shows.
	run("click KeepA 39");
	run("click KeepA 41");
	run("close KeepA");
	// KeepB starts just outside the portal area and then steps into it.
	run("move KeepB 799.5 64 799.5");
	assertTrue(run("move KeepB 800.5 64 800.5").contains("[KeepB] You can't use this portal"));
	// The refused player is put back at block x 799 instead of going through.
	assertEquals(799, server.sync(() -> Bukkit.getPlayerExact("KeepB").getLocation().getBlockX()));
	run("move KeepA 800.5 64 800.5");
	// KeepA, an operator, passes and arrives at block x 900.
	assertEquals(900, server.sync(() -> Bukkit.getPlayerExact("KeepA").getLocation().getBlockX()));
    }
}
