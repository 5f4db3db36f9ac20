/*
 * Covers kits, custom aliases, command cool downs and costs, dialogs, interactive commands and
 * locale editing, with most tests checking that what a player set up still works after a restart.
 * Players join through join, which attaches permission nodes inside server.sync, so a test grants
 * exactly the nodes a command needs. Text typed without a slash is chat that answers a prompt a
 * command opened, and its result is gathered a few ticks later by later. Tests that change setting
 * files write them and then restart so the plugin reads them.
 */
package com.Quarilor.CMI;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/**
 * Kits (kit, kitcdreset, kitusagereset, kiteditor), custom aliases and command cool downs
 * as typed, interactive commands (ic) and locale editing.
 */
class KitsAliasesTest extends ServerTest {

    /** Joins the player (again after a restart) with the permission nodes. */
    private static void join(String name, String... nodes) {
	// Nodes are attached only after the join because an attachment belongs to the online player;
	// after a restart the player must join again and receive them anew.
	run("join " + name);
	server.sync(() -> {
	    for (String node : nodes)
		Bukkit.getPlayerExact(name).addAttachment(Bukkit.getPluginManager().getPlugin("CMI"), node, true);
	    return null;
	});
    }

    private static boolean has(String name, Material material) {
	return server.sync(() -> Bukkit.getPlayerExact(name).getInventory().contains(material));
    }

    private static void assertHas(List<String> out, String line) {
	// The whole output joined with new lines becomes the failure message.
	assertTrue(out.contains(line), String.join("\n", out));
    }

    private static List<String> later() throws InterruptedException {
	// Three ticks give work scheduled after a command time to finish; drainOutput then hands over
	// what was printed meanwhile.
	server.waitTicks(3);
	return server.drainOutput();
    }

    /**
     * The base command nodes plus one node for each kit used, starter and food.
     */
    private static final String[] KIT_PERMS = { "cmi.command", "cmi.command.kit", "cmi.kit.starter", "cmi.kit.food" };

    @Test
    void kitGivesItemsAndKeepsCooldownAndUsesOverARestart() {
	join("Kai", KIT_PERMS);
	// The first use gives the starter items; the second falls inside the cool down, whose
	// remaining time starts at 59 minutes.
	run("as Kai /cmi kit starter");
	assertTrue(has("Kai", Material.STONE_SWORD) && has("Kai", Material.BREAD));
	assertTrue(run("as Kai /cmi kit starter").stream().anyMatch(l -> l.startsWith("[Kai] You can't use this kit for the next 59m")));
	// Food is limited to 3 uses, so the fourth is refused.
	for (int i = 0; i < 3; i++)
	    run("as Kai /cmi kit food");
	assertTrue(has("Kai", Material.COOKED_BEEF));
	assertHas(run("as Kai /cmi kit food"), "[Kai] Can't use more than 3 times");
	assertHas(run("as Kai /cmi kit nokit"), "[Kai] Can't find kit (nokit)");

	// Both the running cool down and the used count were saved and still hold after the restart.
	restart();
	join("Kai", KIT_PERMS);
	assertTrue(run("as Kai /cmi kit starter").stream().anyMatch(l -> l.startsWith("[Kai] You can't use this kit for the next")));
	assertHas(run("as Kai /cmi kit food"), "[Kai] Can't use more than 3 times");
    }

    @Test
    void kitGivenByTheConsoleToAnotherPlayer() {
	join("Gus");
	assertHas(run("cmi kit food Gus"), "[console] You have given Food to Gus");
	assertTrue(has("Gus", Material.APPLE));
	assertHas(run("cmi kit starter Nobody"), "[console] Can't find player Nobody");
	run("quit Gus");
	// With -c the kit is still given to Gus after he quit.
	assertHas(run("cmi kit food Gus -c"), "[console] You have given Food to Gus");
    }

