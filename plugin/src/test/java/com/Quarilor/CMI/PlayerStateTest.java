/*
 * Checks CMI commands that change one player's state, running console or player lines and
 * comparing both the printed lines and the live Player values read on the server thread. Each test
 * joins its own players, and no two tests in this class use the same name, so tests sharing the
 * server do not disturb each other. get reads a Player value and with changes one; restart
 * followed by a fresh join shows which settings come back for a returning player. Timed commands
 * such as tfly and tgod are checked by waiting ticks and then reading both the output and the
 * player.
 */
package com.Quarilor.CMI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.WeatherType;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.EndGateway;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;


/**
 * Player state (health, food, fire, flight, speed, game mode, experience, death,
 * movement, riding, effects, personal time and weather, timed fly and god).
 */
class PlayerStateTest extends ServerTest {

    /**
     * Runs the function on the server thread, looking the player up by exact name at that moment;
     * a player who is not online makes getPlayerExact return null, and the function receives null.
     */
    private static <T> T get(String name, Function<Player, T> what) {
	return server.sync(() -> what.apply(Bukkit.getPlayerExact(name)));
    }

    /**
     * Joins the names in order, one join line per name.
     */
    private static void join(String... names) {
	for (String one : names)
	    run("join " + one);
    }

    // Health and food

    @Test
    void healRestoresHealthFoodAndFire() {
	join("HealA", "HealB");
	// HealA is damaged, starved and set burning so that heal has all three to restore.
	with("HealA", p -> {
	    p.setHealth(3);
	    p.setFoodLevel(2);
	    p.setFireTicks(100);
	});
	with("HealB", p -> p.setHealth(4));
	List<String> out = run("cmi heal HealA");
	assertTrue(out.contains("[console] You have healed HealA."), all(out));
	assertTrue(out.contains("[HealA] You have been healed by CONSOLE."));
	// 20 is both full health and a full food bar.
	assertEquals(20D, get("HealA", Player::getHealth));
	assertEquals(20, (int) get("HealA", Player::getFoodLevel));
	assertTrue((boolean) get("HealA", p -> p.getFireTicks() <= 0));

	// With an amount, heal adds it: HealB goes from 4 to 4 + 5 = 9 rather than to 5 or to full.
	out = run("cmi heal all 5");
	assertTrue(lines(out, "[console] You have healed").contains("players."), all(out));
	assertEquals(9D, get("HealB", Player::getHealth), "an amount heals that much");

	assertTrue(lines(run("cmi heal Nobody"), "Can't find player Nobody").length() > 0);
    }

    @Test
    void airSetsRemainingAndMaximumAir() {
	join("AirA");
	// Sets both remaining and maximum air to 100; a negative amount is refused with a less than 0
	// message.
	List<String> out = run("cmi air AirA 100");
	assertTrue(out.contains("[console] You have set 100 air for AirA."), all(out));
	assertTrue(out.contains("[AirA] Your air was set to 100 by CONSOLE."));
	assertEquals(100, (int) get("AirA", Player::getRemainingAir));
	assertEquals(100, (int) get("AirA", Player::getMaximumAir));
	assertTrue(lines(run("cmi air AirA -5"), "less than 0").length() > 0);
    }

    @Test
    void hungerAndSaturationSetFood() {
	join("FoodA");
	List<String> out = run("cmi hunger FoodA 5");
	assertTrue(out.contains("[console] You have set 5 hunger for FoodA."), all(out));
	assertEquals(5, (int) get("FoodA", Player::getFoodLevel));
	assertTrue(lines(run("cmi hunger FoodA -3"), "less than 0").length() > 0);

	// Saturation is read back as a float, 3F.
	out = run("cmi saturation FoodA 3");
	assertTrue(out.contains("[console] You have set 3 saturation for FoodA."), all(out));
	assertEquals(3F, get("FoodA", Player::getSaturation));
	// From the console both player and amount must be given, otherwise the usage line is printed.
	assertTrue(lines(run("cmi saturation FoodA"), "Usage: /cmi saturation").length() > 0, "the console names player and amount");
    }

