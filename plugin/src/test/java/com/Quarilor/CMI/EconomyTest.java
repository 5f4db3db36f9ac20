/*
 * Drives a running server through console and player commands with run() and checks the printed
 * lines for economy, worth, donation, rank, vote, play-time, statistics and search commands.
 * Players are joined and opped by rich, inventories are filled and counted on the server thread by
 * give and count, and everyoneLeaves makes every online player quit after each test. One test
 * rewrites Settings/Economy.yml and puts the old text back in a finally block. Several tests
 * restart the server midway to check that balances, prices, ranks, votes and toggles were saved.
 */
package com.Quarilor.CMI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Economy (balance, money, pay, paytoggle, baltop, cheque and cashing it), worth (worth,
 * worthlist, setworth, sell, generateworth, the sell window), donate, ranks, votes, play time,
 * play time rewards, statistics and search.
 */
class EconomyTest extends ServerTest {

    /**
     * Runs on the server thread through server.sync; the player must be online, since
     * getPlayerExact gives null otherwise. Items that don't fit are not reported, because the
     * leftovers addItem returns are ignored.
     */
    private static void give(String name, Material material, int amount) {
	server.sync(() -> Bukkit.getPlayerExact(name).getInventory().addItem(new ItemStack(material, amount)));
    }

    /**
     * Adds up the amounts of every stack of that material, skipping empty slots, which are null;
     * it gives 0 when there are none.
     */
    private static int count(String name, Material material) {
	return server.sync(() -> {
	    int c = 0;
	    for (ItemStack one : Bukkit.getPlayerExact(name).getInventory().getContents())
		if (one != null && one.getType() == material)
		    c += one.getAmount();
	    return c;
	});
    }

    /** A joined operator with the money given. */
    private static void rich(String name, int money) {
	// Joining an existing name again also serves to bring a player back after a restart.
	run("join " + name);
	run("op " + name);
	// With 0 nothing is given, so rich(name, 0) just rejoins and reops a player without touching
	// their money.
	if (money > 0)
	    run("cmi money give " + name + " " + money);
    }

    /** The players of a test leave at its end, so the server never fills up. */
    @AfterEach
    void everyoneLeaves() {
	// The names are copied into a list on the server thread first, so the quit commands don't run
	// while the online players are being walked.
	List<String> names = server.sync(() -> {
	    List<String> list = new java.util.ArrayList<>();
	    for (Player one : Bukkit.getOnlinePlayers())
		list.add(one.getName());
	    return list;
	});
	for (String one : names)
	    run("quit " + one);
    }

    /** The balance the console is told for the player. */
    private static String balance(String name) {
	// Gives the matching output text trimmed, for example "[console] Dan balance: $70.00", which
	// callers compare whole.
	return lines(run("cmi balance " + name), name + " balance:").trim();
    }

    /** What was printed in the next ticks (for work done later or in the background). */
    private static List<String> later(int ticks) throws InterruptedException {
	// Waits the given ticks, then takes everything printed so far and clears it, so the next run()
	// starts from fresh output.
	server.waitTicks(ticks);
	return server.drainOutput();
    }

    // Economy

    @Test
    void balanceAndMoneyGiveTakeSet() {
	// Bob starts at 100, and taking 30 leaves the 70 checked below.
	rich("Bob", 100);
	rich("Cid", 0);
	// Cid starts at 0: giving 40 makes 40, then set replaces that with 5 instead of adding to it.
	List<String> out = run("cmi money give Cid 40");
	assertTrue(out.contains("[console] Cid new balance: $40.00"), all(out));
	assertTrue(run("cmi money take Bob 30").contains("[console] Bob new balance: $70.00"));
	assertTrue(run("cmi money set Cid 5").contains("[console] Cid new balance: $5.00"));
	assertTrue(run("as Bob /cmi balance").contains("[Bob] Balance: $70.00"));
	assertTrue(run("as Bob /cmi balance Cid").contains("[Bob] Cid balance: $5.00"));
	assertTrue(run("as Bob /cmi money").contains("[Bob] Balance: $70.00"), "money without arguments shows the balance");
	assertTrue(run("cmi balance Nobody").contains("[console] Can't find player Nobody"));
    }