    @Test
    void kitcdresetEndsTheCooldown() {
	join("Cid", KIT_PERMS);
	run("as Cid /cmi kit starter");
	// The reset ends the cool down; a second reset finds none, and the next use is not refused.
	assertHas(run("cmi kitcdreset starter Cid"), "[console] Kit (starter) cooldown got reset for Cid");
	assertHas(run("cmi kitcdreset starter Cid"), "[console] Kit is not in cooldown stage");
	List<String> out = run("as Cid /cmi kit starter");
	assertTrue(lines(out, "can't use").isEmpty(), String.join("\n", out));
    }

    @Test
    void kitusageresetGivesTheUsesBack() {
	join("Uma", KIT_PERMS);
	for (int i = 0; i < 3; i++)
	    run("as Uma /cmi kit food");
	// Resetting gives food its 3 uses back, while starter has no use limit and so nothing to
	// reset.
	assertHas(run("cmi kitusagereset food Uma"), "[console] Kit (food) usage amount got reset for Uma");
	assertHas(run("cmi kitusagereset starter Uma"), "[console] Kit has no limited amount of usage");
	List<String> out = run("as Uma /cmi kit food");
	assertTrue(lines(out, "Can't use more").isEmpty(), String.join("\n", out));
    }

    @Test
    void kiteditorMakesANewKitThatSurvivesARestart() {
	join("Eda");
	run("op Eda");
	// The diamonds and the named, sharpness 5 sword put in Eda's inventory are what the new kit is
	// made from.
	server.sync(() -> Bukkit.getPlayerExact("Eda").getInventory().addItem(new org.bukkit.inventory.ItemStack(Material.DIAMOND, 3)));
	server.sync(() -> {
	    org.bukkit.inventory.ItemStack sword = new org.bukkit.inventory.ItemStack(Material.DIAMOND_SWORD);
	    org.bukkit.inventory.meta.ItemMeta meta = sword.getItemMeta();
	    meta.setDisplayName("Old Blade");
	    sword.setItemMeta(meta);
	    sword.addEnchantment(org.bukkit.enchantments.Enchantment.SHARPNESS, 5);
	    return Bukkit.getPlayerExact("Eda").getInventory().addItem(sword);
	});
	List<String> out = run("as Eda /cmi kiteditor new gems");
	assertHas(out, "[Eda] [window] Edit gems");
	run("close Eda");
	// A kit name already taken is refused.
	assertHas(run("as Eda /cmi kiteditor new gems"), "[Eda] Kit with this name already exist!");
	assertTrue(run("as Eda /cmi kiteditor").stream().anyMatch(l -> l.startsWith("[Eda] Kits: ") && l.contains("gems")));

	restart();
	// Ned, a different player, receives the saved kit from the console.
	join("Ned");
	assertHas(run("cmi kit gems Ned"), "[console] You have given gems to Ned");
	assertTrue(has("Ned", Material.DIAMOND));
	// The sword keeps its name and enchantment
	assertTrue(server.sync(() -> java.util.Arrays.stream(Bukkit.getPlayerExact("Ned").getInventory().getContents())
		.anyMatch(i -> i != null && i.getEnchantmentLevel(org.bukkit.enchantments.Enchantment.SHARPNESS) == 5 && "Old Blade".equals(i.getItemMeta().getDisplayName()))));
    }

    @Test
    void aliaseditorMakesACustomAliasThatSurvivesARestart() throws Exception {
	join("Ali");
	join("Bo");
	run("op Ali");
	// The text before the dash names the alias and the rest is its first command.
	List<String> out = run("as Ali /cmi aliaseditor new hey-cmi feed Bo");
	assertHas(out, "[Ali] [X] [^][v] [E] cmi feed Bo");
	assertHas(run("as Ali /hey"), "[Bo] You have been fed by Ali.");
	// A command typed in chat after the editor's add prompt joins the alias
	assertHas(run("as Ali /cmi aliaseditor hey add"), "[Ali] Enter new command. Type cancel to cancel");
	// Without a slash this is chat, taken as the command the add prompt asked for; its listing
	// appears a few ticks later.
	out = run("as Ali cmi heal Bo");
	out.addAll(later());
	assertHas(out, "[Ali] [X] [^][v] [E] cmi heal Bo");

	restart();
	join("Ali");
	join("Bo");
	run("op Ali");
	// After the restart the alias is still listed and runs both stored commands for Ali.
	assertHas(run("as Ali /cmi aliaseditor"), "[Ali] [X] hey");
	out = run("as Ali /hey");
	assertHas(out, "[Bo] You have been fed by Ali.");
	assertHas(out, "[Bo] You have been healed by Ali.");
	// Without the alias's permission the player is refused, and the console is told the node
	out = run("as Bo /hey");
	assertHas(out, "[Bo] You don't have permission!");
	assertTrue(lines(out, "cmi.customalias.hey").length() > 0, String.join("\n", out));
	assertTrue(lines(out, "fed").isEmpty(), String.join("\n", out));
    }

