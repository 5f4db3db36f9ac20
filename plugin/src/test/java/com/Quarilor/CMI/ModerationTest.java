/*
 * Runs the moderation commands against a running server: bans, mutes, jail, cuffs, warnings,
 * alerts, notes, address locks, account checks, vanish, permission tools and sudo. Each test
 * checks the tagged output lines and, where it matters, Bukkit state such as a player's location
 * or who can see whom. loadJails writes the jail file once before any test. everyoneLeaves quits
 * all online players after each test, so the player and address checks start from an empty server.
 * The last test sets most of this state at once, restarts, and checks that each part comes back.
 */
package com.Quarilor.CMI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Moderation. Each test joins its own players, from its own addresses (join NAME
 * A.B.C.D) so address bans of one test touch no other. There is one jail, Alcatraz, of two
 * cells.
 */
class ModerationTest extends ServerTest {

    /** Puts the jail file in place and has the jail manager read it. */
    @BeforeAll
    static void loadJails() throws Exception {
	// The content is written to the given save file, and the two names that follow select the jail
	// manager and its load method. The cell coordinates are what the jail tests read back: x 100.5
	// lies on block 100 and 110.5 on block 110.
	settings("Saves/Jails.yml", "Jails:\n  Alcatraz:\n    Cells:\n      '1': world;100.5;64;100.5;0;0\n"
	    + "      '2': world;110.5;64;100.5;0;0\n", "getJailManager", "load");
    }

    /** The players of a test leave when it ends (the server holds 20). */
    @AfterEach
    void everyoneLeaves() {
	// The names are copied into a list on the server thread before any quit runs, so the loop
	// never walks the live online collection while players leave it.
	for (String name : server.sync(() -> Bukkit.getOnlinePlayers().stream().map(Player::getName).collect(Collectors.toList())))
	    run("quit " + name);
    }

    private static Location at(String name) {
	// The player must be online. For an absent name, getPlayerExact returns null and the location
	// call fails.
	return server.sync(() -> Bukkit.getPlayerExact(name).getLocation());
    }

    // Bans

    @Test
    void banKicksAndRefusesJoin() {
	run("join BanA 10.1.0.1");
	run("join BanB 10.1.0.2");
	List<String> out = run("cmi ban BanA griefing spawn");
	assertTrue(out.contains("[BanA] [kicked] You are banned from this server!"), all(out));
	assertTrue(out.contains("[BanB] BanA got banned by CONSOLE for: griefing spawn"), all(out));
	assertTrue(out.contains("[console] BanA got banned by CONSOLE for: griefing spawn"), all(out));
	// player(...) is null once the name is no longer online, which is how these tests see a kick
	// or a refused login.
	assertNull(player("BanA"));

	out = run("join BanA 10.1.0.1");
	assertTrue(out.contains("[BanA] [kicked] You are banned from this server!"), all(out));
	assertTrue(out.contains("[BanA] Reason: griefing spawn"), all(out));
	assertNull(player("BanA"), "a banned player's login is refused");

	// -s makes the ban silent, and the announcement carries a [Silent] mark. With no reason given,
	// the default text "Violated server rules" is used.
	out = run("cmi ban BanB -s");
	assertTrue(out.contains("[console] [Silent]BanB got banned by CONSOLE for: Violated server rules"), all(out));

	// runUntil is given the text to wait for and is used where the reply arrives only after the
	// command.
	out = runUntil("cmi ban NobodyBan", "Can't find player");
	assertTrue(out.contains("[console] Can't find player"), all(out));
    }

    @Test
    void tempbanEndsAfterItsTime() {
	run("join TbanA 10.1.1.1");
	List<String> out = run("cmi tempban TbanA 1h spamming chat");
	assertTrue(lines(out, "[console] TbanA got tempbanned by CONSOLE for: 1h").length() > 0, all(out));
	assertTrue(lines(out, "reason: spamming chat").length() > 0, all(out));
	out = run("join TbanA 10.1.1.1");
	assertTrue(out.contains("[TbanA] [kicked] Temporarily Banned!"), all(out));
	// Time has passed since the ban, so the remaining time shows as 59m, not 1h.
	assertTrue(lines(out, "[TbanA] You will be unbanned after 59m").length() > 0, all(out));

	run("join TbanB 10.1.1.2");
	// A bare number is a time in seconds here. The 30 ticks waited afterwards are 1.5 seconds, so
	// the one-second ban has run out before the rejoin.
	run("cmi tempban TbanB 1");
	waitTicks(30);
	out = run("join TbanB 10.1.1.2");
	assertNotNull(player("TbanB"), "a one second ban is over: " + all(out));

	// A zero length is refused as an incorrectly defined time.
	out = run("cmi tempban TbanB 0");
	assertTrue(out.contains("[console] Time is defined incorrectly"), all(out));
    }

