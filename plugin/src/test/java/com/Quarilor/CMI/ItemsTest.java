/*
 * Exercises the plugin's item commands on a running test server: each test joins players, types
 * commands as the console or as a player through run, and checks both the printed lines and the
 * real item state read back inside server.sync. The helpers hand, hold and count read or change
 * one player's inventory inside sync. hand returns a clone, so later commands cannot alter a
 * snapshot already taken. Tests that call restart check that items, recipes and settings were
 * saved and loaded again. After each test everyoneQuits removes every online player, so the next
 * test starts with an empty server.
 */
package com.Quarilor.CMI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.Repairable;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.inventory.meta.trim.TrimMaterial;
import org.bukkit.inventory.meta.trim.TrimPattern;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Items - giving, hats and heads, names, lore, data, enchants, repairs, trims, disposal,
 * attached commands, armor effects and books.
 */
class ItemsTest extends ServerTest {

    /** Everyone leaves after each test, so the server never fills up. */
    @AfterEach
    void everyoneQuits() {
	// The names are gathered first and the quits sent afterwards, so quitting never changes the
	// player collection while it is being looped over.
	List<String> names = server.sync(() -> {
	    List<String> list = new java.util.ArrayList<String>();
	    for (Player one : Bukkit.getOnlinePlayers())
		list.add(one.getName());
	    return list;
	});
	for (String one : names)
	    run("quit " + one);
    }

    /** A joined operator. */
    private static void op(String name) {
	// Ops pass the permission checks that plainly joined players fail, as the refusals for Ida and
	// Hex in later tests show.
	run("join " + name);
	run("op " + name);
    }

    /** A copy of what the player holds in the main hand. */
    private static ItemStack hand(String name) {
	// Cloning gives a snapshot: commands run after this call change the live stack but not the
	// item already returned, so each assertion sees the state at the moment of the call.
	return server.sync(() -> player(name).getInventory().getItemInMainHand().clone());
    }

    private static void hold(String name, ItemStack item) {
	// Passing null empties the hand, which the tests use to reach the messages for holding
	// nothing.
	server.sync(() -> player(name).getInventory().setItemInMainHand(item));
    }

    private static int count(String name, Material type) {
	return server.sync(() -> {
	    // Adds the amounts of every stack of the given type across all slots, so two full stacks
	    // of 64 cobblestone report 128; empty slots come back null and are skipped.
	    int n = 0;
	    for (ItemStack one : player(name).getInventory().getContents())
		if (one != null && one.getType() == type)
		    n += one.getAmount();
	    return n;
	});
    }

    @Test
    void giveBuildsTheItemAndItSurvivesRestart() {
	run("join Gia");
	// After the amount come the name (n, with a colour code), one lore line (l, whose underscore
	// comes out as a space) and an enchantment (e name:level).
	List<String> out = run("cmi give Gia diamond_sword 1 n &cBlade l first_line e sharpness:2");
	assertTrue(out.contains("[console] Giving 1 of Diamond Sword (Blade) to Gia"), all(out));
	out = run("cmi give Gia dirt 40");
	assertTrue(out.contains("[console] Giving 40 of Dirt () to Gia"), all(out));
	// The sword was given before the dirt, so it sits in the selected hotbar slot and is what the
	// hand holds.
	ItemStack sword = hand("Gia");
	// A colour code is a section sign plus one character, so the regex strips them before the
	// plain text is compared.
	assertEquals("Blade", sword.getItemMeta().getDisplayName().replaceAll("\u00a7.", ""));
	assertEquals("first line", sword.getItemMeta().getLore().get(0));
	assertEquals(2, sword.getEnchantmentLevel(Enchantment.SHARPNESS));

	assertTrue(lines(run("cmi give Gia nosuchitem"), "Usage:").length() > 0, "an unknown item shows the usage");
	assertTrue(run("cmi give Nobody dirt").contains("[console] Can't find player Nobody"));
	// Without the others node a player gives to itself by naming only the item
	run("join Gus");
	allow("Gus", "cmi.command", "cmi.command.give");
	run("as Gus /cmi give dirt 5");
	assertEquals(5, count("Gus", Material.DIRT));
	// Naming another target is what needs the extra node, so the same give aimed at Gia is
	// refused.
	assertTrue(run("as Gus /cmi give Gia dirt 2").contains("[Gus] You don't have permission!"));

	// Gia must join again after the restart; her 40 dirt and the level 2 sharpness on the held
	// sword show the inventory was saved and loaded.
	restart();
	run("join Gia");
	assertEquals(40, count("Gia", Material.DIRT));
	assertEquals(2, hand("Gia").getEnchantmentLevel(Enchantment.SHARPNESS));
    }