    @Test
    void maxhpSetsMaximumHealth() {
	join("HpA");
	// The amount is echoed as a double, 40.0, and lands on the base value of the max health
	// attribute.
	List<String> out = run("cmi maxhp set HpA 40");
	assertTrue(out.contains("[console] You have set 40.0 max hp for HpA."), all(out));
	assertTrue(out.contains("[HpA] Your max HP was set to 40.0 by CONSOLE."));
	assertEquals(40D, get("HpA", p -> p.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue()));
	// add adds to the base value: 40 + 4 = 44.
	run("cmi maxhp add HpA 4");
	assertEquals(44D, get("HpA", p -> p.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue()));
	// 0 is refused with a less than 1 message, so the base stays at 44 for the restart check.
	assertTrue(lines(run("cmi maxhp set HpA 0"), "less than 1").length() > 0);
	// After a restart and a fresh join the base value must again be 44.
	restart();
	join("HpA");
	assertEquals(44D, get("HpA", p -> p.getAttribute(Attribute.GENERIC_MAX_HEALTH).getBaseValue()), "kept over a restart");
    }

    // Fire and falling

    @Test
    void burnAndExtinguish() {
	join("FireA");
	List<String> out = run("cmi burn FireA 10");
	assertTrue(lines(out, "[console] You have put on fire FireA for").length() > 0, all(out));
	// 10 seconds are checked as more than 150 ticks, leaving room for ticks that pass before the
	// read.
	assertTrue((boolean) get("FireA", p -> p.getFireTicks() > 150), "10 seconds are 200 ticks");
	// ext puts the fire out and tells both sender and target.
	out = run("cmi ext FireA");
	assertTrue(out.contains("[console] You have extinguished FireA."), all(out));
	assertTrue(out.contains("[FireA] You have been extinguished by CONSOLE."));
	assertTrue((boolean) get("FireA", p -> p.getFireTicks() <= 0));
	assertTrue(lines(run("cmi burn Nobody"), "Can't find player Nobody").length() > 0);
	assertTrue(lines(run("cmi ext Nobody"), "Can't find player Nobody").length() > 0);
    }

    @Test
    void falldistanceSetsFallDistance() {
	join("FallA");
	List<String> out = run("cmi falldistance FallA 5");
	// The distance is echoed as a float, 5.0.
	assertTrue(out.contains("[console] You have set fall distance to 5.0 for FallA."), all(out));
	assertEquals(5F, get("FallA", Player::getFallDistance));
	assertTrue(lines(run("cmi falldistance FallA"), "Usage: /cmi falldistance").length() > 0, "no number");
    }

    // Flight and speed

    @Test
    void flyTogglesFlightAndSurvivesRestart() {
	join("FlyA");
	List<String> out = run("cmi fly FlyA true");
	assertTrue(out.contains("[console] You have set fly to true for FlyA."), all(out));
	assertTrue((boolean) get("FlyA", Player::getAllowFlight));
	// With no value the flag toggles from true to false.
	run("cmi fly FlyA");
	assertFalse((boolean) get("FlyA", Player::getAllowFlight), "no value toggles");
	// Set true again before the restart so that the restart checks a kept true value.
	run("cmi fly FlyA true");
	restart();
	join("FlyA");
	assertTrue((boolean) get("FlyA", Player::getAllowFlight));
	assertTrue(lines(run("cmi fly Nobody true"), "Can't find player Nobody").length() > 0);
    }

    @Test
    void flyspeedAndWalkspeed() {
	join("SpeedA");
	List<String> out = run("cmi flyspeed SpeedA 5");
	assertTrue(out.contains("[console] You have set 5.0 fly speed for SpeedA."), all(out));
	// The fly scale divides by 10: 5 becomes 0.5, and 20 is refused as more than 10.
	assertEquals(0.5F, get("SpeedA", Player::getFlySpeed), 0.001);
	assertTrue(lines(run("cmi flyspeed SpeedA 20"), "more than 10").length() > 0);
	out = run("cmi walkspeed SpeedA 3");
	assertTrue(out.contains("[console] You have set 3.0 walk speed for SpeedA."), all(out));
	// The walk scale differs: 3 becomes 0.6, and 9 is already refused.
	assertEquals(0.6F, get("SpeedA", Player::getWalkSpeed), 0.001);
	assertTrue(lines(run("cmi walkspeed SpeedA 9"), "more than").length() > 0);
    }

    @Test
    void tflyEndsOnTheScheduler() {
	join("TflyA");
	List<String> out = run("cmi tfly TflyA 2");
	assertTrue(lines(out, "[console] You have set TflyA temporary fly for the next").length() > 0, all(out));
	assertTrue(lines(out, "[TflyA] Your flight was enabled by CONSOLE").length() > 0);
	assertTrue((boolean) get("TflyA", Player::getAllowFlight));
	// Without a time, tfly on an active timer only reports how long is left.
	assertTrue(lines(run("cmi tfly TflyA"), "Temporary fly mode enabled for the next").length() > 0);
	// The 80-tick wait must outlast the timer started with 2, after which the disabled line is
	// printed and flight is taken back.
	waitTicks(80);
	assertTrue(server.output().contains("[TflyA] Temporary fly mode is disabled!"));
	assertFalse((boolean) get("TflyA", Player::getAllowFlight), "the flight turned back");
	assertTrue(lines(run("cmi tfly TflyA"), "Temporary fly mode is not enabled").length() > 0);
	assertTrue(lines(run("cmi tfly Nobody 5"), "Can't find player Nobody").length() > 0);
    }