    @Test
    void ipbanRefusesEveryAccountOfTheAddress() {
	run("join IpA 10.1.2.9");
	run("join IpB 10.1.2.9");
	run("join IpC 10.1.2.10");
	// Both accounts on the banned address are kicked at once. The announcement shows the address
	// with its last two parts masked.
	List<String> out = run("cmi ipban 10.1.2.9 proxy abuse");
	assertTrue(out.contains("[IpA] [kicked] You are ip banned from this server!"), all(out));
	assertTrue(out.contains("[IpB] [kicked] You are ip banned from this server!"), all(out));
	assertTrue(out.contains("[console] 10.1.*.* got ip banned by CONSOLE for: proxy abuse"), all(out));
	assertNotNull(player("IpC"), "another address stays");

	// An account that was never online before is still refused, because the ban is on the address,
	// not on names.
	out = run("join IpD 10.1.2.9");
	assertTrue(out.contains("[IpD] Reason: proxy abuse"), all(out));
	assertNull(player("IpD"));

	// A word that is not an address is taken as a player name, and no such player is found.
	out = run("cmi ipban NobodyIp");
	assertTrue(out.contains("[console] Can't find player NobodyIp"), all(out));
    }

    @Test
    void tempipbanBansAnAddressForATime() {
	// An address can be banned with no player from it online.
	List<String> out = run("cmi tempipban 10.1.3.8 2h vpn use");
	assertTrue(lines(out, "[console] 10.1.3.8 got temp ip banned for 2h").length() > 0, all(out));
	out = run("join TipA 10.1.3.8");
	assertTrue(out.contains("[TipA] [kicked] You are ip banned from this server!"), all(out));
	assertTrue(lines(out, "[TipA] You will be unbanned after 1h 59m").length() > 0, all(out));
	run("join TipB 10.1.3.7");
	assertNotNull(player("TipB"));

	// With no time given, the command answers with its usage.
	out = run("cmi tempipban 10.1.3.7");
	assertTrue(out.contains("[console] Usage: /cmi tempipban [ip/playerName] [time] (reason) (-s)"), all(out));
    }

    @Test
    void unbanLiftsNameAndAddressBans() {
	run("join UnbA 10.1.4.1");
	run("cmi ban UnbA");
	run("cmi ipban 10.1.4.2");
	// The name ban and the address ban are lifted with the same unban command.
	List<String> out = run("cmi unban UnbA");
	assertTrue(out.contains("[console] UnbA unbanned"), all(out));
	out = run("cmi unban 10.1.4.2");
	assertTrue(out.contains("[console] 10.1.*.* unbanned"), all(out));
	// The rejoin uses the address that was banned, so a successful login shows that both bans are
	// gone.
	run("join UnbA 10.1.4.2");
	assertNotNull(player("UnbA"), "both bans are lifted");

	// Unbanning a name that is not banned is reported rather than ignored.
	out = run("cmi unban UnbA");
	assertTrue(out.contains("[console] UnbA not banned"), all(out));
	out = run("cmi unban NobodyUnb");
	assertTrue(out.contains("[console] Can't find player NobodyUnb"), all(out));
    }

    @Test
    void banlistShowsTheBans() {
	run("join ListA 10.1.5.1");
	run("join ListB 10.1.5.2");
	run("cmi ban ListA cheating");
	run("cmi tempban ListB 1h spam");
	List<String> out = run("cmi banlist");
	// Each ban entry carries an [X] control and the reason, followed by two spaces. The timed ban
	// is listed alongside the permanent one.
	assertTrue(out.contains("[console]  [X] ListA - cheating  "), all(out));
	assertTrue(out.contains("[console]  [X] ListB - spam  "), all(out));

	// Extra arguments give usage instead of a list.
	out = run("cmi banlist a b");
	assertTrue(lines(out, "[console] Usage: /cmi banlist").length() > 0, all(out));
    }

    @Test
    void ipbanlistShowsTheAddressBans() {
	run("join IplA 10.1.5.5");
	run("cmi ban IplA");
	run("cmi ipban 10.1.5.3 bots");
	run("cmi ipban 10.1.5.4 more bots");
	List<String> out = run("cmi ipbanlist");
	assertTrue(out.contains("[console] [X] 10.1.5.3 - bots  "), all(out));
	assertTrue(out.contains("[console] [X] 10.1.5.4 - more bots  "), all(out));
	// IplA was banned by name, so it is not in the address list.
	assertTrue(lines(out, "IplA").isEmpty(), "name bans are not address bans");

	out = run("cmi ipbanlist a b");
	assertTrue(lines(out, "[console] Usage: /cmi ipbanlist").length() > 0, all(out));
    }

