/*
 * Tests holograms by checking what each player's client receives. shownTexts and nameShown read
 * the entity-data packets recorded on a player's connection, for holograms made with cmi hologram,
 * and seenDisplays reads the text display entities a player can see, for those made with
 * hologram2. Editor windows are driven by clicking numbered slots, and restarts check that lines
 * and settings were saved. Players are placed with move, and waits of a few ticks give the server
 * time to send or hide holograms.
 */
package com.Quarilor.CMI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Interaction;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.SynchedEntityData;

/**
 * Holograms (cmi hologram, cmi hologrampages, the hologram editor window), shown to near
 * players as packet-only armor stands through the game adapter.
 */
class HologramsTest extends ServerTest {

    /** The line texts the player's client was sent, oldest first. */
    private static List<String> shownTexts(String name) {
	// Runs on the server thread and walks every packet recorded for the connection, keeping only
	// entity-data packets; from each it takes the entry with index 2 when its value is not null,
	// in the order sent, so the last element is the newest line sent.
	return server.sync(() -> {
	    List<String> texts = new ArrayList<String>();
	    CraftPlayer player = (CraftPlayer) Bukkit.getPlayerExact(name);
	    for (Packet<?> one : player.getHandle().connection.getSentPackets()) {
		if (!(one instanceof ClientboundSetEntityDataPacket))
		    continue;
		for (SynchedEntityData.DataValue<?> value : ((ClientboundSetEntityDataPacket) one).packedItems())
		    if (value.id() == 2 && value.value() != null)
			texts.add(String.valueOf(value.value()));
	    }
	    return texts;
	});
    }

    /** Whether the newest line the player's client was sent shows its name. */
    private static Object nameShown(String name) {
	// Each entry with index 3 overwrites the one before, so the result is the last one sent, or
	// null if there is none; callers compare it with false.
	return server.sync(() -> {
	    Object shown = null;
	    for (Packet<?> one : ((CraftPlayer) Bukkit.getPlayerExact(name)).getHandle().connection.getSentPackets())
		if (one instanceof ClientboundSetEntityDataPacket)
		    for (SynchedEntityData.DataValue<?> value : ((ClientboundSetEntityDataPacket) one).packedItems())
			if (value.id() == 3)
			    shown = value.value();
	    return shown;
	});
    }

    /** A joined operator standing at 0 64 0 with hologram name made there. */
    private static void holder(String player, String holo) {
	run("join " + player);
	run("op " + player);
	run("move " + player + " 0 64 0");
	run("as " + player + " /cmi hologram new " + holo);
    }

    @Test
    void hologramLinesAreShownStoredAndSurviveARestart() throws InterruptedException {
	holder("Ann", "Board");
	// addline answers with the hologram's listing, under a header linking to its settings window.
	List<String> out = run("as Ann /cmi hologram addline Board &aHello world");
	assertTrue(out.contains("[Ann] ---- <Open settings gui> ----"), all(out));
	assertTrue(lines(out, "Hello world").length() > 0, all(out));
	run("as Ann /cmi hologram addline Board Second");
	List<String> texts = shownTexts("Ann");
	// "&a" arrives as a section-sign colour code; the two newest texts are the two lines, in the
	// order they were added.
	assertEquals("\u00A7aHello world", texts.get(texts.size() - 2));
	assertEquals("Second", texts.get(texts.size() - 1));
	assertTrue(run("as Ann /cmi hologram addline Nope text").contains("[Ann] Wrong name!"));

	// After the restart the hologram comes from saved data, and the listing shows its first line.
	restart();
	out = run("cmi hologram");
	assertTrue(out.contains("[console] [X] Board: Hello world"), all(out));
	assertTrue(run("cmi hologram list").contains("[console] [X] Board: Hello world"));
	run("join Ann");
	// Waits 25 ticks so the hologram is sent to Ann, who is standing near it again.
	server.waitTicks(25);
	texts = shownTexts("Ann");
	assertTrue(texts.contains("Second"), texts.toString());
	// Someone far away is not shown it
	run("join Bob");
	run("move Bob 500 64 500");
	// Bob's sent-text count is taken before and after 25 ticks at 500 64 500; no change means no
	// lines were sent to him.
	int sent = shownTexts("Bob").size();
	server.waitTicks(25);
	assertEquals(sent, shownTexts("Bob").size());
    }