    @Test
    void tgodEndsOnTheScheduler() {
	join("TgodA");
	List<String> out = run("cmi tgod TgodA 2");
	assertTrue(lines(out, "[console] You have set TgodA temporary god for the next").length() > 0, all(out));
	assertTrue(lines(out, "[TgodA] You got temporary god mode enabled by CONSOLE").length() > 0);
	// Damage 5 at full health must leave 20.
	with("TgodA", p -> p.damage(5));
	assertEquals(20D, get("TgodA", Player::getHealth), "no damage while in god mode");
	// Moved to a spot no other test in this class uses before the bolt.
	run("move TgodA 620.5 64 620.5");
	run("cmi smite TgodA");
	assertEquals(20D, get("TgodA", Player::getHealth), "nor from a bolt, which hurts as an entity");
	// god resets tgod; a tgod given after it ends leaving god mode on
	run("cmi god TgodA true");
	run("cmi tgod TgodA 2");
	waitTicks(80);
	assertTrue(server.output().contains("[TgodA] Temporary god mode is disabled!"));
	// Because god was set before the tgod, isInvulnerable stays true after the timer ends.
	assertTrue((boolean) get("TgodA", Player::isInvulnerable), "god mode set by god stays");
	run("cmi god TgodA false");
	assertTrue(lines(run("cmi tgod TgodA"), "Temporary god mode is not enabled").length() > 0);
	with("TgodA", p -> {
	    // Clears the invulnerability ticks left from earlier hits so the next damage counts: 20 -
	    // 5 = 15.
	    p.setNoDamageTicks(0);
	    p.damage(5);
	});
	assertEquals(15D, get("TgodA", Player::getHealth), "damage again once it ran out");
	assertTrue(lines(run("cmi tgod Nobody 5"), "Can't find player Nobody").length() > 0);
    }

    // Game mode, size, glow, experience

    @Test
    void gmSetsGameMode() {
	join("GmA");
	// c selects Creative and 2 selects Adventure, following the game mode ids 0 survival, 1
	// creative, 2 adventure; x matches neither and is refused.
	List<String> out = run("cmi gm c GmA");
	assertTrue(out.contains("[console] You have set GmA to gamemode Creative."), all(out));
	assertTrue(out.contains("[GmA] Your game mode was set to Creative by CONSOLE."));
	assertEquals(GameMode.CREATIVE, get("GmA", Player::getGameMode));
	run("cmi gm 2 GmA");
	assertEquals(GameMode.ADVENTURE, get("GmA", Player::getGameMode));
	assertTrue(run("cmi gm x GmA").contains("[console] Unknown game mode"));
	assertTrue(run("cmi gm c Nobody").contains("[console] Can't find player Nobody"));
    }

    @Test
    void gmTflyAndTgodReachAnOfflinePlayer() {
	// After quit, gm, tfly and tgod must still report success for the offline OffA.
	join("OffA");
	run("quit OffA");
	assertTrue(run("cmi gm c OffA").contains("[console] You have set OffA to gamemode Creative."));
	assertTrue(lines(run("cmi tfly OffA 30"), "[console] You have set OffA temporary fly").length() > 0);
	assertTrue(lines(run("cmi tgod OffA 30"), "[console] You have set OffA temporary god").length() > 0);
    }

    @Test
    void scaleSetsTheScaleAttribute() {
	join("ScaleA");
	// Sets the base value of the scale attribute.
	List<String> out = run("cmi scale set ScaleA 2");
	assertTrue(out.contains("[console] You have set 2.0 scale for ScaleA."), all(out));
	assertTrue(out.contains("[ScaleA] Your scale was set to 2.0 by CONSOLE."));
	assertEquals(2D, get("ScaleA", p -> p.getAttribute(Attribute.GENERIC_SCALE).getBaseValue()));
	// add adds to the base value: 2 + 1 = 3.
	run("cmi scale add ScaleA 1");
	assertEquals(3D, get("ScaleA", p -> p.getAttribute(Attribute.GENERIC_SCALE).getBaseValue()));
	// A scale of 0 is refused.
	assertTrue(lines(run("cmi scale set ScaleA 0"), "less than 0").length() > 0);
    }