    @Test
    void checkbanShowsOneBanOrTheList() {
	run("join ChkA 10.1.6.1");
	run("join ChkB 10.1.6.2");
	run("cmi ban ChkA xray");
	run("cmi tempban ChkB 1d flying");
	List<String> out = runUntil("cmi checkban ChkA", "Banned at:");
	assertTrue(out.contains("[console] Name: ChkA [Unban]"), all(out));
	// A permanent ban offers conversion to the listed timed lengths.
	assertTrue(out.contains("[console] Banned for: Permanent [Convert to: 1H 1D 1M P]"), all(out));
	assertTrue(out.contains("[console] Reason: xray [Edit]"), all(out));
	out = runUntil("cmi checkban ChkB", "Banned at:");
	// A one-day ban checked a moment later shows as 23h 59m.
	assertTrue(lines(out, "[console] Banned for: 23h 59m").length() > 0, all(out));

	// With no name, checkban lists every ban with its remaining time.
	out = runUntil("cmi checkban", "ChkA Permanent");
	assertTrue(lines(out, "ChkB 23h 59m").length() > 0, all(out));
	run("join ChkC 10.1.6.3");
	out = runUntil("cmi checkban ChkC", "not banned");
	assertTrue(out.contains("[console] ChkC not banned"), all(out));
    }

    @Test
    void kickTakesThePlayerOff() {
	run("join KickA 10.1.7.1");
	run("join KickB 10.1.7.2");
	List<String> out = run("cmi kick KickA stop spamming");
	assertTrue(out.contains("[KickA] [kicked] stop spamming"), all(out));
	assertTrue(out.contains("[KickB] KickA got kicked from server. Reason: stop spamming"), all(out));
	assertNull(player("KickA"));
	// A kicked player can log in again straight away.
	run("join KickA 10.1.7.1");
	assertNotNull(player("KickA"), "a kick is no ban");

	// kick needs an online target.
	out = run("cmi kick NobodyKick");
	assertTrue(out.contains("[console] This player is not online!"), all(out));
    }

    // Mutes

    @Test
    void muteBlocksChatUntilUnmute() {
	run("join MuteA 10.1.8.1");
	run("join MuteB 10.1.8.2");
	List<String> out = run("cmi mute MuteA 10m swearing");
	assertTrue(out.contains("[console] MuteA muted for 10m Reason: swearing"), all(out));
	assertTrue(out.contains("[MuteA] You are muted for 10m Reason: swearing"), all(out));
	out = run("as MuteA hello all");
	// Chat from the muted player reaches nobody. The player is told the remaining time, already
	// below 10m.
	assertTrue(lines(out, "[MuteA] You are muted for 9m").length() > 0, all(out));
	assertTrue(lines(out, "hello all").isEmpty(), "the line reaches nobody: " + all(out));

	// MuteB gets only the three listed nodes, no bypass and no longer-time node. The reply names
	// its limit as 1h, or 3600 seconds.
	allow("MuteB", "cmi.command", "cmi.command.mute", "cmi.command.mute.others");
	out = run("as MuteB /cmi mute MuteA 2h");
	assertTrue(out.contains("[MuteB] You can't mute for longer than 1h  (3600)"), "a player's limit is 1h: " + all(out));
	assertTrue(run("cmi mute NoMuteTarget 5m").contains("[console] Can't find player NoMuteTarget"));
    }

    @Test
    void unmuteLetsThePlayerTalk() {
	run("join UnmA 10.1.8.3");
	run("join UnmB 10.1.8.4");
	run("cmi mute UnmA 10m");
	List<String> out = run("cmi unmute UnmA");
	assertTrue(out.contains("[console] Player can talk now"), all(out));
	assertTrue(out.contains("[UnmA] You can talk now"), all(out));
	out = run("as UnmA hello again");
	assertTrue(out.contains("[UnmB] UnmA: hello again"), all(out));

	out = run("cmi unmute UnmA");
	assertTrue(out.contains("[console] Player is not muted"), all(out));
	assertTrue(run("cmi unmute NoUnmuteTarget").contains("[console] Can't find player NoUnmuteTarget"));
    }

    @Test
    void shadowmuteLetsOnlyTheWriterSeeTheLine() {
	run("join ShadA 10.1.9.1");
	run("join ShadB 10.1.9.2");
	// The confirmation goes to the console only, and no line is tagged [ShadA].
	List<String> out = run("cmi shadowmute ShadA 10m");
	assertTrue(out.contains("[console] ShadA muted for 10m "), all(out));
	assertTrue(lines(out, "[ShadA]").isEmpty(), "the player is not told: " + all(out));
	out = run("as ShadA is anyone there");
	// The shadow-muted writer still sees their own line, so nothing looks wrong to them, while
	// ShadB gets nothing.
	assertTrue(out.contains("[ShadA] ShadA: is anyone there"), all(out));
	assertFalse(out.contains("[ShadB] ShadA: is anyone there"), all(out));

	// A normal unmute also ends a shadow mute.
	run("cmi unmute ShadA");
	out = run("as ShadA now");
	assertTrue(out.contains("[ShadB] ShadA: now"), all(out));

	// Even as an operator, ShadB cannot shadow mute itself; the command answers with usage.
	run("op ShadB");
	out = run("as ShadB /cmi shadowmute ShadB");
	assertTrue(lines(out, "[ShadB] Usage: /cmi shadowmute").length() > 0, "no shadow mute of oneself: " + all(out));
	assertTrue(run("cmi shadowmute NoShadowTarget 5m").contains("[console] Can't find player NoShadowTarget"));
    }

    // Jail