    @Test
    void commandCooldownStopsACustomAliasTypedAgain() throws Exception {
	// A cool down of 60 for meal, the meal alias run from the console, and a cost of 10 are
	// written before the restart so they all load together.
	File settings = new File(dir, "plugins/CMI/Settings/CommandCooldowns.yml");
	Files.writeString(settings.toPath(), "Enabled: true\nList:\n- meal:60\n");
	File alias = new File(dir, "plugins/CMI/Saves/Alias/meals.yml");
	alias.getParentFile().mkdirs();
	Files.writeString(alias.toPath(), "Aliases:\n- Alias: meal\n  Commands:\n  - 'fromConsole! cmi feed Mia'\n");
	Files.writeString(new File(dir, "plugins/CMI/Settings/CommandCost.yml").toPath(), "Enabled: true\nList:\n- meal:10\n");
	restart();
	join("Mia", "cmi.customalias.meal");
	// Mia starts with 100; the first use costs 10, leaving 90, while the refused second use
	// charges nothing.
	run("cmi money give Mia 100");
	List<String> out = run("as Mia /meal");
	out.addAll(later());
	assertHas(out, "[Mia] You have been fed by CONSOLE.");
	out = run("as Mia /meal");
	assertTrue(out.stream().anyMatch(l -> l.startsWith("[Mia] You can use /meal again in")), String.join("\n", out));
	assertTrue(lines(run("cmi balance Mia"), "$90.00").length() > 0, "the refused second use costs nothing");
	// The cool down is kept over the restart.
	restart();
	join("Mia", "cmi.customalias.meal");
	assertTrue(run("as Mia /meal").stream().anyMatch(l -> l.startsWith("[Mia] You can use /meal again in")), "kept over a restart");
    }

    @Test
    void dialogsShowsADialogWhoseButtonRunsItsCommands() {
	join("Dia");
	run("op Dia");
	// Hunger is set to 5 so the button's change back to 20 can be seen.
	run("cmi hunger Dia 5");
	List<String> out = run("cmi dialogs welcome Dia");
	assertHas(out, "[Dia] [dialog] Welcome, Dia!");
	assertHas(out, "[Dia] [input level] Food level: 20.0");
	assertHas(run("click Dia 0"), "[Dia] Your hunger was set to 20 by CONSOLE.");
	assertTrue(server.sync(() -> Bukkit.getPlayerExact("Dia").getFoodLevel()) == 20);
	assertHas(run("cmi dialogs nothere Dia"), "[console] Dialog by this name was not found");
    }

    @Test
    void dialogsFillTheGivenVariablesAndKeepSwitchedOffDialogsFromPlayers() {
	join("Rex", "cmi.command", "cmi.command.dialogs");
	// Without op Rex is told the reward dialog does not exist.
	assertHas(run("as Rex /cmi dialogs reward"), "[Rex] Dialog by this name was not found");
	run("op Rex");
	// reward:100 fills the dialog's variable, so its text reads 100.
	List<String> out = run("cmi dialogs reward Rex reward:100");
	assertHas(out, "[Rex] You can take 100 now");
	assertHas(out, "[Rex] [button 0] [Take]");
    }