    @Test
    void payMovesMoneyAndPaytoggleRefusesIt() {
	rich("Dan", 100);
	rich("Eve", 10);
	// Dan goes from 100 to 70 and Eve from 10 to 40; both sides are told.
	List<String> out = run("as Dan /cmi pay Eve 30");
	assertTrue(out.contains("[Dan] You have sent $30.00 to Eve"), all(out));
	assertTrue(out.contains("[Eve] You got $30.00 from Dan. New balance: $40.00"));
	// Dan has only 70 left, so 500 is refused; the needed amount is printed as a bare number,
	// without the currency format.
	assertTrue(run("as Dan /cmi pay Eve 500").contains("[Dan] You don't have enough money. Needed: 500.0"));
	assertTrue(run("as Dan /cmi pay Dan 5").contains("[Dan] You can't send money to yourself"));

	// Each paytoggle flips the setting. The refused payment of 5 in between moves nothing, so Dan
	// still has 70 at the end.
	assertTrue(run("as Eve /cmi paytoggle").contains("[Eve] You no longer accepting payments from other players"));
	assertTrue(run("as Dan /cmi pay Eve 5").contains("[Dan] This user is not accepting payments from players"));
	assertTrue(run("as Eve /cmi paytoggle").contains("[Eve] You are now accepting payments from other players"));
	assertTrue(run("cmi paytoggle Nobody").contains("[console] Can't find player Nobody"));
	assertEquals("[console] Dan balance: $70.00", balance("Dan"));
    }

    private static void economy(String yaml) throws Exception {
	// Hands settings the file, the new text and the names getEconomyManager and loadConfig.
	settings("Settings/Economy.yml", yaml, "getEconomyManager", "loadConfig");
    }

    @Test
    void payTellsTheBalanceLimitAndTheTax() throws Exception {
	rich("Ian", 100);
	rich("Jon", 50);
	// The current text is kept so the finally block can write it back; each replace below only
	// works if its exact default text is in the file.
	String before = Files.readString(new File(dir, "plugins/CMI/Settings/Economy.yml").toPath());
	// Sets a balance limit of 60 and a 10 percent tax. Jon has 50, so 20 would bring him to 70,
	// over the limit; 10 is taxed by 1, so Jon gets 9 and ends at 59.
	economy(before.replace("MaximumAmount: 1.0E12", "MaximumAmount: 60.0").replace("Type: None", "Type: Percent").replace("Amount: 0.0", "Amount: 10.0"));
	try {
	    List<String> out = run("as Ian /cmi pay Jon 20");
	    assertTrue(out.contains("[Ian] This payment would put Jon over the balance limit"), all(out));
	    out = run("as Ian /cmi pay Jon 10");
	    assertTrue(out.contains("[Ian] You have sent $9.00 to Jon (taxes: $1.00)"), all(out));
	} finally {
	    // Restoring in finally keeps later tests on the default settings even when an assertion
	    // above fails.
	    economy(before);
	}
    }

    @Test
    void moneyPlayTimeRewardsAndOptionsSurviveARestart() {
	// Ema ends at 125: 75 given here plus the 50 that the FirstHour reward pays (the same amount
	// Abe gets in prewardsClaimsAnEarnedRewardOnce).
	rich("Ema", 75);
	rich("Fox", 10);
	// Ninety minutes is enough to earn the FirstHour reward claimed next.
	run("cmi editplaytime Ema set 90m");
	run("as Ema /cmi prewards Ema -c:FirstHour");
	run("as Ema /cmi paytoggle");
	assertEquals("[console] Ema balance: $125.00", balance("Ema"));
	restart();
	assertEquals("[console] Ema balance: $125.00", balance("Ema"));
	// After the restart both players must rejoin before commands can act on them; giving 0 leaves
	// the balances alone.
	rich("Ema", 0);
	rich("Fox", 0);
	assertTrue(lines(run("cmi playtime Ema"), "[console] * Total play time: 1h 30m").length() > 0, "the play time is kept");
	assertFalse(all(run("as Ema /cmi prewards")).contains("First hour"), "the claimed reward stays claimed");
	assertTrue(run("as Fox /cmi pay Ema 5").contains("[Fox] This user is not accepting payments from players"));
    }