    @Test
    void jailKeepsThePlayerInTheCell() {
	run("join JailA 10.2.0.1");
	run("join JailB 10.2.0.2");
	// The arguments are the player, the time, the jail and a reason after r:. With no cell given,
	// JailA goes to cell 1 at block x 100.
	List<String> out = run("cmi jail JailA 10m Alcatraz r:griefing");
	assertTrue(out.contains("[console] You put JailA into jail for the next 10m  For: griefing"), all(out));
	assertTrue(out.contains("[JailA] You have been jailed! 10m  For: griefing"), all(out));
	assertTrue(out.contains("[JailB] JailA jailed for the next 10m  For: griefing"), all(out));
	assertEquals(100, at("JailA").getBlockX());
	// A trailing cell id picks cell 2, at block x 110.
	run("cmi jail JailB 5m Alcatraz 2");
	assertEquals(110, at("JailB").getBlockX(), "cell 2");

	out = run("as JailA hi");
	assertTrue(out.contains("[JailA] You cant talk while you are jailed"), all(out));
	out = run("as JailA /cmi balance");
	assertTrue(out.contains("[JailA] You can't use this command while jailed!"), all(out));
	// The move takes JailA out of the cell. After 30 ticks it is back at block x 100.
	run("move JailA 150 64 150");
	waitTicks(30);
	assertEquals(100, at("JailA").getBlockX(), "back in the cell");

	out = run("cmi jail NobodyJail 5m");
	assertTrue(out.contains("[console] Can't find player NobodyJail"), all(out));
	// The two players are released so no one stays in a cell after the test.
	run("cmi unjail JailA");
	run("cmi unjail JailB");
    }

    @Test
    void unjailReleasesThePlayer() {
	run("join UnjA 10.2.1.1");
	run("cmi jail UnjA 10m Alcatraz");
	List<String> out = run("cmi unjail UnjA");
	assertTrue(out.contains("[console] You have released UnjA from jail"), all(out));
	assertTrue(out.contains("[UnjA] You have been released from jail!"), all(out));
	out = run("as UnjA free now");
	assertTrue(out.contains("[console] UnjA: free now"), all(out));

	out = run("cmi unjail UnjA");
	assertTrue(out.contains("[console] Target player is not in jail"), all(out));
    }

    @Test
    void jaillistShowsJailsCellsAndPrisoners() {
	run("join JlA 10.2.2.1");
	run("join JlB 10.2.2.2");
	run("cmi jail JlA 10m Alcatraz 1");
	run("cmi jail JlB 10m Alcatraz 2");
	List<String> out = run("cmi jaillist");
	// The list shows each jail with its cell count, here the two cells from the loaded file.
	assertTrue(lines(out, "[console] 1. Alcatraz Cells:2 Jailed:").length() > 0, all(out));
	out = run("cmi jaillist Alcatraz");
	assertTrue(lines(out, "[console] 1. Id:1 Jailed:").length() > 0, all(out));
	assertTrue(lines(out, "[console] 2. Id:2 Jailed:").length() > 0, all(out));
	out = run("cmi jaillist Alcatraz 2");
	// A cell id shows who is held there. The ten-minute term reads 9m once time has passed.
	assertTrue(lines(out, "JlB release in 9m").length() > 0, all(out));

	// The id 7 is not among the two loaded cells, so the command answers with usage.
	out = run("cmi jaillist Alcatraz 7");
	assertTrue(out.contains("[console] Usage: /cmi jaillist (jailName) (cellId)"), all(out));
	run("cmi unjail JlA");
	run("cmi unjail JlB");
    }

    @Test
    void cuffSuspendsChatCommandsAndMoves() {
	run("join CuffA 10.2.3.1");
	run("join CuffB 10.2.3.2");
	List<String> out = run("cmi cuff CuffA");
	assertTrue(out.contains("[console] CuffA cuffed"), all(out));
	assertTrue(out.contains("[CuffA] You have been cuffed"), all(out));
	out = run("as CuffA hello");
	assertTrue(out.contains("[CuffA] All your actions are suspended. You can't chat."), all(out));
	out = run("as CuffA /cmi balance");
	// While cuffed, only the listed message commands are allowed.
	assertTrue(out.contains("[CuffA] You cant use commands while suspended. Allowed: /msg, /r, /tell"), all(out));
	Location before = at("CuffA");
	run("move CuffA 30 64 30");
	// The move is undone at once, without any wait, so the block x matches the earlier position.
	assertEquals(before.getBlockX(), at("CuffA").getBlockX(), "a cuffed player stays put");

	// The second argument false removes the cuffs, after which the same move goes through to x 30.
	out = run("cmi cuff CuffA false");
	assertTrue(out.contains("[CuffA] You are free now"), all(out));
	run("move CuffA 30 64 30");
	assertEquals(30, at("CuffA").getBlockX());

	out = run("cmi cuff NobodyCuff");
	assertTrue(out.contains("[console] Can't find player NobodyCuff"), all(out));
    }

    // Warnings