    @Test
    void icRunsItsCommandsWhenItsBlockIsUsedAfterARestart() throws InterruptedException {
	join("Ivy");
	run("op Ivy");
	run("move Ivy 0.5 62 0.5");
	run("as Ivy /cmi ic new door");
	assertHas(run("as Ivy /cmi ic addblock door"), "[Ivy] Added new block/entity for door");
	run("as Ivy /cmi ic addcommand door cmi say nothing");
	// What is typed in chat after the add prompt, or the edit prompt of command 0, is stored
	run("as Ivy /cmi ic door add");
	List<String> out = run("as Ivy cmi heal [playerName]");
	out.addAll(later());
	assertHas(out, "[Ivy] [X] [^][v] [E] cmi heal [playerName]");
	// Editing command 0 replaces cmi say nothing with the feed command, so after the restart the
	// block feeds and heals.
	run("as Ivy /cmi ic door edit 0");
	out = run("as Ivy cmi feed [playerName]");
	out.addAll(later());
	assertHas(out, "[Ivy] [X] [^][v] [E] cmi feed [playerName]");
	assertHas(run("as Ivy /cmi ic new door"), "[Ivy] Interactive command with this name already exists");

	restart();
	join("Ivy");
	out = run("use Ivy 0 63 0");
	assertHas(out, "[Ivy] You have been fed by CONSOLE.");
	assertHas(out, "[Ivy] You have been healed by CONSOLE.");
    }

    @Test
    void icBoundToAnEntityRunsWhenTheEntityIsUsed() {
	join("Pia");
	run("op Pia");
	// The summon reply ends with the entity id; everything up to " id " is cut away to keep only
	// the id.
	String id = lines(run("summon pig 0.5 65 2"), "Summoned").trim().replaceAll(".* id ", "");
	run("as Pia /cmi ic new piggy");
	assertHas(run("as Pia /cmi ic addentity piggy"), "[Pia] Added new block/entity for piggy");
	run("as Pia /cmi ic addcommand piggy cmi feed [playerName]");
	assertHas(run("use Pia entity " + id), "[Pia] You have been fed by CONSOLE.");
	assertHas(run("as Pia /cmi ic addentity nothere"), "[Pia] Interactive command don't exist by this name");
    }

    @Test
    void aSignWithIcOnItsTopLineJoinsOnlyAPublicInteractiveCommand() {
	join("Sam");
	// The console creates gate without making it public, so the first sign is refused.
	run("cmi ic new gate");
	run("cmi ic addcommand gate cmi feed [playerName]");
	run("place Sam 2 65 3 OAK_SIGN");
	assertHas(run("sign Sam 2 65 3 [ic:gate]"), "[Sam] You cant use this, its not public");
	run("cmi ic public gate");
	assertHas(run("sign Sam 2 65 3 [ic:gate]"), "[Sam] Created new interactive sign");
	assertHas(run("use Sam 2 65 3"), "[Sam] You have been fed by CONSOLE.");
    }

    @Test
    void editlocaleFindsAndChangesTextsThatSurviveARestart() throws InterruptedException {
	join("Elo");
	run("op Elo");
	// Searching by words lists the matching keys, among them command.feed.info.feedback.
	assertTrue(run("as Elo /cmi editlocale you have fed").stream().anyMatch(l -> l.endsWith(". command.feed.info.feedback")));
	// -c: opens the feedbackMulti key for editing, and the chat line after it becomes its new
	// text.
	run("as Elo /cmi editlocale -c:command.feed.info.feedbackMulti");
	run("as Elo Fed [count] at once");
	later();
	// add appends a second line to the alert text, listed with move and delete controls.
	assertHas(run("as Elo /cmi editlocale -c:command.alert.info.inform add Second line"), "[Elo] [^][v] Second line [X]");
	assertHas(run("cmi editlocale -c:command.alert.info.inform"), "[console] You can only use this in game!");

	restart();
	join("Elo");
	join("Eli");
	// With Elo and Eli online, [count] becomes 2 in the edited feed text.
	assertHas(run("cmi feed all"), "[console] Fed 2 at once");
	assertHas(run("as Elo /cmi editlocale -c:command.alert.info.inform"), "[Elo] [^][v] Second line [X]");
    }
}