    @Test
    void giveallGivesEveryOnlinePlayer() {
	run("join Ana");
	run("join Bo");
	// The Finished line reports how many players got the item; both joined players receive 3 stone
	// each.
	List<String> out = run("cmi giveall stone 3");
	assertTrue(lines(out, "[console] Finished.").contains("players got item."), all(out));
	assertEquals(3, count("Ana", Material.STONE));
	assertEquals(3, count("Bo", Material.STONE));
	run("cmi giveall 276");
	assertEquals(1, count("Bo", Material.DIAMOND_SWORD), "an old numeric id names the item");
	// An unknown name is answered with the numbers message rather than a usage line.
	assertTrue(run("cmi giveall nosuchitem").contains("[console] Please use numbers!"));
    }

    @Test
    void hatPutsTheHeldItemOnTheHead() {
	op("Hal");
	run("join Ida");
	hold("Hal", new ItemStack(Material.DIAMOND_HELMET));
	// With no target the held helmet moves onto Hal's head and his hand ends empty, reading as
	// AIR.
	List<String> out = run("as Hal /cmi hat");
	assertTrue(out.contains("[Hal] [actionbar] You have successfully changed hat!"), all(out));
	assertEquals(Material.DIAMOND_HELMET, server.sync(() -> player("Hal").getInventory().getHelmet().getType()));
	assertEquals(Material.AIR, hand("Hal").getType());

	hold("Hal", new ItemStack(Material.CARVED_PUMPKIN, 2));
	// With a target only one of the two held pumpkins goes onto Ida's head, leaving 1 in Hal's
	// hand, and Ida is told who changed it.
	out = run("as Hal /cmi hat Ida");
	assertTrue(out.contains("[Ida] Your hat was changed by Hal!"), all(out));
	assertEquals(Material.CARVED_PUMPKIN, server.sync(() -> player("Ida").getInventory().getHelmet().getType()));
	assertEquals(1, hand("Hal").getAmount(), "one item of the stack is used");

	// Ida joined without op, so the same command is refused for her.
	assertTrue(lines(run("as Ida /cmi hat"), "[Ida] You don't have permission").length() > 0);
    }

    @Test
    void headGivesPlayerHeads() {
	run("join Hed");
	// The arguments are the head's owner, the receiver and the amount: three Notch heads go to
	// Hed, and the skull meta names Notch as owner.
	List<String> out = run("cmi head Notch Hed 3");
	assertTrue(out.contains("[console] Notch head created!"), all(out));
	assertTrue(out.contains("[Hed] You got Notch head from CONSOLE!"));
	ItemStack head = hand("Hed");
	assertEquals(Material.PLAYER_HEAD, head.getType());
	assertEquals(3, head.getAmount());
	assertEquals("Notch", ((SkullMeta) head.getItemMeta()).getOwningPlayer().getName());
	run("join Hex");
	assertTrue(lines(run("as Hex /cmi head Notch"), "[Hex] You don't have permission").length() > 0);
    }

    @Test
    void moreFillsTheStack() {
	run("join Mo");
	hold("Mo", new ItemStack(Material.COBBLESTONE, 5));
	// Filling tops the held 5 cobblestone up to the stack size of 64.
	List<String> out = run("cmi more Mo");
	assertTrue(out.contains("[console] Filled stack to 64 for Mo."), all(out));
	assertEquals(64, hand("Mo").getAmount());
	// With -clone a second full stack is added instead of the held one changing, so the count over
	// the whole inventory reaches 64 + 64 = 128.
	run("cmi more Mo -clone");
	assertEquals(128, count("Mo", Material.COBBLESTONE));
	hold("Mo", null);
	// With the hand emptied there is nothing to fill.
	assertTrue(run("cmi more Mo").contains("[console] You need to hold an item in your hand!"));
    }

