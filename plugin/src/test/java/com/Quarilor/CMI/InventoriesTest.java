/*
 * Checks the inventory-related commands end to end on the running server. The areas are other
 * players' inventories and ender chests, numbered inventory saves, work station and trade windows,
 * the clickable pickers and options, saved items, and chests opened silently or from a scan.
 * Windows are checked through printed lines of the form "[window] title" and "[slot n] TYPE xN".
 * Clicks go through the click command, whose output shows the slot that changed. Items are added
 * and counted inside server.sync, and the tests that call restart() check that saves and picked
 * colours are read back from disk.
 */
package com.Quarilor.CMI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * Inventories, ender chests, saved inventories, work station windows, pickers and options.
 */
class InventoriesTest extends ServerTest {

    /** A joined operator. */
    private static void op(String name) {
	run("join " + name);
	run("op " + name);
    }

    private static void give(String name, Material type, int amount) {
	// addItem fills the first free slots, so in a fresh inventory the first give lands in slot 0
	// and a second type in slot 1. The window checks rely on that order.
	server.sync(() -> player(name).getInventory().addItem(new ItemStack(type, amount)));
    }

    private static int count(String name, Material type) {
	return server.sync(() -> {
	    int n = 0;
	    // Adds the amounts of every stack of the type over all slots that getContents returns, so
	    // split stacks count in full. Empty slots are null and are skipped.
	    for (ItemStack one : player(name).getInventory().getContents())
		if (one != null && one.getType() == type)
		    n += one.getAmount();
	    return n;
	});
    }

    @Test
    void invShowsAnotherPlayersInventory() {
	op("Ivy");
	run("join Ned");
	give("Ned", Material.DIAMOND, 5);
	give("Ned", Material.STONE, 3);
	List<String> out = run("as Ivy /cmi inv Ned");
	assertTrue(out.contains("[Ivy] [window] Player"), all(out));
	assertTrue(out.contains("[Ivy] [slot 0] DIAMOND x5"));
	assertTrue(out.contains("[Ivy] [slot 1] STONE x3"));
	assertTrue(out.contains("[Ivy] You are editing Ned inventory."));
	run("close Ivy");
	// Naming yourself is refused, even for an operator.
	assertTrue(run("as Ivy /cmi inv Ivy").contains("[Ivy] You can't open your own inventory this way"));
    }

    @Test
    void enderOpensAChestForTheViewer() {
	run("join Eda");
	run("join Eli");
	server.sync(() -> player("Eda").getEnderChest().addItem(new ItemStack(Material.EMERALD, 2), new ItemStack(Material.GOLD_INGOT, 1)));
	// Eli is named second as the viewer, so the window opens for Eli while the console gets the
	// confirmation about Eda.
	List<String> out = run("cmi ender Eda Eli");
	assertTrue(out.contains("[Eli] [window] Ender Chest"), all(out));
	assertTrue(out.contains("[Eli] [slot 0] EMERALD x2"));
	assertTrue(out.contains("[console] You are editing Eda enderchest."));
	assertTrue(run("cmi ender Nobody Eli").contains("[console] Can't find player Nobody"));
    }

    @Test
    void clearEmptiesTheInventoryAndTellsBoth() {
	run("join Cal");
	give("Cal", Material.DIAMOND, 5);
	// A helmet is set so the later check shows that armour slots are cleared too.
	server.sync(() -> player("Cal").getInventory().setHelmet(new ItemStack(Material.IRON_HELMET)));
	List<String> out = run("cmi clear Cal");
	assertTrue(out.contains("[console] You have cleared Cal inventory (Online)."), all(out));
	assertTrue(out.contains("[Cal] Your inventory was cleared by CONSOLE."));
	assertEquals(0, count("Cal", Material.DIAMOND));
	// A cleared slot may read as null or as an air stack, so either counts as empty.
	assertTrue(server.sync(() -> player("Cal").getInventory().getHelmet() == null || player("Cal").getInventory().getHelmet().getType().isAir()));
	assertTrue(run("cmi clear Nobody").contains("[console] Can't find player Nobody"));
    }

    @Test
    void clearenderEmptiesTheEnderChest() {
	run("join Cid");
	server.sync(() -> player("Cid").getEnderChest().addItem(new ItemStack(Material.EMERALD, 2), new ItemStack(Material.DIAMOND, 1)));
	List<String> out = run("cmi clearender Cid");
	assertTrue(out.contains("[console] You have cleared Cid ender chest (Online)."), all(out));
	assertTrue(out.contains("[Cid] Your ender chest was cleared by CONSOLE."));
	assertTrue(server.sync(() -> player("Cid").getEnderChest().isEmpty()));
	assertTrue(run("cmi clearender Nobody").contains("[console] Can't find player Nobody"));
    }