    @Test
    void glowSetsGlowAndColour() {
	join("GlowA");
	List<String> out = run("cmi glow GlowA red");
	assertTrue(out.contains("[console] You have set glow to true for GlowA."), all(out));
	assertTrue(out.contains("[GlowA] Your glow mode set to true by CONSOLE."));
	assertTrue((boolean) get("GlowA", Player::isGlowing));
	// The colour is the prefix of the scoreboard team CMINPGlowA, here the red chat colour code.
	assertEquals(org.bukkit.ChatColor.RED.toString(), server.sync(() -> Bukkit.getScoreboardManager().getMainScoreboard().getTeam("CMINPGlowA").getPrefix()), "the colour comes from the name plate team");
	run("cmi glow GlowA false");
	assertFalse((boolean) get("GlowA", Player::isGlowing));
	// bold is a format code rather than a colour, so it is refused.
	assertTrue(run("cmi glow GlowA bold").contains("[console] Incorrect color name"));
    }

    @Test
    void expSetsAndShowsExperience() {
	join("ExpA");
	// With the L suffix the amount is in levels: the level becomes 5.
	List<String> out = run("cmi exp ExpA 5L");
	assertTrue(out.contains("[console] Exp was set to 5 for ExpA (Online)."), all(out));
	assertTrue(out.contains("[ExpA] Your exp was set to 5 by CONSOLE."));
	assertEquals(5, (int) get("ExpA", Player::getLevel));
	// add with 2L adds levels: 5 + 2 = 7.
	run("cmi exp ExpA add 2L");
	assertEquals(7, (int) get("ExpA", Player::getLevel));
	out = run("cmi exp ExpA");
	// Without an amount exp prints the current level; exactly at a level the progress is 0exp.
	assertTrue(lines(out, "ExpA is at 7lvl with 0exp or with").length() > 0, all(out));
	assertTrue(lines(run("cmi exp Nobody 5"), "Can't find player Nobody").length() > 0);
    }

    @Test
    void checkexpShowsLevelAndWhatIsMissing() {
	join("CexpA");
	with("CexpA", p -> {
	    p.setLevel(3);
	    p.setExp(0F);
	});
	List<String> out = run("cmi checkexp CexpA");
	assertTrue(lines(out, "CexpA").length() > 0, all(out));
	// Levels below 16 cost 2 * level + 7 each, so reaching level 3 takes 7 + 9 + 11 = 27 in total
	// and the next level needs 2 * 3 + 7 = 13.
	assertTrue(lines(out, "[console] Level: 3 Exp: 0 Total exp: 27").length() > 0, all(out));
	assertTrue(out.contains("[console] Need exp until next level: 13"), all(out));
	assertTrue(lines(out, "||||").length() > 0, "a progress bar");
	assertTrue(lines(run("cmi checkexp Nobody"), "Can't find player Nobody").length() > 0);
	run("quit CexpA");
	// After quit the same numbers come from the offline player's saved data.
	assertTrue(lines(run("cmi checkexp CexpA"), "[console] Level: 3 Exp: 0 Total exp: 27").length() > 0, "the saved data of an offline player");
    }

    // Death

    @Test
    void killKillsAPlayer() {
	join("KillA", "KillB");
	List<String> out = run("cmi kill KillA");
	assertTrue(out.contains("[console] Killed KillA"), all(out));
	assertTrue(out.contains("[console] KillA died"));
	// -s drops the Killed reply to the sender, but the death message is still printed.
	out = run("cmi kill KillB -s");
	assertTrue(lines(out, "Killed").isEmpty(), "-s kills silently");
	assertTrue(out.contains("[console] KillB died"), all(out));
	assertTrue(lines(run("cmi kill Nobody"), "Can't find player Nobody").length() > 0);
    }

    @Test
    void suicideKillsYourselfAndTellsOthers() {
	join("SuiA", "SuiB");
	run("op SuiA");
	// Op SuiA may run it; the others see a took-their-own-life line, and SuiB, without op, is
	// refused.
	List<String> out = run("as SuiA /cmi suicide");
	assertTrue(out.contains("[SuiA] Goodbye cruel world..."), all(out));
	assertTrue(out.contains("[SuiB] SuiA took their own life"));
	assertTrue(out.contains("[console] SuiA died"));
	assertTrue(lines(run("as SuiB /cmi suicide"), "[SuiB] You don't have permission").length() > 0);
	assertTrue(lines(run("cmi suicide Nobody"), "Can't find player Nobody").length() > 0);
    }