    @Test
    void hologramEditsAndDeletesLines() {
	holder("Cid", "Sign");
	run("as Cid /cmi hologram addline Sign one");
	run("as Cid /cmi hologram addline Sign two");
	// editline counts lines from 1 here, so 2 is "two".
	List<String> out = run("as Cid /cmi hologram editline Sign 2 TWO");
	assertTrue(lines(out, "TWO").length() > 0, all(out));
	// A line of colours and spaces alone shows no name, when added or edited
	run("as Cid /cmi hologram addline Sign &a &b");
	assertEquals(false, nameShown("Cid"));
	run("as Cid /cmi hologram editline Sign 3 &c &d");
	assertEquals(false, nameShown("Cid"));
	// After deleting with 0, the output no longer lists " one".
	out = run("as Cid /cmi hologram deleteline Sign 0");
	assertFalse(lines(out, " one").length() > 0, all(out));
	assertTrue(run("as Cid /cmi hologram editline Sign x").contains("[Cid] Please use numbers!"));
	out = run("as Cid /cmi hologram delete Sign");
	// The first delete only asks for confirmation; -confirmed removes the hologram.
	assertTrue(out.contains("[Cid] Click to confirm removal of Sign"), all(out));
	run("as Cid /cmi hologram delete Sign -confirmed");
	assertFalse(lines(run("cmi hologram"), "Sign:").length() > 0);
    }

    @Test
    void hologrampagesTurnsThePlayersPage() {
	holder("Dan", "Pages");
	run("as Dan /cmi hologram addline Pages first page");
	// The !nextpage! line splits the lines into pages; Dan starts on the first page, so "first
	// page" is the newest text.
	run("as Dan /cmi hologram addline Pages !nextpage!");
	run("as Dan /cmi hologram addline Pages second page");
	List<String> texts = shownTexts("Dan");
	assertEquals("first page", texts.get(texts.size() - 1));
	// next sends the second page, and page 1 brings the first page back.
	run("cmi hologrampages Pages Dan next");
	texts = shownTexts("Dan");
	assertEquals("second page", texts.get(texts.size() - 1));
	run("cmi hologrampages Pages Dan 1");
	texts = shownTexts("Dan");
	assertEquals("first page", texts.get(texts.size() - 1));
	// An unknown hologram name gets the usage line.
	List<String> out = run("cmi hologrampages Nothing Dan next");
	assertTrue(out.contains("[console] Usage: /cmi hologrampages [holoName] (playerName) (next/prev/[pageNumber])"), all(out));
    }

    @Test
    void editorWindowChangesAndSavesSettings() {
	holder("Eve", "Menu");
	run("as Eve /cmi hologram addline Menu text");
	List<String> out = run("as Eve /cmi hologram gui Menu");
	assertTrue(lines(out, "Activated: true").length() > 0, all(out));
	// Slot 4 turns Activated off, and the client is sent a packet that removes the hologram's
	// entities.
	out = run("click Eve 4");
	assertTrue(lines(out, "Activated: false").length() > 0, all(out));
	assertTrue(lines(out, "[Eve] packet ClientboundRemoveEntitiesPacket").length() > 0, all(out));
	run("close Eve");
	restart();
	run("join Eve");
	out = run("as Eve /cmi hologram gui Menu");
	// After the restart the hologram is still off, so the change was saved.
	assertTrue(lines(out, "Activated: false").length() > 0, all(out));
    }