    @Test
    void warnCountsCategoryPointsAndRunsTheirCommands() {
	run("join WarnA 10.2.4.1");
	run("join WarnB 10.2.4.2");
	// The second word is a category, and the rest is the reason. Swear is worth 3 points, which
	// runs the commands set for 3 points, here a 10-minute mute.
	List<String> out = run("cmi warn WarnA swear watch your words");
	assertTrue(out.contains("[WarnB] WarnA got warned by CONSOLE for: watch your words"), all(out));
	assertTrue(out.contains("[WarnA] You are muted for 10m "), "3 points run the commands of 3: " + all(out));
	// With no category, one point of the default category is added, which runs no command.
	out = run("cmi warn WarnB");
	assertTrue(out.contains("[console] WarnB got warned by CONSOLE for: Violated server rules"), all(out));
	assertTrue(lines(out, "muted").isEmpty(), "1 point runs nothing: " + all(out));
	out = run("cmi warnings WarnA");
	assertTrue(out.contains("[console] ---- WarnA total violation points: 3 ----"), all(out));

	out = run("cmi warn NobodyWarn");
	assertTrue(out.contains("[console] Can't find player"), all(out));

	run("quit WarnB");
	// Warnings also work for an offline player. The grief category's points lead to a tempban of
	// that name.
	out = run("cmi warn WarnB grief");
	assertTrue(lines(out, "[console] WarnB got tempbanned by CONSOLE").length() > 0, "an offline player's name reaches the commands: " + all(out));
    }

    @Test
    void warningsListsTheWarnings() {
	run("join WlA 10.2.5.1");
	run("cmi warn WlA first");
	run("cmi warn WlA grief broke the spawn");
	List<String> out = run("cmi warnings WlA");
	// "first" is not a category, so it is the reason for a default warning worth 1 point. Grief
	// adds 10 points, making 1 + 10 = 11.
	assertTrue(out.contains("[console] ---- WlA total violation points: 11 ----"), all(out));
	assertTrue(lines(out, "by CONSOLE for: first").length() > 0, all(out));
	assertTrue(lines(out, "by CONSOLE for: broke the spawn").length() > 0, all(out));

	out = run("cmi warnings NobodyWl");
	assertTrue(out.contains("[console] Can't find player NobodyWl"), all(out));
    }

    @Test
    void editwarningsDeletesAndClears() {
	run("join EwA 10.2.6.1");
	run("cmi warn EwA one");
	run("cmi warn EwA two");
	List<String> out = run("cmi editwarnings EwA");
	assertTrue(lines(out, "for: one [X]").length() > 0, all(out));
	assertTrue(lines(out, "for: two [X]").length() > 0, all(out));
	// delete with -id:1 removes the first warning, and the reply lists the warnings that remain.
	out = run("cmi editwarnings delete EwA -id:1");
	assertTrue(lines(out, "for: one").isEmpty(), all(out));
	assertTrue(lines(out, "for: two [X]").length() > 0, all(out));
	// clear removes all warnings, and the total falls to 0.
	out = run("cmi editwarnings EwA clear");
	assertTrue(out.contains("[console] All warnings from player got cleared"), all(out));
	out = run("cmi warnings EwA");
	assertTrue(out.contains("[console] ---- EwA total violation points: 0 ----"), all(out));

	out = run("cmi editwarnings NobodyEw");
	assertTrue(out.contains("[console] Can't find player NobodyEw"), all(out));
    }

    @Test
    void warningCategoriesComeFromConfig() {
	String config = new String(readFile("plugins/CMI/config.yml"), StandardCharsets.UTF_8);
	assertTrue(config.contains("Grief:"), config);
	// Reads every line the server has logged so far, to find the count of loaded categories.
	assertTrue(server.output().stream().anyMatch(l -> l.contains("Loaded (5) warning categories")), "Default, Swear, Grief, Bug, Cheat");
	run("join CatA 10.2.7.1");
	// bug is a category worth 30 points, which is the whole total for a player with no other
	// warnings.
	run("cmi warn CatA bug");
	assertTrue(run("cmi warnings CatA").contains("[console] ---- CatA total violation points: 30 ----"));
    }

    // Alerts and notes

    @Test
    void alertInformsStaffWhenThePlayerJoins() {
	run("join AlA 10.2.8.1");
	run("join AlStaff 10.2.8.2");
	run("op AlStaff");
	run("quit AlA");
	// An alert is set for a player who is offline. It lasts 24 hours.
	List<String> out = run("cmi alert add AlA possible alt");
	assertTrue(out.contains("[console] Alert message will be sent to all administrators, if AlA join's in next 24Hours"), all(out));
	// Depending on when the time is read, the remaining time shows as 24h or as 23h 59m, so either
	// is accepted.
	assertTrue(lines(out, "AlA 24h").length() > 0 || lines(out, "AlA 23h 59m").length() > 0, all(out));
	out = run("join AlA 10.2.8.1");
	// The online operator is shown the alert and its reason the moment the player logs in.
	assertTrue(out.contains("[AlStaff] !Alert!******** AlA just logged in! *******!Alert!"), all(out));
	assertTrue(out.contains("[AlStaff] Alert reason: possible alt"), all(out));

	// An alert cannot be set for a player who is already online.
	out = run("cmi alert add AlA");
	assertTrue(out.contains("[console] AlA already online"), all(out));
	out = run("cmi alert add NobodyAl");
	assertTrue(out.contains("[console] Can't find player"), all(out));
	// Removes the alert so it does not fire in a later join.
	run("cmi alert remove AlA");
    }