    @Test
    void smiteStrikesLightning() {
	join("SmiteA");
	// Moved to its own spot; the bolt takes 5 from 20, leaving 15.
	run("move SmiteA 600.5 64 600.5");
	List<String> out = run("cmi smite SmiteA");
	assertTrue(out.contains("[SmiteA] You got smited!") && out.contains("[console] Smiting target!"), all(out));
	assertEquals(15D, get("SmiteA", Player::getHealth), "the bolt hurts");
	// A -safe bolt leaves health at 15.
	run("cmi smite SmiteA -safe");
	assertEquals(15D, get("SmiteA", Player::getHealth), "a safe bolt does not");
	assertTrue(lines(run("cmi smite"), "(playerName/location)").length() > 0, "the console names a target");
    }

    // Movement

    @Test
    void launchThrowsThePlayer() {
	join("LaunchA");
	// With a:90 the whole power 3 goes into the vertical velocity; powers above 5 are refused.
	List<String> out = run("cmi launch LaunchA p:3 a:90");
	assertTrue(out.contains("[LaunchA] [actionbar] [Whoosh!]"), all(out));
	assertEquals(3D, get("LaunchA", p -> p.getVelocity().getY()), 0.01);
	assertTrue(run("cmi launch LaunchA p:9").contains("[console] Number can't be more than 5"));
    }

    @Test
    void topAndDownMoveBetweenFloors() {
	join("TopA");
	// Starts at y 40, below the surface; top lifts the player to block y 64, read after 5 ticks.
	run("move TopA 10.5 40 10.5");
	List<String> out = run("cmi top TopA");
	waitTicks(5);
	assertEquals(64, (int) get("TopA", p -> p.getLocation().getBlockY()), all(out));
	assertTrue(lines(run("cmi top Nobody"), "Can't find player Nobody").length() > 0);

	// a cave under the floor
	server.sync(() -> {
	    // Clearing y 40 and 41 at x 10, z 10 leaves a gap two blocks high, so down from 64 lands
	    // at y 40.
	    for (int y = 40; y <= 41; y++)
		Bukkit.getWorlds().get(0).getBlockAt(10, y, 10).setType(Material.AIR);
	});
	run("cmi down TopA");
	waitTicks(5);
	assertEquals(40, (int) get("TopA", p -> p.getLocation().getBlockY()));
	// Nothing lies lower, so the No suitable location line is looked for in server.output after
	// the wait.
	run("cmi down TopA");
	waitTicks(5);
	assertTrue(server.output().contains("[console] No suitable location"), "no floor further down");
    }

    @Test
    void jumpGoesToTheBlockLookedAt() {
	join("JumpA");
	run("op JumpA");
	run("move JumpA 700.5 64 700.5");
	// A stone block 6 blocks ahead at foot level; looking at its centre, jump lands on top of it
	// at y 65.
	server.sync(() -> Bukkit.getWorlds().get(0).getBlockAt(700, 64, 706).setType(Material.STONE));
	lookAt("JumpA", new Location(Bukkit.getWorlds().get(0), 700.5, 64.5, 706.5));
	run("as JumpA /cmi jump");
	waitTicks(5);
	assertEquals(706, (int) get("JumpA", p -> p.getLocation().getBlockZ()));
	assertEquals(65, (int) get("JumpA", p -> p.getLocation().getBlockY()), "on top of the block");
	// Looking steeply up toward y 200 finds no block within range.
	lookAt("JumpA", new Location(Bukkit.getWorlds().get(0), 700.5, 200, 710.5));
	List<String> out = run("as JumpA /cmi jump");
	assertTrue(out.contains("[JumpA] No block in sight or it's too far (max 100 blocks)"), all(out));
	assertTrue(run("cmi jump").contains("[console] You can only use this in game!"));
    }

    @Test
    void posAndDistanceTellWhere() {
	join("PosA", "PosB");
	run("move PosB 3.5 64 4.5");
	List<String> out = run("cmi pos PosB");
	// Coordinates are shown as whole blocks: 3.5, 64, 4.5 give 3:64:4.
	assertTrue(out.contains("[console] PosB (world,3:64:4)"), all(out));
	assertTrue(lines(run("cmi pos Nobody"), "Can't find player Nobody").length() > 0);

	run("move PosA 0.5 64 0.5");
	// From 0.5, 64, 0.5 to 3.5, 64, 4.5 the offsets are 3 and 4, so the distance is sqrt(9 + 16) =
	// 5.0.
	out = run("cmi distance PosA PosB");
	assertTrue(lines(out, "[console] Distance: 5.0 x:3 y:0 z:4").length() > 0, all(out));
    }