    @Test
    void itemnameRenamesAndRemoves() {
	run("join Nia");
	hold("Nia", new ItemStack(Material.STICK));
	// -p: picks the target player, so the console can rename what Nia holds; the rest is the new
	// name, whose colour code the check strips.
	List<String> out = run("cmi itemname -p:Nia &cMagic Wand");
	assertTrue(out.contains("[console] You have renamed item to Magic Wand for Nia."), all(out));
	assertEquals("Magic Wand", hand("Nia").getItemMeta().getDisplayName().replaceAll("\u00a7.", ""));
	// The single word remove clears the display name rather than becoming the name.
	out = run("cmi itemname -p:Nia remove");
	assertTrue(out.contains("[console] Item name was removed for Nia."), all(out));
	assertFalse(hand("Nia").getItemMeta().hasDisplayName());
	hold("Nia", null);
	assertTrue(lines(run("cmi itemname -p:Nia Wand"), "Not holding any item").length() > 0);
    }

    @Test
    void itemloreSetsInsertsAndRemovesLines() {
	op("Lou");
	hold("Lou", new ItemStack(Material.BOOK));
	assertTrue(run("as Lou /cmi itemlore First").contains("[Lou] You have changed lore line (1) to 'First' for Lou."));
	assertTrue(run("as Lou /cmi itemlore 3 Third").contains("[Lou] You have changed lore line (3) to 'Third' for Lou."));
	assertEquals(List.of("First", "", "Third"), hand("Lou").getItemMeta().getLore());
	assertTrue(run("as Lou /cmi itemlore 1 insert").contains("[Lou] Item lore line 1 was inserted for Lou."));
	assertTrue(run("as Lou /cmi itemlore 2 remove").contains("[Lou] Item lore line 2 was removed for Lou."));
	assertEquals(List.of("", "", "Third"), hand("Lou").getItemMeta().getLore());
	// Removing past the end is refused with the current line count.
	assertTrue(run("as Lou /cmi itemlore 9 remove").contains("[Lou] There is only 3 lines of lore."));
	hold("Lou", new ItemStack(Material.BOOK));
	// On a fresh book, remove is read as the action and not as text, so it reports 0 lines and
	// writes nothing.
	assertTrue(run("as Lou /cmi itemlore remove").contains("[Lou] There is only 0 lines of lore."));
	assertFalse(hand("Lou").getItemMeta().hasLore(), "the word is not written as lore");
	hold("Lou", null);
	assertTrue(run("as Lou /cmi itemlore Text").contains("[Lou] Not holding any item in hand."));
    }

    @Test
    void itemcmdataSetsAddsAndDeletesModelData() {
	op("Cam");
	hold("Cam", new ItemStack(Material.PAPER));
	// Set takes a comma list in which numbers become floats, true a flag and quoted text a string;
	// the reply shows strings in double quotes.
	assertTrue(run("as Cam /cmi itemcmdata set 5,true,'red'").contains("[Cam] Set new model data to: 5,true,\"red\""));
	// Add puts the new number after the existing 5 and keeps the flag and the string.
	assertTrue(run("as Cam /cmi itemcmdata add 7").contains("[Cam] Current model data: 5,7,true,\"red\""));
	// Deleting 5 leaves only the float 7, which the component read confirms.
	assertTrue(run("as Cam /cmi itemcmdata delete 5").contains("[Cam] Removed model data: 5"));
	assertEquals(List.of(7f), hand("Cam").getItemMeta().getCustomModelDataComponent().getFloats());
	assertTrue(run("as Cam /cmi itemcmdata").contains("[Cam] Current model data: 7,true,\"red\""));
	// Set with no values is refused with the numbers message.
	assertTrue(run("as Cam /cmi itemcmdata set").contains("[Cam] Please use numbers!"));
	hold("Cam", null);
	assertTrue(run("as Cam /cmi itemcmdata add 7").contains("[Cam] Doesn't contain any model data"), "an empty hand takes no model data");
    }