    @Test
    void invsaveStoresNumberedInventoriesThatSurviveARestart() {
	op("Sia");
	give("Sia", Material.DIAMOND, 5);
	// The console's save of Sia gets id 1. Sia's own save then becomes id 2 and also prints her
	// list.
	List<String> out = run("cmi invsave Sia");
	assertTrue(lines(out, "[console] Inventory saved under id 1 ").length() > 0, all(out));
	give("Sia", Material.STONE, 3);
	out = run("as Sia /cmi invsave");
	assertTrue(lines(out, "[Sia] Inventory saved under id 2 ").length() > 0, all(out));
	assertTrue(lines(out, "[Sia] Saved inventories of Sia:").length() > 0, "a player gets the list after saving");
	assertTrue(run("cmi invsave Nobody").contains("[console] Can't find player Nobody"));

	restart();
	run("join Sia");
	out = run("as Sia /cmi invlist");
	assertTrue(out.contains("[Sia] Saved inventories of Sia:"), all(out));
	// Save 1 held one diamond stack and save 2 held diamonds and stone, so "(1 items)" and "(2
	// items)" count stacks, not item amounts.
	assertTrue(lines(out, "[Sia] 1. ").endsWith("(1 items)\n"), all(out));
	assertTrue(lines(out, "[Sia] 2. ").endsWith("(2 items)\n"));
    }

    @Test
    void invlistNamesEverySaveOrNone() {
	op("Lou");
	assertTrue(run("as Lou /cmi invlist").contains("[Lou] Lou has no saved inventories"));
	run("cmi invsave Lou");
	run("cmi invsave Lou");
	List<String> out = run("as Lou /cmi invlist Lou");
	assertTrue(lines(out, "[Lou] 1. ").length() > 0 && lines(out, "[Lou] 2. ").length() > 0, all(out));
	// invlist only works for a player, even when a name is given.
	assertTrue(run("cmi invlist Lou").contains("[console] You can only use this in game!"));
    }

    @Test
    void invloadPutsASaveOntoAnotherPlayer() {
	run("join Ola");
	run("join Ben");
	give("Ola", Material.DIAMOND, 5);
	give("Ola", Material.STONE, 3);
	run("cmi invsave Ola");
	// "last" picks the newest save, here id 1, the only one.
	List<String> out = run("cmi invload Ola Ben last");
	assertTrue(out.contains("[console] Saved inventory 1 of Ola loaded for Ben"), all(out));
	assertEquals(5, count("Ben", Material.DIAMOND));
	assertEquals(3, count("Ben", Material.STONE));
	assertTrue(run("cmi invload Ola Ben 7").contains("[console] There is no saved inventory with this id"));
	// Leaving out the id gives the numbers message.
	assertTrue(run("cmi invload Ola Ben").contains("[console] Please use numbers!"));
    }

    @Test
    void invcheckPreviewsAndEditsASave() {
	op("Kat");
	give("Kat", Material.DIAMOND, 5);
	give("Kat", Material.STONE, 3);
	run("cmi invsave Kat");
	List<String> out = run("as Kat /cmi invcheck 1");
	assertTrue(out.contains("[Kat] [window] Kat inventory 1"), all(out));
	assertTrue(out.contains("[Kat] [slot 0] DIAMOND x5"));
	assertTrue(out.contains("[Kat] [slot 1] STONE x3"));
	// The click prints no slot line, because nothing moves in a preview.
	assertFalse(lines(run("click Kat 0"), "[slot 0]").length() > 0, "nothing moves in a preview");
	run("close Kat");

	// -e opens the same save for editing.
	run("as Kat /cmi invcheck Kat 1 -e");
	// The click on 0 picks up the diamonds, and the click on 20 puts them down in slot 20.
	run("click Kat 0");
	assertTrue(run("click Kat 20").contains("[Kat] [slot 20] DIAMOND x5"));
	// Closing the window writes the moved diamonds back into save 1.
	assertTrue(run("close Kat").contains("[Kat] Saved inventory 1 of Kat changed"));
	out = run("as Kat /cmi invcheck 1");
	assertTrue(out.contains("[Kat] [slot 20] DIAMOND x5"), all(out));
	assertFalse(out.contains("[Kat] [slot 0] DIAMOND x5"));
	run("close Kat");
	assertTrue(run("as Kat /cmi invcheck 9").contains("[Kat] There is no saved inventory with this id"));
    }