    @Test
    void compassPointsAtAPlayerOrAPlace() {
	join("CompA", "CompB");
	run("move CompB 20.5 64 30.5");
	List<String> out = run("cmi compass CompA CompB");
	assertTrue(out.contains("[console] You have set CompA compass arrow to CompB location."), all(out));
	assertTrue(out.contains("[CompB] CompA set their compass towards your location"));
	// The compass target is CompB's location, so its block x is 20.
	assertEquals(20, (int) get("CompA", p -> p.getCompassTarget().getBlockX()));
	// Two numbers and a world: the second number, 200, is used as z.
	out = run("cmi compass CompA 100 200 world");
	assertTrue(out.contains("[console] You have set CompA compass arrow to 100 200 world location."), all(out));
	assertTrue(out.contains("[CompA] Your compass target was set to 100 200 world location by Console."), all(out));
	assertEquals(200, (int) get("CompA", p -> p.getCompassTarget().getBlockZ()));
	assertTrue(lines(run("cmi compass Nobody CompB"), "Can't find player Nobody").length() > 0);
    }

    @Test
    void nearListsPlayersAround() {
	join("NearA", "NearB");
	run("move NearA 500.5 64 500.5");
	run("move NearB 503.5 64 500.5");
	run("op NearA");
	List<String> out = run("as NearA /cmi near");
	// NearB, 3 blocks away, is listed first.
	assertTrue(lines(out, "[NearA] 1. NearB").length() > 0, all(out));
	// Moved 400 blocks away, beyond the radius of 50 given next.
	run("move NearB 900.5 64 500.5");
	assertTrue(run("as NearA /cmi near 50").contains("[NearA] Nobody is near you"));
	assertTrue(run("cmi near").contains("[console] You can only use this in game!"));
    }

    @Test
    void pingShowsLatency() {
	join("PingA");
	List<String> out = run("cmi ping PingA");
	// A joined player reports 0ms.
	assertTrue(out.contains("[console] PingA ping: 0ms"), all(out));
	assertTrue(lines(run("cmi ping"), "(playerName/message)").length() > 0, "the console names a player");
    }

    // Riding and sitting

    @Test
    void sitSeatsThePlayer() {
	join("SitA");
	// Refused before op.
	assertTrue(lines(run("as SitA /cmi sit"), "[SitA] You don't have permission").length() > 0);
	run("op SitA");
	run("move SitA 200.5 64 200.5");
	run("as SitA /cmi sit");
	// The action bar line and the vehicle are checked after 4 ticks, from server.output.
	waitTicks(4);
	assertTrue(server.output().contains("[SitA] [actionbar] You are sitting now"));
	// The seat is an armor stand the player rides.
	assertEquals(EntityType.ARMOR_STAND, get("SitA", p -> p.getVehicle().getType()), "a seat");
	run("as SitA /cmi sit off");
	assertNull(get("SitA", Player::getVehicle));
    }

    @Test
    void rideMountsTheEntityLookedAtAndShakeitoffDismounts() {
	join("RideA", "RideB");
	run("op RideA");
	run("move RideA 300.5 64 300.5");
	run("move RideB 303.5 64 300.5");
	// Aims one block above RideB's feet so that the look hits RideB's body.
	lookAt("RideA", get("RideB", Player::getLocation).add(0, 1, 0));
	assertTrue(run("as RideA /cmi ride").contains("[RideA] You cant ride (player) entity"), "RideB's ride-me is off");
	// A pig 3 blocks along z, aimed at half a block above its feet.
	Entity pig = server.sync(() -> Bukkit.getWorlds().get(0).spawnEntity(new Location(Bukkit.getWorlds().get(0), 300.5, 64, 303.5), EntityType.PIG));
	lookAt("RideA", pig.getLocation().add(0, 0.5, 0));
	List<String> out = run("as RideA /cmi ride");
	assertTrue(out.contains("[RideA] You are riding Pig"), all(out));
	assertEquals(pig.getUniqueId(), get("RideA", p -> p.getVehicle().getUniqueId()));

	// shakeitoff acts on passengers, not on the vehicle, so while RideA rides the pig there is
	// nothing to shake off.
	out = run("cmi shakeitoff RideA");
	assertTrue(out.contains("[console] Nothing to shake off"), all(out));
	server.sync(() -> {
	    // eject frees RideA from the pig, then the pig becomes RideA's passenger.
	    pig.eject();
	    Bukkit.getPlayerExact("RideA").addPassenger(pig);
	});
	out = run("cmi shakeitoff RideA");
	assertTrue(out.contains("[console] You have shaken off: Pig"), all(out));
	assertTrue((boolean) get("RideA", p -> p.getPassengers().isEmpty()));

	// Looking up at empty air leaves no entity in sight.
	lookAt("RideA", new Location(pig.getWorld(), 300.5, 80, 290.5));
	assertTrue(run("as RideA /cmi ride").contains("[RideA] Look at an entity!"));
	assertTrue(lines(run("as RideB /cmi ride"), "[RideB] You don't have permission").length() > 0);
    }