    @Test
    void alertlistListsAndDeletes() {
	run("join AllA 10.2.9.1");
	run("join AllB 10.2.9.2");
	run("quit AllA");
	run("quit AllB");
	run("cmi alert add AllA first reason");
	run("cmi alert add AllB");
	List<String> out = run("cmi alertlist");
	assertTrue(lines(out, "AllA 23h 59m").length() > 0 && lines(out, "Reason: first reason").length() > 0, all(out));
	assertTrue(lines(out, "AllB 23h 59m").length() > 0 && lines(out, "Reason: N/A").length() > 0, all(out));
	// alertlist delete takes the player's UUID, read here for the offline name.
	String uuid = server.sync(() -> Bukkit.getOfflinePlayer("AllA").getUniqueId().toString());
	out = run("cmi alertlist delete " + uuid);
	assertTrue(lines(out, "AllA").isEmpty(), all(out));
	assertTrue(lines(out, "AllB 23h 59m").length() > 0, all(out));

	// delete without a UUID gives usage.
	out = run("cmi alertlist delete");
	assertTrue(lines(out, "[console] Usage: /cmi alertlist").length() > 0, all(out));
	run("cmi alert remove AllB");
    }

    @Test
    void noteAddsListsAndRemoves() {
	run("join NoteA 10.3.0.1");
	List<String> out = run("cmi note NoteA add likes to build towers");
	assertTrue(out.contains("[console] Added new note for player"), all(out));
	run("cmi note NoteA add asked about ranks");
	out = run("cmi note NoteA");
	assertTrue(out.contains("[console] [X] likes to build towers"), all(out));
	assertTrue(out.contains("[console] [X] asked about ranks"), all(out));
	// Notes are removed by number, counted from 1, and the reply lists the notes that remain.
	out = run("cmi note NoteA remove 1");
	assertTrue(out.contains("[console] Removed note for player"), all(out));
	assertFalse(out.contains("[console] [X] likes to build towers"), all(out));

	// A note of the single word x is answered with usage.
	out = run("cmi note NoteA add x");
	assertTrue(lines(out, "[console] Usage: /note").length() > 0, all(out));
	out = run("cmi note NoteA remove 9");
	assertTrue(out.contains("[console] There is no saved notes by this id for player"), all(out));
    }

    // Addresses and accounts

    @Test
    void lockipKeepsTheAccountToItsAddresses() {
	run("join LockA 10.3.1.1");
	// add with no address locks the account to the address it is on now.
	List<String> out = run("cmi lockip LockA add");
	assertTrue(out.contains("[console] New ip (10.3.1.1) added for LockA"), all(out));
	run("cmi lockip LockA add 10.3.1.2");
	out = run("cmi lockip LockA list");
	assertTrue(out.contains("[console] 1. 10.3.1.1") && out.contains("[console] 2. 10.3.1.2"), all(out));
	run("quit LockA");
	// A login from an address not on the list is kicked. A listed address is let in.
	out = run("join LockA 10.3.1.9");
	assertTrue(out.contains("[LockA] [kicked] You can't login from this ip address"), all(out));
	run("join LockA 10.3.1.2");
	assertNotNull(player("LockA"));

	// Removing an address that is not on the list is reported as not found.
	out = run("cmi lockip LockA remove 10.3.1.7");
	assertTrue(out.contains("[console] Ip not found"), all(out));
	out = run("cmi lockip LockA clear");
	assertTrue(out.contains("[console] All ip's removed from LockA"), all(out));
	out = run("cmi lockip LockA list");
	assertTrue(out.contains("[console] List is empty"), all(out));
    }

    @Test
    void checkaccountFindsAccountsOfTheSameAddress() {
	run("join AccA 10.3.2.1");
	run("join AccB 10.3.2.1");
	run("join AccC 10.3.2.5");
	List<String> out = run("cmi checkaccount AccA");
	assertTrue(lines(out, "10.3.2.1: ").length() > 0, all(out));
	// The accounts found on the shared address are listed with a count after each name.
	assertTrue(lines(out, "AccA(1)").length() > 0 && lines(out, "AccB(1)").length() > 0, all(out));
	assertTrue(lines(out, "AccC").isEmpty(), all(out));

	out = run("cmi checkaccount NobodyAcc");
	assertTrue(out.contains("[console] Can't find player NobodyAcc"), all(out));
    }