    @Test
    void iteminfoShowsTheHeldItem() {
	run("join Ivo");
	// The :100 after the item name is damage, so the sword shows 1561 - 100 = 1461 durability
	// left.
	run("cmi give Ivo diamond_sword:100 1 n Blade e sharpness:2");
	List<String> out = run("cmi iteminfo Ivo");
	assertTrue(out.contains("[console]  Name: Diamond Sword Material: DIAMOND_SWORD"), all(out));
	assertTrue(out.contains("[console]  Display Name: Blade"));
	assertTrue(out.contains("[console]  Enchants: Sharpness -> 2"));
	assertTrue(out.contains("[console]  Durability: 1461/1561"));
	assertTrue(out.contains("[console]  Max stack size: 1"));
	assertTrue(run("cmi iteminfo Nobody").contains("[console] Can't find player Nobody"));
    }

    @Test
    void unbreakableAndEnchantChangeTheHeldItem() {
	run("join Una");
	hold("Una", new ItemStack(Material.IRON_SWORD));
	// With no flag the held item becomes unbreakable, and false turns it back.
	assertTrue(run("cmi unbreakable Una").contains("[console] You made item unbreakable for Una."));
	assertTrue(hand("Una").getItemMeta().isUnbreakable());
	assertTrue(run("cmi unbreakable Una false").contains("[console] You made item breakable for Una."));
	assertFalse(hand("Una").getItemMeta().isUnbreakable());
	// -o targets the off hand, which is empty here, so the command refuses.
	assertTrue(run("cmi unbreakable Una -o").contains("[console] Not holding any item in hand."), "the off hand is empty");

	List<String> out = run("cmi enchant Una sharpness 3");
	assertTrue(out.contains("[console] Enchanted with Sharpness lvl 3 for Una"), all(out));
	// A second enchant adds to the first instead of replacing it, so sharpness 3 and unbreaking 2
	// are both on the sword.
	run("cmi enchant Una unbreaking 2");
	assertEquals(3, hand("Una").getEnchantmentLevel(Enchantment.SHARPNESS));
	assertEquals(2, hand("Una").getEnchantmentLevel(Enchantment.UNBREAKING));
	assertTrue(run("cmi enchant Una nosuch 3").contains("[console] Incorrect enchant name or id."));
	// clear takes the place of an enchant name and strips every enchantment.
	assertTrue(run("cmi enchant Una clear").contains("[console] Cleared enchantments from item for Una"));
	assertTrue(hand("Una").getEnchantments().isEmpty());
    }

    @Test
    void disableenchantIsRefusedOnThisServerVersion() {
	// On the test server this command only answers with the unsupported-version message.
	assertTrue(run("cmi disableenchant sharpness").contains("[console] The server version doesn't support this feature!"));
    }

    @Test
    void repairAndRepaircostRestoreDurability() {
	run("join Rey");
	// Both given tools carry damage, 100 and 10, so both count as repairable.
	run("cmi give Rey diamond_sword:100");
	run("cmi give Rey iron_pickaxe:10");
	// The cost covers all of Rey's damaged items; after repairing, the same query gives $0.00 and
	// a hand repair finds nothing.
	List<String> out = run("cmi repaircost all Rey");
	assertTrue(out.contains("[console] Repair cost: $13.00"), all(out));
	out = run("cmi repair all Rey");
	assertTrue(out.contains("[console] You have repaired 2 items for Rey."), all(out));
	// The held item is the sword, given first, and its damage is back to 0.
	assertEquals(0, ((Damageable) hand("Rey").getItemMeta()).getDamage());
	assertTrue(run("cmi repaircost all Rey").contains("[console] Repair cost: $0.00"));
	assertTrue(run("cmi repair hand Rey").contains("[console] Nothing to repair"));
    }

    @Test
    void anvilrepaircostSetsAddsAndClears() {
	run("join Ava");
	hold("Ava", new ItemStack(Material.DIAMOND_AXE));
	// set replaces the base anvil cost with 5 and add raises it, 5 + 2 = 7, as read back through
	// Repairable.
	assertTrue(run("cmi anvilrepaircost set 5 Ava").contains("[console] Base repair cost was set to 5 for Ava item in hand."));
	assertTrue(run("cmi anvilrepaircost add 2 Ava").contains("[console] Base repair cost was set to 7 for Ava item in hand."));
	assertEquals(7, ((Repairable) hand("Ava").getItemMeta()).getRepairCost());
	// With the player name first the command answers with the current cost and changes nothing.
	assertTrue(run("cmi anvilrepaircost Ava 0").contains("[console] Current items base repair cost: 7."));
	// clear sets the base cost back to 0.
	run("cmi anvilrepaircost clear Ava");
	assertEquals(0, ((Repairable) hand("Ava").getItemMeta()).getRepairCost());
	hold("Ava", null);
	// With an empty hand only the presence of some console reply is checked.
	assertTrue(lines(run("cmi anvilrepaircost set 5 Ava"), "[console]").length() > 0);
    }