    @Test
    void baltopListsRichestFirst() {
	// The amounts are printed with thousands separators; the richer player comes first.
	rich("Fay", 900000);
	rich("Gus", 800000);
	List<String> out = run("as Gus /cmi baltop");
	String text = all(out);
	assertTrue(out.contains("[Gus] 1. Fay: $900,000.00"), text);
	assertTrue(out.contains("[Gus] 2. Gus: $800,000.00"), text);
	// Checks the order in the joined text, not only that both lines are there.
	assertTrue(text.indexOf("Fay") < text.indexOf("Gus: $800"));
	assertTrue(run("as Gus /cmi baltop Nobody").contains("[Gus] Can't find player Nobody"));
    }

    @Test
    void chequeTakesMoneyAndCashingItGivesItBack() {
	rich("Hal", 100);
	// With nothing in hand the cheque is refused and no money is taken.
	assertTrue(run("as Hal /cmi cheque 30").contains("[Hal] Hold paper in your hand"));
	give("Hal", Material.PAPER, 2);
	run("as Hal /cmi cheque 30");
	assertEquals("[console] Hal balance: $70.00", balance("Hal"));
	// Hal has 70 after the first cheque, so 500 is refused.
	assertTrue(run("as Hal /cmi cheque 500").contains("[Hal] You don't have enough money"));
	// one paper stays in the hand, the cheque went to the next slot
	run("slot Hal 1");
	// The rename refusal shows that the selected slot now holds the cheque.
	assertTrue(run("as Hal /cmi itemname Fake").contains("[Hal] This item is blocked from renaming"));
	// Using the cheque pays its 30 back: 70 becomes 100.
	List<String> out = run("use Hal");
	assertTrue(out.contains("[Hal] Transferred $30.00 to your account. New balance: $100.00"), all(out));
	assertEquals("[console] Hal balance: $100.00", balance("Hal"));
	// Nothing is printed the second time, because the cheque was consumed.
	assertTrue(run("use Hal").isEmpty(), "the cheque is used up");
    }

    // Worth

    @Test
    void worthPricesHeldAndAllItems() {
	rich("Ian", 0);
	give("Ian", Material.DIAMOND, 3);
	give("Ian", Material.STONE, 10);
	List<String> out = run("as Ian /cmi worth");
	// Three diamonds at $150.00 means a diamond is worth 50 here.
	assertTrue(out.contains("[Ian] Diamond(3) -> $150.00"), all(out));
	out = run("as Ian /cmi worth all");
	// Ten stone for $1.00 is 0.10 each; the total is 150 + 1 = 151.
	assertTrue(out.contains("[Ian] Stone(10) -> $1.00"), all(out));
	assertTrue(out.contains("[Ian] Total worth: $151.00"));
	// Bedrock has no price.
	assertTrue(run("as Ian /cmi worth bedrock").contains("[Ian] Worthless"));
    }

    @Test
    void sellPaysForSoldItems() {
	rich("Jay", 0);
	give("Jay", Material.DIAMOND, 2);
	give("Jay", Material.COAL, 4);
	give("Jay", Material.BEDROCK, 1);
	List<String> out = run("as Jay /cmi sell all");
	// Two diamonds at 50 plus four coal make $104.00, so coal sells for 1; bedrock has no price
	// and is not among the 6 items.
	assertTrue(out.contains("[Jay] Earned $104.00 by selling 6 items. New balance $104.00"), all(out));
	assertEquals(0, count("Jay", Material.DIAMOND));
	assertEquals(1, count("Jay", Material.BEDROCK), "items without a price stay");
	// Only the bedrock is left, so nothing can be sold.
	assertTrue(run("as Jay /cmi sell all").contains("[Jay] Worthless"));
	// The game mode is changed on the server thread; in creative mode selling is refused.
	server.sync(() -> Bukkit.getPlayerExact("Jay").setGameMode(org.bukkit.GameMode.CREATIVE));
	assertTrue(run("as Jay /cmi sell all").contains("[Jay] You can't do this in this game mode"));
    }