    @Test
    void sameipGroupsPlayersOnOneAddress() {
	run("join SameA 10.3.2.7");
	run("join SameB 10.3.2.8");
	List<String> out = run("cmi sameip");
	// Two players on different addresses give nothing to show. The check depends on everyoneLeaves
	// having emptied the server of earlier tests' players.
	assertTrue(out.contains("[console] Nothing to show"), all(out));
	run("join SameC 10.3.2.7");
	out = run("cmi sameip");
	// Once a second account shares SameA's address, both are listed, and SameB, alone on its
	// address, is not.
	assertTrue(lines(out, "SameA").length() > 0 && lines(out, "SameC").length() > 0, all(out));
	assertTrue(lines(out, "SameB").isEmpty(), all(out));
    }

    // Vanish

    @Test
    void vanishHidesFromListAndNear() {
	run("join VanA 10.3.3.1");
	run("join VanB 10.3.3.2");
	// allow gives VanB only the nodes needed for list and near, so it has no permission to see
	// vanished players.
	allow("VanB", "cmi.command", "cmi.command.list", "cmi.command.near");
	List<String> out = run("as VanB /cmi list");
	assertTrue(lines(out, "VanA").length() > 0, all(out));
	out = run("cmi vanish VanA");
	assertTrue(out.contains("[console] VanA have vanished"), all(out));
	// Vanish is checked through Bukkit itself: VanB can no longer see VanA.
	assertFalse(server.sync(() -> player("VanB").canSee(player("VanA"))));
	out = run("as VanB /cmi list");
	assertTrue(lines(out, "[VanB]").length() > 0 && lines(out, "VanA").isEmpty(), all(out));
	out = run("as VanB /cmi near");
	assertTrue(lines(out, "VanA").isEmpty(), all(out));
	out = run("cmi vanish list");
	// vanish list names each vanished player followed by a bracketed detail.
	assertTrue(lines(out, "VanA (").length() > 0, all(out));

	out = run("cmi vanish VanA off");
	assertTrue(out.contains("[console] VanA became visible"), all(out));
	assertTrue(server.sync(() -> player("VanB").canSee(player("VanA"))));
	out = run("cmi vanish NobodyVan");
	assertTrue(out.contains("[console] Can't find player NobodyVan"), all(out));
    }

    @Test
    void vanisheditOpensTheVanishSettings() {
	run("join VeA 10.3.4.1");
	run("op VeA");
	run("join VeB 10.3.4.2");
	// vanishedit opens a window, and each line describes a slot. Red wool marks a setting that is
	// off.
	List<String> out = run("as VeA /cmi vanishedit");
	assertTrue(out.contains("[VeA] [window] VeA"), all(out));
	assertTrue(out.contains("[VeA] [slot 2] RED_WOOL x1 Can receive private messages while vanished"), all(out));
	// Clicking slot 2 turns the setting on, and the slot turns to green wool.
	out = run("click VeA 2");
	assertTrue(lines(out, "[VeA] [slot 2] GREEN_WOOL").length() > 0, "a click turns it on: " + all(out));
	// With a name, a setting and a value, the setting is changed for another player without
	// opening the window.
	out = run("as VeA /cmi vanishedit VeB noisyChest true");
	assertTrue(out.contains("[VeA] Set noisyChest to true"), all(out));

	out = run("cmi vanishedit");
	assertTrue(out.contains("[console] You can only use this in game!"), all(out));
    }

    // Permissions and operators

    @Test
    void haspermissionTellsWhereTheResultComesFrom() {
	run("join HpA 10.3.5.1");
	run("join HpB 10.3.5.2");
	// HpA gets the node set directly on an attachment, and HpB is an operator. The report names
	// which of the two gave each result.
	allow("HpA", "cmi.command.fly");
	run("op HpB");
	List<String> out = run("cmi haspermission HpA cmi.command.fly");
	assertTrue(out.contains("[console] HpA -> cmi.command.fly"), all(out));
	assertTrue(out.contains("[console] Hard set to true by some plugin"), all(out));
	out = run("cmi haspermission HpB cmi.command.heal");
	assertTrue(out.contains("[console] Results to true because player is OP"), all(out));

	// Without a node, haspermission gives usage.
	out = run("cmi haspermission HpA");
	assertTrue(out.contains("[console] Usage: /cmi haspermission (playerName) [permissionNode]"), all(out));
    }

    @Test
    void checkpermFindsNodesByKeyword() {
	// The keyword is matched against the known nodes. Each match is listed with its description,
	// including nodes that take an amount.
	List<String> out = run("cmi checkperm jail");
	assertTrue(lines(out, "cmi.command.jail - Jail player for time period").length() > 0, all(out));
	assertTrue(lines(out, "cmi.command.jail.maxtime.[amount]").length() > 0, all(out));
	assertTrue(lines(out, "cmi.command.unjail - Release player from jail").length() > 0, all(out));
	out = run("cmi checkperm zzqqxx");
	assertTrue(out.contains("[console] No permissions found by this keyword"), all(out));
    }