    @Test
    void invremoveDropsOneSaveOrAll() {
	run("join Rae");
	run("cmi invsave Rae");
	run("cmi invsave Rae");
	run("cmi invsave Rae");
	// Ids are not shifted after a removal: id 1 stays gone, so removing it again fails instead of
	// hitting the old id 2.
	assertTrue(run("cmi invremove Rae 1").contains("[console] Saved inventory removed"));
	assertTrue(run("cmi invremove Rae 1").contains("[console] Can't find that saved inventory"));
	// "last" then takes the newest save that is left.
	assertTrue(run("cmi invremove Rae last").contains("[console] Saved inventory removed"));
	run("cmi invremove Rae all");
	// After "all", nothing is left for "last" to find.
	assertTrue(run("cmi invremove Rae last").contains("[console] Can't find that saved inventory"));
	assertTrue(run("cmi invremove Nobody 1").contains("[console] Can't find player Nobody"));
    }

    @Test
    void invremoveallNeedsConfirmationAndSurvivesARestart() {
	run("join Ada");
	run("join Abe");
	run("cmi invsave Ada");
	run("cmi invsave Abe");
	// Without "confirmed" the command only prints its usage.
	assertTrue(lines(run("cmi invremoveall"), "Usage: /cmi invremoveall").length() > 0);
	List<String> out = run("cmi invremoveall confirmed");
	assertTrue(lines(out, "[console] All saved inventories removed (").length() > 0, all(out));
	// The restart shows the removal also reached the files.
	restart();
	op("Ada");
	assertTrue(run("as Ada /cmi invlist").contains("[Ada] Ada has no saved inventories"));
    }

    @Test
    void saveallSavesEveryOnlinePlayer() {
	run("join Sol");
	run("join Sue");
	give("Sue", Material.DIAMOND, 2);
	List<String> out = run("cmi saveall -online");
	assertTrue(lines(out, "[console] Save finished. Saved: ").length() > 0, all(out));
	op("Sol");
	// Sue's single diamond stack shows as "(1 items)" in the save that saveall made.
	assertTrue(lines(run("as Sol /cmi invlist Sue"), "[Sol] 1. ").endsWith("(1 items)\n"));
	// An argument that is not a number gives the numbers message.
	assertTrue(run("cmi saveall x").contains("[console] Please use numbers!"));
    }

    @Test
    void anvilOpensAndGivesItemsBackOnClose() {
	op("Ann");
	give("Ann", Material.DIAMOND, 5);
	List<String> out = run("as Ann /cmi anvil");
	assertTrue(out.contains("[Ann] You have opened anvil for Ann."), all(out));
	assertTrue(out.contains("[Ann] [window] Repairing"));
	// In an anvil view the three anvil slots come first, so the player's hotbar starts at raw slot
	// 30, where give put the diamonds. The click on 30 picks them up and the click on 0 puts them
	// into the anvil.
	run("click Ann 30");
	assertTrue(run("click Ann 0").contains("[Ann] [slot 0] DIAMOND x5"));
	// With the diamonds in the anvil, none are left in Ann's own inventory.
	assertEquals(0, count("Ann", Material.DIAMOND));
	run("close Ann");
	assertEquals(5, count("Ann", Material.DIAMOND), "the anvil gives its items back");
	assertTrue(run("cmi anvil Nobody").contains("[console] Can't find player Nobody"));
    }

    @Test
    void workStationsOpenTheirWindows() {
	run("join Wes");
	// Each pair is a command name and the window title it must open.
	String[][] stations = { { "workbench", "Crafting" }, { "loom", "Loom" }, { "grindstone", "Repair & Disenchant" },
	    { "cartographytable", "Cartography Table" }, { "smithingtable", "Upgrade Gear" } };
	for (String[] one : stations) {
	    List<String> out = run("cmi " + one[0] + " Wes");
	    assertTrue(out.contains("[Wes] [window] " + one[1]), one[0] + "\n" + all(out));
	    assertTrue(lines(out, "[console] You have opened ").length() > 0, one[0]);
	    assertTrue(lines(out, "[Wes] CONSOLE opened ").length() > 0, one[0]);
	    // The title is also read from the open view itself, not only from the printed line.
	    assertEquals(one[1], server.sync(() -> player("Wes").getOpenInventory().getTitle()));
	}
	// With -s no "opened" message is printed to anyone.
	assertTrue(lines(run("cmi loom Wes -s"), "opened").isEmpty(), "-s opens silently");
	// Wes is not an operator, so opening a window for himself is refused.
	assertTrue(run("as Wes /cmi workbench").contains("[Wes] You don't have permission!"));
	assertTrue(run("cmi grindstone Nobody").contains("[console] Can't find player Nobody"));
    }

