/*
 * Checks the plug-in from the server console: enable and disable around a stop, a module switched
 * off through Modules.yml, paged help, the closest match for a mistyped subcommand, the version
 * and reload reports, and feeding players. Each test types lines through run and matches the
 * returned lines, whose "[console]" or "[name]" prefix tells who received them. All tests share
 * one server and folder for the class, so files written here, such as the Modules.yml change, stay
 * for later tests.
 */
package com.Quarilor.CMI;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/**
 * The start, the command framework and its help, version, reload and feed.
 */
class StartTest extends ServerTest {

    @Test
    void startEnablesAndStopDisables() throws IOException {
	// Reads output() rather than what run drains, because the enable message is printed while the
	// server starts, before any line is typed.
	assertTrue(server.output().stream().anyMatch(l -> l.contains("has been enabled")), "enable ran to its end");
	assertTrue(server.output().stream().noneMatch(l -> l.contains("requires CMILib") || l.contains("After download") || l.contains("Downloading CMILib")),
	    "the library is found as a plug-in: nothing said of it missing, nothing downloaded");
	server.stop();
	assertTrue(server.output().stream().anyMatch(l -> l.contains("Has been disabled")), "stop disables the plug-in");
	// Files.writeString does not create folders, so this depends on plugins/CMI having been made
	// by the first start.
	Files.writeString(new File(dir, "plugins/CMI/Modules.yml").toPath(), "afk: false\n");
	start();
	assertTrue(server.output().stream().anyMatch(l -> l.contains("has been enabled")));
	// The exact line must appear in the list, so a bare "Unknown command" reply or a different
	// prefix fails the check.
	assertTrue(run("cmi afkcheck all").contains("[console] Command module disabled (afkcheck)"), "a module turned off keeps its commands from the console too");
    }

    @Test
    void helpListsCommandsPaged() {
	List<String> out = run("cmi");
	assertTrue(lines(out, "Help").length() > 0);
	assertTrue(lines(out, "Page 1 of").length() > 0, String.join("\n", out));
	out = run("cmi ? 2");
	assertTrue(lines(out, "Page 2 of").length() > 0);
	// "x" is not a page number, so any console reply is enough here.
	assertTrue(lines(run("cmi ? x"), "[console]").length() > 0, "a page that is no number is answered");
    }

    @Test
    void mistypedCommandOffersClosest() {
	// A player must be online so that the corrected feed command has someone to feed.
	run("join Mia");
	// "fead" is one letter away from "feed". The test expects both the suggestion and the fed
	// message, so the match is run, not only offered.
	List<String> out = run("cmi fead Mia");
	assertTrue(lines(out, "did you mean feed").length() > 0, String.join("\n", out));
	assertTrue(lines(out, "You have fed Mia").length() > 0, "the closest command runs");
	assertTrue(lines(run("cmi zzzzzzzz"), "no command").length() > 0);
    }

    @Test
    void versionShowsPluginAndServer() {
	List<String> out = run("cmi version");
	assertTrue(lines(out, "CMI: 9.8.4.0").length() > 0, String.join("\n", out));
	assertTrue(lines(out, "Server: Paper").length() > 0);
	assertTrue(lines(out, "CMILib: 1.5.2.3").length() > 0, "the library's version, from its plug-in");
	assertTrue(lines(out, "Modules ->").length() > 0);
    }

    @Test
    void reloadReportsItsTime() {
	List<String> out = run("cmi reload");
	assertTrue(lines(out, "reloaded! Took").length() > 0, String.join("\n", out));
    }

    @Test
    void feedFillsFoodAndTellsBothSides() {
	run("join Steve");
	run("join Alex");
	server.sync(() -> {
	    // Food and saturation are lowered first so the rise to 20 and 10 shows that feed did the
	    // work.
	    player("Steve").setFoodLevel(3);
	    player("Steve").setSaturation(1);
	});
	List<String> out = run("cmi feed Steve");
	assertTrue(out.contains("[console] You have fed Steve."), String.join("\n", out));
	assertTrue(out.contains("[Steve] You have been fed by CONSOLE."));
	assertEquals(20, (int) server.sync(() -> player("Steve").getFoodLevel()));
	assertEquals(10F, server.sync(() -> player("Steve").getSaturation()));

	out = run("cmi feed Alex -s");
	assertTrue(lines(out, "fed").isEmpty(), "-s feeds silently");

	// With "all" the console line ends in a player count, so only the ending "players." is
	// checked.
	out = run("cmi feed all");
	assertTrue(lines(out, "[console] You have fed").endsWith("players.\n"), String.join("\n", out));
	assertTrue(out.contains("[Alex] You have been fed by CONSOLE."));

	out = run("cmi feed Nobody");
	assertTrue(lines(out, "Can't find player Nobody").length() > 0, String.join("\n", out));

	// A line starting "as" runs as that player. With no name the player feeds themselves, which
	// needs op.
	out = run("as Alex /cmi feed");
	assertTrue(lines(out, "[Alex] You don't have permission").length() > 0, "no permission without op");
	run("op Alex");
	out = run("as Alex /cmi feed");
	assertTrue(out.contains("[Alex] You have fed Alex."), String.join("\n", out));
	// Feeding yourself gives only the "You have fed" line, with no second message to the same
	// player.
	assertFalse(lines(out, "[Alex] You have been fed").length() > 0, "no second message to yourself");
    }

    @Test
    void fedStateSurvivesRestart() {
	run("join Kim");
	server.sync(() -> player("Kim").setFoodLevel(2));
	run("cmi feed Kim");
	restart();
	run("join Kim");
	assertEquals(20, (int) server.sync(() -> player("Kim").getFoodLevel()));
    }
}