    @Test
    void sellWindowPaysWhenClosed() {
	rich("Kim", 0);
	give("Kim", Material.DIAMOND, 2);
	give("Kim", Material.BEDROCK, 1);
	assertTrue(run("as Kim /cmi sell gui").contains("[Kim] [window] Place items you want to sell"));
	// four rows of the window, then the player's inventory: the hot bar starts at raw slot 63
	run("click Kim 63 shift");
	// Slot 64 is the next hot-bar slot and holds the bedrock given after the diamonds;
	// shift-clicking moves each stack into the window.
	run("click Kim 64 shift");
	List<String> out = run("close Kim");
	// Closing the window sells what it holds: two diamonds for $100.00. The bedrock goes back to
	// the inventory.
	assertTrue(out.contains("[Kim] Earned $100.00 by selling 2 items. New balance $100.00"), all(out));
	assertEquals(1, count("Kim", Material.BEDROCK), "an item without a price comes back");
	assertEquals(0, count("Kim", Material.DIAMOND));
    }

    @Test
    void setworthChangesPricesThatSurviveARestart() {
	// -s sets the sell price and -b the buy price.
	List<String> out = run("cmi setworth emerald -s:7 -b:9");
	assertTrue(out.contains("[console] Set item sell price 7.0"), all(out));
	assertTrue(out.contains("[console] Set item buy price 9.0"));
	assertTrue(lines(run("cmi setworth emerald"), "Usage").length() > 0, "the console can't open the worth window");
	restart();
	rich("Lea", 0);
	give("Lea", Material.EMERALD, 2);
	// Two emeralds at the saved sell price of 7 are worth $14.00, which shows the price survived
	// the restart.
	assertTrue(run("as Lea /cmi worth").contains("[Lea] Emerald(2) -> $14.00"));
	out = run("as Lea /cmi setworth");
	assertTrue(out.contains("[Lea] [window] Emerald"), all(out));
    }

    @Test
    void worthlistShowsPricedItems() {
	rich("Max", 0);
	List<String> out = run("as Max /cmi worthlist");
	String text = all(out);
	assertTrue(out.contains("[Max] [window] Worth List"), text);
	assertTrue(text.contains("DIAMOND x1 Diamond"), text);
	assertTrue(text.contains("IRON_INGOT x1 Iron Ingot"), text);
	assertTrue(run("cmi worthlist Nobody").contains("[console] Can't find player Nobody"));
    }

    @Test
    void generateworthPricesCraftedItems() throws InterruptedException {
	// Generation runs on later ticks, so the output is polled up to 40 times, 5 ticks apart (200
	// ticks at most), until the summary line appears.
	String text = all(run("cmi generateworth"));
	for (int i = 0; i < 40 && !text.contains("worth values:"); i++)
	    text += all(later(5));
	assertTrue(text.contains("Added new"), text);
	assertTrue(text.contains("DIAMOND_BLOCK -> 495.0"), text);
	rich("Gil", 0);
	give("Gil", Material.STICK, 2);
	// Two sticks at $0.14 means a stick is priced at 0.07 by the generated values.
	assertTrue(run("as Gil /cmi worth").contains("[Gil] Stick(2) -> $0.14"));
    }

    // Donations