    @Test
    void merchantOpensATradeWindow() {
	op("Mel");
	run("join Max");
	List<String> out = run("cmi merchant armorer Max 2");
	assertTrue(out.contains("[console] You have opened armorer trade for Max."), all(out));
	assertTrue(out.contains("[Max] CONSOLE opened armorer trade for you."));
	assertTrue(out.contains("[Max] [window] Armorer"));
	// Without a target name the window opens for the sender.
	assertTrue(run("as Mel /cmi merchant librarian").contains("[Mel] [window] Librarian"));
	assertTrue(run("as Mel /cmi merchant bogus").contains("[Mel] Incorrect profession."));
    }

    @Test
    void colorsListsTheCodes() {
	run("join Col");
	List<String> out = run("cmi colors Col");
	assertTrue(lines(out, "[Col]      &0  &1  &2").length() > 0, all(out));
	assertTrue(lines(out, "&l - Bold").length() > 0);
	assertTrue(run("cmi colors Nobody").contains("[console] Can't find player Nobody"));
    }

    @Test
    void optionsToggleWithAClick() {
	op("Opa");
	List<String> out = run("as Opa /cmi options");
	assertTrue(out.contains("[Opa] [window] Opa"), all(out));
	// Each click on slot 8 flips the wool between green and red, so two clicks bring it back to
	// green.
	assertTrue(out.contains("[Opa] [slot 8] GREEN_WOOL x1 Accept private messages"));
	assertTrue(run("click Opa 8").contains("[Opa] [slot 8] RED_WOOL x1 Accept private messages"));
	assertTrue(run("click Opa 8").contains("[Opa] [slot 8] GREEN_WOOL x1 Accept private messages"));
	assertTrue(run("cmi options Nobody").contains("[console] Can't find player Nobody"));
    }

    @Test
    void emojipickerShowsTheEmojis() {
	op("Emi");
	List<String> out = run("as Emi /cmi emojipicker");
	assertTrue(lines(out, "\u2764").length() > 0 && lines(out, "\u2605").length() > 0, all(out));
	assertTrue(run("cmi emojipicker").contains("[console] You can only use this in game!"));
    }

    @Test
    void colorpickerShowsAColourOrThePalette() {
	op("Cy");
	assertTrue(lines(run("as Cy /cmi colorpicker ff0000"), "[Cy] \u2b1b").length() > 0);
	assertTrue(lines(run("as Cy /cmi colorpicker navy"), "[Cy] \u2b1b").length() > 0);
	// A bare number is taken as a palette page, here page 3 of 11.
	List<String> out = run("as Cy /cmi colorpicker 3");
	assertTrue(lines(out, "Page 3 of 11").length() > 0, all(out));
	// A word that is neither a colour name nor a hex value prints the usage.
	assertTrue(lines(run("as Cy /cmi colorpicker zzzz"), "Usage: /cmi colorpicker").length() > 0);
    }

    @Test
    void chatcolorPicksAColourThatSurvivesARestart() {
	op("Chl");
	List<String> out = run("as Chl /cmi chatcolor");
	assertTrue(out.contains("[Chl] [window] Chl"), all(out));
	assertTrue(out.contains("[Chl] [slot 4] LEATHER_CHESTPLATE x1 Reset"));
	assertTrue(out.contains("[Chl] [slot 10] LEATHER_CHESTPLATE x1 Dark blue"));
	// Clicking slot 10, "Dark blue", tints the reset button with 0x0000AA.
	run("click Chl 10");
	assertEquals(0x0000AA, (int) server.sync(() -> resetTint("Chl")), "the reset button shows the picked colour");
	run("close Chl");
	assertTrue(run("cmi chatcolor Chl").contains("[console] You can only use this in game!"));

	// After the restart the window must show the same tint, so the pick was saved.
	restart();
	op("Chl");
	run("as Chl /cmi chatcolor");
	assertEquals(0x0000AA, (int) server.sync(() -> resetTint("Chl")));
	run("click Chl 4");
	// Reset brings the tint back to 0xFFFFFF.
	assertEquals(0xFFFFFF, (int) server.sync(() -> resetTint("Chl")), "reset takes the colour away");
	run("close Chl");
    }