    @Test
    void trimSetsTrimDirectlyAndFromTheWindow() {
	op("Tia");
	hold("Tia", new ItemStack(Material.DIAMOND_CHESTPLATE));
	// The trim material, then the pattern, are set straight onto the held chestplate.
	run("as Tia /cmi trim gold bolt");
	ArmorMeta meta = (ArmorMeta) hand("Tia").getItemMeta();
	assertEquals(TrimMaterial.GOLD, meta.getTrim().getMaterial());
	assertEquals(TrimPattern.BOLT, meta.getTrim().getPattern());

	// Without arguments a window opens whose slot 10 shows an iron ingot; clicking it sets the
	// trim material to iron on the item in hand.
	List<String> out = run("as Tia /cmi trim");
	assertTrue(out.contains("[Tia] [window] Modify trim on armor"), all(out));
	assertTrue(out.contains("[Tia] [slot 10] IRON_INGOT x1"));
	run("click Tia 10");
	assertEquals(TrimMaterial.IRON, ((ArmorMeta) hand("Tia").getItemMeta()).getTrim().getMaterial());
	run("close Tia");
	// clear removes the whole trim, so getTrim returns null.
	run("as Tia /cmi trim clear");
	assertNull(((ArmorMeta) hand("Tia").getItemMeta()).getTrim());

	hold("Tia", new ItemStack(Material.STICK));
	// A stick cannot take a trim and is answered with the hold-an-item message.
	assertTrue(run("as Tia /cmi trim gold bolt").contains("[Tia] You need to hold an item in your hand!"));
    }

    @Test
    void disposeThrowsAwayWhatIsPutInItsWindow() {
	op("Dee");
	run("cmi give Dee dirt 5");
	List<String> out = run("as Dee /cmi dispose");
	assertTrue(out.contains("[Dee] [window] Place all items you don't need"), all(out));
	// Shift-clicking the dirt's slot in the player's part of the window moves the stack of 5 into
	// the window's slot 0.
	out = run("click Dee 63 shift");
	assertTrue(out.contains("[Dee] [slot 0] DIRT x5"), all(out));
	run("close Dee");
	// After the window closes the dirt is not returned to the inventory.
	assertEquals(0, count("Dee", Material.DIRT));
	assertTrue(run("cmi dispose Nobody").contains("[console] Can't find player Nobody"));
    }

    @Test
    void attachcommandStoresCommandsOnTheItem() {
	op("Ace");
	hold("Ace", new ItemStack(Material.BLAZE_ROD));
	assertTrue(run("as Ace /cmi attachcommand").contains("[Ace]  There is no comamnds attached to this item"));
	// Commands are separated by ;; and listed back in order, numbered from 1.
	run("as Ace /cmi attachcommand say hi;;say bye");
	List<String> out = run("as Ace /cmi attachcommand");
	assertTrue(out.contains("[Ace]  1. say hi"), all(out));
	assertTrue(out.contains("[Ace]  2. say bye"));
	hold("Ace", null);
	assertTrue(run("as Ace /cmi attachcommand say hi").contains("[Ace] You need to hold an item in your hand!"));
    }

    @Test
    void armoreffectStoresEffectsAndItemnbtShowsThem() {
	op("Arm");
	hold("Arm", new ItemStack(Material.IRON_BOOTS));
	// A plain pair of boots has no NBT to show.
	assertTrue(run("as Arm /cmi itemnbt").contains("[Arm] Item does not contain any NBT data"));
	// Each effect is name:level with an optional further flag; they are stored on the boots and
	// listed back with capitalised names.
	run("as Arm /cmi armoreffect speed:2 jump_boost:1:v");
	List<String> out = run("as Arm /cmi armoreffect");
	assertTrue(lines(out, "Speed:2").length() > 0, all(out));
	assertTrue(lines(out, "Jump_Boost:1:v").length() > 0);
	// Once effects are stored, the NBT view shows them under a cmiarmoreffects list tag.
	out = run("as Arm /cmi itemnbt");
	assertTrue(out.contains("[Arm] cmiarmoreffects (List)"), all(out));
	hold("Arm", null);
	assertTrue(run("as Arm /cmi armoreffect speed:1").contains("[Arm] You need to hold an item in your hand!"));
    }