    @Test
    void donateOffersAndAcceptMovesTheItem() {
	rich("Ned", 0);
	run("join Ola");
	// Ola is not an operator, so she gets only the command permissions needed to see and accept a
	// donation.
	allow("Ola", "cmi.command", "cmi.command.donate", "cmi.command.donate.accept");
	give("Ned", Material.DIAMOND, 5);
	// Offers 3 of Ned's 5 diamonds; nothing moves until Ola accepts.
	List<String> out = run("as Ned /cmi donate Ola 3");
	assertTrue(out.contains("[Ned] Sent donation to Ola. Waiting until player accepts it"), all(out));
	assertTrue(out.contains("[Ola] Got DiamondX3 donation from Ned. Click to accept it."), all(out));
	assertTrue(run("as Ola /cmi donate").contains("[Ola] 1. Ned - Diamond x 3"));
	out = run("as Ola /cmi donate accept Ned");
	assertTrue(out.contains("[Ola] Got DiamondX3 donation from Ned"), all(out));
	// After accepting, Ola has 3 and Ned keeps the other 2.
	assertEquals(3, count("Ola", Material.DIAMOND));
	assertEquals(2, count("Ned", Material.DIAMOND));
	assertTrue(run("as Ola /cmi donate").contains("[Ola] No pending donations"));
	assertTrue(run("as Ned /cmi donate Ned").contains("[Ned] You can't do this to yourself!"));
    }

    // Ranks

    @Test
    void rankupNeedsMoneyAndOffersEveryNextRank() {
	rich("Pam", 0);
	// Pam has no money, so the Member cost of $100.00 is shown as not met.
	List<String> out = run("as Pam /cmi rankup");
	assertTrue(out.contains("[Pam]  Money: $0.00/$100.00"), "requirements not met show the next rank's info: " + all(out));
	run("cmi money give Pam 1000");
	out = run("as Pam /cmi rankup");
	assertTrue(out.contains("[Pam] [actionbar] You reached the rank Member!"), all(out));
	// Member cost 100, so 1000 becomes 900.
	assertEquals("[console] Pam balance: $900.00", balance("Pam"), "the money is taken");
	give("Pam", Material.DIAMOND, 3);
	// Trader (money and diamonds) can be reached, Veteran (votes, play time) not yet
	out = run("as Pam /cmi rankup");
	assertTrue(out.contains("[Pam] Click me to confirm rankup to Trader"), all(out));
	// Confirming Trader takes the three diamonds and 500 more, leaving 400.
	out = run("as Pam /cmi rankup Pam Trader confirm");
	assertTrue(out.contains("[Pam] [actionbar] You reached the rank Trader!"), all(out));
	assertEquals(0, count("Pam", Material.DIAMOND));
	assertTrue(run("cmi rankinfo Pam").contains("[console]  Pam current rank: Trader"));
	assertEquals("[console] Pam balance: $400.00", balance("Pam"));
    }

    @Test
    void rankinfoAndRanklistShowRequirementsAndPath() {
	rich("Quin", 50);
	// rankinfo on a named rank compares Quin's 50 with the 100 that Member needs and lists the
	// ranks that follow it.
	List<String> out = run("cmi rankinfo Quin Member");
	assertTrue(out.contains("[console]  Money: $50.00/$100.00"), all(out));
	assertTrue(out.contains("[console]  Next ranks: Veteran, Trader"), all(out));
	out = run("as Quin /cmi ranklist");
	assertTrue(out.contains("[Quin] 1. +Newcomer+"), all(out));
	assertTrue(out.contains("[Quin] 4. Trader"), all(out));
	assertTrue(run("cmi rankinfo Nobody").contains("[console] Can't find player Nobody"));
    }