    @Test
    void notargetTogglesAndIsKept() {
	join("NtA");
	List<String> out = run("cmi notarget NtA");
	assertTrue(out.contains("[console] Monsters will no longer attack you!"), all(out));
	assertTrue(out.contains("[NtA] Monsters will no longer attack you!"));
	restart();
	join("NtA");
	assertTrue(run("cmi notarget NtA").contains("[console] Monsters will now attack you!"), "kept over a restart, so it toggles off");
	// With true the value is set rather than toggled, so after the toggle off it turns on again.
	assertTrue(run("cmi notarget NtA true").contains("[console] Monsters will no longer attack you!"));
	assertTrue(lines(run("cmi notarget Nobody"), "Can't find player Nobody").length() > 0);
    }

    @Test
    void shootLaunchesProjectilesAndSetsUpMobs() {
	join("ShA", "ShB");
	run("op ShA");
	run("move ShA 500.5 64 500.5");
	run("as ShA /cmi shoot snowball");
	// Spawns a baby, tamed wolf named with the &c colour code, owned by the shooter.
	run("as ShA /cmi shoot wolf:baby:tamed:n-&cRex 0");
	// Entities within 30 blocks each way, copied into a list on the server thread;
	// findFirst().get() throws if the snowball or wolf is missing.
	List<Entity> near = server.sync(() -> new java.util.ArrayList<Entity>(Bukkit.getPlayerExact("ShA").getNearbyEntities(30, 30, 30)));
	org.bukkit.entity.Snowball ball = (org.bukkit.entity.Snowball) near.stream().filter(e -> e.getType() == EntityType.SNOWBALL).findFirst().get();
	assertEquals("ShA", ((Player) ball.getShooter()).getName());
	org.bukkit.entity.Wolf wolf = (org.bukkit.entity.Wolf) near.stream().filter(e -> e.getType() == EntityType.WOLF).findFirst().get();
	assertFalse(wolf.isAdult());
	assertTrue(wolf.isTamed());
	assertEquals("ShA", wolf.getOwner().getName());
	// The name is compared after ChatColor.stripColor, so only Rex must remain.
	assertEquals("Rex", org.bukkit.ChatColor.stripColor(wolf.getCustomName()));
	assertTrue(lines(run("as ShA /cmi shoot"), "[ShA] Usage: /cmi shoot").length() > 0, "no type");
	assertTrue(lines(run("as ShB /cmi shoot snowball"), "[ShB] You don't have permission").length() > 0);
    }

    @Test
    void playercollisionSetsCollisionAndIsKept() {
	join("ColA");
	List<String> out = run("cmi playercollision ColA false");
	assertTrue(lines(out, "[console]").length() > 0, all(out));
	// false turns collision off, and the test expects it back after a restart.
	assertFalse((boolean) get("ColA", Player::isCollidable));
	restart();
	join("ColA");
	assertFalse((boolean) get("ColA", Player::isCollidable), "kept over a restart");
	// With no value it toggles back on.
	run("cmi playercollision ColA");
	assertTrue((boolean) get("ColA", Player::isCollidable), "no value toggles");
	assertTrue(lines(run("cmi playercollision Nobody"), "Can't find player Nobody").length() > 0);
    }

    // Effects, time and weather

    @Test
    void effectAddsAndClearsPotionEffects() {
	join("EffA");
	// Power 2 becomes amplifier 1, since amplifier 0 is level I.
	List<String> out = run("cmi effect EffA speed 10 2");
	assertTrue(out.contains("[console] Potion effect speed added to EffA for 10sec with power of 2 (Online)."), all(out));
	assertEquals(1, (int) get("EffA", p -> p.getPotionEffect(PotionEffectType.SPEED).getAmplifier()));
	run("cmi effect EffA night_vision 30");
	// speed and night vision are both active.
	assertEquals(2, (int) get("EffA", p -> p.getActivePotionEffects().size()));
	// Taking more time than is left ends that effect alone; taking time from an absent one adds nothing
	run("cmi effect EffA speed -20");
	run("cmi effect EffA speed -20");
	// After the two removals speed is gone and night vision is left.
	assertFalse((boolean) get("EffA", p -> p.hasPotionEffect(PotionEffectType.SPEED)));
	assertTrue((boolean) get("EffA", p -> p.hasPotionEffect(PotionEffectType.NIGHT_VISION)));
	out = run("cmi effect EffA clear");
	assertTrue(out.contains("[console] Potion effects have been cleared for EffA (Online)."), all(out));
	assertTrue((boolean) get("EffA", p -> p.getActivePotionEffects().isEmpty()));
	assertTrue(lines(run("cmi effect EffA"), "Usage: /cmi effect").length() > 0, "no effect named");
    }