    @Test
    void aHologramThatNeedsPermissionShowsOnlyToHolders() throws InterruptedException {
	holder("Fay", "Secret");
	run("as Fay /cmi hologram addline Secret hidden text");
	run("as Fay /cmi hologram gui Secret");
	// Slot 33 turns on the need for a permission to see the hologram.
	assertTrue(lines(run("click Fay 33"), "Requires permission to see: true").length() > 0);
	run("close Fay");
	run("join Gus");
	// Gus is next to the hologram but lacks the permission, so after 25 ticks the line has not
	// been sent to him.
	run("move Gus 1 64 1");
	server.waitTicks(25);
	assertFalse(shownTexts("Gus").contains("hidden text"));
	allow("Gus", "cmi.hologram.secret");
	// Once Gus has the permission, update sends him the hidden line.
	run("cmi hologram update Secret");
	assertTrue(shownTexts("Gus").contains("hidden text"));
    }

    @Test
    void hologram2TextsAreHeld() {
	run("join Jon");
	run("op Jon");
	List<String> out = run("as Jon /cmi hologram2 gui nosuchholo");
	assertTrue(out.contains("[Jon] To create new hologram perform /cmi hologram2 new [name]"), all(out));
	run("as Jon /cmi hologram2 new Talk");
	run("as Jon /cmi hologram2 gui Talk");
	// Slots 44 and then 4 turn on the new method; the check also makes sure no text is missing a
	// locale entry.
	run("click Jon 44");
	out = run("click Jon 4");
	assertTrue(lines(out, "Use new method: true").length() > 0 && lines(out, "Automatically generate pagination buttons").length() > 0, all(out));
	assertFalse(lines(out, "Missing locale").length() > 0, all(out));
	// An axis click in the particle dimensions editor keeps that editor open
	run("click Jon 41");
	// Slot 41 opens the particle dimensions editor; clicking 20 changes X to 0.01, and no
	// "[window]" line is printed, so no other window was opened.
	out = run("click Jon 20");
	assertTrue(lines(out, "X: 0.01").length() > 0 && lines(out, "[window]").isEmpty(), all(out));
    }

    /** The text of the v2 hologram text displays the player sees. */
    private static List<String> seenDisplays(String name) {
	// Looks at the TextDisplay entities in the player's world that canSee allows, rather than at
	// packets, and returns their text.
	return server.sync(() -> {
	    List<String> texts = new ArrayList<String>();
	    Player player = Bukkit.getPlayerExact(name);
	    for (Entity one : player.getWorld().getEntities())
		if (one instanceof TextDisplay && player.canSee(one))
		    texts.add(((TextDisplay) one).getText());
	    return texts;
	});
    }