    @Test
    void ranksetAndRankdownStoreTheRankOverARestart() {
	rich("Rex", 0);
	rich("Sue", 0);
	// rankset sets the rank directly, with no requirements checked.
	assertTrue(run("cmi rankset Rex Trader").contains("[console] Rank changed for Rex to Trader"));
	assertTrue(run("cmi rankset Sue Veteran").contains("[console] Rank changed for Sue to Veteran"));
	// -cmd is not a rank name.
	assertTrue(run("cmi rankset Rex -cmd").contains("[console]  Cant find rank"));
	// Rex goes down from Trader to Member; the restart checks that it was saved.
	List<String> out = run("cmi rankdown Rex Member confirm");
	assertTrue(out.contains("[console] Ranked down to Member"), all(out));
	restart();
	assertTrue(run("cmi rankinfo Rex").contains("[console]  Rex current rank: Member"));
	assertTrue(run("cmi rankinfo Sue").contains("[console]  Sue current rank: Veteran"));
	// Sue steps from Veteran to Member and then to Newcomer; below Newcomer there is nothing left
	// to step down to.
	out = run("cmi rankdown Sue Member confirm");
	assertTrue(out.contains("[console] Ranked down to Member"), all(out));
	assertTrue(run("cmi rankdown Sue Newcomer confirm").contains("[console] Ranked down to Newcomer"));
	assertTrue(run("cmi rankdown Sue Newcomer confirm").contains("[console] Can't find any previous ranks"));
    }

    // Votes

    @Test
    void voteeditKeepsVotesOverARestart() {
	rich("Tom", 0);
	rich("Uli", 0);
	// Tom goes from 0 to 3.
	assertTrue(run("cmi voteedit Tom add 3").contains("[console] Votes was set to 3 for Tom."));
	List<String> out = run("cmi voteedit Uli set 7");
	assertTrue(out.contains("[Uli] Your vote count was set to 7 by CONSOLE."), all(out));
	// Taking 10 from 7 stops at 0 instead of going to -3.
	assertTrue(run("cmi voteedit Uli take 10").contains("[console] Votes was set to 0 for Uli."));
	// trigger counts as a vote, so Tom goes from 3 to 4.
	out = run("cmi voteedit Tom trigger");
	assertTrue(out.contains("[Tom] [actionbar] Thank you for voting, Tom!"), all(out));
	assertTrue(run("cmi voteedit Tom").contains("[console] Tom has 4 votes"));
	assertTrue(run("cmi voteedit Nobody add 1").contains("[console] Can't find player Nobody"));
	restart();
	run("join Tom");
	assertTrue(run("cmi voteedit Tom").contains("[console] Tom has 4 votes"));
    }

    @Test
    void votesAndVotetopNeedTheVotePlugin() {
	run("join Vic");
	// Both commands answer that the feature is off.
	assertTrue(run("cmi votes Vic").contains("[console] This feature is not enabled!"));
	assertTrue(run("cmi votetop Vic").contains("[console] This feature is not enabled!"));
    }

    // Play time

    @Test
    void editplaytimeChangesWhatPlaytimeShows() {
	run("join Wes");
	List<String> out = run("cmi editplaytime Wes add 2h");
	// Play time is counted in seconds: 2h is 7200, and taking 30m leaves 5400, shown as 1h 30m.
	assertTrue(out.contains("[console] Changed from 0 to 7200"), all(out));
	assertTrue(run("cmi editplaytime Wes take 30m").contains("[console] Changed from 7200 to 5400"));
	out = run("cmi playtime Wes");
	assertTrue(lines(out, "[console] * Total play time: 1h 30m").length() > 0, all(out));
	// A value that isn't a number is refused.
	assertTrue(run("cmi editplaytime Wes set x").contains("[console] Please use numbers!"));
	// The statistic counts ticks, 20 a second, so 5400 seconds is at least 108000; >= allows for
	// ticks that pass while Wes is online.
	assertTrue(server.sync(() -> Bukkit.getPlayerExact("Wes").getStatistic(Statistic.PLAY_ONE_MINUTE)) >= 5400 * 20, "kept as the play time statistic");
    }

    @Test
    void playtimetopOrdersByPlayTime() {
	run("join Xia");
	rich("Yan", 0);
	// 100h prints as 4d 4h and 50h as 2d 2h; the expected lines end with a space.
	run("cmi editplaytime Xia set 100h");
	run("cmi editplaytime Yan set 50h");
	List<String> out = run("as Yan /cmi playtimetop");
	assertTrue(out.contains("[Yan] 1. Xia - 4d 4h "), all(out));
	assertTrue(out.contains("[Yan] 2. Yan - 2d 2h "), all(out));
	// Given a name, the console is told that player's place.
	assertTrue(run("cmi playtimetop Yan").contains("[console] Yan is in 2 place"));
    }