    @Test
    void bookChangesTitleAndAuthor() {
	op("Bea");
	run("cmi give Bea written_book");
	// The first word picks the action and the rest, spaces included, becomes the new title or
	// author.
	List<String> out = run("as Bea /cmi book Title My Story");
	assertTrue(out.contains("[Bea] Title changed to: My Story"), all(out));
	out = run("as Bea /cmi book Author Someone Else");
	assertTrue(out.contains("[Bea] Author changed to: Someone Else"), all(out));
	BookMeta meta = (BookMeta) hand("Bea").getItemMeta();
	assertEquals("My Story", meta.getTitle());
	assertEquals("Someone Else", meta.getAuthor());
	// An unknown action word is refused.
	assertTrue(run("as Bea /cmi book Fly away").contains("[Bea] Incorrect action name."));
	run("cmi give Bea dirt");
	// The written book was given first and is held; selecting hotbar slot 1, where the dirt went,
	// makes the hand hold dirt.
	run("slot Bea 1");
	assertTrue(run("as Bea /cmi book Title X").contains("[Bea] Item is not written book."));
    }
    @Test
    void uncondenseTurnsBlocksIntoTheirParts() {
	run("join Uri");
	// Each iron block unpacks into 9 ingots, so 3 blocks give 27; dirt has no packing recipe and
	// is kept.
	run("cmi give Uri iron_block 3");
	run("cmi give Uri dirt 5");
	List<String> out = run("cmi uncondense Uri");
	assertTrue(out.contains("[console] Converted 3 blocks into 27 items"), all(out));
	assertEquals(0, count("Uri", Material.IRON_BLOCK));
	assertEquals(27, count("Uri", Material.IRON_INGOT));
	assertEquals(5, count("Uri", Material.DIRT), "what no recipe packs stays");
	// A second run unpacks the 27 ingots into 27 × 9 = 243 nuggets; nuggets unpack no further, so
	// a third run finds nothing.
	assertTrue(run("cmi uncondense Uri").contains("[console] Converted 27 blocks into 243 items"), "ingots go on into nuggets");
	assertEquals(243, count("Uri", Material.IRON_NUGGET));
	assertTrue(run("cmi uncondense Uri").contains("[console] There is nothing in your inventory that can be uncondensed."));
    }

    @Test
    void recipeShowsHowAnItemIsMade() {
	op("Rex");
	// The recipe window shows the ingredient at slot 10 and the result at slot 24.
	List<String> out = run("as Rex /cmi recipe iron_block");
	assertTrue(out.contains("[Rex] [window] Shaped 1/1"), all(out));
	assertTrue(out.contains("[Rex] [slot 10] IRON_INGOT x1"));
	assertTrue(out.contains("[Rex] [slot 24] IRON_BLOCK x1"));
	run("close Rex");
	hold("Rex", new ItemStack(Material.BEDROCK));
	// Bedrock has no recipe to show.
	assertTrue(run("as Rex /cmi recipe").contains("[Rex] Cant find any recipes for this item"));
    }

    /** Crafts once in a workbench with the items on grid places 1, 2 ...; the result goes to the inventory. */
    private static void craft(String name, ItemStack... grid) {
	// The workbench is opened and filled inside sync; grid places start at 1 because place 0 of a
	// workbench holds the result.
	server.sync(() -> {
	    player(name).openWorkbench(null, true);
	    for (int i = 0; i < grid.length; i++)
		player(name).getOpenInventory().getTopInventory().setItem(i + 1, grid[i]);
	    return null;
	});
	run("click " + name + " 1");
	run("click " + name + " 1");
	// A shift-click on result place 0 moves the crafted item into the inventory.
	run("click " + name + " 0 shift");
	run("close " + name);
    }