    @Test
    void ptimeSetsPersonalTime() {
	join("TimeA");
	List<String> out = run("cmi ptime TimeA 13:00");
	assertTrue(lines(out, "[console] Time set to 13:00").length() > 0, all(out));
	// Day time 0 is 06:00, so 13:00 is 7 hours later at 1000 ticks an hour; the range 7000 to 7100
	// after % 24000 leaves room for ticks that pass.
	assertTrue((boolean) get("TimeA", p -> p.getPlayerTime() % 24000 >= 7000 && p.getPlayerTime() % 24000 < 7100), "13:00 is 7000 ticks");
	// freeze fixes the time, so it is no longer relative to the world's.
	run("cmi ptime TimeA freeze");
	assertFalse((boolean) get("TimeA", Player::isPlayerTimeRelative));
	out = run("cmi ptime TimeA reset");
	assertTrue(out.contains("[console] TimeA time has been reset"), all(out));
	assertTrue((boolean) get("TimeA", Player::isPlayerTimeRelative));
	// This command reports an unknown player as not online.
	assertTrue(lines(run("cmi ptime Nobody day"), "This player is not online").length() > 0);
    }

    @Test
    void pweatherSetsPersonalWeather() {
	join("WeatherA");
	List<String> out = run("cmi pweather rain WeatherA");
	assertTrue(lines(out, "[console] Personal weather set to").length() > 0, all(out));
	assertTrue(lines(out, "[WeatherA] Your personal weather set to").length() > 0);
	// rain maps to DOWNFALL, and reset gives null, meaning the world's weather is used again.
	assertEquals(WeatherType.DOWNFALL, get("WeatherA", Player::getPlayerWeather));
	run("cmi pweather reset WeatherA");
	assertNull(get("WeatherA", Player::getPlayerWeather));
	assertTrue(lines(run("cmi pweather rain Nobody"), "Can't find player Nobody").length() > 0);
    }

    @Test
    void endgatewayTogglesTheBeam() {
	join("GateA");
	run("op GateA");
	run("move GateA 400.5 64 400.5");
	// An end gateway at eye height 3 blocks ahead, looked at after 2 ticks.
	server.sync(() -> Bukkit.getWorlds().get(0).getBlockAt(400, 65, 403).setType(Material.END_GATEWAY));
	lookAt("GateA", new Location(Bukkit.getWorlds().get(0), 400.5, 65.5, 403.5));
	waitTicks(2);
	List<String> out = run("as GateA /cmi endgateway");
	assertTrue(out.contains("[GateA] Beam was toggled On"), all(out));
	// On shows as a negative age of the EndGateway state.
	assertTrue((boolean) server.sync(() -> ((EndGateway) Bukkit.getWorlds().get(0).getBlockAt(400, 65, 403).getState()).getAge() < 0));
	assertTrue(run("as GateA /cmi endgateway").contains("[GateA] Beam was toggled Off"));
	// Looking at empty air gives the Look at a block! reply.
	lookAt("GateA", new Location(Bukkit.getWorlds().get(0), 400.5, 100, 440.5));
	assertTrue(run("as GateA /cmi endgateway").contains("[GateA] Look at a block!"));
	assertTrue(run("cmi endgateway").contains("[console] You can only use this in game!"));
    }

    // Rules the commands rest on

    @Test
    void othersNeedPermissionAndSilentHidesTargetMessage() {
	join("RuleA", "RuleB");
	// Without op, acting on another player is refused.
	assertTrue(lines(run("as RuleA /cmi heal RuleB"), "[RuleA] You don't have permission").length() > 0);
	run("op RuleA");
	List<String> out = run("as RuleA /cmi heal RuleB");
	assertTrue(out.contains("[RuleB] You have been healed by RuleA."), all(out));
	// With -s the burn still lands, with fire ticks above 0, but RuleB gets no line.
	out = run("cmi burn RuleB 5 -s");
	assertTrue(lines(out, "[RuleB]").isEmpty(), "-s keeps the target's message away");
	assertTrue(get("RuleB", Player::getFireTicks) > 0, "the target burns");
    }
}