    @Test
    void hologram2MakesListsShowsAndKeepsHolograms() throws InterruptedException {
	run("join Hal");
	run("op Hal");
	run("move Hal 0 64 0");
	run("as Hal /cmi hologram2 new Two");
	// "&b" becomes a section-sign code, and the lines of one hologram2 are joined with a newline
	// into one display text.
	List<String> out = run("as Hal /cmi hologram2 addline Two &bfirst");
	assertTrue(lines(out, "first").length() > 0, all(out));
	run("as Hal /cmi hologram2 addline Two second");
	run("as Hal /cmi hologram2 new Other");
	// Waits 10 ticks so the displays exist before they are read.
	server.waitTicks(10);
	assertTrue(seenDisplays("Hal").contains("\u00A7bfirst\nsecond"), seenDisplays("Hal").toString());
	assertTrue(run("as Hal /cmi hologram2 addline Nope x").contains("[Hal] Wrong name!"));
	out = run("cmi hologram2 list");
	// Other has no lines, so nothing follows its colon.
	assertTrue(out.contains("[console] [X] Two: first") && out.contains("[console] [X] Other: "), all(out));
	assertTrue(lines(run("cmi hologram2 Two -p:1"), "second").length() > 0);
	// The console can't open the window and gets the usage line.
	assertTrue(run("cmi hologram2 gui Two").contains("[console] Usage: /cmi hologram2"));
	run("as Hal /cmi hologram2 gui Two");
	assertTrue(lines(run("click Hal 0"), "Follow type: Vertical").length() > 0);
	run("close Hal");
	// Particles turned off stay off after the restart
	run("as Hal /cmi hologram2 gui Other");
	// Slots 44, 4 and 25 turn the particles of Other off.
	run("click Hal 44");
	run("click Hal 4");
	assertTrue(lines(run("click Hal 25"), "Show particles: false").length() > 0);
	run("close Hal");

	restart();
	// Shown from the start, before anyone types hologram2
	run("join Hal");
	server.waitTicks(10);
	// After the restart the displays appear to Hal within 10 ticks of joining.
	assertTrue(seenDisplays("Hal").contains("\u00A7bfirst\nsecond"), seenDisplays("Hal").toString());
	out = run("cmi hologram2 list");
	assertTrue(out.contains("[console] [X] Two: first"), all(out));
	assertTrue(lines(run("as Hal /cmi hologram2 gui Two"), "Follow type: Vertical").length() > 0);
	// Made at Hal's eyes, 1.62 above 64, and kept there with the decimals
	assertTrue(lines(run("click Hal 26"), "Y: 65.62").length() > 0);
	run("close Hal");
	run("as Hal /cmi hologram2 gui Other");
	assertTrue(lines(run("click Hal 44"), "Show particles: false").length() > 0);
	run("close Hal");
	run("join Ivy");
	server.waitTicks(10);
	// Ivy sees the displays near the origin but none after moving to 500 64 500.
	assertFalse(seenDisplays("Ivy").isEmpty());
	run("move Ivy 500 64 500");
	server.waitTicks(10);
	assertTrue(seenDisplays("Ivy").isEmpty(), seenDisplays("Ivy").toString());
	// aim names the hologram looked at
	run("move Hal 0 64 -3");
	run("look Hal 0 -5");
	assertTrue(lines(runUntil("as Hal /cmi hologram2 aim", "[E] second"), "[E] second").length() > 0);
	// With -confirmed the hologram is deleted without asking first.
	run("as Hal /cmi hologram2 delete Two -confirmed");
	assertFalse(lines(run("cmi hologram2 list"), "Two:").length() > 0);
    }

    @Test
    void anInteractableHologram2GetsItsInteractionEntityOnTheServerThread() {
	run("join Ned");
	run("op Ned");
	run("move Ned 40 64 40");
	run("as Ned /cmi hologram2 new Knob");
	run("as Ned /cmi hologram2 addline Knob push");
	run("as Ned /cmi hologram2 gui Knob");
	run("click Ned 44");
	// Slots 44 and then 4 make Knob interactable; the output is kept from here on for the check at
	// the end.
	List<String> out = new ArrayList<String>(run("click Ned 4"));
	assertTrue(lines(out, "Interactable: true").length() > 0);
	out.addAll(run("close Ned"));
	// Moving Ned close and turning him gives the server a reason to create the interaction entity.
	out.addAll(run("move Ned 40 64 37"));
	out.addAll(run("look Ned 0 0"));
	// Checked on the server thread: whether any Interaction entity is in Ned's world.
	Supplier<Boolean> interaction = () -> server.sync(() -> player("Ned").getWorld().getEntities().stream().anyMatch(e -> e instanceof Interaction));
	// Polls up to 100 times, 2 ticks apart (200 ticks at most).
	for (int i = 0; i < 100 && !interaction.get(); i++)
	    waitTicks(2);
	out.addAll(server.drainOutput());
	assertTrue(interaction.get());
	// No printed line mentions "synchronously".
	assertTrue(lines(out, "synchronously").isEmpty(), all(out));
    }
}