    @Test
    void customrecipeMakesARecipeThatCraftsAndIsKept() {
	op("Cora");
	run("cmi give Cora dirt 2");
	run("cmi give Cora diamond 1");
	List<String> out = run("as Cora /cmi customrecipe shapeless");
	assertTrue(out.contains("[Cora] [window] Add new recipe (Shapeless)"), all(out));
	// The clicks move one dirt each into grid places 10 and 11 and the diamond into result place
	// 24, then 36 saves; the later craft of two dirt into one diamond matches this layout.
	run("click Cora 72");
	run("click Cora 10 right");
	run("click Cora 11 right");
	run("click Cora 73");
	run("click Cora 24");
	out = run("click Cora 36");
	assertTrue(out.contains("[Cora] [window] Custom recipes (1/1)"), all(out));
	assertTrue(out.contains("[Cora] [slot 0] DIAMOND x1"));
	// Saving hands the placed items back, so both dirt return to the inventory.
	assertEquals(2, count("Cora", Material.DIRT), "the items placed come back");

	// After the restart the kept recipe is listed with -c and still crafts: two dirt on the grid
	// yield one more diamond than before.
	restart();
	op("Cora");
	out = run("as Cora /cmi recipe -c");
	assertTrue(out.contains("[Cora] [window] Shapeless 1/1"), all(out));
	assertTrue(out.contains("[Cora] [slot 24] DIAMOND x1"));
	run("close Cora");
	int before = count("Cora", Material.DIAMOND);
	craft("Cora", new ItemStack(Material.DIRT), new ItemStack(Material.DIRT));
	assertEquals(before + 1, count("Cora", Material.DIAMOND), "the kept recipe crafts");

	// Custom recipes are removed by r plus their number; r7 does not exist.
	out = run("as Cora /cmi customrecipe remove r1");
	assertTrue(lines(out, "Recipe removed: 1").length() > 0, all(out));
	assertTrue(run("as Cora /cmi customrecipe remove r7").contains("[Cora] There is no custom recipe by this id"));
    }
    @Test
    void getbookGivesACustomTextAsABook() {
	op("Gab");
	// Without a name the command lists the available books, among them rules.
	assertTrue(lines(run("as Gab /cmi getbook"), "[Gab] Books: ").contains("rules"));
	run("cmi getbook rules Gab");
	ItemStack book = hand("Gab");
	assertEquals(Material.WRITTEN_BOOK, book.getType());
	BookMeta meta = (BookMeta) book.getItemMeta();
	assertEquals("rules", meta.getTitle().replaceAll("\u00a7.", ""));
	// The custom text becomes the book's pages, and page 1 carries its heading.
	assertTrue(meta.getPage(1).contains("Server rules"), meta.getPage(1));
	assertTrue(run("cmi getbook nosuch Gab").contains("[console] Cant find custom text by this name"));
    }

    @Test
    void openbookShowsACustomTextOrTheHeldBook() {
	op("Obi");
	// Opening shows the book on the player's screen, printed as a [book] title line followed by
	// [page] lines.
	List<String> out = run("cmi openbook rules Obi");
	assertTrue(out.contains("[Obi] [book] rules"), all(out));
	assertTrue(lines(out, "[Obi] [page 1] Server rules").contains("Be kind"), all(out));
	// A name with the .txt ending finds the same text.
	assertTrue(run("as Obi /cmi openbook rules.txt").contains("[Obi] [book] rules"));
	assertTrue(run("cmi openbook nosuch Obi").contains("[console] Cant find custom text by this name"));
    }

    @Test
    void mobheadGivesHeadsOfMobs() {
	op("Moby");
	// A mob with its own head block gets that block.
	List<String> out = run("cmi mobhead zombie Moby");
	assertTrue(out.contains("[Moby] Got Zombie mob head"), all(out));
	assertEquals(1, count("Moby", Material.ZOMBIE_HEAD));
	run("cmi mobhead cow Moby -s");
	assertEquals(1, count("Moby", Material.PLAYER_HEAD), "a mob without a head block gets a named player head");
	assertTrue(run("cmi mobhead dragonfly Moby").contains("[console] Can't determine mob type from dragonfly variable"));
	// With no mob named a paged window of heads opens, starting with Allay.
	out = run("as Moby /cmi mobhead");
	assertTrue(lines(out, "[Moby] [window] 1/").length() > 0, all(out));
	assertTrue(out.contains("[Moby] [slot 0] PLAYER_HEAD x1 Allay Head"), all(out));
	run("close Moby");
    }