    /** The dye of the reset button (slot 4) of the open chat colour window. */
    private static int resetTint(String name) {
	// Reads from the open view's top inventory, so the window must still be open. The cast fails
	// if slot 4 holds no leather armour.
	ItemStack item = player(name).getOpenInventory().getTopInventory().getItem(4);
	return ((org.bukkit.inventory.meta.LeatherArmorMeta) item.getItemMeta()).getColor().asRGB();
    }

    @Test
    void particlepickerMarksThePickedParticle() {
	op("Pip");
	List<String> out = run("as Pip /cmi particlepicker flame");
	assertTrue(out.contains("[Pip] [window] Pick particle"), all(out));
	// The picked particle, FLAME, is the one shown with lime dye.
	assertTrue(lines(out, "LIME_DYE x1 > FLAME").length() > 0);
	assertTrue(out.contains("[Pip] [slot 49] PAPER x1 Particle: FLAME"));
	// Clicking slot 1 picks EXPLOSION, whose button then turns lime.
	out = run("click Pip 1");
	assertTrue(lines(out, "[slot 1] LIME_DYE x1 > EXPLOSION").length() > 0, all(out));
	// Slot 49 reports the current pick.
	assertTrue(run("click Pip 49").contains("[Pip] Particle: EXPLOSION"));
	// Slot 53 turns the page, and the next page puts an arrow in slot 45 to go back.
	assertTrue(lines(run("click Pip 53"), "[Pip] [slot 45] ARROW x1").length() > 0, "the next page has a way back");
	run("close Pip");
	assertTrue(run("cmi particlepicker").contains("[console] You can only use this in game!"));
    }

    @Test
    void saveditemsSavesGivesAndRemovesItems() {
	op("Sam");
	run("join Tia");
	give("Sam", Material.DIAMOND, 5);
	assertTrue(run("as Sam /cmi saveditems save gem").contains("[Sam] Saved gem item"));
	assertTrue(run("as Sam /cmi saveditems save gem").contains("[Sam] This name already exists!"));
	// -c files the item under a category. The list window below opens only that category.
	assertTrue(run("as Sam /cmi saveditems save rock -c:stones").contains("[Sam] Saved rock item"));
	List<String> out = run("as Sam /cmi saveditems list -c:stones");
	assertTrue(out.contains("[Sam] [window] Category: stones  1/1"), all(out));
	assertTrue(out.contains("[Sam] [slot 0] DIAMOND x5"));
	run("click Sam 0");
	// Sam held 5 diamonds and the click adds one, so 5 + 1 = 6.
	assertEquals(6, count("Sam", Material.DIAMOND), "a click gives one");
	run("close Sam");

	restart();
	run("join Tia");
	assertTrue(run("cmi saveditems get gem -t:Tia -a:3").contains("[console] Got gem item"));
	// -a:3 sets the amount, so Tia gets 3 diamonds.
	assertEquals(3, count("Tia", Material.DIAMOND));
	assertTrue(run("cmi saveditems give rock -t:Tia").contains("[console] Give rock item"));
	// rock was saved while Sam held 5 diamonds, so giving it adds 5 to Tia's 3, making 8.
	assertEquals(8, count("Tia", Material.DIAMOND));
	assertTrue(run("cmi saveditems remove gem -t:Tia").contains("[console] Removed gem item"));
	// After the removal, gem can no longer be found.
	assertTrue(run("cmi saveditems get gem -t:Tia").contains("[console] Nothing exists by this name!"));
    }

    /** A chest at 5 64 5 holding two emeralds. */
    private static void chest() {
	server.sync(() -> {
	    org.bukkit.block.Block block = Bukkit.getWorlds().get(0).getBlockAt(5, 64, 5);
	    // The block becomes a chest before its state is read, and the two emeralds go into slot 0.
	    block.setType(Material.CHEST);
	    ((org.bukkit.block.Container) block.getState()).getInventory().setItem(0, new ItemStack(Material.EMERALD, 2));
	});
    }

    private static org.bukkit.inventory.Inventory chestInventory() {
	// The chest's inventory is looked up again inside server.sync each time, so each check sees
	// its current viewers and items.
	return server.sync(() -> ((org.bukkit.block.Container) Bukkit.getWorlds().get(0).getBlockAt(5, 64, 5).getState()).getInventory());
    }