    @Test
    void cplaytimeOpensRangesAndDayGrid() {
	rich("Zed", 0);
	// Window items are printed as material, count and name.
	List<String> out = run("as Zed /cmi cplaytime");
	String text = all(out);
	assertTrue(out.contains("[Zed] [window] Zed playtime"), text);
	assertTrue(text.contains("LIME_WOOL x1 Today"), text);
	assertTrue(text.contains("PURPLE_WOOL x1 Total"), text);
	text = all(run("as Zed /cmi cplaytime today"));
	// The today view lists hourly ranges and a Back item.
	assertTrue(text.contains("0:00-1:00"), text);
	assertTrue(text.contains("BROWN_WOOL x1 Back"), text);
	assertTrue(run("as Zed /cmi cplaytime Nobody").contains("[Zed] Can't find player Nobody"));
    }

    @Test
    void prewardsClaimsAnEarnedRewardOnce() {
	rich("Abe", 0);
	run("cmi editplaytime Abe set 90m");
	List<String> out = run("as Abe /cmi prewards");
	// With 90 minutes the first-hour reward is listed as claimable.
	assertTrue(out.contains("[Abe] 2. First hour Claim!"), all(out));
	out = run("as Abe /cmi prewards Abe -c:FirstHour");
	assertTrue(out.contains("[Abe] [actionbar] Thank you for playing one hour on the server!"), all(out));
	// The reward pays 50 to a balance of 0.
	assertEquals("[console] Abe balance: $50.00", balance("Abe"));
	assertFalse(all(run("as Abe /cmi prewards")).contains("First hour"), "a claimed one-time reward is gone");
	// A second claim pays nothing, so the balance stays at 50.
	run("as Abe /cmi prewards Abe -c:FirstHour");
	assertEquals("[console] Abe balance: $50.00", balance("Abe"), "it can't be claimed twice");
	assertTrue(run("cmi prewards Nobody").contains("[console] Can't find player Nobody"));
    }

    // Statistics and search

    @Test
    void statsAndStatseditShowAndChangeStatistics() {
	run("join Bea");
	// jump has no subtype, so the brackets are empty.
	List<String> out = run("cmi statsedit Bea add jump 5");
	assertTrue(out.contains("[console] Changed from 0 to 5 value for Jumps ()"), all(out));
	// mine_block needs a block; stone is given here, and without a block the next command is
	// refused.
	out = run("cmi statsedit Bea set mine_block stone 12");
	assertTrue(out.contains("[console] Changed from 0 to 12 value for Mined (stone)"), all(out));
	assertTrue(run("cmi statsedit Bea set mine_block 3").contains("[console] This statistic requires defined Block subtype"));
	out = run("cmi stats Bea");
	// The stats summary shows the 12 mined blocks set by the edit.
	assertTrue(out.contains("[console] Blocks Mined: 12 Placed: 0"), all(out));
	assertTrue(lines(out, "Time Played:").length() > 0);
	assertTrue(run("cmi stats Nobody").contains("[console] Can't find player Nobody"));
    }

    @Test
    void searchFindsItemsOfEveryPlayer() throws InterruptedException {
	run("join Cal");
	run("join Dee");
	give("Cal", Material.EMERALD, 5);
	give("Dee", Material.EMERALD, 2);
	// The search finishes on later ticks, so the output is polled up to 20 times, 5 ticks apart,
	// until "Found " appears.
	String text = all(run("cmi search emerald"));
	for (int i = 0; i < 20 && !text.contains("Found "); i++)
	    text += all(later(5));
	assertTrue(text.contains("Inventory Cal (5)"), text);
	assertTrue(text.contains("Inventory Dee (2)"), text);
	// An unknown item name is refused.
	assertTrue(run("cmi search blahblah").contains("[console] Provided criteria for search are incorrect"));
    }
}