    @Test
    void scavengeTakesAnItemApart() throws Exception {
	// The scavenge settings are written first with no cost, no chance of breaking or failing and a
	// 100% chance of ingredients back, so the outcome is fixed.
	java.io.File settings = new java.io.File(dir, "plugins/CMI/Settings/Scavenge.yml");
	settings.getParentFile().mkdirs();
	java.nio.file.Files.writeString(settings.toPath(), "Cost:\n  Base: 0.0\n  PerEnchantLevel: 0.0\nChances:\n  ItemBreak: 0.0\n  DurabilityBreak: 0.0\n"
	    + "  IngredientReturn: 100.0\n  EnchantFail: 0.0\n  EnchantLevelLower: 0.0\n");
	op("Sam");
	run("cmi give Sam diamond_sword 1 e sharpness:2");
	List<String> out = run("as Sam /cmi scavenge");
	assertTrue(out.contains("[Sam] [window] Scavenger"), all(out));
	// Shift-clicking the held sword at slot 54 moves it into the window.
	run("click Sam 54 shift");
	// The first click on 15 shows the chances and asks for confirmation; the second carries out
	// the scavenge.
	out = run("click Sam 15");
	assertTrue(out.contains("[Sam] Item break chance: 0.0%"), all(out));
	assertTrue(out.contains("[Sam] Ingredient return chance: 100.0%"));
	assertTrue(lines(out, "[Sam] Confirm scavenge.").length() > 0);
	out = run("click Sam 15");
	// A diamond sword is made of 2 diamonds and 1 stick, all returned at 100%, and its sharpness
	// comes back on an enchanted book.
	assertTrue(out.contains("[Sam] You got Diamond-2, Stick-1"), all(out));
	run("close Sam");
	assertEquals(0, count("Sam", Material.DIAMOND_SWORD));
	assertEquals(2, count("Sam", Material.DIAMOND));
	assertEquals(1, count("Sam", Material.ENCHANTED_BOOK), "the enchantment comes back on a book");

	op("Sid");
	run("cmi give Sid bedrock");
	run("as Sid /cmi scavenge");
	run("click Sid 54 shift");
	// Bedrock cannot be taken apart, so it is refused, and closing the window returns it.
	assertTrue(run("click Sid 15").contains("[Sid] Can't scavenge"));
	run("close Sid");
	assertEquals(1, count("Sid", Material.BEDROCK), "what is left in the window comes back");
	assertTrue(run("cmi scavenge Nobody").contains("[console] Can't find player Nobody"));
    }
    @Test
    void itemframeAnswersForTheFrameLookedAt() {
	op("Fay");
	assertTrue(lines(run("summon ITEM_FRAME 0.5 65 3"), "[console] Summoned new item_frame").length() > 0);
	// Each option toggles the frame in Fay's view: fixed starts off and turns on, visible starts
	// on and turns off.
	assertTrue(run("as Fay /cmi itemframe fixed").contains("[Fay] Enabled"));
	assertTrue(run("as Fay /cmi itemframe visible").contains("[Fay] Disabled"));
	// The frame is found among entities within 5 blocks so its state can be read directly.
	org.bukkit.entity.ItemFrame frame = server.sync(() -> (org.bukkit.entity.ItemFrame) player("Fay").getNearbyEntities(5, 5, 5).stream()
	    .filter(e -> e instanceof org.bukkit.entity.ItemFrame).findFirst().get());
	assertTrue(frame.isFixed());
	assertFalse(frame.isVisible());
	assertTrue(run("as Fay /cmi itemframe fixed").contains("[Fay] Disabled"), "a second use turns it off");
	assertFalse(frame.isFixed());
	assertTrue(lines(run("as Fay /cmi itemframe bogus"), "[Fay] Usage: /cmi itemframe").length() > 0);
	// Standing at 0.5 64 10 leaves no frame in view, so the command falls back to usage.
	run("move Fay 0.5 64 10");
	assertTrue(lines(run("as Fay /cmi itemframe fixed"), "[Fay] Usage: /cmi itemframe").length() > 0, "no frame in sight");
	// The console has no view, so it is refused.
	assertTrue(run("cmi itemframe fixed").contains("[console] You can only use this in game!"));
    }
}