    @Test
    void silentchestOpensChestsUnseen() {
	op("Sly");
	chest();
	List<String> out = run("use Sly 5 64 5");
	assertTrue(out.contains("[Sly] [window] Chest") && out.contains("[Sly] [slot 0] EMERALD x2"), all(out));
	// A plain use opens the real chest, so Sly is listed as a viewer.
	assertFalse(chestInventory().getViewers().isEmpty(), "a plain open opens the chest itself");
	run("close Sly");

	assertTrue(run("as Sly /cmi silentchest").contains("[Sly] You toggled silent chest mode to true."));
	out = run("use Sly 5 64 5");
	assertTrue(out.contains("[Sly] Opening chest, silently."), all(out));
	assertTrue(out.contains("[Sly] [slot 0] EMERALD x2"));
	// In silent mode Sly gets a copy, so the chest itself has no viewers.
	assertTrue(chestInventory().getViewers().isEmpty(), "nobody sees the chest open");
	// Sly moves the emeralds out of slot 0 into his own inventory.
	run("click Sly 0");
	run("click Sly 30");
	// What another player puts in while the copy is open stays when the copy closes
	op("Alx");
	give("Alx", Material.STONE, 10);
	run("use Alx 5 64 5");
	// Alx opens the real 27-slot chest. Raw slot 54 is 27 chest slots plus 27 main slots, which is
	// hotbar slot 0, where give put the stone. The shift-click moves the stone into the chest.
	run("click Alx 54 shift");
	run("close Alx");
	run("close Sly");
	// Closing the copy keeps both changes: Sly keeps the two emeralds and the chest keeps Alx's
	// stone.
	assertEquals(2, count("Sly", Material.EMERALD));
	assertTrue(server.sync(() -> chestInventory().containsAtLeast(new ItemStack(Material.STONE), 10)), "the other player's stone stays");
	assertFalse(server.sync(() -> chestInventory().contains(Material.EMERALD)), "what was taken is gone from the chest");
	assertTrue(run("as Sly /cmi silentchest").contains("[Sly] You toggled silent chest mode to false."));
	assertTrue(run("cmi silentchest").contains("[console] You can only use this in game!"));
    }

    @Test
    void openchestAndOpenentityOpenWhatAScanFound() {
	op("Sco");
	chest();
	// runUntil waits for the scan to report the chest at 5 64 5 with its 2 emeralds before the
	// chest is opened.
	runUntil("as Sco /cmi scan emerald r:1", "[Sco] 1. 5;64;5 Chest 2");
	List<String> out = run("as Sco /cmi openchest 5 64 5 world 1 2");
	assertTrue(out.contains("[Sco] [window] Chest") && out.contains("[Sco] [slot 0] EMERALD x2"), all(out));
	assertTrue(out.contains("[Sco] 1. 5;64;5 Chest 2"), "the scan's results are shown again: " + all(out));
	run("close Sco");
	// "x" is not a number, so no window opens.
	assertFalse(lines(run("as Sco /cmi openchest 5 64 x world 1 2"), "[window]").length() > 0, "a bad number opens nothing");

	String id = server.sync(() -> {
	    // A chest minecart with 4 gold ingots gives openentity an entity to open by its uuid.
	    org.bukkit.entity.Entity cart = Bukkit.getWorlds().get(0).spawnEntity(new org.bukkit.Location(Bukkit.getWorlds().get(0), 8, 64, 8),
		org.bukkit.entity.EntityType.CHEST_MINECART);
	    ((org.bukkit.inventory.InventoryHolder) cart).getInventory().addItem(new ItemStack(Material.GOLD_INGOT, 4));
	    return cart.getUniqueId().toString();
	});
	out = run("as Sco /cmi openentity " + id + " world 1 2");
	assertTrue(out.contains("[Sco] [window] Chest") && out.contains("[Sco] [slot 0] GOLD_INGOT x4"), all(out));
	run("close Sco");
	// A random uuid matches no entity, so nothing opens.
	assertFalse(lines(run("as Sco /cmi openentity " + java.util.UUID.randomUUID() + " world 1 2"), "[window]").length() > 0);
	// lines gives an empty string when nothing matches, so equality with "" means Sco got no
	// message at all.
	assertEquals("", lines(run("as Sco /cmi openentity notauuid world 1 2"), "[Sco]"), "a bad uuid opens nothing, quietly");
    }
}