    @Test
    void oplistListsOperators() {
	// Players can be made operators without ever joining.
	run("op OpA");
	run("op OpB");
	List<String> out = run("cmi oplist");
	assertTrue(lines(out, ". OpA").length() > 0, all(out));
	assertTrue(lines(out, ". OpB").length() > 0, all(out));
	run("deop OpB");
	out = run("cmi oplist");
	// A de-opped name drops out of the list.
	assertTrue(lines(out, ". OpB").isEmpty(), all(out));

	out = run("cmi oplist x");
	assertTrue(lines(out, "[console] Usage: /cmi oplist").length() > 0, all(out));
    }

    @Test
    void sudoMakesThePlayerChatOrRunACommand() {
	run("join SudoA 10.3.6.1");
	run("join SudoB 10.3.6.2");
	// c: makes the player chat the text instead of running it as a command.
	List<String> out = run("cmi sudo SudoA c:hello from sudo");
	assertTrue(out.contains("[SudoB] SudoA: hello from sudo"), all(out));
	out = run("cmi sudo SudoA /cmi balance");
	assertTrue(out.contains("[console] Performed '/cmi balance' command as SudoA player"), all(out));
	// SudoA holds no permission, so the refusal shows the command ran as SudoA, not with the
	// console's rights.
	assertTrue(out.contains("[SudoA] You don't have permission!"), "the command ran as SudoA: " + all(out));

	out = run("cmi sudo NobodySudo hi");
	assertTrue(out.contains("[console] This player is not online!"), all(out));
    }

    // Stored data

    @Test
    void moderationDataSurvivesRestart() {
	// Each player gets an address of its own, so the address ban and the address lock below hit
	// only the intended account.
	run("join KeepA 10.4.0.1");
	run("join KeepB 10.4.0.2");
	run("join KeepC 10.4.0.3");
	run("join KeepD 10.4.0.4");
	run("cmi ban KeepA cheating");
	run("cmi tempipban 10.4.0.9 1h");
	run("cmi mute KeepB 30m");
	run("cmi jail KeepC 1h Alcatraz");
	run("cmi warn KeepD swear");
	run("cmi note KeepD add keep an eye");
	run("cmi lockip KeepD add");
	run("cmi cuff KeepB");
	run("cmi vanish KeepB");
	run("join KeepF 10.4.0.6");
	run("op KeepF");
	run("as KeepF /cmi vanishedit KeepB itemPickup true");
	// KeepD goes offline first, because an alert can only be set for a player who is not online.
	run("quit KeepD");
	run("cmi alert add KeepD watch");
	waitTicks(5);
	// Every player is dropped by the restart, and each piece of state set above is checked after a
	// rejoin.
	restart();

	List<String> out = run("join KeepA 10.4.0.1");
	assertTrue(out.contains("[KeepA] Reason: cheating"), all(out));
	// KeepE is a new account. It is refused only because its address is under the timed address
	// ban.
	out = run("join KeepE 10.4.0.9");
	assertTrue(out.contains("[KeepE] [kicked] You are ip banned from this server!"), all(out));
	// KeepD is locked to the address it had when the lock was added, so a different one is kicked.
	out = run("join KeepD 10.4.0.8");
	assertTrue(out.contains("[KeepD] [kicked] You can't login from this ip address"), all(out));
	run("join KeepC 10.4.0.3");
	run("join KeepB 10.4.0.2");
	out = run("join KeepD 10.4.0.4");
	// No operator is online at this point, and the alert shows on the console.
	assertTrue(out.contains("[console] !Alert!******** KeepD just logged in! *******!Alert!"), all(out));
	out = run("as KeepB hello");
	assertTrue(lines(out, "[KeepB] You are muted for 29m").length() > 0, all(out));
	out = run("as KeepC hello");
	assertTrue(out.contains("[KeepC] You cant talk while you are jailed"), all(out));
	// The jailed player is put back in cell 1 on rejoin.
	assertEquals(100, at("KeepC").getBlockX(), "still in the cell");
	assertTrue(run("cmi warnings KeepD").contains("[console] ---- KeepD total violation points: 3 ----"));
	assertTrue(run("cmi note KeepD").contains("[console] [X] keep an eye"));
	assertFalse(server.sync(() -> player("KeepD").canSee(player("KeepB"))), "still vanished");
	run("join KeepF 10.4.0.6");
	out = run("as KeepF /cmi vanishedit KeepB");
	// The item pickup setting made before the restart shows in slot 4 as green wool.
	assertTrue(lines(out, "[KeepF] [slot 4] GREEN_WOOL x1 Can pick up items").length() > 0, all(out));
	// KeepB is unmuted first, so the next chat refusal can only come from the cuffs.
	run("cmi unmute KeepB");
	out = run("as KeepB hello");
	assertTrue(out.contains("[KeepB] All your actions are suspended. You can't chat."), "still cuffed: " + all(out));
    }

    private static byte[] readFile(String path) {
	try {
	    // The path is resolved against dir, the server's working folder, so the test reads the
	    // same config file the plugin wrote.
	    return Files.readAllBytes(new File(dir, path).toPath());
	} catch (IOException e) {
	    // The IOException is wrapped in an unchecked exception, so callers need no throws clause
	    // and a missing file fails the test.
	    throw new RuntimeException(e);
	}
    }
}
